package com.mirazo.SMSBackupRestore.models;

/**
 * One address of a messages backup with its message count and its latest message. The natural
 * order is by number, which the sorted contact list is searched by.
 */
public class MessageContact extends BackupContact implements Comparable<MessageContact> {
	private Long mDate = 0L;

	private String mBody;

	/**
	 * A search key that holds only the number.
	 */
	public MessageContact(String number) {
		super();
		setNumber(number);
	}

	public MessageContact(BackupContact contact) {
		super();
		setId(contact.getId());
		setName(contact.getName());
		setNumber(contact.getNumber());
		setCount(contact.getCount());
	}

	@Override
	public int compareTo(MessageContact another) {
		return compareNumbers(getNumber(), another.getNumber());
	}

	public String getBody() {
		return mBody;
	}

	public Long getDate() {
		return mDate;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public void setDate(long date) {
		mDate = date;
	}

	/**
	 * Counts one more message, and keeps its date and body when it is the latest so far.
	 */
	public void updateDateAndIncrementCount(long date, String body) {
		setCount(getCount() + 1);

		if (date > mDate) {
			mDate = date;
			mBody = body;
		}
	}
}
