package com.zentetro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentetro.R;
import com.zentetro.utils.ContactHelper;
import com.zentetro.widgets.ImageStateDrawable;
import com.zentetro.widgets.SbImageButton;

/**
 * Cell of the favorites grid: the empty picture for a free slot; for a filled one the contact's
 * photo, or the default picture labelled with the name, and in edit mode the delete badge.
 */
public class FavoritesListView extends LinearLayout {

	private static final int FAVORITE_EDIT_MODE = 1;

	private Context mContext;
	private ImageView mUserIcon;
	private ImageView mBadgeDelete;

	public FavoritesListView(Context context, ContactsData data) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.favorites_list_item, this, true);

		mUserIcon = (ImageView) findViewById(R.id.favorites_user_icon);
		mBadgeDelete = (ImageView) findViewById(R.id.favorites_badge_delete);
	}

	public void setData(ContactsData data, int mode) {
		if (data == null) {
			mUserIcon.setImageResource(R.drawable.favorites_empty);
			mBadgeDelete.setVisibility(GONE);
			return;
		}

		Drawable photo = null;
		if (data.getContactId() != null && data.getContactId().length() > 0) {
			photo = ContactHelper.getPhoto(mContext, data.getContactId(), true);
		}
		if (photo == null) {
			photo = new ImageStateDrawable(mContext, R.drawable.favorites_user_default,
					data.getDisplayName(), SbImageButton.LABEL_GRAVITY_BOTTOM);
		}
		mUserIcon.setImageDrawable(photo);
		mBadgeDelete.setVisibility(mode == FAVORITE_EDIT_MODE ? VISIBLE : GONE);
	}
}
