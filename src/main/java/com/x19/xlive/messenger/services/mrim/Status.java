/*
 * Plain mutable holder of the account's own MRIM status code, xstatus name, title and description,
 * read and written directly through public fields.
 */
package com.x19.xlive.messenger.services.mrim;

/**
 * The connection's own status as the login packet sends it: online, with no title or
 * description. MrimService sends the chosen status once the contact list has arrived.
 */
public class Status {
	public int status = MrimStatus.STATUS_ONLINE;
	public String xstatus = "status_online";
	public String title = "";
	public String desc = "";

	public Status() {
	}
}
