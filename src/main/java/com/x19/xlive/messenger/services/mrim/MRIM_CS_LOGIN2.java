package com.x19.xlive.messenger.services.mrim;

/**
 * The login packet. Not done yet: the MRIM issue finishes it.
 */
public class MRIM_CS_LOGIN2 {
	private String email;
	private String pass;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public Packet push() {
		return new Packet(0x1038);
	}
}
