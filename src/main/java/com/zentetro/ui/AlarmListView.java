/*
 * Row widget for the alarm lists: it inflates alarm_list_item into itself and keeps the alarm's
 * fields, so click handlers can read them back through the getters. setView decides whether the
 * delete checkbox shows, and setData stores the values and displays the title and time.
 */
package com.zentetro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetro.R;

public class AlarmListView extends LinearLayout {

	private Context mContext;

	private ImageView mAlarmImage;
	private TextView mAlarmTime;
	private TextView mAlarmTitle;
	private CheckBox mSelectView;

	private int mAid;
	private String mTitle;
	private String mPhoneNumber;
	private String mAreaName;
	private String mAreaGmt;
	private int mHour;
	private int mMinute;
	
	private int mRepeat;
	private int mSound;
	private int mType;

	public AlarmListView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated layout a child of this LinearLayout, so the
		// findViewById calls below find its widgets.
		vi.inflate(R.layout.alarm_list_item, this, true);

		mAlarmImage = (ImageView) findViewById(R.id.alarm_image);
		mAlarmTime = (TextView) findViewById(R.id.alarm_time);
		mAlarmTitle = (TextView) findViewById(R.id.alarm_title);
		mSelectView = (CheckBox) findViewById(R.id.cb_select_item);
	}

	public void setView(boolean is_delete, boolean is_checked) {

		if (is_delete) {
			mSelectView.setVisibility(VISIBLE);
			mSelectView.setChecked(is_checked);
		} else {
			// GONE rather than INVISIBLE, so outside delete mode the checkbox takes no space in
			// the row.
			mSelectView.setVisibility(GONE);
		}
	}

	public void setItemChecked(boolean is_checked) {
		mSelectView.setChecked(is_checked);
	}

	public void setData(int aid, String title,int hour,int minute,int type,int repeat,int sound,String area_name,String area_gmt, String number) {
		String time = "";

		mAid = aid;
		mTitle = title;
		mPhoneNumber = number;
		
		mAreaName = area_name;
		mAreaGmt = area_gmt;
		mHour = hour;
		mMinute = minute;
		mType = type;
		mRepeat = repeat;
		// Only the title, hour and minute are displayed; the other values are kept solely for the
		// getters, and type has no getter at all.
		mSound = sound;

		mAlarmTitle.setText(title);
		// Zero-pads both fields: hour 7 and minute 5 give 07:05, while values of 100 or more print
		// every digit.
		time = String.format("%02d:%02d",hour,minute);
		mAlarmTime.setText(time);
	}
	
	public int getAid() {
		return mAid;
	}

	public String getAreaName() {
		return mAreaName;
	}

	public String getAreaGmt() {
		return mAreaGmt;
	}
	
	public int getHour() {
		return mHour;
	}

	public int getMinute() {
		return mMinute;
	}

	public int getRepeat() {
		return mRepeat;
	}

	public int getSound() {
		return mSound;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public String getTitle() {
		return mTitle;
	}
}
