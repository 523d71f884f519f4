/*
 * Maps small integer codes onto Android resources and per-service display data for the messenger
 * UI: privacy-mode icons, notification sound keys and raw sound ids, a fixed color palette, and
 * two smiley tables pairing text codes with drawable ids. Most methods take a service type and
 * forward the call to that service's static data class (DataXLive, DataServiceICQ, OKData,
 * GTalkData, XMPPData, MrimData, VKData), so supporting another service means adding a case to
 * each switch. Image and icon lookups fall back to the X19 class for an unknown type, while string
 * lookups and counts fall back to "" or 0. The private arrays are only read after initialisation.
 */
package com.x19.xlive.messenger;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.services.gtalk.GTalkData;
import com.x19.xlive.messenger.services.icq.DataServiceICQ;
import com.x19.xlive.messenger.services.mrim.MrimData;
import com.x19.xlive.messenger.services.odnoklassniki.OKData;
import com.x19.xlive.messenger.services.vk.VKData;
import com.x19.xlive.messenger.services.xmpp.XMPPData;
import com.x19.xlive.messenger.settings.Resource;

/**
 * Service types used below: 0 - ICQ, 1 - XMPP, 2 - VK, 5 - GTalk, 6 - MRIM, 7 - Odnoklassniki, 10 - X19.
 */
public class ResourceManager {
	
	public static final int RES_CONTACT_AUTH = R.drawable.auth;
	public static final int RES_ADD_CONTACT = R.drawable.add_contact;
	public static final int RES_MENU_USER_INFO = R.drawable.info;
	public static final int RES_MENU_DISPLAYCONTACTS_SHOW = R.drawable.show;
	public static final int RES_MENU_DISPLAYCONTACTS_HIDE = R.drawable.hide;
	public static final int RES_MENU_SOUND_VIBRATION = R.drawable.sound_vibro;
	public static final int RES_MENU_VIBRATION = R.drawable.vibro;
	public static final int RES_MENU_SILENT = R.drawable.silent;
	public static final int RES_MENU_ACCOUNT = R.drawable.accounts;
	public static final int RES_MENU_SETTINGS = R.drawable.stng;
		
	/**
	 * Colors are packed as Android ARGB ints, with alpha in the top byte: FF entries are opaque,
	 * the B4 entries (BLACK, BLUE, RED, YELLOW and the two message colors) are partly see-through,
	 * and TRANSPARENT has alpha 0.
	 */
	public static final int TRANSPARENT	=	0x00000000;
	public static final int BLACK		= 	0xB4000000;
	public static final int DKGRAY		= 	0xFF444444;
	public static final int DARK_TEXT	= 	0xFF323232;
	public static final int GRAY		=	0xFF888888;
	public static final int LTGRAY		=	0xFFCCCCCC;
	public static final int WHITE		=	0xFFFFFFFF;
	public static final int BLUE		=	0xB41E90B4;
	public static final int CYAN		=	0xFF00FFFF;
	public static final int DARK		=	0xFF181818;
	public static final int GREEN		=	0xFF00FF00;
	public static final int MAGENTA		=	0xFFFF00FF;
	
	public static final int RED			=	0xB4FF0000;
	
	public static final int YELLOW		=	0xB4FFFF00;
	public static final int INCOME_COLOR =  0xB4FF5050;
	public static final int OUTCOME_COLOR =  0xB45050FF;

	
	/**
	 * Palette addressed only by position through getColorAt and getNumColors, in an order unlike
	 * the declarations above: index 0 is WHITE, 1 is BLACK, 12 is TRANSPARENT, 15 is
	 * OUTCOME_COLOR. Inserting or reordering entries changes which color every later index
	 * returns.
	 */
	private static int[] colors = {
									WHITE,
									BLACK,
									DKGRAY,
									DARK_TEXT,
									GRAY,
									BLUE,
									CYAN,
									DARK,
									GREEN,
									LTGRAY,
									MAGENTA,
									RED,
									TRANSPARENT,
									YELLOW,
									INCOME_COLOR,
									OUTCOME_COLOR
									};
	
