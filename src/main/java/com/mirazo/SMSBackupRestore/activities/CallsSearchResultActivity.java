/*
 * Shows, as a list of CallDetail rows, the calls that match the current search text.
 * loadDataFromProvider fetches the matches into mCallDetails. setupDataInAdapter then trims, sorts
 * and copies them into the CallsAdapter that performActionsOnCreation created. The sort direction
 * is kept in the shared "Sort Message Ascending" preference, so toggling it from the options menu
 * re-sorts the already loaded list without searching again. A long press builds a context menu
 * whose item IDs are string resource IDs, and onContextItemSelected dispatches on those same IDs
 * to open the call's details, dial, message or copy the number.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.CallsAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupContact;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search results over call logs from the selected backup files, capped at MaxSearchResults.
 */
public class CallsSearchResultActivity extends SearchResultActivityBase {
    private CallsAdapter mAdapter;
    /**
     * Holds the latest search results: an empty list once performActionsOnCreation runs, then
     * replaced by whatever list each load returns.
     */
    private ArrayList<CallDetail> mCallDetails = null;

    /**
     * Resolves the long-pressed row to its CallDetail and acts on the chosen item, returning true
     * when handled here and otherwise deferring to the base class. A menuInfo that is not an
     * AdapterContextMenuInfo is logged and reported as unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean returnValue = false;
        AdapterView.AdapterContextMenuInfo info = null;

        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError("Bad menuInfo", e);
            return false;
        }

        CallDetail callDetail = (CallDetail) getListView().getItemAtPosition(info.position);
        if (item.getItemId() == R.string.menu_view_conversation) {
            openCallDetails(callDetail);
            returnValue = true;
        } else if (item.getItemId() == R.string.menu_clipboard) {
            // Copies the raw number rather than any display name, then confirms with a short
            // toast.
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            //noinspection deprecation
            clipboard.setText(callDetail.getNumber());
            Toast.makeText(this, this.getResources().getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
            returnValue = true;
        } else if (item.getItemId() == R.string.menu_dial_number) {
            Common.startDialer(this, callDetail.getNumber());
            returnValue = true;
        } else if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, callDetail.getNumber());
            returnValue = true;
        } else {
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Only the date-sort item does anything, by flipping the stored direction; every item, handled
     * or not, is reported as consumed because this always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            this.changeSortOrder(!PreferenceHelper.getBooleanPreference(this,
                    "Sort Message Ascending"));
        }
        return true;
    }

    /**
     * Hands the base class the listener below, which builds the per-row context menu.
     */
    @Override
    protected View.OnCreateContextMenuListener getContextMenuListener() {
        return mConvListOnCreateContextMenuListener;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Asks for at most MaxSearchResults matches; setupDataInAdapter checks the same limit.
        this.mCallDetails = BackupContentHelper.instance().searchCalls(this, this.getSearchText(), MaxSearchResults);
    }

