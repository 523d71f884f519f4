package com.x19.xlive.messenger.services.mrim;

/**
 * Hands each received packet to its handler. Not done yet: the MRIM issue finishes it.
 */
public class PacketAnalyser {
	public PacketAnalyser(MrimConnection client) {
	}
}
