package com.x19.xlive.messenger;

import android.app.Activity;

/**
 * The history of one contact (extra "Id"). Not done yet: the history issue finishes it.
 */
public class HistoryActivity extends Activity {
}
