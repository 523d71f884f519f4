package com.x19.xlive.gui;

/**
 * The adapter that ContactsPagerView takes: the support library's View-based PagerAdapter.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
