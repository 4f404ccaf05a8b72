// Stand-in (test only) for the phone's message store (sms, mms, mms-sms); Robolectric has none.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the phone's message store (the telephony provider), for Robolectric: the
 * authorities "sms", "mms" and "mms-sms" served from one SQLite database. Register it with
 * HostStandIns.register().
 *
 * content://sms and content://sms/#: SMS rows. An insert without a thread_id gets the thread of
 * its address.
 * content://mms and content://mms/#: MMS rows (date in seconds). Deleting them also deletes their
 * parts, part files and addresses.
 * content://mms/#/part, content://mms/part and content://mms/part/#: parts of an MMS. A part's
 * data is a real file named in its _data column: it is created when the part is first opened for
 * writing, and openFile serves it.
 * content://mms/#/addr: the addresses of an MMS.
 * content://mms-sms/threadID?recipient=A[&recipient=B]: gets or creates the thread of those
 * recipients and answers its _id.
 * content://mms-sms/conversations?simple=true: the threads (_id, recipient_ids, message_count,
 * date, snippet, read), with message_count, date, snippet and read computed from the messages.
 * content://mms-sms/canonical-addresses: the addresses the threads' recipient_ids refer to.
 * Deleting content://mms-sms/conversations/obsolete removes threads without messages.
 */
