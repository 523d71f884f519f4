/*
 * Maps contact status codes to the icons and localized labels shown for the ICQ service, and lists
 * the extended status icons with their English names. The data sits in two pairs of parallel
 * static arrays: one pair for the basic presence states and one for the extended states. Callers
 * either walk an array by position, using the count getters as bounds for the At getters, or pass
 * a Utils status constant to a switch that picks the matching slot. In each switch, a code with no
 * case falls back to slot 0 of its array, so a lookup by constant never goes out of range.
 */
package com.x19.xlive.messenger.services.icq;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.settings.Resource;

/**
 * Every member is static, and the class keeps no per-instance state; a Context is needed only to
 * resolve label strings.
 */
public class DataServiceICQ {

	/**
	 * Basic status icons in display order. getImgUserStatusAt takes a position in this array, not
	 * a Utils constant. Slot 8 holds the eating icon and slot 9 the work icon, and both switch
	 * methods below follow that order.
	 */
	private static Drawable[] imageUserStatus=new Drawable[]{
		Resource.DRAWABLE_ICQ_OFFLINE, //100
		Resource.DRAWABLE_ICQ_INVISIBLE_ALL, //101
		Resource.DRAWABLE_ICQ_INVISIBLE, //102
		Resource.DRAWABLE_ICQ_ONLINE, //103
		Resource.DRAWABLE_ICQ_DND, //104
		Resource.DRAWABLE_ICQ_OCCUPIED, //105
		Resource.DRAWABLE_ICQ_NA, //106
		Resource.DRAWABLE_ICQ_AWAY, //107
		Resource.DRAWABLE_ICQ_EATING, //109
		Resource.DRAWABLE_ICQ_WORK, //108
		Resource.DRAWABLE_ICQ_HOME, //110
		Resource.DRAWABLE_ICQ_DEPRESSION, //111
		Resource.DRAWABLE_ICQ_EVIL,
		Resource.DRAWABLE_ICQ_FREE4CHAT,
	};
	/**
	 * Label resource ids parallel to imageUserStatus: the same position gives the icon and the
	 * text for one state. Both arrays must gain or lose entries together and in the same order, or
	 * icons and labels drift apart.
	 */
	private static int[] resStringUserStatus=new int[]{
		R.string.offline,
		R.string.invis_for_all,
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
		R.string.free4chat
	};

	/**
	 * Gives the count of basic states, 14 here, to use as the exclusive upper bound for
	 * getImgUserStatusAt and getStringUserStatusAt. Both arrays have that length.
	 */
	public static int getNumUserStatus(){
		return imageUserStatus.length;
	}
	/**
	 * Indexes by array position with no range check, so a type outside 0 to getNumUserStatus()-1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static Drawable getImgUserStatusAt(int type){
		return imageUserStatus[type];
	}

	/**
	 * Resolves the label through the Context's resources, so the text follows the current locale.
	 * Positions work the same way as in getImgUserStatusAt.
	 */
	public static String getStringUserStatusAt(Context context, int type){
		return context.getString(resStringUserStatus[type]);
	}

