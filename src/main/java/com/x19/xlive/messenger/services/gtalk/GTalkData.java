/*
 * Maps Google Talk statuses to icons and localized labels through two parallel arrays indexed 0 to
 * 2: offline, online and do-not-disturb. Index lookups serve position-based display, and code
 * lookups translate Utils status constants into those same indexes.
 */
package com.x19.xlive.messenger.services.gtalk;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.settings.Resource;

public  class GTalkData {

    /**
     * Order must match resStringUserStatus, since both arrays are read with the same index.
     */
    private static Drawable[] imageUserStatus = {
      Resource.DRAWABLE_GTALK_OFFLINE /*100*/,
      Resource.DRAWABLE_GTALK_ONLINE  /*103*/,
      Resource.DRAWABLE_GTALK_DND     /*104*/
    };
    private static int[] resStringUserStatus = {
        R.string.offline,
        R.string.online,
        R.string.dnd
    };

    public static int getNumUserStatus() {
      return imageUserStatus.length;
    }

    /**
     * There is no range check: an index outside 0 to getNumUserStatus() minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Drawable getResImgUserStatusAt(int numStatus) {
      return imageUserStatus[numStatus];
    }

    public static String getStringUserStatusAt(Context context, int numStatus) {
        return context.getString(resStringUserStatus[numStatus]);
    }

    public static Drawable getResImgUserStatus(int status) {
      Drawable res = null;

      switch(status) {
          case Utils.STATUS_OFFLINE : res = imageUserStatus[0]; break; 
          case Utils.STATUS_ONLINE : res = imageUserStatus[1]; break; 
          case Utils.STATUS_DND : res = imageUserStatus[2]; break; 
          // Any status code other than offline, online or DND falls back to the online icon at
          // index 1.
          default:   res = imageUserStatus[1]; break; 
      }

      return res;
    }

    public static String getStringUserStatus(Context context, int status) {
      String res = "";

      switch(status) {
          case Utils.STATUS_OFFLINE : res = context.getString(resStringUserStatus[0]); break;
          case Utils.STATUS_ONLINE : res = context.getString(resStringUserStatus[1]); break; 
          case Utils.STATUS_DND : res = context.getString(resStringUserStatus[2]); break; 
          // Unknown codes get the online label, mirroring the icon fallback, so icon and text
          // always agree.
          default  : res = context.getString(resStringUserStatus[1]); break; 
      }
      return res;
    }


  public static int getIconService() {
       return R.drawable.gtalk_1;
  }

  public static String getNameProtocol() {
      return "GTalk";
  }
}
