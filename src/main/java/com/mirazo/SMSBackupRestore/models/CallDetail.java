package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;

/**
 * One call of a backup file. The natural order is newest first.
 */
public class CallDetail implements Serializable, Comparable<CallDetail> {
	private static final long serialVersionUID = 3650293417808226514L;

	private long mDate;

	/**
	 * In seconds.
	 */
	private long mDuration;

	/**
	 * A CallLog.Calls type: 1 incoming, 2 outgoing, 3 missed.
	 */
	private int mCallType;

	private String mNumber;

	private String mName;

	private BackupFile mBackupFile;

	public CallDetail() {
		super();
	}

	@Override
	public int compareTo(CallDetail another) {
		return mDate > another.mDate ? -1 : (mDate == another.mDate ? 0 : 1);
	}

	public BackupFile getBackupFile() {
		return mBackupFile;
	}

	public int getCallType() {
		return mCallType;
	}

	public long getDate() {
		return mDate;
	}

	public long getDuration() {
		return mDuration;
	}

	/**
	 * The contact name with the number, e.g. "Ann (555123)", or only the number when the name is
	 * unknown or is the number itself.
	 */
	public String getNameAndNumberForDisplay(Context context) {
		final String numberForDisplay = getNumberForDisplay(context);

		if (TextUtils.isEmpty(mName) || mName.equals(mNumber) || mName.equals("(Unknown)")) {
			return numberForDisplay;
		}

		return mName + " (" + numberForDisplay + ")";
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * The number, or "Unknown" for an empty number and the legacy "-1", "-2" and "-3".
	 */
	public String getNumberForDisplay(Context context) {
		return Common.isUnknownNumber(mNumber) ? context.getString(R.string.unknown) : mNumber;
	}

	public void setBackupFile(BackupFile backupFile) {
		mBackupFile = backupFile;
	}

	public void setCallType(int callType) {
		mCallType = callType;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setNumber(String number) {
		mNumber = number;
	}
}
