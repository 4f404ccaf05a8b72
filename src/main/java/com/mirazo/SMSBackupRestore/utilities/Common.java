/*
 * Static helpers shared by the backup and restore code. loadColumnList discovers a provider's
 * columns with a query that matches no rows, falling back to _id plus a supplied list.
 * createProjection turns that map into a projection, and getDefaultColumnValue fills gaps for
 * missing columns. Other helpers read the date-format preference, classify message types and
 * unknown numbers, drive a ProgressDialog through a Handler, open the dialer or messaging app, and
 * attach a link that offers to send logs.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public final class Common {
	private static final String MESSAGE_BUNDLE_STRING_NAME = "message";

	public static final String APPLICATION_NAME = "SMSBackupRestore";

	public static final String NOTIFICATION_INTENT_EXTRA_NAME = "NotificationIntent";
	public static final String NOTIFICATION_INTENT_BUTTON_TEXT_EXTRA_NAME = "NotificationIntentButtonText";
	public static final String NOTIFICATION_INTENT_OPERATION_RESULT = "NotificationIntentOperationResult";
	public static final String NOTIFICATION_MESSAGE_EXTRA_NAME = "NotificationMessage";
	public static final String NOTIFICATION_TITLE_EXTRA_NAME = "NotificationTitle";

	public static final Integer MESSAGE_HAS_BUNDLE = -99;

	public static final Uri FAQ_URL = Uri.parse("https://support.app-vendor.example/apps/call-log-sms-backup-restore/faq");

	public static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Reflects over the fields declared on the object's runtime class only, so inherited fields
	 * are left out and static ones are included. setAccessible lets private fields be read. Fields
	 * holding null are skipped, and a field that still cannot be read is logged and omitted.
	 */
	public static Map<String, Object> convertObjectToMap(Object object) {
		Map<String,Object> result = new HashMap<>();
		Class<?> aClass = object.getClass();

		for (Field field : aClass.getDeclaredFields()) {
			field.setAccessible(true);
			String name = field.getName();
			Object value;

			try {
				value = field.get(object);
				if (value != null) {
					result.put(name, value);
				}
			}
			catch (IllegalAccessException e) {
				LogHelper.logError(String.format("Exception trying to get value of field %s", name), e);
			}
		}

		return result;
	}

    public static void createLinkWithAlertDialog(SpannableStringBuilder textBuilder, final Context context, CharSequence text, final String message) {
        // Recorded before appending so the span covers exactly the new text: with a builder
        // holding three characters and text here (length 4), the span runs from 3 to 7.
        final int startPosition = textBuilder.length();

        textBuilder.append(text);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the link. A
        // click shows the message with an OK button that just closes the dialog and a Send log
        // button that calls LogHelper.sendLogs.
        textBuilder.setSpan(new ClickableSpan() {
                                @Override
								public void onClick(View textView) {
									DialogInterface.OnClickListener sendLogClickListener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											LogHelper.sendLogs(context);
										}
									};

									AlertDialogHelper.DisplayMessage(context, message, R.string.button_ok, null, R.string.send_log, sendLogClickListener);
                                }
                            }, startPosition, startPosition + text.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

	/**
	 * Sizing the array to the map lets toArray fill it in place; the element order follows the
	 * HashMap's key iteration, not the index values stored in the map.
	 */
	public static String[] createProjection(HashMap<String, Integer> columnList) {
		String[] projection = new String[columnList.size()];
		return columnList.keySet().toArray(projection);
	}

	public static String[] getCallLogsColumnNames() {
		String[] columnNames;

		if (SdkHelper.hasKitKat()) {
			columnNames = BackupRestoreConstants.CALL_LOGS_COLUMN_NAMES_KITKAT;
		}
		else {
			columnNames = BackupRestoreConstants.CALL_LOGS_COLUMN_NAMES_PRE_KITKAT;
		}

		return columnNames;
	}

	public static DateFormat getDateFormatToUse(Context context) {
		String readableDateFormat = PreferenceHelper.getStringPreference(context, "Readable Date Format");

		DateFormat formatToUse;

		// The empty string and Default (in any case) give the locale's default date-time format,
		// and the four style names pick matching date and time styles. Any other text is taken as
		// a SimpleDateFormat pattern such as yyyy-MM-dd HH:mm; an invalid pattern makes the
		// constructor throw IllegalArgumentException.
		if (readableDateFormat.length() == 0 || readableDateFormat.equalsIgnoreCase("Default")) {
			formatToUse = DateFormat.getDateTimeInstance();
		}
		else if (readableDateFormat.equalsIgnoreCase("Short")) {
			formatToUse = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		}
		else if (readableDateFormat.equalsIgnoreCase("Medium")) {
			formatToUse = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		}
		else if (readableDateFormat.equalsIgnoreCase("Long")) {
			formatToUse = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		}
		else if (readableDateFormat.equalsIgnoreCase("Full")) {
			formatToUse = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		}
		else {
			formatToUse = new SimpleDateFormat(readableDateFormat);
		}

		return formatToUse;
	}

	public static String getDefaultColumnValue(String columnName) {
		String defaultValue = "";

		// A column with no case, such as subject, yields an empty string. The date default is the
		// current time in milliseconds at the moment of the call. A null columnName throws
		// NullPointerException in the string switch.
		switch (columnName) {
			case BackupRestoreConstants.DATE_ATTRIBUTE_NAME: {
				defaultValue = String.valueOf(System.currentTimeMillis());
				break;
			}

			case BackupRestoreConstants.DURATION_ATTRIBUTE_NAME: {
				defaultValue = BackupRestoreConstants.DEFAULT_DURATION;
				break;
			}

			case BackupRestoreConstants.CALL_PRESENTATION_COLUMN_NAME: {
				defaultValue = BackupRestoreConstants.CALL_PRESENTATION_ALLOWED;
				break;
			}

			case BackupRestoreConstants.NUMBER_ATTRIBUTE_NAME: {
				defaultValue = BackupRestoreConstants.DEFAULT_NUMBER;
				break;
			}

			case BackupRestoreConstants.ADDRESS_ATTRIBUTE_NAME: {
				defaultValue = BackupRestoreConstants.DEFAULT_ADDRESS;
				break;
			}

			case BackupRestoreConstants.BODY_ATTRIBUTE_NAME: {
				defaultValue = BackupRestoreConstants.DEFAULT_BODY;
				break;
			}

			case BackupRestoreConstants.TYPE_ATTRIBUTE_NAME: {
				defaultValue = BackupRestoreConstants.MESSAGE_TYPE_INBOX;
				break;
			}

			case BackupRestoreConstants.READ_ATTRIBUTE_NAME: {
				defaultValue = BackupRestoreConstants.MESSAGE_READ_READ;
				break;
			}
		}

		return defaultValue;
	}

	public static String[] getSmsColumnNames() {
		return BackupRestoreConstants.SMS_COLUMN_NAMES;
	}

	public static String[] getSmsMandatoryColumnNames() {
		return BackupRestoreConstants.SMS_MANDATORY_COLUMN_NAMES;
	}

	public static String getStringFromMessage(Message message) {
		String stringValue = "";

		Bundle bundle = message.getData();

		if (null != bundle) {
			// Returns an empty string when the Bundle has no message key; if the key maps to null,
			// null is returned.
			if (bundle.containsKey(MESSAGE_BUNDLE_STRING_NAME)) {
				stringValue = bundle.getString(MESSAGE_BUNDLE_STRING_NAME);
			}
		}

		return stringValue;
	}

	/**
	 * Any mode other than BackupProcessor.BACKUP_MODE_CALLS gets the messages stylesheet.
	 */
	public static String getXslFileName(int mode) {
		String xslFileName;

		if (mode == BackupProcessor.BACKUP_MODE_CALLS) {
			xslFileName = BackupRestoreConstants.CALL_LOGS_XSL_FILE_NAME;
		}
		else {
			xslFileName = BackupRestoreConstants.MESSAGES_XSL_FILE_NAME;
		}

		return xslFileName;
	}

	public static boolean isIncomingMessage(String type) {
		// Only the inbox code counts as incoming; null, empty and the text null all yield false
		// before equalsIgnoreCase runs.
		return !isNullOrEmpty(type) && type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_INBOX);
	}

	public static boolean isIncomingMmsMessage(String messageBox) {
		return !isNullOrEmpty(messageBox) && messageBox.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_INBOX);
	}

	public static Boolean isNullOrEmpty(String stringValue) {
		return TextUtils.isEmpty(stringValue) || stringValue.equalsIgnoreCase(BackupRestoreConstants.NULL_STRING);
	}

	public static boolean isUnknownNumber(String number) {
		// Unlike isNullOrEmpty, this check does not treat the text null as unknown; only empty
		// values and the three legacy codes count, matched exactly.
		return TextUtils.isEmpty(number) || BackupRestoreConstants.LEGACY_UNKNOWN_NUMBERS.contains(number);
	}

	@SuppressWarnings("ConstantConditions")
	public static HashMap<String, Integer> loadColumnList(Context context, Uri contentUri, String[] columnNames) throws CustomException {

		HashMap<String, Integer> columnList;
		String selection = "1 = 2"; // To return empty row set always
		Cursor cursor = null;

		try {
			// A null projection asks the provider for all its columns, so the cursor's column
			// names describe the table even though no rows come back.
			cursor = context.getContentResolver().query(contentUri, null, selection, null, null);

			// A null cursor and any exception during the query both fall back to
			// createColumnsList, so a missing or failing provider yields _id plus columnNames
			// instead of an error.
			if (null == cursor) {
				LogHelper.logDebug("Could not load Columns from contentUri, creating from mandatory columns");
				columnList = createColumnsList(columnNames);
			}
			else {
				int columnCount = cursor.getColumnCount();
				columnList = new HashMap<>();
				int columnIndex = 0;

				for (int counter = 0; counter < columnCount; counter++) {
					String value = cursor.getColumnName(counter);

					// Empty names and -1 are skipped without using up an index, so the indexes
					// stay compact: cursor columns _id, -1, address map to _id 0 and address 1.
					if (!TextUtils.isEmpty(value)) {
						if (value.equals("-1")) {
							continue;
						}

						columnList.put(value, columnIndex++);
					}
				}
			}
		}
		catch (Exception e) {
			LogHelper.logDebug("Could not load Columns from contentUri, creating from mandatory columns", e);
			columnList = createColumnsList(columnNames);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return columnList;
	}

	public static void resetProgressHandler(final ProgressDialog progressDialog, Handler handler, int message, int maxValue) {
		if (handler != null) {
			// Both steps go through the handler: the empty message is queued first and the
			// Runnable after it. The handler's message code therefore runs before the dialog
			// becomes determinate with max maxValue and progress 0. A null handler does nothing.
			handler.sendEmptyMessage(message);

			final int finalMaxValue = maxValue;

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.setIndeterminate(false);
						progressDialog.setMax(finalMaxValue);
						progressDialog.setProgress(0);
					}
				}
			});
		}
	}

	public static void setIndeterminateProgress(final ProgressDialog progressDialog, Handler handler, int message) {
		if (handler != null) {
			handler.sendEmptyMessage(message);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.setMax(1);
						progressDialog.setIndeterminate(true);
					}
				}
			});
		}
	}

	public static void startDialer(Context context, String address) {
		try {
			// The address is appended as it is. ACTION_DIAL opens the dialer with the number
			// filled in but places no call, and any failure is logged rather than thrown.
			Uri addressUri = Uri.parse("tel:" + address);
			Intent intentDial = new Intent(Intent.ACTION_DIAL, addressUri);

			context.startActivity(intentDial);
		}
		catch (Exception e) {
			LogHelper.logError("Could not start dialer", e);
		}
	}

	public static void startMessaging(Context context, String address) {
		try {
			Uri addressUri = Uri.parse("sms:" + address);
			Intent intentCompose = new Intent(Intent.ACTION_VIEW, addressUri);

			context.startActivity(intentCompose);
		}
		catch (Exception e) {
			LogHelper.logError("Could not start messaging app", e);
		}
	}

	private static HashMap<String, Integer> createColumnsList(String[] columnNames) {
		// In the fallback list, _id takes index 0 and the columnNames follow from 1 in array
		// order; for example, address and date give _id 0, address 1, date 2.
		HashMap<String, Integer> columnList = new HashMap<>();

		int columnIndex = 0;

		columnList.put(BackupRestoreConstants.ID_COLUMN_NAME, columnIndex++);

		for (String columnName : columnNames) {
			columnList.put(columnName, columnIndex++);
		}

		return columnList;
	}
}
