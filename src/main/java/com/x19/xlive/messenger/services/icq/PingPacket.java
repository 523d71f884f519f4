/*
 * Builds and reads a six-byte frame: marker byte 0x2A, byte 0x05, a two-byte sequence number, and
 * a two-byte length of zero. Parsing recovers only the sequence number.
 */
package com.x19.xlive.messenger.services.icq;

import com.x19.xlive.XException;

public class PingPacket extends Packet {
    public PingPacket(int sequence) {
        this.sequence = sequence;        
    }

    /**
     * With no sequence given, -1 is stored.
     */
    public PingPacket() {
        this(-1);
    }

    @Override
    public byte[] toByteArray() {
        byte[] data = new byte[6];

        int pos = 0;
        Util.putByte(data, pos++, 0x2A);
        Util.putByte(data, pos++, 0x05);
        Util.putWord(data, pos, sequence);
        pos += 2;
        Util.putWord(data, pos, 0x00);

        return data;
    }

    /**
     * Reads the sequence from offset+2, past the two lead bytes, and returns a new packet that
     * holds only that value.
     */
    public static Packet parse(byte[] data, int offset, int length) throws XException {
        int pos = offset;
        // skip 0x2A
        // skip 0x05
        pos += 2;
        int sequence = Util.getWord(data, pos);
        pos += 2;
        // data length, read but not used
        int realLength = Util.getWord(data, pos);
        pos += 2;

        return new PingPacket(sequence);
    }

    public static Packet parse(byte[] data) throws XException {
        return parse(data, 0, data.length);
    }

}
