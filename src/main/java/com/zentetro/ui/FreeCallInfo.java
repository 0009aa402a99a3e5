/*
 * Lets the user enter a carrier account, choose one of two carriers with a radio group, and fetch
 * the remaining free-call time by scraping that carrier's web page. saveProcess checks the fields,
 * stores the carrier, shows a progress dialog and starts a worker thread that calls the matching
 * request method. That method posts the login, scrapes the reply, and leaves a message in mMsg and
 * a success flag in mResult. The thread then posts mResults to the main-thread handler, which
 * dismisses the dialog and shows the message only while the activity is resumed. On success the
 * time, login flag and account go to AppPrefs, and onCreate refills the fields from them.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.HttpsClient;
import com.zentetro.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FreeCallInfo extends Activity implements
RadioGroup.OnCheckedChangeListener {
	private static final String THIS_FILE = "FREE CALL INFO";

	private ImageButton mSave;
	private ImageButton mCancel;

	private EditText mId;
	private EditText mPassword;
	private AppPrefs mPrefs;
	private RadioGroup mRadioGroup;
	private ProgressDialog mProgressDialog;
	private InputMethodManager mImm;
	
	/**
	 * Carrier codes; saveProcess stores them as the strings "0" and "1" under "carrier", and
	 * onCreate parses that back to preselect a radio button.
	 */
	private static final int FREE_CALL_TYPE_KTF = 0;
	private static final int FREE_CALL_TYPE_SKT = 1;

	/**
	 * Selected carrier; onCheckedChanged writes it on the main thread and the worker thread reads
	 * it.
	 */
	private int mType;
	/**
	 * Set true only by a request method that extracted a remaining-time value; showMessage uses it
	 * to decide whether confirming closes the activity.
	 */
	private boolean mResult;
	/**
	 * Written on the worker thread and read by mResults on the main thread after the handler post.
	 */
	private String mMsg;
	private Context mContext;
	/**
	 * True between onResume and onPause; mResults skips showing any dialog while it is false.
	 */
	private boolean isShowing;

	/**
	 * Trimmed field values captured by saveProcess so the worker thread never touches the views.
	 */
	private String mUserID = null;
	private String mUserPassword = null;

	/**
	 * Created when the activity is constructed, so Runnables posted from the worker thread run on
	 * the main thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.freecall_info_activity);

		mPrefs = new AppPrefs(this);
		mImm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		mRadioGroup = (RadioGroup)findViewById(R.id.company);
		mRadioGroup.setOnCheckedChangeListener(this);

		// Default only; the check() call below fires onCheckedChanged and replaces it with the
		// stored carrier.
		mType = FREE_CALL_TYPE_KTF;
		mResult = false;
		isShowing = false;

		mId = (EditText)findViewById(R.id.etxt_user_id);
		mId.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				// Returning true consumes Enter, so focus moves to the password field and no
				// newline is inserted.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					mPassword.requestFocus();
					ret = true;
				}

				return ret;
			}
			
		});
		mPassword = (EditText)findViewById(R.id.etxt_user_pw);
		mPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				// Enter in the password field submits exactly like the save button.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					saveProcess();
					ret = true;
				}

				return ret; 
			}
			
		});
		
		mSave = (ImageButton)findViewById(R.id.btn_save);
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProcess();
			}
			
		});

		mCancel = (ImageButton)findViewById(R.id.btn_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		// Fields are prefilled only after a successful lookup has saved the account.
		if(mPrefs.getPreferenceBooleanValue("login_sucess")) 
		{
			if(mPrefs.getPreferenceStringValue("user_id").length() > 0) {
				mId.setText(mPrefs.getPreferenceStringValue("user_id"));
			}
			
			if(mPrefs.getPreferenceStringValue("user_password").length() > 0) {
				mPassword.setText(mPrefs.getPreferenceStringValue("user_password"));
			}			
		}

		// Any stored value other than 0 selects the second button; a value that fails to parse
		// throws and is ignored, leaving the default.
		try {
			int carrier = Integer.parseInt(mPrefs.getPreferenceStringValue("carrier"));
			if(carrier == FREE_CALL_TYPE_KTF) {
				mRadioGroup.check(R.id.ktf);
			} else {
				mRadioGroup.check(R.id.skt);
			}
		} catch(Exception e) {}
	}

	/**
	 * Same dialog as the both-blank case in saveProcess, but confirming only clears the login flag
	 * and does not finish.
	 */
	private void checkIdPwd() {
		if(mId.getText().toString().trim().length() == 0 &&
		   mPassword.getText().toString().trim().length() == 0) {
			Resources res = mContext.getResources();
			AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
			msgDialog.setTitle(R.string.lookup_freecall);
			msgDialog.setMessage(res.getString(R.string.disable_freecall));
			msgDialog.setButton(res.getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mPrefs.setPreferenceBooleanValue("login_sucess", false);
				}
			});
			msgDialog.show();
		}
	}
	
	/**
	 * True only when the time text exactly matches one of the two zero-minute forms, ignoring
	 * case; "1분 21초" gives false, and null or empty gives false.
	 */
	private boolean isBilledCall(String aTime) {
		String bill_str1 = "0분 0초";
		String bill_str2 = "0분";
		
		if(aTime == null || aTime.length() == 0) {
			return false;			
		}

		if(aTime.equalsIgnoreCase(bill_str1) ||
		   aTime.equalsIgnoreCase(bill_str2)) {
			return true;
		} else {
			return false;			
		}
	}
	
	/**
	 * Korean locale keeps the text; Japanese swaps the unit words for kanji; any other
	 * locale_select value uses h/m/s, so "1분 21초" becomes "1m 21s". Empty or null input returns
	 * "".
	 */
	private String formatTimeString(String aTime) {
		String rs = "";
		
		if(aTime == null || aTime.length() == 0) {
			return rs;
		}
		
		rs = aTime;

		if(!mPrefs.getPreferenceStringValue("locale_select").equalsIgnoreCase("한국어")) {
			if(mPrefs.getPreferenceStringValue("locale_select").equalsIgnoreCase("日本語")) {
				rs = rs.replace("시간", "時間");
				rs = rs.replace("분", "分");
				rs = rs.replace("초", "秒");
			} else {
				rs = rs.replace("시간", "h");
				rs = rs.replace("분", "m");
				rs = rs.replace("초", "s");
			}
		}
		
		return rs;
	}
	
	/**
	 * Makes two requests that share one cookie store through localContext. The first posts the
	 * account so the login's session cookies land in the store. The second fetches the usage page
	 * with those cookies. Returns the page text, or null after logging a protocol or I/O error.
	 */
	private String postFreeCallInfoSKTAuth(String id, String pwd) {
		String url = "http%3A%2F%2Fm.tworld.co.kr%2Floginservlet.do%3FreturnURL%3Dhttp%253A%252F%252Fm.tworld.co.kr%253A80%252Fnormal.do%253FserviceId%253DS_BILL0070%2526returnURL%253D%252Fnormal.do%253FserviceId%253DS_BILL0070%2526viewId%253DV_CENT0261%2526menuId%253D22%2526APP_VER%253D2.0.0%2526OS_TYPE%253DI";
		String rt = "http%253A%252F%252Fm.tworld.co.kr%253A80%252Fnormal.do%253FserviceId%253DS_BILL0070%2526returnURL%253D%252Fnormal.do%253FserviceId%253DS_BILL0070%2526viewId%253DV_CENT0261%2526menuId%253D22%2526APP_VER%253D2.0.0%2526OS_TYPE%253DI";
		String server = "203.236.20.129";

		// The account goes in the body of a request over https, not in the address.
		String urlString = String.format("https://m.tworld.co.kr/loginssoservlet.do?SERVERIP=%s&URL=%s&returnURL=%s", 
										 server, url, rt);
		Log.d(THIS_FILE, "SKT FREE CALL INFO REQUEST");
		BasicCookieStore store = new BasicCookieStore();
		
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, store);		
		
		HttpClient httpclient = new HttpsClient(this);
		HttpPost httppost_auth = new HttpPost(urlString);

		try {
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			httppost_auth.setEntity(new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("ID", id), new BasicNameValuePair("PASSWORD", pwd)), "UTF-8"));
			// This response is ignored; only the cookies it sets matter for the next request.
			httpclient.execute(httppost_auth, localContext);
			
			urlString = "http://m.tworld.co.kr/normal.do?serviceId=S_BILL0070&viewId=V_CENT0261";
			HttpPost httppost = new HttpPost(urlString);
			
			HttpResponse response = httpclient.execute(httppost, localContext);

			// The reply is decoded as EUC-KR and its lines are joined without separators, so the
			// callers' indexOf searches run over one continuous string.
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "EUC-KR"));
			StringBuilder sb = new StringBuilder();

			String line;
			while((line = br.readLine()) != null) {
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
	 * Makes a single POST with the id and the two derived password strings, and uses no cookie
	 * context. Returns the EUC-KR page text, or null after logging a protocol or I/O error.
	 */
	private String postFreeCallInfoKTF(String id, String pwd1, String pwd2) {
		// The account goes in the body of a request over https, not in the address.
		String url = "https://cs.show.co.kr/external/TelTotalUseTimeForIPhone.action?cookGb=N&pw=%2A%2A%2A%2A%2A%2A";

		Log.d(THIS_FILE, "KTF FREE CALL INFO REQUEST");
		HttpClient httpclient = new HttpsClient(this);
		HttpPost httppost = new HttpPost(url);

		try {
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("id", id),
					new BasicNameValuePair("pwd1", pwd1), new BasicNameValuePair("pwd2", pwd2)), "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), "EUC-KR"));
			StringBuilder sb = new StringBuilder();

			String line;
			while((line = br.readLine()) != null) {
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
	 * Confirming finishes the activity only when mResult is true, so a failed lookup leaves the
	 * form open for another try.
	 */
	private void showMessage(String msg)
	{
		Resources res = getResources();

		AlertDialog msgDialog = new AlertDialog.Builder(this).create();
		msgDialog.setMessage(msg);
		msgDialog.setButton(res.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mResult) {
					finish();
				}
			}
		});
		msgDialog.show();
	}

	private String requestFreeCallInfoKTF(String id, String pwd) {
		String pwd1 = "";
		String pwd2 = "";

		// pwd1: decimal char codes of the password, pwd2: running lengths of pwd1
		int len = pwd.length();
		// Example: for password "ab", 'a' adds "97" to pwd1 and its length 2 to pwd2; 'b' makes
		// pwd1 "9798" and pwd2 "24".
		for(int i = 0; i < len; i++) {
			pwd1 += String.format("%d", (int)pwd.charAt(i));
			pwd2 += String.format("%d", pwd1.length());
		}

		// The default message covers a null or empty reply; each later branch replaces it.
		mMsg = mContext.getResources().getString(R.string.fail_to_connect_server);
		
		Log.d(THIS_FILE, "REQUEST FREE CALL INFO : START");
		
		String rs = postFreeCallInfoKTF(id, pwd1, pwd2);
		Log.d(THIS_FILE, "REQUEST FREE CALL INFO : END");
		Log.d(THIS_FILE, "RESULT : " + rs);
        if(rs == null || rs.length() == 0) {
            return mMsg;
        }
        
        // Known error phrases in the page are mapped to specific messages before any parsing.
        if(rs.indexOf("입력하신 id는 존재하지 않습니다.") >= 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_wrong_id);
            return mMsg;
        }
        
        if(rs.indexOf("제공된 정보가 정확하지 않아 로그인이 불가능합니다.") >= 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_wrong_pwd);
            return mMsg;        	
        }
        
        // <div id="te4">1분 21초</div>
        int index = rs.indexOf("<div id=\"te4\">");
        if(index < 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_to_get_freecall);
            return mMsg;        	
        }
        
        // Example: for a reply containing <div id="te4">1분 21초</div>, info starts at the tag, the
        // first closing div after it ends the value, and cutting off the tag length leaves "1분
        // 21초".
        String tag = "<div id=\"te4\">";
        String info = rs.substring(index, rs.length());
        index = info.indexOf("</div>");
        if(index < 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_to_get_freecall);
            return mMsg;        	
        }
        
        info = info.substring(tag.length(), index);
        Log.d(THIS_FILE, "FREE CALL=" + info);
        
        // The billing flag is computed before formatTimeString, because isBilledCall matches the
        // Korean unit words.
        boolean bill = isBilledCall(info);
		mPrefs.setPreferenceBooleanValue("is_bill", bill);

		info = formatTimeString(info);

        mMsg = mContext.getResources().getString(R.string.remain_freecall) + info;
		mPrefs.setPreferenceStringValue("remain_free_call", info);
		mPrefs.setPreferenceBooleanValue("login_sucess", true);
		mPrefs.setPreferenceStringValue("user_id", id);
		// The plain password is saved, not the derived pwd1/pwd2 forms.
		mPrefs.setPreferenceStringValue("user_password", pwd);

        // Set last, after every preference write, so showMessage closes the activity only on a
        // fully stored result.
        mResult = true;        
        return mMsg;
    }

	private String requestFreeCallInfoSKT(String id, String pwd) {
		// The default message covers a null or empty reply; each later branch replaces it.
		mMsg = mContext.getResources().getString(R.string.fail_to_connect_server);

		Log.d(THIS_FILE, "REQUEST FREE CALL INFO : START");
		
		String rs = postFreeCallInfoSKTAuth(id, pwd);
		Log.d(THIS_FILE, "REQUEST FREE CALL INFO : END");
		Log.d(THIS_FILE, "RESULT : " + rs);
        
		if(rs == null || rs.length() == 0) {
			return mMsg;
		}

        // A daily login-limit notice in the page gets its own message.
        if(rs.indexOf("1일 로그인 허용 횟수를 초과하셔서") > 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_to_skt_tworld);
            return mMsg;
        }
        
        // If the returned page lacks the usage view's id, the login is treated as a wrong
        // password.
        if(rs.indexOf("V_CENT0261") < 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_wrong_pwd);
            return mMsg;        	
        }
        
        // <h6>국내음성통화</h6>
        int index = rs.indexOf("<h6>국내음성");
        if(index < 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_to_get_freecall);
            return mMsg;        	
        }
        
        String tag = ">잔여량";
        String info = rs.substring(index, rs.length());
        index = info.indexOf(tag);
        if(index < 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_to_get_freecall);
            return mMsg;
        }
        info = info.substring(index, info.length());
        index = info.indexOf("<");
        if(index < 0) {
        	mMsg = mContext.getResources().getString(R.string.fail_to_get_freecall);
            return mMsg;        	
        }
        
        // Example: if the section holds ">잔여량30분</td>", info starts at the label, index points at
        // "</td>", and the result is "30분".
        info = info.substring(tag.length(), index);
        Log.d(THIS_FILE, "FREE CALL=" + info);

        // Computed on the raw Korean text for the same reason as in the other request method.
        boolean bill = isBilledCall(info);
		mPrefs.setPreferenceBooleanValue("is_bill", bill);
		
		info = formatTimeString(info);
		
        mMsg = mContext.getResources().getString(R.string.remain_freecall) + info;
		mPrefs.setPreferenceStringValue("remain_free_call", info);
		mPrefs.setPreferenceBooleanValue("login_sucess", true);
		mPrefs.setPreferenceStringValue("user_id", id);
		mPrefs.setPreferenceStringValue("user_password", pwd);

        mResult = true;
        return mMsg;    
    }

	/**
	 * Runs on the main thread. The progress dialog is dismissed even while paused, but the message
	 * is dropped then, although prefs and mResult are already updated.
	 */
	final Runnable mResults = new Runnable() {
		public void run() {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			if(!isShowing) {
				return;
			}
			
			// If neither request method ran, mMsg keeps the empty value from saveProcess and the
			// activity just finishes.
			if(mMsg.length() > 0) {
				showMessage(mMsg);
			} else {
				finish();
			}
		}
	};

	/**
	 * Validates input, then either shows a dialog or starts the background lookup; results come
	 * back only through mResults.
	 */
	private void saveProcess() {

		mId = (EditText)findViewById(R.id.etxt_user_id);
		mPassword = (EditText)findViewById(R.id.etxt_user_pw);

		mUserID = mId.getText().toString().trim();
		mUserPassword = mPassword.getText().toString().trim();

		// Reset before each attempt so an earlier result cannot leak into this one.
		mMsg = "";
		mResult = false;

		// Both fields blank turns the feature off: confirming clears the saved account and login
		// flag and closes the activity.
		if(mUserID.length() == 0 && mUserPassword.length() == 0) {
			Resources res = mContext.getResources();
			AlertDialog msgDialog =
			new AlertDialog.Builder(mContext).create();
			msgDialog.setTitle(R.string.lookup_freecall);
			msgDialog.setMessage(res.getString(R.string.disable_freecall));
			msgDialog.setButton(res.getString(R.string.confirm), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mPrefs.setPreferenceStringValue("user_id", "");
					mPrefs.setPreferenceStringValue("user_password", "");
					mPrefs.setPreferenceBooleanValue("login_sucess", false);
					finish();
				}
			});
			msgDialog.show();
		} else if(mUserID.length() == 0 && mUserPassword.length() > 0) {
			Resources res = this.getResources();
			AlertDialog msgDialog =
			new AlertDialog.Builder(this).create();
			msgDialog.setMessage(res.getString(R.string.reg_input_user_id));
			msgDialog.setButton(res.getString(R.string.confirm), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			msgDialog.show();
		} else if (mUserID.length() > 0 && mUserPassword.length() == 0) {
			Resources res = this.getResources();
			AlertDialog msgDialog =
			new AlertDialog.Builder(this).create();
			msgDialog.setMessage(res.getString(R.string.reg_input_user_password));
			msgDialog.setButton(res.getString(R.string.confirm), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			msgDialog.show();
		} else {
			// The carrier is saved before the request, whether or not the lookup succeeds.
			if(mType == FREE_CALL_TYPE_KTF) {
				mPrefs.setPreferenceStringValue("carrier", "0");
				Log.d(THIS_FILE, "CARRIER TYPE: KTF");
			} else {
				mPrefs.setPreferenceStringValue("carrier", "1");
				Log.d(THIS_FILE, "CARRIER TYPE: SKT");
			}

			// Hides the keyboard so it does not cover the progress dialog.
			mImm.hideSoftInputFromWindow(mId.getWindowToken(), 0);
			mImm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);

			Resources res = mContext.getResources();
			String title = res.getString(R.string.lookup_freecall);
			String description = res.getString(R.string.lookup_freecall_desc);
			mProgressDialog = ProgressDialog.show(this, title, description, false);

			// Network work runs off the main thread; mResults is posted afterwards on every path,
			// success or failure.
			Thread t = new Thread() {
				public void run() {
					if(mType == FREE_CALL_TYPE_KTF) {
						requestFreeCallInfoKTF(mUserID, mUserPassword);
					} else if(mType == FREE_CALL_TYPE_SKT) {
						requestFreeCallInfoSKT(mUserID, mUserPassword);
					}
					handler.post(mResults);
				}
			};
			t.start();
		}
	}

	/**
	 * Also fires when onCreate calls check(), keeping mType in step with the stored carrier;
	 * unknown ids leave it unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
		case R.id.ktf:
			mType = FREE_CALL_TYPE_KTF;
			break;
		case R.id.skt:
			mType = FREE_CALL_TYPE_SKT;
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the window in which mResults may show its message dialog.
	 */
	protected void onResume() {
		isShowing = true;
		super.onResume();
	}

	/**
	 * Closes that window, so a lookup that ends while paused shows no dialog.
	 */
	protected void onPause() {
		isShowing = false;
		super.onPause();
	}
}
