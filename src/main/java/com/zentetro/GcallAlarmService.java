/*
 * Keeps system alarms in step with the alarm rows stored in the database while the service is
 * alive. On creation it opens the database, reads every row into mAlarms and schedules each one
 * with AlarmManager as a wake-up broadcast to RepeatingAlarm, keyed by the alarm id. Bound clients
 * send MSG_SET_INT_VALUE messages through the Messenger to schedule new rows, cancel one id or
 * cancel all. The list and the open cursor are state shared by these paths. Destroying the service
 * cancels every listed alarm and closes the cursor and the database.
 */
package com.zentetro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.zentetro.db.AlarmsData;
import com.zentetro.db.DBManager;
import com.zentetro.ui.RepeatingAlarm;
import com.zentetro.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

public class GcallAlarmService extends Service {
	private static String THIS_FILE = "GcallAlarmService";
	private Timer timer = new Timer();
	/**
	 * This is static so isRunning() can be read without an instance; onCreate sets it to true and
	 * the last step of onDestroy sets it back to false.
	 */
	private static boolean isRunning = false;

	private DBManager mDatabase;
	/**
	 * Holds the last result of getAllAlarms; each reread closes the previous cursor first, and
	 * onDestroy closes the last one.
	 */
	private Cursor mCursor;
	
	private int command = 0;
	private int aid = 0;
	
	/**
	 * Mirrors the scheduled alarms; loadAlarmsData appends to it without clearing, and the delete
	 * paths find what to cancel by walking it.
	 */
	ArrayList<GcallAlarmItem> mAlarms = new ArrayList<GcallAlarmItem>();
	/** keeps track of all current registered clients. */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	int mValue = 0;

	/**
	 * Command to the service to register a client. The Message's replyTo
	 * field holds the client's Messenger.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;

	/**
	 * Command to the service to unregister a client. The Message's replyTo
	 * field holds the Messenger given with MSG_REGISTER_CLIENT.
	 */
	public static final int MSG_UNREGISTER_CLIENT = 2;

	/**
	 * Command to the service to change alarms: arg1 is one of the ALARM_*
	 * commands and arg2 the alarm id.
	 */
	public static final int MSG_SET_INT_VALUE = 3;

	public static final int MSG_SET_STRING_VALUE = 4;
	
	public static final int ALARM_ADD = 1;
	public static final int ALARM_DELETE = 2;
	public static final int ALARM_DELETE_ALL = 3;

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(THIS_FILE, "StartService -- onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reschedules every row from the database.
        return START_STICKY;
    }

	public static boolean isRunning() {
        return isRunning;
    }

	/** Timer Callback **/
	private void onTimerTick() {
		return;
	}
	
	/**
	 * Load all alarms from the database and schedule them.
	 */
	private boolean loadAlarmsData() {
		boolean result = false;

		if(mDatabase == null) return result;
		
		if(mCursor != null) {
			mCursor.close();
		}
		
		mCursor = mDatabase.getAllAlarms();
		
		// Returns false when there is no database or getAllAlarms gives null, and in the null case
		// the database is closed as well.
		if(mCursor == null) {
			mDatabase.close();
		} else {
			//Database Read loop
			if(mCursor.moveToFirst()) {
				do {
					GcallAlarmItem item;
					int aid, hour, minute, type, repeat, sound;
					String title, area_name, area_gmt, phone_number;
					
					aid = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_AID));
					
					title = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_NAME));
					
