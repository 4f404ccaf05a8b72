/*
 * Shows the messages of one conversation from a backup file and lets the user act on them.
 * onCreate takes the contact filter, the date to scroll to and the backup file from the saved
 * state, or failing that from the launching intent. Only when a filter is present does it build
 * the adapter and call refreshView. The overridden hooks loadDataFromProvider and
 * setupDataInAdapter read the messages and then sort them into the adapter. Tapping a row opens
 * its single attachment directly or raises a context menu whose content depends on
 * mShowAttachmentListMenu, and attachments are exported on a background thread and opened through
 * an intent.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.MessageAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparer;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.PrintHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.util.ArrayList;
import java.util.Collections;

public class MessageListActivity extends ProtectedListActivity {

    // Identification
    public static final String ScrollToDateBundleName = "MessageViewScrollToDate";
    /**
     * Key for the first visible row, written in onSaveInstanceState and read back into
     * mLastScrollPosition in onCreate.
     */
    private static final String ScrollPositionBundleName = "MessageViewScrollPosition";

    // Variables for storing data
    private MessageContactNumbers mAddressFilter;
    /**
     * Date of the message to bring into view once; 0 means no target, and updateAdapter resets it
     * to 0 after the first match.
     */
    private long mScrollToDate;
    private MessageAdapter mAdapter;
    /**
     * Stays -1 unless restored from saved state; updateAdapter only scrolls to it when it is above
     * 0.
     */
    private int mLastScrollPosition;
    /**
     * Set just before showContextMenu in onListItemClick; the menu listener reads it and clears
     * it, so a later long press gets the standard menu.
     */
    private boolean mShowAttachmentListMenu;
    private BackupFile mBackupFile;
    /**
     * Stays null until onCreate creates it, is replaced by loadDataFromProvider and is sorted in
     * place by updateAdapter.
     */
    private ArrayList<Message> mMessages = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Only adapter context menu info carries the row position; any other type ends the
            // handling with false.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError("Bad menuInfo", e);
            return false; // avoid null info values
        }

        Message message =
                (Message) getListView().getItemAtPosition(info.position);

        // Standard items use string resource ids as their ids, while attachment entries use their
        // index 0..n-1, so those fall through to the final else.
        if (item.getItemId() == R.string.menu_forward) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message.getBody());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_forward)));

        } else if (item.getItemId() == R.string.menu_clipboard) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(message.getBody());
            Toast.makeText(this, getResources().getText(R.string.copied_clipboard),
                    Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.string.menu_dial_number) {
            // Dial and send use the conversation number from mAddressFilter, not a per-message
            // number.
            Common.startDialer(this, mAddressFilter.getNumber());
        } else if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, mAddressFilter.getNumber());
        } else {
            // The item id is the attachment index set by the menu listener; that attachment's
            // Ordinal is passed on as the part index together with the message index.
            openAttachment(message.getIndex(), message.getAttachmentDetail(item.getItemId()).Ordinal);
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState); //Pass the bundle to the parent
        // Reset before restoring; a scroll date of 0 means no message is targeted.
        mScrollToDate = 0;
        mErrorMessage = "";
        mShowAttachmentListMenu = false;
        mAddressFilter = null;
        mLastScrollPosition = -1;

        setContentView(R.layout.message_list);

        // Load Saved Data
        if (savedInstanceState != null) {

            // Saved Message Address
            if (savedInstanceState.containsKey("MessageContactNumbers")) {
                // Saved state wins over the intent, and mScrollToDate is not saved, so after
                // recreation the list returns to the saved first visible row instead of jumping to
                // the date again.
                mAddressFilter =
                        (MessageContactNumbers) savedInstanceState.getSerializable("MessageContactNumbers");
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

                if (intent.hasExtra("MessageContactNumbers")) {
                    mAddressFilter =
                            (MessageContactNumbers) intent.getSerializableExtra("MessageContactNumbers");
                }

                if (intent.hasExtra(ScrollToDateBundleName)) {
                    // Any value of 0 or below is ignored by updateAdapter's check.
                    mScrollToDate = intent.getLongExtra(ScrollToDateBundleName, Long.MIN_VALUE);
                }

                if (intent.hasExtra("CurrentBackupFile")) {
                    mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
                }
            }
        }

        // Without a filter no adapter is set and no load is started; mAdapter stays null, which
        // notifyDataSetChanged and updateAdapter both check for.
        if (mAddressFilter != null) {

            // New ArrayLists
            mMessages = new ArrayList<Message>();
            // When the number contains "~", the adapter is given null instead of the
            // name-or-number string.
            mAdapter = new MessageAdapter(this, R.layout.message_row, mMessages, mAddressFilter.getNumber().contains("~") ? null : mAddressFilter.getNameOrNumber());
            setListAdapter(mAdapter);

            // Call Refresh View
            refreshView();

            // Set Title
            setTitle(mAddressFilter.getNameAndNumberForHeader());

            // Add other controls
            addAdditionalControls();
        }

        // Context menu for long-press
        ListView listView = getListView();
        // The same listener builds the menu for both taps and long presses, choosing its content
        // from mShowAttachmentListMenu.
        listView.setOnCreateContextMenuListener(mConvListOnCreateContextMenuListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            // Flips the stored sort preference; changeSortOrder then re-sorts and refills the
            // list.
            changeSortOrder(!PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending"));
        } else if (item.getItemId() == R.id.menu_print) {

            // Print only in KitKat and above
            if (SdkHelper.hasKitKat()) {
                // On versions below KitKat, the print item does nothing and the method still
                // returns true.
                createProgressDialog(null);

                // Separate thread for print load
                Runnable loader = new Runnable() {

                    public void run() {
                        try {
                            // The print content is built off the UI thread from the current
                            // mMessages and header, and only the Print call is posted back to the
                            // UI thread.
                            final StringBuilder documentContent = BackupContentHelper.instance()
                                    .getMessageListToPrint(MessageListActivity.this, mMessages, mAddressFilter.getNameAndNumberForHeader());

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    PrintHelper.Instance().Print(MessageListActivity.this, documentContent);
                                }
                            });
                        } catch (final Exception e) {
                            LogHelper.logError("Could not start print", e);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialogHelper.DisplayMessage(MessageListActivity.this,
                                            String.format(getString(R.string.print_failed), e.getMessage()));
                                }
                            });
                        } finally {
                            try {
                                // Runs after both success and failure, so the progress dialog is
                                // closed either way; an error while dismissing is only logged.
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                LogHelper.logError("Could not dismiss ProgressDialog", e);
                            }
                        }
                    }
                };

                // Create a new thread for the content load
                Thread thread = new Thread(null, loader, "printloaderBackground");
                thread.start();
            }
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    // Hook for derived classes to add their own controls
    protected void addAdditionalControls() {
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {

        // Select the method to use based on a preference

        if (PreferenceHelper.getBooleanPreference(MessageListActivity.this, "store_invalid_characters")) {
            // The store_invalid_characters preference selects the pull-parser reader; either way
            // mMessages is replaced by a new list, and updateAdapter then copies its entries into
            // the adapter.
            mMessages = BackupContentHelper.instance().getMessageListUsingPullParser(
                    MessageListActivity.this,
                    mBackupFile,
                    mAddressFilter);
        } else {
            mMessages = BackupContentHelper.instance().getMessageList(
                    MessageListActivity.this,
                    mBackupFile,
                    mAddressFilter);
        }
    }

    @Override
    protected void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {

        // Delete attachment files
        BackupFileHelper.Instance().deleteAttachmentFiles(this);

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Message message =
                (Message) getListView().getItemAtPosition(position);

        int attachmentCount = message.getAttachmentsCount();

        // A count of 0 or below shows the standard options menu.
        if (attachmentCount <= 0) {

            // No attachments, display context menu
            mShowAttachmentListMenu = false;
            v.showContextMenu();
        } else if (attachmentCount == 1) {
            // With exactly one attachment, no menu is shown; index 0 is opened straight away.
            openAttachment(message.getIndex(),
                    message.getAttachmentDetail(0).Ordinal);
        } else {
            // Multiple attachments, display context menu
            mShowAttachmentListMenu = true;
            v.showContextMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Save Address if present
        if (mAddressFilter == null) {
            if (outState.containsKey("MessageContactNumbers")) {
                outState.remove("MessageContactNumbers");
            }
        } else {
            outState.putSerializable("MessageContactNumbers", mAddressFilter);
        }

        outState.putSerializable("CurrentBackupFile", mBackupFile);
        // Stores the first visible row, which onCreate restores into mLastScrollPosition so
        // updateAdapter can return to it.
        outState.putInt(ScrollPositionBundleName, getListView().getFirstVisiblePosition());

        // Call the parent save method
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupDataInAdapter() {
        updateAdapter();
    }

    // Helper Methods
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A position of -1 leaves the menu empty, without even a header.
            if (info.position > -1) {
                menu.setHeaderTitle(R.string.message_options);
                Message message = (Message)
                        getListView().getItemAtPosition(info.position);

                if (mShowAttachmentListMenu && message != null) {
                    // Cleared at once so that the next menu, such as one from a long press, shows
                    // the standard options.
                    mShowAttachmentListMenu = false;

                    for (int i = 0; i < message.getAttachmentsCount(); i++) {
                        Message.AttachmentDetail attachment = message.getAttachmentDetail(i);
                        // The item id is the attachment index and the title counts from 1; for
                        // example, the second attachment gets id 1 and shows the number 2.
                        menu.add(
                                Menu.NONE,
                                i,
                                Menu.NONE, String.format(getString(R.string.mms_tap_to_open_number), attachment.AttachmentType, i + 1));
                    }
                } else {
                    menu.add(Menu.NONE, R.string.menu_forward, Menu.NONE, R.string.menu_forward);
                    menu.add(Menu.NONE, R.string.menu_clipboard, Menu.NONE, R.string.menu_clipboard);
                    menu.add(Menu.NONE, R.string.menu_dial_number, Menu.NONE, R.string.menu_dial_number);
                    menu.add(Menu.NONE, R.string.menu_send_message, Menu.NONE, R.string.menu_send_message);
                }
            }
        }
    };

    private void changeSortOrder(boolean value) {
        PreferenceHelper.setBooleanPreference(this, "Sort Message Ascending", value);

        Toast.makeText(this, value ?
                R.string.showing_oldest_first : R.string.showing_newest_first, Toast.LENGTH_SHORT).show();

        // Re-sorts mMessages under the new preference and refills the adapter.
        updateAdapter();
    }

    private void openAttachment(final int messageIndex, final int partIndex) {
        createProgressDialog(null);

        // Separate thread to save attachment
        Runnable loader = new Runnable() {

            public void run() {
                try {
                    // Earlier exported attachment files are deleted before the new one is written.
                    BackupFileHelper.Instance().deleteAttachmentFiles(MessageListActivity.this);
                    final Intent intent = BackupContentHelper.instance().exportBinaryContentAndCreateIntent(
                            MessageListActivity.this,
                            mBackupFile,
                            messageIndex,
                            partIndex);

                    // The dialog is dismissed from the worker thread before the result is posted
                    // to the UI thread.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    runOnUiThread(new Runnable() {

                        public void run() {
                            // A null intent from the export is reported with the generic "unknown
                            // error" text.
                            if (intent != null) {
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    LogHelper.logError("Could not open attachment", e);
                                    AlertDialogHelper.DisplayMessage(MessageListActivity.this,
                                            String.format(getString(R.string.mms_could_not_open), e.getMessage()));
                                }
                            } else {
                                AlertDialogHelper.DisplayMessage(
                                        MessageListActivity.this,
                                        String.format(getString(R.string.mms_could_not_open), "unknown error"));
                            }
                        }
                    });
                } catch (final CustomException e) {
                    LogHelper.logError("Could not save attachment", e);
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    runOnUiThread(new Runnable() {

                        public void run() {
                            AlertDialogHelper.DisplayMessage(
                                    MessageListActivity.this,
                                    String.format(getString(R.string.mms_could_not_open), e.getMessage()));
                        }
                    });
                }
            }
        };

        // Create a new thread for the content load
        Thread thread = new Thread(null, loader, "mmsAttachmentLoaderBackground");
        thread.start();
    }

    private void updateAdapter() {
        int scrollToDatePosition = 0;

        // For a null or empty list the adapter is left as it is and only notified.
        if (mMessages != null && mMessages.size() > 0) {

            if (PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending")) {
                Collections.sort(mMessages, new MessageComparer());
            } else {
                Collections.sort(mMessages);
            }

            mAdapter.clear();

            int count = mMessages.size();
            for (int i = 0; i < count; i++) {
                // The first matching date wins because the target is cleared; for example, with
                // dates 100, 200, 300 and a target of 200, the position is 1 and later refreshes
                // such as a sort change no longer jump.
                if (mScrollToDate > 0 && mMessages.get(i).getDate() == mScrollToDate) {
                    scrollToDatePosition = i;
                    mScrollToDate = 0;
                }

                mAdapter.add(mMessages.get(i));
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();

            // A date match takes priority over the saved scroll position; a match at position 0
            // makes no setSelection call.
            if (scrollToDatePosition > 0) {
                getListView().setSelection(scrollToDatePosition);
            } else if (mLastScrollPosition > 0) {
                getListView().setSelection(mLastScrollPosition);
            }
        }
    }
}
