/*
 * Runs the settings screen as a preference activity. onCreate fills the summaries for the phone
 * number, version and roaming entries, and onResume rewrites every title and summary from string
 * resources through LoadLocale. onPreferenceTreeClick routes taps by preference key: it opens
 * lists, web pages or the purchase screen, edits the stored phone number, or starts a background
 * thread for a network query. Those threads fetch JSON over an HTTPS POST, store results in
 * currentBalance or mGetNumberList, and post message codes to msgHandler, which shows dialogs on
 * the main thread. Country and roaming state come from a stored override or from the telephony
 * service.
 */
package com.zentetro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.zentetro.GlobalConst;
import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.HttpsClient;
import com.zentetro.utils.Log;
import com.zentetro.widgets.SbListPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list-preference item listener so the locale list can report a choice back to
 * onTrigger.
 */
public class Setting  extends GenericPrefs implements SbListPreference.OnItemSelectListener  {

	/**
	 * Tag for most Log calls here; the JSON parsers also log under the field names they read.
	 */
	private static final String THIS_FILE = "GCALL-SETTING" ;
	/**
	 * Name of the file that getTempFile creates in the external storage root to hold a picked
	 * picture.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.png";
	/**
	 * Name under which saveAsFile writes the chosen picture into the app-private images directory.
	 */
	private static final String USER_PHOTO_FILE = "user_background.png";

	/**
	 * Request code matched in onActivityResult for a picked picture.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SET_RINGTONE = 2;

	/**
	 * Set to this activity in onCreate. The handler, dialogs and toasts all read it, so none of
	 * them may run before onCreate.
	 */
	private Context mContext;

	/**
	 * Created in onCreate, so every helper that reads stored preferences needs onCreate to have
	 * run first.
	 */
	private AppPrefs mPrefs;
	/**
	 * Locale value read at creation or last chosen in onTrigger; passed to LoadLocale on each
	 * resume.
	 */
	private String mChangeLocale;

	/**
	 * Shown by ALERT_PROGRESS_START and dismissed by ALERT_PROGRESS_END; null until the first
	 * start message.
	 */
	private ProgressDialog  progressDialog = null;
	/**
	 * Message codes for msgHandler, sent by the worker threads and matched on msg.what. A code
	 * with no case in the switch, such as BALANCE_PROGRESS_START, does nothing.
	 */
	private static final int ALERT_DIALOG = 1;
	private static final int ALERT_PROGRESS_START = 2;
	private static final int ALERT_PROGRESS_END = 3;
	private static final int ALERT_MESSAGE = 4;
	private static final int BALANCE_PROGRESS_START  = 5;
	private static final int BALANCE_PROGRESS_END    = 6;
	private static final int BALANCE_PROGRESS_ERROR  = 7;
	private static final int GETNUMBER_PROGRESS_START = 8;
	private static final int GETNUMBER_PROGRESS_END	 =9;
	private static final int GETNUMBER_PROGRESS_ERROR  =10;

