/*
 * Maps status codes to the icons and labels shown for this service. Two pairs of parallel tables
 * hold the data: user-status icons with string resource ids, and x-status icons with short texts,
 * matched by index. The ...At methods index the tables directly. getResImgUserStatus,
 * getStringUserStatus and getImageXStatus translate a Utils constant to a table index through a
 * switch, and fall back to entry 0 for unknown codes.
 */
package com.x19.xlive.messenger.services.mrim;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.settings.Resource;

public class MrimData {

	/**
	 * Order matters: the switches below pick entries by fixed index, and resStringUserStatus must
	 * keep the same order and length of 13.
	 */
	private static Drawable[] imageUserStatus = new Drawable[] {
	Resource.DRAWABLE_MRIM_OFFLINE,
	Resource.DRAWABLE_MRIM_INVISIBLE,
	Resource.DRAWABLE_MRIM_ONLINE,
	Resource.DRAWABLE_MRIM_DND,
	Resource.DRAWABLE_MRIM_OCCUPIED,
	Resource.DRAWABLE_MRIM_NA,
	Resource.DRAWABLE_MRIM_AWAY,
	Resource.DRAWABLE_MRIM_EATING,
	Resource.DRAWABLE_MRIM_WORK,
	Resource.DRAWABLE_MRIM_HOME,
	Resource.DRAWABLE_MRIM_DEPRESSION,
	Resource.DRAWABLE_MRIM_EVIL,
	Resource.DRAWABLE_MRIM_FREE4CHAT };

	/**
	 * Parallel to imageUserStatus; in both tables index 7 is eating and index 8 is at job.
	 */
	private static int[] resStringUserStatus = new int[] {
	R.string.offline,
	R.string.invisible,
	R.string.online,
	R.string.dnd,
	R.string.occupied,
	R.string.na,
	R.string.away,
	R.string.eating,
	R.string.at_Job,
	R.string.at_home,
	R.string.depression,
	R.string.evil,
	R.string.free4chat, };

	/**
	 * Counts the icon table, so it is valid only while both user-status tables have equal length.
	 */
	public static int getNumUserStatus() {
		return imageUserStatus.length;
	}

	/**
	 * There is no bounds check: an index outside 0..12 throws ArrayIndexOutOfBoundsException, and
	 * the same holds for getStringUserStatusAt.
	 */
	public static Drawable getResImgUserStatusAt(int index) {
		return imageUserStatus[index];
	}

	public static String getStringUserStatusAt(Context context, int index) {
		return context.getString(resStringUserStatus[index]);
	}

	/**
	 * STATUS_ATJOB and STATUS_EATING are listed out of table order and map to 8 and 7.
	 * STATUS_HISTORY returns an icon from outside the table, and any unknown id gets the offline
	 * icon. The case labels must stay distinct compile-time constants or the switch will not
	 * compile.
	 */
	public static Drawable getResImgUserStatus(int id) {
		Drawable drawable;

		switch (id) {
		case Utils.STATUS_OFFLINE: // offline
			drawable = imageUserStatus[0];
			break;

		case Utils.STATUS_INVISIBLE: // invisible
			drawable = imageUserStatus[1];
			break;

		case Utils.STATUS_ONLINE: // online
			drawable = imageUserStatus[2];
			break;

		case Utils.STATUS_DND: // dnd
			drawable = imageUserStatus[3];
			break;

		case Utils.STATUS_OCCUPIED: // occupied
			drawable = imageUserStatus[4];
			break;

		case Utils.STATUS_NA: // na
			drawable = imageUserStatus[5];
			break;

		case Utils.STATUS_AWAY: // away
			drawable = imageUserStatus[6];
			break;

		case Utils.STATUS_ATJOB: // at work
			drawable = imageUserStatus[8];
			break;

		case Utils.STATUS_EATING: // eating
			drawable = imageUserStatus[7];
			break;

		case Utils.STATUS_ATHOME: // at home
			drawable = imageUserStatus[9];
			break;

		case Utils.STATUS_DEPRESSION: // depression
			drawable = imageUserStatus[10];
			break;

		case Utils.STATUS_EVIL: // evil
			drawable = imageUserStatus[11];
			break;

		case Utils.STATUS_FREE4CHAT: // free for chat
			drawable = imageUserStatus[12];
			break;

		case Utils.STATUS_HISTORY:
			drawable = Resource.DRAWABLE_HISTORY;
			break;

		default:
			drawable = imageUserStatus[0];
			break;
		}

		return drawable;
	}

	/**
	 * Uses the same mapping as getResImgUserStatus but has no history case, so STATUS_HISTORY,
	 * like any unknown id, yields the offline label.
	 */
	public static String getStringUserStatus(Context context, int id) {
		String string;

		switch (id) {
		case Utils.STATUS_OFFLINE: // offline
			string = context.getString(resStringUserStatus[0]);
			break;

		case Utils.STATUS_INVISIBLE: // invisible
			string = context.getString(resStringUserStatus[1]);
			break;

		case Utils.STATUS_ONLINE: // online
			string = context.getString(resStringUserStatus[2]);
			break;

		case Utils.STATUS_DND: // dnd
			string = context.getString(resStringUserStatus[3]);
			break;

		case Utils.STATUS_OCCUPIED: // occupied
			string = context.getString(resStringUserStatus[4]);
			break;

		case Utils.STATUS_NA: // na
			string = context.getString(resStringUserStatus[5]);
			break;

		case Utils.STATUS_AWAY: // away
			string = context.getString(resStringUserStatus[6]);
			break;

		case Utils.STATUS_ATJOB: // at work
			string = context.getString(resStringUserStatus[8]);
			break;

		case Utils.STATUS_EATING: // eating
			string = context.getString(resStringUserStatus[7]);
			break;

		case Utils.STATUS_ATHOME: // at home
			string = context.getString(resStringUserStatus[9]);
			break;

		case Utils.STATUS_DEPRESSION: // depression
			string = context.getString(resStringUserStatus[10]);
			break;

		case Utils.STATUS_EVIL: // evil
			string = context.getString(resStringUserStatus[11]);
			break;

		case Utils.STATUS_FREE4CHAT: // free for chat
			string = context.getString(resStringUserStatus[12]);
			break;

		default:
			string = context.getString(resStringUserStatus[0]);
			break;
		}

		return string;
	}

