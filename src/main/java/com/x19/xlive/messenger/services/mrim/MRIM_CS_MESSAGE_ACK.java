/*
 * Handles one incoming message. parser reads the body, execute sends the receipt back through the
 * client, and notifyEvent chooses one listener callback by the flags.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * An incoming message: id, flags, sender, text (UCS-2 unless flagged CP1251). It is answered with
 * MESSAGE_RECV unless flagged NORECV. A NOTIFY flag makes it a typing notice, an AUTHORIZE flag an
 * authorization request.
 */
public class MRIM_CS_MESSAGE_ACK implements RreceivedPacket {
	private static final int MESSAGE_FLAG_NORECV = 0x00000004;
	private static final int MESSAGE_FLAG_AUTHORIZE = 0x00000008;
	private static final int MESSAGE_FLAG_NOTIFY = 0x00000400;
	private static final int MESSAGE_FLAG_CP1251 = 0x00200000;
	private static final int MRIM_CS_MESSAGE_RECV = 0x1011;

	private int msgId;
	private int flags;
	private String from;
	private String text;

	public void parser(Packet packet) {
		PacketData data = packet.getData();
		msgId = (int) data.getDWord();
		flags = (int) data.getDWord();
		from = data.getString();
		text = ((flags & MESSAGE_FLAG_CP1251) != 0) ? data.getString() : data.getUcs2String();
	}

	public void execute(MrimConnection client) {
		// The receipt is sent even when no listener is set, and before any listener is told.
		if ((flags & MESSAGE_FLAG_NORECV) == 0) {
			PacketData data = new PacketData();
			data.putString(from);
			data.putDWord(msgId);
			// The receipt carries the sender's address and then the same message id.
			client.sendPacket(new Packet(MRIM_CS_MESSAGE_RECV, data));
		}
	}

	public void notifyEvent(MrimConnection client) {
		PacketListener listener = client.getPacketListener();
		if (listener == null) {
			return;
		}
		// NOTIFY is tested first, so a message with both NOTIFY and AUTHORIZE set is reported only
		// as typing.
		if ((flags & MESSAGE_FLAG_NOTIFY) != 0) {
			listener.onTypingMessage(from);
		} else if ((flags & MESSAGE_FLAG_AUTHORIZE) != 0) {
			listener.onAuthorization(from, text);
		} else {
			listener.onIncomingMessage(from, text);
		}
	}
}
