/*
 * Lists messages matching the search text and lets the user act on each result. The class
 * overrides its base's hooks: performActionsOnCreation sets up an empty adapter and an optional
 * call-log button, loadDataFromProvider runs the search capped at MAX_RESULTS, and
 * setupDataInAdapter trims, sorts and copies the results into the adapter. A result's context menu
 * can open the whole conversation in MessageListActivity, which is handed the contact filter, the
 * message date to scroll to and the message's backup file.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.MessageAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupContact;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparer;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesSearchResultActivity extends SearchResultActivityBase {

    /**
     * The cap is passed to the search and is enforced again in setupDataInAdapter.
     */
    private static final int MAX_RESULTS = 500;

    private MessageAdapter mAdapter;
    private ArrayList<Message> mMessages = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError("Bad menuInfo", e);
            return false; // avoid null info values
        }

        Message message =
                (Message) getListView().getItemAtPosition(info.position);

        if (item.getItemId() == R.string.menu_view_conversation) {
            openMessages(message);
        } else if (item.getItemId() == R.string.menu_forward) {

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
            // Dial and send use each message's own number, since there is no shared conversation
            // filter here.
            Common.startDialer(this, message.getNumber());
        } else if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, message.getNumber());
        } else {
            // Ids not handled here go to the base class.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            changeSortOrder(!PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending"));
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    protected View.OnCreateContextMenuListener getContextMenuListener() {
        return mConvListOnCreateContextMenuListener;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        mMessages = BackupContentHelper.instance().searchMessages(
                MessagesSearchResultActivity.this,
                getSearchText(),
                MAX_RESULTS);
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void performActionsOnCreation() {
        // New ArrayLists
        mMessages = new ArrayList<Message>();
        // No name is passed to the adapter, unlike the conversation view.
        mAdapter = new MessageAdapter(this, R.layout.message_row, mMessages, null);
        setListAdapter(mAdapter);

        boolean filesHaveCalls = false;

        List<BackupFile> files = BackupFileHelper.Instance().getSelectedFiles();

        // Stops at the first selected file with calls; the button is only set up when at least one
        // such file exists.
        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).hasCalls()) {
                    filesHaveCalls = true;
                    break;
                }
            }
        }

        // Display a button for call logs
        if (filesHaveCalls) {
            mViewOtherButton.setText(R.string.view_call_logs);
            mViewOtherButton.setVisibility(View.VISIBLE);
            mViewOtherButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(MessagesSearchResultActivity.this, CallsSearchResultActivity.class);
                    // Passes the same search text on, so the call search repeats this query.
                    intent.putExtra("SearchText", getSearchText());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void setupDataInAdapter() {
        // Maximum results
        if (mMessages.size() > MAX_RESULTS) {
            // Removes only the single element at index MAX_RESULTS; for example, 501 results
            // become 500 and the toast reports 500.
            mMessages.remove(MAX_RESULTS);

            Toast.makeText(this, String.format(
                    getString(R.string.results_truncated), MAX_RESULTS), Toast.LENGTH_SHORT).show();
        }

        if (mMessages != null && mMessages.size() > 0) {

            // Sort messages
            if (PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending")) {
                // The same preference and comparers as the conversation view decide the order.
                Collections.sort(mMessages, new MessageComparer());
            } else {
                Collections.sort(mMessages);
            }

            // The adapter is cleared and refilled so its rows follow the new order.
            mAdapter.clear();

            int count = mMessages.size();
            for (int i = 0; i < count; i++) {
                mAdapter.add(mMessages.get(i));
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    // Helper Methods
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A position of -1 gets no menu items.
            if (info.position > -1) {

                menu.setHeaderTitle(R.string.message_options);

                menu.add(Menu.NONE, R.string.menu_view_conversation, Menu.NONE, R.string.menu_view_conversation);
                menu.add(Menu.NONE, R.string.menu_forward, Menu.NONE, R.string.menu_forward);
                menu.add(Menu.NONE, R.string.menu_clipboard, Menu.NONE, R.string.menu_clipboard);
                menu.add(Menu.NONE, R.string.menu_dial_number, Menu.NONE, R.string.menu_dial_number);
                menu.add(Menu.NONE, R.string.menu_send_message, Menu.NONE, R.string.menu_send_message);
            }

        }
    };

    private void changeSortOrder(boolean value) {
        PreferenceHelper.setBooleanPreference(this, "Sort Message Ascending", value);

        Toast.makeText(this, value ?
                R.string.showing_oldest_first : R.string.showing_newest_first, Toast.LENGTH_SHORT).show();

        // Re-sorts the current results without running the search again.
        setupDataInAdapter();
    }

    private void openMessages(Message message) {
        // Open message list
        MessageContactNumbers address = new MessageContactNumbers();
        // Builds a one-number filter for the conversation, named by a contacts lookup on the same
        // number.
        address.addNumber(message.getNumber(), "", 0, 0L);

        BackupContact savedName = ContactsHelper.getContactForNumber(this, message.getNumber(), false);

        address.setName(savedName.getName());
        address.preparePartialMatches();

        // Find Messages
        try {
            // These extra keys must match the ones MessageListActivity.onCreate reads.
            Intent intent = new Intent(this, MessageListActivity.class);
            intent.putExtra("MessageContactNumbers", address);
            intent.putExtra(MessageListActivity.ScrollToDateBundleName, message.getDate());
            intent.putExtra("CurrentBackupFile", message.getBackupFile());
            startActivity(intent);

        } catch (Exception e) {
            // A failed launch is only logged; the user sees no message.
            LogHelper.logError("Could not open messages", e);
        }
    }
}
