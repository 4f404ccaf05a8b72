package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;
import java.util.Locale;

/**
 * Outcome of one category, calls or messages, of a backup or restore. It must not extend
 * OperationResult, whose constructor creates two of these.
 */
public class BackupRestoreOperationResult implements Serializable {
	private static final long serialVersionUID = -6874136245917385202L;

	private boolean mEnabled;

	private boolean mFailed;

	private String mErrorMessage;

	private int mSuccessfulCount;

	private int mFailedCount;

	private long mFileSizeBytes;

	private boolean mDraftsRestored;

	public BackupRestoreOperationResult() {
		super();
	}

	public boolean draftsRestored() {
		return mDraftsRestored;
	}

	public int getFailedCount() {
		return mFailedCount;
	}

	public long getFileSizeBytes() {
		return mFileSizeBytes;
	}

	public long getFileSizeKB() {
		return mFileSizeBytes / 1024;
	}

	/**
	 * A failed category shows "Failed" as a link to its error message. Otherwise the successful
	 * count shows, e.g. "120 successful", followed by a line with the failed records when there
	 * are any.
	 */
	public CharSequence getResultForDisplay(Context context) {
		final SpannableStringBuilder resultToDisplay = new SpannableStringBuilder();

		if (mFailed) {
			Common.createLinkWithAlertDialog(resultToDisplay, context, context.getString(R.string.failed), mErrorMessage);
		} else {
			resultToDisplay.append(String.format(context.getString(R.string.one_space_two), mSuccessfulCount,
					context.getString(R.string.successful).toLowerCase(Locale.getDefault())));

			if (mFailedCount > 0) {
				resultToDisplay.append("\n");
				resultToDisplay.append(String.format(context.getString(R.string.one_space_two), mFailedCount,
						context.getString(R.string.failed).toLowerCase(Locale.getDefault())));
			}
		}

		return resultToDisplay;
	}

	public int getSuccessfulCount() {
		return mSuccessfulCount;
	}

	public int getTotalCount() {
		return mSuccessfulCount + mFailedCount;
	}

	/**
	 * A failed category counts as enabled, so the dialog shows its failure even when it failed
	 * before it was enabled.
	 */
	public boolean isEnabled() {
		return mEnabled || mFailed;
	}

	public boolean isFailed() {
		return mFailed;
	}

	/**
	 * Counts and sizes add up, and each flag stays true once either side has it. Two different
	 * error messages are joined on separate lines. A null result changes nothing.
	 */
	public void mergeResults(BackupRestoreOperationResult resultToMerge) {
		if (resultToMerge != null) {
			mEnabled = mEnabled || resultToMerge.mEnabled;
			mFailed = mFailed || resultToMerge.mFailed;
			mDraftsRestored = mDraftsRestored || resultToMerge.mDraftsRestored;
			mSuccessfulCount += resultToMerge.mSuccessfulCount;
			mFailedCount += resultToMerge.mFailedCount;
			mFileSizeBytes += resultToMerge.mFileSizeBytes;

			if (TextUtils.isEmpty(mErrorMessage)) {
				mErrorMessage = resultToMerge.mErrorMessage;
			} else if (!TextUtils.isEmpty(resultToMerge.mErrorMessage) && !mErrorMessage.equals(resultToMerge.mErrorMessage)) {
				mErrorMessage += "\n" + resultToMerge.mErrorMessage;
			}
		}
	}

	public void setDraftsRestored(boolean draftsRestored) {
		mDraftsRestored = draftsRestored;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public void setFailed(boolean failed) {
		mFailed = failed;
	}

	public void setFailedCount(int failedCount) {
		mFailedCount = failedCount;
	}

	public void setFileSizeBytes(long fileSizeBytes) {
		mFileSizeBytes = fileSizeBytes;
	}

	public void setSuccessfulCount(int successfulCount) {
		mSuccessfulCount = successfulCount;
	}
}
