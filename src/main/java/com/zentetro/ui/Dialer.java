/*
 * The dial string is built in placeCall. completeNumber turns the typed digits into a full number
 * without its plus, and that number goes after the service prefix, or after the roaming access
 * number and a comma, into an ACTION_CALL intent. The pad, the contact picker and the dial
 * broadcast all feed the same digits field, whose text is saved in onPause and restored in
 * onCreate. The country chosen in CountryList sets mCountryCode, which completeNumber puts before
 * bare numbers, and a worker thread loads the country list on first start.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetro.GcallMain;
import com.zentetro.GlobalConst;
import com.zentetro.R;
import com.zentetro.utils.AppPrefs;
import com.zentetro.utils.ContactHelper;
import com.zentetro.utils.Log;
import com.zentetro.widgets.DialPad;
import com.zentetro.widgets.SbImageButton;

/**
 * The dialer tab: a number typed on the pad, or handed over by a com.zentetro.DIAL broadcast, is
 * called through the service prefix, or through the access number while roaming, to the country
 * picked in CountryList.
 */
public class Dialer extends Activity implements DialPad.OnDialKeyListener {
	private static final String THIS_FILE = "GCALL-DIALER";

	/**
	 * Request codes that onActivityResult uses to tell the contact picker from the country picker.
	 */
	private static final int PICK_CONTACT = 1;
	private static final int PICK_COUNTRY = 2;

