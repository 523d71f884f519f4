package com.x19.xlive.messenger.services.mrim;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.messenger.settings.Resource;

public class MrimData {

	/**
	 * The order must match resStringUserStatus index by index. The id-based getters below depend
	 * on these positions.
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
	 * Same order as imageUserStatus, so one index picks a matching icon and text.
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

	public static int getNumUserStatus() {
		return imageUserStatus.length;
	}

	/**
	 * index must be between 0 and getNumUserStatus() - 1, or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public static Drawable getResImgUserStatusAt(int index) {
		return imageUserStatus[index];
	}

	public static String getStringUserStatusAt(Context context, int index) {
		return context.getString(resStringUserStatus[index]);
	}

	/**
	 * Ids do not follow array order: 108 uses index 8 and 109 uses index 7. Unknown ids, 101 among
	 * them, fall back to the offline icon.
	 */
	public static Drawable getResImgUserStatus(int id) {
		Drawable drawable;

		switch (id) {
		case 100: // offline
			drawable = imageUserStatus[0];
			break;

		case 102: // invisible
			drawable = imageUserStatus[1];
			break;

		case 103: // online
			drawable = imageUserStatus[2];
			break;

		case 104: // dnd
			drawable = imageUserStatus[3];
			break;

		case 105: // occupied
			drawable = imageUserStatus[4];
			break;

		case 106: // na
			drawable = imageUserStatus[5];
			break;

		case 107: // away
			drawable = imageUserStatus[6];
			break;

		case 108: // at work
			drawable = imageUserStatus[8];
			break;

		case 109: // eating
			drawable = imageUserStatus[7];
			break;

		case 110: // at home
			drawable = imageUserStatus[9];
			break;

		case 111: // depression
			drawable = imageUserStatus[10];
			break;

		case 112: // evil
			drawable = imageUserStatus[11];
			break;

		case 113: // free for chat
			drawable = imageUserStatus[12];
			break;

		// 120 has no slot in the arrays and uses a separate icon. getStringUserStatus shows it as
		// offline.
		case 120:
			drawable = Resource.DRAWABLE_HISTORY;
			break;

		default:
			drawable = imageUserStatus[0];
			break;
		}

		return drawable;
	}

	/**
	 * Must stay in step with getResImgUserStatus, including the 108/109 swap. Unknown ids read as
	 * offline.
	 */
	public static String getStringUserStatus(Context context, int id) {
		String string;

		switch (id) {
		case 100: // offline
			string = context.getString(resStringUserStatus[0]);
			break;

		case 102: // invisible
			string = context.getString(resStringUserStatus[1]);
			break;

		case 103: // online
			string = context.getString(resStringUserStatus[2]);
			break;

		case 104: // dnd
			string = context.getString(resStringUserStatus[3]);
			break;

		case 105: // occupied
			string = context.getString(resStringUserStatus[4]);
			break;

		case 106: // na
			string = context.getString(resStringUserStatus[5]);
			break;

		case 107: // away
			string = context.getString(resStringUserStatus[6]);
			break;

		case 108: // at work
			string = context.getString(resStringUserStatus[8]);
			break;

		case 109: // eating
			string = context.getString(resStringUserStatus[7]);
			break;

		case 110: // at home
			string = context.getString(resStringUserStatus[9]);
			break;

		case 111: // depression
			string = context.getString(resStringUserStatus[10]);
			break;

		case 112: // evil
			string = context.getString(resStringUserStatus[11]);
			break;

		case 113: // free for chat
			string = context.getString(resStringUserStatus[12]);
			break;

		default:
			string = context.getString(resStringUserStatus[0]);
			break;
		}

		return string;
	}

	/**
	 * Same order as listTextStatus, so one index picks both icon and text. Index 0 is the none
	 * entry.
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

	public static int getNumXStatus() {
		return imageXStatus.length;
	}

	/**
	 * index must be between 0 and getNumXStatus() - 1, or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public static Drawable getImageXStatusAt(int index) {
		return imageXStatus[index];
	}

	public static String getTextStatusAt(int index) {
		return listTextStatus[index];
	}

	public static int getNumTextStatus() {
		return listTextStatus.length;
	}

	/**
	 * typeService is ignored. Codes are not in array order (for example, 175 maps to index 1), and
	 * unknown codes get the none icon.
	 */
	public static Drawable getImageXStatus(int typeService, int status) {
		Drawable drawable;

		switch (status) {
		case 140: // none
			drawable = imageXStatus[0];
			break;

		case 175: // book
			drawable = imageXStatus[1];
			break;

		case 165: // cup
			drawable = imageXStatus[2];
			break;

		case 166: // joystick
			drawable = imageXStatus[3];
			break;

		case 170: // beer
			drawable = imageXStatus[4];
			break;

		case 171: // music
			drawable = imageXStatus[5];
			break;

		case 172: // studying
			drawable = imageXStatus[6];
			break;

		case 174: // toilet
			drawable = imageXStatus[7];
			break;

		case 152: // duck
			drawable = imageXStatus[8];
			break;

		case 154: // green
			drawable = imageXStatus[9];
			break;

		case 168: // zzz
			drawable = imageXStatus[10];
			break;

		case 162: // cellphone
			drawable = imageXStatus[11];
			break;

		case 169: // pink heart
			drawable = imageXStatus[12];
			break;

		case 159: // two
			drawable = imageXStatus[13];
			break;

		case 164: // party
			drawable = imageXStatus[14];
			break;

		case 147: // food
			drawable = imageXStatus[15];
			break;

		case 146: // evil
			drawable = imageXStatus[16];
			break;

		case 149: // ill
			drawable = imageXStatus[17];
			break;

		case 145: // question
			drawable = imageXStatus[18];
			break;

		case 176: // smoke
			drawable = imageXStatus[19];
			break;

		default:
			drawable = imageXStatus[0];
			break;
		}

		return drawable;
	}

	public static int getIconService() {
		return R.drawable.mrim_1;
	}

	public static String getNameProtocol() {
		return "Mail.Ru Agent";
	}

}