public class PhoneMessageStoreProvider extends ContentProvider {
    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int MMS = 3;
    private static final int MMS_ID = 4;
    private static final int MMS_ID_PART = 5;
    private static final int PART = 6;
    private static final int PART_ID = 7;
    private static final int MMS_ID_ADDR = 8;
    private static final int THREAD_ID = 9;
    private static final int CONVERSATIONS = 10;
    private static final int OBSOLETE_CONVERSATIONS = 11;
    private static final int CANONICAL_ADDRESSES = 12;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("sms", null, SMS);
        sUriMatcher.addURI("sms", "#", SMS_ID);
        sUriMatcher.addURI("mms", null, MMS);
        sUriMatcher.addURI("mms", "#", MMS_ID);
        sUriMatcher.addURI("mms", "#/part", MMS_ID_PART);
        sUriMatcher.addURI("mms", "part", PART);
        sUriMatcher.addURI("mms", "part/#", PART_ID);
        sUriMatcher.addURI("mms", "#/addr", MMS_ID_ADDR);
        sUriMatcher.addURI("mms-sms", "threadID", THREAD_ID);
        sUriMatcher.addURI("mms-sms", "conversations", CONVERSATIONS);
        sUriMatcher.addURI("mms-sms", "conversations/obsolete", OBSOLETE_CONVERSATIONS);
        sUriMatcher.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
    }

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = getContext().openOrCreateDatabase("phone-messages.db", Context.MODE_PRIVATE, null);
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER, "
                + "protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, "
                + "subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, toa INTEGER, "
                + "sc_toa INTEGER)");
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "thread_id INTEGER, date INTEGER, date_sent INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, "
                + "seen INTEGER DEFAULT 0, m_id TEXT, tr_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, "
                + "m_type INTEGER, m_size INTEGER, locked INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0)");
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS part (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cid TEXT, cl TEXT, "
                + "cd TEXT, fn TEXT, ctt_s INTEGER, ctt_t TEXT, text TEXT, _data TEXT)");
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "date INTEGER, recipient_ids TEXT)");
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "address TEXT)");
        // Every message with its thread, its date in milliseconds and the text a thread shows.
        mDatabase.execSQL("CREATE VIEW IF NOT EXISTS messages AS "
                + "SELECT thread_id, date, body AS snippet, read FROM sms "
                + "UNION ALL SELECT thread_id, date * 1000, sub, read FROM pdu");
        // message_count is cast so that it compares as a number with a bound "?", as the phone's
        // INTEGER column does.
        mDatabase.execSQL("CREATE VIEW IF NOT EXISTS conversations AS "
                + "SELECT threads._id AS _id, threads.recipient_ids AS recipient_ids, "
                + "CAST(COUNT(messages.thread_id) AS INTEGER) AS message_count, "
                + "IFNULL(MAX(messages.date), threads.date) AS date, "
                + "(SELECT latest.snippet FROM messages AS latest WHERE latest.thread_id = threads._id "
                + "ORDER BY latest.date DESC LIMIT 1) AS snippet, "
                + "IFNULL(MIN(messages.read), 1) AS read "
                + "FROM threads LEFT JOIN messages ON messages.thread_id = threads._id GROUP BY threads._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = sUriMatcher.match(uri);
        if (match == THREAD_ID) {
            long threadId = getOrCreateThreadId(uri.getQueryParameters("recipient"));
            return mDatabase.query("threads", new String[]{"_id"}, "_id = ?",
                    new String[]{String.valueOf(threadId)}, null, null, null);
        }
        if (match == CONVERSATIONS && !"true".equals(uri.getQueryParameter("simple"))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String idColumn = getIdColumn(match);
        if (idColumn != null) {
            selection = whereId(idColumn, selection);
            selectionArgs = argsWithId(getPathId(uri, match), selectionArgs);
        }
        return mDatabase.query(getTable(uri, match), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int match = sUriMatcher.match(uri);
        switch (match) {
            case SMS:
                Long threadId = row.getAsLong("thread_id");
                String address = row.getAsString("address");
                if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                    row.put("thread_id", getOrCreateThreadId(Collections.singletonList(address)));
                }
                return insertRow("sms", row, Uri.parse("content://sms"));
            case MMS:
                return insertRow("pdu", row, Uri.parse("content://mms"));
            case MMS_ID_PART:
                row.put("mid", uri.getPathSegments().get(0));
                return insertRow("part", row, Uri.parse("content://mms/part"));
            case MMS_ID_ADDR:
                row.put("msg_id", uri.getPathSegments().get(0));
                return insertRow("addr", row, uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        if (match == OBSOLETE_CONVERSATIONS) {
            return mDatabase.delete("threads", "_id NOT IN (SELECT thread_id FROM messages "
                    + "WHERE thread_id IS NOT NULL)", null);
        }
        if (match != SMS && match != SMS_ID && match != MMS && match != MMS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == SMS_ID || match == MMS_ID) {
            selection = whereId("_id", selection);
            selectionArgs = argsWithId(uri.getLastPathSegment(), selectionArgs);
        }
        int count = mDatabase.delete(getTable(uri, match), selection, selectionArgs);
        if (match == MMS || match == MMS_ID) {
            deleteOrphanParts();
            mDatabase.delete("addr", "msg_id NOT IN (SELECT _id FROM pdu)", null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        if (match != SMS && match != SMS_ID && match != MMS && match != MMS_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == SMS_ID || match == MMS_ID) {
            selection = whereId("_id", selection);
            selectionArgs = argsWithId(uri.getLastPathSegment(), selectionArgs);
        }
        return mDatabase.update(getTable(uri, match), values, selection, selectionArgs);
    }

    /**
     * Serves the file of content://mms/part/#. Opening a part without a file for writing gives it
     * one.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (sUriMatcher.match(uri) != PART_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String partId = uri.getLastPathSegment();
        String path = null;
        boolean partFound;
        try (Cursor cursor = mDatabase.query("part", new String[]{"_data"}, "_id = ?",
                new String[]{partId}, null, null, null)) {
            partFound = cursor.moveToFirst();
            if (partFound) {
                path = cursor.getString(0);
            }
        }
        if (!partFound) {
            throw new FileNotFoundException("No part " + partId);
        }
        if (path == null) {
            if (!mode.contains("w")) {
                throw new FileNotFoundException("Part " + partId + " has no data");
            }
            path = new File(getContext().getDir("parts", Context.MODE_PRIVATE), "PART_" + partId).getPath();
            ContentValues data = new ContentValues();
            data.put("_data", path);
            mDatabase.update("part", data, "_id = ?", new String[]{partId});
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null as its type in this stub, unlike the phone's provider, which
        // answers a MIME type for its message URIs.
        return null;
    }

    /**
     * Gives each address its canonical address id and finds the thread of that set of ids, or
     * creates it.
     */
    private long getOrCreateThreadId(List<String> recipients) {
        TreeSet<Long> addressIds = new TreeSet<>();
        for (String address : recipients) {
            addressIds.add(getOrCreateAddressId(address));
        }
        String recipientIds = TextUtils.join(" ", addressIds);
        try (Cursor cursor = mDatabase.query("threads", new String[]{"_id"}, "recipient_ids = ?",
                new String[]{recipientIds}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientIds);
        thread.put("date", System.currentTimeMillis());
        return mDatabase.insert("threads", null, thread);
    }

    private long getOrCreateAddressId(String address) {
        try (Cursor cursor = mDatabase.query("canonical_addresses", new String[]{"_id"}, "address = ?",
                new String[]{address}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues canonicalAddress = new ContentValues();
        canonicalAddress.put("address", address);
        return mDatabase.insert("canonical_addresses", null, canonicalAddress);
    }

    /**
     * Deletes the parts whose message is gone, with their files.
     */
    private void deleteOrphanParts() {
        String orphans = "mid NOT IN (SELECT _id FROM pdu)";
        try (Cursor cursor = mDatabase.query("part", new String[]{"_data"}, orphans + " AND _data IS NOT NULL",
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        mDatabase.delete("part", orphans, null);
    }

    /**
     * Returns base/<new id>, or null when the row could not be inserted.
     */
    private Uri insertRow(String table, ContentValues row, Uri base) {
        long rowId = mDatabase.insert(table, null, row);
        return rowId > 0 ? ContentUris.withAppendedId(base, rowId) : null;
    }

    private static String getTable(Uri uri, int match) {
        switch (match) {
            case SMS:
            case SMS_ID:
                return "sms";
            case MMS:
            case MMS_ID:
                return "pdu";
            case MMS_ID_PART:
            case PART:
            case PART_ID:
                return "part";
            case MMS_ID_ADDR:
                return "addr";
            case CONVERSATIONS:
                return "conversations";
            case CANONICAL_ADDRESSES:
                return "canonical_addresses";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The column that the number in the path selects on, or null when the path has none.
     */
    private static String getIdColumn(int match) {
        switch (match) {
            case SMS_ID:
            case MMS_ID:
            case PART_ID:
                return "_id";
            case MMS_ID_PART:
                return "mid";
            case MMS_ID_ADDR:
                return "msg_id";
            default:
                return null;
        }
    }

    private static String getPathId(Uri uri, int match) {
        return (match == MMS_ID_PART || match == MMS_ID_ADDR) ? uri.getPathSegments().get(0)
                : uri.getLastPathSegment();
    }

    /**
     * Adds "column = ?" to a selection; argsWithId gives the matching arguments.
     */
    static String whereId(String column, String selection) {
        return TextUtils.isEmpty(selection) ? column + " = ?" : column + " = ? AND (" + selection + ")";
    }

    static String[] argsWithId(String id, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = id;
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
