/*
 * Launch screen that either forwards straight to GcallMain when setup already finished in this
 * process, or runs first-launch setup. Setup applies the saved or device language and resets the
 * list-loading flags in AppPrefs, then starts a worker thread. That thread posts to the service
 * endpoint, stores the returned URLs and serial-change flags in AppPrefs, loads the roaming list
 * through GcallMain, and posts mResults back to the UI thread, which opens GcallMain and sets
 * mInit. AppPrefs carries state between these steps, so the flag resets in onCreate must happen
 * before the thread reads them.
 */
package com.zentetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.HttpsClient;
import com.zentetro.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends Activity
{
	private static final String THIS_FILE = "GCALL-SPLASH";

	/**
	 * Static, so it outlives this activity: once mResults has run, later launches of Splash in the
	 * same process skip setup and open GcallMain directly.
	 */
	public static boolean mInit = false;

	/**
	 * Created during field initialisation on the UI thread, so mResults posted from the worker
	 * thread runs on the UI thread, where startActivity and finish are called.
	 */
	private Handler handler = new Handler();
	private Context mContext;
	private String mLocale;

	private AppPrefs mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPrefs = new AppPrefs(this);

		Intent intent = getIntent();
		// A CALL command with a non-empty number is saved under save_phone_number before either
		// branch below runs, so the number is kept whether GcallMain opens directly or after
		// setup.
		String command = intent.getStringExtra(GcallMain.EXTRA_COMMAND);
		if(command != null)
		{
			if(command.equalsIgnoreCase("CALL"))
			{
				String number = intent.getStringExtra(GcallMain.EXTRA_CALL_NUMBER);
				if(number != null)
				{
					if(number.length() > 0)
					{
						
						mPrefs.setPreferenceStringValue("save_phone_number", number);
					}
				}
			}
		}
		else
		{
			Log.d(THIS_FILE, "intend " + intent.toString());
		}

		if(mInit)
		{
			// intent 에 의한 메인실행
			Intent it = new Intent(getApplication(),GcallMain.class);
			startActivity(it);
			finish();
		}
		else
		{
			setContentView(R.layout.splash);

			mContext = this;

			Log.setLogLevel(3);
			
			// An unset or empty locale_select falls back to the device language's name written in
			// that language; for example, a Korean device gives 한국어.
			mLocale = mPrefs.getPreferenceStringValue("locale_select");
			if (mLocale == null) {
				mLocale = Locale.getDefault().getDisplayLanguage();
			}
			else if (mLocale.length() == 0) {
				mLocale = Locale.getDefault().getDisplayLanguage();
			}
			
			String strLocale;

			// 사용자 언어설정
			Log.d(THIS_FILE, "LOCALE="+mLocale);
			// Any name outside these four falls back to ko, and the name is reset to 한국어 and
			// saved. For example, a German device gives Deutsch, so it ends up Korean and later
			// launches read 한국어.
			if(mLocale.equalsIgnoreCase("한국어")) {
				strLocale ="ko";
			}
			else if(mLocale.equalsIgnoreCase("English")) {
				strLocale ="en";
			}
			else if(mLocale.equalsIgnoreCase("日本語")) {
				strLocale ="ja";
			}
			else if(mLocale.equalsIgnoreCase("中文")) {
				strLocale ="zh";
			}
			else {
				strLocale ="ko";
				mLocale = "한국어";
			}			
		
	     	// Sets both the default Locale and the app resources' configuration, so resources
	     	// resolved from here on use the chosen language.
	     	Locale lang = new Locale(strLocale);
			Locale.setDefault(lang);
	     	Configuration config = new Configuration();
	     	config.locale = lang;
	     	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics()); 
	     		
			mPrefs.setPreferenceStringValue("locale_select", mLocale);
			
			// These flags start false on every full setup. requestGlobalInfo sets
			// save_country_list and save_roaming_list back to true only when the server's serial
			// differs from the stored one.
			mPrefs.setPreferenceBooleanValue("save_country_list", false);
			mPrefs.setPreferenceBooleanValue("load_recents_call", false);
			mPrefs.setPreferenceBooleanValue("load_country_list", false);
			mPrefs.setPreferenceBooleanValue("load_roaming_list", false);
			mPrefs.setPreferenceBooleanValue("save_roaming_list", false);
			
			// 사용자의 무료통화 정보 다시 받아오게 한다.
			mPrefs.setPreferenceBooleanValue("need_free_call_info",true);
			
			LoadGlobalInfo();
		}
	}

	/**
	 * Runs the network request and roaming loading off the UI thread; the splash layout stays up
	 * until mResults is posted.
	 */
	private void LoadGlobalInfo()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				// 서비스 기본정보를 가져온다.
				int rs = requestGlobalInfo();
				
				// A negative result means no response body. The thread waits 500 ms and then
				// carries on, so roaming loading and the move to GcallMain happen whether or not
				// the request succeeded.
				if (rs < 0)
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// 로밍정보를 다운로드
				String url_roaming_info = mPrefs.getPreferenceStringValue("url_roaming_info");
				boolean save_list = mPrefs.getPreferenceBooleanValue("save_roaming_list");
				// When requestGlobalInfo found a changed roaming serial, the list is loaded from
				// the server URL; otherwise null is passed instead of a URL.
				if (save_list)
				{
					GcallMain.loadRoaming(mContext, url_roaming_info);	
				}
				else
				{
					GcallMain.loadRoaming(mContext, null);	
				}

				// After a load that set GcallMain.mRoamingSerial, that serial is saved and the
				// save flag cleared, so the next comparison in requestGlobalInfo starts from it.
				if (GcallMain.mRoamingSerial != null)
				{
					mPrefs.setPreferenceStringValue("roaming_serial", GcallMain.mRoamingSerial);
					mPrefs.setPreferenceBooleanValue("save_roaming_list", false);
				}

				handler.post(mResults);
			}
		};
		t.start();
	}

	final Runnable mResults = new Runnable()
	{
		// Runs on the UI thread through handler: it replaces the splash with GcallMain and marks
		// setup as done for later launches.
		public void run()
		{
			Intent it = new Intent(getApplication(),GcallMain.class);
			startActivity(it);
			finish();
			
			mInit = true;
		}
	};

	/**
	 * 서비스기본 정보 요청하기
	 */
	private int requestGlobalInfo()
	{
		int result = 0;

		String prev_country_serial = mPrefs.getPreferenceStringValue("free_country_serial");
		String prev_roaming_serial = mPrefs.getPreferenceStringValue("roaming_serial");
		String prev_notice_serial = mPrefs.getPreferenceStringValue("notice_serial");
		
		Log.d(THIS_FILE,"REQUEST GLOBAL INFO : START");
		String rs = postGlobalInfo();
		Log.d(THIS_FILE,"REQUEST GLOBAL INFO : END");
		Log.d(THIS_FILE,"RESULT : " + rs);
		if(rs != null && rs.length() != 0)
		{
			try
			{
				JSONObject jObject = new JSONObject(rs);
				JSONObject responseObject = jObject.getJSONObject("RESPONSE");

				Log.d("RES_CODE", responseObject.getString("RES_CODE"));
				Log.d("RES_TYPE ",responseObject.getString("RES_TYPE"));
				Log.d("RES_DESC ",responseObject.getString("RES_DESC"));

				// RES_CODE 0 means success; only then is GCALL_INFO read and its VERSION stored as
				// global_info_ver.
				int res_code = responseObject.getInt("RES_CODE");
				if(res_code == 0)
				{
					JSONObject urlObject = jObject.getJSONObject("GCALL_INFO");
					Log.d(THIS_FILE, "VERSION="+ urlObject.getString("VERSION"));
					String ver = urlObject.getString("VERSION");
					mPrefs.setPreferenceStringValue("global_info_ver", ver);
					JSONArray urlItemArray = urlObject.getJSONArray("URLS");
					for(int ii=0; ii<urlItemArray.length();ii++)
					{
						String Name, Url;
						String Serial;
						
						Name = urlItemArray.getJSONObject(ii).getString("NAME");
						Url = urlItemArray.getJSONObject(ii).getString("URL");
						
						Log.d(THIS_FILE, "NAME="+ urlItemArray.getJSONObject(ii).getString("NAME"));
						Log.d(THIS_FILE, "URL="+ urlItemArray.getJSONObject(ii).getString("URL"));

						// Each URLS entry's NAME, matched without regard to case, picks the
						// preference key its URL is stored under; names not listed here are
						// ignored.
						if(Name != null)
						{
							if(Name.equalsIgnoreCase("COUNTRY_INFO"))
							{
								Serial = urlItemArray.getJSONObject(ii).getString("SERIAL");

								mPrefs.setPreferenceStringValue("url_country_info", Url);
								// serial 이 저장하는 값과 다르다면 국가정보 다운로드 
								if(Serial != null)
								{
									// A changed country serial only raises save_country_list; the
									// serial itself is not saved here.
									if(!prev_country_serial.equalsIgnoreCase(Serial))
									{
										mPrefs.setPreferenceBooleanValue("save_country_list", true);
									}
								}
							}
							else if(Name.equalsIgnoreCase("ROAMING_INFO"))
							{
								Serial = urlItemArray.getJSONObject(ii).getString("SERIAL");

								mPrefs.setPreferenceStringValue("url_roaming_info", Url);
								if(Serial != null)
								{
									if(!prev_roaming_serial.equalsIgnoreCase(Serial))
									{
										mPrefs.setPreferenceBooleanValue("save_roaming_list", true);
									}
								}
							}
							else if(Name.equalsIgnoreCase("NOTICE_INFO"))
							{
								Serial = urlItemArray.getJSONObject(ii).getString("SERIAL");

								mPrefs.setPreferenceStringValue("url_notice_info", Url);
								// serial 이 저장하는 값과 다르다면 공지 표시
								if(Serial != null && Serial.length() > 0)
								{
									// A changed, non-empty notice serial is saved at once along
									// with show_notice, so a given notice is flagged on one launch
									// only.
									if(!prev_notice_serial.equalsIgnoreCase(Serial))
									{
										mPrefs.setPreferenceStringValue("notice_serial", Serial);
										mPrefs.setPreferenceBooleanValue("show_notice", true);
									}
								}
							}
							else if(Name.equalsIgnoreCase("CDR_INFO"))
							{
								mPrefs.setPreferenceStringValue("url_get_cdr_info", Url);
							}
							else if(Name.equalsIgnoreCase("GET_CALL_INFO"))
							{
								mPrefs.setPreferenceStringValue("url_get_call_info", Url);
							}
							else if(Name.equalsIgnoreCase("NOTICE"))
							{
								mPrefs.setPreferenceStringValue("url_notice", Url);
							}
							else if(Name.equalsIgnoreCase("QNA"))
							{
								mPrefs.setPreferenceStringValue("url_qna", Url);
							}
							else if(Name.equalsIgnoreCase("GCALL_INFO"))
							{
								mPrefs.setPreferenceStringValue("url_gcall_info", Url);
							}
							else if(Name.equalsIgnoreCase("GCALL_HOWTO"))
							{
								mPrefs.setPreferenceStringValue("url_howto", Url);
							}
							else if(Name.equalsIgnoreCase("FAQ"))
							{
								mPrefs.setPreferenceStringValue("url_faq", Url);
							}
							else if(Name.equalsIgnoreCase("RATE_INFO"))
							{
								mPrefs.setPreferenceStringValue("url_rate_info", Url);
							}
							else if(Name.equalsIgnoreCase("GCALL_TERMS"))
							{
								mPrefs.setPreferenceStringValue("url_terms", Url);
							}
							else if(Name.equalsIgnoreCase("BALANCE"))
							{
								mPrefs.setPreferenceStringValue("url_balance", Url);
							}
							else if(Name.equalsIgnoreCase("GET_NUMBER"))
							{
								mPrefs.setPreferenceStringValue("url_get_number", Url);
							}
						}
					}
					if(urlItemArray.length() > 0)
					{
						String serial_data_count = Integer.toString(urlItemArray.length());
						Log.d(THIS_FILE,"URLS DATA SIZE ="+serial_data_count);
					}
				}
				else
				{
					Log.d(THIS_FILE, responseObject.getString("RES_TYPE")+ "ERROR ="+ responseObject.getString("RES_DESC"));
				}
			}
			catch (Exception ex)
			{
				Log.e(THIS_FILE, "JSON", ex);
			}
		}
		else
		{
			result = -1;
		}
		return result;
	}

	/**
	 * POST 방식으로 서비스 기본정보를 가져오기
	 * @return String
	 */
	private String postGlobalInfo()
	{
		String country_list_url = "https://api.example/cn/gcall_info.json";

		// 테스트 서버 일경우에는..
		boolean tbserver = mPrefs.getPreferenceBooleanValue("tbserver");
		// The tbserver preference switches the request to a test server endpoint.
		if (tbserver) {
			country_list_url = "https://203.0.113.10/cn/gcall_info.json";
		}

        HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost(country_list_url);
        StringBuilder sb = new StringBuilder();

        try
        {
        	// The request carries only the User-Agent header and no body.
        	httppost.setHeader("User-Agent", GlobalConst.GCALL_AGENT);

            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            // Lines are joined without separators, which suits a JSON body. Protocol or I/O
            // failures return null, which requestGlobalInfo turns into -1.
            while ((line = br.readLine()) != null)
            {
            	sb.append(line);
            }
            br.close();
            return sb.toString();
        }
        catch (ClientProtocolException e)
        {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        }
        catch (IOException e)
        {
            Log.e(THIS_FILE, "IOException", e);
        }
        return null;
	}
}
