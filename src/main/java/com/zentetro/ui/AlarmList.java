/*
 * Shows the stored alarms in a list and sends the user to the screens that change them. onCreate
 * builds an AlarmListAdapter over the database rows. Tapping a row copies the values held by that
 * row's AlarmListView into extras and opens AlarmPrefs. The create area opens AlarmPrefs with no
 * extras at all. onResume reloads the cursor so changes made in other screens appear, onDestroy
 * releases the adapter's cursor and database, and the single menu item opens AlarmListEdit.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetro.R;

public class AlarmList extends Activity {
    private static final String THIS_FILE =	"ALARM";
	private static final int MENU_OPTION_DELETE = Menu.FIRST + 1;
	
	private Context mContext;
	private AlarmListAdapter mAdapter;
	
	private ListView mAlarmListView;
	private LinearLayout mAlarmCreate;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_activity);
        mContext = this;
        
        mAlarmListView = ((ListView)findViewById(R.id.alarms_list));
        // When the adapter reports zero rows, including when no cursor could be loaded, the list
        // hides itself and shows empty_result instead.
        mAlarmListView.setEmptyView(findViewById(R.id.empty_result));
        mAlarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		    	// The adapter always builds rows as AlarmListView, so the tapped view already
		    	// carries the row's values; they are read from the view, not queried again from
		    	// the cursor.
		    	AlarmListView alarmList = (AlarmListView)itemView;
				if(alarmList != null) {
					int aid =  alarmList.getAid();
					String number = alarmList.getPhoneNumber();
					String title = alarmList.getTitle();
					String AreaName = alarmList.getAreaName();
					String AreaGmt = alarmList.getAreaGmt();
					int alarmHour = alarmList.getHour();
					int alarmMinute = alarmList.getMinute();
					int sound = alarmList.getSound();
					int repeat = alarmList.getRepeat();
					
					Intent alarm_prefs = new Intent(mContext,AlarmPrefs.class);
					alarm_prefs.putExtra("Aid", aid);
					alarm_prefs.putExtra("AreaName", AreaName);
					alarm_prefs.putExtra("AreaGmt", AreaGmt);
					alarm_prefs.putExtra("AlarmHour", alarmHour);
					alarm_prefs.putExtra("AlarmMinute", alarmMinute);
					alarm_prefs.putExtra("Sound", sound);
					alarm_prefs.putExtra("Repeat", repeat);
					alarm_prefs.putExtra("PhoneNumber", number);
					alarm_prefs.putExtra("Title", title);
					startActivity(alarm_prefs);
				}
			} 			
        });
        
        mAdapter = new AlarmListAdapter(this);
        mAdapter.loadAlarmsData();
        mAlarmListView.setAdapter(mAdapter);
        
        mAlarmCreate=((LinearLayout)findViewById(R.id.layout_alarm_create));
        mAlarmCreate.setClickable(true);
        mAlarmCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				    Intent alarm_prefs = new Intent(mContext,AlarmPrefs.class);
				    startActivity(alarm_prefs);
			}
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.destroyAdapter();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the data is
        // loaded twice at start; notifyDataSetChanged runs only when a new cursor was obtained.
        if (mAdapter.loadAlarmsData()){
        	mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	if (menu != null) {
			menu.add(0, MENU_OPTION_DELETE, 0, R.string.opt_menu_delete)
					.setIcon(R.drawable.ic_menu_done);
		}

		return true;
    }
    
    /**
     * Runs each time the menu is shown: clearing first keeps the delete item from being added
     * twice, and it swaps the icon set in onCreateOptionsMenu.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			menu.clear();
			menu.add(0, MENU_OPTION_DELETE, 0, R.string.opt_menu_delete)
					.setIcon(R.drawable.ic_menu_delete);
		}
		return true;
	}
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		// Any other item id falls through and still returns true, marking the selection as
		// handled.
		switch (item.getItemId()) {
		case MENU_OPTION_DELETE: {
			 intent = new Intent(this, AlarmListEdit.class);
			 startActivity(intent);
			break;
		}
		}

		return true;
	}
}
