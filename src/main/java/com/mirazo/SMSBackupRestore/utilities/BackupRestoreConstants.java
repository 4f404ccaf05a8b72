/*
 * Central constants for backup and restore: codes for call and message types, column names used in
 * content provider queries, attribute and element names for the backup XML, content URIs, and the
 * default values Common substitutes for missing columns. Most are plain strings so they can be
 * compared directly with values read from cursors or XML attributes.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.net.Uri;
import android.provider.CallLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BackupRestoreConstants {
	/**
	 * Call types are ints, whereas the message type and read codes below are strings compared with
	 * equalsIgnoreCase in Common.
	 */
	public static final int CALL_TYPE_INCOMING = 1;	
	public static final int CALL_TYPE_OUTGOING = 2;
	public static final int CALL_TYPE_MISSED = 3;
	
	/**
	 * MESSAGE_TYPE_INBOX is the code Common.isIncomingMessage and isIncomingMmsMessage test for,
	 * and also the type Common.getDefaultColumnValue gives a record without one.
	 */
	public static final String MESSAGE_TYPE_INBOX      = "1";
	public static final String MESSAGE_TYPE_SENT       = "2";
	public static final String MESSAGE_TYPE_DRAFT      = "3";
	public static final String MESSAGE_TYPE_OUTBOX     = "4";
	public static final String MESSAGE_TYPE_FAILED     = "5";
	public static final String MESSAGE_TYPE_QUEUED     = "6";
	public static final String MESSAGE_READ_READ       = "1";

	/**
	 * These number values count as unknown in Common.isUnknownNumber, alongside an empty number.
	 */
	public static final String CALL_LEGACY_UNKNOWN_NUMBER = "-1";
	public static final String CALL_LEGACY_PRIVATE_NUMBER = "-2";
	public static final String CALL_LEGACY_PAYPHONE_NUMBER = "-3";

	/**
	 * Wrapped as unmodifiable so callers cannot add or remove codes from the shared set;
	 * membership checks are exact, case-sensitive string matches.
	 */
	public static final Set<String> LEGACY_UNKNOWN_NUMBERS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(CALL_LEGACY_UNKNOWN_NUMBER, CALL_LEGACY_PRIVATE_NUMBER, CALL_LEGACY_PAYPHONE_NUMBER)));

	/**
	 * CALL_PRESENTATION_ALLOWED is the default Common.getDefaultColumnValue supplies for a missing
	 * presentation column.
	 */
	public static final String CALL_PRESENTATION_ALLOWED = "1";
	public static final String CALL_PRESENTATION_RESTRICTED = "2";
	public static final String CALL_PRESENTATION_UNKNOWN = "3";
	public static final String CALL_PRESENTATION_PAYPHONE = "4";

	public static final String CALL_LOGS_DEFAULT_FOLDER_NAME = "CallLogBackupRestore"; 

	/**
	 * Common.createColumnsList puts this column at index 0 when it builds a fallback column list.
	 */
	public static final String ID_COLUMN_NAME           = "_id";
	public static final String NUMBER_ATTRIBUTE_NAME    = "number";
	public static final String SC_TOA_ATTRIBUTE_NAME    = "sc_toa";
	public static final String PROTOCOL_ATTRIBUTE_NAME  = "protocol";
	public static final String ADDRESS_ATTRIBUTE_NAME   = "address";
	public static final String SUBJECT_ATTRIBUTE_NAME   = "subject";
	public static final String LOCKED_ATTRIBUTE_NAME    = "locked";
	public static final String TYPE_ATTRIBUTE_NAME      = "type";
	public static final String DATE_ATTRIBUTE_NAME      = "date";
	public static final String DATE_SENT_ATTRIBUTE_NAME = "date_sent";
	public static final String READ_ATTRIBUTE_NAME      = "read";
	public static final String STATUS_ATTRIBUTE_NAME    = "status";
	public static final String BODY_ATTRIBUTE_NAME      = "body";
	public static final String SERVICE_CENTER_ATTRIBUTE_NAME    = "service_center";
	public static final String PERSON_COLUMN_NAME       = "person";
	public static final String TOA_ATTRIBUTE_NAME       = "toa";

	public static final String BACKUP_SET_ID_ATTRIBUTE_NAME = "backup_set";
	public static final String BACKUP_DATE_ATTRIBUTE_NAME = "backup_date";
	public static final String COUNT_ATTRIBUTE_NAME = "count";
	public static final String CHARSET_ATTRIBUTE_NAME = "charset";
	public static final String CONTACT_NAME_ATTRIBUTE_NAME = "contact_name";

	public static final String SMS_ROOT_ELEMENT_NAME    = "smses";
	public static final String SMS_ELEMENT_NAME         = "sms";
	public static final String MMS_ELEMENT_NAME         = "mms";
	public static final String PART_ELEMENT_NAME        = "part";
	public static final String PARTS_ELEMENT_NAME       = "parts";
	public static final String ADDRS_ELEMENT_NAME       = "addrs";
	public static final String ADDR_ELEMENT_NAME        = "addr";
	/**
	 * CALLS_ROOT_ELEMENT_NAME and CALL_LOGS_ROOT_ELEMENT_NAME hold the same value, so code using
	 * either one writes or expects the same element.
	 */
	public static final String CALLS_ROOT_ELEMENT_NAME  = "calls";
	public static final String CALL_LOGS_ROOT_ELEMENT_NAME = "calls";
	public static final String CALL_LOGS_ELEMENT_NAME   = "call";
	
	public static final String BINARY_DATA_ATTRIBUTE_NAME = "data";
	
	public static final String UNKNOWN_CONTACT_NAME = "(Unknown)";

	public static final String CALL_PRESENTATION_COLUMN_NAME = "presentation";
	
	/**
	 * The full set of SMS columns returned by Common.getSmsColumnNames; it contains every name in
	 * the mandatory list below.
	 */
	public static final String[] SMS_COLUMN_NAMES = {
		PROTOCOL_ATTRIBUTE_NAME, ADDRESS_ATTRIBUTE_NAME, DATE_ATTRIBUTE_NAME, TYPE_ATTRIBUTE_NAME, 
		SUBJECT_ATTRIBUTE_NAME, BODY_ATTRIBUTE_NAME, TOA_ATTRIBUTE_NAME, SC_TOA_ATTRIBUTE_NAME, 
		SERVICE_CENTER_ATTRIBUTE_NAME, READ_ATTRIBUTE_NAME, STATUS_ATTRIBUTE_NAME, LOCKED_ATTRIBUTE_NAME,
		DATE_SENT_ATTRIBUTE_NAME};
	
	/**
	 * Each entry here has a matching case in Common.getDefaultColumnValue: an empty address and
	 * body, the current time for date, inbox for type, and read for read.
	 */
	public static final String[] SMS_MANDATORY_COLUMN_NAMES = {ADDRESS_ATTRIBUTE_NAME, DATE_ATTRIBUTE_NAME, TYPE_ATTRIBUTE_NAME,
															   READ_ATTRIBUTE_NAME,	BODY_ATTRIBUTE_NAME};

	// Pre-Kitkat supported columns
	public static final String[] CALL_LOGS_COLUMN_NAMES_PRE_KITKAT = {NUMBER_ATTRIBUTE_NAME, BackupRestoreConstants.DURATION_ATTRIBUTE_NAME, DATE_ATTRIBUTE_NAME, TYPE_ATTRIBUTE_NAME};

	// KitKat supported columns
	public static final String[] CALL_LOGS_COLUMN_NAMES_KITKAT = {NUMBER_ATTRIBUTE_NAME, BackupRestoreConstants.DURATION_ATTRIBUTE_NAME, DATE_ATTRIBUTE_NAME, TYPE_ATTRIBUTE_NAME, CALL_PRESENTATION_COLUMN_NAME};

	public static final String MESSAGES_XSL_FILE_NAME = "sms.xsl";
	public static final String CALL_LOGS_XSL_FILE_NAME = "calls.xsl";

	public static final Uri CALL_LOGS_CONTENT_URI = CallLog.Calls.CONTENT_URI;
	/**
	 * The MMS address exists both as a parsed Uri and as strings; the part string ends with a
	 * slash so that a part id can be appended directly.
	 */
	public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	public static final String MMS_CONTENT_URI_STRING = "content://mms";
	public static final String MMS_PART_CONTENT_URI_STRING = "content://mms/part/";	
	public static final String CONTENT_TYPE_COLUMN_NAME = "ct";
	public static final String CONTENT_FILE_NAME_COLUMN_NAME = "cl";
	public static final String SMIL_CONTENT_TYPE = "application/smil";
	public static final String TEXT_CONTENT_TYPE = "text/plain";
	public static final String MESSAGE_BACKUP_FILE_PREFIX_NAME = "sms";
	/**
	 * Common.isNullOrEmpty counts this literal text as empty, ignoring case, so a value stored as
	 * the word null is treated like a missing one.
	 */
	public static final String NULL_STRING = "null";
	
	public static final Uri SMS_CONTENT_URI       = Uri.parse("content://sms");
	public static final Uri THREADS_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

	public static final String THREAD_ID_COLUMN_NAME = "thread_id";
	public static final String MESSAGE_BOX_COLUMN_NAME = "msg_box";
	/**
	 * The call log column arrays above use this constant before its declaration. Qualifying it
	 * with the class name makes that forward reference legal in Java. Because it is a compile-time
	 * constant, those arrays get duration rather than null.
	 */
	public static final String DURATION_ATTRIBUTE_NAME = "duration";
	public static final String MESSAGE_ID_COLUMN_NAME = "m_id";
	public static final String TRANSACTION_ID_COLUMN_NAME = "tr_id";
	public static final String SAMSUNG_LOG_TYPE_COLUMN_NAME = "logtype";
	public static final String CALLS_COUNT_ATTRIBUTE_NAME = "calls";
	public static final String CALLS_BACKUP_FILE_PREFIX_NAME = "calls";
	public static final String DATA_COLUMN_NAME = "_data";
	public static final String PROTOCOL_DEFAULT_VALUE = "0";

	/**
	 * Common.getDefaultColumnValue returns these defaults for body, address, number and duration
	 * when a record lacks them.
	 */
	public static final String DEFAULT_BODY = "";
	public static final String DEFAULT_ADDRESS = "";
	public static final String DEFAULT_NUMBER = "";
	public static final String DEFAULT_DURATION = "0";
	public static final String ADDRESS_TYPE_SENDER = "137";

	public static final String MOTOROLA_SORT_INDEX_COLUMN_NAME = "sort_index";
	public static final String SONY_SEQUENCE_COLUMN_NAME = "sequence_time";
	public static final String TEMP_MESSAGE = "SMSBackupRestore Temp Message, Please delete.";

	// HTC specific
	public static final String HTC_RAW_CONTACT_ID_COLUMN_NAME = "raw_contact_id";
}
