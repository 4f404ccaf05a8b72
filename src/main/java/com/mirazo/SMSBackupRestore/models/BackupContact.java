package com.mirazo.SMSBackupRestore.models;

import android.text.TextUtils;

/**
 * A phone number with the contact it belongs to. Numbers with no contact keep the name
 * "(Unknown)" and the id "(Unknown)" plus the number.
 */
public class BackupContact {
	private String mId;

	private String mName;

	private String mNumber;

	private int mCount;

	public BackupContact() {
		super();
	}

	/**
	 * Adds one more name for a number made of several addresses, e.g. "Ann, Bob".
	 */
	public void appendName(String name) {
		mName = TextUtils.isEmpty(mName) ? name : mName + ", " + name;
	}

	public int getCount() {
		return mCount;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * The name, or the number when the name is empty or "(Unknown)".
	 */
	public String getNameOrNumber() {
		return (TextUtils.isEmpty(mName) || mName.equals("(Unknown)")) ? mNumber : mName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	/**
	 * Orders numbers for the sorted contact lists; a null number sorts like an empty one.
	 */
	protected static int compareNumbers(String number1, String number2) {
		return (number1 == null ? "" : number1).compareTo(number2 == null ? "" : number2);
	}
}
