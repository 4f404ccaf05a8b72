/*
 * Reuses MessagingReceiver's handling unchanged under a separate receiver class.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class MmsMessagingReceiver extends MessagingReceiver {
}
