package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the phone's conversation threads. A thread names its recipients by canonical address id
 * in recipient_ids, separated by spaces; their addresses are joined by "~", the way backup files
 * store an address with several recipients.
 */
public class ConversationProcessor {
	private static final Uri THREADS_CONTENT_URI = Uri.parse("content://mms-sms/conversations?simple=true");

	private static final Uri CANONICAL_ADDRESSES_CONTENT_URI = Uri.parse("content://mms-sms/canonical-addresses");

	/**
	 * Every thread id of the phone mapped to its address.
	 */
	public static HashMap<String, String> getThreads(Context context) throws CustomException {
		final HashMap<String, String> canonicalAddresses = getCanonicalAddresses(context);
		final HashMap<String, String> threads = new HashMap<String, String>();
		final Cursor cursor = query(context, THREADS_CONTENT_URI, new String[]{"_id", "recipient_ids"}, null, null);

		try {
			while (cursor.moveToNext()) {
				threads.put(cursor.getString(0), getAddress(canonicalAddresses, cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}

		return threads;
	}

	/**
	 * The selection of the messages in the conversations picked for backup, e.g.
	 * "thread_id IN (12,40)", or null when every conversation is backed up. With no conversation
	 * picked, it selects nothing.
	 */
	public static String getConversationFilter(Context context) {
		if (!PreferenceHelper.getBooleanPreference(context, PreferenceKeys.BackupSelectedConversationsOnly)) {
			return null;
		}

		final ArrayList<Long> selectedThreadIds = getSelectedThreadIds(context);

		if (selectedThreadIds.size() == 0) {
			return "0 = 1";
		}

		// The ids were parsed as numbers, so they can go into the selection as they are.
		return "thread_id IN (" + TextUtils.join(",", selectedThreadIds) + ")";
	}

	/**
	 * The phone's conversations for the picker, with their contact name or address. Empty threads
	 * are left out when excludeEmpty is set.
	 */
	public static ArrayList<Conversation> getConversationList(Context context, boolean excludeEmpty) throws CustomException {
		final HashMap<String, String> canonicalAddresses = getCanonicalAddresses(context);
		final ArrayList<Long> selectedThreadIds = getSelectedThreadIds(context);
		final ArrayList<Conversation> conversations = new ArrayList<Conversation>();
		final Cursor cursor = query(context, THREADS_CONTENT_URI,
				new String[]{"_id", "recipient_ids", "snippet", "message_count"},
				excludeEmpty ? "message_count > ?" : null, excludeEmpty ? new String[]{"0"} : null);

		try {
			while (cursor.moveToNext()) {
				final long threadId = cursor.getLong(0);
				final String address = getAddress(canonicalAddresses, cursor.getString(1));
				final String nameOrNumber = ContactsHelper.getContactForNumber(context, address, false).getNameOrNumber();

				conversations.add(new Conversation(threadId, nameOrNumber, cursor.getString(2), cursor.getInt(3),
						selectedThreadIds.contains(threadId)));
			}
		} finally {
			cursor.close();
		}

		return conversations;
	}

	private static String getAddress(HashMap<String, String> canonicalAddresses, String recipientIds) {
		final ArrayList<String> addresses = new ArrayList<String>();

		if (recipientIds != null) {
			for (String recipientId : recipientIds.split(" ")) {
				if (canonicalAddresses.containsKey(recipientId)) {
					addresses.add(canonicalAddresses.get(recipientId));
				}
			}
		}

		return TextUtils.join("~", addresses);
	}

	private static HashMap<String, String> getCanonicalAddresses(Context context) throws CustomException {
		final HashMap<String, String> canonicalAddresses = new HashMap<String, String>();
		final Cursor cursor = query(context, CANONICAL_ADDRESSES_CONTENT_URI, new String[]{"_id", "address"}, null, null);

		try {
			while (cursor.moveToNext()) {
				canonicalAddresses.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}

		return canonicalAddresses;
	}

	/**
	 * The ids in the "Selected Conversations" preference, e.g. "12,40"; anything that is not a
	 * number is skipped.
	 */
	private static ArrayList<Long> getSelectedThreadIds(Context context) {
		final ArrayList<Long> selectedThreadIds = new ArrayList<Long>();

		for (String threadId : PreferenceHelper.getStringPreference(context, PreferenceKeys.SelectedConversations).split(",")) {
			try {
				selectedThreadIds.add(Long.parseLong(threadId.trim()));
			} catch (NumberFormatException ex) {
				// Empty when nothing was picked
			}
		}

		return selectedThreadIds;
	}

	private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs)
			throws CustomException {
		final Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

		if (cursor == null) {
			throw new CustomException("Could not read the conversations from " + uri);
		}

		return cursor;
	}
}
