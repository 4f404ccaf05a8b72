package com.mirazo.SMSBackupRestore.models;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One sms or mms of a backup file. The natural order is newest first; MessageComparer gives
 * oldest first.
 */
public class Message implements Comparable<Message> {
	/**
	 * A non-text part of an mms: its position among the mms parts and the first half of its
	 * content type, e.g. "image".
	 */
	public static class AttachmentDetail {
		public int Ordinal;
		public String AttachmentType;

		public AttachmentDetail(int ordinal, String attachmentType) {
			super();
			Ordinal = ordinal;
			AttachmentType = attachmentType;
		}
	}

	/**
	 * The 1-based position of the sms or mms element in the file.
	 */
	private int mIndex;

	private String mBody;

	/**
	 * The sms type or the mms msg_box.
	 */
	private String mMessageType;

	private boolean mIncoming;

	private long mDate;

	private String mNumber;

	private String mSenderName;

	private BackupFile mBackupFile;

	private ArrayList<AttachmentDetail> mAttachmentDetails = new ArrayList<AttachmentDetail>();

	public Message() {
		super();
	}

	public void addAttachmentDetail(int ordinal, String attachmentType) {
		mAttachmentDetails.add(new AttachmentDetail(ordinal, attachmentType));
	}

	@Override
	public int compareTo(Message another) {
		return mDate > another.mDate ? -1 : (mDate == another.mDate ? 0 : 1);
	}

	/**
	 * Attachments are numbered from 0 in the order they were added.
	 */
	public AttachmentDetail getAttachmentDetail(int index) {
		return mAttachmentDetails.get(index);
	}

	public int getAttachmentsCount() {
		return mAttachmentDetails.size();
	}

	public BackupFile getBackupFile() {
		return mBackupFile;
	}

	public String getBody() {
		return mBody;
	}

	public long getDate() {
		return mDate;
	}

	public boolean getIncoming() {
		return mIncoming;
	}

	public int getIndex() {
		return mIndex;
	}

	public String getMessageType() {
		return mMessageType;
	}

	/**
	 * The sender name found for a search result, or the number.
	 */
	public String getNameOrNumber() {
		return TextUtils.isEmpty(mSenderName) ? mNumber : mSenderName;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setBackupFile(BackupFile backupFile) {
		mBackupFile = backupFile;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setIncoming(boolean incoming) {
		mIncoming = incoming;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void setMessageType(String messageType) {
		mMessageType = messageType;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public void setSenderName(String senderName) {
		mSenderName = senderName;
	}
}
