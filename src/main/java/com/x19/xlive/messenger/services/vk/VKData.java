package com.x19.xlive.messenger.services.vk;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.settings.Resource;

/**
 * Дата для VK
 */
public class VKData {
	
	/**
	 * Index 0 is offline and 1 is online. resStringStatus must keep the same order and length,
	 * because the ...At methods index both arrays with one index.
	 */
	private static Drawable[] imageStatus = {
		Resource.DRAWABLE_VK_OFFLINE,	// Не в сети
		Resource.DRAWABLE_VK_ONLINE			// В сети
	};
	
	private static int[] resStringStatus = {
		R.string.offline,	// Не в сети
		R.string.online			// В сети
	};

	public static int getNumUserStatus() {
		return imageStatus.length;
	}
	
	public static Drawable getResImgUserStatusAt(int index) {
		return imageStatus[index];
	}
	
	/**
	 * An index outside 0..1 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getStringUserStatusAt(Context context, int index) {
		return context.getString(resStringStatus[index]);
	}
	
	/**
	 * Возвращает иконку-статус
	 * @param status Номер статуса
	 * @return ресурс
	 */
	public static Drawable getResImgUserStatus(int status) {
		// Only 100 maps to offline. 103 and every other code show as online.
		switch (status) {
			case Utils.STATUS_OFFLINE:	return imageStatus[0];
			case Utils.STATUS_ONLINE:	return imageStatus[1];
		}
		
		return imageStatus[1];
	}
	/**
	 * Возвращает статус
	 * @param status Номер статуса
	 * @return строка
	 */
	public static String getStringUserStatus(Context context, int status) {
		// Same mapping as getResImgUserStatus: only 100 reads as offline.
		switch (status) {
			case Utils.STATUS_OFFLINE:	return context.getString(resStringStatus[0]);
			case Utils.STATUS_ONLINE:	return context.getString(resStringStatus[1]);
		}
		
		return context.getString(resStringStatus[1]);
	}
	
	/**
	 * Возвращает иконку сервиса
	 */
	public static int getIconService() {
		return R.drawable.vk_1;
	}
	
	/**
	 * Возвращает имя протокола
	 */
	public static String getNameProtocol() {
		return "VKontakte";
	}
}
