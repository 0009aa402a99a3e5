/*
 * Holds one contact list row as a fixed array of four strings (name, phone, id, photo) addressed
 * by index constants, along with an icon and a selectable flag.
 */
package com.zentetro.ui;

import android.graphics.drawable.Drawable;

public class ContactsItem {

    public final int CONTACT_ITEM_SIZE = 4;
	public final int CONTACT_DISPLAYNAME = 0;
	public final int CONTACT_PHONE       = 1;
	public final int CONTACT_ID          = 2;
	public final int CONTACT_PHOTO       = 3;

	private String[]    mUserData;
	private Drawable    mUserIcon;
	private boolean	    mSelectable = true;

	public ContactsItem(Drawable usericon, String user_name, String user_phone, String user_id, String photo_id) {
		mUserIcon = usericon;
		mUserData = new String[CONTACT_ITEM_SIZE];
		mUserData[CONTACT_DISPLAYNAME] = user_name;
		mUserData[CONTACT_PHONE] = user_phone;
		mUserData[CONTACT_ID] = user_id;
		mUserData[CONTACT_PHOTO] = photo_id;
	}
	
	/**
	 * Stores the caller's array itself, so later changes to that array show through getUserData.
	 */
	public ContactsItem(Drawable usericon, String[] userData) {
		mUserIcon = usericon;
		mUserData = userData;
	}
	
	/**
	 * Builds a row that carries only a display name, leaving phone, id, photo and icon null.
	 */
	public ContactsItem(String string) {
		mUserIcon = null;
		mUserData = new String[CONTACT_ITEM_SIZE];
		mUserData[CONTACT_DISPLAYNAME] = string;
		mUserData[CONTACT_PHONE] = null;
		mUserData[CONTACT_ID] = null;
		mUserData[CONTACT_PHOTO] = null;		
	}
	
	public boolean isSelectable() {
		return mSelectable;
	}
	
	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}
		
	public String[] getUserData() {
		return mUserData;
	}
	
	/**
	 * Returns null when the array is null or the index is at or past its end.
	 */
	public String getUserData(int index) {
		if ( (mUserData != null) && (index < mUserData.length) )
			return mUserData[index];
		else
		    return null;
	}
	
	public void setUserData(String[] userData) {
		mUserData = userData;	
	}
	
	public void setUserIcon(Drawable userIcon) {
		mUserIcon = userIcon;
	}
	
	public Drawable getUserIcon() {
		return mUserIcon;
	}
}