	/**
	 * Parallel to resStringSmiles: entry i is the image for the code at resStringSmiles[i].
	 * Several codes share one image, which is why aa, ab and ac repeat; for example indices 2, 3
	 * and 4 (":)", ":-)", "=)") all give x19_smile_ab. Both arrays hold 22 entries and must keep
	 * the same length and order.
	 */
	private static int[] resImageSmiles = new int[] { 
								R.drawable.x19_smile_aa,
								R.drawable.x19_smile_aa,
								R.drawable.x19_smile_ab,
								R.drawable.x19_smile_ab,
								R.drawable.x19_smile_ab,
								R.drawable.x19_smile_ac,
								R.drawable.x19_smile_ac,
								R.drawable.x19_smile_ac,
								R.drawable.x19_smile_ad,
								R.drawable.x19_smile_ad,
								R.drawable.x19_smile_ae,
								R.drawable.x19_smile_af,
								R.drawable.x19_smile_ag,
								R.drawable.x19_smile_ah,
								R.drawable.x19_smile_ai,
								R.drawable.x19_smile_aj,
								R.drawable.x19_smile_ak,
								R.drawable.x19_smile_al,
								R.drawable.x19_smile_am,
								R.drawable.x19_smile_aq,
								R.drawable.x19_smile_hi,
								R.drawable.x19_smile_bye
	};

	/**
	 * getNumSmiles counts this array, so a code added here without a matching image at the same
	 * index makes getImageSmile throw for the last index.
	 */
	private static String[] resStringSmiles = new String[] { "O:-)", "O=)", ":)", ":-)", "=)", ":(",":-(",";(",";)",";-)",":-P",
														  "8-)",":-D",":-[","=-O",":-*",":'(",":-X",">:O","]:->","*HI*","*BYE*"};
	
	/**
	 * Send-side table in which each image appears exactly once, pairing index by index with
	 * resStringSmilesSend; both hold 16 entries.
	 */
	private static int[] resImageSmilesSend = new int[] { 
																R.drawable.x19_smile_aa,
																R.drawable.x19_smile_ab,
																R.drawable.x19_smile_ac,
																R.drawable.x19_smile_ad,
																R.drawable.x19_smile_ae,
																R.drawable.x19_smile_af,
																R.drawable.x19_smile_ag,
																R.drawable.x19_smile_ah,
																R.drawable.x19_smile_ai,
																R.drawable.x19_smile_aj,
																R.drawable.x19_smile_ak,
																R.drawable.x19_smile_al,
																R.drawable.x19_smile_am,
																R.drawable.x19_smile_aq,
																R.drawable.x19_smile_hi,
																R.drawable.x19_smile_bye
											};
	
	 /**
	  * One code per image, using the first spelling from the receive table: index 1 is ":)" rather
	  * than ":-)" or "=)", although all three map to x19_smile_ab.
	  */
	 private static String[] resStringSmilesSend = new String[] { "O:-)", ":)", ":(", ";)", ":-P", "8-)",":-D",":-[","=-O",":-*",":'(",":-X",">:O","]:->","*HI*","*BYE*"};
	
	/**
	 * Picks the icon for a privacy mode given as one of the Utils visibility constants, loading it
	 * through the context's resources.
	 */
	public static Drawable getImagePrivateStatus(Context context,int privat){
		Drawable res;
		switch(privat){
		case Utils.VISIBLE_FOR_ALL:
			res = context.getResources().getDrawable(R.drawable.vis_for_all);
			break;
		case Utils.INVIS_FOR_ALL:
			res = context.getResources().getDrawable(R.drawable.inv_for_all);
			break;
		case Utils.VISIBLE_ONLY_VIS_LIST:
			res = context.getResources().getDrawable(R.drawable.vis_for_vl);
			break;
		case Utils.VISIBLE_EXCEPT_INVIS_LIST:
			res = context.getResources().getDrawable(R.drawable.vis_for_all_e_invl);
			break;
		case Utils.VISIBLE_FOR_CONTACTLIST:
			res = context.getResources().getDrawable(R.drawable.vis_for_cl);
			break;
			
		// An unrecognised mode shows the same image as VISIBLE_EXCEPT_INVIS_LIST.
		default:
			res = context.getResources().getDrawable(R.drawable.vis_for_all_e_invl);
		}
		return res;
	}
	
