/*
 * Lets the user tick alarms and delete them. It reuses AlarmListAdapter in delete mode, so every
 * row shows a checkbox whose state the adapter tracks by aid. The Delete button is enabled only
 * while something is ticked. If GcallAlarmService is already running, the activity binds to it
 * through a Messenger and registers itself, so each deletion can be reported to the service.
 * Confirming the dialog deletes on a worker thread; a main-thread handler then dismisses the
 * progress dialog and closes the screen.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetro.GcallAlarmService;
import com.zentetro.R;
import com.zentetro.db.DBManager;
import com.zentetro.utils.Log;

import java.util.ArrayList;

public class AlarmListEdit extends Activity {

	private static final String THIS_FILE = "Alarm List Edit";
	private boolean mItemChecked; // (True) at least one item is checked.
	private boolean mAllItemChecked; // (True) Check all item.
	private ListView mAlarmListView;
	private AlarmListAdapter mAdapter;
	private Context mContext;
	private Button mDelete;
	private Button mCancel;
	private LinearLayout mSelectAllItem;
	private CheckBox mCheckBoxAllItem;
	private ProgressDialog mProgressDialog;

	// Service
	Messenger mService = null;
	boolean mIsBound;
	/**
	 * Reply channel attached to every message sent to the service; its handler passes all incoming
	 * messages to Handler's default handling, so replies change nothing here.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
						default:
							super.handleMessage(msg);
			}
		}
	}
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called on the main thread once the bind completes; the first message,
			// MSG_REGISTER_CLIENT with replyTo set, registers this activity. A RemoteException is
			// ignored, leaving the activity bound but possibly unregistered.
			mService = new Messenger(service);

			try {
				// register this client with the service
				Message msg = Message.obtain(null, GcallAlarmService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
		}
	};

	private void CheckIfServiceIsRunning() {
		// When the service is not running there is no binding, so sendMessageToService does
		// nothing and deletions only touch the database.
		if (GcallAlarmService.isRunning()) {
			doBindService();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_edit_activity);

		mContext = this;
		mAllItemChecked = false;
		mItemChecked = false;

		mDelete = (Button) findViewById(R.id.btn_alarm_delete);
		mDelete.setEnabled(false);
		mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Resources res = mContext.getResources();
				AlertDialog msgDialog = new AlertDialog.Builder(mContext)
						.create();
				msgDialog.setTitle(R.string.delete_select_item);
				msgDialog.setMessage(res.getString(R.string.delete_question));
				msgDialog.setButton(res.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteAlarms();
							}
						});
				msgDialog.setButton2(res.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				msgDialog.show();
			}

		});

		mCancel = (Button) findViewById(R.id.btn_alarm_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		mAlarmListView = (ListView) findViewById(R.id.alarm_edit_list);
		mAlarmListView.setClickable(true);
		mAlarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				// Any tap on a row unticks select-all first. It is ticked again below only when
				// the ticked count equals the row count, for example 3 of 3. This matters because
				// deleteSelectItems reads this box to choose between deleting everything and
				// deleting the ticked aids.
				mCheckBoxAllItem.setChecked(false);

				AlarmListView alarmListView = (AlarmListView) itemView;
				CheckBox select_item = (CheckBox) alarmListView
						.findViewById(R.id.cb_select_item);
				// The checkbox is flipped in the view, then its new state is copied into the
				// adapter, so recycled rows redraw it correctly.
				select_item.setChecked(!select_item.isChecked());
				mAdapter.setCheckedItem(alarmListView.getAid(),
						select_item.isChecked());

				if (mAdapter.getCheckedCount() > 0) {
					mDelete.setEnabled(true);
				} else {
					mDelete.setEnabled(false);
				}

				if (mAdapter.getCheckedCount() == mAdapter.getCount()) {
					mCheckBoxAllItem.setChecked(true);
				}
			}
		});

		mSelectAllItem = ((LinearLayout) findViewById(R.id.allitem));
		mCheckBoxAllItem = (CheckBox) findViewById(R.id.check_all_item);
		mCheckBoxAllItem.setClickable(false);
		mSelectAllItem.setClickable(true);
		mSelectAllItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box itself is not clickable; the surrounding layout toggles it. The
				// adapter's selection is then rebuilt to all aids or to none, and the list is
				// redrawn so every row checkbox follows.
				mCheckBoxAllItem.setChecked(!mCheckBoxAllItem.isChecked());
				mAllItemChecked = mCheckBoxAllItem.isChecked();
				mDelete.setEnabled(mAllItemChecked);
				mAdapter.setCheckedAllItem(mAllItemChecked);
				
				mAdapter.notifyDataSetChanged();
			}
		});

		mAdapter = new AlarmListAdapter(this);
		mAdapter.loadAlarmsData();
		mAdapter.setDeleteMode(true);
		mAlarmListView.setAdapter(mAdapter);
		
		CheckIfServiceIsRunning();
	}

	// Sends an alarm update command for the given alarm id to the bound service.
	private void sendMessageToService(int msg, int aid) {
		// Does nothing unless bound and connected, so deletions made before onServiceConnected
		// runs are not reported. The message is MSG_SET_INT_VALUE, the command in arg1 and the aid
		// in arg2; a failed send is ignored.
		if (mIsBound)
			if (mService != null) {
				try {
					Message msgobj = Message.obtain(null, GcallAlarmService.MSG_SET_INT_VALUE, msg,aid);
					msgobj.replyTo = mMessenger;
					mService.send(msgobj);
				} catch (RemoteException e) {
				}
			}
	}

	void doBindService() {
		// mIsBound is set at once, before the connection arrives, which is why senders also check
		// mService.
		bindService(new Intent(this, GcallAlarmService.class), mConnection,Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		// The unregister message, MSG_UNREGISTER_CLIENT, goes out before unbindService, while the
		// Messenger is still connected.
		if (mIsBound) {
			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, GcallAlarmService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void deleteAlarms() {
		Resources res = mContext.getResources();
		String title = res.getString(R.string.delete_select_item);
		String description = res.getString(R.string.delete_select_item_desc);
		// Shown on the main thread; the worker cannot close it itself, so it posts mDeleteResults
		// through handler to dismiss it and finish.
		mProgressDialog = ProgressDialog.show(AlarmListEdit.this, title,description, false);

		Thread t = new Thread() {
			public void run() {
				deleteSelectItems();
				handler.post(mDeleteResults);
			}
		};
		t.start();
	}

	private void deleteAlarmService(int aid) {
	      Intent intent = new Intent(mContext, RepeatingAlarm.class);
	      // A PendingIntent built with request code aid and an equal RepeatingAlarm intent matches
	      // an existing broadcast alarm, which cancel then removes from AlarmManager.
	      PendingIntent sender = PendingIntent.getBroadcast(mContext, aid, intent, 0);
	      AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	      am.cancel(sender);
	}
	
	private boolean deleteSelectItems() {
		// Uses its own DBManager, opened and closed within this call and separate from the
		// adapter's connection.
		DBManager database = new DBManager(mContext);
		database.open();

		// When select-all is ticked, every alarm is removed at once and the service gets
		// ALARM_DELETE_ALL with aid 0; otherwise each ticked aid is deleted and reported with
		// ALARM_DELETE, then the selection is cleared.
		if (!mCheckBoxAllItem.isChecked()) {
			ArrayList<Integer> list = mAdapter.getCheckedList();
			for (int i = 0; i < list.size(); i++) {
				Integer aid = list.get(i);
				// Delete from database and notify the service
				database.deleteAlarms(aid);
				
				sendMessageToService(GcallAlarmService.ALARM_DELETE, aid);
			}
			mAdapter.checkClear();
		} else {
			// Delete all from database and notify the service
			database.deleteAllAlarms();
			sendMessageToService(GcallAlarmService.ALARM_DELETE_ALL, 0);
		}
		database.close();
		return true;
	}

	/**
	 * Created during field setup on the main thread, so posted runnables run on the main looper.
	 */
	private Handler handler = new Handler();
	final Runnable mDeleteResults = new Runnable() {
		public void run() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindService throws if the connection is not registered; catching it here means the
		// adapter is still released.
		try {
			doUnbindService();
		} catch (Throwable e) {
			Log.e(THIS_FILE, "Failed to unbind from the service", e);
		}
		mAdapter.destroyAdapter();
	}
}
