/*
 * Describes one selectable country with Korean and English names, a dialling code, a GMT offset
 * string, a flag image name and two free-call values. It picks the name by locale and formats the
 * current time at the country's offset.
 */
package com.zentetro.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CountryItem {

	public String NameKor ;
	public String NameEng ;
	public String Code ;
	public String Gmt ;
	public String Flag ;
	public String Locale ;

	public int FreeMobile;
	public int FreeWired ;

	public final String FIELD_COUNTRY_CODE = "COUNTRY_CODE";
	public final String FIELD_COUNTRY_NAME = "COUNTRY_NAME";
	public final String FIELD_COUNTRY_FLAG = "COUNTRY_FLAG";
	public final String FIELD_COUNTRY_TIME = "COUNTRY_TIME";
	public final String FIELD_COUNTRY_GMT   = "COUNTRY_GMT";

	/**
	 * The flag name loses its last four characters whenever ".png" occurs after index 0, so
	 * "kr.png" becomes "kr"; a null flag is caught and Flag stays null.
	 */
	CountryItem(String aNameKor, String aNameEng, String aCode, String aGmt, String aFlag,
			int aFreeMobile, int aFreeWired, String aLocale) {

		NameKor = aNameKor;
		NameEng = aNameEng;
		Code = aCode;
		Gmt = aGmt;
		Locale = aLocale;

		//Set Flag File Name
		int i = 0;
		try {
			i = aFlag.indexOf(".png");
			if( i > 0) {
				Flag = aFlag.substring(0, (aFlag.length() -4));
			} else {
				Flag = aFlag;
			}
		} catch (NullPointerException e) {
			i = 0;
		}
		FreeMobile = aFreeMobile;
		FreeWired = aFreeWired;
	}

	public String getName() {

		String name;

		// The Korean name is returned only when the locale equals the Korean-language name,
		// ignoring case; every other locale gets the English name.
		if(Locale.equalsIgnoreCase("한국어"))
			name = NameKor;
		else
			name = NameEng;

		return name;
	}

	/**
	 * Only a five-character offset that starts with a sign is accepted: "+0900" becomes the zone
	 * "GMT+09:00" and the current time is formatted in it. Any other shape returns an empty
	 * string.
	 */
	public String getGmtTime(String aGmt)
	{
		String timeZone;
			
		if (aGmt.length() == 5) {
			if (aGmt.startsWith("+") || aGmt.startsWith("-")) {
				
				timeZone = String.format("GMT%s:%s", aGmt.substring(0, 3), aGmt.substring(3, aGmt.length()));

				SimpleDateFormat dateFormatGmt = new SimpleDateFormat("MMM-dd aa HH:mm");
				dateFormatGmt.setTimeZone(TimeZone.getTimeZone(timeZone));

				return dateFormatGmt.format(new Date());
			}
		}

		return "";
	}
}
