/*
 * Edits one alarm tied to a contact. onCreate reads the alarm from the launching intent into
 * member fields, fills the preference summaries and wires the save and cancel buttons. Picking an
 * area, a contact or a time overwrites those same fields, and addAlarm writes them as one row.
 * Saving an existing alarm deletes its row and inserts a new one, and each change is reported to
 * GcallAlarmService through a Messenger, but only after the bind made in onCreate has connected.
 */
package com.zentetro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.zentetro.GcallAlarmService;
import com.zentetro.R;
import com.zentetro.db.AlarmsData;
import com.zentetro.db.DBManager;
import com.zentetro.utils.ContactHelper;
import com.zentetro.utils.Log;

public class AlarmPrefs extends PreferenceActivity {

	static final int TIME_DIALOG_ID = 0;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide which
	 * fields and summary a returned intent updates.
	 */
	private static final int SELECT_AREA = 1;
	private static final int SELECT_CONTACT = 2;

	private Button mSave;
	private Button mCancel;
	/**
	 * Row id of the alarm being edited. A value above zero selects update mode; the -1 default for
	 * a missing extra, or 0, means a new alarm.
	 */
	private int mAid;
	private String mArea;
	private String mAreaGmt;
	private int mHour;
	private int mMinute;
	/**
	 * Sound and repeat are kept as 0 or 1. addAlarm recomputes both from the check boxes just
	 * before the insert, so the intent values only set the initial check state.
	 */
	private int mSound;
	private int mRepeat;
	private String mPhoneNumber;
	private String mDisplayName;
	/**
	 * True when editing an existing row; the save handler then deletes mAid before inserting, and
	 * cancel clears it.
	 */
	private boolean mUpdate;
	
	private CheckBoxPreference mRepeatCheckBoxPreference;
	private CheckBoxPreference mSoundCheckBoxPreference;
	
	
	private Context mContext;
	
	/** Indicates whether we are bound to the service */
	boolean mIsBound;
	/** The Service's Messenger for communication */
	Messenger mService = null;
	/**
	 * Passed as replyTo on every message sent to the service so it can answer; IncomingHandler
	 * hands every reply to the default handling.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
		// Load preferences
		addPreferencesFromResource(R.xml.prefs_alarm);
		
		// Set content view, after adding preferences
		setContentView(R.layout.alarm_main);
		
		
		// Get Intents value
		Intent intent = getIntent();
		// When the extras are absent, the id is -1, hour, minute, sound and repeat are 0, and the
		// strings are null.
		mAid = intent.getIntExtra("Aid", -1);
		mArea = intent.getStringExtra("AreaName");
		mAreaGmt = intent.getStringExtra("AreaGmt");
		mHour = intent.getIntExtra("AlarmHour", 0);
		mMinute = intent.getIntExtra("AlarmMinute", 0);
		mSound = intent.getIntExtra("Sound", 0);
		mRepeat = intent.getIntExtra("Repeat", 0);
		mPhoneNumber = intent.getStringExtra("PhoneNumber");
		mDisplayName = intent.getStringExtra("Title");
		

		// find check boxes
		Preference prefs = this.getPreferenceScreen().findPreference("alarm_repeat");
	    // The casts are guarded, so a preference XML without these keys or with another preference
	    // type leaves the fields null.
	    if (prefs instanceof CheckBoxPreference) {
	    	mRepeatCheckBoxPreference = (CheckBoxPreference) prefs;
	    }
	    Preference pref = this.getPreferenceScreen().findPreference("alarm_sound");
	    if (pref instanceof CheckBoxPreference) {
	    	mSoundCheckBoxPreference = (CheckBoxPreference) pref;
	    }
	    
		// Update mode: fill the summaries from the alarm passed in.
		if (mAid > 0) { // Update mode
			// Direct to UPDATE 
	    	mUpdate = true;
			
	    	// SET AREA NAME TO AREA SELECT OPTION
	    	if (mArea != null) {
	    		pref = this.getPreferenceScreen().findPreference("area_select");
	    		pref.setSummary(mArea);
	    	}
	    	
	    	// SET CONTACT INFO TO CONTACT SELECT OPTION
			if (mDisplayName != null) {
				pref = this.getPreferenceScreen().findPreference("contact_select");
				// The summary shows name and number, e.g. name N and number 123 give "N (123)".
				pref.setSummary(mDisplayName + " (" + mPhoneNumber + ")");
			}
			
			
			// SET REPEAT CHECK BOX
			if (mRepeat > 0 && mSoundCheckBoxPreference != null) {
				mRepeatCheckBoxPreference.setChecked(true);
				mRepeat = 1;
			}

			// SET SOUND CHECK BOX
			if (mSound > 0 && mSoundCheckBoxPreference != null) {
				mSoundCheckBoxPreference.setChecked(true);
				mSound = 1;
			}

			// SET TIME INFO
			if (mHour >= 0 && mMinute >= 0) {
				pref = this.getPreferenceScreen().findPreference("time_select");
				String AlarmTime = String.format("%s (%02d:%02d)", 
						mContext.getResources().getString(R.string.prefs_alarm), 
						mHour, 
						mMinute);
				pref.setSummary(AlarmTime);
			}	
		} else { // Add New mode
			// If country is not selected, default (AREA: SEOUL, AREA_GMT: 9:00)
			if (mArea == null || mArea.length() == 0) {
				// A new alarm with no area passed in defaults to this time zone name and its
				// matching offset string.
				mArea = "Asia/Seoul";
			}
			if (mAreaGmt == null || mAreaGmt.length() == 0) {
				mAreaGmt = "GMT+09:00";
			}
	
			
			// Set Default Area name
			pref = this.getPreferenceScreen().findPreference("area_select");
			pref.setSummary(mArea);
			
			// The contact starts empty, so save refuses until one is picked through
			// onActivityResult.
			mPhoneNumber = null;
			mDisplayName = null;
			
			mUpdate = false;
		}
		
		
		// Add New Alarm or Update

		mSave = (Button)findViewById(R.id.btn_alarm_add);
		// Save order in update mode: delete the old row, send ALARM_DELETE for it, then insert a new
		// row and send ALARM_ADD. An edit is therefore a replace, not an in-place update.
		mSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mUpdate) {
					// In update mode without a positive id, save does nothing at all.
					if (mAid <= 0) {
						return;
					} else {
						// Delete Alarm
						deleteAlarm(mAid);
						// Notify Alarm service
						sendMessageToService(GcallAlarmService.ALARM_DELETE, mAid);
					}
				}
				
				// Check if mobile value is null or not
				if (mPhoneNumber != null && mDisplayName != null) {
					// finish runs only when addAlarm reports no SQLException; otherwise the screen
					// stays open and shows no message.
					if (addAlarm()) {
						// ALARM_ADD carries aid 0 because addAlarm does not return the id of the
						// inserted row.
						sendMessageToService(GcallAlarmService.ALARM_ADD, 0);
						finish();
					}
				} else {
					AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
					msgDialog.setMessage(mContext.getResources().getString(R.string.choose_contact));
					msgDialog.setButton(mContext.getResources().getString(R.string.confirm), 
							new DialogInterface.OnClickListener() {
						// The empty listener only lets the button dismiss the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					msgDialog.show();
				} 
			}
		});
		
		mCancel = (Button)findViewById(R.id.btn_alarm_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel writes nothing to the database and sends nothing to the service.
				mAid = -1;
				mUpdate = false;
				
				finish();
			}
		});
		
		// Check alarm service is running or not
		CheckIfServiceIsRunning();
    }
    
    /**
     * Find if the service is running and bind to it directly if we are running
     */
    private void CheckIfServiceIsRunning() {
        // The service is bound only if it is already running. Otherwise mIsBound stays false and
        // every sendMessageToService call is dropped.
        if (GcallAlarmService.isRunning()) {
            doBindService();
        }
    }
    
