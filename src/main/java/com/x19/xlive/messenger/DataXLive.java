/*
 * Answers status lookups for the XLive pseudo-service. Status icons come from this class's own
 * table, looked up by position or mapped from a status code. Every label, text-status and x-status
 * call is passed straight to DataServiceICQ. Positions match DataServiceICQ's lists, so a picker
 * can take its labels from one class and its icons from the other.
 */
package com.x19.xlive.messenger;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.services.icq.DataServiceICQ;
import com.x19.xlive.messenger.settings.Resource;

/**
 * Status tables of the account-wide pseudo-service (type 10). The statuses, their labels and the
 * x-statuses are ICQ's; only the status icons are the XL ones.
 */
public class DataXLive {

	/**
	 * Same order as DataServiceICQ's table: eating at 8, work at 9.
	 */
	private static Drawable[] imageUserStatus=new Drawable[]{
		Resource.DRAWABLE_XL_OFFLINE, //100
		Resource.DRAWABLE_XL_INVISIBLE_ALL, //101
		Resource.DRAWABLE_XL_INVISIBLE, //102
		Resource.DRAWABLE_XL_ONLINE, //103
		Resource.DRAWABLE_XL_DND, //104
		Resource.DRAWABLE_XL_OCCUPIED, //105
		Resource.DRAWABLE_XL_NA, //106
		Resource.DRAWABLE_XL_AWAY, //107
		Resource.DRAWABLE_XL_EATING, //109
		Resource.DRAWABLE_XL_WORK, //108
		Resource.DRAWABLE_XL_HOME, //110
		Resource.DRAWABLE_XL_DEPRESSION, //111
		Resource.DRAWABLE_XL_EVIL, //112
		Resource.DRAWABLE_XL_FREE4CHAT, //113
	};

	public static int getIconService(){
		return R.drawable.xl_1;
	}

	public static int getNumUserStatus(){
		return imageUserStatus.length;
	}

	public static Drawable getResImgUserStatusAt(int type){
		// There is no range check: type must lie in 0..getNumUserStatus()-1.
		return imageUserStatus[type];
	}

	/**
	 * STATUS_HISTORY gets the history icon; any other unknown code shows offline.
	 */
	public static Drawable getResImgUserStatus(int status){
		if(status == Utils.STATUS_HISTORY)
			return Resource.DRAWABLE_HISTORY;
		// These two codes sit swapped in the table, so the plain status - 100 rule would show the
		// wrong icon. With the codes marked beside the entries, 117 - 108 gives 9 (work) and 117 -
		// 109 gives 8 (eating).
		if(status == Utils.STATUS_ATJOB || status == Utils.STATUS_EATING)
			return imageUserStatus[117 - status];
		// Codes outside 100..113, the table's range, fall back to the offline icon at index 0.
		if(status < 100 || status > 113)
			return imageUserStatus[0];
		return imageUserStatus[status - 100];
	}

	public static String getStringUserStatusAt(Context context, int type){
		return DataServiceICQ.getStringUserStatusAt(context, type);
	}

	public static String getStringUserStatus(Context context, int status){
		return DataServiceICQ.getStringUserStatus(context, status);
	}

	public static int getNumXStatus(){
		return DataServiceICQ.getNumXStatus();
	}

	public static Drawable getImageXStatusAt(int type){
		return DataServiceICQ.getImageXStatusAt(type);
	}

	public static String getTextStatusAt(int type){
		return DataServiceICQ.getTextStatusAt(type);
	}

	public static int getNumTextStatus(){
		return DataServiceICQ.getNumTextStatus();
	}

	public static Drawable getImageXStatus(int typeService, int status){
		return DataServiceICQ.getImageXStatus(typeService, status);
	}
}
