/*
 * Reports the outcome of a sent message. Status 0 calls onMessageAck with the header seq, so the
 * caller can match it with the seq its packet went out with. Any other status calls
 * onMessageError, which gets no seq.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * The server's answer to a sent message; its seq is the seq the message went out with.
 */
public class MRIM_CS_MESSAGE_STATUS implements RreceivedPacket {
	private static final int MESSAGE_DELIVERED = 0;

	private int seq;
	private int status;

	public void parser(Packet packet) {
		seq = packet.getSeq();
		status = (int) packet.getData().getDWord();
	}

	public void execute(MrimConnection client) {
	}

	public void notifyEvent(MrimConnection client) {
		if (client.getPacketListener() == null) {
			return;
		}
		if (status == MESSAGE_DELIVERED) {
			client.getPacketListener().onMessageAck(seq);
		} else {
			client.getPacketListener().onMessageError();
		}
	}
}
