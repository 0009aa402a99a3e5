/*
 * Holds one favorites row in memory and turns it into ContentValues for DBManager.insertFavorites.
 * The keys are the same FIELD_ names that DBManager's CREATE TABLE uses, so renaming a constant
 * renames the column in both places.
 */
package com.zentetro.db;

import android.content.ContentValues;

/**
 * Row model for the favorites table; the FIELD_ constants are the column names used in
 * ContentValues. fid is the grid slot the favorite sits in.
 */
public class FavoritesData
{
	public static String FIELD_FID = "fid";
	public static String FIELD_DISPLAYNAME = "displayName";
	public static String FIELD_PHONENUMBER = "phoneNumber";
	public static String FIELD_UID = "uid";
	public static String FIELD_IDENTIFIER = "identifier";
	public static String FIELD_FIELD1 = "field1";
	public static String FIELD_FIELD2 = "field2";
	public static String FIELD_FIELD3 = "field3";
	public static String FIELD_FIELD4 = "field4";

	private int fid;
	private String display_name;
	private String phone_number;
	private String uid;
	private String identifier;
	private String field1;
	private String field2;
	private String field3;
	private String field4;

	public FavoritesData(int aFid, String aName, String aPhone, String aUid, String aIdentifier,
			String aField1, String aField2, String aField3, String aField4)
	{
		fid = aFid;
		display_name = aName;
		phone_number = aPhone;
		uid = aUid;
		identifier = aIdentifier;
		field1 = aField1;
		field2 = aField2;
		field3 = aField3;
		field4 = aField4;
	}

	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();

		// fid is put explicitly, so the insert uses the caller's slot as the row key instead of
		// letting SQLite pick one.
		cv.put(FIELD_FID, fid);
		// Null strings are stored as NULL columns.
		cv.put(FIELD_DISPLAYNAME, display_name);
		cv.put(FIELD_PHONENUMBER, phone_number);
		cv.put(FIELD_UID, uid);
		cv.put(FIELD_IDENTIFIER, identifier);
		cv.put(FIELD_FIELD1, field1);
		cv.put(FIELD_FIELD2, field2);
		cv.put(FIELD_FIELD3, field3);
		cv.put(FIELD_FIELD4, field4);

		return cv;
	}
}
