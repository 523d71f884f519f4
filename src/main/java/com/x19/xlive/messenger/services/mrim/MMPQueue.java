/*
 * A synchronized FIFO over LinkedList: push appends at the tail and poll removes and returns the
 * head. Because poll calls getFirst, it throws NoSuchElementException when the queue is empty.
 */
package com.x19.xlive.messenger.services.mrim;

import java.util.LinkedList;

public class MMPQueue extends LinkedList implements Queue {

	public synchronized void push(Object x) {
		super.addLast(x);
	}

	public synchronized Object poll() {
		Object o = super.getFirst();
		super.remove(o);

		return o;
	}

	public synchronized boolean isEmpty() {
		return !(super.size() > 0);
	}
}
