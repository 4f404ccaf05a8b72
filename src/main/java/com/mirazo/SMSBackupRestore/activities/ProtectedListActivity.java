package com.mirazo.SMSBackupRestore.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * A list screen behind the app password, guarded as ProtectedActivity is. refreshView loads the
 * data on a worker thread with loadDataFromProvider while a progress dialog shows getWaitMessage,
 * then mDataLoadResultProcessor shows mErrorMessage, if any, on the UI thread and fills the
 * adapter.
 */
public abstract class ProtectedListActivity extends ActionBarListActivity implements IRefreshView
{
   /**
    * Set when loading fails; shown and cleared by mDataLoadResultProcessor. Null or "" shows
    * nothing.
    */
   protected String mErrorMessage;
   protected ProgressDialog mProgressDialog;

   /**
    * Runs on the UI thread once the data is loaded.
    */
   protected Runnable mDataLoadResultProcessor = new Runnable()
   {
      @Override
      public void run()
      {
         try
         {
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
               mProgressDialog.dismiss();
            }
         }
         catch (Exception ex)
         {
            LogHelper.logError("Could not dismiss ProgressDialog", ex);
         }

         // A closing screen has no window left for the message or the list.
         if (isFinishing())
         {
            return;
         }

         if (!TextUtils.isEmpty(mErrorMessage))
         {
            AlertDialogHelper.DisplayMessage(ProtectedListActivity.this, mErrorMessage);
            mErrorMessage = null;
         }

         setupDataInAdapter();
         notifyDataSetChanged();
      }
   };

   /**
    * Reloads the data: loadDataFromProvider runs on a worker thread, then mDataLoadResultProcessor
    * on the UI thread.
    */
   @Override
   public void refreshView()
   {
      createProgressDialog(null);

      Runnable loader = new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               loadDataFromProvider();
            }
            catch (Exception ex)
            {
               LogHelper.logError("Could not load data", ex);
               mErrorMessage = ex.getMessage();
            }

            runOnUiThread(mDataLoadResultProcessor);
         }
      };

      Thread thread = new Thread(null, loader, "dataLoaderBackground");
      thread.start();
   }

   /**
    * Creates and shows the progress dialog with getWaitMessage. It can be cancelled only when a
    * cancel listener is given.
    */
   protected void createProgressDialog(DialogInterface.OnCancelListener cancelListener)
   {
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setMessage(getWaitMessage());
      mProgressDialog.setIndeterminate(true);
      mProgressDialog.setCanceledOnTouchOutside(false);
      mProgressDialog.setCancelable(cancelListener != null);
      if (cancelListener != null)
      {
         mProgressDialog.setOnCancelListener(cancelListener);
      }

      mProgressDialog.show();
   }

   protected abstract String getWaitMessage();

   /**
    * Runs on a worker thread.
    */
   protected abstract void loadDataFromProvider() throws CustomException;

   protected abstract void notifyDataSetChanged();

   /**
    * Runs on the UI thread and copies the loaded data into the adapter.
    */
   protected abstract void setupDataInAdapter();

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      ProtectedActivity.closeUnlessLoggedOn(this, requestCode, resultCode);
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      ProtectedActivity.askForPasswordIfLoggedOff(this);
   }
}
