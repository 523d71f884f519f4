/*
 * Declares an error packet type whose serializer and both parsers return null; the array overload
 * parses the whole array.
 */
package com.x19.xlive.messenger.services.icq;

import com.x19.xlive.XException;

public class ErrorPacket extends Packet {

    @Override
    public byte[] toByteArray() {
        return null;
    }

    public static Packet parse(byte[] data, int offset, int length) throws XException {
        return null;
    }

    public static Packet parse(byte[] data) throws XException {
        return parse(data, 0, data.length);
    }
}
