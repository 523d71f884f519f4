/*
 * A mutable pair of group id and name; the roster and the connection's group packets read and
 * write these fields directly.
 */
package com.x19.xlive.messenger.services.mrim;

public class MrimGroup {
	public int id;
	public String name;

	public MrimGroup(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
