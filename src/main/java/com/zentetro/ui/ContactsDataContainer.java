/*
 * Builds and caches, in static fields, a map from index-section key to the list of phone contacts
 * whose names start in that section, for an alphabetised contact picker. getFilteringData reads
 * phone rows from the Android contacts provider, keeps or drops them by number prefix according to
 * the roaming flag, and files each row under a Korean-initial or English-letter section, with a
 * catch-all for the rest. The map is rebuilt only after clearContactsList runs or the roaming flag
 * changes, so every caller shares one copy. getContactsPhoneData runs a separate, uncached query
 * that maps each number to its phone-type column.
 */
package com.zentetro.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zentetro.utils.ContactHelper;
import com.zentetro.utils.EnglishUtils;
import com.zentetro.utils.HangulUtils;
import com.zentetro.utils.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ContactsDataContainer {

	private static int mContactsCount = 0;
	/**
	 * Set to true once the section map has been built; while it stays true, getFilteringData
	 * returns the cached map without querying again.
	 */
	public static boolean mLoadContacts = false;
	/**
	 * Roaming flag the cached map was built with; a call with a different flag clears the cache so
	 * the number filter is applied again.
	 */
	public static boolean mRoaming	    = false;

	private int mHeaderCount;
	
	// Used for sorting
	private static final Comparator<ContactsData> sDisplayNameComparator = new Comparator<ContactsData>() {
	    private final Collator collator = Collator.getInstance();
	    public int compare(ContactsData map1, ContactsData map2) {
	      	return collator.compare(map1.getDisplayName(), map2.getDisplayName());
	    }
	};

	private Context mContext;
	/**
	 * Every preset section key starts with a null value, and a list is created only when the first
	 * contact lands in that section, so callers see null for empty sections.
	 */
	private static Map<String, ArrayList<ContactsData> > mSectionItemList;

	private static Cursor mCursor;

	private static final String THIS_FILE = "ContactsDataContainer";

	/**
	 * Forces a rebuild on the next getFilteringData call; when the map is null or already empty it
	 * does nothing and the loaded flag is left as it is.
	 */
	public static void clearContactsList() {
		if (mSectionItemList != null) {
			if (mSectionItemList.size() > 0) {
				mSectionItemList.clear();
			    mLoadContacts = false;
			}
		}
	}
	public static int getContactsCount() { return mContactsCount; }


	public static Map<String, ArrayList<ContactsData> > getFilteringData(Context context, String locale, boolean roaming) {
		if (mRoaming != roaming)
		{
			clearContactsList();
			mRoaming = roaming;
		}
		if (!mLoadContacts) {
			mSectionItemList = new HashMap<String, ArrayList<ContactsData> >();
			// Any locale string other than the Korean-language name, compared ignoring case, gets
			// the English sections and the "#" catch-all.
			if (locale.equalsIgnoreCase("한국어")) {
				for (int i = 0; i < HangulUtils.INITIAL_HANGUL_SECTION.length; i++) {
					mSectionItemList
							.put(HangulUtils.INITIAL_HANGUL_SECTION[i], null);
				}
				mSectionItemList.put("기타", null);
			} else {
				for (int i = 0; i < EnglishUtils.INITIAL_ENGLISH_SECTION.length; i++) {
					mSectionItemList
							.put(EnglishUtils.INITIAL_ENGLISH_SECTION[i], null);
				}
				mSectionItemList.put("#", null);
			}
					
			
			// Without roaming only numbers beginning with "+" or "00" are kept, and with roaming
			// only numbers beginning with neither; for example "+8210..." is listed only when
			// roaming is false.
			final String THIS_SQL_WHERE = (!roaming) ? "(data1 like '+%' or data1 like '00%')"
					: "(data1 not like '+%' and data1 not like '00%')";
			ArrayList<ContactsData> items = null;
			// The provider sorts rows by display_name, and the lists are sorted again with the
			// Collator after the loop. A null cursor skips the loop, leaving every section null
			// while the map is still marked loaded.
			Cursor ret = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "contact_id", "display_name", "data1" }, THIS_SQL_WHERE, null, 
					"display_name");
			
		    String contactName = null;
		    String contactId = null;
		    String contactPhone = null;
		    String contactPhoto = null;
		    // The matched section; only read when the name matched one
		    String sectionStr = null;
		    
			if (ret != null) {
			    int contactIDId = ret.getColumnIndex("contact_id");
			    int contactPhoneId = ret.getColumnIndex("data1");			            
				int contactNameId = ret.getColumnIndex("display_name");
				
				ArrayList<PhoneItem> phoneItemList = new ArrayList<PhoneItem>();
				// Set again for each row: a name that matches no section goes to the catch-all.
				boolean isExtraSection = false;
				while (ret.moveToNext()) {
					// Contacts ID
					contactId = ret.getString(contactIDId);
					// Phone Number
					contactPhone = ret.getString(contactPhoneId);
					// Display Name
					contactName = ret.getString(contactNameId);
					// Rows with a null or empty display name are skipped and appear in no section.
					if (contactName != null && contactName.length() != 0) {						
						items = null;
						// Each row gets its own one-element phone list, so a contact with two
						// matching numbers becomes two separate entries.
						phoneItemList = new ArrayList<PhoneItem>();
						isExtraSection = true;
						if (locale.equalsIgnoreCase("한국어")) {
							// The name's initial string is matched against the Hangul sections
							// ignoring case; a non-empty value that matches none leaves
							// isExtraSection true, so the row goes to "기타".
							String firstChosung = HangulUtils.getHangulChosung(contactName);
							char baseChar;
							// An empty initial string, or one that matches no section, goes to the
							// catch-all section.
							if(firstChosung.length() != 0) {
								baseChar = firstChosung.charAt(0);
								for (int i = 0; i < HangulUtils.INITIAL_HANGUL_SECTION.length; i++) {
									if(firstChosung.equalsIgnoreCase(HangulUtils.INITIAL_HANGUL_SECTION[i])) {
										isExtraSection = false;
										sectionStr = HangulUtils.INITIAL_HANGUL_SECTION[i];
										break;
									}
								}
							}
							else {
								baseChar = '#';
								isExtraSection = true;
								sectionStr = "기타";
							}


							// The phone item is labelled with the type name for the fixed code 99,
							// not with the row's own phone type.
							PhoneItem item = new PhoneItem(ContactHelper.getPhoneTypeName(99),contactPhone);
							phoneItemList.add(item);
							if(isExtraSection) {
								items = mSectionItemList.get("기타");
								if(items == null) {									
								    items = new ArrayList<ContactsData>();
								    mSectionItemList.put("기타", items);
								}

							}
							else {
								// A section is only created for preset keys, so an unknown
								// sectionStr leaves items null and the contact is dropped.
								if(mSectionItemList.containsKey(sectionStr)) {
									items = mSectionItemList.get(sectionStr);
									if(items == null) {									
									    items = new ArrayList<ContactsData>();
									    mSectionItemList.put(sectionStr, items);
									}
								}
							}
						}
						else {
							// A "#" result, or any letter that matches no English section, leaves
							// isExtraSection true and files the row under "#".
							String firstChar = EnglishUtils.getEnglishChar(contactName);
							if(!firstChar.equalsIgnoreCase("#")) {
								for (int i = 0; i < EnglishUtils.INITIAL_ENGLISH_SECTION.length; i++) {
									if(firstChar.equalsIgnoreCase(EnglishUtils.INITIAL_ENGLISH_SECTION[i])) {
										isExtraSection = false;
										sectionStr = EnglishUtils.INITIAL_ENGLISH_SECTION[i];
										break;
									}
								}
							}
							else {
								isExtraSection = true;
								sectionStr = "#";
							}

							PhoneItem item = new PhoneItem(ContactHelper.getPhoneTypeName(99),contactPhone);
							phoneItemList.add(item);
							
							if(isExtraSection) {
								items = mSectionItemList.get("#");
								if(items == null) {									
								    items = new ArrayList<ContactsData>();
								    mSectionItemList.put("#", items);
								}

							}
							else {
								if(mSectionItemList.containsKey(sectionStr)) {
									items = mSectionItemList.get(sectionStr);
									if(items == null) {									
									    items = new ArrayList<ContactsData>();
									    mSectionItemList.put(sectionStr, items);
									}
								}
							}
						}
						// items is null only when sectionStr is not a preset key; in that case the
						// row is dropped.
						if(items != null) {
							items.add(new ContactsData(contactName, contactPhone, contactId, contactPhoto, phoneItemList));
						}
						
					}
				}
				ret.close();
			}

			 Log.e(THIS_FILE, "getContactsPhoneData : 5");
			// Lists with fewer than two entries are left as they are; an exception thrown while
			// sorting is caught, so the map is still marked loaded and returned.
			for(Object section : ( mSectionItemList.keySet() ) ) {				
				items = mSectionItemList.get(section);
				if(items != null) {
					if(items.size() > 1)
					{
						try
						{
							Collections.sort(items, sDisplayNameComparator);
						}
						catch(Exception ee) {
							
						}
					}
				}
			}
			mLoadContacts = true;

		}
		return mSectionItemList;
	}
	
	
	/**
	 * Builds a new map on every call, keyed by number with the data2 column as value, using the
	 * same prefix filter as getFilteringData. When the same number occurs in several rows, the
	 * last row read decides its value. It returns an empty map when the cursor is null and null
	 * when the query throws IllegalArgumentException.
	 */
	public static Map<String, String> getContactsPhoneData(Context context, boolean roaming) {
		Map<String, String> phoneList = new HashMap<String, String>();
		phoneList.clear();
		
		String filter = null;
		if (!roaming)
			filter = "data1 like '+%' or data1 like '00%'";
		else
			filter = "data1 not like '+%' and data1 not like '00%'";

		Cursor ret;
		try {
			ret = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "data1", "data2", "data3" }, filter, null, null);
			if (ret == null)
				return phoneList;
		} catch (IllegalArgumentException e) {
			return null;
		}

		while (ret.moveToNext()) {
			String contactPhoneNumber = ret.getString(ret.getColumnIndex("data1"));
			String contactPhoneType = ret.getString(ret.getColumnIndex("data2"));

			if (!roaming) {
				phoneList.put(contactPhoneNumber, contactPhoneType);
			} else {
				phoneList.put(contactPhoneNumber, contactPhoneType);
			}
		}

		ret.close();
		return phoneList;
	}

}
