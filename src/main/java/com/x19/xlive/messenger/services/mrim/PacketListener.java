/*
 * Callbacks reach the service from the connection threads. Packet handlers call them on the reader
 * thread through PacketAnalyser, and onConnectionError comes from whichever thread failed.
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.messenger.ContactInfo;

/**
 * What the MRIM connection tells its service.
 */
public interface PacketListener {
	void onLogin();
	void onLogout(int reason);
	void onAuthorizationError(String reason);
	void onConnectionError(String error);
	void onCurStateConnection(String msg);
	void onRecievedRoster();
	void onAuthorization(String uin, String txt);
	void onAuthorized(String uin);
	/**
	 * clientMsgId receives the seq of the sent message packet.
	 */
	void onMessageAck(int clientMsgId);
	void onMessageError();
	void onIncomingMessage(String uinFrom, String text);
	void onTypingMessage(String sender);
	void contactInfo(String uinTo, ContactInfo info);
	void onStatus(String uin, int status, String xstatus, String text);
}