    @Override
    protected void notifyDataSetChanged() {
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the adapter over an empty list before any data arrives, then decides whether to
     * offer the view messages button.
     */
    @Override
    protected void performActionsOnCreation() {
        this.mCallDetails = new ArrayList<>();
        this.mAdapter = new CallsAdapter(this, R.layout.calls_details_row,
                this.mCallDetails, true, false);
        this.setListAdapter(this.mAdapter);

        // The button is shown when at least one selected backup file has messages; with a null or
        // empty selection it is left untouched.
        boolean filesHaveMessages = false;
        final List<BackupFile> backupFiles = BackupFileHelper.Instance().getSelectedFiles();
        if (backupFiles != null && backupFiles.size() > 0)
            for (int i = 0; i < backupFiles.size(); i++)
                if (backupFiles.get(i).hasMessages()) {
                    filesHaveMessages = true;
                    break;
                }
        if (filesHaveMessages) {
            this.mViewOtherButton.setText(R.string.view_messages);
            this.mViewOtherButton.setVisibility(View.VISIBLE);
            this.mViewOtherButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closes this screen rather than starting another one.
                    finish();
                }
            });
        }
    }

    /**
     * Runs after a load and again after every sort change, rebuilding the adapter's rows from
     * mCallDetails.
     */
    @Override
    protected void setupDataInAdapter() {
        // Removes only the single entry at index MaxSearchResults: with a limit of 100, a 101-item
        // list drops its last entry to become 100, and a toast says the results were truncated.
        if (this.mCallDetails.size() > MaxSearchResults) {
            this.mCallDetails.remove(MaxSearchResults);
            Toast.makeText(
                    this,
                    String.format(
                            this.getString(R.string.results_truncated),
                            MaxSearchResults), Toast.LENGTH_SHORT).show();
        }

        if (this.mCallDetails != null && this.mCallDetails.size() > 0) {
            // A true preference gives the reverse of CallDetail's natural order and false gives
            // the natural order; both start from a full sort, so the result never depends on the
            // order the search returned.
            if (PreferenceHelper.getBooleanPreference(this,
                    "Sort Message Ascending")) {
                Collections.sort(this.mCallDetails);
                Collections.reverse(this.mCallDetails);
            } else {
                Collections.sort(this.mCallDetails);
            }

            // Clearing first keeps a re-sort from appending a second copy of every row.
            this.mAdapter.clear();
            final int size = this.mCallDetails.size();
            for (int i = 0; i < size; i++) {
                this.mAdapter.add(this.mCallDetails.get(i));
            }
        }
        if (this.mAdapter != null)
            this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the menu for a long-pressed row; a position of -1 means no row, and nothing is added.
     */
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (info.position > -1) {
                menu.setHeaderTitle(R.string.call_options);
                menu.add(0, R.string.menu_view_conversation, 0,
                        R.string.menu_view_conversation);

                CallDetail callDetail = (CallDetail) getListView().getItemAtPosition(info.position);
                //Allow option to dial, message and copy number for calls from known numbers only
                if (!Common.isUnknownNumber(callDetail.getNumber())) {
                    menu.add(0, R.string.menu_dial_number, 0,
                            R.string.menu_dial_number);
                    menu.add(0, R.string.menu_send_message, 0,
                            R.string.menu_send_message);
                    menu.add(0, R.string.menu_clipboard, 0,
                            R.string.menu_clipboard);
                }
            }
        }
    };

    /**
     * Stores the new direction, announces it (true shows the older-first message), and re-runs
     * setupDataInAdapter on the results already in memory, so no new search is made.
     */
    private void changeSortOrder(boolean ascending) {
        PreferenceHelper.setBooleanPreference(this,
                "Sort Message Ascending",
                ascending);

        Toast.makeText(
                this,
                ascending ? R.string.showing_older_first
                        : R.string.showing_newer_first,
                Toast.LENGTH_SHORT)
                .show();
        this.setupDataInAdapter();
    }

    /**
     * Opens the full call list for this call's number, asking it to scroll to this call's date
     * inside the backup file the call came from.
     */
    private void openCallDetails(CallDetail callDetail) {
        // The contact carries only this one number, named from the device contacts lookup, and
        // preparePartialMatches runs before the object is sent in the intent.
        CallContactNumbers contactNumbers = new CallContactNumbers();
        contactNumbers.addNumber(callDetail.getNumber());

        BackupContact contact = ContactsHelper.getContactForNumber(this,
                callDetail.getNumber(), false);
        contactNumbers.setName(contact.getName());
        contactNumbers.preparePartialMatches();

        try {
            Intent intent = new Intent(this, CallsListActivity.class);
            intent.putExtra("CallContactNumbers", contactNumbers);
            intent.putExtra("CallsListScrollToDate", callDetail.getDate());
            intent.putExtra("CurrentBackupFile", callDetail.getBackupFile());
            startActivity(intent);
        } catch (Exception ex) {
            // A failure to start the activity is only logged, and the user stays on the results.
            LogHelper.logError("Could not open callDetails", ex);
        }
    }
}
