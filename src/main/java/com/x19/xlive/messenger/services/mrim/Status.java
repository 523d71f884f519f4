package com.x19.xlive.messenger.services.mrim;

/**
 * The connection's own status. Not done yet: the MRIM issue finishes it.
 */
public class Status {
}
