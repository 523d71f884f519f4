/*
 * Contract for a container of objects filled by push and drained by poll.
 */
package com.x19.xlive.messenger.services.mrim;

public interface Queue {
	void push(Object x);
	Object poll();
	boolean isEmpty();
}