	/**
	 * Sound ids: 600 - incoming message, 601 - outgoing message, 602 - service message.
	 */
	public static String getSound(int id) {
		// Maps a sound id to its key in Resource; an id outside the three cases returns the empty
		// string, not null.
		String str_id = "";
		switch (id) {
		case Utils.SND_INCOME_MESSAGE:
			str_id = Resource.SND_INC_MSG;
			break;
		case Utils.SND_OUTCOME_MESSAGE:
			str_id = Resource.SND_OUT_MSG;
			break;
		case Utils.SND_SERVICE_MESSAGE:
			str_id = Resource.SND_SERVICE_MSG;
			break;
		}
		return str_id;
	}

	public static int getResSound(int id) {
		// -1 stays the result for any id not handled below, so callers can tell "no sound" apart
		// from a real R.raw id.
		int resId = -1;
		switch (id) {
		case Utils.SND_INCOME_MESSAGE:
			resId = R.raw.inc_msg;
			break;
		case Utils.SND_OUTCOME_MESSAGE:
			resId = R.raw.send_msg;
			break;
		case Utils.SND_SERVICE_MESSAGE:
			resId = R.raw.service_msg;
			break;
		}
		return resId;
	}
	
	public static int getServiceIcon(int typeService){
		// Each case forwards to the service's data class; the default repeats the X19 call, so an
		// unknown type shows the X19 icon rather than none.
		int resService = 0;
		switch(typeService){
		case Utils.XLIVE_SERVICE:
			resService = DataXLive.getIconService();
			break;
		case Utils.ICQ_SERVICE:
			resService = DataServiceICQ.getIconService();
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			resService = OKData.getIconService();
			break;
		case Utils.GTALK_SERVICE:
			resService = GTalkData.getIconService();
			break;
		case Utils.XMPP_SERVICE:
			resService = XMPPData.getIconService();
			break;
		case Utils.MRIM_SERVICE:
			resService = MrimData.getIconService();
			break;
		case Utils.VK_SERVICE:
			resService = VKData.getIconService();
			break;
		default:
			resService = DataXLive.getIconService();
			break;
		}
		return resService;
	}

	/***
	 * Get num status variants.
	 * 
	 * @param typeService
	 * 
	 */
	public static int getNumUserStatus(int typeService) {
		// An unknown type reports X19's count. getNumStringUserStatus dispatches to the same
		// methods but reports 0 for an unknown type.
		int res = 0;
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getNumUserStatus();
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getNumUserStatus();
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = OKData.getNumUserStatus();
			break;
		case Utils.GTALK_SERVICE:
			res = GTalkData.getNumUserStatus();
			break;
		case Utils.XMPP_SERVICE:
			res = XMPPData.getNumUserStatus();
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getNumUserStatus();
			break;
		case Utils.VK_SERVICE:
			res = VKData.getNumUserStatus();
			break;
		default:
			res = DataXLive.getNumUserStatus();
			break;
		}
		
