package com.mobclix.android.sdk;

/**
 * Stand-in for the Mobclix SDK's ad listener: the callbacks ChatWindowActivity implements.
 */
public interface MobclixAdViewListener {
	String keywords();
	String query();
	void onAdClick(MobclixAdView view);
	void onSuccessfulLoad(MobclixAdView view);
	void onFailedLoad(MobclixAdView view, int errorCode);
	void onCustomAdTouchThrough(MobclixAdView view, String string);
	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);
}
