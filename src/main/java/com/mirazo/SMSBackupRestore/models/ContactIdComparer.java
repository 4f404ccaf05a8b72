package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders contacts by id, ignoring case like the grouping that follows the sort, so that all
 * numbers of one contact end up next to each other.
 */
public class ContactIdComparer implements Comparator<BackupContact> {
	@Override
	public int compare(BackupContact contact1, BackupContact contact2) {
		return contact1.getId().compareToIgnoreCase(contact2.getId());
	}
}
