/*
 * Serializes one outgoing text message into a byte array: a header with the message id and
 * recipient uin, then TLV 0x0002 carrying the text, then empty TLVs 0x0006 and 0x0003. The
 * recipient's status decides whether the text is written as UCS-2BE or as plain bytes.
 */
package com.x19.xlive.messenger.services.icq;

import com.x19.xlive.Utils;

import java.io.ByteArrayOutputStream;

public class MessagePacket {
	
	public static final byte[] CAP_AIM_SERVERRELAY = {
		0x09, 0x46, 0x13, 0x49, 0x4C, 0x7F, 0x11, (byte)0xD1, (byte)0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00
	};
	public static final byte[] CAP_UTF8_GUID = new byte[]{ '{', '0', '9', '4', '6', '1', '3', '4', 'E', '-', '4', 'C', '7', 'F', '-', '1', '1', 'D', '1', '-', '8', '2', '2', '2', '-', '4', '4', '4', '5', '5', '3', '5', '4', '0', '0', '0', '0', '}' };
	
	private int id = 0;
	private String uin = "";
	private String textMessage = "";
	private int status = Utils.STATUS_ONLINE;

    public MessagePacket(int id, String uin, String message, int status) {
    	this.id = id;
    	this.uin = uin;
    	this.textMessage = message;
    	this.status = status;
    }

    public byte[] toByteArray() {
    	// Only an offline recipient gets plain bytes; every other status, including unknown codes,
    	// gets UCS-2BE.
    	boolean needEncoding = (status == Utils.STATUS_OFFLINE) ? false : true;
    	
    	byte[] textB = needEncoding ? Util.stringToUcs2beByteArray(Util.restoreCrLf(textMessage)) : Util.stringToByteArray(Util.restoreCrLf(textMessage));
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ByteArrayOutputStream dataLay = new ByteArrayOutputStream();
    	
		Util.writeDWord(baos, id, true);
		Util.writeDWord(baos, 1, true);
		Util.writeWord(baos, 1, true);
		Util.writeByte(baos, uin.length());
		Util.writeByteArray(baos, uin.getBytes());

		dataLay.reset();

		Util.writeWord(dataLay, 0x0501,  true);
		if (!needEncoding) {
			Util.writeWord(dataLay, 0x01,  true);
			Util.writeByte(dataLay, 0x01);
		} else {
			Util.writeWord(dataLay, 0x02,  true);
			Util.writeWord(dataLay, 0x0106,  true);
		}
		Util.writeWord(dataLay, 0x0101,  true);

		// The extra 4 covers the charset dword written next. For example, "hi" as UCS-2BE is 4
		// bytes, giving 8; as plain text it is 2 bytes, giving 6.
		int len = textB.length + 4;
		Util.writeWord(dataLay, len,  true); // 4 + text data length
		Util.writeDWord(dataLay, (!needEncoding) ? 0 : 0x00020000, true); // charset
		Util.writeByteArray(dataLay, textB); // UCS-2BE or plain text
		
		byte[] data = dataLay.toByteArray();
		// The text layer is built in full first, so its total length is known when the TLV header
		// is written.
		Util.writeTLV(baos, 0x0002, data, true);

		Util.writeTLV(baos, 0x0006, null, true);
		Util.writeTLV(baos, 0x0003, null, true);

		return baos.toByteArray();
    }
}
