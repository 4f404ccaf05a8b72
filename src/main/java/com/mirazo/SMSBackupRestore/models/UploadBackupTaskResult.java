/*
 * Records upload outcomes for each save location and file type in two maps that share one key, one
 * holding a status code and the other a message. addCloudBackupResult writes both maps, and
 * mergeResults copies another instance's entries over this one's. getCloudBackupResultForDisplay
 * reads both maps to build the display text for one location. The success checks treat a missing
 * entry as not failed.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.support.annotation.IntDef;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;

public class UploadBackupTaskResult implements Serializable {
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SKIPPED = 2;

	@IntDef({ STATUS_SUCCESS, STATUS_FAILED,
			STATUS_SKIPPED })
	@Retention(RetentionPolicy.SOURCE)
	public @interface UploadStatus {
	}

	private static final long serialVersionUID = -1389011387145000318L;

	/**
	 * Both maps use keys from generateMapKey, and an entry in one is normally matched by an entry
	 * in the other.
	 */
	private HashMap<String, Integer> mCloudBackupStatus;

	private HashMap<String, String> mCloudBackupMessages;

	public UploadBackupTaskResult() {
		super();
		mCloudBackupStatus = new HashMap<String, Integer>();
		mCloudBackupMessages = new HashMap<String, String>();
	}

	public void addCloudBackupResult(int backupFileType, String backupSaveLocation, @UploadStatus int uploadStatus,
	                                 String message) {
		final String mapKey = generateMapKey(backupFileType, backupSaveLocation);
		// A second call for the same file type and location replaces both the earlier status and
		// the earlier message.
		mCloudBackupStatus.put(mapKey, uploadStatus);
		mCloudBackupMessages.put(mapKey, message);
	}

	public String getCloudBackupMessage(int backupFileType, String backupSaveLocation) {
		return mCloudBackupMessages.get(generateMapKey(backupFileType, backupSaveLocation));
	}

	/**
	 * Builds the text for one location. When only one file type has an entry, or both share a
	 * status, a single word is shown. Otherwise there is one line per type. For example, calls
	 * success with messages failed gives two lines, and only the messages line is passed on as a
	 * link carrying its error.
	 */
	public SpannableStringBuilder getCloudBackupResultForDisplay(Context context, String backupSaveLocation) {
		final SpannableStringBuilder resultStatusToDisplay = new SpannableStringBuilder();
		String resultName = null;

		// File type 2 is calls, 1 is messages
		final Integer resultCallsFileInteger = mCloudBackupStatus.get(generateMapKey(
				BackupProcessor.BACKUP_MODE_CALLS, backupSaveLocation));
		final Integer resultMessagesFileInteger = mCloudBackupStatus.get(generateMapKey(
				BackupProcessor.BACKUP_MODE_MESSAGES, backupSaveLocation));

		// Neither file type has an entry for this location, so there is nothing uploaded to
		// report.
		if (resultCallsFileInteger == null && resultMessagesFileInteger == null) {
			resultStatusToDisplay.append(context.getString(R.string.files_not_created));
		} else {
			String successfulString = context.getString(R.string.successful);
			String failedString = context.getString(R.string.failed);
			String notUploadedString = context.getString(R.string.not_uploaded);

			// If multiple files were created and the results aren't the same, display result for each file type
			if (resultCallsFileInteger != null && resultMessagesFileInteger != null && !resultCallsFileInteger.equals(resultMessagesFileInteger)) {
				// Lowercased because in per-type lines these words follow the file type name in
				// the one_space_two format.
				successfulString = successfulString.toLowerCase(Locale.getDefault());
				failedString = failedString.toLowerCase(Locale.getDefault());
				notUploadedString = notUploadedString.toLowerCase(Locale.getDefault());

				addResultToDisplay(context, resultStatusToDisplay, resultCallsFileInteger, BackupProcessor.BACKUP_MODE_CALLS,
						backupSaveLocation, successfulString, failedString, notUploadedString);
				addResultToDisplay(context, resultStatusToDisplay, resultMessagesFileInteger, BackupProcessor.BACKUP_MODE_MESSAGES,
						backupSaveLocation, successfulString, failedString, notUploadedString);
			} else {
				// Here either exactly one entry exists or both are equal, so the non-null one
				// gives the shared status.
				final int resultInt = resultCallsFileInteger == null ? resultMessagesFileInteger : resultCallsFileInteger;

				switch (resultInt) {
					case STATUS_SUCCESS:
						resultName = successfulString;
						resultStatusToDisplay.append(resultName);
						break;
					case STATUS_FAILED:
						resultName = failedString;

						// Both messages are read even when only one type has an entry. A missing
						// one is null, which TextUtils.isEmpty treats as empty.
						String errorMessageToDisplay = getCloudBackupMessage(BackupProcessor.BACKUP_MODE_CALLS,
								backupSaveLocation);
						final String errorMessageMessages = getCloudBackupMessage(BackupProcessor.BACKUP_MODE_MESSAGES,
								backupSaveLocation);

						// Combine the calls and messages error messages, unless they are the same
						if (TextUtils.isEmpty(errorMessageToDisplay)) {
							errorMessageToDisplay = errorMessageMessages;
						} else if (!TextUtils.isEmpty(errorMessageMessages) && !errorMessageToDisplay.equals(errorMessageMessages)) {
							// For example, calls "timeout" and messages "quota" become "timeout"
							// and "quota" on two lines, while identical texts appear once.
							errorMessageToDisplay += "\n" + errorMessageMessages;
						}

						// Rather than appending plain text, passes the builder, the label and the
						// combined error text to Common.createLinkWithAlertDialog.
						Common.createLinkWithAlertDialog(resultStatusToDisplay, context, resultName, errorMessageToDisplay);

						break;
					case STATUS_SKIPPED:
						resultName = notUploadedString;
						resultStatusToDisplay.append(resultName);
						break;
				}
			}
		}

		return resultStatusToDisplay;
	}

	/**
	 * A location counts as successful only when neither the messages file nor the calls file
	 * recorded a failure.
	 */
	public boolean getCloudBackupSuccessful(String backupSaveLocation) {
		return getCloudBackupSuccessful(BackupProcessor.BACKUP_MODE_MESSAGES, backupSaveLocation)
				&& getCloudBackupSuccessful(BackupProcessor.BACKUP_MODE_CALLS, backupSaveLocation);
	}

	public boolean getCloudBackupSuccessful(int backupFileType, String backupSaveLocation) {
		final Integer backupStatusInteger = mCloudBackupStatus.get(generateMapKey(backupFileType, backupSaveLocation));
		// Only STATUS_FAILED returns false. A missing entry or STATUS_SKIPPED both count as
		// success.
		return backupStatusInteger == null || backupStatusInteger != STATUS_FAILED;
	}

	/**
	 * Entries from resultToMerge replace this object's entries with the same key. A null argument
	 * changes nothing.
	 */
	public void mergeResults(UploadBackupTaskResult resultToMerge) {
		if (resultToMerge != null) {
			mCloudBackupMessages.putAll(resultToMerge.mCloudBackupMessages);
			mCloudBackupStatus.putAll(resultToMerge.mCloudBackupStatus);
		}
	}

	/**
	 * These location strings must match the ones used when results were added, or those results
	 * are never checked.
	 */
	public boolean wereAllCloudBackupsSuccessful() {
		return getCloudBackupSuccessful("GoogleDrive") && getCloudBackupSuccessful("Dropbox")
				&& getCloudBackupSuccessful("Email");
	}

	/**
	 * Appends one "type status" line, putting a newline before it only when the builder already
	 * has text.
	 */
	private void addResultToDisplay(Context context, SpannableStringBuilder resultStatusToDisplay, int resultInt,
	                                int backupFileType, String backupSaveLocation, String successfulString, String failedString, String notUploadedString) {
		String resultName = null;

		switch (resultInt) {
			case STATUS_SUCCESS:
				resultName = successfulString;
				break;
			case STATUS_FAILED:
				resultName = failedString;
				break;
			case STATUS_SKIPPED:
				resultName = notUploadedString;
				break;
		}

		if (resultStatusToDisplay.length() != 0) {
			resultStatusToDisplay.append("\n");
		}

		// Any file type other than calls is labelled as messages.
		final String fileTypeName = backupFileType == BackupProcessor.BACKUP_MODE_CALLS ?
				context.getString(R.string.calls) :
				context.getString(R.string.messages);

		final String resultStatusSingleToDisplay = String.format(context.getString(R.string.one_space_two),
				fileTypeName, resultName);

		// Only failed lines go through the link helper, with that file type's own message.
		if (resultInt == STATUS_FAILED) {
			final String errorMessage = getCloudBackupMessage(backupFileType, backupSaveLocation);
			Common.createLinkWithAlertDialog(resultStatusToDisplay, context, resultStatusSingleToDisplay, errorMessage);
		} else {
			resultStatusToDisplay.append(resultStatusSingleToDisplay);
		}
	}

	/**
	 * Joins location and file type. For example, "Email" with type 2 gives "Email_2".
	 */
	private String generateMapKey(int backupFileType, String backupSaveLocation) {
		return backupSaveLocation + "_" + backupFileType;
	}
}
