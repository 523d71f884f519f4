package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Mobclix ad SDK's ad view (not served by any registry here): an empty view
 * that loads no ads and tells its listeners nothing.
 */
public class MobclixAdView extends View {
	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean addMobclixAdViewListener(MobclixAdViewListener listener) {
		return true;
	}
}
