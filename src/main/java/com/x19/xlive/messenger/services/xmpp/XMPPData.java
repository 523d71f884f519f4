/*
 * Supplies the display data for XMPP statuses through two parallel static tables, one of icons and
 * one of string resource ids, where index 0 is offline and index 1 is online. Index lookups read
 * the tables directly, while status lookups map Utils codes onto those two indexes. It also
 * returns the protocol's icon and name.
 */
package com.x19.xlive.messenger.services.xmpp;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.settings.Resource;

public class XMPPData
{
	/**
	 * Must keep the same length and order as resStringUserStatus, since both are read with the
	 * same index.
	 */
	private static Drawable[] imageUserStatus =	{
		Resource.DRAWABLE_XMPP_OFFLINE,
		Resource.DRAWABLE_XMPP_ONLINE
	};
	
	private static int[] resStringUserStatus = {
		R.string.offline,
		R.string.online
	};
	
	/**
	 * The count comes from the icon table alone and is also used as the bound for string lookups.
	 */
	public static int getNumUserStatus()
	{
		return imageUserStatus.length;
	}
	
	/**
	 * index must lie in 0..getNumUserStatus()-1, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Drawable getResImgUserStatusAt(int index)
	{
		return imageUserStatus[index];
	}
	
	public static String getStringUserStatusAt(Context context, int index)
	{
		return context.getString(resStringUserStatus[index]);
	}
	
	public static Drawable getResImgUserStatus(int status)
	{
		// 100 = offline, 103 = online
		switch(status)
		{
		case Utils.STATUS_OFFLINE:
			return imageUserStatus[0];
		case Utils.STATUS_ONLINE:
			return imageUserStatus[1];
		}
		
		// Any other status, such as away or DND, shows the online icon.
		return imageUserStatus[1];
	}
	
	public static String getStringUserStatus(Context context, int status)
	{
		switch(status)
		{
		case Utils.STATUS_OFFLINE:
			return context.getString(resStringUserStatus[0]);
		case Utils.STATUS_ONLINE:
			return context.getString(resStringUserStatus[1]);
		}
		
		// As with the icon, any status other than offline gets the online text.
		return context.getString(resStringUserStatus[1]);
	}
	
	public static int getIconService() 
	{
		return R.drawable.xmpp_1;
	}

	public static String getNameProtocol() 
	{
		return "XMPP";
	}
}
