/*
 * Plain holder of restore choices: duplicate checking, a minimum date defaulting to -1,
 * most-recent-file flags, and the SMS, MMS and call log switches.
 */
package com.mirazo.SMSBackupRestore.models;

public class RestoreOptions {
	public boolean CheckDuplicates;
	public long MinimumDate;
	public boolean isMostRecentCallsFile;
	public boolean isMostRecentMessagesFile;
	public boolean Sms;
	public boolean Mms;
	public boolean CallLogs;

	public RestoreOptions() {
		super();
		MinimumDate = -1;
		isMostRecentCallsFile = false;
		isMostRecentMessagesFile = false;
	}
}