	/**
	 * Indexed by the pad's dial value: 0 to 9 are digits, 10 is * and 11 is #.
	 */
	private static final char[] DIAL_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };

	private AppPrefs mPrefs;
	private TextView mDigits;
	private ImageView mCountryFlag;
	private TextView mCountryName;
	private TextView mCountryTime;
	private TextView mRemainFreeCall;
	/**
	 * Empty when no country was passed in, and completeNumber then adds only the plus.
	 */
	private String mCountryCode;

	private BroadcastReceiver mDialReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String number = intent.getStringExtra(GcallMain.EXTRA_CALL_NUMBER);
			// Acts only on intents whose "dial" extra is "DIAL" and that carry a number; the
			// number replaces the digits and is called at once.
			if ("DIAL".equals(intent.getStringExtra("dial")) && number != null) {
				mDigits.setText(number);
				placeCall();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_activity);
		mPrefs = new AppPrefs(this);

		mDigits = (TextView) findViewById(R.id.digitsText);
		mCountryFlag = (ImageView) findViewById(R.id.select_country);
		mCountryName = (TextView) findViewById(R.id.txt_country);
		mCountryTime = (TextView) findViewById(R.id.txt_country_time);
		mRemainFreeCall = (TextView) findViewById(R.id.txt_remain_freecall);
		findViewById(R.id.progress_lookup).setVisibility(View.GONE);

		setKeyLabels();
		((DialPad) findViewById(R.id.dialPad)).setOnDialKeyListener(this);

		findViewById(R.id.dial_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String digits = mDigits.getText().toString();
				// Removes one character; an empty field is left as is.
				if (digits.length() > 0) {
					mDigits.setText(digits.substring(0, digits.length() - 1));
				}
			}
		});
		findViewById(R.id.lay_select_country).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Dialer.this, CountryList.class), PICK_COUNTRY);
			}
		});
		findViewById(R.id.layout_freecall_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Dialer.this, FreeCallInfo.class));
			}
		});

		Intent intent = getIntent();
		// The flag argument is null, so the layout's flag picture stays until a country is picked.
		showCountry(intent.getStringExtra("LastCountryCode"), intent.getStringExtra("LastCountryName"),
				intent.getStringExtra("LastCountryGmt"), null);
		mDigits.setText(mPrefs.getPreferenceStringValue("save_phone_number"));

		// The flag is set at the end of loadCountryInfo, so later starts skip the load once one
		// load has finished.
		if (!mPrefs.getPreferenceBooleanValue("load_country_list")) {
			new Thread() {
				public void run() {
					loadCountryInfo();
				}
			}.start();
		}
	}

	/** Each key of the pad shows its word, on its normal and pressed pictures. */
	private void setKeyLabels() {
		int[][] keys = {
				{ R.id.dial_0, R.string.dial_0, R.drawable.btn_dial_0_normal, R.drawable.btn_dial_0_pressed },
				{ R.id.dial_1, R.string.dial_1, R.drawable.btn_dial_1_normal, R.drawable.btn_dial_1_pressed },
				{ R.id.dial_2, R.string.dial_2, R.drawable.btn_dial_2_normal, R.drawable.btn_dial_2_pressed },
				{ R.id.dial_3, R.string.dial_3, R.drawable.btn_dial_3_normal, R.drawable.btn_dial_3_pressed },
				{ R.id.dial_4, R.string.dial_4, R.drawable.btn_dial_4_normal, R.drawable.btn_dial_4_pressed },
				{ R.id.dial_5, R.string.dial_5, R.drawable.btn_dial_5_normal, R.drawable.btn_dial_5_pressed },
				{ R.id.dial_6, R.string.dial_6, R.drawable.btn_dial_6_normal, R.drawable.btn_dial_6_pressed },
				{ R.id.dial_7, R.string.dial_7, R.drawable.btn_dial_7_normal, R.drawable.btn_dial_7_pressed },
				{ R.id.dial_8, R.string.dial_8, R.drawable.btn_dial_8_normal, R.drawable.btn_dial_8_pressed },
				{ R.id.dial_9, R.string.dial_9, R.drawable.btn_dial_9_normal, R.drawable.btn_dial_9_pressed },
				{ R.id.dial_star, R.string.dial_star, R.drawable.btn_dial_star_normal, R.drawable.btn_dial_star_pressed },
				{ R.id.dial_pound, R.string.dial_pound, R.drawable.btn_dial_pound_normal, R.drawable.btn_dial_pound_pressed },
				{ R.id.dial_dial, R.string.make_call, R.drawable.btn_dial_normal, R.drawable.btn_dial_pressed },
				{ R.id.dial_sms, R.string.dial_msg_1, R.drawable.btn_dial_sms_normal, R.drawable.btn_dial_sms_pressed },
				{ R.id.dial_contact, R.string.tab_contacts, R.drawable.btn_dial_contacts_normal, R.drawable.btn_dial_contacts_pressed },
				{ R.id.dial_delete, R.string.delete, R.drawable.btn_dial_delete_normal, R.drawable.btn_dial_delete_pressed } };
		// Each row holds the view id, the label, and the normal and pressed pictures; the normal
		// picture is passed again as the last image.
		for (int[] key : keys) {
			((SbImageButton) findViewById(key[0])).setState(getString(key[1]),
					SbImageButton.LABEL_GRAVITY_CENTER, key[2], key[3], key[2]);
		}
	}

	/** Loads the toll country list once, as ApplyLocale does, and keeps its serial. */
	private void loadCountryInfo() {
		// Runs on the worker thread started in onCreate; the toll loader may download, so it must
		// stay off the main thread.
		CountryContainer.setCountryUrl(mPrefs.getPreferenceStringValue("url_country_info"));
		boolean save_list = mPrefs.getPreferenceBooleanValue("save_country_list");
		if (CountryContainer.getAllCountry(this, mPrefs.getPreferenceStringValue("locale_select"), save_list) == null) {
			Log.d(THIS_FILE, "FAIL TO LOAD COUNTRY CODE");
		}
		// Once a serial is known, it is stored and save_country_list is turned off, so later loads
		// skip the download and use the saved or bundled copy.
		if (CountryContainer.mCountrySerial != null) {
			mPrefs.setPreferenceStringValue("free_country_serial", CountryContainer.mCountrySerial);
			mPrefs.setPreferenceBooleanValue("save_country_list", false);
		}
		mPrefs.setPreferenceBooleanValue("load_country_list", true);
	}

	private void showCountry(String code, String name, String gmt, String flag) {
		mCountryCode = (code == null) ? "" : code;
		mCountryName.setText(name);
		// A throwaway CountryItem is built only to reach getGmtTime; a null zone shows empty text.
		mCountryTime.setText((gmt == null) ? "" : new CountryItem("", "", "", gmt, "", 0, 0, "").getGmtTime(gmt));
		if (flag != null) {
			mCountryFlag.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));
		}
	}

	public void onTrigger(int keyCode, int dialValue) {
		// Values outside the DIAL_CHARS range are not digits and fall through to the key codes of
		// the other buttons.
		if (dialValue >= 0 && dialValue < DIAL_CHARS.length) {
			mDigits.setText(mDigits.getText().toString() + DIAL_CHARS[dialValue]);
		} else if (keyCode == GlobalConst.USER_KEY_CODE_CONTACT) {
			Intent intent = new Intent(this, Contacts.class);
			intent.putExtra("SelectType", 0);
			startActivityForResult(intent, PICK_CONTACT);
		} else if (keyCode == GlobalConst.USER_KEY_CODE_DIAL) {
			placeCall();
		} else if (keyCode == GlobalConst.USER_KEY_CODE_SMS) {
			sendSms(mDigits.getText().toString());
		}
	}

	/** Network country, unless a roaming country is fixed in the settings. */
	private String getMyPhoneCountry() {
		// getNetworkCountryIso gives the ISO code of the network the phone is on, which is the
		// roaming-list key.
		String country = mPrefs.getPreferenceStringValue("roaming_select");
		if (country == null || country.length() == 0) {
			country = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkCountryIso();
		}
		return country;
	}

	private void placeCall() {
		// stripSeparators keeps only dialable characters and the plus, so input made only of
		// separators counts as empty.
		String number = PhoneNumberUtils.stripSeparators(mDigits.getText().toString());
		if (number.length() == 0) {
			showMessage(R.string.wrong_phone_number);
			return;
		}
		number = completeNumber(number);

		String dial;
		if (!mPrefs.getPreferenceBooleanValue("is_roaming")) {
			// For example, with code "1" and digits "5551234", completeNumber gives "15551234" and
			// the call goes to GCALL_PREFIX followed by it.
			dial = GlobalConst.GCALL_PREFIX + number;
		} else {
			String access = mPrefs.getPreferenceStringValue("connect_number");
			// A fixed access number in the settings wins; the roaming list is used only when that
			// setting is empty.
			if ((access == null || access.length() == 0) && GcallMain.mRoamingList != null) {
				access = GcallMain.mRoamingList.get(getMyPhoneCountry());
			}
			if (access == null || access.length() == 0) {
				showMessage(R.string.need_connect_number);
				return;
			}
			// The comma is the dial pause, so the phone connects to the access number before
			// sending the rest.
			dial = access + "," + number;
		}
		Log.d(THIS_FILE, "CALL : " + dial);
		try {
			// When no app handles the call intent, the failure message is shown.
			startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial, null)));
		} catch (ActivityNotFoundException e) {
			showMessage(R.string.fail_to_make_call);
		}
	}

	/** The number in full, without its "+": the picked country's code before a bare number. */
	private String completeNumber(String number) {
		// A number with a leading + or 0 is completed by fullNumber; any other number is taken as
		// one inside the picked country.
		if (number.startsWith("+") || number.startsWith("0")) {
			number = ContactHelper.fullNumber(number, false);
		} else {
			number = "+" + mCountryCode + number;
		}
		// The result has no plus, and both callers put the prefix or access number directly before
		// it.
		return number.startsWith("+") ? number.substring(1) : number;
	}

	private void sendSms(String phone_number) {
		String toCall = PhoneNumberUtils.stripSeparators(phone_number);
		if (toCall.length() == 0) {
			showMessage(R.string.send_sms_warning);
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		// Messages go to the prefixed number a call would use outside roaming, even while roaming.
		sendIntent.putExtra("address", GlobalConst.GCALL_PREFIX + completeNumber(toCall));
		sendIntent.setType("vnd.android-dir/mms-sms");
		// Without a messaging app, the request is dropped with no message.
		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void showMessage(int resId) {
		new AlertDialog.Builder(this).setMessage(resId).setPositiveButton(R.string.confirm, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) return;
		if (requestCode == PICK_CONTACT) {
			mDigits.setText(data.getStringExtra("PhoneNumber"));
		} else if (requestCode == PICK_COUNTRY) {
			showCountry(data.getStringExtra("COUNTRY_CODE"), data.getStringExtra("COUNTRY_NAME"),
					data.getStringExtra("COUNTRY_GMT"), data.getStringExtra("COUNTRY_FLAG"));
			// The picker's own time text replaces the one showCountry just computed.
			mCountryTime.setText(data.getStringExtra("COUNTRY_TIME"));
			// mCountryCode is saved rather than the raw extra, so a missing code is stored as
			// empty text.
			mPrefs.setPreferenceStringValue("last_country_code", mCountryCode);
			mPrefs.setPreferenceStringValue("last_country_name", data.getStringExtra("COUNTRY_NAME"));
			mPrefs.setPreferenceStringValue("last_country_gmt", data.getStringExtra("COUNTRY_GMT"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered with PERMISSION_GCALL_COMMAND, so only senders holding it reach the receiver,
		// and only while this activity is in front.
		registerReceiver(mDialReceiver, new IntentFilter("com.zentetro.DIAL"), GcallMain.PERMISSION_GCALL_COMMAND, null);
		if (mPrefs.getPreferenceBooleanValue("login_sucess")) {
			mRemainFreeCall.setText(mPrefs.getPreferenceStringValue("remain_free_call"));
		} else {
			mRemainFreeCall.setText(R.string.lookup_freecall_desc);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the restore in onCreate, so the typed number survives leaving the tab.
		mPrefs.setPreferenceStringValue("save_phone_number", mDigits.getText().toString());
		// Must match the register in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(mDialReceiver);
		super.onPause();
	}
}
