/*
 * Inflates the row layout into itself and fills in the name, number and photo; the search adapter
 * builds one per new row and calls setData again when it reuses one.
 */
package com.zentetro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetro.R;
import com.zentetro.utils.ContactHelper;

/**
 * Row of the contact lists: photo, name and number.
 */
public class ContactsListView extends LinearLayout {

	private Context mContext;
	private ImageView mUserIcon;
	private TextView mUserName;
	private TextView mUserPhone;

	public ContactsListView(Context context, ContactsData data) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this (true) is what lets the findViewById calls below find the inflated
		// children.
		inflater.inflate(R.layout.contacts_list_item, this, true);

		mUserIcon = (ImageView) findViewById(R.id.contacts_user_icon);
		mUserName = (TextView) findViewById(R.id.contacts_user_name);
		mUserPhone = (TextView) findViewById(R.id.contacts_user_phone);

		if (data != null) {
			setData(data.getDisplayName(), data.getPhoneNumber(), data.getContactId(), data.getPhotoId());
		}
	}

	public void setData(String name, String phone, String id, String photoId) {
		mUserName.setText(name);
		mUserPhone.setText(phone);

		Drawable photo = null;
		// No photo lookup is made without a contact id.
		if (id != null && id.length() > 0) {
			photo = ContactHelper.getPhoto(mContext, id, true);
		}
		if (photo != null) {
			mUserIcon.setImageDrawable(photo);
		} else {
			// The default picture also replaces any photo left behind by the contact that a reused
			// row showed before.
			mUserIcon.setImageResource(R.drawable.default_user_photo);
		}
	}
}
