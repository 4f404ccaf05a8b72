package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders backup files by the "backup_file_sort_order" value: 1 name ascending, 2 name descending,
 * 3 date ascending, 4 date descending. Any other value, such as the unset 0, sorts newest first
 * like 4. Names compare ignoring case, and dates are the backup dates that the lists show.
 */
public class BackupFileComparer implements Comparator<BackupFile> {
	private int mSortOrder;

	public BackupFileComparer(int sortOrder) {
		super();
		mSortOrder = sortOrder;
	}

	@Override
	public int compare(BackupFile file1, BackupFile file2) {
		switch (mSortOrder) {
			case 1:
				return file1.getFileName().compareToIgnoreCase(file2.getFileName());
			case 2:
				return file2.getFileName().compareToIgnoreCase(file1.getFileName());
			case 3:
				return compareDates(file1.getBackupDate(), file2.getBackupDate());
			default:
				return compareDates(file2.getBackupDate(), file1.getBackupDate());
		}
	}

	private static int compareDates(long date1, long date2) {
		return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
	}
}
