/*
 * Switches the app's language. onCreate stores the requested language name, and every onResume
 * shows a progress dialog and runs loadCountryInfo on a new thread. That method maps the name to a
 * language code, applies it as the default locale and resource configuration, resets cached
 * preference flags and the contact and country lists, then reloads the country list. When the
 * thread ends, mHandler posts mLoadLocaleResults to close the dialog and finish the activity, so
 * no layout is ever set.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.Log;

import java.util.Locale;

public class ApplyLocale extends Activity {
	private static final String THIS_FILE = "GCALL-APPLY-LOCALE";

	private Context mContext;
	
	private String mChangeLocale;
	private AppPrefs mPrefs;
	
	private ProgressDialog progressDialog = null;
	private Handler mHandler = new Handler();
	
	// LOAD LOCALE
	final Runnable mLoadLocaleResults = new Runnable() {
		public void run() {
			if (progressDialog != null && progressDialog.isShowing())	
				progressDialog.dismiss();
			finish();
			Log.d(THIS_FILE, "LOAD LOCALE INFO COMPLETED!");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		mPrefs = new AppPrefs(this);
		
		 // Get message
		Intent intent = getIntent();
		mChangeLocale = intent.getStringExtra("LOCALE_NAME");
	}
    private void loadCountryInfo(String locale_value) {    	
		Locale locale = null;
		// Any name that is not matched keeps "ko", and the else branch also rewrites the stored
		// name to the first listed name so the saved selection agrees with the applied code.
		String language = "ko";
		if (mChangeLocale.equalsIgnoreCase("\ud55c\uad6d\uc5b4")) {
			language = "ko";
		} else if (mChangeLocale.equalsIgnoreCase("English")) {
			language = "en";
		} else if (mChangeLocale.equalsIgnoreCase("\u65e5\u672c\u8a9e")) {
			language = "ja";
		} else if (mChangeLocale.equalsIgnoreCase("\u4e2d\u6587")) {
			language = "zh";
		} else {
			mChangeLocale = "\ud55c\uad6d\uc5b4";
		}
		
		// SET LOCALE
		locale = new Locale(language);
		
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Updates the base context's resources in place, so later resource lookups through this
		// process use the new language.
		getBaseContext().getResources().updateConfiguration(config, 
				getBaseContext().getResources().getDisplayMetrics());

    	// INIT PREFS
		mPrefs.setPreferenceBooleanValue("save_country_list", false);
		mPrefs.setPreferenceBooleanValue("load_recents_call", false);
        mPrefs.setPreferenceBooleanValue("load_country_list", false);
        mPrefs.setPreferenceBooleanValue("need_free_call_info", true);
        
        mPrefs.setPreferenceStringValue("locale_select", mChangeLocale);
        
        // CLEAR LIST
    	ContactsDataContainer.clearContactsList();
    	CountryContainer.clearCountryList();
		

		// GET COUNTRY CODE
        String url_country_info = mPrefs.getPreferenceStringValue("url_country_info");
        boolean save_list = mPrefs.getPreferenceBooleanValue("save_country_list");
        CountryContainer.setCountryUrl(url_country_info);
    	// The raw selected name, not the two-letter code, is passed as locale_value; a null result
    	// is only logged.
    	if (CountryContainer.getAllCountry(mContext, locale_value, save_list) == null) {
    		Log.d(THIS_FILE, "FAIL TO LOAD COUNTRY CODE");
    	}
    	
    	// GET COUNTRY PHONE SERIAL
    	if (CountryContainer.mCountrySerial != null) {
    		// The serial is saved only when loading produced one; otherwise the earlier value in
    		// preferences is kept.
    		mPrefs.setPreferenceStringValue("free_country_serial", CountryContainer.mCountrySerial);
    		mPrefs.setPreferenceBooleanValue("save_country_list", false);
    	}
    }

    private void LoadCountryList(String locale_name) {    	
		Resources res = mContext.getResources();
		 
        final String title = res.getString(R.string.set_locale);
        final String description = res.getString(R.string.set_locale_desc);
        // The fourth argument is the indeterminate flag, not cancelability; the dialog stays up
        // until mLoadLocaleResults dismisses it, or a later resume replaces it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(this, title, description, false);
        
        Thread t = new Thread() {
            public void run() {
            	loadCountryInfo(locale_name);
                // Posting back instead of finishing here keeps UI calls on the thread that owns
                // the dialog.
                mHandler.post(mLoadLocaleResults);
            };
        };
        t.start();
    }    
    
    private void ApplyLocaleInfo() {
    	LoadCountryList(mChangeLocale);
    }
	@Override
	protected void onResume() {
		// Runs on every resume, so returning to this activity before it finishes starts another
		// dialog, in place of the first, and worker thread.
		ApplyLocaleInfo();
		
		super.onResume();
	}
}
