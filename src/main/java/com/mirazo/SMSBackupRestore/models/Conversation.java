package com.mirazo.SMSBackupRestore.models;

/**
 * One conversation thread of the phone, as the conversation picker lists it.
 */
public class Conversation {
	private long mThreadId;

	private String mNameOrNumber;

	private String mBody;

	private int mMessageCount;

	private boolean mSelected;

	public Conversation(long threadId, String nameOrNumber, String body, int messageCount, boolean selected) {
		super();
		mThreadId = threadId;
		mNameOrNumber = nameOrNumber;
		mBody = body;
		mMessageCount = messageCount;
		mSelected = selected;
	}

	/**
	 * The thread's snippet, its latest message.
	 */
	public String getBody() {
		return mBody;
	}

	public int getMessageCount() {
		return mMessageCount;
	}

	public String getNameOrNumberForHeader() {
		return mNameOrNumber;
	}

	public long getThreadId() {
		return mThreadId;
	}

	/**
	 * True when the thread is in the "Selected Conversations" preference.
	 */
	public boolean isSelected() {
		return mSelected;
	}
}