	/**
	 * Translates a Utils status constant into its icon slot by switch rather than by arithmetic,
	 * because slot order does not follow the constants. For example, STATUS_ATJOB yields slot 9
	 * and STATUS_EATING yields slot 8.
	 */
	public static Drawable getResImgUserStatus(int status){
		Drawable drawable;
		switch(status){
			case Utils.STATUS_OFFLINE:
				drawable=imageUserStatus[0];
				break;
			case Utils.STATUS_INVISIBLE_ALL:
				drawable=imageUserStatus[1];
				break;
			case Utils.STATUS_INVISIBLE:
				drawable=imageUserStatus[2];
				break;
			case Utils.STATUS_ONLINE:
				drawable=(imageUserStatus[3]);
				break;
			case Utils.STATUS_DND:
				drawable=(imageUserStatus[4]);
				break;
			case Utils.STATUS_OCCUPIED:
				drawable=(imageUserStatus[5]);
				break;
			case Utils.STATUS_NA:
				drawable=(imageUserStatus[6]);
				break;
			case Utils.STATUS_AWAY:
				drawable=(imageUserStatus[7]);
				break;
			case Utils.STATUS_ATJOB:
				drawable=(imageUserStatus[9]);
				break;
			case Utils.STATUS_EATING:
				drawable=(imageUserStatus[8]);
				break;
			case Utils.STATUS_ATHOME:
				drawable=(imageUserStatus[10]);
				break;
			case Utils.STATUS_DEPRESSION:
				drawable=(imageUserStatus[11]);
				break;
			case Utils.STATUS_EVIL:
				drawable=(imageUserStatus[12]);
				break;
			case Utils.STATUS_FREE4CHAT:
				drawable=(imageUserStatus[13]);
				break;
			// The history pseudo-status has no slot in imageUserStatus, so its own drawable is
			// returned directly.
			case Utils.STATUS_HISTORY:
				drawable=(Resource.DRAWABLE_HISTORY);
				break;
			// Any code not listed above, including negative values, shows the offline icon.
			default:
				drawable=(imageUserStatus[0]);
		}
		return drawable;
	}
	
	/**
	 * Uses the same slot mapping as getResImgUserStatus, but for label text. STATUS_HISTORY is
	 * distinct from every case here, so it reaches default and gets the offline label.
	 */
	public static String getStringUserStatus(Context context, int status){
		String text;
		switch(status){
			case Utils.STATUS_FREE4CHAT:
				text=context.getString(resStringUserStatus[13]);
				break;
			case Utils.STATUS_EVIL:
				text=context.getString(resStringUserStatus[12]);
				break;
			case Utils.STATUS_DEPRESSION:
				text=context.getString(resStringUserStatus[11]);
				break;
			case Utils.STATUS_ATHOME:
				text=context.getString(resStringUserStatus[10]);
				break;
			case Utils.STATUS_EATING:
				text=context.getString(resStringUserStatus[8]);
				break;
			case Utils.STATUS_ATJOB:
				text=context.getString(resStringUserStatus[9]);
				break;
			case Utils.STATUS_AWAY:
				text=context.getString(resStringUserStatus[7]);
				break;
			case Utils.STATUS_NA:
				text=context.getString(resStringUserStatus[6]);
				break;
			case Utils.STATUS_OCCUPIED:
				text=context.getString(resStringUserStatus[5]);
				break;
			case Utils.STATUS_DND:
				text=context.getString(resStringUserStatus[4]);
				break;
			case Utils.STATUS_ONLINE:
				text=context.getString(resStringUserStatus[3]);
				break;
			case Utils.STATUS_INVISIBLE:
				text=context.getString(resStringUserStatus[2]);
				break;
			case Utils.STATUS_INVISIBLE_ALL:
				text=context.getString(resStringUserStatus[1]);
				break;
			case Utils.STATUS_OFFLINE:
				text=context.getString(resStringUserStatus[0]);
				break;
			// Unknown codes read as offline, matching the icon fallback, so the icon and the label
			// stay consistent.
			default:
				text=context.getString(resStringUserStatus[0]);
		}
		return text;
	}

