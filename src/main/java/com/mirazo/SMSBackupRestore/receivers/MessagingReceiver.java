/*
 * From KitKat onward, reads the SMS parts carried by an incoming broadcast and writes each part as
 * an unread inbox row through the content resolver; on older releases it does nothing. Each
 * SmsMessage returned from the intent is inserted as its own row. Exceptions raised while parsing
 * or inserting are logged instead of being rethrown.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

@SuppressLint("NewApi")
public class MessagingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The Telephony.Sms APIs used below exist only from KitKat, where the default SMS app must
        // store delivered messages itself.
        if (SdkHelper.hasKitKat()) {
            String action = intent.getAction();
            LogHelper.logDebug("MessagingReceiver Received a broadcast with action: " + action);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    LogHelper.logDebug("Trying to load messages...");

                    // Builds one SmsMessage per PDU in the intent's extras; a null result is only
                    // logged.
                    SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    if (messages == null) {
                        LogHelper.logDebug("Could not load any messages.");
                    } else {
                        LogHelper.logDebug("Loaded " + messages.length + " messages.");

                        ContentResolver contentResolver = context.getContentResolver();
                        for (int i = 0; i < messages.length; i++) {
                            SmsMessage currentMessage = messages[i];

                            ContentValues values = new ContentValues();
                            values.put(Telephony.Sms.ADDRESS, currentMessage.getOriginatingAddress());
                            values.put(Telephony.Sms.BODY, currentMessage.getMessageBody());
                            values.put(Telephony.Sms.DATE, currentMessage.getTimestampMillis());
                            // TYPE is written as the inbox constant in string form, and READ 0
                            // makes the row appear unread.
                            values.put(Telephony.Sms.TYPE, String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX));
                            values.put(Telephony.Sms.READ, 0);
                            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_NONE);
                            values.put(Telephony.Sms.SERVICE_CENTER, currentMessage.getServiceCenterAddress());

                            // Each part is inserted separately, so a failure on one part skips the
                            // remaining parts through the catch below.
                            contentResolver.insert(BackupRestoreConstants.SMS_CONTENT_URI, values);
                            LogHelper.logDebug("Inserted new Message.");
                        }
                    }
                } catch (Exception e) {
                    LogHelper.logError("MessagingReceiver Could not process broadcast properly.", e);
                }
            }
        }
    }
}
