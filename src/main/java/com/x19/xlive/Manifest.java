/*
 * Holds a single permission-name constant, in the shape of Android's generated Manifest class.
 */
package com.x19.xlive;

public final class Manifest
{
	public static final class permission
	{
		public static final String BEEM_SERVICE="com.beem.project.beem.BEEM_SERVICE";
	}
}
