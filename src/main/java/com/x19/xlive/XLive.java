/*
 * Application subclass that loads persisted settings once when the process starts, before any
 * activity or service is created.
 */
package com.x19.xlive;

import android.app.Application;

import com.x19.xlive.messenger.settings.Settings;

public class XLive extends Application {
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Settings.loadSettings(this);
		
		Log.d("START XLIVE");	    
	}
}
