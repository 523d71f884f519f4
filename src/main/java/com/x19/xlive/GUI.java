/*
 * Static helpers that apply the app's colour scheme to activity and dialog windows and to buttons.
 * The setBackground variants remove dimming, request a blur behind the dialog and install a
 * semi-transparent linear gradient, or else use the background drawable from Settings. The find
 * helpers look a view up by id, tint its background with a multiply colour filter and, for text
 * buttons, also set the text colour.
 */
package com.x19.xlive;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Settings;

/**
 * all style project xlive
 *
 */
public class GUI {						

	
	/**
	 * Default dialog look: a gradient from white at the bottom to COLOR_BACKGROUND at the top, at
	 * alpha 100 of 255 (about 39% opaque).
	 */
	public static void setBackground(Dialog dialog) {				
		  WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
		  // A value of 0 removes the dark scrim, so only the blur and the gradient show behind the
		  // dialog.
		  windowParams.dimAmount = 0.0f;
		  dialog.getWindow().setAttributes(windowParams);
          dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
          GradientDrawable grad = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
          	new int[] {android.graphics.Color.WHITE, ColorScheme.COLOR_BACKGROUND});
          grad.setAlpha(100);
          grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
          dialog.getWindow().setBackgroundDrawable(grad);
          dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, Window.FEATURE_NO_TITLE);                    	  	  	    			
	}
	
	/**
	 * Like the default version but drawn top to bottom with the caller's colours and alpha, where
	 * 0 is transparent and 255 is opaque. This version makes no title-feature call.
	 */
	public static void setBackground(Dialog dialog, int colorTop, int colorBottom, int alpha) {				
		  WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
		  windowParams.dimAmount = 0.0f;
		  dialog.getWindow().setAttributes(windowParams);
          dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
          GradientDrawable grad = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
          	new int[] {colorTop, colorBottom});
          grad.setAlpha(alpha);
          grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
          dialog.getWindow().setBackgroundDrawable(grad);
	}
	
	/**
	 * The solid-colour setting gets the gradient; any other value uses the shared
	 * Settings.Background drawable.
	 */
	public static void setBackground(Dialog dialog, int backgroundType) {
		if (backgroundType == Settings.BACKGROUND_SOLID_COLOR)
			setBackground(dialog);
		else
			dialog.getWindow().setBackgroundDrawable(Settings.Background);
	}
	
	/**
	 * Activities always get the Settings drawable, while setTheme(Dialog) gives dialogs the
	 * gradient.
	 */
	public static void setTheme(Activity activity) {
		activity.getWindow().setBackgroundDrawable(Settings.Background);
	}
	
	public static void setTheme(Dialog dialog) {								
		setBackground(dialog);			   
	}
	
	/**
	 * The id must exist in view and the view must have a background, or the tint call throws
	 * NullPointerException.
	 */
	public static View findViewById(View view, int id) {
		View v = view.findViewById(id); 		
		// MULTIPLY darkens the existing background by COLOR_BUTTON and keeps its shape and
		// shading.
		v.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);
		return v;
	}
	
	/**
	 * Casts to Button, so the id must name a Button, and also sets the text colour; the result is
	 * returned typed as View.
	 */
	public static View findButtonById(View view, int id) {
		Button v = (Button) view.findViewById(id); 				
		v.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);
		v.setTextColor(ColorScheme.COLOR_TEXT_BUTTON);
		return v;
	}
	
	public static Button findButtonById(Dialog dialog, int id) {
		Button v = (Button) dialog.findViewById(id); 				
		v.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);
		v.setTextColor(ColorScheme.COLOR_TEXT_BUTTON);
		return v;
	}
	
	public static Button findButtonById(Activity activity, int id) {
		Button v = (Button) activity.findViewById(id); 				
		v.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);
		v.setTextColor(ColorScheme.COLOR_TEXT_BUTTON);
		return v;
	}
	
	public static ImageButton findImageButtonById(Activity activity, int id) {
		ImageButton v = (ImageButton) activity.findViewById(id); 				
		v.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);		
		return v;
	}	
	
	public static ImageButton findImageButtonById(Dialog dialog, int id) {
		ImageButton v = (ImageButton) dialog.findViewById(id); 				
		v.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);		
		return v;
	}	
	
	/**
	 * Overloads that take a color argument tint with that colour instead of COLOR_BUTTON.
	 */
	public static ImageButton findImageButtonById(Dialog dialog, int id, int color) {
		ImageButton v = (ImageButton) dialog.findViewById(id); 				
		v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);		
		return v;
	}
	
	/**
	 * The text colour still comes from the scheme; only the background tint uses color.
	 */
	public static Button findButtonById(Dialog dialog, int id, int color) {
		Button v = (Button) dialog.findViewById(id); 				
		v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		v.setTextColor(ColorScheme.COLOR_TEXT_BUTTON);
		return v;
	}
}
