/*
 * Holds the messenger's shared numeric codes for services, statuses, sounds, menus, time spans and
 * extra statuses, plus static helpers the rest of the app calls. The status helpers work in pairs:
 * getNumUserStatus gives how many status choices a service has, and getUserStatusAt maps an index
 * below that count to a status code. getWeight turns a status code into a sort weight. Every
 * notification helper posts under the one id XLIVE, so each new one replaces the last, and
 * closeNotifyIcon removes it. Many helpers read global fields of Settings, ColorScheme,
 * SmileScheme and ResourceManager at call time, so their result follows whatever those hold then.
 */
package com.x19.xlive;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.x19.xlive.gui.adapters.IContactsAdapter;
import com.x19.xlive.messenger.ChatWindowActivity;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;
import com.x19.xlive.messenger.settings.Smile;
import com.x19.xlive.messenger.settings.SmileScheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class Utils {
	
	
	
/**
 * Notification id used by every notify helper below, so at most one notification from them is
 * shown at a time.
 */
public final static int XLIVE 		= 	123456;	
	
	
/**
 * Service type codes. They are not contiguous: no code here uses 4, 8 or 9, and UNKNOWN_PROTOCOL
 * is -1.
 */
public final static int UNKNOWN_PROTOCOL 		= 			-1;	
public final static int ICQ_SERVICE 			=  			0;
public final static int VK_SERVICE 				=  			2;	
public final static int FACEBOOK_SERVICE 		=  			3;
public final static int GTALK_SERVICE 			=  			5;
public final static int XMPP_SERVICE 			=  			1;
public final static int MRIM_SERVICE 			=  			6;
public final static int ODNOKLASSNIKI_SERVICE 	=  			7;
public final static int XLIVE_SERVICE 			=  			10;

	
	/**
	 * Sound kinds passed to playNotify and ResourceManager. SND_OUTCOME_MESSAGE plays its sound
	 * but never vibrates.
	 */
	public final static int SND_INCOME_MESSAGE= 600;
	public final static int SND_OUTCOME_MESSAGE= 601;
	public final static int SND_SERVICE_MESSAGE= 602;
	

    
    
  	/**
  	 * User status codes 100 to 113. Their declared order is not the menu order: menus follow the
  	 * order of listUserStatus.
  	 */
  	public final static int STATUS_OFFLINE 		= 100;
  	public final static int STATUS_INVISIBLE 	= 102;
  	public final static int STATUS_ONLINE 		= 103;
  	public final static int STATUS_OCCUPIED 	= 105;
  	public final static int STATUS_DND 			= 104;
  	public final static int STATUS_NA 			= 106;
  	public final static int STATUS_AWAY 		= 107;
  	public final static int STATUS_ATJOB 		= 108;
  	public final static int STATUS_EATING 		= 109;
  	public final static int STATUS_ATHOME 		= 110;
  	public final static int STATUS_DEPRESSION 	= 111;
  	public final static int STATUS_EVIL 		= 112;
  	public final static int STATUS_FREE4CHAT 	= 113;
  	public final static int STATUS_INVISIBLE_ALL= 101;
  	
  	
  	/**
  	 * Pseudo-statuses that no menu index yields, since they are absent from listUserStatus.
  	 * STATUS_MESSAGE has weight 0 in both weight tables.
  	 */
  	public final static int STATUS_CONNECTING 	= 122;
  	public final static int STATUS_MESSAGE 		= 121;
  	public final static int STATUS_HISTORY 		= 120;
  
  	
  	/**
  	 * Outside both status ranges (100–113 and 120–122).
  	 */
  	public final static int  NOT_IN_LIST 		= 999;
    
  	/**
  	 * Visibility mode codes 1 to 5. They share the numbers 1 and 2 with VK_SERVICE and
  	 * XMPP_SERVICE, so the value alone does not say which set it belongs to.
  	 */
  	public final static int INVIS_FOR_ALL  =  2;
  	public final static int VISIBLE_FOR_ALL= 1;
  	
  	public final static int VISIBLE_FOR_CONTACTLIST =  5;
  	public final static int VISIBLE_ONLY_VIS_LIST = 3;
  	public final static int VISIBLE_EXCEPT_INVIS_LIST = 4;
  	/**
  	 * Contact rename and delete codes, 50 to 55.
  	 */
  	public final static int DELETE_METACONTACT = 53;
  	public final static int DELETE_PROTOCOL_CONTACT = 54;
  	public final static int DELETE_CONTACTS = 55;
  	public final static int RENAME_CONTACTS = 52;
  	public final static int RENAME_PROTOCOL_CONTACT =51;
  	public final static int RENAME_METACONTACT =50;
  	
  	/**
  	 * Menu item ids, 300 to 309.
  	 */
  	public static final int MENU_DISPLAY_CONTACTS_SHOW 	= 300;
  	public static final int MENU_DISPLAY_CONTACTS_HIDE 	= 301;
  	public static final int MENU_USER_INFO              = 302;
  	public static final int MENU_SOUND_ON                  = 303;
  	public static final int MENU_SOUND_OFF                  = 304;
  	
  	public static final int MENU_SETTINGS          		= 305;
  	public static final int MENU_ADD_CONTACT            = 306;
  	public static final int MENU_REGISTRATION			= 307;
  	public static final int MENU_EXIT_FROM_XLIVE		= 308;
  	public static final int MENU_MAIN_WINDOW	= 309;
  
    
  	/**
  	 * Time span codes. getTitleFromTimeSpan maps them to titles, and TIME_SPAN_BEFORE shares the
  	 * fallback title with any unknown value.
  	 */
  	public final static int  TIME_SPAN_TODAY          = 0;
  	public final static int  TIME_SPAN_YESTERDAY      = 1;
  	public final static int  TIME_SPAN_THIS_WEEK      = 2;
  	public final static int  TIME_SPAN_THIS_MONTH     = 3;
  	public final static int  TIME_SPAN_BEFORE		  = 4;
  	
	/**
	 * Same names as the VisibleStatus enum constants, but these are ints and the enum is a
	 * separate type. The two do not convert into each other.
	 */
	public static final int CONTACT_NOT_IN_LIST 		= 0;
	public static final int CONTACT_IN_INVISIBLE_LIST 	= 1;
	public static final int CONTACT_IN_VISIBLE_LIST 	= 2;
	
	public static final String TEMP_LIST 				= "Not in list";
	
	 
	/**
	 * These reuse the numbers of STATUS_HISTORY (120) and STATUS_MESSAGE (121), so the context
	 * decides which meaning applies.
	 */
	public static final int MSG_TYPING_START = 120;
	public static final int MSG_TYPING_END	 = 121;
	
	/**
	 * Extra status codes 140 to 176. The menus reach them by position in listAdvStatus or
	 * listAdvStatusMrim, not by value.
	 */
	public static final int CONTACT_X_NONE = 140;
	public static final int CONTACT_X_THINKING = 141;
	public static final int CONTACT_X_WORK	 = 142;
	public static final int CONTACT_X_FOLDER = 143;
	public static final int CONTACT_X_TYPEWRITER = 144;
	public static final int CONTACT_X_QUESTION	= 145 ;
	public static final int CONTACT_X_EVIL	 = 146;
	public static final int CONTACT_X_FOOD 	= 147;
	public static final int CONTACT_X_CINEMA = 148;
	public static final int CONTACT_X_ILL	= 149;
	public static final int CONTACT_X_REST	= 150;
	public static final int CONTACT_X_GEOMETRY = 151;
	public static final int CONTACT_X_DUCK	 = 152;
	public static final int CONTACT_X_TV	= 153;			
	public static final int CONTACT_X_GREEN	= 154;
	public static final int CONTACT_X_SLEEP	= 155;
	public static final int CONTACT_X_DEVICE	= 156;
	public static final int CONTACT_X_HEART	= 157;
	public static final int CONTACT_X_TIRED	= 158;
	public static final int CONTACT_X_TWO	= 159;
	public static final int CONTACT_X_PHONE	= 160;
	public static final int CONTACT_X_BOAT	= 161;
	public static final int CONTACT_X_CELLPHONE	= 162;
	public static final int CONTACT_X_GOOGLE	= 163;
	public static final int CONTACT_X_PARTY	= 164;
	public static final int CONTACT_X_CUP	= 165;
	public static final int CONTACT_X_JOYSTICK	= 166;
	public static final int CONTACT_X_DOG	= 167;
	public static final int CONTACT_X_ZZZ	= 168;
	public static final int CONTACT_X_PINKHEART	= 169;
	public static final int CONTACT_X_BEER	= 170;
	public static final int CONTACT_X_MUSIC	= 171;
	public static final int CONTACT_X_STUDYING	= 172;
	public static final int CONTACT_X_WORKMAN	= 173;
	public static final int CONTACT_X_TOILET	= 174;
	public static final int CONTACT_X_BOOK	= 175;
	public static final int CONTACT_X_SMOKE	= 176;
	
	/**
	 * -1 lies outside the 140–176 range and appears in neither index table.
	 */
	public static final int CONTACT_X_NOCHANGE	= -1;	

	
	/**
	 * Counter behind getId. Each call returns the current value and then increments it, so the
	 * first id is 3453.
	 */
	static int id_view = 3453;
	public static int getId(){
		return id_view++;
	}
	
	/**
	 * Seeded from the clock. The int cast keeps only the low 32 bits of the millisecond count, so
	 * the start value can be negative. Each call then returns one more than the last.
	 */
	static int message_id = (int) System.currentTimeMillis();
	public static int getMessageId(){
		return message_id++;
	}
	
	public static enum MessengerState {
		CONNECTING,
		STATUS,
		MESSAGE,
		ERROR
	}
	
	public static enum StatusMessage{
		READED,
		NOT_READED
	}
	
	public static enum DirectionMessage{
		INCOME,
		OUTCOME
	}
	public static enum Authorization {
		AUTH,
		NEEDAUTH
	}
	public enum VisibleStatus {				
		CONTACT_IN_VISIBLE_LIST,
		CONTACT_IN_INVISIBLE_LIST,
		CONTACT_NOT_IN_LIST
				
	}
	
	/**
	 * Menu order of user statuses for ICQ and XLIVE, 14 entries. getUserStatusAt indexes into it
	 * for every service.
	 */
	private static int[] listUserStatus = new int[]{Utils.STATUS_OFFLINE,Utils.STATUS_INVISIBLE_ALL,
		Utils.STATUS_INVISIBLE,Utils.STATUS_ONLINE,Utils.STATUS_DND,Utils.STATUS_OCCUPIED,
		Utils.STATUS_NA,Utils.STATUS_AWAY,Utils.STATUS_EATING,Utils.STATUS_ATJOB,Utils.STATUS_ATHOME,
		Utils.STATUS_DEPRESSION,Utils.STATUS_EVIL,Utils.STATUS_FREE4CHAT};
	/**
	 * ICQ and XLIVE extra statuses by menu index, 36 entries. CONTACT_X_SMOKE is not among them.
	 */
	private static int[] listAdvStatus = new int[]{Utils.CONTACT_X_NONE,Utils.CONTACT_X_THINKING,
		Utils.CONTACT_X_WORK	 ,Utils.CONTACT_X_FOLDER ,Utils.CONTACT_X_TYPEWRITER ,Utils.CONTACT_X_QUESTION	,Utils.CONTACT_X_EVIL,
		Utils.CONTACT_X_FOOD ,Utils.CONTACT_X_CINEMA ,Utils.CONTACT_X_ILL	,Utils.CONTACT_X_REST,Utils.CONTACT_X_GEOMETRY,
		Utils.CONTACT_X_DUCK	 ,Utils.CONTACT_X_TV	,Utils.CONTACT_X_GREEN,Utils.CONTACT_X_SLEEP,Utils.CONTACT_X_DEVICE,
		Utils.CONTACT_X_HEART,Utils.CONTACT_X_TIRED,Utils.CONTACT_X_TWO,Utils.CONTACT_X_PHONE,Utils.CONTACT_X_BOAT,
		Utils.CONTACT_X_CELLPHONE,Utils.CONTACT_X_GOOGLE,Utils.CONTACT_X_PARTY,
		Utils.CONTACT_X_CUP,Utils.CONTACT_X_JOYSTICK,Utils.CONTACT_X_DOG,Utils.CONTACT_X_ZZZ,Utils.CONTACT_X_PINKHEART,
		Utils.CONTACT_X_BEER,Utils.CONTACT_X_MUSIC,Utils.CONTACT_X_STUDYING,Utils.CONTACT_X_WORKMAN,
		Utils.CONTACT_X_TOILET,Utils.CONTACT_X_BOOK};	

	
	/**
	 * MRIM extra statuses by menu index, 20 entries, in an order of their own. For example, index
	 * 1 is CONTACT_X_BOOK here but CONTACT_X_THINKING in listAdvStatus.
	 */
	private static int[] listAdvStatusMrim = new int[]{Utils.CONTACT_X_NONE,Utils.CONTACT_X_BOOK,
		Utils.CONTACT_X_CUP,Utils.CONTACT_X_JOYSTICK,Utils.CONTACT_X_BEER	,Utils.CONTACT_X_MUSIC,Utils.CONTACT_X_STUDYING,
		Utils.CONTACT_X_TOILET ,Utils.CONTACT_X_DUCK ,Utils.CONTACT_X_GREEN	,Utils.CONTACT_X_ZZZ,Utils.CONTACT_X_CELLPHONE,
		Utils.CONTACT_X_PINKHEART	 ,Utils.CONTACT_X_TWO	,Utils.CONTACT_X_PARTY,Utils.CONTACT_X_FOOD,Utils.CONTACT_X_EVIL,
		Utils.CONTACT_X_ILL,Utils.CONTACT_X_QUESTION,Utils.CONTACT_X_SMOKE};	
	
	/**
	 * Count of status choices per service, to be paired with getUserStatusAt. ICQ and XLIVE get
	 * all 14 entries, MRIM 13, GTALK 3, and XMPP and any other service 2.
	 */
	public static int getNumUserStatus(int typeService) {
		if(typeService == Utils.ICQ_SERVICE || typeService == Utils.XLIVE_SERVICE){
			return listUserStatus.length;
		}else if(typeService == Utils.XMPP_SERVICE) {
			return 2;
		}else if(typeService == Utils.MRIM_SERVICE) {
			return 13;
		}else if(typeService == Utils.GTALK_SERVICE){
			return 3;
		}else{
			return 2;
		}
	}

	/**
	 * Maps a menu index to a status code. ICQ and XLIVE index listUserStatus directly, so an index
	 * of 14 or more throws ArrayIndexOutOfBoundsException. The other branches clamp out-of-range
	 * indexes to a fallback.
	 */
	public static int getUserStatusAt(int typeService,int index) {
		if(typeService == Utils.ICQ_SERVICE || typeService == Utils.XLIVE_SERVICE){
			return listUserStatus[index];
		}else if(typeService == Utils.XMPP_SERVICE) {
			if(index == 0){
				return listUserStatus[0];
			}else{
				return listUserStatus[3];
			}	
		}else if(typeService == Utils.GTALK_SERVICE) {
			if(index == 0){
				return listUserStatus[0];
			}else if(index == 1){
				return listUserStatus[3];
			}else{
				return listUserStatus[4];
			}	
		}else if(typeService == Utils.MRIM_SERVICE) {
			if(index == 0){
				return listUserStatus[0];
			}else if(index == 1){
				return listUserStatus[2];
			}else if(index == 2){
				return listUserStatus[3];
			}else if(index == 3){
				return listUserStatus[4];
			}else if(index == 4){
				return listUserStatus[5];
			}else if(index == 5){
				return listUserStatus[6];
			}else if(index == 6){
				return listUserStatus[7];
			}else if(index == 7){
				return listUserStatus[8];
			}else if(index == 8){
				return listUserStatus[9];
			}else if(index == 9){
				return listUserStatus[10];
			}else if(index == 10){
				return listUserStatus[11];
			}else if(index == 11){
				return listUserStatus[12];
			}else if(index == 12){
				return listUserStatus[13];
			}else{
				return listUserStatus[3];
			}
		}else{
			// Every other service, VK and FACEBOOK included, has the same two choices as XMPP.
			if(index == 0){
				return listUserStatus[0];
			}else{
				return listUserStatus[3];
			}	
		}		
	}

	/**
	 * Maps a menu index to an extra status. ICQ and XLIVE accept 0 to 35 and MRIM 0 to 19; outside
	 * those ranges the array access throws. Every other service returns CONTACT_X_NONE whatever
	 * the index.
	 */
	public static int getAdvStatusAt(int typeService, int index) {
		if(typeService == Utils.ICQ_SERVICE){
			return listAdvStatus[index];
		}else if(typeService == Utils.XLIVE_SERVICE) {
			return listAdvStatus[index];
		}else if(typeService == Utils.MRIM_SERVICE) {
			return listAdvStatusMrim[index];
		}else{
			return Utils.CONTACT_X_NONE;
		}	
	}

	/**
	 * Only STATUS_OFFLINE counts as offline. Invisible, connecting and any unknown code count as
	 * online.
	 */
	public static boolean isOnline(int status) {
		if(status == Utils.STATUS_OFFLINE){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * 1 gives the female string, 2 the male string, and any other value an empty string.
	 */
	public static String genderToString(Context context, int gender) {
		String gen;		
		switch(gender){
		case 1:
			gen = context.getString(R.string.female);
			break;
		case 2:
			gen =  context.getString(R.string.male);
			break;	
		default:
			gen = new String();
		}
		return gen;
	}
	
	/**
	 * Vibrates for the given number of milliseconds, regardless of settings or ringer mode.
	 */
	public static void vibroNotify(Context context, int duration){
		Vibrator vibro = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		vibro.vibrate(duration);	
	}
	
	public static void playNotify(Context context, int typeNotify){
		
		// SOUND_VIBRATION plays a sound and vibrates, VIBRATION only vibrates, and any other mode
		// does nothing.
		switch(Settings.NOTIFY_MODE ){
		
		case Settings.SOUND_VIBRATION:
			
			AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// VOLUME_SOUND is a percentage. For example, 50 gives 0.5f for both channels.
			float level =  (float)((float)Settings.VOLUME_SOUND/100.0);
			
			// Ringer mode 2 is RINGER_MODE_NORMAL. In silent (0) or vibrate (1) mode no sound
			// plays, but the case still falls through to the vibration.
			if(manager.getRingerMode() > 1){
				MediaPlayer player;
					// A non-empty sound string from ResourceManager is treated as a URI. An empty
					// one means the built-in resource sound is used instead.
					if(!ResourceManager.getSound(typeNotify).equals("")){
						 player = 
							MediaPlayer.create(context, Uri.parse(ResourceManager.getSound(typeNotify)));
					}else{
						int res = ResourceManager.getResSound(typeNotify);					
						// This break leaves the whole switch, so a sound kind with no resource
						// (-1) also skips the vibration.
						if(	res== -1){
							break;
						}
							 player = 
								MediaPlayer.create(context, ResourceManager.getResSound(typeNotify));
						
					}
					
					// A sound that cannot be played gives no player; the vibration below still runs.
					if(player != null){
						player.setVolume(level, level);
						// The player is released once it has played.
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						player.start();
					}
			}
			// falls through: the sound mode vibrates as well
		case Settings.VIBRATION:
			if(typeNotify != Utils.SND_OUTCOME_MESSAGE){
				Vibrator vibro = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				vibro.vibrate(400);
			}
			break;
		default:
			break;
			}		
	}	
	
	/**
	 * Shows a long toast. It must run where a Looper is available, as Toast requires.
	 */
	public static void notify(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * Logs the exception and shows it in a long toast, prefixed with the tag and a colon.
	 */
	public static void notifyErr(Context context, String tag, XException e) {
		Log.e(e.toString());
		Toast.makeText(context, tag + ":"+ e.toString(), Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * Vibrates for 500 ms if the ringer is not silent (mode above 0) and IS_VIBRO_ON is set. It
	 * then posts the shared XLIVE notification, which opens ChatWindowActivity with the contact's
	 * id in the "Id" extra.
	 */
	public static void showNotifyMessage2(Context c, int imageRes, int idFromContactList, String body){
	
		AudioManager manager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		
		if(manager.getRingerMode() > 0 && Settings.IS_VIBRO_ON == true){
			Vibrator vibro = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
			vibro.vibrate(500);
	
		}  
		Intent intent = new Intent(c,ChatWindowActivity.class);
		intent.putExtra("Id", idFromContactList);
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Passing null as the ticker here is overridden by tickerText below, so the body scrolls
		// in the status bar.
		Notification notification = new Notification(imageRes, null, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, 
				                       intent,
				                       Intent.FLAG_ACTIVITY_NEW_TASK);
		
		notification.setLatestEventInfo(c, "XLive", body, contentIntent);
		// FLAG_NO_CLEAR keeps the notification through "clear all", so it stays until
		// closeNotifyIcon cancels it.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.tickerText = body;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		nm.notify(XLIVE,notification); 
		
	}
	
	
	/**
	 * Same flow as showNotifyMessage2, but the body is logged first and a tap opens Messenger
	 * instead of a chat.
	 */
	public static void showNotifyError2(Context c, int imageRes, String body){
		
		Log.d(body);
		AudioManager manager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		
		if(manager.getRingerMode() > 0 && Settings.IS_VIBRO_ON == true){
			Vibrator vibro = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
			vibro.vibrate(500);
	
		}  
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(imageRes, null, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, 
				                       new Intent(c,Messenger.class),
				                       Intent.FLAG_ACTIVITY_NEW_TASK);
		
		notification.setLatestEventInfo(c, "XLive", body, contentIntent);
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.tickerText = body;
		
		// Uses the same id as the message notification, so an error replaces a pending message
		// notice.
		nm.notify(XLIVE,notification); 
		
	}
	
	
	
	/**
	 * Silent variant: no vibration, ticker or lights. It only replaces the XLIVE notification with
	 * an icon and text that open Messenger.
	 */
	public static void showNotifyIconText(Context c, int imageRes,  String body){
		
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(imageRes, null, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, 
				                       new Intent(c,Messenger.class),
				                       Intent.FLAG_ACTIVITY_NEW_TASK);
		
		notification.setLatestEventInfo(c, "XLive", body, contentIntent);
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		nm.notify(XLIVE,notification); 
		
	}
	
	
	public static void closeNotifyIcon(Context context){
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(XLIVE);
		// cancelAll also removes every other notification this app has posted, not only the XLIVE
		// one.
		notifyManager.cancelAll();
	}
	
	/**
	 * Pads to two digits. For example, 7 gives "07", while 12 and 123 are returned as they are.
	 */
	public static String makeTwo(int v){
		return v < 10 ? "0" + String.valueOf(v) : String.valueOf(v);
	}
	
	public static long getTime(){
		return System.currentTimeMillis();
	}
	
	
	/**
	 * Calendar months start at zero, so mon = 0 means January. set() does not touch the
	 * millisecond field, which keeps the current time's milliseconds.
	 */
	public static long createLongTime(int year, int mon, int day, int hour, int min, int sec) {
		Calendar calendar = Calendar.getInstance();
			
		calendar.set(year, mon, day, hour, min, sec);		
		return calendar.getTimeInMillis();
		
	}
	
	/**
	 * Decodes the image file and stretches it to the exact width and height of the default
	 * display, ignoring its aspect ratio. The result is wrapped in a drawable.
	 */
	public static Drawable createWallpaperFromPath(Context context, String path){
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
				
		int h = d.getHeight();
		int w = d.getWidth();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outHeight = h;
		opts.outWidth = w;
		
		// An image of the display's size is returned unscaled, so it must be mutable for the canvas.
		opts.inMutable = true;
		
		
		// decodeFile returns null for a file it cannot decode, and createScaledBitmap does not
		// accept null.
		Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, opts), w, h, true);
		BitmapDrawable image = new BitmapDrawable(bmp);
		Canvas can = new Canvas(bmp);
		
		image.draw(can);
		
		return image;		
	}
	
 public static void setTheme2(Dialog dialog){
    }
	

    /**
     * For each of the three known themes, fills the window with a 1×1 bitmap of
     * ColorScheme.COLOR_BACKGROUND, which the window stretches over its whole area. Any other
     * theme value leaves the window background unchanged.
     */
    public static void setThemeWithoutBackground(Activity activity){
    	if(Settings.CURRENT_THEME == Settings.ANDROID_LIGHT_THEME){
        	
                int[] colors = new int[]{ColorScheme.COLOR_BACKGROUND};
                BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888));
                activity.getWindow().setBackgroundDrawable(dr);
              
        	}else if(Settings.CURRENT_THEME == Settings.STANDART_THEME){
        	
                int[] colors = new int[]{ColorScheme.COLOR_BACKGROUND};
                BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888));
                activity.getWindow().setBackgroundDrawable(dr);
        	
        }else if(Settings.CURRENT_THEME == Settings.X19SOFT_THEME){
          	
        	
                int[] colors = new int[]{ColorScheme.COLOR_BACKGROUND};
                BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888));
                activity.getWindow().setBackgroundDrawable(dr);
        	
        }    	
    }
    
    
    /**
     * Like setThemeWithoutBackground, but whenever BACKGROUND_PATH is set, it uses the drawable
     * already held in Settings.Background. That drawable must have been loaded before this call.
     */
    public static void setTheme2(Activity activity){    	
    	if(Settings.CURRENT_THEME == Settings.ANDROID_LIGHT_THEME){
        	
            if(Settings.BACKGROUND_PATH != null){       	
            	
            	// Every activity that calls this receives the same Settings.Background instance.
            	activity.getWindow().setBackgroundDrawable(Settings.Background);
                
            }else{
                int[] colors = new int[]{ColorScheme.COLOR_BACKGROUND};
                BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888));
                activity.getWindow().setBackgroundDrawable(dr);
        	}
        }else if(Settings.CURRENT_THEME == Settings.STANDART_THEME){
        	
            if(Settings.BACKGROUND_PATH != null){       	
            	activity.getWindow().setBackgroundDrawable(Settings.Background);
                
            }else{
        
                int[] colors = new int[]{ColorScheme.COLOR_BACKGROUND};
                BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888));
                activity.getWindow().setBackgroundDrawable(dr);
        	}
        }else if(Settings.CURRENT_THEME == Settings.X19SOFT_THEME){
          	
            if(Settings.BACKGROUND_PATH != null){       	
                
              	activity.getWindow().setBackgroundDrawable(Settings.Background);
            }else{            
        
                int[] colors = new int[]{ColorScheme.COLOR_BACKGROUND};
                BitmapDrawable dr = new BitmapDrawable(Bitmap.createBitmap(colors,1,1,Bitmap.Config.ARGB_8888));
                activity.getWindow().setBackgroundDrawable(dr);
        	}
        }
    	
    }
    
    /**
     * Marks every occurrence of every smile value with an image span of that smile's drawable.
     * Search runs over an upper-case copy, while spans are placed on the original text at the same
     * positions.
     */
    public static SpannableString parseTextForSmiles2(Context context, String text){
      	SpannableString sp = new SpannableString(text);
    	String copyText = text.toUpperCase();
    	
    	int startIndex  = 0;
    	
    	for(int i=0; i< SmileScheme.getNumSmiles(); i++){
    		
    		Smile smile = SmileScheme.getSmileAt(i);    		
    		for(int j=0; j<smile.values.size(); j++){
    		
    			String value = smile.values.get(j);    			
    			int spanStartIdx;
    			// Each value is searched from the start of the text.
    			startIndex = 0;
    			
    			// The search resumes just past each match, so matches of the same value do not
    			// overlap. Values of different smiles can still cover the same characters, which
    			// adds overlapping spans.
    			while( (spanStartIdx = copyText.indexOf(value, startIndex)) != - 1){
    		
    				// All spans of one smile share one drawable, so these bounds, its natural
    				// size, apply to every span of it.
    				smile.image.setBounds(0, 0, smile.image.getIntrinsicWidth(), smile.image.getIntrinsicHeight());
    		        sp.setSpan(
    		        		new ImageSpan(smile.image),
    		        			spanStartIdx,
    		        			spanStartIdx + value.length(),
    	                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
    		        startIndex = spanStartIdx + value.length();
    			
    			}
    		}
    		
    	
    	}	
        return  sp;
    }
    
    /**
     * Walks the text one position at a time and compares each smile value there exactly, case
     * included. A match gets an image span scaled by SMILE_SIZE percent.
     */
    public static Spannable parseTextForSmiles(Context context, String text){
    	
    	SpannableStringBuilder builder = new SpannableStringBuilder(text);
    	
        for(int j = 0; j < builder.length(); j++) {
        	
        	for(int i=0; i< SmileScheme.getNumSmiles(); i++){
        	    		
        		Smile smile = SmileScheme.getSmileAt(i); 
        		
        		for(int k=0; k<smile.values.size(); k++){
        			String value = smile.values.get(k);
        		
        			int valueLength = value.length();        			
        			int j2 = j + valueLength;        			
        			
        			if(j2 <= builder.length()){        		            
	            	
        				CharSequence sub = builder.subSequence(j, j2);
        				
	            		// For example, a value ":)" matching at j = 3 covers positions 3 to 4.
	            		if(sub.toString().equals(value)){       			
	                    	
	            			// SMILE_SIZE is a percentage. For example, 150 gives 1.5, so a 20×20
	            			// image is drawn at 30×30.
	            			float coof = (float)Settings.SMILE_SIZE/100L;
	            			
	            			int w = (int)((float)smile.image.getIntrinsicWidth()*coof);
	            			int h = (int) ((float)smile.image.getIntrinsicHeight()*coof);
	                        // The bounds are set on the shared drawable, so the most recent size
	                        // applies to every span of this smile.
	                        smile.image.setBounds(0, 0, w, h);
	                		builder.setSpan(new ImageSpan(smile.image), j, j2, 
	                                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                		
	                		// Moves j onto the last matched character. With ":)" at 3, j becomes
	                		// 4, and the outer j++ resumes the scan at 5.
	                		j += valueLength - 1;                		
	                		
	                    	// This ends only the loop over this smile's values. Later smiles are
	                    	// still tried at the advanced j.
	                    	break;
	            		}
        			}
        		}
        	}
        }
        
        return builder;
    }
    
    /**
     * Same search as parseTextForSmiles2, but the smile strings and image resource ids come from
     * ResourceManager. Each span builds its own ImageSpan from the resource.
     */
    public static SpannableString parseTextForSmiles23(Context context, String text){
    	
    	SpannableString sp = new SpannableString(text);
    	String copyText = text.toUpperCase();
    	
    	int startIndex  = 0;
    	
    	for(int i=0; i< ResourceManager.getNumSmiles(); i++){
    		String stringSmile = ResourceManager.getStringSmile(i);

    		int spanStartIdx;
    		// Each smile is searched from the start of the text.
    		startIndex = 0;
    		while((spanStartIdx = copyText.indexOf(stringSmile, startIndex)) != -1){
    
    			
    			sp.setSpan(new ImageSpan(context, ResourceManager.getImageSmile(i)), spanStartIdx,spanStartIdx + stringSmile.length(), 0);
    			startIndex = spanStartIdx + stringSmile.length();
    		}
    	}
        return  sp;
    
    }
	
    
    
    
    /**
     * Looks up the file path stored in the MediaStore DATA column of the first row for the URI.
     * managedQuery ties the cursor to the activity's lifecycle.
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        int column_index = 
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    } 
    
    
    
    /**
     * Reads the stream as UTF-8, one line at a time. Each line, the last one included, gets "\n"
     * appended, so "a\r\nb" becomes "a\nb\n". The stream is closed even if reading fails, and a
     * null stream gives "".
     */
    public static String convertinputStreamToString(InputStream is)throws IOException 
    { 
    
    	String line = ""; 
    	StringBuilder total = new StringBuilder(); 
    	
    	if(is != null){
    		
    		try {
    			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
  
 
    			while ((line = rd.readLine()) != null) 
    			{ 
    				total.append(line).append("\n"); 
    			} 
    		} finally {
    			is.close();
    		}
    		return total.toString(); 	
    	}else{
    		return "";
    	}
    
    }       
    
    /**
     * Creates the folder under external storage if needed, then writes the body, replacing any
     * existing file of that name. An IOException is printed and swallowed, so the caller gets no
     * sign of failure.
     */
    public static void writeStringOnSD(String dirName, String sFileName, String sBody){    	
    		
    	  try {
    	    
    	    File root = new File(Environment.getExternalStorageDirectory(), dirName);
    	    
    	    if (!root.exists()) {
    	     root.mkdirs();
    	    }
    	    
    	    File file = new File(root, sFileName);
    	    
    	    FileWriter writer = new FileWriter(file);
    	    try {
    	    	writer.append(sBody);
    	    	writer.flush();
    	    } finally {
    	    	writer.close();	
    	    }
    	  } catch(IOException e) {
    	     e.printStackTrace();
    	    
    	}
    }
			
    /**
     * Lists the entries of the folder whose text after the last dot is exactly "json",
     * case-sensitively. A name without a dot is compared whole, so an entry named "json" also
     * passes. listFiles returns null if the folder does not exist.
     */
    public static File[] loadListFiles(String path){
  
    File folder = new File(Environment.getExternalStorageDirectory(), path);
    return folder.listFiles(
            new FileFilter() {
                public boolean accept(File file) {
                        String fileName = file.getName();
                        int dotIndex = fileName.lastIndexOf(".");
                        String type = fileName.substring(dotIndex + 1);
                        if ( type.equals("json") )
                                return true;
                        else
                                return false;
                }
        });
    
    }  
    
   
    /**
     * Lists only the subfolders of the folder under external storage. It returns null if that path
     * is not a directory.
     */
    public static File[] loadListFolder(String path){
    	  
        File folder = new File(Environment.getExternalStorageDirectory(), path);
        return folder.listFiles(
                new FileFilter() {
                    public boolean accept(File file) {
                            return file.isDirectory();
                    }
            });
        
        }      
    
    /**
     * Scales to an exact size, each axis on its own. For example, resizing 100×50 to 50×50 gives
     * scales 0.5 and 1.0. Any exception is logged and turned into a null result.
     */
    public static BitmapDrawable resizeDrawable(float newWidth,float newHeight, BitmapDrawable bdImage){
    	try{
    		Bitmap bitmapOrig = bdImage.getBitmap();
        
    	float scaleWidth = newWidth / bitmapOrig.getWidth();
    	float scaleHeight = newHeight / bitmapOrig.getHeight();
    		    
    		Matrix matrix = new Matrix();    		    
    		matrix.postScale(scaleWidth, scaleHeight);
    		Bitmap resizedBitmap =  Bitmap.createBitmap(
    				bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);
    		return new BitmapDrawable(resizedBitmap);
    	}catch(Exception e){
    		Log.e(e.toString());
    		return null;
    	}
   
    } 
    
    
    /**
     * Scales both axes by the same factor with filtering. For example, 0.5 turns 40×20 into 20×10.
     * Unlike resizeDrawable, exceptions reach the caller.
     */
    public static BitmapDrawable scaleDrawable(float scale, BitmapDrawable bdImage){
    	
        
        Bitmap bitmapOrig = bdImage.getBitmap();
        
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap =  Bitmap.createBitmap(
   	           bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);
                 
	       return new BitmapDrawable(resizedBitmap);
        

    	
    }
    
    public static int getOrientation(Context context, Display display){
        
        int orientation;
        
        
        // Display.getRotation exists from API level 8 on, so older systems use getOrientation,
        // then the configuration, and finally the display's shape.
        if(Integer.parseInt(Build.VERSION.SDK) < 8)
  {
        	
   orientation = display.getOrientation();
   
   if(orientation==Configuration.ORIENTATION_UNDEFINED){
    
    
    Configuration config = context.getResources().getConfiguration();
    orientation = config.orientation;
    
    if(orientation == Configuration.ORIENTATION_UNDEFINED){
   
     // A square display counts as portrait, and so does one that is taller than wide.
     if(display.getWidth()==display.getHeight()){
      orientation = Configuration.ORIENTATION_PORTRAIT;
     }else{ 
      if(display.getWidth() < display.getHeight()){
       orientation = Configuration.ORIENTATION_PORTRAIT;
      }else { 
       orientation = Configuration.ORIENTATION_LANDSCAPE;
      }
     }
    }
   }
   return orientation;
  }else{
   // Rotations 0 and 180 count as portrait and 90 and 270 as landscape. This follows the device's
   // natural orientation, so a device whose natural orientation is landscape reports the opposite.
   if(display.getRotation()==Surface.ROTATION_0
     || display.getRotation()==Surface.ROTATION_180){
    orientation = Configuration.ORIENTATION_PORTRAIT;
   }
    else{ 
     orientation = Configuration.ORIENTATION_LANDSCAPE;
    }   
   return orientation;
  }
 }
    
    /**
     * Folds every byte of the array into the int, so that arrays differing in any byte give
     * different values as a rule. An empty array gives 0.
     */
    public static int toInt(byte[] b) {
       // Worked values: {0} gives 128, and {0, 0} gives 128 × 31 + 128 = 4096. Longer arrays
       // overflow and wrap silently in int arithmetic.
       int v = 0;
       for (int i = 0; i < b.length; i++) {
          v *= 31;
          // b[i] is a signed byte from -128 to 127, and adding 128 maps it to 0..255.
          v += 128 + b[i];
       }
       return v;
    }
    

    /**
     * Maps a service action to its menu icon. Adding a group reuses the add-contact icon, and any
     * unlisted action gets the none drawable.
     */
    public static int getResImageFromAction(int typeService,int action){
    	switch(action){
    	case IMService.ACTION_SERVICE_INFO:
    		return R.drawable.xlive_info;
    	case IMService.ACTION_SERVICE_ADD_CONTACT:
    		return R.drawable.add_contact;
    	case IMService.ACTION_SERVICE_ADD_GROUP:
    		return R.drawable.add_contact;
    	case IMService.ACTION_SERVICE_MY_PAGE:
    		// ACTION_SERVICE_MY_PAGE shows the VK icon for VK and the other icon for every other service.
    		return typeService == Utils.VK_SERVICE ? R.drawable.vk_1 : R.drawable.ok_1;
    	default:
    		return R.drawable.none;
    	}
    }
    
   /**
    * Maps an action code to its menu title string. Any unlisted action gets the generic menu
    * title.
    */
   public static int getTitleFromAction(int action){
	   switch(action){
   		case IMService.ACTION_CONTACT_SET_VISIBILITY:
   			return R.string.set_visibility;
   		case IMService.ACTION_CONTACT_RENAME:
   			return R.string.rename_contact;
   		case IMService.ACTION_CONTACT_DELETE:
   			return R.string.delete_contact;
   		case IMService.ACTION_CONTACT_INFO:
   			return R.string.contact_info;
   		case IMService.ACTION_SERVICE_INFO:
   			return R.string.my_info;
   		case IMService.ACTION_CONTACT_REQUEST_AVATAR:
   			return R.string.request_avatar;
   		case IMService.ACTION_CONTACT_ADD_FROM_TEMPORY:
   			return R.string.add_to_contactlist;
   		case IMService.ACTION_CONTACT_REQUEST_AUTHORIZATION:
   			return R.string.request_auth;
   		case IMService.ACTION_CONTACT_HISTORY:
   			return R.string.view_history;
   		case IMService.ACTION_CONTACT_HOMEPAGE:
   			return R.string.homepage;
   		case IMService.ACTION_CONTACT_FRIENDS:
   			return R.string.friends;
   		case IMService.ACTION_GROUP_RENAME:
   			return R.string.rename_group;
   		case IMService.ACTION_GROUP_DELETE:
   			return R.string.delete_group;
   		case IMService.ACTION_CONTACT_WALL:
   			return R.string.wall;
   		case IMService.ACTION_CONTACT_NOTES:
   			return R.string.notes;
   		case IMService.ACTION_CONTACT_ALBUMS:
   			return R.string.albums;
   		case IMService.ACTION_CONTACT_MUSIC:
   			return R.string.music;
   		case IMService.ACTION_CONTACT_VIDEO:
   			return R.string.video;
   		case IMService.ACTION_SERVICE_MY_PAGE:
   			return R.string.mypage;
   		case IMService.ACTION_SERVICE_ADD_GROUP:
   			return R.string.add_group;
   		case IMService.ACTION_SERVICE_ADD_CONTACT:
   			return R.string.add_contact;
   		default:
   			return R.string.menu; 
		}
   		
   }
	   
	/**
	 * TIME_SPAN_BEFORE has no case of its own and reaches the default, as any unknown value does.
	 */
	public static int getTitleFromTimeSpan(int timespan){
		switch(timespan){
   		case Utils.TIME_SPAN_TODAY:
   			return R.string.today;
   		case Utils.TIME_SPAN_THIS_WEEK:
   			return R.string.this_week;
   		case Utils.TIME_SPAN_THIS_MONTH:
   			return R.string.this_month;
   		case Utils.TIME_SPAN_YESTERDAY:
   			return R.string.yesterday;
   			default:
   				return R.string.before;
		}
	}
   
	/**
	 * Sort weights from 0 for an unread message up to 20 for offline. Codes not listed, such as
	 * STATUS_INVISIBLE_ALL or STATUS_CONNECTING, get 15, between invisible (12) and offline (20).
	 */
	public static int getWeightForStatus(int status) {
		
		switch(status){
		case Utils.STATUS_MESSAGE:
			return 0;
		case Utils.STATUS_ONLINE:
			return 2;
		case Utils.STATUS_FREE4CHAT:
			return 1;
		case Utils.STATUS_DEPRESSION:
			return 4;
		case Utils.STATUS_EVIL:
			return 3;
		case Utils.STATUS_ATHOME:
			return 5;
		case Utils.STATUS_ATJOB:
			return 6;
		case Utils.STATUS_EATING:
			return 7;
		case Utils.STATUS_AWAY:
			return 8;
		case Utils.STATUS_NA:
			return 9;
		case Utils.STATUS_OCCUPIED:
			return 10;
		case Utils.STATUS_DND:
			return 11;
		case Utils.STATUS_INVISIBLE:
			return 12;		
		case Utils.STATUS_OFFLINE:
			return 20;
		default :
			return 15;

			}
	}

	/**
	 * Only unread (0) and offline (20) are told apart. All other statuses get 10, so contacts with
	 * them rank equally.
	 */
	public static int getWeightForAlpabetical(int status) {
		switch(status){
		case Utils.STATUS_MESSAGE:
			return 0;		
		case Utils.STATUS_OFFLINE:
			return 20;
		default :
			return 10;
	
			}
	}

	public static int getWeight(int status) {
		
		// SORT_BY_NAME uses alphabetical weights, where every status except unread and offline
		// ties at 10.
		if(Settings.SORT_MODE == Settings.SORT_BY_NAME){
			return getWeightForAlpabetical(status);
		}else{
			return getWeightForStatus(status);
		}
	}

	/**
	 * An unread message overrides the status: its icon is shown instead of the contact's status
	 * icon.
	 */
	public static Drawable getImageStatus(IContactsAdapter.ContactData data) {
	
		if(data.statusMessage == Utils.StatusMessage.READED){
			return ResourceManager.getImageUserStatus(data.typeService,data.status);
		}else{
			return Resource.DRAWABLE_MESSAGE;
		}
		
		
	}

	/**
	 * A contact that still needs authorization shows the auth icon in place of its extra status
	 * icon.
	 */
	public static Drawable getImageAdvStatus(IContactsAdapter.ContactData data) {
		if(data.auth == Utils.Authorization.NEEDAUTH){
    		return Resource.DRAWABLE_AUTH;
    	}else{
    		return ResourceManager.getImageXStatus(data.typeService, data.advStatus);
    	}
	}

	/**
	 * For a read contact, shows the custom status text if it is non-null and non-empty, and
	 * otherwise the service's name for the status. An unread message replaces this with a fixed
	 * text.
	 */
	public static String getTextStatus(Context context, IContactsAdapter.ContactData data) {
		if (data.statusMessage == Utils.StatusMessage.READED) {
			return data.textStatus != null ? data.textStatus.equals("") ? ResourceManager
					.getStringUserStatus(context, data.typeService, data.status)
					: data.textStatus
					: ResourceManager.getStringUserStatus(context,
							data.typeService, data.status);
		} else {
			return "У вас новое сообщение";
		}

	}

}
