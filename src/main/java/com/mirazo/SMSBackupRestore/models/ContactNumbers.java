package com.mirazo.SMSBackupRestore.models;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The numbers of one contact in a backup file, with the contact name and the number of records
 * they have. Removing or restoring a conversation keeps the records whose number is one of these.
 */
public abstract class ContactNumbers implements Serializable {
	private static final long serialVersionUID = -4723095617245088123L;

	protected String mName;

	protected int mCount;

	/**
	 * A null number is kept as "", so records without a number still find their group.
	 */
	private ArrayList<String> mNumbers = new ArrayList<String>();

	/**
	 * Null until preparePartialMatches. It is serialized with the numbers, because the
	 * preparation happens before the object is passed to another activity.
	 */
	private ArrayList<String> mPartialMatchNumbers;

	public void addNumber(String number) {
		mNumbers.add(number == null ? "" : number);
	}

	/**
	 * True when the address is one of the numbers. After preparePartialMatches, an address that
	 * holds digits also matches a number written another way, e.g. "+1 650-555-1234" and
	 * "6505551234".
	 */
	public boolean containsNumber(String address) {
		final String number = address == null ? "" : address;

		if (mNumbers.contains(number)) {
			return true;
		}

		if (mPartialMatchNumbers != null && hasDigits(number)) {
			for (String partialMatchNumber : mPartialMatchNumbers) {
				if (PhoneNumberUtils.compare(number, partialMatchNumber)) {
					return true;
				}
			}
		}

		return false;
	}

	public int getCount() {
		return mCount;
	}

	public String getCountForDisplay() {
		return String.valueOf(mCount);
	}

	/**
	 * The first number, which may hold several addresses joined by "~".
	 */
	public String getNumber() {
		return mNumbers.size() > 0 ? mNumbers.get(0) : "";
	}

	/**
	 * Call once the numbers are added, for a group made from one search result, so that the
	 * other spellings of its numbers in the backup file match too. Numbers without digits, such
	 * as sender names, still match only exactly.
	 */
	public void preparePartialMatches() {
		mPartialMatchNumbers = new ArrayList<String>();

		for (String number : mNumbers) {
			if (hasDigits(number)) {
				mPartialMatchNumbers.add(PhoneNumberUtils.stripSeparators(number));
			}
		}
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * False for an empty name and for the "(Unknown)" of numbers that no contact has.
	 */
	protected boolean hasName() {
		return !TextUtils.isEmpty(mName) && !mName.equals("(Unknown)");
	}

	private static boolean hasDigits(String number) {
		for (int i = 0; i < number.length(); i++) {
			if (Character.isDigit(number.charAt(i))) {
				return true;
			}
		}

		return false;
	}
}
