/*
 * Moves one alarm's fields between a ContentValues and this object, with the public FIELD_ names
 * as keys in both directions. The constructor reads a ContentValues, and getContentValues builds a
 * new one from the fields.
 */
package com.zentetro.db;

import android.content.ContentValues;

public class AlarmsData 
{
	public static String FIELD_AID = "aid";
	public static String FIELD_PHONENUMBER = "phoneNumber";
	public static String FIELD_DATE = "regDate";
	public static String FIELD_NAME = "displayName";
	public static String FIELD_HOUR = "alarmHour";
	public static String FIELD_MINUTE = "alarmMinute";
	public static String FIELD_SECOND = "alarmSecond";
	public static String FIELD_REPEAT = "alarmRepeat";
	public static String FIELD_SOUND = "alarmSound";
	public static String FIELD_AREA_NAME = "areaName";
	public static String FIELD_AREA_GMT = "areaGmt";
	
	
	private int aid;
	private String phone_number;
	private long reg_date;
	private String display_name;
	private int hour;
	private int minute;
	private int second;
	private int repeat;
	private int sound;
	private String areaName;
	private String areaGmt;
	
	// reg_date / 현재 시간으로 설정
	public AlarmsData(ContentValues cv)
	{
		phone_number = cv.getAsString(FIELD_PHONENUMBER);
		reg_date = System.currentTimeMillis();
		display_name = cv.getAsString(FIELD_NAME);
		hour = cv.getAsInteger(FIELD_HOUR);
		minute = cv.getAsInteger(FIELD_MINUTE);
		second = cv.getAsInteger(FIELD_SECOND);
		repeat = cv.getAsInteger(FIELD_REPEAT);
		sound = cv.getAsInteger(FIELD_SOUND);
		areaName = cv.getAsString(FIELD_AREA_NAME);
		areaGmt = cv.getAsString(FIELD_AREA_GMT);
	}
	
	/**
	 * Writes every field except aid, which the constructor never sets, so it stays 0.
	 */
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();

		cv.put(FIELD_PHONENUMBER, phone_number);
		cv.put(FIELD_DATE, reg_date);
		cv.put(FIELD_NAME, display_name);
		cv.put(FIELD_HOUR, hour);
		cv.put(FIELD_MINUTE, minute);
		cv.put(FIELD_SECOND, second);
		cv.put(FIELD_REPEAT, repeat);
		cv.put(FIELD_SOUND, sound);
		cv.put(FIELD_AREA_NAME, areaName);
		cv.put(FIELD_AREA_GMT, areaGmt);
				
		return cv;
	}
}
