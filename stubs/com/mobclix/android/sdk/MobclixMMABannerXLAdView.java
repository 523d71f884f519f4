package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Mobclix SDK's banner view, as chat_window's layout names it.
 */
public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
