/*
 * Feeds the alarm lists from a database cursor of all alarms and keeps the alarm ids the user has
 * ticked. The constructor opens a DBManager that stays open until destroyAdapter. loadAlarmsData
 * swaps in a fresh cursor, and getView moves that shared cursor to each position and copies the
 * row into an AlarmListView. The selection holds aid values, not positions, so a tick stays with
 * its alarm when positions shift after a reload.
 */
package com.zentetro.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentetro.R;
import com.zentetro.db.AlarmsData;
import com.zentetro.db.DBManager;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter {
	static String THIS_FILE = "Alarm List Adpater";
	private Context mContext;
	private DBManager mDatabase;
	private Cursor mCursor;
	private boolean mDeleteMode;
	private boolean mAllItemChecked;

	private ArrayList<Integer> mSelectedList;

	public AlarmListAdapter(Context context) {
		mContext = context;
		mDeleteMode = false;
		mAllItemChecked = false;
		mCursor = null;
		mSelectedList = new ArrayList<Integer>();
		mDatabase = new DBManager(mContext);
		mDatabase.open();
	}

	public void destroyAdapter() {
		if (mCursor != null) {// close
			mCursor.close();
		}
		if (mDatabase != null && mDatabase.isOpen()) {// close
			mDatabase.close();
		}
	}
	
	public void setDeleteMode(boolean mode) {
		mDeleteMode = mode;
	}

	/**
	 * Closes the previous cursor before querying, so only one stays open. Returns false when the
	 * query gives no cursor, and then also closes the database; getCount reports 0 in that state.
	 */
	public boolean loadAlarmsData() {
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = mDatabase.getAllAlarms();
		if (mCursor == null) {
			mDatabase.close();
			return false;
		}

		return true;
	}
	
	private boolean AddAlarmService() {
		if(mCursor.moveToFirst()){
			do{
				mSelectedList.add(mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_AID)));
			}while(mCursor.moveToNext());
       }
		return true;
	}
	
	/**
	 * Positions the shared cursor for getView; false when there is no cursor or the position lies
	 * outside 0 to count minus 1.
	 */
	private boolean move(int position) {
		if (mCursor == null) {
			return false;
		}

		return mCursor.moveToPosition(position);
	}

	/**
	 * Ticking an aid already present, or unticking one that is absent, changes nothing, so the
	 * list never holds duplicates. Integer.valueOf makes ArrayList pick remove(Object);
	 * remove(int) would treat the aid as an index.
	 */
	public boolean setCheckedItem(int aid, boolean is_checked) {
		if (mSelectedList == null) {
			return false;
		}
		if (is_checked) {
			if (!mSelectedList.contains(aid)) {
				mSelectedList.add(aid);
			}
		} else {
			if (mSelectedList.contains(aid)) {
				// remove object
				mSelectedList.remove(Integer.valueOf(aid));
			}
		}

		return true;
	}

	/**
	 * Always clears first; when ticking, it walks the whole cursor adding every aid, which needs a
	 * loaded cursor and leaves it past the last row.
	 */
	public boolean setCheckedAllItem(boolean is_checked) {
		if (mSelectedList == null) {
			return false;
		}

		mSelectedList.clear();

		if (is_checked) {
			// update the array list
			if (mCursor.moveToFirst()) {
				do {
					mSelectedList.add(mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_AID)));
				} while (mCursor.moveToNext());
			}
		}
		return true;
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes the adapter's
	 * selection.
	 */
	public ArrayList<Integer> getCheckedList() {
		return mSelectedList;
	}

	public int getCheckedCount() {
		return mSelectedList.size();
	}

	public void checkClear() {
		mSelectedList.clear();
	}

	@Override
	public int getCount() {
		if (mCursor == null) {
			return 0;
		} else {
			return mCursor.getCount();
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlarmListView alarmListView;
		// Recycling works because every row is an AlarmListView, and setView and setData below
		// overwrite everything shown, including the checkbox.
		if (convertView == null) {
			alarmListView = new AlarmListView(mContext);
		} else { // Reuse this..
			alarmListView = (AlarmListView) convertView;
		}

		// position of the current cursor
		if (!move(position)) {
			alarmListView = null;
		} else {
			int aid = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_AID));
			String title = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_NAME));
			String number = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_PHONENUMBER));
			int hour = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_HOUR));
			int minute = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_MINUTE));
			int type = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_SECOND));
			int repeat = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_REPEAT));
			int sound = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_SOUND));
			String area_name = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_AREA_NAME));
			String area_gmt = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_AREA_GMT));

			alarmListView.setView(mDeleteMode, mSelectedList.contains(aid));

			alarmListView.setData(aid, title,hour,minute,type,repeat,sound,area_name, area_gmt,number);
			// Position 0, 2, 4 get the even background; 1, 3, 5 get the odd one.
			if (position % 2 == 0) {
				alarmListView
						.setBackgroundResource(R.drawable.list_item_even_background);
			} else {
				alarmListView
						.setBackgroundResource(R.drawable.list_item_odd_background);
			}
		}
		return alarmListView;
	}

}