	private static final int CHANGE_LOCALE = 3;
	/**
	 * Balance text with its currency sign. requestBalanceInfo writes it on the worker thread, and
	 * the BALANCE_PROGRESS_END case reads it afterwards.
	 */
	private String currentBalance;
	/**
	 * Numbers parsed by requestGetNumberSelect. loadGetNumberList shows them and indexes into this
	 * same list when one is picked.
	 */
	private List<String> mGetNumberList;
	/**
	 * Created while the activity is built on the main thread, so work that worker threads post
	 * here runs where dialogs may be shown.
	 */
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case ALERT_DIALOG: {
				AlertDialog.Builder msgDialog;
				msgDialog = new AlertDialog.Builder(Setting.this);
				msgDialog.setTitle("GCALL");
				// A string in obj takes priority; otherwise arg1 is used as a string resource id.
				if( msg.obj != null)
				{
					msgDialog.setMessage((String)msg.obj);
				}
				else
				{
					msgDialog.setMessage(msg.arg1);
				}
				msgDialog.setIcon(R.drawable.icon);
				msgDialog.setNegativeButton(mContext.getResources().getString(R.string.confirm), null);
				msgDialog.show();
			}
			break;
			case ALERT_MESSAGE: {
				if( msg.obj != null)
				{
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
				}
				else
				{
					// A zero arg1 means there is no message, so nothing is shown.
					if( msg.arg1 != 0)
					{
						Toast.makeText(mContext, msg.arg1, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			case ALERT_PROGRESS_START: {
				// arg1 and arg2 are string resource ids for the title and the message; the last
				// argument asks for a determinate progress style.
				progressDialog = ProgressDialog.show(mContext, mContext.getResources().getString(msg.arg1), mContext.getResources().getString(msg.arg2), false);
				progressDialog.show();
			}
			break;
			case ALERT_PROGRESS_END: {
				// Guards against a stop message arriving before any start, or after the dialog is
				// already gone.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			break;
			case BALANCE_PROGRESS_END: {
				AlertDialog.Builder msgDialog;
				msgDialog = new AlertDialog.Builder(Setting.this);
				msgDialog.setTitle("GCall China");
				// currentBalance already carries its currency sign, so a value such as $1500 is
				// placed straight into the fixed message template.
				String balance = String.format("잔액은 %s입니다.", currentBalance);
				msgDialog.setMessage(balance);
				msgDialog.setIcon(R.drawable.icon);
				msgDialog.setNegativeButton(mContext.getResources().getString(R.string.confirm), null);
				msgDialog.show();
			}
			break;
			// Shown for any negative result of requestBalanceInfo: a network failure, an empty
			// body, a nonzero RES_CODE or a JSON error.
			case BALANCE_PROGRESS_ERROR: {
				AlertDialog.Builder msgDialog;
				msgDialog = new AlertDialog.Builder(Setting.this);
				msgDialog.setTitle("GCall China");
				msgDialog.setMessage("조회 실패");
				msgDialog.setIcon(R.drawable.icon);
				msgDialog.setNegativeButton(mContext.getResources().getString(R.string.confirm), null);
				msgDialog.show();
			}
			break;
			// The worker thread has finished filling mGetNumberList, so the picker dialog is built
			// here on the main thread.
			case GETNUMBER_PROGRESS_END:{
				loadGetNumberList();
			}
			break;
			// Same failure dialog as the balance query, shown for any negative result of
			// requestGetNumberSelect.
			case GETNUMBER_PROGRESS_ERROR:{
				AlertDialog.Builder msgDialog;
				msgDialog = new AlertDialog.Builder(Setting.this);
				msgDialog.setTitle("GCall China");
				msgDialog.setMessage("조회 실패");
				msgDialog.setIcon(R.drawable.icon);
				msgDialog.setNegativeButton(mContext.getResources().getString(R.string.confirm), null);
				msgDialog.show();
			}
			}
		}
	};

	/**
	 * Reads the line number that the telephony service reports for the SIM, which can be null when
	 * the carrier does not provide one.
	 */
	private String getMyPhoneNumber() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
		return telephonyManager.getLine1Number();
	}

	/**
	 * A non-empty roaming_select preference overrides the network; otherwise the network country
	 * ISO code is used. Example: a stored "us" returns "us" even on a domestic network.
	 */
	private String getMyPhoneCountry() {
		String roaming_code = mPrefs.getPreferenceStringValue("roaming_select");
		if( roaming_code != null && roaming_code.length()> 0 )
		{
			Log.d(THIS_FILE, "ROAMING : " + roaming_code + " (FIX)" );
		}
		else
		{
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
			roaming_code = telephonyManager.getNetworkCountryIso();
			Log.d(THIS_FILE, "ROAMING : " + roaming_code );
		}
		return roaming_code;
	}

	/**
	 * Country ISO code of the SIM card, as opposed to the network the phone is currently on.
	 */
	private String getSIMCountry() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
		String sim_code = telephonyManager.getSimCountryIso();
		Log.d(THIS_FILE, "SIM : " + sim_code );
		return sim_code;
	}

	/**
	 * Counts as roaming whenever the effective country is anything but kr, ignoring case. A null
	 * country counts as not roaming, while an empty string counts as roaming because it does not
	 * equal kr.
	 */
	private Boolean isRoaming(){ 
		String country = getMyPhoneCountry();
		if( country == null )
		{
			return false;
		}
		if( country.equalsIgnoreCase("kr") )
		{
			return false;
		}
		return true;
	}

	/**
	 * The oversea preference forces true. Otherwise any SIM country other than kr counts as
	 * overseas, and null counts as domestic.
	 */
	private Boolean isOverSeas(){ 
		boolean oversea = mPrefs.getPreferenceBooleanValue("oversea");
		if( oversea )
		{
			return true;
		}
		String country = getSIMCountry();
		if( country == null )
		{
			return false;
		}
		if( country.equalsIgnoreCase("kr") )
		{
			return false;
		}
		return true;
	}

