/*
 * Holds one chat message as public fields filled by the constructor. Only delStatus is meant to
 * change afterwards: setDelivered moves it from its NOT_DELIVERED default to DELIVERED.
 */
package com.x19.xlive.messenger;

import com.x19.xlive.Utils;

/**
 * One chat message. The id is fresh from Utils.getMessageId(), since delivery acks (event 318)
 * match on it; the history loader overwrites it with the stored one.
 */
public class Message {
	public int id;
	public int idService;
	public String uin;
	public String textMessage;
	public long time;
	public int userStatus;
	/**
	 * status and direction are Utils enums; for received messages ICQService uses NOT_READED and
	 * INCOME.
	 */
	public Utils.StatusMessage status;
	public Utils.DirectionMessage direction;
	public DeliveryStatus delStatus = DeliveryStatus.NOT_DELIVERED;

	public static enum DeliveryStatus {
		NOT_DELIVERED,
		DELIVERED
	}

	public Message(int idService, String uin, String text, long time, int userStatus, Utils.StatusMessage status, Utils.DirectionMessage direction)
	{
		this.id = Utils.getMessageId();
		this.idService = idService;
		this.uin = uin;
		this.textMessage = text;
		this.time = time;
		this.userStatus = userStatus;
		this.status = status;
		this.direction = direction;
	}

	public void setDelivered()
	{
		delStatus = DeliveryStatus.DELIVERED;
	}
}