    /**
     * Handle incoming messages from GcallAlarmService
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // No message codes are handled here; every reply falls through to Handler's default.
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service through a Messenger.
            mService = new Messenger(service);

            // We want to monitor the service for as long as we are
            // connected to it.
            try {
                // Sends MSG_REGISTER_CLIENT once on connect, with replyTo set. doUnbindService later
                // sends MSG_UNREGISTER_CLIENT with the same replyTo before unbinding.
                Message msg = Message.obtain(null, GcallAlarmService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    /**
     * Send data to the service
     */
    private void sendMessageToService(int action, int aid) {
        // Sends MSG_SET_INT_VALUE with action in arg1 and the alarm id in arg2; e.g. deleting alarm
        // 5 sends arg1 ALARM_DELETE and arg2 5. Nothing is sent and no error is reported when not
        // bound or before onServiceConnected has set mService. RemoteException is ignored.
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, GcallAlarmService.MSG_SET_INT_VALUE, action, aid);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Bind to service 
     */
    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because there is no reason to be able to let other
        // applications replace our component.
        bindService(new Intent(AlarmPrefs.this, GcallAlarmService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected runs, so mService can
        // still be null while mIsBound is true.
        mIsBound = true;
    }

    /**
     * Unbind to service 
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, GcallAlarmService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            // Cleared so a second call, e.g. from a later onDestroy, does not unbind twice.
            mIsBound = false;
        }
    }    
    
    // ADD ALARM 
    private boolean addAlarm() {
		// Returns false only when an SQLException is thrown by open or insertAlarms.
		boolean result = true;
		DBManager database = new DBManager(AlarmPrefs.this);

		// SET REPEAT
		if (mRepeatCheckBoxPreference.isChecked()) {
			mRepeat = 1;
		} else {
			mRepeat = 0;
		}

		// SET SOUND
		if (mSoundCheckBoxPreference.isChecked()) {
			mSound = 1;
		} else {
			mSound = 0;
		}
		
		// SET DAY OR NIGHT		
		int isPM = (mHour < 12)?0:1;
		
		
		// INSERT TO TABLE
		try {
			database.open();
			
			ContentValues cv = new ContentValues();
			cv.clear();
			
			cv.put(AlarmsData.FIELD_PHONENUMBER, mPhoneNumber);
			// The creation time in milliseconds; because an edit deletes and re-inserts, a
			// re-saved alarm gets a new timestamp.
			cv.put(AlarmsData.FIELD_DATE, System.currentTimeMillis());
			cv.put(AlarmsData.FIELD_NAME, mDisplayName);
			
			cv.put(AlarmsData.FIELD_HOUR, mHour);
			cv.put(AlarmsData.FIELD_MINUTE, mMinute);
			cv.put(AlarmsData.FIELD_SECOND, isPM);
			
			cv.put(AlarmsData.FIELD_REPEAT, mRepeat);
			cv.put(AlarmsData.FIELD_SOUND, mSound);
			
			cv.put(AlarmsData.FIELD_AREA_NAME, mArea);
			cv.put(AlarmsData.FIELD_AREA_GMT, mAreaGmt);
			
			AlarmsData data = new AlarmsData(cv);
			database.insertAlarms(data);
			
			database.close();

		} catch (SQLException e) {
			result = false;
		}
		
		return result;
    }
    
    /**
     * Returns true only if open, delete and close all complete without SQLException; the save
     * handler ignores the result and goes on to insert.
     */
    private boolean deleteAlarm(int aid) {
		boolean result = false;
		DBManager database = new DBManager(AlarmPrefs.this);

		try {
			database.open();

			database.deleteAlarms(aid);

			database.close();
			
			result = true;
		} catch (SQLException e) {

		}

		return result;    	
    }
    
    // SELECT AREA (TIME ZONE)
	@Override
   	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
   		Intent intent;
   		// Keys are compared case-insensitively, and true is returned for every preference, so no
   		// click reaches the default handling.
   		String key = preference.getKey();

   		if (key.equalsIgnoreCase("area_select")) {
   			intent = new Intent(this, TimeZoneActivity.class);
   			startActivityForResult( intent, SELECT_AREA );
   		} else if (key.equalsIgnoreCase("contact_select")) {
			// Start Pick Contact
   			// CONTACT_SELECTION
			intent = new Intent(this, Contacts.class);
			intent.putExtra("SelectType", 0); // for pick number
			startActivityForResult(intent, SELECT_CONTACT );
   		} else if (key.equalsIgnoreCase("time_select")) {
			// Set the time
			showDialog(TIME_DIALOG_ID);		
		} 

   		return true;
    }
	