					hour = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_HOUR));
					minute = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_MINUTE));
					// The Type field takes its value from the FIELD_SECOND column.
					type = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_SECOND));
					
					repeat = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_REPEAT));
					sound = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_SOUND));									
										
					area_name = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_AREA_NAME));
					area_gmt = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_AREA_GMT));
					phone_number = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_PHONENUMBER));
					
					item = new GcallAlarmItem(aid, title, hour, minute, type, repeat, sound, area_name, area_gmt, phone_number);
					mAlarms.add(item);
					
					addAlarmService(item);
					
				} while(mCursor.moveToNext());
			}
			
			// The result is true even when the table has no rows.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Remove an alarm from the list and cancel it.
	 */
	private boolean deleteAlarmsData(int aid) {		
		
		// Only the first entry with this id is removed and cancelled; an id not in the list
		// cancels nothing, and the result is true either way.
		for (int i = 0; i < mAlarms.size(); i++) {
			GcallAlarmItem data = mAlarms.get(i);
			if(data.Aid == aid) {
				mAlarms.remove(i);
				deleteAlarmService(aid);
				break;
			}
		}
			
		return true;
	}
	
	
	/**
	 * Add and schedule database alarms that are not in the list yet.
	 */
	private boolean insertAlarmsData() {
		boolean result = false;

		if(mDatabase == null) return result;
		
		if(mCursor != null) {
			mCursor.close();
		}
		
		// The whole table is reread, but only ids missing from mAlarms are scheduled, so a row
		// whose id is already listed keeps its earlier schedule even if its time changed.
		mCursor = mDatabase.getAllAlarms();
		
		if(mCursor == null) {
			mDatabase.close();
		} else {
			//Database Read loop
			if(mCursor.moveToFirst()) {
				do {
					GcallAlarmItem item;
					int aid, hour, minute, type, repeat, sound;
					String title, area_name, area_gmt, phone_number;
					
					boolean bExist = false;
					
					aid = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_AID));
					
					title = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_NAME));
					
					hour = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_HOUR));
					minute = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_MINUTE));
					type = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_SECOND));
					
					repeat = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_REPEAT));
					sound = mCursor.getInt(mCursor.getColumnIndex(AlarmsData.FIELD_SOUND));									
										
					area_name = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_AREA_NAME));
					area_gmt = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_AREA_GMT));
					phone_number = mCursor.getString(mCursor.getColumnIndex(AlarmsData.FIELD_PHONENUMBER));
					
					// Check whether the alarm is already in the list.
					for (int i = 0; i < mAlarms.size(); i++) {
						GcallAlarmItem data = mAlarms.get(i);
						if(data.Aid == aid) {
							bExist = true;
						}
					}
					// Rows added here join the list whether or not they repeat.
					if(!bExist) {					
						item = new GcallAlarmItem(aid, title, hour, minute, type, repeat, sound, area_name, area_gmt, phone_number);
						mAlarms.add(item);
					
						addAlarmService(item);
					}
					
				} while(mCursor.moveToNext());
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Formats the current moment as wall-clock time in a fixed-offset zone written as a sign plus
	 * four digits; for example "+0530" becomes the zone "GMT+05:30". Any other length, or a first
	 * character that is not a sign, gives an empty string.
	 */
	private String getGmtTimeString(String aGmt) {
		String time = "";
		String gmtzone;
		SimpleDateFormat dateFormatGmt;
		Date date;

		if (aGmt.length() != 5)
			return time;
		if (!(aGmt.startsWith("+") || aGmt.startsWith("-")))
			return time;


		gmtzone = String.format("GMT%s:%s", aGmt.substring(0, 3), aGmt.substring(3, aGmt.length()));
		dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd aa HH:mm");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone(gmtzone));
		date = new Date();
		time = dateFormatGmt.format(date);


		return time;
	}	
	
	private void addAlarmService(GcallAlarmItem item) {
		// The zone's current date comes from formatting now in that zone and parsing the text back
		// in the default zone, so only its year, month and day are used below.
		String gmtTime = getGmtTimeString(item.AreaGmt);
		Log.i("GMT TIME", gmtTime);
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd aa HH:mm");
		
		Date date = new Date();
		try {
			// An empty or unparsable gmtTime leaves date at the current local time, so the alarm
			// still gets today's date.
			date = dateFormatGmt.parse(gmtTime);
		} catch(Exception e) {			
		}
		String timeString = dateFormatLocal.format(date);
		Log.i("GMT TIME", timeString);
		
		
		long current_time = System.currentTimeMillis();
		
		//Set new alarm
		Calendar local_calendar  = Calendar.getInstance();
		local_calendar.setTimeInMillis(date.getTime());
		
		// The deprecated Date constructor counts years from 1900 and uses the default time zone,
		// so this builds the alarm's hour and minute on that date in local time.
		int Year = local_calendar.get(Calendar.YEAR) - 1900;
		Date local_alarm_date =  new Date(Year, local_calendar.get(Calendar.MONTH), local_calendar.get(Calendar.DAY_OF_MONTH), item.Hour, item.Minute, 0);
		String LocalTimeString = dateFormatLocal.format(local_alarm_date);
		Log.i("FINAL LOCAL TIME", LocalTimeString);
		
		Calendar alarm_calendar  = Calendar.getInstance();
		alarm_calendar.setTimeInMillis(local_alarm_date.getTime());
		
		long local_alarm_time = local_alarm_date.getTime();
		//Calculate GMT to Local Time.		
	    int gmt_hour = 9;
	    
	    // gmt_hour starts at 9 and is replaced by the two hour digits of the offset: "+0530" or
	    // "-0530" give 5, and "GMT+05:30" gives 5 from positions 4 and 5. Minute digits are
	    // ignored, and a parse failure keeps 9.
	    try {
	    	if(item.AreaGmt.startsWith("+") || item.AreaGmt.startsWith("-")) {
	    		gmt_hour = Integer.parseInt(item.AreaGmt.substring(1, 3));
	    	} else
	    	if(item.AreaGmt.startsWith("GMT")) {
		    	gmt_hour = Integer.parseInt(item.AreaGmt.substring(4, 6));
	    	}
	    } catch(Exception e) {
	    	
	    }
	    
	    try {
	    	if(item.AreaGmt.startsWith("+") || item.AreaGmt.startsWith("-")) {
	    		//+- check
	    		if(item.AreaGmt.substring(0, 1).equalsIgnoreCase("-")) {
	    			// A negative offset adds its hours to nine, so "-0500" gives 14.
	    			gmt_hour += 9;
	    		} else {
	    			// The adjustment is measured from nine hours: "+0300" gives 9 - 3 = 6, "+1200"
	    			// gives 9 - 12 = -3.
	    			gmt_hour = 9 - gmt_hour;
	    		}
	    			
	    	} else
	    	if(item.AreaGmt.startsWith("GMT")) {
	    		//+- check
	    		if(item.AreaGmt.substring(3, 4).equalsIgnoreCase("-")) {
	    			// The GMT form follows the same rule: "GMT-05:00" gives 14 and "GMT+05:00"
	    			// gives 4.
	    			gmt_hour += 9;
	    		} else {
	    			gmt_hour = 9 - gmt_hour;
	    		}
	    			    		
	    	}
	    } catch(Exception e) {
	    }
	    
	    // The hours become milliseconds in an int; even 99 + 9 = 108 hours is 388,800,000, within
	    // int range. An AreaGmt in neither form leaves nine hours to add.
	    gmt_hour = 60 * 60 * 1000 * gmt_hour;
	    local_alarm_time += gmt_hour;
	    
	    //Next day.
	    if(current_time > local_alarm_time)
	    	local_alarm_time += AlarmManager.INTERVAL_DAY;
	    
		// The logged value is the trigger time handed both to AlarmManager and to the ALARM_TIME
		// extra.
		String AlarmTimeString = dateFormatLocal.format(local_alarm_time);
		Log.i("FINAL ALARM TIME", AlarmTimeString);
		
		Intent intent = new Intent(this, RepeatingAlarm.class);
        intent.putExtra("NAME", item.Title);
        intent.putExtra("NUMBER", item.Number);
        // A Sound value above zero adds a Ringtone URI extra; zero or below adds the two-value
        // vibration pattern instead.
        if(item.Sound > 0) {
        	intent.putExtra("Ringtone", Uri.parse("file:///sdcard/audiofile.mp3"));
        } else {
        	intent.putExtra("vibrationPatern", new long[] { 200, 300 });
        }
		intent.putExtra("REPEAT", item.Repeat);
		intent.putExtra("SOUND", item.Sound);
		// RepeatingAlarm receives the time this alarm was scheduled for, after the offset and the
		// day shift.
		intent.putExtra("ALARM_TIME", local_alarm_time);
		
		// The alarm id is the request code, so each id has one PendingIntent; scheduling the same
		// id again replaces the earlier alarm, and its extras.
		PendingIntent sender = PendingIntent.getBroadcast(this, item.Aid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the repeating form fires
		// again every INTERVAL_DAY after the first trigger.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		/** Repeating alarms fire daily, others once. **/
		if(item.Repeat > 0) {
			// 60 * 60 * 24 * 1000
			am.setRepeating(AlarmManager.RTC_WAKEUP, local_alarm_time,
						AlarmManager.INTERVAL_DAY, sender);
		}
		else {
			am.set(AlarmManager.RTC_WAKEUP, local_alarm_time, sender);
		}
	}
	
	private void deleteAlarmService(int aid) {
		Intent intent = new Intent(this, RepeatingAlarm.class);
		// PendingIntents match on the intent target and the request code, not on extras, so this
		// bare intent with the same id finds the alarm set in addAlarmService.
		PendingIntent sender = PendingIntent.getBroadcast(this, aid, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	/**
	 * The database rows are left untouched; only the system alarms and the in-memory list are
	 * cleared, so a later ALARM_ADD schedules every row again.
	 */
	private void deleteAllAlarmService() {
		// Every listed alarm is cancelled before the list is cleared.
		for (int i = 0; i < mAlarms.size(); i++) {
			GcallAlarmItem data = mAlarms.get(i);
			deleteAlarmService(data.Aid);
		}
		mAlarms.clear();		
	}
	
	@Override
	public void onCreate() {
		isRunning = true;
		
		mCursor = null;
		// A failed open leaves mDatabase null, which makes loadAlarmsData and insertAlarmsData
		// return false without scheduling anything.
		mDatabase = new DBManager(this);
		try {
			mDatabase.open();
		} catch (SQLException e) {
			mDatabase = null;
		}
		
		loadAlarmsData();
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stopping the service also cancels every alarm it scheduled, because the list still holds
		// them.
		deleteAllAlarmService();

		if (mCursor != null) 
			mCursor.close();
		if(mDatabase != null) {
			if(mDatabase.isOpen())
				mDatabase.close(); 
		}
		if (timer != null) {
			timer.cancel();
		}
		
		Log.i(THIS_FILE, "Service Stopped.");
		isRunning = false;
	}
	
	/**
	 * The handler is created by a field initialiser, so it runs on the thread that constructed the
	 * service, and it handles messages there one at a time.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from
											// clients.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// Clients are only recorded; duplicates are allowed, and remove drops only the
				// first matching entry.
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_SET_INT_VALUE:
				// arg1 picks the command and only ALARM_DELETE reads arg2; an unknown arg1 does
				// nothing.
				command = msg.arg1;
				aid = msg.arg2;
				if (command == ALARM_ADD) {
					insertAlarmsData();
				} else if (command == ALARM_DELETE) {
					deleteAlarmsData(aid);
				} else if(command == ALARM_DELETE_ALL) {
					deleteAllAlarmService();
				}
				break;
			default:
				// Any other code, MSG_SET_STRING_VALUE included, goes to the base Handler.
				super.handleMessage(msg);
			}
		}
	}
}
