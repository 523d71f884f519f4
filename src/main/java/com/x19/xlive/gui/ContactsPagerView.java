/*
 * Extends ViewPager only to look up a service's list page among the child views that are currently
 * attached. The nested OnPageChangeListener adds nothing to ViewPager's interface; it gives
 * callers a name under this class.
 */
package com.x19.xlive.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Pages of contact lists: page 0 lists the open chats, then one page per service. Every child is
 * an ExpandableListView whose view id is its service id (0 for the chats).
 */
public class ContactsPagerView extends ViewPager {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public ContactsPagerView(Context context) {
		super(context);
	}

	public ContactsPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns null when the service's page is not instantiated.
	 */
	public ExpandableListView findExpandableListView(int idService) {
		// Only attached children are searched, so a page the pager has not created yet, or has
		// already destroyed, is not found.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() == idService)
				return (ExpandableListView) child;
		}
		return null;
	}
}
