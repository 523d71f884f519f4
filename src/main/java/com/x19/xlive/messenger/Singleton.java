package com.x19.xlive.messenger;

/**
 * The class object serves ChatRoster as its lock.
 */
public class Singleton {
}
