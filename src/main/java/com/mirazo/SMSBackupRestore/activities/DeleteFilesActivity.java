/*
 * Shows the backup files of the default folder as a multiple-choice list and deletes the ones the
 * user checks. Loading goes through hooks of the base classes: loadDataFromProvider replaces the
 * shared result, and setupDataInAdapter sorts it and copies it into the adapter, so list rows and
 * mBackupFiles.Files share positions. The OK handler maps checked positions back to files, asks
 * for confirmation, stores them on the BackupFileHelper singleton and starts a TaskRunner action.
 * The menu adds select-all and unselect-all items next to the sort items of the base class.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.BackupFileListAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileComparer;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeleteFilesActivity extends FileListActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delete_files_activity);

		setTitle(R.string.delete_backups);

		// Starts from an empty result so the adapter and the OK handler have a list before
		// anything is loaded; the adapter is built over this result's list.
		mBackupFiles = new BackupFileListResult();
		mAdapter = new BackupFileListAdapter(this, R.layout.file_list_item_multiple, mBackupFiles.Files, true);
		setListAdapter(mAdapter);

		refreshView();

		final ListView listView = getListView();
		// Multiple choice lets several rows be checked at once and makes getCheckedItemPositions
		// below report their states.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		findViewById(R.id.delete_files_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The array can keep rows that were checked and then unchecked, with the value
				// false, so each entry's value is tested and not just its key. For example,
				// entries {0: true, 2: false, 3: true} select the files at positions 0 and 3.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				final List<BackupFile> selectedFiles = new ArrayList<>();
				if (checked.size() > 0) {
					for (int i = 0; i < checked.size(); i++) {
						if (checked.valueAt(i)) {
							selectedFiles.add(mBackupFiles.Files.get(checked.keyAt(i)));
						}
					}
				}

				if (selectedFiles.size() > 0){
					AlertDialogHelper.DisplayMessage(DeleteFilesActivity.this,
							DeleteFilesActivity.this.getString(R.string.delete_backup_confirm_text),
							R.string.button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The selection is put on the shared helper before the task is
							// started, so it is already there when the task runs.
							BackupFileHelper.Instance().setSelectedFiles(selectedFiles);
							new TaskRunner(DeleteFilesActivity.this).performAction(6, true);
						}
					},
					R.string.button_no, null
					);
				}
				else{
					// With no checked row, only a message is shown and nothing is deleted.
					AlertDialogHelper.DisplayMessage(DeleteFilesActivity.this,
							DeleteFilesActivity.this.getString(R.string.select_file_to_be_deleted));
				}
			}
		});

		findViewById(R.id.delete_files_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DeleteFilesActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_list, menu);
		// The base class inflates its sort menu into the same menu, so both sets of items are
		// shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Checks every adapter row and then redraws the list so the rows show their new state; the
		// OK handler then picks up every file.
		if (item.getItemId() == R.id.menu_select_all) {
			ListView listView = getListView();
			int listCount = listView.getAdapter().getCount();
			for ( int i = 0; i < listCount; i++ ) {
				listView.setItemChecked(i, true);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.menu_unselect_all) {
			ListView listView = getListView();
			int listCount = listView.getAdapter().getCount();
			for ( int i = 0; i < listCount; i++ ) {
				listView.setItemChecked(i, false);
			}
			mAdapter.notifyDataSetChanged();
		}
		else {
			// Any other item, including the sort items, is handled by the base class.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected String getWaitMessage() {
		return this.getString(R.string.analysing_file);
	}

	@Override
	protected void loadDataFromProvider() throws CustomException {
		// Replaces the result object instead of filling it; setupDataInAdapter then copies its
		// files into the adapter.
		mBackupFiles = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(this, false);
		LogHelper.logDebug("Backup Files loaded: " + mBackupFiles.Files.size());
	}

	@Override
	protected void notifyDataSetChanged() {
		// Skips the call when no adapter has been set yet.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setupDataInAdapter() {
		// Sorts the files in place with the saved order before copying them into the adapter. The
		// row positions the OK handler reads depend on this order. An empty result empties the
		// adapter; a null result leaves the adapter's current rows as they are.
		if (mBackupFiles != null){
			Collections.sort(mBackupFiles.Files, new BackupFileComparer(
					PreferenceHelper.getIntPreference(this, "backup_file_sort_order")));

			mAdapter.clear();

			int len = mBackupFiles.Files.size();
			for (int i = 0; i < len; i++) {
				mAdapter.add(mBackupFiles.Files.get(i));
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
