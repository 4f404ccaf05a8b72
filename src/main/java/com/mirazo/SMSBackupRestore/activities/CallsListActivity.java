/*
 * Lists the calls from a backup file for one contact number, sorted by date in the direction the
 * user chose. The number filter and the backup file come from the starting intent on a first
 * create, or from saved state after recreation. The base activity calls loadDataFromProvider to
 * fill the list and setupDataInAdapter to show it. updateAdapter sorts the list, copies it into
 * the adapter and scrolls either to a requested call date or to the position saved earlier.
 * Long-pressing a row that has a known number offers dial, message, share and copy.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.CallsAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class represents the activity to display all the calls.
 * 
 */
public class CallsListActivity extends ProtectedListActivity {

   /**
    * This key is public so other screens can put into the intent the date of the call this list
    * should scroll to.
    */
   public static final String ScrollToDateBundleName = "CallsListScrollToDate";
   /**
    * Stores the first visible row across recreation. It is read back into mLastScrollPosition.
    */
   private static final String ScrollPositionBundleName = "CallsListScrollPosition";
   private ArrayList<CallDetail> mCalls = null;
   private CallsAdapter mAdapter;
   /**
    * When null, no adapter is created and no title is set, so the list stays empty.
    */
   private CallContactNumbers mAddressFilter = null;
   /**
    * The value -1 means no position was saved. Only values above 0 cause a scroll.
    */
   private int mLastScrollPosition = -1;
   /**
    * Zero means no scroll target. It is reset to 0 after the first match, so the list jumps to the
    * date only once.
    */
   private long mScrollToDate;
   private BackupFile mBackupFile;

