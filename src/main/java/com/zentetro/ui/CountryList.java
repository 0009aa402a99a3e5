/*
 * Activity that shows a sectioned country list with a search box and returns the chosen country to
 * its caller. At creation a bill code, derived from a preference plus the network and SIM
 * countries, decides whether the full list is shown with the list-type buttons hidden or the
 * shorter list is shown with both buttons. Typing switches the ListView between the section
 * adapter and a search adapter, and mSearchMode records which one is showing, so taps and index
 * jumps read from the right adapter. A tap packs the item's fields into the result intent under
 * CountryItem's field keys and finishes.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.Log;
import com.zentetro.widgets.IndexScrollView;

public class CountryList extends Activity implements IndexScrollView.OnScrollChangeListener {

	private static final String THIS_FILE = "GCALL-COUNTRY";
	private Context mContext;
	private Button  mBtnCountry ;
	private Button  mBtnAllCountry ;
	private ListView mCountryListView;
	
	private CountryListAdapter mCountryAdapter;
	private CountrySearchAdapter mSearchAdapter;	
	private LinearLayout    mCountryTypeLayout;	
	
	private InputMethodManager mImm;	
	private EditText		mCountrySearch;
	private String searchKey;
	private String oldSearchKey;
	private boolean mSearchMode;
	private CountryItem mCountryItem;
	private AppPrefs mPrefs;
	
	private IndexScrollView mScrollView;
	
	private String mFreeCountryText;
	private String mAllCountryText;
	
	/**
	 * The alpha byte is 00, so unselected buttons get a transparent background; the pressed colour
	 * has the same RGB at full alpha.
	 */
	private static final int NORMAL_COUNTRY_COLOR  = 0x005CA2CD; 
	private static final int PRESSED_COUNTRY_COLOR = 0xFF5CA2CD; 
	
	/**
	 * A non-empty "roaming_select" preference overrides the network country reported by
	 * TelephonyManager.
	 */
	private String getMyPhoneCountry() {
		String roamingCode = mPrefs.getPreferenceStringValue("roaming_select");
		String myCountry = null;
		if ( roamingCode!=null && roamingCode.length() > 0 ) {            	
			myCountry = roamingCode;
            Log.d(THIS_FILE, "ROAMING : " + roamingCode + " (FIX)" );
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);        
			myCountry = telephonyManager.getNetworkCountryIso();

			Log.d(THIS_FILE, "ROAMING : " + myCountry );
		}	
		return myCountry;
	}
    
	private String getSIMCountry() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);        
		String simCountryName = telephonyManager.getSimCountryIso();
		Log.d(THIS_FILE, "SIM : " + simCountryName );
		return simCountryName;
	}
	
	/**
	 * Any country other than "kr" (ignoring case) counts as roaming, while a null country does
	 * not.
	 */
	private Boolean isRoaming() {
		String country = getMyPhoneCountry();
		if (country == null) 
			return false;
		else if (country.equalsIgnoreCase("kr"))
			return false;
		else 
		    return true;
	}
	
	/**
	 * The "oversea" preference forces true; otherwise only a SIM country other than "kr" does.
	 */
	private Boolean isOverSeas() {
		
		boolean oversea=mPrefs.getPreferenceBooleanValue("oversea");
		if (oversea) 
			return true; 
		else { 
			String country = getSIMCountry();
			if (country == null) 
				return false;
			else if (country.equalsIgnoreCase("kr"))
				return false;
			else 
			    return true;
		}
	}
	/**
	 * Roaming outranks the bill flag: for example, bill true, network "us" and SIM "kr" with
	 * "oversea" off gives 2, and the same case with "oversea" on gives 3. Without roaming the code
	 * is 1 when bill is set, otherwise 0.
	 */
	private Integer getBillCode(Boolean bill) {
		Integer code = 0;
		if (bill) code = 1;
		if (isRoaming()) {
			if (isOverSeas())
				code = 3;
			else 
			    code = 2;
		}
		return code;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_list);
		
		mContext = this;
		mPrefs = new AppPrefs(this);        	
		mImm = ( InputMethodManager ) getSystemService(Context.INPUT_METHOD_SERVICE );

		mCountryListView = (ListView) findViewById(R.id.country_list_view); 
		mCountryTypeLayout = (LinearLayout) findViewById(R.id.select_country_type);
		
		mBtnCountry    = (Button)findViewById(R.id.btn_country);
		mBtnAllCountry = (Button)findViewById(R.id.btn_all_country);
		
		mCountrySearch = (EditText)findViewById(R.id.country_search);
		
		// Index Scroll View
		mScrollView = (IndexScrollView) findViewById(R.id.indexscrollview);
		mScrollView.setOnScrollChangeListener(this);
		
		searchKey     = "";
		oldSearchKey  = "";
		mSearchMode    = false;
		mCountryItem   = null;        
		mFreeCountryText = mContext.getResources().getString(R.string.free_country);
		mAllCountryText  = mContext.getResources().getString(R.string.toll_country);
		
		mBtnCountry.setBackgroundColor(PRESSED_COUNTRY_COLOR);
		mBtnCountry.invalidate();
		mBtnAllCountry.setBackgroundColor(NORMAL_COUNTRY_COLOR);
		mBtnAllCountry.invalidate();

		mSearchAdapter  = new CountrySearchAdapter(this);	
		mCountryAdapter = new CountryListAdapter(this);
		
		
		boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
		Integer bill = getBillCode(is_bill);
		
		// Codes 2 and 3 show the full country list and hide the button row, so neither list-type
		// button can be pressed.
		if ( bill == 2 || bill == 3 ) {  	
			mCountryAdapter.setData(CountryContainer.getFullCountry(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
			mSearchAdapter.setData(CountryContainer.getFullCountry(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
			mCountryListView.setAdapter(mCountryAdapter);        		
        	mCountryTypeLayout.setVisibility(View.GONE);	
		} else {		        		
			mSearchAdapter.setData(CountryContainer.getCountry(mContext, mPrefs.getPreferenceStringValue("locale_select")));
			mCountryAdapter.setData(CountryContainer.getCountry(mContext, mPrefs.getPreferenceStringValue("locale_select")));
			mCountryListView.setAdapter(mCountryAdapter);
		}		
		

		// Each button reloads both adapters with its own list and puts the main adapter back,
		// which also leaves search mode; the search box text is not changed.
		mBtnCountry.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mBtnCountry.setBackgroundColor(PRESSED_COUNTRY_COLOR);
				mBtnCountry.invalidate();
				mBtnAllCountry.setBackgroundColor(NORMAL_COUNTRY_COLOR);
				mBtnAllCountry.invalidate();

				mCountryAdapter.setData(CountryContainer.getCountry(mContext, mPrefs.getPreferenceStringValue("locale_select")));
				mSearchAdapter.setData(CountryContainer.getCountry(mContext, mPrefs.getPreferenceStringValue("locale_select")));
				mCountryListView.setAdapter(mCountryAdapter);        
				mSearchMode = false;

				mCountryAdapter.notifyDataSetChanged();

			}
		});

		mBtnAllCountry.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mBtnAllCountry.setBackgroundColor(PRESSED_COUNTRY_COLOR);
				mBtnAllCountry.invalidate();
				mBtnCountry.setBackgroundColor(NORMAL_COUNTRY_COLOR);
				mBtnCountry.invalidate();

				mCountryAdapter.setData(CountryContainer.getAllCountry(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
				mSearchAdapter.setData(CountryContainer.getAllCountry(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
				mCountryListView.setAdapter(mCountryAdapter);
				mSearchMode = false;

				mCountryAdapter.notifyDataSetChanged();

			}
		});

		try {
			mCountrySearch.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					try {
						searchKey = mCountrySearch.getText().toString();
						// Comparing ignoring case means a change that only alters letter case
						// starts no new search.
						if(!oldSearchKey.equalsIgnoreCase(searchKey)) {
							oldSearchKey = searchKey;
							doSearch();
						}

					} catch (Exception e) {
						Log.e("ContactsActivity", e.getMessage(), e);
					}


				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				public void onTextChanged(CharSequence s, int start, int before, int count){}
			});
		}
		catch(Exception ee) {

		}

		mCountryListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent();
				// The position belongs to whichever adapter is showing, so mSearchMode picks which
				// adapter to read from.
				if(mSearchMode)
				{
					mCountryItem = (CountryItem)mSearchAdapter.getItem(position);
				} 

				else
				{
					mCountryItem = (CountryItem)mCountryAdapter.getItem(position);
				}
				if(mCountryItem != null)
				{
					intent.putExtra( mCountryItem.FIELD_COUNTRY_NAME, mCountryItem.getName() );
					intent.putExtra( mCountryItem.FIELD_COUNTRY_CODE, mCountryItem.Code );   
					intent.putExtra( mCountryItem.FIELD_COUNTRY_FLAG, mCountryItem.Flag );   
					// The time extra is computed at tap time, so it is the current time at that
					// country's offset.
					intent.putExtra( mCountryItem.FIELD_COUNTRY_TIME, mCountryItem.getGmtTime(mCountryItem.Gmt) );
					intent.putExtra( mCountryItem.FIELD_COUNTRY_GMT  , mCountryItem.Gmt );

					setResult(RESULT_OK, intent);
				}
				else
				{
					setResult(RESULT_CANCELED);
				}
				// The activity finishes after every tap, with RESULT_CANCELED when the adapter
				// returns no item.
				finish();

			}
		});

	}
	@Override    
	protected void onDestroy() {
		mSearchAdapter = null;
		mCountryAdapter = null;
		super.onDestroy();
	}
	
	/**
	 * An empty key restores the section list and the index scroller; any other key filters the
	 * search adapter, hides the scroller and shows the results.
	 */
	private boolean doSearch() {

		if (searchKey.length() == 0) {
			mSearchMode    = false;

			// INDEX SCROLL VIEW
			mScrollView.setVisibility(View.VISIBLE);	
			mCountryListView.setAdapter(mCountryAdapter);      
			mCountryAdapter.notifyDataSetChanged();
		}

		else {

			mSearchMode      = true;
			// INDEX SCROLL VIEW
			mScrollView.setVisibility(View.GONE);



			mSearchAdapter.getSearchItem(searchKey); 
			mSearchAdapter.notifyDataSetChanged();
			mCountryListView.setAdapter(mSearchAdapter);


		}

		return true;
	}


	/**
	 * Index jumps run only when the search key is empty, because section positions refer to the
	 * main adapter.
	 */
	public void onTrigger(String section) {
		if (searchKey.length() == 0) {
			int position = mCountryAdapter.getSectionPosition(section);

			mCountryListView.setSelection(position);
		}
	}

}
