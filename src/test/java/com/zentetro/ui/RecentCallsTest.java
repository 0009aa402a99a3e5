/*
 * Tests the recent-calls screen and the record player under Robolectric. open() stores a caller
 * number, sets up RecentCalls, runs the main looper until the load_recents_call preference turns
 * true, and then has the ListView build its rows so tests can read them or click them through
 * tap(). The tests cover the rows (looked-up names, flags, durations) and when a resume loads
 * again. They also cover getting over a load that failed with the server stopped, the options
 * dialog of a row and the intents it starts, and RecordPlayer's play/pause button.
 */
package com.zentetro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.R;
import com.zentetro.stubs.Phone;
import com.zentetro.stubs.Server;
import com.zentetro.utils.ContactHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentCallsTest extends AppTest {

	/**
	 * Kept by open() so a test can later pause and resume the same activity and trigger another
	 * load.
	 */
	private ActivityController<RecentCalls> controller;
	private ListView list;

	/**
	 * The number is stored before setup so the load started by setup uses it. Without
	 * populateItems the Robolectric ListView has no child views, and getChildAt would return null.
	 */
	private RecentCalls open() throws Exception {
		prefs.setPreferenceStringValue("user_phone_number", "01055501234");
		controller = Robolectric.buildActivity(RecentCalls.class).setup();
		Phone.waitFor(() -> prefs.getPreferenceBooleanValue("load_recents_call"));
		list = (ListView) controller.get().findViewById(R.id.recent_calls_list);
		shadowOf(list).populateItems();
		return controller.get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the options dialog that the item click opened, which is the latest AlertDialog
	 * recorded.
	 */
	private AlertDialog tap(int position) {
		shadowOf(list).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theTabListsEveryCallOfTheCaller() throws Exception {
		// the country lists as the dialer loads them at start
		CountryContainer.getAllCountry(RuntimeEnvironment.getApplication(), "English", false);
		open();
		// Three calls come back for 01055501234.
		assertEquals(3, list.getAdapter().getCount());
		// the names were looked up and the lookups closed
		assertEquals(0, Phone.contacts.openCursors);
		View first = list.getChildAt(0);
		assertEquals("Alice Brown", text(first, R.id.recent_user_name));
		assertEquals("+12125550100", text(first, R.id.recent_phone_number));
		assertEquals("12-01 09:05", text(first, R.id.recent_date));
		assertEquals("02:05", text(first, R.id.recent_duration));
		assertEquals(View.VISIBLE, first.findViewById(R.id.ic_record).getVisibility());
		assertEquals(R.drawable.flag_united_states_of_america_usa,
				shadowOf(((android.widget.ImageView) first.findViewById(R.id.ic_flag)).getDrawable()).getCreatedFromResId());
		// a row used again for a number of no known country shows no flag
		((RecentCallsListView) first).setData(9, "", "+999123456", "2013-12-09 10:00:00", 5, 1, "");
		assertNull(((android.widget.ImageView) first.findViewById(R.id.ic_flag)).getDrawable());
		View last = list.getChildAt(2);
		assertEquals("+819098765432", text(last, R.id.recent_phone_number));
		assertEquals("10:10", text(last, R.id.recent_duration));
		// The last number matches no contact, so its name view is hidden rather than left empty.
		assertEquals(View.GONE, last.findViewById(R.id.recent_user_name).getVisibility());

		// a second resume does not ask the server again
		prefs.setPreferenceStringValue("user_phone_number", "01099999999");
		controller.pause().resume();
		Thread.sleep(300);
		idle();
		assertEquals(3, list.getAdapter().getCount());

		// a new load changes the shown list on the UI thread only
		prefs.setPreferenceBooleanValue("load_recents_call", false);
		controller.pause().resume();
		Thread.sleep(500);
		// After 500 ms without running the main looper the old three rows remain, so the result is
		// applied only through the UI thread. waitFor then runs the looper, and the number
		// 01099999999 gets zero rows.
		assertEquals(3, list.getAdapter().getCount());
		Phone.waitFor(() -> prefs.getPreferenceBooleanValue("load_recents_call"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aLoadThatFailsOrIsLeftIsAskedForAgain() throws Exception {
		// a phone with Wi-Fi and no mobile network
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// No mobile network and a connected Wi-Fi network, so the app sees the phone as online
		// over Wi-Fi.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		prefs.setPreferenceStringValue("user_phone_number", "01055501234");
		Server.stop();
		try {
			controller = Robolectric.buildActivity(RecentCalls.class).setup();
			// This is the dialog shown for the load that setup started. With the server stopped
			// the load fails, the dialog closes and the flag stays false.
			Dialog failed = ShadowDialog.getLatestDialog();
			Phone.waitFor(() -> !failed.isShowing());
			assertFalse(prefs.getPreferenceBooleanValue("load_recents_call"));
		} finally {
			// The server is restarted even if an assertion fails, so the reload below can succeed.
			Server.start();
		}
		// left while loading, then back: no dialog stays up
		controller.pause().resume();
		Dialog left = ShadowDialog.getLatestDialog();
		controller.pause().resume();
		Phone.waitFor(() -> prefs.getPreferenceBooleanValue("load_recents_call"));
		assertFalse(left.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, ((ListView) controller.get().findViewById(R.id.recent_calls_list)).getAdapter().getCount());
	}

	@Test
	public void aRowOffersCallListenAndAddContact() throws Exception {
		RecentCalls recents = open();
		AlertDialog options = tap(0);
		// Row 0 has a recording (its ic_record is visible), so it gets three options. Item 0 calls
		// the number and item 1 plays the recording.
		assertEquals(3, options.getListView().getAdapter().getCount());
		shadowOf(options).clickOnItem(1);
		Intent player = shadowOf(recents).getNextStartedActivity();
		assertEquals(RecordPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://app.callservice.example/rec/1.mp3", player.getStringExtra("RECORD_URL"));
		assertEquals("+12125550100", player.getStringExtra("PHONE_NUMBER"));

		tap(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The call goes out as the last broadcast, not as a started activity.
		Intent call = sent.get(sent.size() - 1);
		assertEquals("CALL", call.getStringExtra("commnad"));
		assertEquals("+12125550100", call.getStringExtra("call_number"));

		options = tap(2);
		// Row 2 has no recording, so it gets only two options, and item 1 there adds a contact.
		assertEquals(2, options.getListView().getAdapter().getCount());
		shadowOf(options).clickOnItem(1);
		Intent add = shadowOf(recents).getNextStartedActivity();
		// An unknown number opens the create-contact screen. Its data is a URI whose
		// scheme-specific part is the number, and force-create skips the lookup step.
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
		assertEquals("+819098765432", add.getData().getSchemeSpecificPart());
		assertTrue(add.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));

		// a number that is already a contact is edited
		tap(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent edit = shadowOf(recents).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				ContactHelper.getContactsIDByPhoneNumber(recents, "+8613800138000")), edit.getData());
	}

	@Test
	public void theRecordPlayerPlaysThenPauses() {
		String url = "http://app.callservice.example/rec/1.mp3";
		// ShadowMediaPlayer fails to prepare a data source that has no registered MediaInfo. Here
		// the recording lasts 60000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlayer.class)
				.putExtra("RECORD_URL", url).putExtra("PHONE_NUMBER", "+12125550100");
		RecordPlayer player = Robolectric.buildActivity(RecordPlayer.class, intent).setup().get();
		idle();
		assertEquals("+12125550100", ((TextView) player.findViewById(R.id.phone_number)).getText().toString());
		// The seek bar's range is the duration in milliseconds.
		assertEquals(60000, ((android.widget.SeekBar) player.findViewById(R.id.play_seekbar)).getMax());
		Button button = (Button) player.findViewById(R.id.btn_play_pause);
		// Each click toggles the label: playing shows "pause", and a second click shows "play"
		// again.
		button.performClick();
		assertEquals(player.getString(R.string.record_pause), button.getText().toString());
		button.performClick();
		assertEquals(player.getString(R.string.record_play), button.getText().toString());
	}
}
