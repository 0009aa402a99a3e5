/*
 * Tests the Setting preference screen. open() stores English as the locale and a balance URL
 * before building the activity. pref() and click() reach preferences by key, choose() picks an
 * entry in the latest list dialog, and awaitDialog() waits for a dialog shown after background
 * work. The tests cover entering the phone number, changing the language through ApplyLocale, the
 * roaming country, the balance, access numbers, how billing routes to the payment page or the
 * purchase screen, and the web pages with their URLs and titles.
 */
package com.zentetro.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.GcallMain;
import com.zentetro.R;
import com.zentetro.stubs.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTest {

	private Setting setting;

	private Setting open() {
		prefs.setPreferenceStringValue("locale_select", "English");
		prefs.setPreferenceStringValue("url_balance", "https://api.example/req_balance_cn.php");
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		return setting;
	}

	private Preference pref(String key) {
		return setting.getPreferenceScreen().findPreference(key);
	}

	private void click(String key) {
		// Clicks the preference as the screen would, which opens its dialog or runs its click
		// handling.
		pref(key).performClick(setting.getPreferenceScreen());
	}

	/** Picks an entry of a list preference's dialog; the phone then closes the dialog. */
	private static void choose(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		// The shadow's item click does not close the dialog, so it is dismissed here, and idle()
		// lets the posted work that follows run before the assertions.
		dialog.dismiss();
		idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static AlertDialog awaitDialog() throws Exception {
		// Without the reset, a dialog from an earlier click would satisfy the wait at once and the
		// test would read the wrong message.
		ShadowAlertDialog.reset();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void thePhoneNumberDialogStoresTheNumber() {
		open();
		assertEquals(setting.getString(R.string.need_auth_number), pref("my_phone_number").getSummary().toString());
		click("my_phone_number");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("01055501234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Saving with the positive button stores the number both as the user's number and as the
		// auth number, and it becomes the preference's summary.
		assertEquals("01055501234", prefs.getPreferenceStringValue("user_phone_number"));
		assertEquals("01055501234", prefs.getPreferenceStringValue("user_auth_number"));
		assertEquals("01055501234", pref("my_phone_number").getSummary().toString());
	}

	@Test
	public void choosingALanguageStartsApplyLocale() throws Exception {
		// Starting from 한국어 makes entry 1, English, a real change that starts ApplyLocale with
		// that name.
		prefs.setPreferenceStringValue("locale_select", "한국어");
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		click("locale_select");
		choose(1);
		Intent apply = shadowOf(setting).getNextStartedActivity();
		assertEquals(ApplyLocale.class.getName(), apply.getComponent().getClassName());
		assertEquals("English", apply.getStringExtra("LOCALE_NAME"));

		// The flag is set so ApplyLocale reloads the country list. Afterwards the flag is cleared,
		// the server's serial is stored, and a +81 number resolves to Japan by its English name.
		prefs.setPreferenceBooleanValue("load_country_list", true);
		ApplyLocale applied = Robolectric.buildActivity(ApplyLocale.class, apply).setup().get();
		Phone.waitFor(applied::isFinishing);
		assertEquals("English", prefs.getPreferenceStringValue("locale_select"));
		assertEquals(false, prefs.getPreferenceBooleanValue("load_country_list"));
		assertEquals("201210020001", prefs.getPreferenceStringValue("free_country_serial"));
		assertEquals("Japan", CountryContainer.getCountryItem("+81312345678", "English").getName());

		// another language relabels the main screen's tabs when it comes back
		ActivityController<GcallMain> main = Robolectric.buildActivity(GcallMain.class).setup().pause();
		applied = Robolectric.buildActivity(ApplyLocale.class, new Intent(apply).putExtra("LOCALE_NAME", "日本語")).setup().get();
		Phone.waitFor(applied::isFinishing);
		main.resume();
		TabWidget tabs = main.get().getTabHost().getTabWidget();
		assertEquals("ダイヤル", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
	}

	@Test
	public void theRoamingCountrySummaryFollowsTheChoice() {
		open();
		click("roaming_select");
		choose(4);
		// Entry 4 stores the code "jp", and the summary shows the matching country string.
		assertEquals("jp", prefs.getPreferenceStringValue("roaming_select"));
		assertEquals(setting.getString(R.string.JAPAN), pref("roaming_select").getSummary().toString());
	}

	@Test
	public void theBalanceOfAKnownCallerAndOfAnUnknownOne() throws Exception {
		open();
		prefs.setPreferenceStringValue("user_phone_number", "01055505678");
		click("my_balance");
		// A known caller gets a message with the balance, and an unknown one gets the failure
		// message.
		assertEquals("잔액은 $25입니다.", message(awaitDialog()));

		prefs.setPreferenceStringValue("user_phone_number", "01000000000");
		click("my_balance");
		assertEquals("조회 실패", message(awaitDialog()));
	}

	@Test
	public void theAccessNumbersOfTheCountryAreListedAndThePickedOneStored() throws Exception {
		open();
		prefs.setPreferenceStringValue("roaming_select", "jp");
		click("get_number_select");
		AlertDialog list = awaitDialog();
		// For "jp" the dialog lists three access numbers, and the one clicked is stored as
		// connect_number.
		assertEquals(3, list.getListView().getAdapter().getCount());
		assertEquals("81355500101", list.getListView().getAdapter().getItem(1));
		shadowOf(list).clickOnItem(1);
		assertEquals("81355500101", prefs.getPreferenceStringValue("connect_number"));
	}

	@Test
	public void chargingWarnsWithoutANumberThenOpensThePaymentPageOrThePurchaseScreen() {
		open();
		click("billing_select");
		// With no stored number, billing only shows the warning and starts no activity.
		assertEquals(setting.getString(R.string.need_auth_number_desc), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(null, shadowOf(setting).getNextStartedActivity());

		prefs.setPreferenceStringValue("user_phone_number", "01055501234");
		prefs.setPreferenceStringValue("user_udid", "356938035643809");
		click("billing_select");
		Intent web = shadowOf(setting).getNextStartedActivity();
		assertEquals(WebClient.class.getName(), web.getComponent().getClassName());
		// On the home network, the payment page URL carries the caller number, the device ID and
		// bill=0.
		assertTrue(web.getStringExtra("url").endsWith("/mcash/payment.php?cid=01055501234&udid=356938035643809&bill=0"));

		// roaming with a foreign SIM: bill code 3
		Phone.setNetworkCountry("us");
		shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		// With both the network and the SIM in "us", billing opens the purchase screen instead of
		// the web page. In this test environment that screen reports billing as not supported and
		// keeps its buy button disabled.
		click("billing_select");
		Intent purchase = shadowOf(setting).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
		PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
		assertEquals(store.getString(R.string.billing_not_supported_message), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(false, store.findViewById(R.id.buy_button).isEnabled());
	}

	@Test
	public void eachWebPageOpensWebClientWithItsUrlAndTitle() {
		open();
		prefs.setPreferenceStringValue("user_phone_number", "01055501234");
		// Each row holds a preference key, the URL expected, and the title expected. Only the Q&A
		// page adds the caller number as cid.
		String[][] pages = {
				{ "gcall_notice", "http://app.callservice.example/xe/index.php?mid=gcall_notice&m=1", "Notice" },
				{ "gcall_qna", "http://app.callservice.example/xe/index.php?mid=gcall_qna&m=1&cid=01055501234", "Q&A" },
				{ "gcall_faq", "http://app.callservice.example/xe/index.php?mid=gcall_faq&m=1", "FAQ" },
				{ "gcall_help", "http://app.callservice.example/xe/index.php?mid=gcall_howto", "How to use" },
				{ "gcall_info", "http://app.callservice.example/xe/index.php?mid=gcall_info", "Service info" },
				{ "gcall_rate", "http://app.callservice.example/get_country_rate.php", "Rates" },
				{ "gcall_agreement", "http://app.callservice.example/gcall_terms.php", "Terms" } };
		for (String[] page : pages) {
			click(page[0]);
			Intent web = shadowOf(setting).getNextStartedActivity();
			assertEquals(WebClient.class.getName(), web.getComponent().getClassName());
			assertEquals(page[1], web.getStringExtra("url"));
			assertEquals(page[2], web.getStringExtra("title"));
		}
		Intent web = new Intent(RuntimeEnvironment.getApplication(), WebClient.class)
				.putExtra("url", pages[0][1]).putExtra("title", "Notice").putExtra("button", "Back");
		// WebClient is started directly with the extras to check that it shows the title and gives
		// the navigation button a background.
		WebClient client = Robolectric.buildActivity(WebClient.class, web).setup().get();
		assertEquals("Notice", ((android.widget.TextView) client.findViewById(R.id.web_title)).getText().toString());
		assertNotNull(client.findViewById(R.id.btn_web_navi).getBackground());
	}
}
