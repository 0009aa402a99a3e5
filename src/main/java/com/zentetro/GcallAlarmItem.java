/*
 * Holds one alarm's settings as public fields that only the constructor fills: id, title, hour and
 * minute, type, repeat and sound flags, area name, offset text and number.
 */
package com.zentetro;

public class GcallAlarmItem {
	public int Aid;
	public String Title;
	public int Hour;
	public int Minute;
	public int Type;
	public int Repeat;
	public int Sound;  // 0:vibration only, 1:audio only
	public String AreaName;
	public String AreaGmt;
	public String Number;	
	
	GcallAlarmItem(int aid, String title, int hour, int minute, int type, int repeat, int sound, String area_name, String area_gmt, String number)
	{		
		Aid = aid;
		Title = title;
		Hour = hour;
		Minute = minute;
		Type = type;
		Repeat = repeat;
		Sound = sound;
		AreaName = area_name;
		AreaGmt = area_gmt;
		Number = number;
	}
}
