/*
 * Holds one editable scheme color: its lookup key, its ARGB value and a string resource id.
 */
package com.x19.xlive.messenger.settings;

import com.x19.xlive.R;

public class ColorElement 
{
	public int color = 0;
	public String name = "";
	public int resName = R.string.color_background;
	
	public ColorElement(String name, int color, int resName)
	{
		this.color = color;
		this.name = name;
		this.resName = resName;
	}
	
}
