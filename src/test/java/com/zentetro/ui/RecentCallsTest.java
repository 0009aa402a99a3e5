package com.zentetro.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.R;
import com.zentetro.stubs.Phone;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentCallsTest extends AppTest {

	private ActivityController<RecentCalls> controller;
	private ListView list;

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

	private AlertDialog tap(int position) {
		shadowOf(list).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theTabListsEveryCallOfTheCaller() throws Exception {
		// the country lists as the dialer loads them at start
		CountryContainer.getAllCountry(RuntimeEnvironment.getApplication(), "English", false);
		open();
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		assertEquals("Alice Brown", text(first, R.id.recent_user_name));
		assertEquals("+12125550100", text(first, R.id.recent_phone_number));
		assertEquals("12-01 09:05", text(first, R.id.recent_date));
		assertEquals("02:05", text(first, R.id.recent_duration));
		assertEquals(View.VISIBLE, first.findViewById(R.id.ic_record).getVisibility());
		assertEquals(R.drawable.flag_united_states_of_america_usa,
				shadowOf(((android.widget.ImageView) first.findViewById(R.id.ic_flag)).getDrawable()).getCreatedFromResId());
		View last = list.getChildAt(2);
		assertEquals("+819098765432", text(last, R.id.recent_phone_number));
		assertEquals("10:10", text(last, R.id.recent_duration));
		assertEquals(View.GONE, last.findViewById(R.id.recent_user_name).getVisibility());

		// a second resume does not ask the server again
		prefs.setPreferenceStringValue("user_phone_number", "01099999999");
		controller.pause().resume();
		Thread.sleep(300);
		idle();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aRowOffersCallListenAndAddContact() throws Exception {
		RecentCalls recents = open();
		AlertDialog options = tap(0);
		assertEquals(3, options.getListView().getAdapter().getCount());
		shadowOf(options).clickOnItem(1);
		Intent player = shadowOf(recents).getNextStartedActivity();
		assertEquals(RecordPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://app.callservice.example/rec/1.mp3", player.getStringExtra("RECORD_URL"));
		assertEquals("+12125550100", player.getStringExtra("PHONE_NUMBER"));

		tap(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent call = sent.get(sent.size() - 1);
		assertEquals("CALL", call.getStringExtra("commnad"));
		assertEquals("+12125550100", call.getStringExtra("call_number"));

		options = tap(2);
		assertEquals(2, options.getListView().getAdapter().getCount());
		shadowOf(options).clickOnItem(1);
		Intent add = shadowOf(recents).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
		assertEquals("+819098765432", add.getData().getSchemeSpecificPart());
		assertTrue(add.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));

		// a number that is already a contact is edited
		tap(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Intent.ACTION_EDIT, shadowOf(recents).getNextStartedActivity().getAction());
	}

	@Test
	public void theRecordPlayerPlaysThenPauses() {
		String url = "http://app.callservice.example/rec/1.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlayer.class)
				.putExtra("RECORD_URL", url).putExtra("PHONE_NUMBER", "+12125550100");
		RecordPlayer player = Robolectric.buildActivity(RecordPlayer.class, intent).setup().get();
		idle();
		assertEquals("+12125550100", ((TextView) player.findViewById(R.id.phone_number)).getText().toString());
		assertEquals(60000, ((android.widget.SeekBar) player.findViewById(R.id.play_seekbar)).getMax());
		Button button = (Button) player.findViewById(R.id.btn_play_pause);
		button.performClick();
		assertEquals(player.getString(R.string.record_pause), button.getText().toString());
		button.performClick();
		assertEquals(player.getString(R.string.record_play), button.getText().toString());
	}
}
