package com.x19.xlive.messenger.settings;

import android.preference.PreferenceActivity;

/**
 * The general settings screen. Not done yet: the settings issue finishes it.
 */
public class PreferenceGeneral extends PreferenceActivity {
}
