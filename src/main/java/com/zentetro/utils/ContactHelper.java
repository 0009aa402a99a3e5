/*
 * Looks up device contacts by phone number through the Contacts provider, loads their photos as
 * drawables, normalizes dialed numbers into a plus-prefixed form, and adds or deletes simple phone
 * contacts. Number lookups go through getContactsByPhoneNumber, whose first row feeds the ID
 * lookup and the photo path. getPhoto by number passes the resolved contact ID to getPhoto by ID.
 * removeDirectNumber uses getContactsIDByPhoneNumber to find the contact to delete. No state is
 * kept between calls; each query opens and closes its own cursor.
 */
package com.zentetro.utils;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactHelper {

	/**
	 * Returns the display name of the first row the phone-lookup filter matches, or null when the
	 * number is null, empty or matches nothing.
	 */
	public static String getContactsNameByPhoneNumber(Context context, String number)
	{
		String name = null;
		if ((number != null) && (number.length() != 0))
		{
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

			 Cursor c = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);

			 if (c != null)
			 {
			   if (c.moveToNext())
			     name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			   c.close();
			   }
			}
		return name;
	}

	/**
	 * Returns an open cursor with ID, name and photo ID columns for contacts matching the number,
	 * or null if the query fails to produce one; the caller must close it.
	 */
	public static Cursor getContactsByPhoneNumber(Context ctx, String phone_number){
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
		Cursor c = ctx.getContentResolver().query(uri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID }, null, null, null);

		return c;
	}

	/**
	 * Gives the contact ID of the first match, using 0 as the "not found" value for a null or
	 * empty number, a null cursor or an empty result; removeDirectNumber relies on that 0.
	 */
	public static long getContactsIDByPhoneNumber(Context context, String number)
	{
		 long uid = 0;

		if ((number != null) && (number.length() != 0))
		{
			 Cursor c = getContactsByPhoneNumber(context, number);

			 if (c != null)
			 {
			   if(c.getCount() > 0){
			   if (c.moveToFirst()){
				   uid = c.getLong(c.getColumnIndex(PhoneLookup._ID));
			   }
			   }
			   c.close();
			}
		}
		return uid;
	}

	/**
	 * Builds a cursor over all contacts that have at least one phone number, sorted by display
	 * name using the locale's collation.
	 */
	private Cursor getContactsCursor(Context ctx){
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ";
		Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
				null,
				selection,       /* Only contacts that have a phone number. */
				null,       /* Selection arguments (none). */
				sortOrder);
		return cursor;
	}

	/**
	 * Maps a Phone type constant to the same label set as getPhoneTypeEngName in Korean; any type
	 * not listed, such as TYPE_MAIN, falls through to the default.
	 */
	public static String getPhoneTypeName(int type){
		String PhoneType = "기타2";
		switch(type){
		case Phone.TYPE_HOME:
			PhoneType = "집";
			break;
		case Phone.TYPE_MOBILE:
			PhoneType = "휴대폰";
			break;
		case Phone.TYPE_WORK:
			PhoneType = "회사";
			break;
		case Phone.TYPE_FAX_WORK:
			PhoneType = "회사팩스";
			break;
		case Phone.TYPE_FAX_HOME:
			PhoneType = "집 팩스";
			break;
		case Phone.TYPE_PAGER:
			PhoneType = "호출기";
			break;
		case Phone.TYPE_OTHER:
			PhoneType = "기타";
			break;
		case Phone.TYPE_CALLBACK:
			PhoneType = "회신번호";
			break;
		}
		return PhoneType;
	}

	/**
	 * Any type not handled by a case, for example Phone.TYPE_MAIN or a custom type, keeps the
	 * "Etc2" default.
	 */
	public static String getPhoneTypeEngName(int type){
		String PhoneType = "Etc2";
		switch(type){
		case Phone.TYPE_HOME:
			PhoneType = "Home";
			break;
		case Phone.TYPE_MOBILE:
			PhoneType = "Mobile";
			break;
		case Phone.TYPE_WORK:
			PhoneType = "Company";
			break;
		case Phone.TYPE_FAX_WORK:
			PhoneType = "Company Fax";
			break;
		case Phone.TYPE_FAX_HOME:
			PhoneType = "Home Fax";
			break;
		case Phone.TYPE_PAGER:
			PhoneType = "Pager";
			break;
		case Phone.TYPE_OTHER:
			PhoneType = "Etc";
			break;
		case Phone.TYPE_CALLBACK:
			PhoneType = "Callback";
			break;
		}
		return PhoneType;
	}

	/**
	 * Returns the contact's photo directory URI only when a Photo data row exists for the ID, and
	 * null when the query fails, returns no cursor or finds no row.
	 */
	public static Uri getPhotoUri(Context ctx, String uid) {
		boolean hasPhoto;
		try {
			Cursor cur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID  + "=? AND "
							+ ContactsContract.Data.MIMETYPE + "=?",
							new String[] { uid, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
			if (cur == null) {
				return null;
			}
			hasPhoto = cur.moveToFirst();
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (!hasPhoto) {
			return null;
		}
		// Reached only after a photo row matched this ID, and uid must parse as a long, since a
		// parse failure here is outside the try.
		return Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(uid)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Resolves the number to its first matching contact and returns that contact's rounded photo,
	 * but only when the lookup row also reports a positive photo ID.
	 */
	public static Drawable getPhoto(Context ctx, String phone) {

		Cursor c = getContactsByPhoneNumber(ctx, phone);
		if (c != null)
		 {
		   if(c.getCount() > 0){
		   if (c.moveToFirst()){
			   long id = c.getLong(c.getColumnIndex(PhoneLookup._ID));
			   long photo_id = c.getLong(c.getColumnIndex(PhoneLookup.PHOTO_ID));
			   // The cursor is closed before the nested getPhoto call, which opens its own query.
			   c.close();

			   if (id > 0) {
					Drawable photo = getPhoto(ctx, Long.toString(id), true);
					if (photo != null && photo_id > 0) {
					   return photo;
				   }
			   }
		   }
		   } else c.close();
		}
		return null;
	}

	/**
	 * The query only checks that a Photo data row exists for the ID; the image bytes come from the
	 * contact's photo stream afterwards.
	 */
	public static Drawable getPhoto(Context ctx, String uid, boolean rounded) {
		Cursor cur = null;
		try {
			cur = ctx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID  + "=? AND "
							+ ContactsContract.Data.MIMETYPE + "=?",
							new String[] { uid, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
			if (cur == null) {
				return null;
			}
			if (cur.getCount() == 0) {
				return null;
			}

		}
		catch(Exception e) {
			return null;
		} finally {

			// The finally block closes the cursor on every path, including the early null returns
			// for an empty result.
			if (cur != null) {
				cur.close();
			}
		}

		Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(uid));
		InputStream photoDataStream = Contacts.openContactPhotoInputStream( ctx.getContentResolver(), contactPhotoUri);

		Drawable drawableBitmap = null;

		// When rounded, the bitmap is decoded and its corners are rounded with radius 5 by
		// BitmapHelper; if decoding yields null, a BitmapDrawable is still built around the null
		// bitmap.
		if(!rounded){
			drawableBitmap = BitmapDrawable.createFromStream(photoDataStream, "UserPhoto");
		}
		else{
			Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
			if(photo != null){
				Bitmap roundedPhoto = BitmapHelper.getRoundedCornerBitmap(ctx, photo, 5);
				drawableBitmap = new BitmapDrawable(roundedPhoto);
			}
			else drawableBitmap = new BitmapDrawable(photo);
		}
		if (photoDataStream != null) {
			try {
				photoDataStream.close();
			} catch (IOException e) {
			}
		}
		return drawableBitmap;
	}


	/**
	 * Normalizes a number after stripping separators; results of 5 characters or fewer, and
	 * numbers already starting with "+", come back stripped but otherwise unchanged. For example,
	 * "001-2345-6789" becomes "00123456789", the digit after "00" is 1, and the result is
	 * "+23456789".
	 */
	public static String fullNumber(final String number, final boolean localBypass) {
		String result = "";
		
		if((number == null) || (number.length() == 0)){
			return result;
		}
		
		result = PhoneNumberUtils.stripSeparators(number);
		
		if (result != null && result.length() > 5) {
			String first = result.substring(0, 1);
			String second;
			
			if (first != null
					&& (!first.equals("+"))) {
				if (first.equals("0")) {
					second = result.substring(1, 2);
	
					if (second != null
						 && second.equals("0")) {
						String head = result.substring(2, 3);
	
						try {
							int num = Integer.parseInt(head);
							// A single-digit prefix after "00" in this set is dropped along with
							// the "00", and the rest is returned at once.
							if (num == 1 || num == 2 || num == 5 || num == 6 || num == 8) {
								result = "+" + result.substring(3, result.length());
								return result;
							}
						} catch (NumberFormatException e) {
							return result;
						}
						
						// Otherwise the three digits after "00" are checked against a second set.
						// "00700123456" gives head "700", so the result becomes "+123456". A
						// number whose three digits are not in the set is left as stripped.
						head = result.substring(2, 5);
						try {
							int num = Integer.parseInt(head);
							if (num == 300 || num == 700 || num == 770 || num == 777 
								|| num == 365 || num == 321 || num == 755 || num == 707 || num == 765 
								|| num == 766 || num == 782) {
								result = "+" + result.substring(5, result.length());
							}
						} catch (NumberFormatException e) {
	
						}
	
					} else {
						// A single leading zero is replaced by "+82" unless localBypass is set, so
						// "01012345678" becomes "+821012345678".
						if (!localBypass)
							result = "+82" + result.substring(1, result.length());
					} // if
				} else {
					// A number that starts with a digit other than 0 simply gets a "+" prepended,
					// as in "12345678" to "+12345678".
					result = "+" + result;
				} // if
			} // if
		} // if
		
		return result;
	} //fullNumber
	
	
	/**
	 * Inserts one raw contact with no account and attaches a structured name (display and given
	 * name both set to name) and a main-type phone number to it. Returns false if the batch
	 * throws.
	 */
	public static Boolean addDirectNumber(final Context ctx, final String name, final String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
         
        // Read while the list is still empty, so it is 0: the index of the raw-contact insert that
        // the back references below resolve to its new ID.
        int rawContactID = ops.size();
        
        // Adding insert operation to operations list
        // to insert a new raw contact in the table ContactsContract.RawContacts
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(RawContacts.ACCOUNT_NAME, null);
        ops.add(builder.build());
        
        // Adding insert operation to operations list
        // to insert display name in the table ContactsContract.Data
        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactID);
        builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(StructuredName.DISPLAY_NAME, name); // Name of the contact
        builder.withValue(StructuredName.GIVEN_NAME, name);
        ops.add(builder.build());
 
        // Adding insert operation to operations list
        // to insert Phone number in the table ContactsContract.Data
        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactID);
        builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        builder.withValue(Phone.NUMBER, number); // Number of the contact
        builder.withValue(Phone.TYPE, Phone.TYPE_MAIN); //Type of the number
        ops.add(builder.build());
         
        try
        {
            // Executing all the insert operations as a single database transaction
            ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
	} //addDirectNumber

	/**
	 * Deletes every raw contact belonging to the contact whose first lookup match is this number,
	 * which removes the whole contact. Returns false when no contact matches or the batch throws.
	 */
	public static Boolean removeDirectNumber(final Context ctx, final String name, final String number) {
		long uid = getContactsIDByPhoneNumber(ctx, number);
		
		if(uid == 0) return false;
		
		// Creating an instance of ContentProviderOperation for deleting raw contact
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(ContactsContract.RawContacts.CONTENT_URI);
        builder.withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[]{String.valueOf(uid)});
        ops.add(builder.build());
         
        try 
        {
            // Executing all the delete operations as a single database transaction
            ctx.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
	} //removeDirectNumber
}
