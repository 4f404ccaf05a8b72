package com.mirazo.SMSBackupRestore.models;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

/**
 * The numbers of one contact in a call log backup, their call count and the last call. The
 * natural order is last call first.
 */
public class CallContactNumbers extends ContactNumbers implements Comparable<CallContactNumbers> {
	private static final long serialVersionUID = -8302559107458196124L;

	private CallDetail mLastCallDetail;

	public CallContactNumbers() {
		super();
	}

	public CallContactNumbers(String name, String number, int count, CallDetail lastCallDetail) {
		super();
		mName = name;
		addNumber(number, count, lastCallDetail);
	}

	/**
	 * Adds the number with its calls; the last call stays the latest one.
	 */
	public void addNumber(String number, int count, CallDetail lastCallDetail) {
		addNumber(number);
		mCount += count;

		if (mLastCallDetail == null || lastCallDetail.getDate() > mLastCallDetail.getDate()) {
			mLastCallDetail = lastCallDetail;
		}
	}

	@Override
	public int compareTo(CallContactNumbers another) {
		final long date = mLastCallDetail == null ? 0 : mLastCallDetail.getDate();
		final long anotherDate = another.mLastCallDetail == null ? 0 : another.mLastCallDetail.getDate();
		return date > anotherDate ? -1 : (date == anotherDate ? 0 : 1);
	}

	public CallDetail getLastCallDetail() {
		return mLastCallDetail;
	}

	/**
	 * The name with the number, e.g. "Ann (555123)", only the number when there is no name, or
	 * "Unknown" for an unknown number.
	 */
	public String getNameAndNumberForDisplay(Context context) {
		if (Common.isUnknownNumber(getNumber())) {
			return context.getString(R.string.unknown);
		}

		return hasName() ? mName + " (" + getNumber() + ")" : getNumber();
	}

	/**
	 * The name, the number when there is no name, or "Unknown" for an unknown number.
	 */
	public String getNameOrNumberForDisplay(Context context) {
		if (Common.isUnknownNumber(getNumber())) {
			return context.getString(R.string.unknown);
		}

		return hasName() ? mName : getNumber();
	}
}
