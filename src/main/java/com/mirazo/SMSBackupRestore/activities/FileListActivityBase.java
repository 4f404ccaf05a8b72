/*
 * Base for screens that list backup files: it keeps the loaded result and its adapter for
 * subclasses and handles the sort menu. Each sort item toggles the saved order code, clears
 * checked rows, shows a toast and rebuilds the adapter through setupDataInAdapter.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.BackupFileListAdapter;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public abstract class FileListActivityBase extends ProtectedListActivity {
	protected BackupFileListResult mBackupFiles = null;
	protected BackupFileListAdapter mAdapter;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item flips between its own two codes. With a saved order of 3, the date item gives
		// 4; with any other value, including a name order, it gives 3. The name item does the same
		// with 1 and 2.
		int sortOrder = PreferenceHelper.getIntPreference(this, "backup_file_sort_order");
		int itemId = item.getItemId();
		if (itemId == R.id.select_file_menu_sort_date) {
			if (sortOrder == 3) {
				sortOrder = 4;
			}
			else {
				sortOrder = 3;
			}
			changeSortOrder(sortOrder);
		}
		else if (itemId == R.id.select_file_menu_sort_alphabetically) {
			if (sortOrder == 1) {
				sortOrder = 2;
			}
			else {
				sortOrder = 1;
			}
			changeSortOrder(sortOrder);
		}
		return true;
	}

	private void changeSortOrder(int sortOrder) {
		// Checks are kept by row position, so they are cleared before the rows are reordered.
		this.getListView().clearChoices();
		PreferenceHelper.setIntPreference(this, "backup_file_sort_order", sortOrder);

		int messageId = 0;
		switch (sortOrder) {
		case 1:
			messageId = R.string.sorting_name_ascending;
			break;

		case 2:
			messageId = R.string.sorting_name_descending;
			break;

		case 3:
			messageId = R.string.sorting_date_ascending;
			break;

		case 4:
			messageId = R.string.sorting_date_descending;
			break;
		}

		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
		setupDataInAdapter();
	}
}
