package com.mirazo.SMSBackupRestore;

/**
 * Called back with a string result, for example the backup folder the user chose.
 */
public interface IStringCallBack {
   void invoke(String param);
}
