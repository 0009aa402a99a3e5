/*
 * Wraps the app's default SharedPreferences as a typed key-value store, with defaults taken from
 * static per-type tables. Each getter returns the stored value, or the table default if nothing is
 * stored, and returns null for a key missing from that type's table. A key must therefore be
 * registered in the matching table before it can be read through these getters. Each setter opens
 * its own editor and commits at once, and resetAllDefaultValues writes every table default back
 * over the stored values.
 */
package com.zentetro.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class AppPrefs {

	private static final String THIS_FILE = "AppPrefs";

	/**
	 * GCALL_TB is the default for the TBSERVER flag in BOOLEAN_PREFS.
	 */
	public static final boolean GCALL_TB = false;
	public static final boolean GCALL_ROAMING = true; 
	public static final String GCALL_VERSION = "1.0.43";
	private static final String GCALL_RELEASE_TB = "DEV";
	private static final String GCALL_RELEASE = "REL";
	
	/**
	 * These strings are the names the values are stored under, so changing one loses whatever was
	 * saved under the old name. The same goes for keys spelled differently from their constants.
	 */
	public static final String USER_ID = "user_id"; 							//SIP 로그인 아이디. 고객이 변경할수 있는 아이디. 초기값은 번호
	public static final String USER_PASSWORD = "user_password";					//SIP 로그인 비밀번호
	public static final String USER_UDID_NUMBER = "user_udid";					//UDID(아이폰), DEVICE ID(안드로이드)
	public static final String USER_PHONE_NUMBER = "user_phone_number";			//사용자 전화번호(국가코드포함)
	public static final String USER_AUTH_NUMBER = "user_auth_number";			//인증번호(서버에서 발급)
	public static final String USER_CARRIER = "carrier";						//사용자 이동통신사.
	public static final String CONNECT_NUMBER = "connect_number";				//전화걸때 보일 번호
	public static final String PREPAID = "prepaid";								//선불유저 체크
	public static final String OVERSEA = "oversea";								//해외거주유저 체크
	public static final String SAVE_PHONE_NUMBER = "save_phone_number";			//국제전화 탭 진입시 사용자가 저장했던 전화번호
	public static final String NEED_FREE_CALL_INFO = "need_free_call_info";		//서버에서 무료통화시간 받을필요 있는지 체크
	public static final String RING_TONE = "ringtone";							//링톤
	public static final String DIAL_PRESS_TONE_MODE = "dial_press_tone_mode";	//047 전화 누를때 소리모드(스위치) 키패드 누를때 톤
	public static final String DIAL_PRESS_VIBRATE_MODE = "dial_press_vibrate_mode";	//047 전화 누를때 진동모드(스위치) 키패드 누를때 진동
	public static final String ALARM_PHONE_NUMBER = "alarm_phone_number";		//알람 걸때 전화번호
	public static final String LAST_COUNTRY_CODE = "last_country_code";//070 국가 코드
	public static final String LAST_COUNTRY_GMT = "last_country_gmt"; //070국가 시각
	public static final String DIAL_BACKGROUND = "phone_background";
	public static final String FREE_COUNTRY_SERIAL = "free_country_serial";
	public static final String ALARM_REPEAT = "alarm_repeat";
	public static final String ALARM_AREA = "alarm_area";
	public static final String ALARM_HOUR = "alarm_hour";
	public static final String ALARM_MINUTE = "alarm_minute";
	public static final String ALARM_TO_NAME = "alarm_to_name";
	public static final String ALARM_AREA_GMT = "alarm_area_gmt";
	public static final String ALARM_SOUND = "alarm_sound";
	public static final String LAST_COUNTRY_NAME = "last_country_name";//070 국가명 입력
	public static final String GLOBAL_INFO_VER = "global_info_ver";
	public static final String LOAD_COUNTRY_LIST= "load_country_list";//국가 리스트 긁어왔나 체크
	public static final String SAVE_COUNTRY_LIST = "save_country_list";
	public static final String REMAIN_FREE_CALL = "remain_free_call";// 남은 무료통화시간 분단위.
	public static final String URL_NOTICE_INFO = "url_notice_info";
	public static final String URL_NOTICE = "url_notice";
	public static final String URL_COUNTRY_INFO = "url_country_info";
	public static final String URL_ROAMING_INFO = "url_roaming_info";
	public static final String URL_GET_CDR_INFO = "url_get_cdr_info";
	public static final String URL_GET_CALL_INFO = "url_get_call_info";
	public static final String URL_GCALL_INFO = "url_gcall_info";
	public static final String URL_HOWTO = "url_howto";
	public static final String URL_QNA = "url_qna";
	public static final String URL_FAQ = "url_faq";
	public static final String URL_RATE_INFO = "url_rate_info";
	public static final String URL_TERMS = "url_terms";
	public static final String NOTICE_SERIAL = "notice_serial";				//마지막 본 notice 시리얼
	public static final String IS_BILL = "is_bill";			//청구 테이블
	public static final String HAS_ALREADY_SETUP = "has_already_setup";	//초기셋업했는지 체크
	public static final String RECORDING = "recording";	//녹음했는지 체크
	public static final String DTMF_MODE = "dtmf_mode";	//전화걸때 입력용 다이얼패드
	public static final String READ_OS_UPGRADE = "read_os_upgrade";	//os 업그레이드공지 여부
	public static final String LOG_LEVEL = "log_level";	//로그레벨
	public static final String URL_BALANCE = "url_balance";
	public static final String URL_GET_NUMBER = "url_get_number";
	public static final String LOAD_RECENTS_CALL = "load_recents_call";
	public static final String TBSERVER = "tbserver";
	
	public static final String LOGIN_SUCCESS = "login_sucess";
	public static final String IS_ROAMING="is_roaming";  //로밍중인지 아닌지 판단하기 위해서
	public static final String SAVE_ROAMING_LIST="save_roaming_list"; //로밍리스트가져와서 디비에 저장했나 
	public static final String LOAD_ROAMING_LIST="load_roaming_list";  //로밍 데이터가 디비에 있나
	public static final String ROAMING_SERIAL = "roaming_serial"; //로밍 업데이트
	public static final String SHOW_NOTICE = "show_notice"; //공지 보여주기
	
	public static final String FREECALL="freecall_select";
	public static final String ROAMING="roaming_select";
	public static final String LOCALE="locale_select";
	
	/**
	 * Double-brace initialisation makes an anonymous HashMap subclass, which is why a
	 * serialVersionUID is declared. LOG_LEVEL, DIAL_BACKGROUND and USER_CARRIER default to numeric
	 * strings and can be read with getPreferenceIntegerValue.
	 */
	private static final HashMap<String,String> STRING_PREFS = new HashMap<String,String>() {
		private static final long serialVersionUID = 1L;
		{
			put(LOG_LEVEL, "1");
			put(DIAL_BACKGROUND,"0");
			put(USER_PHONE_NUMBER,"");
			put(USER_AUTH_NUMBER,"");
			put(USER_UDID_NUMBER,"");
			put(USER_ID,"");
			put(USER_PASSWORD,"");
			put(RING_TONE,"");

			put(FREE_COUNTRY_SERIAL,"201210020001");
			put(ROAMING_SERIAL,"201305070001");
			put(NOTICE_SERIAL,"");
			put(SAVE_PHONE_NUMBER,"");
			put(CONNECT_NUMBER,"");
			put(REMAIN_FREE_CALL,"");
			put(LAST_COUNTRY_CODE,"");

			put(LAST_COUNTRY_NAME,"");
			put(LAST_COUNTRY_GMT,"");
			put(USER_CARRIER, "0");

			put(LOCALE,"");
			put(ROAMING,"");
			
			put(GLOBAL_INFO_VER,"0.0");
			
			put(URL_COUNTRY_INFO, "http://app.callservice.example/cn/country.json");
			put(URL_ROAMING_INFO, "");
			put(URL_NOTICE_INFO, "http://bbs.callservice.example/notice/notice.php");
			put(URL_GET_CDR_INFO, "http://app.callservice.example/cn/get_cdr_info.php");
			put(URL_GET_CALL_INFO, "http://app.callservice.example/cn/get_call_info.php");
			put(URL_GCALL_INFO, "http://app.callservice.example/xe/index.php?mid=gcall_info");
			put(URL_HOWTO, "http://app.callservice.example/xe/index.php?mid=gcall_howto");
			put(URL_NOTICE, "http://app.callservice.example/xe/index.php?mid=gcall_notice&m=1");
			put(URL_QNA, "http://app.callservice.example/xe/index.php?mid=gcall_qna&m=1");
			put(URL_FAQ, "http://app.callservice.example/xe/index.php?mid=gcall_faq&m=1");
			put(URL_RATE_INFO, "http://app.callservice.example/get_country_rate.php");
			put(URL_TERMS, "http://app.callservice.example/gcall_terms.php");
			
			put(URL_BALANCE, "https://203.0.113.10/req_balance_cn.php");
			put(URL_GET_NUMBER, "http://app.callservice.example/cn/get_number_cn.php");
		};
	};
	/**
	 * HAS_ALREADY_SETUP is absent from this table, so getPreferenceBooleanValue returns null for
	 * it; hasAlreadySetup reads it directly instead.
	 */
	private static final HashMap<String,Boolean> BOOLEAN_PREFS = new HashMap<String,Boolean>() {
		private static final long serialVersionUID = 1L;
		{
			put(LOGIN_SUCCESS, false);
			put(TBSERVER, GCALL_TB);									//테스트 서버, 실제 서버로 스위치시 플래그
			put(RECORDING, false);
			put(PREPAID, false);												//선불인지 후불인지
			put(OVERSEA, false);
			put(READ_OS_UPGRADE, false);
			
			put(LOAD_RECENTS_CALL, false);
			put(LOAD_COUNTRY_LIST, false);										//국제 전화	리스트 끌어온거 있는지 체크
			put(NEED_FREE_CALL_INFO, true);										//서버에 무료 콜타임 가져올 필요 있는지 
			put(IS_BILL, false);
			put(SAVE_COUNTRY_LIST,false);
			
			put(LOAD_ROAMING_LIST,false);  //로밍 국가 리스트 불러와서 디비 넣었는지 체크
			put(IS_ROAMING, false);
			put(SAVE_ROAMING_LIST,false);
	
			put(SHOW_NOTICE,false);
		};
	};

	/**
	 * The table has no entries, so getPreferenceFloatValue returns null for every key, and
	 * resetAllDefaultValues writes no floats, until entries are added here.
	 */
	private static final HashMap<String,Float> FLOAT_PREFS = new HashMap<String,Float>() {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * This store is read and written by every method below; the other two fields are only set in
	 * the constructor.
	 */
	private SharedPreferences mPrefs;
	private ConnectivityManager mConnectivityManager;
	private ContentResolver mResolver;

	//==============================================================================================
	// Constructor
	//==============================================================================================
	public AppPrefs(Context aContext) {
		// The default preferences file is shared with any other component that calls
		// getDefaultSharedPreferences on the same app context.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		mConnectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mResolver = aContext.getContentResolver();
	}

	public void setPreferenceStringValue(String key, String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value);
		// commit writes to disk before returning, so a read right after sees the value, but the
		// calling thread blocks for the write.
		editor.commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void setPreferenceFloatValue(String key, float value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	private static String gPrefStringValue(SharedPreferences aPrefs, String key) {
		// For a key in the table but never written, the default is returned: LOG_LEVEL gives "1".
		// An unregistered key gives null. SharedPreferences throws ClassCastException if the
		// stored value has a different type.
		return STRING_PREFS.containsKey(key) ? aPrefs.getString(key, STRING_PREFS.get(key)): null;
	}	

	private static Boolean gPrefBooleanValue(SharedPreferences aPrefs, String key) {
		// The result is boxed so that null can mark an unregistered key; unboxing that null into a
		// boolean throws NullPointerException.
		return BOOLEAN_PREFS.containsKey(key)? aPrefs.getBoolean(key, BOOLEAN_PREFS.get(key)) : null;
	}
	private static Float gPrefFloatValue(SharedPreferences aPrefs, String key) {
		return FLOAT_PREFS.containsKey(key)	? aPrefs.getFloat(key, FLOAT_PREFS.get(key)) : null;
	}

	public String getPreferenceStringValue(String key) {
		return gPrefStringValue(mPrefs, key);
	}
	
	public Boolean getPreferenceBooleanValue(String key) {
		return gPrefBooleanValue(mPrefs, key);
	}
	
	public Float getPreferenceFloatValue(String key) {
		return gPrefFloatValue(mPrefs, key);
	}
	
	/**
	 * The value is parsed from the string table. A stored "3" under LOG_LEVEL gives 3, while a
	 * stored "abc" logs the error and falls back to parsing the default "1", giving 1.
	 */
	public int getPreferenceIntegerValue(String key) {
		int retval = 0; 
		try {
			retval = Integer.parseInt(getPreferenceStringValue(key));
		} catch (NumberFormatException e) {
			Log.e(THIS_FILE, "Invalid " + key + " format : expect a int");
			retval = Integer.parseInt(STRING_PREFS.get(key));
		}
		return retval;
	}

	/**
	 * Each key gets its own commit, so a reset makes one disk write per table entry. Keys missing
	 * from the tables, such as HAS_ALREADY_SETUP, keep their stored values.
	 */
	public void resetAllDefaultValues() {
		for(String k: STRING_PREFS.keySet()) {
			setPreferenceStringValue(k, STRING_PREFS.get(k));
		}
		for(String k: BOOLEAN_PREFS.keySet()) {
			setPreferenceBooleanValue(k, BOOLEAN_PREFS.get(k));
		}
		for(String k: FLOAT_PREFS.keySet()) {
			setPreferenceFloatValue(k, FLOAT_PREFS.get(k));
		}
	}

	/**
	 * Reads the store directly with false as the default, because this key has no table entry for
	 * getPreferenceBooleanValue to use.
	 */
	public boolean hasAlreadySetup() {
		return mPrefs.getBoolean(HAS_ALREADY_SETUP, false);
	}
	
	/**
	 * Adds the platform name in front of the version constant, giving "Android " followed by
	 * GCALL_VERSION. getShortVersion returns the bare constant.
	 */
	public static String getVersion() {
		return "Android "+GCALL_VERSION;
	}
	
	public static String getShortVersion() {
		return GCALL_VERSION;
	}

}
