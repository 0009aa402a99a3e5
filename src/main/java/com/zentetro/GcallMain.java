/*
 * Hosts the app's four tabs (dialer, favorites, recent calls, settings) and reacts to command
 * broadcasts. onCreate starts the alarm service if it is not running, stores the phone number,
 * device id and roaming flag in preferences, builds the tabs and applies the chosen UI language.
 * Between onResume and onPause a receiver handles CALL, CHANGE_LOCALE and QUIT commands, and
 * onResume also forwards a NUMBER extra from the launching intent as a dial broadcast. The static
 * loadRoaming fills a process-wide map from country code to number, taking JSON from the server,
 * then a cached file, then a bundled resource.
 */
package com.zentetro;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentetro.ui.Dialer;
import com.zentetro.ui.Favorites;
import com.zentetro.ui.RecentCalls;
import com.zentetro.ui.Setting;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.HttpsClient;
import com.zentetro.utils.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class GcallMain extends TabActivity
{
	private static final String THIS_FILE = "GCALL-MAIN";
	
	
	/**
	 * Display-language name chosen in onCreate, such as "English"; an unrecognized name is
	 * replaced by the Korean one so it always matches the language that was applied.
	 */
	private String mLocale;
	
	private Context		mContext = null;
	private AppPrefs mPrefs = null;

	/**
	 * Action the command receiver filters on while the activity is resumed.
	 */
	public final static String ACTION_GCALL_COMMAND = "com.zentetro.COMMAND";
	/** Only apps signed as this one hold it; commands and dial requests go with it. */
	public final static String PERMISSION_GCALL_COMMAND = "com.zentetro.permission.COMMAND";
	/**
	 * Extra key holding the command word, which is compared case-insensitively against CALL,
	 * CHANGE_LOCALE and QUIT.
	 */
	public final static String EXTRA_COMMAND = "commnad";
	public final static String EXTRA_CALL_NUMBER = "call_number";
	/**
	 * The order of addTab calls in onCreate fixes these tabs at indices 0 to 3, and the receiver
	 * and onResume relabel and select tabs by those indices.
	 */
	public static final String TAB_CALL_TAG 			= "tab_call";
	public static final String TAB_FAVORITE_TAG 		= "tab_favorites";
	public static final String TAB_RECENT_TAG 			= "tab_recents";
	public static final String TAB_SETTING_TAG 			= "tab_settings";	
	
	private TabHost mTabHost;
	
    /**
     * Registered only from onResume to onPause, so commands sent while the activity is paused or
     * stopped are not received.
     */
    private BroadcastReceiver gcallCommandReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

        	
        	String cmd = intent.getStringExtra(EXTRA_COMMAND);
            if ( cmd != null ) {
            	if ( cmd.equalsIgnoreCase("CALL") ) {
            		// CALL first brings the dialer tab forward, then re-sends any non-empty number
            		// as a DIAL broadcast that only receivers holding the command permission get.
            		mTabHost.setCurrentTab(0);
            		
            		String call_number = intent.getStringExtra(EXTRA_CALL_NUMBER);
            		if ( (call_number != null) && (call_number.length() > 0) ) {
            			Intent i = new Intent("com.zentetro.DIAL");
            			i.putExtra("dial", "DIAL");
            			i.putExtra(EXTRA_CALL_NUMBER, call_number);
            			sendBroadcast(i, PERMISSION_GCALL_COMMAND);
            		}
            	}
            	else if (cmd.equalsIgnoreCase("CHANGE_LOCALE")) {
            		Log.d(THIS_FILE, "COMMAND - LOCALE CHANGED : GCALL COMMAND");

            		intent.getStringExtra("LOCALE");

                    TextView v;
                    
                    // Tab titles are reloaded from resources so they follow the configuration's
                    // current language, and getChildAt indices match the tab order set in
                    // onCreate.
                    v =(TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                    v.setText(getResources().getString(R.string.tab_dialer));
             
                    v =(TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                    v.setText(getResources().getString(R.string.tab_favorites));
                    
                    v =(TextView)mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
                    v.setText(getResources().getString(R.string.tab_recents));
                    
                    v =(TextView)mTabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
                    v.setText(getResources().getString(R.string.tab_setting));
          
                    
                    // Forces the tab bar to redraw with the new titles.
                    mTabHost.invalidate();
            	} else if (cmd.equalsIgnoreCase("QUIT")) {
            		Log.d(THIS_FILE, "COMMAND - QUIT : GCALL COMMAND");

        			finish();            		
            	}
            }
        }
    };

	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mContext = this;
        
        // Preferences are read and written throughout onCreate, so they must be created before any
        // other step.
        mPrefs = new AppPrefs(this);
        
        // The check compares running services by class name, so a second copy is started only when
        // none is running.
        if ( !isAlarmServiceRunning() ) {
        	Intent i = new Intent();
        	i.setAction("com.zentetro.GcallAlarmService");
        	mContext.startService(i);            			
        	
        }

        
        // Get User Phone Number
        String phone_number = getMyPhoneNumber();
        // Falls back to the stored user_auth_number when the SIM gives no number; if both are
        // missing, the null or empty value is still written to user_phone_number.
        if ((phone_number == null) || (phone_number.length() == 0))
        {
        	String user_auth_phone_number = mPrefs.getPreferenceStringValue("user_auth_number");
        	if ((user_auth_phone_number != null)&&(user_auth_phone_number.length() > 0)) {
        		phone_number = user_auth_phone_number;
        	}
        }
        mPrefs.setPreferenceStringValue("user_phone_number", phone_number);

        String udid = getMyUdid();
        mPrefs.setPreferenceStringValue("user_udid", udid);        
        
        // Get User Roaming Status
        boolean is_roaming = isRoaming(getMyPhoneCountry());
        mPrefs.setPreferenceBooleanValue("is_roaming", is_roaming);        
        
        
        // TabHost를 객체생성한다.
        mTabHost = getTabHost();

        // The dialer is started with the last country code, name and GMT value kept in
        // preferences.
        Intent dialer_intent = new Intent(this, Dialer.class);
        dialer_intent.putExtra("LastCountryCode", mPrefs.getPreferenceStringValue("last_country_code"));
        dialer_intent.putExtra("LastCountryName", mPrefs.getPreferenceStringValue("last_country_name"));
        dialer_intent.putExtra("LastCountryGmt", mPrefs.getPreferenceStringValue("last_country_gmt"));
        
        mTabHost.addTab(mTabHost.newTabSpec(TAB_CALL_TAG)
                .setIndicator(getResources().getString(R.string.tab_dialer), getResources().getDrawable(R.drawable.ic_tab_dialer)) 
                .setContent(dialer_intent));

        mTabHost.addTab(mTabHost.newTabSpec(TAB_FAVORITE_TAG)
                .setIndicator(getResources().getString(R.string.tab_favorites), getResources().getDrawable(R.drawable.ic_tab_favorites)) 
                .setContent(new Intent(this, Favorites.class)));
    
        mTabHost.addTab(mTabHost.newTabSpec(TAB_RECENT_TAG)
                .setIndicator(getResources().getString(R.string.tab_recents), getResources().getDrawable(R.drawable.ic_tab_recent)) 
                .setContent(new Intent(this, RecentCalls.class)));
        
        mTabHost.addTab(mTabHost.newTabSpec(TAB_SETTING_TAG)
                .setIndicator(getResources().getString(R.string.tab_setting), getResources().getDrawable(R.drawable.ic_tab_settings)) 
                .setContent(new Intent(this, Setting.class)));
        
        // The preferred language comes from locale_select and falls back to the system display
        // language when it is null or empty; for example, "English" maps to "en", while an unknown
        // name such as "Deutsch" maps to "ko".
        mLocale = mPrefs.getPreferenceStringValue("locale_select");
  	    if (mLocale == null) {
  	    	mLocale = Locale.getDefault().getDisplayLanguage();
  	    }
  	    else {
  	    	if (mLocale.length()==0) {
  	    		mLocale = Locale.getDefault().getDisplayLanguage();
  	    	}
  	    }  		
		Log.d(THIS_FILE, "LOCALE="+mLocale);
		
  	    String lang = "ko";
  	    if ( mLocale.equalsIgnoreCase("한국어") ) {
  	    	lang = "ko";
  	    }
  	    else if ( mLocale.equalsIgnoreCase("English") ) {
  	    	lang = "en";
  	    }
  	    else if ( mLocale.equalsIgnoreCase("日本語") ) {
  	    	lang = "ja";
  	    }
  	    else if ( mLocale.equalsIgnoreCase("中文") ) {
  	    	lang = "zh";
  	    }
  	    else {
  	    	lang = "ko";
  	    	mLocale = "한국어";
  	    }

  	    // Setting the default locale and updating the base context's configuration makes later
  	    // getString calls use the chosen language; tabs were already labelled before this, which
  	    // is why onResume sets their titles again.
  	    Locale loc = new Locale(lang);
  	    Locale.setDefault(loc);
  	    
  	    Configuration config = new Configuration();
  	    config.locale = loc;
  	    getBaseContext().getResources().updateConfiguration(config, 
  	              getBaseContext().getResources().getDisplayMetrics());
  	    
        mTabHost.setCurrentTab(0);
        
   
    }
    
    /**
     * Sends the same DIAL broadcast as the CALL command but leaves the current tab unchanged; null
     * or empty numbers are ignored.
     */
    private void AlarmCall(String number) {
    	
		if ( (number != null) && (number.length() > 0) ) {
			Intent i = new Intent("com.zentetro.DIAL");
			i.putExtra("dial", "DIAL");
			i.putExtra(EXTRA_CALL_NUMBER, number);
			sendBroadcast(i, PERMISSION_GCALL_COMMAND);
						
		}
    	
    }
    
    /**
     * Scans every running service and matches the alarm service by its fully qualified class name.
     */
    private boolean isAlarmServiceRunning() {
    	
    	ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE) )
        {
        	if ( "com.zentetro.GcallAlarmService".equals(service.service.getClassName() ) ) {
                return true;
            }
        }
        return false;    	
    }
    
    /**
     * Case-insensitive, so "KR" also counts as home; any other value, including an empty string,
     * counts as roaming.
     */
    private Boolean isRoaming(String country_code) {
    	
		if (country_code.equalsIgnoreCase("kr")) {
			return false;
		}
		
		return true;
    	
    }
    
    /**
     * A non-empty roaming_select preference is used as a fixed country; otherwise the ISO country
     * code of the current network is read.
     */
    private String getMyPhoneCountry() {
    	
    	String country_code = mPrefs.getPreferenceStringValue("roaming_select");

        if ( country_code != null && country_code.length() > 0 ) {
        	Log.d(THIS_FILE, "ROAMING : "+country_code+" (FIX)");
        }
		else {
			// Read Phone Country Information
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			country_code = telephonyManager.getNetworkCountryIso();
			
			Log.d(THIS_FILE, "ROAMING : "+country_code);
		}
        
        return country_code;
    	
    }

    private String getMyPhoneNumber() {
    	
		// Read Phone Number
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();

    }
    
    private String getMyUdid() {
    	
		// Read DeviceId
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
		
    }    
    
    private String getMy10DigitPhoneNumber(){
    	
    	String r = getMyPhoneNumber();
    	r = r.substring(2);
    	
    	return r;
    	
    }  	  
    
	/**
	 * Paired with registration in onResume; the catch keeps onPause from failing if the receiver
	 * is not registered at that point.
	 */
	protected void onPause() {
		super.onPause();
		
		Log.d(THIS_FILE, "UNREGISTER : GCALL COMMAND");
		try {
			unregisterReceiver(gcallCommandReceiver);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to unregisterReceiver : gcallCommandReceiver", e);
		}	
	}    
	
	/**
	 * Registration needs the command permission from senders, so broadcasts from apps without it
	 * are not delivered here.
	 */
	protected void onResume() {
		super.onResume();
		
		Log.d(THIS_FILE, "REGISTER : GCALL COMMAND");
		registerReceiver(gcallCommandReceiver, 
				new IntentFilter(ACTION_GCALL_COMMAND), PERMISSION_GCALL_COMMAND, null);
		
		
		// NAME and NUMBER come from the launching intent's extras, and either may be missing.
		Bundle b = this.getIntent().getExtras();
		String name = null;
		String number = null;
		if (b != null) {
			name = b.getString("NAME");
			number = b.getString("NUMBER");
		}
	
		Log.d(THIS_FILE, "Received : CALL Name["+name+"]");
		Log.d(THIS_FILE, "Received : CALL Number["+number+"]");
		
		if ( (number != null) && (number.length() > 0) ) {
			Log.d(THIS_FILE, "ALARM CALL... Number["+number+"]");
			AlarmCall(number);
			// Removing NUMBER after dialing stops a later onResume with the same intent from
			// dialing it again.
			getIntent().removeExtra("NUMBER");
		}
        
        TextView v;
        // Titles are set again on every resume so they use the language applied in onCreate or
        // changed since.
        v =(TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        v.setText(getResources().getString(R.string.tab_dialer));
        
        v =(TextView)mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        v.setText(getResources().getString(R.string.tab_favorites));
        
        v =(TextView)mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        v.setText(getResources().getString(R.string.tab_recents));
        
        v =(TextView)mTabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);
        v.setText(getResources().getString(R.string.tab_setting));
        
        mTabHost.invalidate();
		
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	Log.d(THIS_FILE, "FINISH : GCALL");
    	finish();
    }
    
    @Override
    protected void onDestroy() {
    	Log.d(THIS_FILE, "GCALL : DESTROY");
    	super.onDestroy();	
    }	
    
    /**
     * Shared by the whole process and filled by loadRoaming, mapping each item's CODE to its
     * NUMBER; mRoamingSerial holds the SERIAL of the last successful parse.
     */
    public static Map<String, String> mRoamingList = null;
    public static String mRoamingSerial = null;
    
    /**
     * Sends a POST with no body and the app's User-Agent and joins the response lines without line
     * breaks; it returns null when the URL is null or the request fails.
     */
    private static String getRoamingInfo(Context aContext, String request_url) {
    	
    	String response_string = null;
    	
    	if ( request_url != null ) {

    		HttpClient httpclient = new HttpsClient(aContext);
       	    HttpPost httppost = new HttpPost(request_url);
          	     
           	try {
           	    httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);
           	    
           	    // Execute HTTP Post Request
           	    Log.d(THIS_FILE, "HTTPS POST EXEC");
           	    HttpResponse response = httpclient.execute(httppost);
           	    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
           	    StringBuilder sb = new StringBuilder();
           	    String line = null;
           	    while ((line = in.readLine()) != null) {
           	        sb.append(line);
           	    }

           	    in.close();
           	    
           	    response_string = sb.toString();
           	} catch (ClientProtocolException e) {
           		Log.e(THIS_FILE, "ClientProtocolException", e);
           	} catch (IOException e) {
           		Log.e(THIS_FILE, "IOException", e);
           	}
           	
    	}
    	
    	return response_string;
    	
    }
    
    /**
     * Set only after a complete successful parse, so later loadRoaming calls return true without
     * reloading, while failed loads are retried on the next call.
     */
    private static boolean mLoadRoaming = false;
    
	public final static boolean loadRoaming(Context aContext, String roaming_api_url) {
		
		if ( mLoadRoaming )
			return true;
		
		// The serial is reset and the map cleared before each load, so a failed parse leaves the
		// serial null and the map empty or only partly filled.
		mRoamingSerial = null;
		
		if (mRoamingList == null) {
			mRoamingList = new HashMap<String, String>();
		}
		mRoamingList.clear();
		
       String response_string = null;
		
		if ( roaming_api_url != null && roaming_api_url.length() > 0 ) {
			Log.d(THIS_FILE, "REQUEST ROAMING INFO : START");

			// A non-empty server response overwrites roaming_info.json in private storage, and
			// write errors are ignored so parsing still goes ahead.
			response_string = getRoamingInfo(aContext, roaming_api_url);

			//JSON API SAVE
			if ((response_string != null)&&(response_string.length() > 0)) {
				try { 
					FileOutputStream fos = aContext.getApplicationContext().openFileOutput("roaming_info.json", Context.MODE_PRIVATE);
					fos.write(response_string.getBytes());
					fos.close();
				} catch (Exception e) {
				}
			}
			Log.d(THIS_FILE, "REQUEST ROAMING INFO : END");
			Log.d(THIS_FILE, "RESULT : " + response_string);
		}
		
		//LOAD SAVED ROAMING INFO JSON API
		if ((response_string == null)||(response_string.length() == 0)) {
			try {
				FileInputStream fis = aContext.getApplicationContext().openFileInput("roaming_info.json");
				byte[] data = new byte[fis.available()];
				while (fis.read(data)!= -1);
				fis.close();
		   
				response_string = new String(data);
			}  catch (Exception e) { 
				e.printStackTrace(); 
			}
		}
		
		//LOAD SAVED ROAMING LIST IN RES/RAW
		if ((response_string == null)||(response_string.length() == 0)) {
			InputStream ins = aContext.getResources().openRawResource(R.raw.roaming);
			int size = 0;
			try {
				size = ins.available();
			
				// Read the entire resource into a local byte buffer.
				byte[] buffer = new byte[size];
				while (ins.read(buffer) != -1);
			
				ins.close(); 
				response_string = new String(buffer);				
			} catch (Exception e) {
				Log.e(THIS_FILE, "JSON", e);
				return false;
			}
		}
		
		// The expected shape is RESPONSE with RES_CODE, RES_TYPE and RES_DESC, plus ROAMING_INFO
		// with SERIAL and an ITEMS array of CODE, NAME_KOR, NAME_ENG and NUMBER; a missing key
		// throws and the method returns false.
		try {
			JSONObject jObject   = new JSONObject(response_string);
           
			JSONObject responseObject = jObject.getJSONObject("RESPONSE");
			Log.d("RES_CODE",responseObject.getString("RES_CODE")) ;
			Log.d("RES_TYPE " ,responseObject.getString("RES_TYPE")) ;
			Log.d("RES_DESC " ,responseObject.getString("RES_DESC")) ;
 
			// Any non-zero RES_CODE, such as 1, marks the data as an error, and the method returns
			// false before reading ROAMING_INFO.
			if ( responseObject.getInt("RES_CODE") != 0 ) {
				Log.d("Roaming", "TYPE="+responseObject.getString("RES_TYPE")+" ERROR ="+responseObject.getString("RES_DESC"));
				return false;
			}

			JSONObject RoamingObject = jObject.getJSONObject("ROAMING_INFO");			
			Log.d("ROAMING", "SERIAL="+RoamingObject.getString("SERIAL")) ;
			mRoamingSerial = RoamingObject.getString("SERIAL");

			JSONArray RoamingItemArray = RoamingObject.getJSONArray("ITEMS");

			for (int i = 0; i < RoamingItemArray.length(); i++) {
				Log.d("Roaming", "CODE="+RoamingItemArray.getJSONObject(i).getString("CODE"));
				Log.d("Roaming", "NAME_KOR="+RoamingItemArray.getJSONObject(i).getString("NAME_KOR"));
				Log.d("Roaming", "NAME_ENG="+RoamingItemArray.getJSONObject(i).getString("NAME_ENG"));
				Log.d("Roaming", "NUMBER="+RoamingItemArray.getJSONObject(i).getString("NUMBER"));
   
				// A repeated CODE overwrites the number stored for the earlier item.
				mRoamingList.put(RoamingItemArray.getJSONObject(i).getString("CODE"), RoamingItemArray.getJSONObject(i).getString("NUMBER"));
			}
		} catch (Exception e) {
      		Log.e("Roaming","JSON ERROR=" + e.getMessage());
      		return false;
      	}
		
		mLoadRoaming = true;
		return true;
      	
	}
}