   /**
    * Item ids reuse the string resource ids of their labels, so onContextItemSelected can match on
    * the same constants.
    */
   private final View.OnCreateContextMenuListener mCallListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
      // implement a context menu for text to say, dial etc

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
                                      ContextMenu.ContextMenuInfo menuInfo) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         // A negative position means the press was not on a row, so no menu is built.
         if (info.position > -1) {
            CallDetail call = (CallDetail) getListView().getItemAtPosition(info.position);
            // Rows with an unknown number get no menu at all, because dialing, messaging, sharing
            // or copying such a number has no use.
            if (!Common.isUnknownNumber(call.getNumber())) {
               menu.setHeaderTitle(R.string.call_options);
               menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
               menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
               menu.add(0, R.string.menu_share, 0, R.string.menu_share);
               menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
            }
         }
      }
   };

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo menuInfo;
      try {
         menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      } catch (ClassCastException e) {
         LogHelper.logError("Bad menuInfo", e);
         return false;
      }

      CallDetail call = (CallDetail) getListView().getItemAtPosition(menuInfo.position);
      // All four actions use the display form of the number, not the raw stored value.
      String callNumber = call.getNumberForDisplay(this);

      if (item.getItemId() == R.string.menu_share) {
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.putExtra(Intent.EXTRA_TEXT, callNumber);
         sendIntent.setType("text/plain");
         startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share)));
         return true;
      } else if (item.getItemId() == R.string.menu_dial_number) {
         Common.startDialer(this, callNumber);
         return true;
      } else if (item.getItemId() == R.string.menu_clipboard) {
         ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
         clipboard.setText(callNumber);
         Toast.makeText(this, getResources().getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
         return true;
      } else if (item.getItemId() == R.string.menu_send_message) {
         Common.startMessaging(this, callNumber);
         return true;
      }
      // Items this screen does not recognize go to the superclass handler.
      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.calls_details_list);

      // Saved state takes precedence over the intent. After recreation the saved list position is
      // used, and the intent's scroll target is not read again.
      if (savedInstanceState != null) {

         if (savedInstanceState.containsKey("CallContactNumbers")) {
            mAddressFilter = (CallContactNumbers) savedInstanceState.getSerializable("CallContactNumbers");
         }

         if (savedInstanceState.containsKey(ScrollPositionBundleName)) {
            mLastScrollPosition = savedInstanceState.getInt(ScrollPositionBundleName);
         }

         if (savedInstanceState.containsKey("CurrentBackupFile")) {
            mBackupFile = (BackupFile) savedInstanceState.getSerializable("CurrentBackupFile");
         }
      } else {
         Intent intent = getIntent();
         if (intent != null) {

            if (intent.hasExtra("CallContactNumbers")) {
               mAddressFilter = (CallContactNumbers) intent.getSerializableExtra("CallContactNumbers");
            }

            if (intent.hasExtra(ScrollToDateBundleName)) {
               // Only positive dates are ever matched in updateAdapter, so a missing or
               // non-positive value means no scrolling.
               mScrollToDate = intent.getLongExtra(ScrollToDateBundleName, Long.MIN_VALUE);
            }

            if (intent.hasExtra("CurrentBackupFile")) {
               mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
            }
         }
      }

      if (mAddressFilter != null) {
         mCalls = new ArrayList<>();
         // The adapter starts empty. loadDataFromProvider later replaces mCalls with a new list,
         // and updateAdapter copies that list into the adapter. The last argument tells the
         // adapter whether the filtered number is unknown.
         this.mAdapter = new CallsAdapter(this, R.layout.calls_details_row,
               mCalls, false, Common.isUnknownNumber(mAddressFilter.getNumber()));
         this.setListAdapter(this.mAdapter);

         // The contact's name, or the number when there is no name, becomes the screen title.
         this.setTitle(mAddressFilter.getNameOrNumberForDisplay(this));

         this.refreshView();
      }
      getListView().setOnCreateContextMenuListener(mCallListOnCreateContextMenuListener);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.sort_date, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      if (item.getItemId() == R.id.menu_sort_date) {
         // Each press flips the stored sort direction. The new direction is saved before the list
         // is re-sorted.
         changeSortOrder(!PreferenceHelper.getBooleanPreference(this, PreferenceKeys.SortMessageAscending));
      }
      // Returning true for every item means the superclass handler is never reached from here.
      return true;
   }

   @Override
   protected String getWaitMessage() {
      return getString(R.string.retrieving_calls);
   }

   @Override
   protected void loadDataFromProvider() throws CustomException {
      this.mCalls = BackupContentHelper.instance().getCallList(this,
            mBackupFile, mAddressFilter);
      // The count is logged right after loading, before any sorting or adapter update.
      LogHelper.logDebug("Calls loaded: " + mCalls.size());
   }

   @Override
   protected void notifyDataSetChanged() {
      mAdapter.notifyDataSetChanged();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Without a filter, any stale filter entry is removed, so a recreated screen does not pick
      // up an old contact.
      if (mAddressFilter == null) {
         if (outState.containsKey("CallContactNumbers")) {
            outState.remove("CallContactNumbers");
         }
      } else {
         outState.putSerializable("CallContactNumbers", mAddressFilter);
      }
      outState.putSerializable("CurrentBackupFile", mBackupFile);
      // The first visible row is saved here. On recreation it becomes mLastScrollPosition and is
      // used when there is no date to scroll to.
      outState.putInt(ScrollPositionBundleName, getListView().getFirstVisiblePosition());
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void setupDataInAdapter() {
      updateAdapter();
   }

   private void changeSortOrder(boolean ascending) {
      PreferenceHelper.setBooleanPreference(this, PreferenceKeys.SortMessageAscending, ascending);

      Toast.makeText(
            this,
            getResources().getText(
                  ascending ? R.string.showing_older_first
                        : R.string.showing_newer_first),
            Toast.LENGTH_SHORT).show();

      updateAdapter();
   }

   private void updateAdapter() {
      int scrollToDatePosition = 0;
      // update list with the filtered calls
      if (mCalls != null) {
         if (mCalls.size() > 0) {

            // If the ascending preference is set, the list is put in natural order and then
            // reversed. Otherwise it keeps the natural order of CallDetail. Either way the list is
            // sorted again on each update.
            if (PreferenceHelper.getBooleanPreference(this,
                  PreferenceKeys.SortMessageAscending)) {
               Collections.sort(mCalls);
               Collections.reverse(mCalls);
            } else {
               Collections.sort(mCalls);
            }

            // The adapter is cleared before the copy, so re-sorting does not add the same calls
            // twice.
            mAdapter.clear();
            int size = mCalls.size();
            for (int i = 0; i < size; i++) {
               // Example: if the target date matches the call at index 7, the position becomes 7
               // and the target is set to 0. Later calls with the same date do not move the
               // position.
               if (mScrollToDate > 0 && mCalls.get(i).getDate() == mScrollToDate) {
                  scrollToDatePosition = i;
                  mScrollToDate = 0;
               }
               mAdapter.add(mCalls.get(i));
            }
         }
      }

      if (mAdapter != null) {
         mAdapter.notifyDataSetChanged();
         // A match at index 0 is treated the same as no match and falls back to the saved
         // position. When the date matches at any index above 0, that match wins over the saved
         // position.
         if (scrollToDatePosition > 0) {
            getListView().setSelection(scrollToDatePosition);
         } else if (mLastScrollPosition > 0) {
            // Restore last scroll position
            getListView().setSelection(mLastScrollPosition);
         }
      }
   }
}
