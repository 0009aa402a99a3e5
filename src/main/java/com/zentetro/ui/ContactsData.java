/*
 * Plain holder for one contact as the lists show it; ContactsListView and the search adapter read
 * its name, number, contact id and photo id through the getters.
 */
package com.zentetro.ui;

import java.util.ArrayList;

/**
 * One contact of the lists: its name, the number shown, its contact and photo ids and all the
 * numbers it holds.
 */
public class ContactsData {
	private String mDisplayName;
	private String mPhoneNumber;
	private String mContactId;
	private String mPhotoId;
	/**
	 * Kept as the list passed in, not a copy, and returned as is, so a change made through any
	 * holder shows in all of them; it has no setter.
	 */
	private ArrayList<PhoneItem> mUserPhoneList;

	public ContactsData(String displayName, String phoneNumber, String contactId, String photoId,
			ArrayList<PhoneItem> userPhoneList) {
		mDisplayName = displayName;
		mPhoneNumber = phoneNumber;
		mContactId = contactId;
		mPhotoId = photoId;
		mUserPhoneList = userPhoneList;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getContactId() {
		return mContactId;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public ArrayList<PhoneItem> getUserPhoneList() {
		return mUserPhoneList;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public void setContactId(String contactId) {
		mContactId = contactId;
	}

	public void setPhotoId(String photoId) {
		mPhotoId = photoId;
	}
}
