/*
 * setData keeps a section-to-contacts map, and getSearchItem scans it, recording each match as a
 * section key plus an index. The adapter methods turn those pairs back into contacts through the
 * same map. The rows shown are capped by setSearchCount, so rows appear only once a positive count
 * has been set.
 */
package com.zentetro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentetro.R;
import com.zentetro.utils.HangulUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Flat list of the contacts that match a search key: a contact matches when its name holds the
 * key, or, for a key typed in initial consonants, when the initials of its name hold it.
 */
public class ContactsDataSearchAdapter extends BaseAdapter {

	private Context mContext;
	private Resources mResources;
	private Map<String, ArrayList<ContactsData>> mSectionItemList;
	private List<SearchContactsInfo> mSearchList = new ArrayList<SearchContactsInfo>();
	/**
	 * Stays 0 until setSearchCount is called, and getCount never exceeds it.
	 */
	private int mSearchCount;

	public ContactsDataSearchAdapter(Context context) {
		mContext = context;
		mResources = context.getResources();
	}

	public void setData(Map<String, ArrayList<ContactsData>> sectionItemList) {
		if (sectionItemList != null) {
			mSectionItemList = sectionItemList;
		}
	}

	public List<SearchContactsInfo> getSearchItem(String key) {
		// A fresh list on each call; a null map or key gives an empty result, while an empty key
		// matches every name because contains("") is true.
		mSearchList = new ArrayList<SearchContactsInfo>();
		if (mSectionItemList == null || key == null) return mSearchList;

		String lowerKey = key.toLowerCase(Locale.getDefault());
		boolean chosungSearch = HangulUtils.isChosungOnly(key);
		for (Map.Entry<String, ArrayList<ContactsData>> entry : mSectionItemList.entrySet()) {
			ArrayList<ContactsData> items = entry.getValue();
			if (items == null) continue;
			for (int i = 0; i < items.size(); i++) {
				String name = items.get(i).getDisplayName();
				boolean found = name.toLowerCase(Locale.getDefault()).contains(lowerKey);
				// The initials are compared with the key as typed, not lowercased, and only when
				// the plain name match has failed.
				if (!found && chosungSearch) {
					found = HangulUtils.getChosungString(name).contains(key);
				}
				if (found) {
					// Stores the position, not the contact, so the map must stay unchanged until
					// the rows are drawn.
					mSearchList.add(new SearchContactsInfo(entry.getKey(), i));
				}
			}
		}
		return mSearchList;
	}

	public void setSearchCount(int count) {
		mSearchCount = count;
	}

	@Override
	public int getCount() {
		// For example, 25 matches with a count of 10 show 10 rows.
		return Math.min(mSearchCount, mSearchList.size());
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= getCount()) return null;
		SearchContactsInfo info = mSearchList.get(position);
		return mSectionItemList.get(info.section).get(info.index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactsData data = (ContactsData) getItem(position);
		ContactsListView view;
		if (convertView == null) {
			view = new ContactsListView(mContext, data);
		} else {
			view = (ContactsListView) convertView;
			view.setData(data.getDisplayName(), data.getPhoneNumber(), data.getContactId(), data.getPhotoId());
		}
		view.setBackgroundColor(mResources.getColor(R.color.list_even_background));
		return view;
	}
}