	/**
	 * Extended status icons, 36 in all. Position 0 is the none entry, and positions 1 to 35 follow
	 * the same order as listTextStatus.
	 */
	private static Drawable[] imageXStatus=new Drawable[]{
		Resource.DRAWABLE_X_NONE,		//140
		Resource.DRAWABLE_X_THINKING,	//141
		Resource.DRAWABLE_X_WORK,		//142
		Resource.DRAWABLE_X_FOLDER,		//143
		Resource.DRAWABLE_X_TYPEWRITER,	//144
		Resource.DRAWABLE_X_QUESTION,	//145
		Resource.DRAWABLE_X_EVIL,		//146
		Resource.DRAWABLE_X_FOOD,		//147
		Resource.DRAWABLE_X_CINEMA,		//148
		Resource.DRAWABLE_X_ILL,		//149
		Resource.DRAWABLE_X_REST,		//150
		Resource.DRAWABLE_X_GEOMETRY,	//151
		Resource.DRAWABLE_X_DUCK,		//152
		Resource.DRAWABLE_X_TV,			//153
		Resource.DRAWABLE_X_GREEN,		//154
		Resource.DRAWABLE_X_SLEEP,		//155
		Resource.DRAWABLE_X_DEVICE,		//156
		Resource.DRAWABLE_X_HEART,		//157
		Resource.DRAWABLE_X_TIRED,		//158
		Resource.DRAWABLE_X_TWO,		//159
		Resource.DRAWABLE_X_PHONE,		//160
		Resource.DRAWABLE_X_BOAT,		//161
		Resource.DRAWABLE_X_CELLPHONE,	//162
		Resource.DRAWABLE_X_GOOGLE,		//163
		Resource.DRAWABLE_X_PARTY,		//164
		Resource.DRAWABLE_X_CUP,		//165
		Resource.DRAWABLE_X_JOYSTICK,	//166
		Resource.DRAWABLE_X_DOG,		//167
		Resource.DRAWABLE_X_ZZZ,		//168
		Resource.DRAWABLE_X_PINKHEART,	//169
		Resource.DRAWABLE_X_BEER,		//170
		Resource.DRAWABLE_X_MUSIC,		//171
		Resource.DRAWABLE_X_STUDYING,	//172
		Resource.DRAWABLE_X_WORKMAN,	//173
		Resource.DRAWABLE_X_TOILET,		//174
		Resource.DRAWABLE_X_BOOK,		//175
	};
	/**
	 * English names parallel to imageXStatus, position for position. They are literal strings
	 * rather than resources, so they are not localized.
	 */
	private static String[] listTextStatus=new String[]{
		"",
		"Thinking",		//141
		"Work",			//142
		"Folder",		//143
		"Typewriter",	//144
		"Question",		//145
		"Evil",			//146
		"Food",			//147
		"Cinema",		//148
		"Ill",			//149
		"Rest",			//150
		"Geometry",		//151
		"Duck",			//152
		"Tv",			//153
		"Green",		//154
		"Sleep",		//155
		"Device",		//156
		"Heart",		//157
		"Tired",		//158
		"Two",			//159
		"Phone",		//160
		"Boat",			//161
		"Cellphone",	//162
		"Google",		//163
		"Party",		//164
		"Cup",			//165
		"Joystik",		//166
		"Dog",			//167
		"zzz",			//168
		"Pinkheart",	//169
		"Beer",			//170
		"Music",		//171
		"Studing",		//172
		"Workman",		//173
		"Toilet",		//174
		"Book",			//175
	};

	/**
	 * Exclusive upper bound for getImageXStatusAt, currently 36.
	 */
	public static int getNumXStatus(){
		return imageXStatus.length;
	}
	/**
	 * Like getImgUserStatusAt, there is no range check; a position at or beyond getNumXStatus()
	 * throws.
	 */
	public static Drawable getImageXStatusAt(int type){
		return imageXStatus[type];
	}

	/**
	 * Takes a position, not a Utils constant, so the same index used for getImageXStatusAt gives
	 * the matching name.
	 */
	public static String getTextStatusAt(int type){
		return listTextStatus[type];
	}

	/**
	 * Equals getNumXStatus() as long as the two extended arrays stay the same length, so either
	 * count can bound a loop over both.
	 */
	public static int getNumTextStatus(){
		return listTextStatus.length;
	}
	
