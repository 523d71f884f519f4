/*
 * Pairs a smile image and its path with the text codes it replaces; SmileScheme hands these out
 * and SmileEditorActivity lists them.
 */
package com.x19.xlive.messenger.settings;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Smile {
    public Drawable image = null; //смайл
    public ArrayList<String> values = null; //для какого текста
    public String path = "";

    public Smile(Drawable image, String path, ArrayList<String> values) {
        this.image = image;
        this.path = path;
        this.values = values;
    }
}
