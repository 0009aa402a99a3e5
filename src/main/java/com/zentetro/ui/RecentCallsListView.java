package com.zentetro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.ContactHelper;

/**
 * Custom layout for a single item of the recent calls list.
 */
public class RecentCallsListView extends LinearLayout {

    private Context mContext;

    private ImageView mRecord;

    private ImageView mIconView;

    private TextView mNameView;

    private TextView mDateView;

    private TextView mPhoneNumber;

    private TextView mDurationView;

    private int mId;

    private String mRecFile;

    private String mNumber;

    private String mName;

    private String mLocale;
    private AppPrefs mPrefs;

    /*
     * Constructor for the recent call item view.
     * 
     * @param Context
     */
    public RecentCallsListView(Context context) {
        super(context);

        mContext = context;

        mPrefs = new AppPrefs(mContext);
        mLocale = mPrefs.getPreferenceStringValue("locale_select");

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.recent_calls_item, this, true);

        mId = 0;
        mName = "";
        mNumber = "";

        mIconView = (ImageView) findViewById(R.id.ic_flag);
        mNameView = (TextView) findViewById(R.id.recent_user_name);
        mPhoneNumber = (TextView) findViewById(R.id.recent_phone_number);
        mDateView = (TextView) findViewById(R.id.recent_date);
        mDurationView = (TextView) findViewById(R.id.recent_duration);
        mRecord = (ImageView) findViewById(R.id.ic_record);

    }

    /**
     * The name is displayed as view data.
     * 
     * @param String
     *            data
     */

    public void setNameText(String data) {
        mNameView.setText(data);
    }

    /**
     * The phone number is displayed as view data.
     * 
     * @param String
     *            data
     */

    public void setPhoneNumberText(String data) {
        mPhoneNumber.setText(data);
    }

    /**
     * The call date info is displayed as view data.
     * 
     * 
     * @param String
     *            data
     */

    public void setDateText(String data) {
        mDateView.setText(data);
    }

    /**
     * The call duration time info is displayed as view data.
     * 
     * @param String
     *            data
     */

    public void setDurationText(String data) {
        mDurationView.setText(data);
    }

    /**
     * This method sets the data for the class to use to display: name,
     * number with country flag, call date, duration and the record icon.
     * 
     * @param int id
     *            call record id
     * @param String
     *            name
     * @param String
     *            number
     * @param String
     *            call_date
     * @param int duration in seconds
     * @param int call_type
     * @param String
     *            rec_file
     */

    public void setData(int id, String name, String number, String call_date, int duration,
            int call_type, String rec_file) {

        this.mId = id;
        this.mName = name;
        this.mNumber = number;
        this.mRecFile = rec_file;

        // RECORD FILE
        if (mRecFile != null && mRecFile.length() > 0) {
            mRecord.setVisibility(VISIBLE);
        } else {
            mRecord.setVisibility(INVISIBLE);
        }

        // NAME
        if (name != null && name.length() > 0) {
            mNameView.setText(name);
            mNameView.setVisibility(VISIBLE);
        } else {
            mNameView.setText("");
            mNameView.setVisibility(GONE);
        }

        // DATE
        mDateView.setText(call_date.substring(5, call_date.length() - 3));

        // DURATION
        mDurationView.setVisibility(VISIBLE);

        int m, s;
        m = s = 0;

        // Splits seconds into minutes and seconds, e.g. 125 gives 02:05; minutes are not capped at
        // 59.
        if (duration < 60) {
            s = duration;
        } else {
            m = duration / 60;
            s = duration - 60 * m;
        }

        mDurationView.setText(String.format("%02d:%02d", m, s));

        // COUNTRY NUMBER
        mLocale = mPrefs.getPreferenceStringValue("locale_select");
        
        String phone_number = ContactHelper.fullNumber(number,false);
        
        CountryItem country = CountryContainer.getCountryItem(phone_number, mLocale);

        if (country != null) {
            
        	// Only when a country matches is an empty number hidden; otherwise the number view is
        	// always shown.
        	if(number.length() == 0){
        		mPhoneNumber.setVisibility(GONE);
        	} else {
        		mPhoneNumber.setVisibility(VISIBLE);
        		mPhoneNumber.setText(mNumber);
        	}
        	 // The flag drawable is resolved by name in the app's own package; getIdentifier
        	 // returns 0 when nothing matches.
        	 mIconView.setImageResource(mContext.getResources().getIdentifier(country.Flag, "drawable", mContext.getPackageName()));
            
        } else {
        	 mPhoneNumber.setVisibility(VISIBLE);
             mPhoneNumber.setText(mNumber);
             // A recycled row may still show the flag of the number it had before.
             mIconView.setImageDrawable(null);

        }

    }

    /**
     * Returns the call record id.
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets the call record id.
     * 
     * @param int id
     */
    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Returns the phone number.
     */
    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    /**
     * Returns the recording file URL.
     */
    public String getRecFile() {
        return mRecFile;
    }

}
