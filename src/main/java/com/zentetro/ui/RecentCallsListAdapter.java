/*
 * Feeds RecentCallsItem entries to a list view, reusing recycled RecentCallsListView rows and
 * alternating even and odd backgrounds. It reads whatever list setData last gave it, so the owner
 * changes that list and then calls notifyDataSetChanged.
 */
package com.zentetro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentetro.R;

import java.util.ArrayList;

/**
 * Adapter that supplies recent call items to the recent calls list.
 */
public class RecentCallsListAdapter extends BaseAdapter {

    static String THIS_FILE = "Recent Calls List Adpater";

    private Context mContext;

    private ArrayList<RecentCallsItem> mRecentCalls;

    public RecentCallsListAdapter(Context context) {
        mContext = context;

        mRecentCalls = new ArrayList<RecentCallsItem>();
    }

    /**
     * Keeps the reference rather than a copy, so later changes to the passed list show after
     * notifyDataSetChanged.
     */
    public void setData(ArrayList<RecentCallsItem> data) {

        mRecentCalls = data;
    }

    public int getCount() {
        return mRecentCalls.size();
    }

    public Object getItem(int position) {
        return mRecentCalls.get(position);
    }

    /**
     * The position doubles as the id, so an entry's id changes when the data changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RecentCallsListView view = null;

        if (mRecentCalls.size() == 0) {
            return null;
        }

        if (convertView == null) {
            view = new RecentCallsListView(mContext);
        } else {
            view = (RecentCallsListView) convertView;
        }

        RecentCallsItem item = mRecentCalls.get(position);

        if (item != null) {
            // Duration and call type are stored as text and parsed here, so each must be a decimal
            // integer string, e.g. "75" for a call shown as 01:15.
            view.setData(
                    item.getId(),
                    item.getName(),
                    item.getPhone(),
                    item.getDate(),
                    Integer.parseInt(item.getDuration()),
                    Integer.parseInt(item.getCallType()), item.getRecUrl());
        } else {
            return null;
        }

        // Position 0 gets the even background, position 1 the odd one, and so on.
        if ((position % 2) == 0) {
            view.setBackgroundResource(R.drawable.list_item_even_background);
        } else {
            view.setBackgroundResource(R.drawable.list_item_odd_background);
        }

        return view;
    }
}