		return res;
	}
	/**
	 * Get image status in protocol by index.
	 * @param typeService
	 * @param ind
	 * @return image status.
	 */
	public static Drawable getImageUserStatusAt(int typeService,int ind) {
		
		// ind is a position in the service's status list, forwarded unchanged; getImageUserStatus
		// below takes a protocol status id instead. Unknown types fall back to the X19 table.
		Drawable res;
		
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getResImgUserStatusAt(ind);
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getImgUserStatusAt(ind);
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = OKData.getResImgUserStatusAt(ind);
			break;
		case Utils.GTALK_SERVICE:
			res = GTalkData.getResImgUserStatusAt(ind);
			break;
		case Utils.XMPP_SERVICE:
			res = XMPPData.getResImgUserStatusAt(ind);
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getResImgUserStatusAt(ind);
			break;
		case Utils.VK_SERVICE:
			res = VKData.getResImgUserStatusAt(ind);
			break;
		default:
			res = DataXLive.getResImgUserStatusAt(ind);
			break;
		}	
		
		return res;
	}
	/**
	 * Get image by type service and status.
	 * @param typeService
	 * @param id
	 * @return
	 */
	public static Drawable getImageUserStatus(int typeService,int id) {
		
		// Same dispatch as getImageUserStatusAt but keyed by status id; unknown types also use the
		// X19 table.
		Drawable res;
		
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getResImgUserStatus(id);
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getResImgUserStatus(id);
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = OKData.getResImgUserStatus(id);
			break;
		case Utils.GTALK_SERVICE:
			res = GTalkData.getResImgUserStatus(id);
			break;
		case Utils.XMPP_SERVICE:
			res = XMPPData.getResImgUserStatus(id);
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getResImgUserStatus(id);
			break;
		case Utils.VK_SERVICE:
			res = VKData.getResImgUserStatus(id);
			break;
		default:
			res = DataXLive.getResImgUserStatus(id);
			break;
		}	
		
		return res;
	}
	/**
	 * The Context is passed through to the service class. Unlike the image lookups, an unknown
	 * type yields "" instead of borrowing X19's label.
	 */
	public static String getStringUserStatusAt(Context context,int typeService,int ind) {
		String res = "";
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getStringUserStatusAt(context,ind);
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getStringUserStatusAt(context,ind);
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = OKData.getStringUserStatusAt(context,ind);
			break;
		case Utils.GTALK_SERVICE:
			res = GTalkData.getStringUserStatusAt(context,ind);
			break;
		case Utils.XMPP_SERVICE:
			res = XMPPData.getStringUserStatusAt(context,ind);
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getStringUserStatusAt(context,ind);
			break;
		case Utils.VK_SERVICE:
			res = VKData.getStringUserStatusAt(context,ind);
			break;
		default:
			res = "";
			break;
		}	
		return res;
	}
	/**
	 * Label lookup by status id rather than by position; an unknown type returns "".
	 */
	public static String getStringUserStatus(Context context,int typeService,int id) {
		String res = "";
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getStringUserStatus(context,id);
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getStringUserStatus(context,id);
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = OKData.getStringUserStatus(context,id);
			break;
		case Utils.GTALK_SERVICE:
			res = GTalkData.getStringUserStatus(context,id);
			break;
		case Utils.XMPP_SERVICE:
			res = XMPPData.getStringUserStatus(context,id);
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getStringUserStatus(context,id);
			break;
		case Utils.VK_SERVICE:
			res = VKData.getStringUserStatus(context,id);
			break;
		default:
			res = "";
			break;
		}	
		return res;
	}
	/**
	 * Return num string status
	 * @return
	 */
	public static int getNumStringUserStatus(int type) {
		// Returns 0 for an unknown type, so a list sized from it is empty rather than taking X19's
		// count as getNumUserStatus does.
		int res = 0;
		switch (type){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getNumUserStatus();
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getNumUserStatus();
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = OKData.getNumUserStatus();
			break;
		case Utils.GTALK_SERVICE:
			res = GTalkData.getNumUserStatus();
			break;
		case Utils.XMPP_SERVICE:
			res = XMPPData.getNumUserStatus();
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getNumUserStatus();
			break;
		case Utils.VK_SERVICE:
			res = VKData.getNumUserStatus();
			break;
		default:
			res = 0;
			break;
		}
		return res;
	}
	/**
	 * Get num x-status.
	 * @param typeService
	 * @return
	 */
	public static int getNumXStatus(int typeService) {

		// Only X19, ICQ and MRIM report extended statuses; Odnoklassniki, GTalk and XMPP break out
		// with res still 0, and VK has no case, so the default also leaves 0.
		int res = 0;

		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getNumXStatus();
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getNumXStatus();
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			break;
		case Utils.GTALK_SERVICE:

			break;
		case Utils.XMPP_SERVICE:

			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getNumXStatus();
			break;
		default:
			break;
		}		
		return res;
	}
	
	/** 
	 * Get image by index. 
	 * @param typeService
	 * @param ind
	 * @return
	 */
	public static Drawable getImageXStatusAt(int typeService,int ind ){

		// Only X19, ICQ and MRIM look ind up; every other service and any unknown type gets the
		// shared Resource.DRAWABLE_X_NONE and ignores ind.
		Drawable res;

		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getImageXStatusAt(ind);
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getImageXStatusAt(ind);
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;
		case Utils.GTALK_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;
		case Utils.XMPP_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;
		case Utils.MRIM_SERVICE:	
			res = MrimData.getImageXStatusAt(ind);
			break;
		case Utils.VK_SERVICE:	
			res = Resource.DRAWABLE_X_NONE;
			break;
		default:
			res = Resource.DRAWABLE_X_NONE;
			break;
		}

		return res;

	}

	public static String getTextStatusAt(int typeService,int ind) {

		// Text for the extended status at position ind; every case except X19, ICQ and MRIM
		// returns "".
		String res = "";

		switch (typeService){

		case Utils.XLIVE_SERVICE:
			res = DataXLive.getTextStatusAt(ind);
			break;

		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getTextStatusAt(ind);
			break;

		case Utils.ODNOKLASSNIKI_SERVICE:
			res = "";
			break;

		case Utils.XMPP_SERVICE:
			res = "";
			break;

		case Utils.GTALK_SERVICE:
			res = "";
			break;

		case Utils.MRIM_SERVICE:
			res = MrimData.getTextStatusAt(ind);
			break;

		case Utils.VK_SERVICE:
			res = "";
			break;

		default:
			res = "";
			break;

		}

		return res;
	}

	public static int getNumTextStatus(int typeService) {
		// Only X19, ICQ and MRIM are asked, the same three services getTextStatusAt looks up;
		// every other service and any unknown type gives 0.
		int res = 0;
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getNumTextStatus();
			break;
		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getNumTextStatus();
			break;
		case Utils.ODNOKLASSNIKI_SERVICE:
			break;
		case Utils.XMPP_SERVICE:
			break;
		case Utils.GTALK_SERVICE:
			break;
		case Utils.MRIM_SERVICE:
			res = MrimData.getNumTextStatus();
			break;
		case Utils.VK_SERVICE:
			break;
		default:
			break;
		}
		return res;
	}
	/**
	 * Return image x-status.
	 * @param typeService
	 * @param id
	 * @return
	 */
	public static Drawable getImageXStatus(int typeService,int id){

		// Lookup by extended-status id rather than position. The X19, ICQ and MRIM calls receive
		// typeService as well as id, even though each branch already fixes the service; all other
		// types get DRAWABLE_X_NONE.
		Drawable res;
		switch (typeService){
		case Utils.XLIVE_SERVICE:
			res = DataXLive.getImageXStatus(typeService,id);
			break;

		case Utils.ICQ_SERVICE:
			res = DataServiceICQ.getImageXStatus(typeService,id);
			break;

		case Utils.ODNOKLASSNIKI_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;

		case Utils.XMPP_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;

		case Utils.GTALK_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;

		case Utils.VK_SERVICE:
			res = Resource.DRAWABLE_X_NONE;
			break;

		case Utils.MRIM_SERVICE:
			res = MrimData.getImageXStatus(typeService,id);
			break;

		default:
			res = Resource.DRAWABLE_X_NONE;
			break;

		}

		return res;
	}

	/**
	 * Get num colors.
	 * @return
	 */
	public static int getNumColors() {
		// 16 entries, so valid getColorAt indices are 0 to 15.
		return colors.length;
	}

	/**
	 * Get color at index.
	 * @param index
	 * @return
	 */
	public static int getColorAt(int index) {
		// No bounds check: an index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
		return colors[index];
	}

	/**
	 * Return num smiles.
	 * @return
	 */
	public static int getNumSmiles() {
		// Counts text codes, 22; resImageSmiles must be at least this long for getImageSmile to
		// accept every index.
		return resStringSmiles.length;
	}

	/**
	 * Return smile at.
	 * @param index
	 * @return
	 */
	public static String getStringSmile(int index) {
		// Shares its index with getImageSmile, so getStringSmile(i) and getImageSmile(i) describe
		// one smiley; the range is 0 to 21.
		return resStringSmiles[index];
	}

	public static int getImageSmile(int index) {
		// Returns a drawable resource id, not a Drawable; turning it into an image needs a
		// Context.
		return resImageSmiles[index];
	}
	
	public static int getNumSmilesSend() {
		return resStringSmilesSend.length;
	}

	public static String getStringSmileSend(int index) {
		// Pairs with getImageSmileSend at the same index; indices run 0 to 15.
		return resStringSmilesSend[index];
	}
	
	public static int getImageSmileSend(int index) {
		return resImageSmilesSend[index];
	}
		

}
