/*
 * Lists the call contacts that getCallContactList returns for one backup file, one row per
 * CallContactNumbers showing name and number, call count, and the date and type of the last call.
 * onCreate takes the backup file from saved state or the launching intent, builds the adapter over
 * an empty list and calls refreshView. loadDataFromProvider replaces mContacts from the file, and
 * setupDataInAdapter sorts that list and copies it into the adapter, so the load must come first.
 * Tapping a row opens that contact's calls in CallsListActivity. A long press offers restoring or
 * removing the contact's calls, plus dial, message, share and copy for known numbers. The first
 * visible row is saved with the instance state and reapplied once the list is refilled.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.OptionedArrayAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.TaskRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallsSummaryActivity extends ProtectedListActivity implements
        IRefreshView {
    /**
     * Reassigned by loadDataFromProvider; setupDataInAdapter is what copies its entries into the
     * adapter.
     */
    private List<CallContactNumbers> mContacts = null;
    /**
     * The backup file whose calls are listed and the one that restore and remove act on; it must
     * be set before onCreate calls hasMessages on it.
     */
    private BackupFile mBackupFile;
    private ContactAdapter mAdapter;
    /**
     * First visible row saved across recreation; -1 means none was saved.
     */
    private int mLastScrollPosition = -1;
    /**
     * Bundle key under which that position is saved and read back.
     */
    private static final String ScrollPositionBundleName = "CallsSummaryActivityScrollPosition";

    /**
     * Acts on the long-pressed contact, then always returns the base class's result, whichever
     * branch ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = null;

        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError("Bad menuInfo", e);
            return false;
        }

        final CallContactNumbers contactNumbers = (CallContactNumbers) getListView()
                .getItemAtPosition(info.position);
        if (item.getItemId() == R.string.menu_restore_conversation) {
            // Restores only this contact's call logs from the backup, leaving SMS and MMS out.
            RestoreOptions restoreOptions = new RestoreOptions();
            restoreOptions.Mms = false;
            restoreOptions.Sms = false;
            restoreOptions.CallLogs = true;
            new TaskRunner(this).restoreConversation(this.mBackupFile,
                    contactNumbers, restoreOptions, false, null);
        } else if (item.getItemId() == R.string.menu_remove_conversation) {
            // Removal runs only after the user confirms with yes, and no does nothing. This
            // activity, an IRefreshView, is passed as the runner's last argument.
            AlertDialogHelper.DisplayMessage(
                    this,
                    this.getString(R.string.confirm_remove_conversation),
                    R.string.button_yes,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TaskRunner runner = new TaskRunner(
                                    CallsSummaryActivity.this);
                            runner.removeConversation(
                                    CallsSummaryActivity.this.mBackupFile,
                                    false,
                                    contactNumbers,
                                    CallsSummaryActivity.this);
                        }
                    }, R.string.button_no, null);
        } else if (item.getItemId() == R.string.menu_dial_number) {
            Common.startDialer(this, contactNumbers.getNumber());
        } else if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, contactNumbers.getNumber());
        } else if (item.getItemId() == R.string.menu_share) {
            // Shares the number as plain text through the system chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, contactNumbers.getNumber());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getText(R.string.menu_share)));
        } else if (item.getItemId() == R.string.menu_clipboard) {
            // Uses the older android.text.ClipboardManager, whose setText takes the number
            // directly.
            ClipboardManager clipboard = (ClipboardManager) this
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            //noinspection deprecation
            clipboard.setText(contactNumbers.getNumber());
            Toast.makeText(this,
                    this.getResources().getText(R.string.copied_clipboard),
                    Toast.LENGTH_SHORT).show();
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Saved state takes priority: after recreation the backup file and scroll position come
        // from the bundle, while on first launch the file comes from the CurrentBackupFile extra.
        if (icicle != null) {
            if (icicle.containsKey("CurrentBackupFile"))
                this.mBackupFile = (BackupFile) icicle
                        .getSerializable("CurrentBackupFile");
            //Restore Scroll position
            if (icicle.containsKey(ScrollPositionBundleName))
                this.mLastScrollPosition = icicle.getInt(ScrollPositionBundleName);
        } else {
            // Check for extras passed in from parent intent
            Intent intent = this.getIntent();
            if (intent != null)
                if (intent.hasExtra("CurrentBackupFile"))
                    this.mBackupFile = (BackupFile) intent
                            .getSerializableExtra("CurrentBackupFile");
        }

        this.setContentView(R.layout.calls_summary_list);
        this.setTitle(R.string.view_call_logs);

        Button viewCallsButton = (Button) findViewById(R.id.calls_summary_list_view_messages_button);
        viewCallsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // mBackupFile is dereferenced here, so one of the two sources must have supplied it. The
        // messages button shows only when the file also holds messages, and tapping it closes this
        // screen.
        viewCallsButton.setVisibility(this.mBackupFile.hasMessages() ? View.VISIBLE
                : View.GONE);

        // The adapter starts on an empty list that refreshView then fills; the context menu
        // listener is attached last.
        this.mContacts = new ArrayList<CallContactNumbers>();
        this.mAdapter = new ContactAdapter(this, R.layout.calls_summary_row,
                this.mContacts);
        this.setListAdapter(this.mAdapter);

        this.refreshView();

        this.getListView().setOnCreateContextMenuListener(
                this.mCallsSummaryListOnCreateContextMenuListener);
    }

    @Override
    protected String getWaitMessage() {
        return this.getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        this.mContacts = BackupContentHelper.instance().getCallContactList(
                this,
                this.mBackupFile);
    }

    @Override
    protected void notifyDataSetChanged() {
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the tapped contact's calls after the base class has handled the click.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        this.openConversation((CallContactNumbers) this.getListView()
                .getItemAtPosition(position));
    }

    /**
     * Saves the file and the current first visible row so that a recreated activity reopens on the
     * same file at the same place.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("CurrentBackupFile", this.mBackupFile);
        //Save scroll position
        outState.putInt(ScrollPositionBundleName, getListView().getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the adapter even when nothing was loaded, so a null or empty result shows an empty
     * list rather than stale rows. Entries are added in CallContactNumbers' natural order.
     */
    @Override
    protected void setupDataInAdapter() {
        this.mAdapter.clear();
        if (this.mContacts != null && this.mContacts.size() > 0) {
            Collections.sort(this.mContacts);
            final int size = this.mContacts.size();
            for (int i = 0; i < size; i++) {
                this.mAdapter.add(this.mContacts.get(i));
            }

            this.mAdapter.notifyDataSetChanged();
            LogHelper.logDebug("CallsSummary Scroll Position" + mLastScrollPosition);
            // Both 0 and the -1 default leave the list where it is. A saved 12, for example,
            // selects row 12, which works only because the rows were added just above.
            if (mLastScrollPosition > 0)
                getListView().setSelection(mLastScrollPosition);
        }
    }

    /**
     * Passes the contact and the whole backup file with no CallsListScrollToDate extra, so no
     * scroll target is requested.
     */
    private void openConversation(CallContactNumbers contactNumbers) {
        try {
            Intent intent = new Intent(this, CallsListActivity.class);
            intent.putExtra("CallContactNumbers", contactNumbers);
            intent.putExtra("CurrentBackupFile", this.mBackupFile);
            this.startActivity(intent);
        } catch (Exception e) {
            // A failure to start the activity is only logged, and the summary stays open.
            LogHelper.logError("Could not open the calls of a contact", e);
        }
    }

    /**
     * Renders one contact per row; the three call-type icons are loaded once in the constructor
     * and shared by every row.
     */
    private class ContactAdapter extends OptionedArrayAdapter<CallContactNumbers> {
        private DateFormat mDateFormat;

        private Drawable mDrawableIncoming;
        private Drawable mDrawableOutgoing;
        private Drawable mDrawableMissed;

        public ContactAdapter(Context context, int textViewResourceId, List<CallContactNumbers> items) {
            super(context, textViewResourceId, items);
            this.mDateFormat = Common.getDateFormatToUse(context);

            final Resources res = CallsSummaryActivity.this.getResources();
            this.mDrawableIncoming = res.getDrawable(R.drawable.ic_call_log_list_incoming_call);
            this.mDrawableOutgoing = res.getDrawable(R.drawable.ic_call_log_list_outgoing_call);
            this.mDrawableMissed = res.getDrawable(R.drawable.ic_call_log_list_missed_call);
        }

        /**
         * A recycled row keeps its looked-up views in its tag, so findViewById runs only the first
         * time a given row view is populated.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void populateRowView(View viewToPopulate,
                                       CallContactNumbers entity, int position) {
            ViewHolder viewHolder;
            if (viewToPopulate.getTag() == null) {
                viewHolder = new ViewHolder();

                viewToPopulate.setTag(viewHolder);
                viewHolder.NameTextView = viewToPopulate
                        .findViewById(R.id.calls_summary_contact_name_textview);
                viewHolder.CountTextView = viewToPopulate
                        .findViewById(R.id.calls_summary_contact_call_count_textview);
                viewHolder.DateTextView = viewToPopulate
                        .findViewById(R.id.calls_summary_contact_call_date_textview);
                viewHolder.CallTypeImageView = viewToPopulate
                        .findViewById(R.id.calls_summary_contact_call_type_imageview);
            } else
                viewHolder = (ViewHolder) viewToPopulate.getTag();

            viewHolder.NameTextView.setText(entity.getNameAndNumberForDisplay(CallsSummaryActivity.this));
            viewHolder.CountTextView.setText(String.format(CallsSummaryActivity.this.getString(R.string.number_of_calls), entity.getCountForDisplay()));

            // Both the row's date and its icon come from the contact's last call, which is
            // dereferenced without a check, so every entry needs one.
            CallDetail lastCall = entity.getLastCallDetail();
            viewHolder.DateTextView.setText(this.mDateFormat.format(lastCall.getDate()));

            // Only incoming, outgoing and missed calls have an icon. Any other type shows none.
            switch (lastCall.getCallType()) {
                case CallLog.Calls.INCOMING_TYPE:
                    viewHolder.CallTypeImageView.setImageDrawable(this.mDrawableIncoming);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    viewHolder.CallTypeImageView.setImageDrawable(this.mDrawableOutgoing);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    viewHolder.CallTypeImageView.setImageDrawable(this.mDrawableMissed);
                    break;
                default:
                    viewHolder.CallTypeImageView.setImageDrawable(null);
                    break;
            }
        }

        /**
         * Caches the four views of one row so that repeated binds skip the lookups.
         */
        private class ViewHolder {
            public TextView NameTextView;
            public TextView CountTextView;
            public TextView DateTextView;
            public ImageView CallTypeImageView;
        }
    }

    /**
     * Builds the long-press menu: restore and remove are offered for every row, and the item IDs
     * are the string resource IDs that onContextItemSelected compares against.
     */
    private final View.OnCreateContextMenuListener mCallsSummaryListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (info.position > -1) {
                menu.setHeaderTitle(R.string.conversation_options);
                menu.add(0, R.string.menu_restore_conversation, 0,
                        R.string.menu_restore_conversation);
                menu.add(0, R.string.menu_remove_conversation, 0,
                        R.string.menu_remove_conversation);

                CallContactNumbers contactNumbers = (CallContactNumbers) getListView().getItemAtPosition(info.position);
                //Allow option to dial and copy number for only numbers
                if (!Common.isUnknownNumber(contactNumbers.getNumber())) {
                    // Message and share fall under the same known-number check as dial and copy.
                    menu.add(0,
                            R.string.menu_dial_number, 0,
                            R.string.menu_dial_number);
                    menu.add(0,
                            R.string.menu_send_message, 0,
                            R.string.menu_send_message);
                    menu.add(0,
                            R.string.menu_share,
                            0, R.string.menu_share);
                    menu.add(0,
                            R.string.menu_clipboard, 0,
                            R.string.menu_clipboard);
                }
            }
        }
    };
}