	/* DO ACTION */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Preference prefs;
		
		switch (requestCode) {
		case SELECT_AREA:
	       	// A cancelled result leaves the area, contact and summaries unchanged.
	       	if (resultCode == RESULT_OK) {
	       		prefs = this.getPreferenceScreen().findPreference("area_select");
	       		if (data != null) {
	       			mArea = data.getStringExtra("Area");
	       			// Missing extras set the fields to null; the contact check in the save handler
	       			// would then show the choose-contact dialog.
	       			mAreaGmt = data.getStringExtra("Gmt");

	       			prefs.setSummary(mArea);
	       		}
	       	}
			break;
		case SELECT_CONTACT:
			if (resultCode == RESULT_OK) {
	       		prefs = this.getPreferenceScreen().findPreference("contact_select");
	       		if (data != null) {
	       			String number = data.getStringExtra("PhoneNumber");
	       			// The picked number is passed through ContactHelper.fullNumber with false
	       			// before it is stored and shown.
	       			number = ContactHelper.fullNumber(number, false);
	       			mDisplayName = data.getStringExtra("displayName");
	       			
	       			mPhoneNumber = number;
	       			prefs.setSummary(mDisplayName + " (" + mPhoneNumber + ")");
	       		}
			}
			break;
		default:
	       
		}
	}

	@Override
    protected void onDestroy() {
        try {
            // A failure while unbinding is logged and swallowed so super.onDestroy still runs.
            doUnbindService();
        } catch (Throwable t) {
            Log.e("AlarmPrefs", "Failed to unbind from the service", t);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // The picker reports a 24-hour hourOfDay, so mHour stays in 0 to 23 even though the
            // dialog displays 12-hour time.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        		Preference prefs = AlarmPrefs.this.getPreferenceScreen().findPreference("time_select");
        		
                mHour = hourOfDay;
                mMinute = minute;
                
                String AlarmTime = String.format("%s (%02d:%02d)", 
    					mContext.getResources().getString(R.string.prefs_alarm), 
    					mHour, 
    					mMinute);
        		prefs.setSummary(AlarmTime);            }
        };

	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TIME_DIALOG_ID:
            // The picker opens on the current hour and minute with the 24-hour view off. Activity
            // caches the dialog after the first showDialog, so these initial values apply only to
            // the first opening.
            return new TimePickerDialog(mContext,
                    mTimeSetListener, mHour, mMinute, false);
        }
        return null;
    }
}