	/**
	 * The bill flag gives 0 or 1 only when not roaming; roaming replaces it with 3 for an overseas
	 * SIM and 2 otherwise. Example: bill true, network us, SIM kr and oversea off gives 2; the
	 * same with SIM cn gives 3.
	 */
	private Integer getBillCode(Boolean bill) {
		Integer code = 0;
		if( bill ) code =1;
		if( isRoaming() )
		{
			if( isOverSeas() )
			{
				code =3;
			}
			else
			{
				code =2;
			}
		}
		return code;
	}

	/**
	 * Maps the effective country code to a localized name. uk, Unk and gb all map to the same UK
	 * string, null gives an empty string, and any other code is returned unchanged.
	 */
	private String getRoamingName() {
		Resources res = getResources();
		String country = getMyPhoneCountry();
		if( country == null )
		{
			country = "";
		}
		else if( country.equalsIgnoreCase("kr") )
		{
			country = res.getString(R.string.KR);
		}
		else if( country.equalsIgnoreCase("us") )
		{
			country = res.getString(R.string.USA);
		}
		else if( country.equalsIgnoreCase("cn") )
		{
			country = res.getString(R.string.CHINA);
		}
		else if( country.equalsIgnoreCase("jp") )
		{
			country = res.getString(R.string.JAPAN);
		}
		else if( country.equalsIgnoreCase("uk") )
		{
			country = res.getString(R.string.UK);
		}
		else if( country.equalsIgnoreCase("Unk") )
		{
			country = res.getString(R.string.UK);
		}
		else if( country.equalsIgnoreCase("gb") )
		{
			country = res.getString(R.string.UK);
		}
		return country;
	}
	@Override
	protected void beforeBuildPrefs() {
		super.beforeBuildPrefs();
	}

	@Override
	protected void afterBuildPrefs() {
		super.afterBuildPrefs();
	}

	/**
	 * The base class inflates this XML. Every key looked up below must exist in it, because most
	 * lookups are dereferenced without a null check.
	 */
	@Override
	protected int getXmlPreferences() {
		return R.xml.prefs_settings;
	}

	/**
	 * Left empty because summaries are set in onCreate and LoadLocale instead.
	 */
	@Override
	protected void updateDescriptions() {
	}

