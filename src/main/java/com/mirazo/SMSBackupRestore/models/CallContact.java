package com.mirazo.SMSBackupRestore.models;

/**
 * One number of a call log backup with its call count and its latest call. The natural order is
 * by number, which the sorted contact list is searched by.
 */
public class CallContact extends BackupContact implements Comparable<CallContact> {
	private CallDetail mLastCallDetail;

	/**
	 * A search key that holds only the number.
	 */
	public CallContact(String number) {
		super();
		setNumber(number);
	}

	public CallContact(BackupContact contact) {
		super();
		setId(contact.getId());
		setName(contact.getName());
		setNumber(contact.getNumber());
		setCount(contact.getCount());
	}

	/**
	 * Counts one more call, and makes it the last call when it is the latest so far.
	 */
	public void addCall(long date, int callType) {
		setCount(getCount() + 1);

		if (mLastCallDetail == null || date > mLastCallDetail.getDate()) {
			final CallDetail callDetail = new CallDetail();
			callDetail.setCallType(callType);
			callDetail.setDate(date);
			mLastCallDetail = callDetail;
		}
	}

	@Override
	public int compareTo(CallContact another) {
		return compareNumbers(getNumber(), another.getNumber());
	}

	public CallDetail getLastCallDetail() {
		return mLastCallDetail;
	}

	public void setLastCallDetail(CallDetail lastCallDetail) {
		mLastCallDetail = lastCallDetail;
	}
}