	/**
	 * Maps a Utils extended-status constant to its icon. The cases run from the last slot, 35 for
	 * book, down to slot 1 for thinking. CONTACT_X_NONE and any unlisted code share slot 0; for
	 * example, CONTACT_X_GOOGLE picks slot 23.
	 */
	public static Drawable getImageXStatus(int typeService, int status){
		Drawable drawable;
			switch(status){
				case Utils.CONTACT_X_BOOK:
					drawable=imageXStatus[35];
					break;
				case Utils.CONTACT_X_TOILET:
					drawable=imageXStatus[34];
					break;
				case Utils.CONTACT_X_WORKMAN:
					drawable=imageXStatus[33];
					break;
				case Utils.CONTACT_X_STUDYING:
					drawable=imageXStatus[32];
					break;
				case Utils.CONTACT_X_MUSIC:
					drawable=imageXStatus[31];
					break;
				case Utils.CONTACT_X_BEER:
					drawable=imageXStatus[30];
					break;
				case Utils.CONTACT_X_PINKHEART:
					drawable=imageXStatus[29];
					break;
				case Utils.CONTACT_X_ZZZ:
					drawable=imageXStatus[28];
					break;
				case Utils.CONTACT_X_DOG:
					drawable=imageXStatus[27];
					break;
				case Utils.CONTACT_X_JOYSTICK:
					drawable=imageXStatus[26];
					break;
				case Utils.CONTACT_X_CUP:
					drawable=imageXStatus[25];
					break;
				case Utils.CONTACT_X_PARTY:
					drawable=imageXStatus[24];
					break;
				case Utils.CONTACT_X_GOOGLE:
					drawable=imageXStatus[23];
					break;
				case Utils.CONTACT_X_CELLPHONE:
					drawable=imageXStatus[22];
					break;
				case Utils.CONTACT_X_BOAT:
					drawable=imageXStatus[21];
					break;
				case Utils.CONTACT_X_PHONE:
					drawable=imageXStatus[20];
					break;
				case Utils.CONTACT_X_TWO:
					drawable=imageXStatus[19];
					break;
				case Utils.CONTACT_X_TIRED:
					drawable=imageXStatus[18];
					break;
				case Utils.CONTACT_X_HEART:
					drawable=imageXStatus[17];
					break;
				case Utils.CONTACT_X_DEVICE:
					drawable=imageXStatus[16];
					break;
				case Utils.CONTACT_X_SLEEP:
					drawable=imageXStatus[15];
					break;
				case Utils.CONTACT_X_GREEN:
					drawable=imageXStatus[14];
					break;
				case Utils.CONTACT_X_TV:
					drawable=imageXStatus[13];
					break;
				case Utils.CONTACT_X_DUCK:
					drawable=imageXStatus[12];
					break;
				case Utils.CONTACT_X_GEOMETRY:
					drawable=imageXStatus[11];
					break;
				case Utils.CONTACT_X_REST:
					drawable=imageXStatus[10];
					break;
				case Utils.CONTACT_X_ILL:
					drawable=imageXStatus[9];
					break;
				case Utils.CONTACT_X_CINEMA:
					drawable=imageXStatus[8];
					break;
				case Utils.CONTACT_X_FOOD:
					drawable=imageXStatus[7];
					break;
				case Utils.CONTACT_X_EVIL:
					drawable=imageXStatus[6];
					break;
				case Utils.CONTACT_X_QUESTION:
					drawable=imageXStatus[5];
					break;
				case Utils.CONTACT_X_TYPEWRITER:
					drawable=imageXStatus[4];
					break;
				case Utils.CONTACT_X_FOLDER:
					drawable=imageXStatus[3];
					break;
				case Utils.CONTACT_X_WORK:
					drawable=imageXStatus[2];
					break;
				case Utils.CONTACT_X_THINKING:
					drawable=imageXStatus[1];
					break;
				case Utils.CONTACT_X_NONE:
				default:
					drawable=imageXStatus[0];
				}
		return drawable;
	}
	/**
	 * Icon resource for the service as a whole, separate from the per-contact status icons above.
	 */
	public static int getIconService(){
		return R.drawable.icq_1;
	}

	/**
	 * Fixed display name, not taken from resources, so it is the same in every locale.
	 */
	public static String getNameService(){
		return "ICQ";
	}
	
	
}
