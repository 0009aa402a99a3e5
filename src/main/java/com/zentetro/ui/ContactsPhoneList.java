package com.zentetro.ui;

/**
 * One number of a contact offered in the picker's number dialog.
 */
public class ContactsPhoneList {
	public String ContactId;
	public String PhoneType;
	public String PhoneNumber;

	public ContactsPhoneList(String contactId, String type, String number) {
		ContactId = contactId;
		PhoneType = type;
		PhoneNumber = number;
	}
}
