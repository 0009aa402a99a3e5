/*
 * Inflates the country row into itself and leaves every field to the setters, which
 * CountrySearchAdapter calls for each row it draws, new or reused.
 */
package com.zentetro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetro.R;

/**
 * Row of the country lists: flag, name, code, the local time there and which lines call free.
 */
public class CountryListView extends LinearLayout {

	private Context mContext;
	private ImageView mFlagIcon;
	private TextView mName;
	private TextView mCode;
	private TextView mTime;
	private TextView mFreeCall;

	public CountryListView(Context context, CountryItem country) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.country_list_item, this, true);

		mFlagIcon = (ImageView) findViewById(R.id.country_flag_icon);
		mName = (TextView) findViewById(R.id.country_name);
		mCode = (TextView) findViewById(R.id.country_code);
		mTime = (TextView) findViewById(R.id.country_time);
		mFreeCall = (TextView) findViewById(R.id.country_free_call);
	}

	public void setFlagIcon(int resId) {
		mFlagIcon.setImageResource(resId);
	}

	/** Index 0 sets the name, 1 the code. */
	public void setText(int index, String text) {
		if (index == 0) {
			mName.setText(text);
		} else if (index == 1) {
			// The plus sign is added here, so "44" shows as "+44"; any index other than 0 or 1
			// changes nothing.
			mCode.setText("+" + text);
		}
	}

	public void setGmtTime(String gmt) {
		// A throwaway CountryItem is built only to reach getGmtTime.
		mTime.setText(new CountryItem("", "", "", gmt, "", 0, 0, "").getGmtTime(gmt));
	}

	public void setFreeCall(int wired, int mobile) {
		// Wired alone gives the wired label, both give "wired / mobile", and neither gives empty
		// text, which also clears a reused row.
		String free = "";
		if (wired > 0) free = mContext.getString(R.string.wired);
		if (mobile > 0) free = (free.length() > 0 ? free + " / " : "") + mContext.getString(R.string.mobile);
		mFreeCall.setText(free);
	}
}
