package com.mirazo.SMSBackupRestore;

/**
 * A screen that TaskRunner asks to reload its data once an operation has finished.
 */
public interface IRefreshView {
   void refreshView();
}
