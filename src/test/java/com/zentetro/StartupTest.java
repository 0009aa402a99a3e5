/*
 * Robolectric tests of start-up: the splash screen's download of service information and roaming
 * numbers from the stub Server, and its fallbacks when the server answers with an error code or is
 * stopped. They also cover the main screen's tabs, alarm dialing and broadcast commands. runSplash
 * drives a Splash to its end and returns the activity it started, and calls counts the calls
 * placed since the previous look. Tests that change Server restore it in finally, so later tests
 * find it running normally.
 */
package com.zentetro;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zentetro.stubs.Phone;
import com.zentetro.stubs.Server;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTest {

	/**
	 * setup runs create, start and resume; waitFor then lets the splash finish its work before its
	 * started intent is read.
	 */
	private Intent runSplash() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Phone.waitFor(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void splashStoresServiceInfoAndHandsOverToMainWithFourTabs() throws Exception {
		Intent next = runSplash();
		assertEquals(GcallMain.class.getName(), next.getComponent().getClassName());
		// The expected values are the ones the stub server sends; these asserts check that each
		// one reached AppPrefs under its key.
		assertEquals("1.0.43", prefs.getPreferenceStringValue("global_info_ver"));
		assertEquals("http://app.callservice.example/cn/country.json", prefs.getPreferenceStringValue("url_country_info"));
		assertEquals("https://api.example/req_balance_cn.php", prefs.getPreferenceStringValue("url_balance"));
		// the last URL of the list
		assertEquals("http://app.callservice.example/cn/get_number_cn.php", prefs.getPreferenceStringValue("url_get_number"));
		assertEquals("http://bbs.callservice.example/xe/index.php?mid=gcall_faq&m=1", prefs.getPreferenceStringValue("url_faq"));
		assertTrue(prefs.getPreferenceBooleanValue("save_country_list"));
		assertTrue(prefs.getPreferenceBooleanValue("show_notice"));
		assertEquals("201312010001", prefs.getPreferenceStringValue("notice_serial"));
		// the roaming list was downloaded, its serial kept and its flag cleared
		assertEquals("201312010001", prefs.getPreferenceStringValue("roaming_serial"));
		assertFalse(prefs.getPreferenceBooleanValue("save_roaming_list"));
		assertEquals("442075550199", GcallMain.mRoamingList.get("gb"));

		GcallMain main = Robolectric.buildActivity(GcallMain.class, next).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		// Tabs follow the order of labels, and the Dialer tab's activity is the one shown first.
		assertEquals(4, tabs.getTabCount());
		String[] labels = { "Dialer", "Favorites", "Recents", "Settings" };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals("com.zentetro.ui.Dialer", main.getLocalActivityManager().getCurrentActivity().getClass().getName());
		assertEquals("com.zentetro.GcallAlarmService",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		// a second launch in the same process goes straight to the main screen
		Activity again = Robolectric.buildActivity(Splash.class).setup().get();
		// No waitFor is used here, because the splash is already finishing when setup returns.
		assertTrue(again.isFinishing());
		assertEquals(GcallMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anErrorCodeKeepsTheStoredUrls() throws Exception {
		// This stored value must survive: with the maintenance answer the splash keeps it and sets
		// no country-list flag.
		prefs.setPreferenceStringValue("url_balance", "https://api.example/old_balance.php");
		Server.maintenance = true;
		try {
			runSplash();
		} finally {
			Server.maintenance = false;
		}
		assertEquals("https://api.example/old_balance.php", prefs.getPreferenceStringValue("url_balance"));
		assertFalse(prefs.getPreferenceBooleanValue("save_country_list"));
	}

	@Test
	public void withTheServerDownTheRoamingListComesFromTheSavedCopyElseTheRawList() throws Exception {
		Server.stop();
		try {
			runSplash();
			// nothing saved yet: the list in res/raw
			assertEquals("12135550100", GcallMain.mRoamingList.get("us"));
			// gb is absent from the raw list, so finding it later shows that the saved copy was
			// read.
			assertNull(GcallMain.mRoamingList.get("gb"));

			// The saved copy uses the server's response format, with serial 7 and a single gb
			// entry.
			RuntimeEnvironment.getApplication().openFileOutput("roaming_info.json", 0).write(
					("{\"RESPONSE\":{\"RES_CODE\":0,\"RES_TYPE\":\"R\",\"RES_DESC\":\"\"},\"ROAMING_INFO\":{\"SERIAL\":\"7\","
							+ "\"ITEMS\":[{\"CODE\":\"gb\",\"NAME_KOR\":\"영국\",\"NAME_ENG\":\"UK\",\"NUMBER\":\"4477\"}]}}").getBytes());
			// Both flags are reset, or the second splash would skip the roaming load and keep the
			// list from the first run.
			setStatic(GcallMain.class, "mLoadRoaming", false);
			Splash.mInit = false;
			runSplash();
			assertEquals("4477", GcallMain.mRoamingList.get("gb"));
			assertEquals("7", prefs.getPreferenceStringValue("roaming_serial"));
		} finally {
			Server.start();
		}
	}

	/** The calls placed since the last look, taken off the queue of started activities. */
	private static int calls() {
		int count = 0;
		// The loop stops at the first null, so the queue is empty afterwards and the next count
		// starts fresh.
		for (Intent started = nextStarted(); started != null; started = nextStarted()) {
			if (Intent.ACTION_CALL.equals(started.getAction())) count++;
		}
		return count;
	}

	@Test
	public void mainObeysCallAndQuitCommandsAndDialsAnAlarmsNumberOnce() throws Exception {
		// the alarm's notification opens a main screen over the one already open
		Robolectric.buildActivity(GcallMain.class).setup().pause();
		Intent alarm = new Intent(RuntimeEnvironment.getApplication(), GcallMain.class).putExtra("NUMBER", "+8613800138000");
		// The NUMBER extra makes this main screen broadcast DIAL with that number as call_number.
		ActivityController<GcallMain> controller = Robolectric.buildActivity(GcallMain.class, alarm).setup();
		GcallMain main = controller.get();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent dial = sent.get(sent.size() - 1);
		assertEquals("com.zentetro.DIAL", dial.getAction());
		assertEquals("+8613800138000", dial.getStringExtra("call_number"));
		idle();
		// One call after idle, and none after the pause and resume below, so a number from the
		// intent is dialed once.
		assertEquals(1, calls());
		// coming back to the main screen dials no more
		controller.pause().resume();
		idle();
		assertEquals(0, calls());

		// Tab 2 is selected first, so that a switch to tab 0 shows the command was obeyed.
		main.getTabHost().setCurrentTab(2);
		Intent call = new Intent(GcallMain.ACTION_GCALL_COMMAND)
				.putExtra(GcallMain.EXTRA_COMMAND, "CALL").putExtra(GcallMain.EXTRA_CALL_NUMBER, "+12125550100");
		// another app, which lacks the permission, is not obeyed
		Phone.otherApp().sendBroadcast(call);
		idle();
		assertEquals(2, main.getTabHost().getCurrentTab());
		// The same intent sent with the command permission switches to the first tab and
		// broadcasts DIAL with the new number.
		RuntimeEnvironment.getApplication().sendBroadcast(call, GcallMain.PERMISSION_GCALL_COMMAND);
		idle();
		assertEquals(0, main.getTabHost().getCurrentTab());
		dial = sent.get(sent.size() - 1);
		assertEquals("com.zentetro.DIAL", dial.getAction());
		assertEquals("+12125550100", dial.getStringExtra("call_number"));

		// QUIT finishes the main screen; waitFor returns once it is finishing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GcallMain.ACTION_GCALL_COMMAND)
				.putExtra(GcallMain.EXTRA_COMMAND, "QUIT"), GcallMain.PERMISSION_GCALL_COMMAND);
		Phone.waitFor(main::isFinishing);
	}
}