	/**
	 * Returning true with no items added, together with onPrepareOptionsMenu clearing the menu,
	 * keeps the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears anything added earlier, so the menu shows no items.
		if( menu != null )
		{
			menu.clear();
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before any handler message or dialog, since they all read mContext.
		mContext = this;
		mPrefs = new AppPrefs(this);
		// Allocated here so that requestGetNumberSelect, which returns -1 when the list is null,
		// has somewhere to put its results.
		mGetNumberList = new ArrayList<String>();
		getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
		Preference prefs = getPreferenceScreen().findPreference("gcall_version");
		// The summary shows the app name, the version label and the AppPrefs short version in
		// parentheses.
		prefs.setSummary(getResources().getString(R.string.app_name)+ " " + getResources().getString(R.string.gcall_version) + " (" + AppPrefs.getShortVersion() + ")");
		SbListPreference localePref = (SbListPreference)getPreferenceScreen().findPreference("locale_select");
		// Locale choices arrive in this activity's onTrigger.
		localePref.setOnItemSelectListener(this);
		String myPhoneNumber = mPrefs.getPreferenceStringValue("user_phone_number");
		// With no stored number, a prompt asking for authentication is shown as the summary
		// instead.
		if( myPhoneNumber == null || myPhoneNumber.length() == 0 )
		{
			myPhoneNumber = getResources().getString(R.string.need_auth_number);
		}
		getPreferenceScreen().findPreference("my_phone_number").setSummary(myPhoneNumber);
		prefs = getPreferenceScreen().findPreference("roaming_select");
		prefs.setSummary(getRoamingName());
		SbListPreference roamingPref = (SbListPreference)prefs;
		// A roaming choice only refreshes the summary, from getRoamingName, which reads
		// roaming_select from stored preferences.
		roamingPref.setOnItemSelectListener(new SbListPreference.OnItemSelectListener(){
			@Override
			public void onTrigger(String value) {
				Preference prefs = getPreferenceScreen().findPreference("roaming_select");
				prefs.setSummary(getRoamingName());
			}
		});
		// Starting value for LoadLocale in onResume, which runs right after onCreate.
		mChangeLocale = mPrefs.getPreferenceStringValue("locale_select");
	}

	/**
	 * Reapplies each title and summary from resources so the text follows the active
	 * configuration. The text comes from resource lookups alone; locale_value does not choose
	 * which strings are loaded.
	 */
	private void LoadLocale(String locale_value){
		Preference prefs = getPreferenceScreen().findPreference("my_phone_number");
		prefs.setTitle(R.string.my_phone_number);
		String myPhoneNumber = mPrefs.getPreferenceStringValue("user_phone_number");
		if( myPhoneNumber == null || myPhoneNumber.length() == 0 )
		{
			myPhoneNumber = getResources().getString(R.string.need_auth_number);
		}
		prefs.setSummary(myPhoneNumber);
		prefs = getPreferenceScreen().findPreference("locale_select");
		prefs.setTitle(R.string.locale_select);
		prefs.setSummary(R.string.locale_select_desc);
		prefs = getPreferenceScreen().findPreference("roaming_select");
		prefs.setTitle(R.string.roaming_call);
		prefs.setSummary(getRoamingName());
		// oversea and tbserver are null-checked because they may be missing from the XML. The
		// other keys are dereferenced directly.
		prefs = getPreferenceScreen().findPreference("oversea");
		if( prefs != null )
		{
			prefs.setTitle(R.string.oversea_select);
			prefs.setSummary(R.string.oversea_select_desc);
		}
		prefs = getPreferenceScreen().findPreference("tbserver");
		if( prefs != null )
		{
			prefs.setTitle(R.string.tbserver_select);
			prefs.setSummary(R.string.tbserver_select_desc);
		}
		prefs = getPreferenceScreen().findPreference("alarm");
		prefs.setTitle(R.string.alarm);
		prefs.setSummary(R.string.alarm_desc);
		prefs = getPreferenceScreen().findPreference("gcall_info");
		prefs.setTitle(R.string.gcall_info);
		prefs.setSummary(R.string.gcall_info_desc);
		prefs = getPreferenceScreen().findPreference("gcall_help");
		prefs.setTitle(R.string.gcall_help);
		prefs.setSummary(R.string.gcall_help_desc);
		prefs = getPreferenceScreen().findPreference("gcall_notice");
		prefs.setTitle(R.string.gcall_notice);
		prefs.setSummary(R.string.gcall_notice_desc);
		prefs = getPreferenceScreen().findPreference("gcall_faq");
		prefs.setTitle(R.string.gcall_faq);
		prefs.setSummary(R.string.gcall_faq_desc);
		prefs = getPreferenceScreen().findPreference("gcall_qna");
		prefs.setTitle(R.string.gcall_qna);
		prefs.setSummary(R.string.gcall_qna_desc);
		prefs = getPreferenceScreen().findPreference("gcall_agreement");
		prefs.setTitle(R.string.gcall_agreement);
		prefs.setSummary(R.string.gcall_agreement_desc);
		prefs = getPreferenceScreen().findPreference("gcall_version");
		prefs.setTitle(R.string.gcall_version);
		// Unlike onCreate, this summary starts with a fixed literal instead of the app_name
		// resource.
		prefs.setSummary("GCall China " + getResources().getString(R.string.gcall_version) + " (" + AppPrefs.getShortVersion() + ")");

		// Category headers are retitled as well so they follow the locale too.
		getPreferenceScreen().findPreference("prefs_setting").setTitle(R.string.prefs_setting);
		getPreferenceScreen().findPreference("prefs_alarm").setTitle(R.string.prefs_alarm);
		getPreferenceScreen().findPreference("prefs_customer").setTitle(R.string.prefs_customer);
	}

