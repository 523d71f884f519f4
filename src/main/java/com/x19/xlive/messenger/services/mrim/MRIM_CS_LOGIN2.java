/*
 * Builds the outgoing login packet. setEmail and setPass should be called before push, because
 * push writes the fields in a fixed order, and an unset field goes out as an empty string.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * The login packet: e-mail, password, the starting status as MrimConnection.setStatus writes it,
 * then the user agent.
 */
public class MRIM_CS_LOGIN2 {
	private static final int MRIM_CS_LOGIN2 = 0x1038;

	private String email;
	private String pass;
	private Status status = new Status();

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Packet push() {
		PacketData data = new PacketData();
		data.putString(email);
		data.putString(pass);
		data.putDWord(status.status);
		data.putString(status.xstatus);
		data.putUcs2String(status.title);
		data.putUcs2String(status.desc);
		data.putDWord(6 * 9);
		data.putString("client=\"android\"");

		// No seq is set here, so one is taken from the shared counter when the packet is first
		// sent.
		return new Packet(MRIM_CS_LOGIN2, data);
	}
}
