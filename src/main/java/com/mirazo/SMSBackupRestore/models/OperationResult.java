/*
 * Collects the outcome of a backup or restore run: separate call and message results, plain
 * successful/failed counters, a cancelled flag, a deleted-file count, a message string and an
 * optional cloud upload result. Several runs can be folded into one object with mergeResults,
 * which adds counters and merges the nested results. The total getters sum the category results
 * with the plain counters. generateOperationResultDialogView turns the collected data into a
 * dialog body by filling numbered row views in a layout one after another.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.Serializable;

public class OperationResult implements Serializable {
	/**
	 * Per-category results. The constructor creates both, so they are non-null unless replaced by
	 * a merge.
	 */
	private BackupRestoreOperationResult mCallsResult;

	private BackupRestoreOperationResult mMessagesResult;

	/**
	 * Plain counters. The dialog shows them only for operation types outside the category branch,
	 * but the totals always include them.
	 */
	private int mSuccessful;

	private int mFailed;

	private String mMessage;

	private boolean mCancelled;

	private int mFilesDeleted;

	/**
	 * Stays null until set or merged in. Null means there is no upload information, which
	 * isBackupFailed does not treat as a failure.
	 */
	private UploadBackupTaskResult mUploadBackupTaskResult;

	private static final long serialVersionUID = 4899387310213277356L;

	public OperationResult() {
		super();
		mCallsResult = new BackupRestoreOperationResult();
		mMessagesResult = new BackupRestoreOperationResult();
		mSuccessful = 0;
		mFailed = 0;
		mMessage = null;
		mCancelled = false;
		mFilesDeleted = 0;
	}

	/**
	 * Each shown row takes the next index starting at 1, so rows appear with no gaps. For example,
	 * with calls disabled, messages enabled, type 4 and three deleted files, messages go into row
	 * 1 and the file count into row 2. Rows this method never requests keep whatever visibility
	 * the layout gives them.
	 */
	public View generateOperationResultDialogView(Context context, int operationType) {
		View operationResultDialogBodyView = LayoutInflater.from(context).inflate(R.layout.operation_result_dialog, null);
		int currentRowViewIndex = 0;

		// Operation types 4, 2 and 7 show per-category results; 4 also shows deleted files and uploads
		if ((operationType == 4) || (operationType == 2)
				|| (operationType == 7)) {

			final boolean showCalls = mCallsResult.isEnabled();
			final boolean showMessages = mMessagesResult.isEnabled();

			if (showCalls) {
				currentRowViewIndex++;
				final View operationResultCallsRowView = getOperationResultRow(context, operationResultDialogBodyView,
						currentRowViewIndex);

				((TextView) operationResultCallsRowView
						.findViewById(R.id.operation_result_row_category_text)).setText(R.string.calls);
				((TextView) operationResultCallsRowView
						.findViewById(R.id.operation_result_row_category_value)).setText(mCallsResult.getResultForDisplay(context));
			}

			if (showMessages) {
				currentRowViewIndex++;
				final View operationResultMessagesRowView = getOperationResultRow(context, operationResultDialogBodyView,
						currentRowViewIndex);

				((TextView) operationResultMessagesRowView
						.findViewById(R.id.operation_result_row_category_text)).setText(R.string.messages);
				((TextView) operationResultMessagesRowView
						.findViewById(R.id.operation_result_row_category_value)).setText(mMessagesResult.getResultForDisplay(context));
			}

			if (operationType == 4) {
				if (mFilesDeleted > 0) {
					currentRowViewIndex++;
					final View operationResultFileRowView = getOperationResultRow(context, operationResultDialogBodyView,
							currentRowViewIndex);

					((TextView) operationResultFileRowView
							.findViewById(R.id.operation_result_row_category_text)).setText(R.string.files_deleted);
					((TextView) operationResultFileRowView
							.findViewById(R.id.operation_result_row_category_value)).setText(String.format("%d", getFilesDeleted()));
				}

				if (mUploadBackupTaskResult != null) {
					// A cloud row appears only when an upload result exists and that location's
					// preference is on. The location strings passed to the upload result must
					// match the keys it stored results under.
					if (PreferenceHelper.getBooleanPreference(context, "send_backup_email")) {
						currentRowViewIndex++;
						final View operationResultEmailRowView = getOperationResultRow(context, operationResultDialogBodyView,
								currentRowViewIndex);

						((TextView) operationResultEmailRowView
								.findViewById(R.id.operation_result_row_category_text)).setText(R.string.email);
						((TextView) operationResultEmailRowView
								.findViewById(R.id.operation_result_row_category_value)).setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "Email"));
					}

					if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")) {
						currentRowViewIndex++;
						final View operationResultDropboxRowView = getOperationResultRow(context, operationResultDialogBodyView,
								currentRowViewIndex);

						((TextView) operationResultDropboxRowView
								.findViewById(R.id.operation_result_row_category_text)).setText(R.string.dropbox);
						((TextView) operationResultDropboxRowView
								.findViewById(R.id.operation_result_row_category_value)).setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "Dropbox"));
					}

					if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive")) {
						currentRowViewIndex++;
						final View operationResultDriveRowView = getOperationResultRow(context, operationResultDialogBodyView,
								currentRowViewIndex);

						((TextView) operationResultDriveRowView
								.findViewById(R.id.operation_result_row_category_text)).setText(R.string.google_drive);
						((TextView) operationResultDriveRowView
								.findViewById(R.id.operation_result_row_category_value)).setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "GoogleDrive"));
					}
				}
			}
		} else {
			// All other operation types show flat counts. The successful row is always shown, even
			// for 0, while the failed row appears only when something failed.
			currentRowViewIndex++;
			final View successfulOperationResultRowView = getOperationResultRow(context, operationResultDialogBodyView,
					currentRowViewIndex);

			((TextView) successfulOperationResultRowView
					.findViewById(R.id.operation_result_row_category_text)).setText(R.string.successful);
			((TextView) successfulOperationResultRowView
					.findViewById(R.id.operation_result_row_category_value)).setText(String.format("%d", mSuccessful));

			if (mFailed > 0) {
				currentRowViewIndex++;
				final View failedOperationResultRowView = getOperationResultRow(context, operationResultDialogBodyView,
						currentRowViewIndex);

				((TextView) failedOperationResultRowView
						.findViewById(R.id.operation_result_row_category_text)).setText(R.string.failed);
				((TextView) failedOperationResultRowView
						.findViewById(R.id.operation_result_row_category_value)).setText(String.format("%d", mFailed));
			}
		}

		return operationResultDialogBodyView;
	}

	public BackupRestoreOperationResult getCallsResult() {
		return mCallsResult;
	}

	public int getFailed() {
		return mFailed;
	}

	public int getFilesDeleted() {
		return mFilesDeleted;
	}

	public String getMessage() {
		return mMessage;
	}

	public BackupRestoreOperationResult getMessagesResult() {
		return mMessagesResult;
	}

	public int getSuccessful() {
		return mSuccessful;
	}

	/**
	 * Sums both category totals with the flat counters. For example, calls 10, messages 5,
	 * successful 2 and failed 1 give 18.
	 */
	public int getTotalCount() {
		return mCallsResult.getTotalCount() + mMessagesResult.getTotalCount() +
				mSuccessful + mFailed;
	}

	public int getTotalFailedCount() {
		return mCallsResult.getFailedCount() + mMessagesResult.getFailedCount() + mFailed;
	}

	public int getTotalSuccessfulCount() {
		return mCallsResult.getSuccessfulCount() + mMessagesResult.getSuccessfulCount() + mSuccessful;
	}

	public UploadBackupTaskResult getUploadBackupTaskResult() {
		return mUploadBackupTaskResult;
	}

	/**
	 * Counts as failed if either category failed, or if an upload result exists and any of its
	 * locations recorded a failed status.
	 */
	public boolean isBackupFailed() {
		return mCallsResult.isFailed() || mMessagesResult.isFailed() ||
				(mUploadBackupTaskResult != null && !mUploadBackupTaskResult.wereAllCloudBackupsSuccessful());
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Merges category results in place, or adopts the other object's instance when this one's is
	 * null. mFilesDeleted and mMessage keep this object's values.
	 */
	public void mergeResults(OperationResult resultToMerge) {
		if (mCallsResult != null) {
			mCallsResult.mergeResults(resultToMerge.mCallsResult);
		} else {
			// The adopted instance is shared by reference, so later merges into this object also
			// change it inside resultToMerge.
			mCallsResult = resultToMerge.mCallsResult;
		}

		if (mMessagesResult != null) {
			mMessagesResult.mergeResults(resultToMerge.mMessagesResult);
		} else {
			mMessagesResult = resultToMerge.mMessagesResult;
		}

		mSuccessful += resultToMerge.mSuccessful;
		mFailed += resultToMerge.mFailed;
		// Cancellation is sticky: if any merged part was cancelled, the combined result stays
		// cancelled.
		mCancelled = mCancelled || resultToMerge.mCancelled;

		if (mUploadBackupTaskResult != null) {
			mUploadBackupTaskResult.mergeResults(resultToMerge.getUploadBackupTaskResult());
		} else {
			// Adopted by reference like the category results, so a later merge here also mutates
			// the other object's upload result.
			mUploadBackupTaskResult = resultToMerge.getUploadBackupTaskResult();
		}
	}

	public void setCancelled(boolean cancelled) {
		mCancelled = cancelled;
	}

	public void setFailed(int failed) {
		mFailed = failed;
	}

	public void setFilesDeleted(int number) {
		mFilesDeleted = number;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setSuccessful(int successful) {
		mSuccessful = successful;
	}

	public void setUploadBackupTaskResult(UploadBackupTaskResult postBackupResult) {
		mUploadBackupTaskResult = postBackupResult;
	}

	/**
	 * Finds the row by building the resource name "operation_result_row_" plus the index at
	 * runtime, so the layout needs a view with that id for every index used. Type 4 can request up
	 * to six: calls, messages, files and three cloud locations.
	 */
	@NonNull
	private View getOperationResultRow(Context context, View operationResultDialogBodyView, int currentRowViewIndex) {
		final int operationResultRowId = context.getResources().getIdentifier("operation_result_row_" + currentRowViewIndex,
				"id", context.getPackageName());

		final View operationResultRowView = operationResultDialogBodyView.findViewById(operationResultRowId);
		operationResultRowView.setVisibility(View.VISIBLE);

		final TextView resultStatusTextView = (TextView) operationResultRowView
				.findViewById(R.id.operation_result_row_category_value);
		// Makes the value text respond to taps, so a value built with link spans can be clicked.
		// Cloud failure text is one such value.
		resultStatusTextView.setLinksClickable(true);
		resultStatusTextView.setMovementMethod(LinkMovementMethod.getInstance());

		return operationResultRowView;
	}
}
