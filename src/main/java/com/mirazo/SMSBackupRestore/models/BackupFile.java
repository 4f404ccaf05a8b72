package com.mirazo.SMSBackupRestore.models;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.Serializable;

/**
 * A backup file or folder inside a folder that is either a plain path or a content:// tree Uri
 * string. It travels in Intents and Bundles, so it stays Serializable.
 */
public class BackupFile implements Serializable {
	private static final long serialVersionUID = -2315487290158307243L;

	private String mFolder;

	private String mFileName;

	private long mLastModified;

	private boolean mIsFolder;

	private String mSize;

	private long mBackupDate;

	private boolean mHasCalls;

	private boolean mHasMessages;

	private String mRecordsCountForDisplay;

	public BackupFile(String folder, String fileName) {
		super();
		mFolder = folder;
		mFileName = fileName;
	}

	public BackupFile(String folder, String fileName, long lastModified, boolean isFolder) {
		this(folder, fileName);
		mLastModified = lastModified;
		mIsFolder = isFolder;
	}

	public BackupFile(String folder, String fileName, long lastModified, boolean isFolder, String size) {
		this(folder, fileName, lastModified, isFolder);
		mSize = size;
	}

	/**
	 * Files without a backup_date attribute fall back to their last modified time.
	 */
	public long getBackupDate() {
		return mBackupDate > 0 ? mBackupDate : mLastModified;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getFolder() {
		return mFolder;
	}

	/**
	 * A plain folder gives "folder/name", with or without a trailing "/" on the folder. A
	 * content:// folder (a tree Uri, or a document Uri inside a tree) gives the Uri of the child
	 * document inside the same tree, e.g. ".../tree/primary%3ABackups" and "sms.xml" give
	 * ".../tree/primary%3ABackups/document/primary%3ABackups%2Fsms.xml". A volume root id such as
	 * "primary:" takes the name without a "/".
	 */
	public String getFullPath() {
		if (mFolder.startsWith("content://")) {
			final Uri folderUri = Uri.parse(mFolder);
			final String parentDocumentId = mFolder.contains("/document/") ?
					DocumentsContract.getDocumentId(folderUri) : DocumentsContract.getTreeDocumentId(folderUri);
			final String childDocumentId = parentDocumentId + (parentDocumentId.endsWith(":") ? "" : "/") + mFileName;
			return DocumentsContract.buildDocumentUriUsingTree(folderUri, childDocumentId).toString();
		}

		return mFolder.endsWith("/") ? mFolder + mFileName : mFolder + "/" + mFileName;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public String getRecordsCountForDisplay() {
		return mRecordsCountForDisplay;
	}

	public String getSize() {
		return mSize;
	}

	public boolean hasCalls() {
		return mHasCalls;
	}

	public boolean hasMessages() {
		return mHasMessages;
	}

	public boolean isFolder() {
		return mIsFolder;
	}

	public void setBackupDate(long backupDate) {
		mBackupDate = backupDate;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public void setHasCalls(boolean hasCalls) {
		mHasCalls = hasCalls;
	}

	public void setHasMessages(boolean hasMessages) {
		mHasMessages = hasMessages;
	}

	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}

	public void setRecordsCountForDisplay(String recordsCountForDisplay) {
		mRecordsCountForDisplay = recordsCountForDisplay;
	}

	public void setSize(String size) {
		mSize = size;
	}
}
