/*
 * Drives the Dialer activity and checks the number it hands to an ACTION_CALL intent or an SMS
 * view intent. The activity starts with a LastCountryCode extra, and most tests then type or set
 * digits and press the dial key. The expected numbers show the completion rules. A leading plus or
 * a bare number is preceded by the prefix 00766 and the country code. A number with a leading zero
 * loses the zero and is given code 82. When roaming, the access number and a comma come first.
 * Other tests cover the permission-guarded dial broadcast, the country picker round trip, the
 * free-call row, and the contact and SMS keys.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.GcallMain;
import com.zentetro.R;
import com.zentetro.stubs.Phone;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DialerTest extends AppTest {

	/**
	 * The country name and gmt extras are sent empty. Before returning, the helper calls
	 * Phone.waitFor with the condition that the load_country_list preference is true.
	 */
	private Dialer open(String code) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dialer.class)
				.putExtra("LastCountryCode", code).putExtra("LastCountryName", "").putExtra("LastCountryGmt", "");
		Dialer dialer = Robolectric.buildActivity(Dialer.class, intent).setup().get();
		Phone.waitFor(() -> prefs.getPreferenceBooleanValue("load_country_list"));
		return dialer;
	}

	private static void press(Activity a, int... ids) {
		for (int id : ids) a.findViewById(id).performClick();
	}

	/**
	 * Takes the next started activity, asserts it is a call, and returns the URI part after the
	 * scheme, which is the dialed number.
	 */
	private static String called(Activity a) {
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void typedDigitsAreCalledThroughThePrefixAndTheCountryCode() throws Exception {
		Dialer dialer = open("1");
		press(dialer, R.id.dial_2, R.id.dial_1, R.id.dial_2, R.id.dial_5, R.id.dial_5, R.id.dial_5, R.id.dial_0, R.id.dial_1,
				R.id.dial_9, R.id.dial_9, R.id.dial_star, R.id.dial_delete, R.id.dial_dial);
		// The star is typed and then removed by delete, leaving 2125550199, which is called as
		// 00766, then code 1, then those digits.
		assertEquals("00766121255501 99".replace(" ", ""), called(dialer));
		// the typed number is kept for the next visit
		dialer.onPause();
		assertEquals("2125550199", prefs.getPreferenceStringValue("save_phone_number"));
	}

	@Test
	public void localAndEmptyNumbers() throws Exception {
		Dialer dialer = open("1");
		((TextView) dialer.findViewById(R.id.digitsText)).setText("010-5550-1111");
		press(dialer, R.id.dial_dial);
		// Dashes are stripped and the leading 0 dropped, and code 82 is used although the dialer
		// opened with code 1.
		assertEquals("0076682105550" + "1111", called(dialer));

		((TextView) dialer.findViewById(R.id.digitsText)).setText("");
		press(dialer, R.id.dial_dial);
		// An empty field starts no call and shows the wrong-number dialog instead.
		assertNull(shadowOf(dialer).getNextStartedActivity());
		assertEquals(dialer.getString(R.string.wrong_phone_number), lastMessage());
	}

	@Test
	public void roamingCallsGoThroughTheAccessNumber() throws Exception {
		prefs.setPreferenceBooleanValue("is_roaming", true);
		Phone.setNetworkCountry("us");
		// The roaming list is a static map, so it is replaced outright to hold only the us entry.
		GcallMain.mRoamingList = new HashMap<String, String>();
		GcallMain.mRoamingList.put("us", "12135550100");
		Dialer dialer = open("86");
		((TextView) dialer.findViewById(R.id.digitsText)).setText("13800138000");
		press(dialer, R.id.dial_dial);
		// The access number, a comma, then country code 86 and the typed digits.
		assertEquals("12135550100,8613800138000", called(dialer));

		// a chosen access number wins over the list
		prefs.setPreferenceStringValue("connect_number", "12135550101");
		press(dialer, R.id.dial_dial);
		assertEquals("12135550101,8613800138000", called(dialer));

		prefs.setPreferenceStringValue("connect_number", "");
		Phone.setNetworkCountry("fr");
		press(dialer, R.id.dial_dial);
		// fr has no entry in the map and no chosen access number, so no call is placed and the
		// dialog asks for one.
		assertNull(shadowOf(dialer).getNextStartedActivity());
		assertEquals(dialer.getString(R.string.need_connect_number), lastMessage());
	}

	@Test
	public void aDialBroadcastCallsItsNumber() throws Exception {
		Dialer dialer = open("1");
		Intent dial = new Intent("com.zentetro.DIAL").putExtra("dial", "DIAL").putExtra("call_number", "+8613800138000");
		// another app, which lacks the permission, places no call
		Phone.otherApp().sendBroadcast(dial);
		idle();
		// The broadcast from the other app places no call.
		assertNull(shadowOf(dialer).getNextStartedActivity());
		RuntimeEnvironment.getApplication().sendBroadcast(dial, GcallMain.PERMISSION_GCALL_COMMAND);
		idle();
		assertEquals("+8613800138000", ((TextView) dialer.findViewById(R.id.digitsText)).getText().toString());
		// The leading plus is replaced by the prefix, giving 00766 followed by 8613800138000.
		assertEquals("007668613800138000", called(dialer));
	}

	@Test
	public void aCountryPickedInCountryListIsShownAndKept() throws Exception {
		prefs.setPreferenceStringValue("locale_select", "English");
		// An empty code means no country is chosen yet, so the result from the picker decides the
		// code.
		Dialer dialer = open("");
		press(dialer, R.id.lay_select_country);
		Intent pick = shadowOf(dialer).getNextStartedActivity();
		assertEquals(CountryList.class.getName(), pick.getComponent().getClassName());

		// The real picker is built from the intent the dialer started, so the extras it receives
		// are exercised too.
		CountryList list = Robolectric.buildActivity(CountryList.class, pick).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.country_list_view);
		// free-call list in English: C China (header 0, row 1)
		shadowOf(rows).performItemClick(1);
		// Feeds the picker's own result Intent back, as the system would on return.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());

		assertEquals("China", ((TextView) dialer.findViewById(R.id.txt_country)).getText().toString());
		assertEquals(R.drawable.flag_china, shadowOf(((android.widget.ImageView) dialer.findViewById(R.id.select_country)).getDrawable()).getCreatedFromResId());
		assertEquals("86", prefs.getPreferenceStringValue("last_country_code"));
		assertEquals("China", prefs.getPreferenceStringValue("last_country_name"));
		assertEquals("+0800", prefs.getPreferenceStringValue("last_country_gmt"));
		((TextView) dialer.findViewById(R.id.digitsText)).setText("13800138000");
		press(dialer, R.id.dial_dial);
		// The newly picked code 86 now goes between the prefix and the number.
		assertEquals("007668613800138000", called(dialer));
	}

	@Test
	public void theFreeCallRowShowsTheTimeLeftAndOpensTheLookup() throws Exception {
		Dialer dialer = open("1");
		TextView remain = (TextView) dialer.findViewById(R.id.txt_remain_freecall);
		// Before any login the row shows the lookup description.
		assertEquals(dialer.getString(R.string.lookup_freecall_desc), remain.getText().toString());
		prefs.setPreferenceBooleanValue("login_sucess", true);
		prefs.setPreferenceStringValue("remain_free_call", "35m 20s");
		// The row is refreshed on resume, so the preferences set above take effect only after this
		// call.
		dialer.onResume();
		assertEquals("35m 20s", remain.getText().toString());
		press(dialer, R.id.layout_freecall_info);
		assertEquals(FreeCallInfo.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contactAndSmsKeys() throws Exception {
		Dialer dialer = open("1");
		press(dialer, R.id.dial_contact);
		Intent pick = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Contacts.class.getName(), pick.getComponent().getClassName());
		// SelectType 0 asks Contacts for a number to dial rather than a favorite.
		assertEquals(0, pick.getIntExtra("SelectType", -1));
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PhoneNumber", "+12125550100"));
		assertEquals("+12125550100", ((TextView) dialer.findViewById(R.id.digitsText)).getText().toString());

		press(dialer, R.id.dial_sms);
		Intent sms = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS address is completed the same way as a call: the prefix replaces the plus.
		assertEquals("0076612125550100", sms.getStringExtra("address"));
		// a bare or local number is completed as a call would be
		((TextView) dialer.findViewById(R.id.digitsText)).setText("2125550100");
		press(dialer, R.id.dial_sms);
		assertEquals("0076612125550100", shadowOf(dialer).getNextStartedActivity().getStringExtra("address"));
		((TextView) dialer.findViewById(R.id.digitsText)).setText("01055501111");
		press(dialer, R.id.dial_sms);
		// The leading 0 is dropped and 82 inserted, as for a call.
		assertEquals("00766821055501111", shadowOf(dialer).getNextStartedActivity().getStringExtra("address"));
	}
}
