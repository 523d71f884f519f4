/*
 * Accumulates incoming and outgoing byte counts for the session in static counters shared across
 * the process, and formats them for display as bytes or kilobytes.
 */
package com.x19.xlive.messenger;

public class Traffic {
	
	/**
	 * In traffic current session
	 */
	private static int in_session_traffic = 0;
	/**
	 * Out traffic current session.
	 */
	private static int out_session_traffic = 0;	
	/**
	 * All in traffic.
	 */
	private static int in_all_traffic = 0;
	/**
	 * All out traffic.
	 */
	private static int out_all_traffic = 0;
	
	public static void addOutTraffic(int outTraffic){
		out_session_traffic += outTraffic;
	}
	
	public static void addInTraffic(int inTraffic){
		in_session_traffic += inTraffic;
	}
	
	public static String getOutSessionTraffic(){
		String res = "";
		// Above 1024 the count is shown as a float in kb, e.g. 1536 gives "1.5 kb"; exactly 1024
		// still prints "1024 bytes".
		if(out_session_traffic > 1024){
			float traffic = out_session_traffic / 1024f;
			res = String.valueOf(traffic) + " kb";
		} else {
			res = out_session_traffic + " bytes";
		}
		return res;
	}
	
	public static String getInSessionTraffic(){
		String res = "";
		if(in_session_traffic > 1024){
			float traffic = in_session_traffic / 1024f;
			res = String.valueOf(traffic) + " kb";
		} else {
			res = in_session_traffic + " bytes";
		}
		return res;
	}

}
