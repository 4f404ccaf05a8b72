package com.mirazo.SMSBackupRestore.models;

/**
 * The same id order as ContactIdComparer, for call contacts.
 */
public class CallContactIdComparer extends ContactIdComparer {
}
