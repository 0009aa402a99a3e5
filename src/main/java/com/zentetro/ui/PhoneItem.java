/*
 * Pairs a phone number with its type string; both fields are mutable.
 */
package com.zentetro.ui;

class PhoneItem {
	String PhoneType;
	String PhoneNumber;
	
	PhoneItem(String aType, String aNumber) {
		PhoneType = aType;
		PhoneNumber = aNumber;
	}
}
