package com.zentetro.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentetro.GcallMain;
import com.zentetro.R;

/**
 * This class is activated when the reminder goes off and will post a
 * notification to the user. The pending intent specified in the alarm will be
 * fired and handled by this later.
 */
public class RepeatingAlarm extends BroadcastReceiver {
    private static final int ALARM_NOTI_ID = 1;
    
    @Override
	public void onReceive(Context context, Intent intent) {

        String title = intent.getStringExtra("NAME");
        String number = intent.getStringExtra("NUMBER");
        // A SOUND value above zero plays the default sound; zero or missing vibrates instead.
        int sound = intent.getIntExtra("SOUND", 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String alarm_noti_msg = context.getResources().getString(R.string.alarm_noti_desc, title);
        
        int icon = R.drawable.alarm_clock;
        CharSequence tickerText = alarm_noti_msg;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // Sound or vibrate
        if (sound > 0) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        CharSequence contentTitle = "GCall Alarm";
        CharSequence contentText = alarm_noti_msg;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        Intent notificationIntent = new Intent(context, GcallMain.class);
        // The extras go in before the PendingIntent is made, so the intent it launches carries them.
        notificationIntent.putExtra("NAME", title);
        notificationIntent.putExtra("NUMBER", number);
        // Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares one PendingIntent,
        // whose extras a newer alarm replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);

        // The fixed id means a new alarm replaces any alarm notification still showing.
        notificationManager.notify(ALARM_NOTI_ID, notification);

    }
}
