/*
 * Binds the generic XMPP service to Google Talk by passing a fresh GTalkConfig to the parent, and
 * reports the GTalk service type and display name.
 */
package com.x19.xlive.messenger.services.gtalk;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.Utils;
import com.x19.xlive.messenger.services.xmpp.XMPPService;

public class GTalkService extends XMPPService {
    public GTalkService(Context context, String name, String uin, String password, Drawable avatar) {
        super(context, new GTalkConfig(), name, uin, password, avatar);
    }

    public int getType(){
      return Utils.GTALK_SERVICE;
    }

    public String getNameProtocol() {
        return "GTalk Service";
    }

}
