/*
 * Holds one call history entry: RecentCalls builds it from each JSON item, and
 * RecentCallsListAdapter reads it to fill a row; nothing changes its fields after construction.
 */
package com.zentetro.ui;

/**
 * Holds one entry of the recent calls list.
 */
public class RecentCallsItem {
    private int mId;

    /**
     * The call time as text from the server; RecentCallsListView cuts characters from both ends of
     * it for display.
     */
    private String mDate;

    private String mDuration;

    /**
     * Kept as text; the adapter parses it with Integer.parseInt, and RecentCalls always passes
     * "1".
     */
    private String mCallType;

    private String mName;

    private String mPhoneNumber;

    private String mRecUrl;

    public RecentCallsItem(int id, String date, String duration, String call_type, String name,
            String phone_number, String rec_url) {

        this.mId = id;
        this.mDate = date;
        this.mDuration = duration;
        this.mCallType = call_type;
        this.mName = name;
        this.mPhoneNumber = phone_number;

        this.mRecUrl = rec_url;
    }

    public int getId() {
        return mId;
    }

    public String getRecUrl() {
        return mRecUrl;
    }

    public String getDate() {
        return mDate;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getCallType() {
        return mCallType;
    }

    public String getPhone() {
        return mPhoneNumber;
    }

    public String getName() {
        return mName;
    }
}
