/*
 * setData keeps the sectioned country map, and getSearchItem rebuilds mSearchList with every
 * match, flattening the sections. The adapter methods read that list directly, so the rows change
 * only with the next search.
 */
package com.zentetro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentetro.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Flat list of the countries whose name or code holds the search key.
 */
public class CountrySearchAdapter extends BaseAdapter {

	private Context mContext;
	private Resources mResources;
	private Map<String, ArrayList<CountryItem>> mCountryItemList;
	private ArrayList<CountryItem> mSearchList = new ArrayList<CountryItem>();

	public CountrySearchAdapter(Context context) {
		mContext = context;
		mResources = context.getResources();
	}

	public void setData(Map<String, ArrayList<CountryItem>> itemList) {
		if (itemList != null) {
			mCountryItemList = itemList;
		}
	}

	public ArrayList<CountryItem> getSearchItem(String key) {
		mSearchList = new ArrayList<CountryItem>();
		if (mCountryItemList == null || key == null) return mSearchList;

		String lowerKey = key.toLowerCase(Locale.getDefault());
		// Results follow the map's iteration order across sections, then each section's own order.
		for (ArrayList<CountryItem> items : mCountryItemList.values()) {
			// Sections with no countries hold null lists and are skipped.
			if (items == null) continue;
			for (CountryItem item : items) {
				// The name is matched without regard to case and the code against the key as
				// typed, so "44" finds every code containing 44; an empty key matches everything.
				if (item.getName().toLowerCase(Locale.getDefault()).contains(lowerKey) || item.Code.contains(key)) {
					mSearchList.add(item);
				}
			}
		}
		return mSearchList;
	}

	@Override
	public int getCount() {
		return mSearchList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mSearchList.size()) return null;
		return mSearchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryItem country = mSearchList.get(position);
		CountryListView view = (convertView == null) ? new CountryListView(mContext, country) : (CountryListView) convertView;
		// getIdentifier looks the flag up by drawable name and gives 0 when none exists.
		view.setFlagIcon(mResources.getIdentifier(country.Flag, "drawable", mContext.getPackageName()));
		view.setText(0, country.getName());
		view.setText(1, country.Code);
		view.setGmtTime(country.Gmt);
		view.setFreeCall(country.FreeWired, country.FreeMobile);
		view.setBackgroundColor(mResources.getColor(R.color.list_even_background));
		return view;
	}
}
