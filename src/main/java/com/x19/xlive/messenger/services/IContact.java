/*
 * Declares the contract for one contact entry: id, UIN, display name, group, a required flag, an
 * avatar drawable and a visibility status. Each has a getter.
 */
package com.x19.xlive.messenger.services;

import android.graphics.drawable.Drawable;

import com.x19.xlive.Utils;

public interface IContact {
    public void setId();

    public int getId();

    public void setUin();

    public String getUin();

    public void setName(String name);

    public String getName();

    public Utils.VisibleStatus getVisibility();

    public void setGroup(String group);

    public String getGroup();

    public void setRequired(boolean required);

    public boolean getRequired();

    public void setAvatar(Drawable avatar);

    public Drawable getAvatar();
}
