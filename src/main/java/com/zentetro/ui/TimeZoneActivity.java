/*
 * Lists every time zone ID the runtime knows. When one is tapped, it returns that ID to the caller
 * as the "Area" extra and its offset text as "Gmt", then finishes. getGmt cuts the offset out of
 * the zone's short display name for the current date.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zentetro.R;
import com.zentetro.utils.Log;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This activity provides to select time zone
 */
public class TimeZoneActivity extends Activity {

    private ArrayAdapter<String> mAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.time_zone_list);
        
        String[] zoneIds = TimeZone.getAvailableIDs();

        mAdapter = new ArrayAdapter<String>(TimeZoneActivity.this,
                android.R.layout.simple_list_item_1, zoneIds);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("Area", mAdapter.getItem(position));
                intent.putExtra("Gmt", getGmt(mAdapter.getItem(position)));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Derives an offset string such as "+0900" from the zone's short name; a null or empty area
     * returns the preset default unchanged.
     */
    private String getGmt(String area) {
        String gmtTime = "+9000";
        if (area == null || area.length() == 0) {
            return gmtTime;
        }

        Date today = new Date();

        // TimeZone.getTimeZone falls back to GMT for an unknown ID, which then yields "+0000".
        TimeZone tz = TimeZone.getTimeZone(area);

        // Uses today's daylight-saving state, so a zone that observes it can give a different
        // offset depending on the season.
        String tzName = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT, Locale.ROOT);
        tz.getDisplayName(tz.inDaylightTime(today), TimeZone.LONG);
        Log.d("TIME_ZONE", "SHORT NAME=" + tzName);

        gmtTime = tzName;
        try {
            // Strips the first three characters of the short zone name and the colon, e.g.
            // "GMT+05:30" gives "+0530", and "GMT" itself "+0000"; a name shorter than three
            // characters leaves the whole name as the result.
            gmtTime = tzName.substring(3, tzName.length()).replace(":", "");
            if (gmtTime.length() == 0) gmtTime = "+0000";

            Log.d("TIME_ZONE", "GMT TIME=" + gmtTime);
        } catch (IndexOutOfBoundsException e) {
        }

        return gmtTime;
    }
}