	/**
	 * Twenty x-status icons; index 0 is the none entry that getImageXStatus falls back to.
	 */
	private static Drawable[] imageXStatus = new Drawable[] {
	Resource.DRAWABLE_X_NONE,
	Resource.DRAWABLE_X_BOOK,
	Resource.DRAWABLE_X_CUP,
	Resource.DRAWABLE_X_JOYSTICK,
	Resource.DRAWABLE_X_BEER,
	Resource.DRAWABLE_X_MUSIC,
	Resource.DRAWABLE_X_STUDYING,
	Resource.DRAWABLE_X_TOILET,
	Resource.DRAWABLE_X_DUCK,
	Resource.DRAWABLE_X_GREEN,
	Resource.DRAWABLE_X_ZZZ,
	Resource.DRAWABLE_X_CELLPHONE,
	Resource.DRAWABLE_X_PINKHEART,
	Resource.DRAWABLE_X_TWO,
	Resource.DRAWABLE_X_PARTY,
	Resource.DRAWABLE_X_FOOD,
	Resource.DRAWABLE_X_EVIL,
	Resource.DRAWABLE_X_ILL,
	Resource.DRAWABLE_X_QUESTION,
	Resource.DRAWABLE_X_SMOKE };

	/**
	 * Parallel to imageXStatus with the same length of 20; index 0 is the empty text for no
	 * x-status.
	 */
	private static String[] listTextStatus = new String[] {
	"",
	"Book",
	"Cup",
	"Joystick",
	"Beer",
	"Music",
	"Studing",
	"Toilet",
	"Duck",
	"Green",
	"ZZZ",
	"Phone",
	"Heart",
	"Two",
	"Party",
	"Food",
	"Evil",
	"Ill",
	"Question",
	"Smoke", };

	/**
	 * Counts the icon table, which must match listTextStatus in length for both counts to agree.
	 */
	public static int getNumXStatus() {
		return imageXStatus.length;
	}

	public static Drawable getImageXStatusAt(int index) {
		return imageXStatus[index];
	}

	/**
	 * There is no bounds check; index must lie within 0..19.
	 */
	public static String getTextStatusAt(int index) {
		return listTextStatus[index];
	}

	public static int getNumTextStatus() {
		return listTextStatus.length;
	}

	/**
	 * Maps each CONTACT_X constant to the index of its entry, in table order from 0 to 19. Unknown
	 * codes get the none icon at index 0.
	 */
	public static Drawable getImageXStatus(int typeService, int status) {
		Drawable drawable;

		switch (status) {
		case Utils.CONTACT_X_NONE: // none
			drawable = imageXStatus[0];
			break;

		case Utils.CONTACT_X_BOOK: // book
			drawable = imageXStatus[1];
			break;

		case Utils.CONTACT_X_CUP: // cup
			drawable = imageXStatus[2];
			break;

		case Utils.CONTACT_X_JOYSTICK: // joystick
			drawable = imageXStatus[3];
			break;

		case Utils.CONTACT_X_BEER: // beer
			drawable = imageXStatus[4];
			break;

		case Utils.CONTACT_X_MUSIC: // music
			drawable = imageXStatus[5];
			break;

		case Utils.CONTACT_X_STUDYING: // studying
			drawable = imageXStatus[6];
			break;

		case Utils.CONTACT_X_TOILET: // toilet
			drawable = imageXStatus[7];
			break;

		case Utils.CONTACT_X_DUCK: // duck
			drawable = imageXStatus[8];
			break;

		case Utils.CONTACT_X_GREEN: // green
			drawable = imageXStatus[9];
			break;

		case Utils.CONTACT_X_ZZZ: // zzz
			drawable = imageXStatus[10];
			break;

		case Utils.CONTACT_X_CELLPHONE: // cellphone
			drawable = imageXStatus[11];
			break;

		case Utils.CONTACT_X_PINKHEART: // pink heart
			drawable = imageXStatus[12];
			break;

		case Utils.CONTACT_X_TWO: // two
			drawable = imageXStatus[13];
			break;

		case Utils.CONTACT_X_PARTY: // party
			drawable = imageXStatus[14];
			break;

		case Utils.CONTACT_X_FOOD: // food
			drawable = imageXStatus[15];
			break;

		case Utils.CONTACT_X_EVIL: // evil
			drawable = imageXStatus[16];
			break;

		case Utils.CONTACT_X_ILL: // ill
			drawable = imageXStatus[17];
			break;

		case Utils.CONTACT_X_QUESTION: // question
			drawable = imageXStatus[18];
			break;

		case Utils.CONTACT_X_SMOKE: // smoke
			drawable = imageXStatus[19];
			break;

		default:
			drawable = imageXStatus[0];
			break;
		}

		return drawable;
	}

	/**
	 * Returns a resource id, unlike the status getters, which return Drawables.
	 */
	public static int getIconService() {
		return R.drawable.mrim_1;
	}

	public static String getNameProtocol() {
		return "Mail.Ru Agent";
	}

}
