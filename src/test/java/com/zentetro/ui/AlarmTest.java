/*
 * Robolectric tests of call alarms. They cover creating an alarm through AlarmPrefs with its area
 * and contact pickers and time dialog, listing and reopening it, refusing a save without a
 * contact, deleting one or all through AlarmListEdit, and the notification from RepeatingAlarm
 * that opens the main screen to dial. store writes rows straight into the database, and checks
 * read both the DBManager table and the shadow AlarmManager. next gives expected trigger times in
 * the default zone, which tests set to Seoul and restoreZone puts back.
 */
package com.zentetro.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetro.AppTest;
import com.zentetro.GcallMain;
import com.zentetro.R;
import com.zentetro.db.AlarmsData;
import com.zentetro.db.DBManager;
import com.zentetro.stubs.Phone;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTest {

	/**
	 * Captured when the test instance is built, before any test changes the default zone.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static void click(PreferenceActivity screen, String key) {
		screen.getPreferenceScreen().findPreference(key).performClick(screen.getPreferenceScreen());
	}

	private static int storedAlarms() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
		int count = db.getAllAlarms().getCount();
		db.close();
		return count;
	}

	/**
	 * Returns the next moment at hour:minute in the default zone: today if that moment is still
	 * ahead, else tomorrow. At 09:00, next(7, 0) is 07:00 tomorrow and next(23, 30) is 23:30
	 * today.
	 */
	private static long next(int hour, int minute) {
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, hour);
		expected.set(Calendar.MINUTE, minute);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		if (expected.getTimeInMillis() < System.currentTimeMillis()) expected.add(Calendar.DAY_OF_MONTH, 1);
		return expected.getTimeInMillis();
	}

	/**
	 * Inserts an alarm row directly, with second 0, sound 0 and a fixed area name. gmt is the
	 * area's offset as +HHMM or -HHMM; repeat 1 marks a daily alarm and 0 a single one.
	 */
	private static void store(String name, String number, int hour, int minute, int repeat, String gmt) {
		ContentValues cv = new ContentValues();
		cv.put(AlarmsData.FIELD_PHONENUMBER, number);
		cv.put(AlarmsData.FIELD_NAME, name);
		cv.put(AlarmsData.FIELD_HOUR, hour);
		cv.put(AlarmsData.FIELD_MINUTE, minute);
		cv.put(AlarmsData.FIELD_SECOND, 0);
		cv.put(AlarmsData.FIELD_REPEAT, repeat);
		cv.put(AlarmsData.FIELD_SOUND, 0);
		cv.put(AlarmsData.FIELD_AREA_NAME, "Asia/Seoul");
		cv.put(AlarmsData.FIELD_AREA_GMT, gmt);
		DBManager db = new DBManager(RuntimeEnvironment.getApplication()).open();
		db.insertAlarms(new AlarmsData(cv));
		db.close();
	}

	@Test
	public void aNewAlarmIsStoredListedAndScheduledDaily() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		Phone.startAlarmService();
		AlarmPrefs edit = Robolectric.buildActivity(AlarmPrefs.class).setup().get();
		// idle runs work posted by the service and the screen before the first click.
		idle();

		click(edit, "area_select");
		// Clicking the area preference starts the zone picker; the same intent opens both pickers
		// below.
		Intent area = shadowOf(edit).getNextStartedActivity();
		// a zone at GMT itself has the offset +0000
		TimeZoneActivity iceland = Robolectric.buildActivity(TimeZoneActivity.class, area).setup().get();
		// Rows follow the order of TimeZone.getAvailableIDs, so the index of an ID is its row.
		shadowOf((ListView) iceland.findViewById(R.id.list)).performItemClick(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Atlantic/Reykjavik"));
		assertEquals("+0000", shadowOf(iceland).getResultIntent().getStringExtra("Gmt"));
		TimeZoneActivity zones = Robolectric.buildActivity(TimeZoneActivity.class, area).setup().get();
		// Phoenix keeps GMT-07:00 all year, as Seoul keeps GMT+09:00, so the expected trigger does
		// not shift with daylight saving.
		shadowOf((ListView) zones.findViewById(R.id.list)).performItemClick(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("America/Phoenix"));
		shadowOf(edit).receiveResult(area, AlarmPrefs.RESULT_OK, shadowOf(zones).getResultIntent());
		assertEquals("America/Phoenix", edit.getPreferenceScreen().findPreference("area_select").getSummary().toString());

		click(edit, "contact_select");
		Intent contact = shadowOf(edit).getNextStartedActivity();
		assertEquals(0, contact.getIntExtra("SelectType", -1));
		// The picker's result carries the number and display name the alarm will hold.
		shadowOf(edit).receiveResult(contact, AlarmPrefs.RESULT_OK,
				new Intent().putExtra("PhoneNumber", "+8613800138000").putExtra("displayName", "김철수"));

		click(edit, "time_select");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		// The positive button stores 07:30 as a time in the chosen area.
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		((CheckBoxPreference) edit.getPreferenceScreen().findPreference("alarm_repeat")).setChecked(true);

		// With contact, time and area set, saving finishes the screen and writes one row.
		edit.findViewById(R.id.btn_alarm_add).performClick();
		idle();
		assertTrue(edit.isFinishing());
		assertEquals(1, storedAlarms());
		// the next new alarm starts from its own, unticked, repeat
		AlarmPrefs next = Robolectric.buildActivity(AlarmPrefs.class).setup().get();
		assertFalse(((CheckBoxPreference) next.getPreferenceScreen().findPreference("alarm_repeat")).isChecked());

		AlarmList list = Robolectric.buildActivity(AlarmList.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.alarms_list);
		// populateItems lays the adapter's rows out as children so that getChildAt can read them.
		shadowOf(rows).populateItems();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("김철수", ((TextView) rows.getChildAt(0).findViewById(R.id.alarm_title)).getText().toString());
		// The row shows the time as it was set, on the area's clock, not converted to Seoul.
		assertEquals("07:30", ((TextView) rows.getChildAt(0).findViewById(R.id.alarm_time)).getText().toString());
		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(AlarmPrefs.class.getName(), open.getComponent().getClassName());
		assertEquals("+8613800138000", open.getStringExtra("PhoneNumber"));
		assertEquals(30, open.getIntExtra("AlarmMinute", -1));
		// A positive Aid shows that the reopened screen receives the stored row's database id.
		assertTrue(open.getIntExtra("Aid", -1) > 0);

		ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
		// Ticking repeat gives a daily interval, and the trigger is the area time converted into
		// the default zone.
		assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
		// 07:30 in Phoenix (GMT-07:00) is 23:30 in Seoul
		assertEquals(next(23, 30), scheduled.getTriggerAtMs());
	}

	@Test
	public void savingWithoutAContactIsRefused() {
		AlarmPrefs edit = Robolectric.buildActivity(AlarmPrefs.class).setup().get();
		// With no contact chosen, the add button only raises the choose_contact dialog.
		edit.findViewById(R.id.btn_alarm_add).performClick();
		assertEquals(edit.getString(R.string.choose_contact), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(edit.isFinishing());
		assertEquals(0, storedAlarms());

		AlarmList list = Robolectric.buildActivity(AlarmList.class).setup().get();
		// An empty table shows the empty_result view; the create layout and the second menu item
		// lead to the add and edit screens.
		assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.empty_result).getVisibility());
		list.findViewById(R.id.layout_alarm_create).performClick();
		assertEquals(AlarmPrefs.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.view.Menu.FIRST + 1));
		assertEquals(AlarmListEdit.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Deletes the first row or, with all set, every row through the select-all item, then confirms
	 * the dialog and waits for the edit screen to finish. The final idle lets work posted during
	 * the delete run before the caller checks the database and the alarms.
	 */
	private AlarmListEdit deleteWith(boolean all) throws Exception {
		AlarmListEdit edit = Robolectric.buildActivity(AlarmListEdit.class).setup().get();
		idle();
		ListView rows = (ListView) edit.findViewById(R.id.alarm_edit_list);
		shadowOf(rows).populateItems();
		if (all) {
			edit.findViewById(R.id.allitem).performClick();
			assertTrue(((CheckBox) edit.findViewById(R.id.check_all_item)).isChecked());
		} else {
			shadowOf(rows).performItemClick(0);
		}
		edit.findViewById(R.id.btn_alarm_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(edit::isFinishing);
		idle();
		return edit;
	}

	@Test
	public void deletedAlarmsLeaveTheDatabaseAndTheAlarmManager() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		// 10:00 in each area: 00:00 and 07:00 in Seoul; the first rings once
		store("Alice Brown", "+12125550100", 10, 0, 0, "-0500");
		store("123 Taxi", "+819012345678", 10, 0, 1, "+1200");
		Phone.startAlarmService();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		long once = next(0, 0), daily = next(7, 0);
		// Either scheduling order is accepted; only the two trigger times are checked.
		assertTrue(scheduled.get(0).getTriggerAtMs() == once && scheduled.get(1).getTriggerAtMs() == daily
				|| scheduled.get(1).getTriggerAtMs() == once && scheduled.get(0).getTriggerAtMs() == daily);

		// The alarm left is the daily one, so row 0 held the single alarm, and its entry in the
		// alarm manager was removed along with its row.
		deleteWith(false);
		assertEquals(1, storedAlarms());
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(daily, alarms().getNextScheduledAlarm().getTriggerAtMs());

		// Select-all then clears the rest from both places.
		deleteWith(true);
		assertEquals(0, storedAlarms());
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void theAlarmsNotificationOpensMainWhichDialsTheNumber() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// onReceive is called directly with the extras an alarm would carry.
		new RepeatingAlarm().onReceive(app, new Intent(app, RepeatingAlarm.class)
				.putExtra("NAME", "김철수").putExtra("NUMBER", "+8613800138000").putExtra("SOUND", 0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The ticker is alarm_noti_desc with the name filled in.
		assertEquals(app.getString(R.string.alarm_noti_desc, "김철수"), notification.tickerText.toString());

		// getSavedIntent exposes the intent wrapped by the pending intent, so the main screen can
		// be built from it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GcallMain.class.getName(), open.getComponent().getClassName());
		assertEquals("+8613800138000", open.getStringExtra("NUMBER"));
		// Building the screen reproduces the tap: the main screen broadcasts DIAL with the alarm's
		// number.
		Robolectric.buildActivity(GcallMain.class, open).setup();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent dial = sent.get(sent.size() - 1);
		assertEquals("com.zentetro.DIAL", dial.getAction());
		assertEquals("+8613800138000", dial.getStringExtra("call_number"));
	}
}
