/*
 * Plain holder pairing a phone number with its type code and a check flag.
 */
package com.zentetro.ui;

public class ContactsPhoneItem {
	public int    CheckFlag;
	public int    PhoneType;
	public String PhoneNumber;
	
	ContactsPhoneItem(int aPhoneType, String aPhoneNumber, int aCheckFlag) {
		PhoneType  = aPhoneType;
		PhoneNumber = aPhoneNumber;
		CheckFlag  = aCheckFlag;
	}
}