	//////////////////////////////////////////////////////
	// Descr	: SbListPreference.OnItemSelectListener    
	// Param	1: value - selected locale                                 
	// Return   : nothing
	@Override
	public void onTrigger(String value)    
	{
		// Stores the chosen value, then opens ApplyLocale only when it matches the stored
		// locale_select, ignoring case. A non-matching choice only updates mChangeLocale, and a
		// null stored value throws here.
		Log.i("Setting", "value=" + value);
		mChangeLocale = value;
		if( mPrefs.getPreferenceStringValue("locale_select").equalsIgnoreCase(mChangeLocale) )
		{
			Intent intent = new Intent(this, ApplyLocale.class);
			intent.putExtra("LOCALE_NAME",mChangeLocale);
			startActivity(intent);
		}
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Dispatches on the preference key, ignoring case. Every path returns true, so each click
		// is reported as handled, and a preference with no key would throw on the null key.
		String key = preference.getKey();
		Resources res = getResources();
		if( key.equalsIgnoreCase("alarm") ){
			Intent intent = new Intent(this, AlarmList.class);
			startActivity(intent);
		}else if( key.equalsIgnoreCase("my_phone_number") ){
			getMyPhoneNumber();
			// Opens an input dialog prefilled with the stored number.
			RequestPhoneNumber();
		}else if( key.equalsIgnoreCase("my_balance") ){
			// The network call runs off the main thread. Results reach the UI only through
			// msgHandler messages, and any negative return shows the failure dialog.
			Thread t = new Thread(){
				public void run(){
					msgHandler.sendEmptyMessage(BALANCE_PROGRESS_START);
					int rs = requestBalanceInfo();
					if( rs < 0 ) msgHandler.sendEmptyMessage(BALANCE_PROGRESS_ERROR);
					else msgHandler.sendEmptyMessage(BALANCE_PROGRESS_END);
				}
			};
			t.start();
		}else if( key.equalsIgnoreCase("get_number_select") ){
			// Same thread-and-message pattern as the balance query, ending in the number picker or
			// the failure dialog.
			Thread t = new Thread(){
				public void run(){
					msgHandler.sendEmptyMessage(GETNUMBER_PROGRESS_START);
					int rs = requestGetNumberSelect();
					if( rs < 0 ) msgHandler.sendEmptyMessage(GETNUMBER_PROGRESS_ERROR);
					else msgHandler.sendEmptyMessage(GETNUMBER_PROGRESS_END);
				}
			};
			t.start();
		}else if( key.equalsIgnoreCase("locale") ){
			// nothing to do here
		}else if( key.equalsIgnoreCase("billing_select") ){
			String cid = mPrefs.getPreferenceStringValue("user_phone_number");
			// Payment needs a stored number; without one, an explanation dialog with a no-op
			// confirm button is shown.
			if( cid == null || cid.length() == 0 )
			{
				AlertDialog msgDialog = new AlertDialog.Builder(this).create();
				msgDialog.setMessage(res.getString(R.string.need_auth_number_desc));
				msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
					} 
				}); 
				msgDialog.show();
			}
			else 
			{
				boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
				// Example: not roaming with is_bill true gives 1, which goes to the web page;
				// roaming with a non-kr SIM gives 3, which opens in-app purchase.
				Integer bill = getBillCode(is_bill);
				if( bill == 3 )
				{ 
					// roaming with an overseas SIM: in-app purchase
					Intent intent = new Intent(this, PurchaseActivity.class);
					startActivity(intent);
				}else{
					// otherwise: web payment page
					String udid = mPrefs.getPreferenceStringValue("user_udid");
					// cid, udid and the bill code are appended as raw query parameters, without
					// encoding.
					String url = "http://203.0.113.10/mcash/payment.php?cid=" + cid + "&udid=" + udid + "&bill=" + bill;
					Intent intent = new Intent(this, WebClient.class);
					intent.putExtra("url", url);
					intent.putExtra("title", res.getString(R.string.prepaid_charging));
					intent.putExtra("button", res.getString(R.string.back));
					Log.d(THIS_FILE,"PAYMENT : " + url);
					startActivity(intent);
				}
			}
		}else if( key.equalsIgnoreCase("gcall_notice") ){
			// Each info page opens in WebClient with a URL read from preferences, a resource title
			// and a back-button label.
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_notice"));
			intent.putExtra("title", res.getString(R.string.gcall_notice));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}else if( key.equalsIgnoreCase("gcall_qna") ){
			String cid = mPrefs.getPreferenceStringValue("user_phone_number");
			// cid is appended with & rather than ?, so the stored url_qna value is expected to
			// already hold a query string.
			String url = mPrefs.getPreferenceStringValue("url_qna") + "&cid=" + cid;
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", url);
			intent.putExtra("title", res.getString(R.string.gcall_qna));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}else if( key.equalsIgnoreCase("gcall_faq") ){
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_faq"));
			intent.putExtra("title", res.getString(R.string.gcall_faq));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}else if( key.equalsIgnoreCase("gcall_help") ){
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_howto"));
			intent.putExtra("title", res.getString(R.string.gcall_help));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}else if( key.equalsIgnoreCase("gcall_info") ){
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_gcall_info"));
			intent.putExtra("title", res.getString(R.string.gcall_info));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}else if( key.equalsIgnoreCase("gcall_rate") ){
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_rate_info"));
			intent.putExtra("title", res.getString(R.string.gcall_rate));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}else if( key.equalsIgnoreCase("gcall_agreement") ){
			Intent intent = new Intent(this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_terms"));
			intent.putExtra("title", res.getString(R.string.gcall_agreement));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}
		return true;
	}

	private static String getBalanceInfo(Context context, String url) {
		String s = null; 
		if( url != null )
		{
			HttpClient httpclient = new HttpsClient(context); 
			HttpPost httppost = new HttpPost(url);
			try {
				httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);
				Log.d(THIS_FILE, "HTTPS POST EXEC" );
				HttpResponse response = httpclient.execute(httppost);
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				s = sb.toString();
			} catch (ClientProtocolException e) {
				Log.e(THIS_FILE, "ClientProtocolException", e);
			} catch (IOException e) {
				Log.e(THIS_FILE, "IOException", e);
			}
		}
		return s;
	}

	private void selectBackground(){
		try {
			Resources res = getContext().getResources();
			Uri tempUri = getTempUri();
			if( tempUri == null )
			{
				AlertDialog msgDialog = new AlertDialog.Builder(this).create();
				msgDialog.setMessage(res.getString(R.string.no_sd_card));
				msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
					} 
				}); 
				msgDialog.show();
			}else
			{ 
				DisplayMetrics metrics = new DisplayMetrics();  
				getWindowManager().getDefaultDisplay().getMetrics(metrics);  
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = (getWindowManager().getDefaultDisplay().getHeight()-((int)(metrics.density * 110.0f + 0.5f)));

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);

				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", width);
				intent.putExtra("aspectY", height);
				intent.putExtra("outputX", width);
				intent.putExtra("outputY", height);

				intent.putExtra("scale", true);
				intent.putExtra("return-data", false);
				intent.putExtra("output", tempUri);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
				intent.putExtra("noFaceDetection", false);
				intent.putExtra("outputFormat",        "PNG");

				try {
					startActivityForResult(Intent.createChooser(intent, res.getString(R.string.opt_menu_background)), SELECT_PICTURE);
				} catch (ActivityNotFoundException e) {
				}
			}
		}catch( Exception e ){
		}
	}
	/**
	 * Writes the drawable's bitmap as a PNG into the app-private images directory, replacing any
	 * file with the same name. Returns false only on an IOException.
	 */
	private boolean saveAsFile(String src, String file_name, BitmapDrawable dbmp)
	{
		String copyPath = "images";
		Bitmap bmp = dbmp.getBitmap();

		FileOutputStream os;
		try {        
			// getDir creates the directory if it is missing, and the platform adds an app_ prefix
			// to its name.
			File directory = getDir(copyPath, Context.MODE_PRIVATE);
			File file = new File(directory, file_name);
			os = new FileOutputStream(file); 
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os); 
			os.close();
		}catch (IOException e) {
			return false;
		} 
		return  true;
	}

	private Uri getTempUri() {
		File f = null;
		try {
			f = getTempFile();
		} catch (NullPointerException e) {
		}
		return (f == null) ? null : Uri.fromFile(f);  
	}
	/**
	 * Returns null when external storage is not mounted. An existing file is kept, and a failed
	 * create is ignored, so the returned File may not exist on disk.
	 */
	private File getTempFile() {
		File f = null;
		if (isSDCARDMounted()) {
			f = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		return f;
	}

	/**
	 * Only the fully mounted, writable state counts; read-only media returns false.
	 */
	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();  
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// Parameter  : 1 - requestCode                                                
	//            : 2 - resultCode                                                
	//            : 3 - data                                         
	// Return     : nothing                                                       
	// Description: Image Selection / Crop                                        
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		// Only SELECT_PICTURE is handled; its block runs on into default, which only breaks.
		switch (requestCode) {
		case SELECT_PICTURE:     // Choose
		{
			if( resultCode == RESULT_OK && data != null ){
				Bundle extras = data.getExtras();
				if( extras != null )
				{
					// The picture is read back from the temp file path, not from the data in the
					// returned intent.
					File tempFile = getTempFile();
					// Proceeds only when the result intent carries an action.
					if ( data.getAction() != null ) { 
						Resources res = getContext().getResources();
						final String path  = tempFile.getAbsolutePath();
						final BitmapDrawable backgroundBitmap = new BitmapDrawable(path);
						// The first save runs on the main thread. Only after it succeeds does a
						// worker thread show the progress dialog and write the same file again.
						if( saveAsFile(path,USER_PHOTO_FILE, backgroundBitmap) )
						{
							Thread t = new Thread(){
								public void run(){
									// obtainMessage puts the title and message resource ids into
									// arg1 and arg2 for the ALERT_PROGRESS_START case.
									msgHandler.sendMessage(msgHandler.obtainMessage(ALERT_PROGRESS_START, R.string.apply_background, R.string.apply_background_desc ));
									saveAsFile(path,USER_PHOTO_FILE, backgroundBitmap);
									msgHandler.sendEmptyMessage(ALERT_PROGRESS_END);
								}};
								t.start();
						}
					}
				}
			}
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again after returning from ApplyLocale or any other screen, so
		// the text is refreshed each time.
		LoadLocale(mChangeLocale);
	}

	/**
	 * Shows an input dialog with the stored number and forces the soft keyboard visible. Confirm
	 * saves through UpdatePhoneNumber and cancel changes nothing. The input is not checked for
	 * length, so confirming an empty field stores an empty number.
	 */
	private void RequestPhoneNumber()
	{
		String myPhoneNumber = mPrefs.getPreferenceStringValue("user_phone_number");
		LayoutInflater li = LayoutInflater.from(mContext);
		View promptsView = li.inflate(R.layout.prompts, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setView(promptsView);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		userInput.setText(myPhoneNumber);
		userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Puts the cursor at the end so typing appends to the prefilled number.
		Selection.setSelection(userInput.getText(), userInput.length());
		alertDialogBuilder
		.setCancelable(true)
		.setPositiveButton(mContext.getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// get user input and store it
				Editable   newNumber = userInput.getText();
				UpdatePhoneNumber(newNumber.toString());
				dialog.dismiss();
			}
		})
		.setNegativeButton(mContext.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}
	/**
	 * Stores the same value as both the user number and the auth number, and updates the summary
	 * at once.
	 */
	private void UpdatePhoneNumber(String number)
	{
		mPrefs.setPreferenceStringValue("user_phone_number", number);
		mPrefs.setPreferenceStringValue("user_auth_number", number);
		Preference prefs = getPreferenceScreen().findPreference("my_phone_number");
		if( prefs != null )
		{
			prefs.setSummary(number);
		}
	}

	/**
	 * POSTs with caller_id as a query parameter and returns the whole body with line breaks
	 * dropped by readLine, or null on a protocol or IO failure. A null url_balance formats as the
	 * text null.
	 */
	private String postBalanceInfo() {
		String cid = mPrefs.getPreferenceStringValue("user_phone_number");
		String url = mPrefs.getPreferenceStringValue("url_balance");
		String urlString = String.format("%s?caller_id=%s", url, cid);
		Log.d(THIS_FILE, "BALANCE INFO URL=" + urlString);
		HttpClient httpclient = new HttpsClient(this); 
		HttpPost httppost = new HttpPost(urlString);

		try {
			httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);
			Log.d(THIS_FILE, "HTTPS POST EXEC" );
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		} catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(THIS_FILE, "IOException", e);
		}
		return null;
	}

	/**
	 * Returns 0 only when RES_CODE is the string 0 and BALANCE_INFO holds both BALANCE and
	 * CURRENCY. A missing RESPONSE field or any other JSON error is caught below and gives -1.
	 */
	private int requestBalanceInfo() {
		String rs;
		// Cleared first so that a failure leaves no stale balance behind.
		currentBalance=""; 
		Log.d(THIS_FILE, "REQUEST BALANCE INFO : START");
		rs = postBalanceInfo();
		Log.d(THIS_FILE, "REQUEST BALANCE INFO : END");
		Log.d(THIS_FILE, "RESULT : " + rs);
		if( rs == null || rs.length() == 0 )
		{
			return -1;
		}
		try {
			JSONObject jObject = new JSONObject(rs);
			JSONObject responseObject = jObject.getJSONObject("RESPONSE");
			Log.d("RES_CODE", responseObject.getString("RES_CODE"));
			Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
			Log.d("RES_DESC ", responseObject.getString("RES_DESC"));
			if( !responseObject.getString("RES_CODE").equalsIgnoreCase("0") )
			{
				Log.d(THIS_FILE, responseObject.getString("RES_TYPE") + "ERROR =" + responseObject.getString("RES_DESC"));
				return -1;
			}
			else
			{
				JSONObject BalanceObject = jObject.getJSONObject("BALANCE_INFO");
				if( BalanceObject != null )
				{
					String balance = BalanceObject.getString("BALANCE");
					String currency = BalanceObject.getString("CURRENCY");
					Log.d("BALANCE"   ,  balance);
					Log.d("CURRENCY"  ,  currency);
					// An empty balance shows as 0. Example: BALANCE 1500 with CURRENCY us gives
					// $1500, cn gives 元1500, and any other currency gets ₩.
					if( balance == null || balance.length() == 0) balance = "0";
					if( currency == null ) currentBalance ="₩" + balance;
					else
					{
						if( currency.equalsIgnoreCase("us") )
						{
							currentBalance = "$" + balance;
						}else if( currency.equalsIgnoreCase("cn") )
						{
							currentBalance = "元" + balance;
						}else
						{
							currentBalance = "₩" + balance;
						}
					}
					return 0;
				}
				else
				{
					return -1;
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
		}
		return -1;
	}

	/**
	 * Same POST pattern as postBalanceInfo, using the effective country and sending an empty
	 * string when it is null.
	 */
	private String postGetNumberSelect() {
		String country = getMyPhoneCountry();
		if( country == null ) country = "";
		String url = mPrefs.getPreferenceStringValue("url_get_number");
		String urlString = String.format("%s?country=%s", url, country);
		Log.d(THIS_FILE, "CONNECT NUMBER INFO URL=" + urlString);
		HttpClient httpclient = new HttpsClient(this); 
		HttpPost httppost = new HttpPost(urlString);

		try {
			httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);
			Log.d(THIS_FILE, "HTTPS POST EXEC" );
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		} catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(THIS_FILE, "IOException", e);
		}
		return null;
	}

	/**
	 * Clears the list before the request, so after any failure the list is empty.
	 */
	private int requestGetNumberSelect() {
		String rs;
		if( mGetNumberList == null ) return -1;
		mGetNumberList.clear();
		Log.d(THIS_FILE, "REQUEST GET NUMBER INFO : START");
		rs = postGetNumberSelect();
		Log.d(THIS_FILE, "REQUEST GET NUMBER INFO : END");
		Log.d(THIS_FILE, "RESULT : " + rs);
		if( rs == null || rs.length() == 0 )
		{
			return -1;
		}
		try {
			JSONObject jObject = new JSONObject(rs);
			JSONObject responseObject = jObject.getJSONObject("RESPONSE");
			Log.d("RES_CODE", responseObject.getString("RES_CODE"));
			Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
			Log.d("RES_DESC ", responseObject.getString("RES_DESC"));
			if( !responseObject.getString("RES_CODE").equalsIgnoreCase("0") )
			{
				Log.d(THIS_FILE, responseObject.getString("RES_TYPE") + "ERROR =" + responseObject.getString("RES_DESC"));
				return -1;
			}
			else
			{
				// The numbers are read from the BALANCE_INFO object, the same key the balance
				// reply uses.
				JSONObject BalanceObject = jObject.getJSONObject("BALANCE_INFO");
				if( BalanceObject != null )
				{
					String number;
					// read GET_NUMBER1, GET_NUMBER2, ... until a field is missing
					int i = 1;
					// Example: fields GET_NUMBER1, GET_NUMBER2 and GET_NUMBER4 yield two numbers,
					// because the missing GET_NUMBER3 stops the loop. No fields at all still
					// returns 0 with an empty list.
					while( true )
					{
						// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
						String field = String.format(Locale.ENGLISH,"GET_NUMBER%d", i);
						try { 
							number = BalanceObject.getString(field);
							mGetNumberList.add(number);
							i++;
						}catch( JSONException e)
						{
							break;
						}
					}
					return 0;
				}
				else
				{
					return -1;
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
		}
		return -1;
	}

	/**
	 * Builds a single-choice dialog from mGetNumberList, and the tapped position indexes that same
	 * list, so it must not change while the dialog is open. The pick is stored as connect_number;
	 * an empty list shows only the cancel button.
	 */
	private void loadGetNumberList(){
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.icon);
		builderSingle.setTitle(R.string.select_connect_number);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_singlechoice);
		for( int i = 0; i < mGetNumberList.size(); i++ ) {
			arrayAdapter.add(mGetNumberList.get(i)); 
		}
		builderSingle.setNegativeButton(
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(
				arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selectedNumber = mGetNumberList.get(which);
						mPrefs.setPreferenceStringValue("connect_number", selectedNumber);
						Log.d("SELECTED NUMBER", "Selected NUMBER" + selectedNumber);
						dialog.dismiss();
					}
				});
		builderSingle.show();		
	}
}
