package com.mirazo.SMSBackupRestore.models;

/**
 * A conversation of a messages backup: the numbers of one contact, their message count and the
 * latest message. The natural order is latest message first.
 */
public class MessageContactNumbers extends ContactNumbers implements Comparable<MessageContactNumbers> {
	private static final long serialVersionUID = 2206395137014982616L;

	private String mBody;

	/**
	 * The date of the latest message; lower than any date until a number is added.
	 */
	private long mDate = Long.MIN_VALUE;

	public MessageContactNumbers() {
		super();
	}

	public MessageContactNumbers(String name, String number, String body, int count, long date) {
		super();
		mName = name;
		addNumber(number, body, count, date);
	}

	/**
	 * Adds the number with its messages; the body stays the latest message's.
	 */
	public void addNumber(String number, String body, int count, long date) {
		addNumber(number);
		mCount += count;

		if (date > mDate) {
			mDate = date;
			mBody = body;
		}
	}

	@Override
	public int compareTo(MessageContactNumbers another) {
		return mDate > another.mDate ? -1 : (mDate == another.mDate ? 0 : 1);
	}

	public String getBody() {
		return mBody;
	}

	/**
	 * The name with the number, e.g. "Ann (555123)", or only the number when there is no name.
	 */
	public String getNameAndNumberForHeader() {
		return hasName() ? mName + " (" + getNumber() + ")" : getNumber();
	}

	public String getNameOrNumber() {
		return hasName() ? mName : getNumber();
	}
}
