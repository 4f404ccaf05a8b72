/*
 * Shows the conversations found in a backup file, one row per MessageContactNumbers, and lets the
 * user open, restore, remove, dial, message, share, copy or print a conversation. The backup file
 * comes from the "CurrentBackupFile" intent extra, or from saved state after recreation.
 * loadDataFromProvider reads the contact list with one of two parsers, chosen by the
 * "store_invalid_characters" preference. setupDataInAdapter then sorts that list, copies it into
 * the adapter and restores the saved scroll position. mCurrentConversation records the row picked
 * in the context menu and is saved with the instance state. This lets startRestore run again after
 * returning from the default-SMS-app switch.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.OptionedArrayAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.PrintHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.SmsCompat;
import com.mirazo.SMSBackupRestore.utilities.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactListActivity extends ProtectedListActivity
{
   /**
    * Bundle key for the first visible row. It is written in onSaveInstanceState and read back in
    * onCreate.
    */
   private static final String ScrollPositionBundleName = "ContactViewScrollPosition";

   /**
    * Set in onCreate from saved state or the intent. It is then passed to every loader, task and
    * child activity.
    */
   private BackupFile mBackupFile;
   /**
    * Replaced wholesale by loadDataFromProvider. The adapter keeps the empty list it was built on
    * in onCreate, and setupDataInAdapter copies items into that list.
    */
   private List<MessageContactNumbers> mContacts = null;
   private ContactAdapter mAdapter;
   /**
    * -1 means no saved position. setupDataInAdapter only scrolls when the value is above 0, since
    * row 0 needs no scrolling.
    */
   private int mLastScrollPosition = -1;
   /**
    * The conversation the last context action targeted. It stays set after the menu closes so the
    * remove dialog, the print thread and a later onActivityResult can all use it.
    */
   private MessageContactNumbers mCurrentConversation;

   /**
    * Menu item ids are the string resource ids that mContactListOnCreateContextMenuListener passed
    * to menu.add, so each branch compares against R.string values.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean result = false;
      AdapterView.AdapterContextMenuInfo menuInfo;
      try
      {
         // Only adapter-view menus carry AdapterContextMenuInfo. For any other info the selection
         // is logged and reported as unhandled.
         menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      }
      catch (ClassCastException e)
      {
         LogHelper.logError("Bad menuInfo", e);
         return false;
      }

      // Resolved once, before dispatch, because every branch below acts on this conversation.
      mCurrentConversation = (MessageContactNumbers)getListView().getItemAtPosition(menuInfo.position);

      if (item.getItemId() == R.string.menu_restore_conversation)
      {
         startRestore();
         result = true;
      }
      else if (item.getItemId() == R.string.menu_remove_conversation)
      {
         String messageToDisplay = getString(R.string.confirm_remove_conversation);

         // The removal task runs only when the user taps yes. The "no" button has no listener and
         // just closes the dialog.
         AlertDialogHelper.DisplayMessage(this, messageToDisplay, R.string.button_yes, new android.content.DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
               TaskRunner runner = new TaskRunner(ContactListActivity.this);
               runner.removeConversation(mBackupFile, true, mCurrentConversation, ContactListActivity.this);
            }
         }, R.string.button_no, null);

         result = true;
      }
      else if (item.getItemId() == R.string.menu_dial_number)
      {
         Common.startDialer(this, mCurrentConversation.getNumber());
         result = true;
      }
      else if (item.getItemId() == R.string.menu_send_message)
      {
         Common.startMessaging(this, mCurrentConversation.getNumber());
         result = true;
      }
      else if (item.getItemId() == R.string.menu_share)
      {
         // Shares only the phone number, as plain text, through the system chooser.
         Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
         sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mCurrentConversation.getNumber());
         sendIntent.setType("text/plain");
         startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share)));
         result = true;
      }
      else if (item.getItemId() == R.string.menu_clipboard)
      {
         // Uses the android.text ClipboardManager, whose setText takes plain text directly.
         ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
         clipboard.setText(mCurrentConversation.getNumber());

         Toast.makeText(this, getResources().getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
         result = true;
      }
      else if (item.getItemId() == R.string.menu_print)
      {
         // The dialog is shown on the UI thread before the worker starts, and the worker's finally
         // block dismisses it.
         createProgressDialog(null);

         // Loading and formatting the messages can be slow, so they run on a background thread.
         // Only the print call and the error dialog are posted back with runOnUiThread, because
         // those touch the UI.
         Runnable loader = new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  ArrayList<Message> messages;
                  // Same preference switch as loadDataFromProvider, so printing parses the file
                  // the same way the list did.
                  if (PreferenceHelper.getBooleanPreference(ContactListActivity.this, "store_invalid_characters"))
                  {
                     messages = BackupContentHelper.instance().getMessageListUsingPullParser(ContactListActivity.this, mBackupFile, mCurrentConversation);
                  }
                  else
                  {
                     messages = BackupContentHelper.instance().getMessageList(ContactListActivity.this, mBackupFile, mCurrentConversation);
                  }

                  final StringBuilder documentToPrint = BackupContentHelper.instance().getMessageListToPrint(ContactListActivity.this, messages, mCurrentConversation.getNameAndNumberForHeader());

                  ContactListActivity.this.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        PrintHelper.Instance().Print(ContactListActivity.this, documentToPrint);
                     }
                  });
               }
               catch (final Exception e)
               {
                  LogHelper.logError("Could not start print", e);
                  ContactListActivity.this.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        AlertDialogHelper.DisplayMessage(ContactListActivity.this, String.format(getString(R.string.print_failed), e.getMessage()));
                     }
                  });
               }
               finally
               {
                  try
                  {
                     // Reached on success and on failure alike. Errors while dismissing are only
                     // logged, so the worker thread always ends quietly.
                     if (mProgressDialog.isShowing())
                     {
                        mProgressDialog.dismiss();
                     }
                  }
                  catch (Exception ex)
                  {
                     LogHelper.logError("Could not dismiss ProgressDialog", ex);
                  }
               }
            }
         };

         Thread thread = new Thread(null, loader, "printloaderBackground");
         thread.start();
         result = true;
      }
      else
      {
         // Ids not added by this activity's context menu fall through to the superclass.
         result = super.onContextItemSelected(item);
      }

      return result;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // After recreation, saved state wins and the intent extra is not read again. A fresh start
      // takes the backup file from the intent instead.
      if (savedInstanceState != null)
      {
         if (savedInstanceState.containsKey("CurrentBackupFile"))
         {
            mBackupFile = (BackupFile) savedInstanceState.getSerializable("CurrentBackupFile");
         }

         if (savedInstanceState.containsKey(ContactListActivity.ScrollPositionBundleName))
         {
            mLastScrollPosition = savedInstanceState.getInt(ContactListActivity.ScrollPositionBundleName);
         }

         if (savedInstanceState.containsKey("MessageContactNumbers"))
         {
            mCurrentConversation = (MessageContactNumbers) savedInstanceState.getSerializable("MessageContactNumbers");
         }
      }
      else
      {
         Intent intent = getIntent();
         if (intent != null)
         {
            if (intent.hasExtra("CurrentBackupFile"))
            {
               mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
            }
         }
      }

      setContentView(R.layout.contact_list);
      setTitle(R.string.menu_view_conversation);

      Button viewCallsButton = (Button)findViewById(R.id.contact_list_view_calls_button);
      viewCallsButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            try
            {
               Intent intent = new Intent(ContactListActivity.this, CallsSummaryActivity.class);
               intent.putExtra("CurrentBackupFile", mBackupFile);
               startActivity(intent);
            }
            catch (Exception ex)
            {
               LogHelper.logError("Could not open ContactView", ex);
            }
         }
      });
      // Relies on mBackupFile having been set by one of the branches above. The calls button only
      // appears when the backup holds call records.
      viewCallsButton.setVisibility(mBackupFile.hasCalls() ? View.VISIBLE : View.GONE);

      // The adapter is attached to an empty list first. refreshView then drives loading and
      // filling through the overridden hooks below.
      mContacts = new ArrayList<>();
      mAdapter = new ContactAdapter(this, R.layout.contact_row, mContacts);
      setListAdapter(mAdapter);
      refreshView();

      getListView().setOnCreateContextMenuListener(mContactListOnCreateContextMenuListener);
   }

   /**
    * Protected so a subclass can open a different message view. openMessages adds the conversation
    * and backup file extras to whatever intent is returned here.
    */
   protected Intent createMessageViewIntent()
   {
      return new Intent(this, MessageListActivity.class);
   }

   @Override
   protected String getWaitMessage()
   {
      return getString(R.string.analysing_file);
   }

   /**
    * Replaces mContacts with the contact list parsed from mBackupFile. The preference chooses the
    * pull-parser path or the default one.
    */
   @Override
   protected void loadDataFromProvider() throws CustomException
   {
      if (PreferenceHelper.getBooleanPreference(this, "store_invalid_characters"))
      {
         mContacts = BackupContentHelper.instance().getContactListUsingPullParser(this, mBackupFile);
      }
      else
      {
         mContacts = BackupContentHelper.instance().getContactList(this, mBackupFile);
      }
   }

   @Override
   protected void notifyDataSetChanged()
   {
      mAdapter.notifyDataSetChanged();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // Returning from the default messaging app switch
      if (requestCode == SmsCompat.CHANGE_SMS_APP_REQUEST_CODE && resultCode == RESULT_OK)
      {
         startRestore();
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      super.onListItemClick(l, v, position, id);
      // The row object is read from the list view by position and handed to openMessages.
      openMessages((MessageContactNumbers)getListView().getItemAtPosition(position));
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      outState.putSerializable("CurrentBackupFile", mBackupFile);
      // Stores the first visible position rather than the selection, so a recreated list opens
      // scrolled to the same rows.
      outState.putInt(ContactListActivity.ScrollPositionBundleName, getListView().getFirstVisiblePosition());

      // Saved only when set, which matches the containsKey check in onCreate.
      if (mCurrentConversation != null)
      {
         outState.putSerializable("MessageContactNumbers", mCurrentConversation);
      }
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void setupDataInAdapter()
   {
      // Clearing first means repeated refreshes never duplicate rows.
      mAdapter.clear();

      if (mContacts != null && mContacts.size() > 0)
      {
         // Sorts by MessageContactNumbers' natural ordering before copying, so the rows appear in
         // that order.
         Collections.sort(mContacts);

         int size = mContacts.size();
         for (int index = 0; index < size; index++)
         {
            MessageContactNumbers contactNumbers = mContacts.get(index);
            mAdapter.add(contactNumbers);
         }

         mAdapter.notifyDataSetChanged();

         if (mLastScrollPosition > 0)
         {
            getListView().setSelection(mLastScrollPosition);
         }
      }
   }

   /**
    * Builds the per-row context menu. Using string ids as item ids lets onContextItemSelected
    * match each item on its label resource.
    */
   private final View.OnCreateContextMenuListener mContactListOnCreateContextMenuListener = new View.OnCreateContextMenuListener()
   {
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

         // A negative position means the press was not on a list row, and then no menu items are
         // added.
         if (info.position > -1)
         {
            menu.setHeaderTitle(R.string.conversation_options);
            menu.add(0, R.string.menu_restore_conversation, 0, R.string.menu_restore_conversation);
            menu.add(0, R.string.menu_remove_conversation, 0, R.string.menu_remove_conversation);
            menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
            menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
            menu.add(0, R.string.menu_share, 0, R.string.menu_share);
            menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);

            // The print option is only offered from KitKat onward.
            if (SdkHelper.hasKitKat())
            {
               menu.add(0, R.string.menu_print, 0, R.string.menu_print);
            }
         }
      }
   };

   private void openMessages(MessageContactNumbers contactNumbers)
   {
      try
      {
         // Built through createMessageViewIntent so a subclass can change the target activity
         // while keeping these extras.
         Intent intent = createMessageViewIntent();
         intent.putExtra("MessageContactNumbers", contactNumbers);
         intent.putExtra("CurrentBackupFile", mBackupFile);
         startActivity(intent);
      }
      catch (Exception e)
      {
         Log.e("", e.getMessage());
      }
   }

   /**
    * Restores only mCurrentConversation. It includes SMS, includes MMS when the backup preference
    * allows it, leaves out call logs and checks for duplicates.
    */
   private void startRestore()
   {
      if (mCurrentConversation != null)
      {
         RestoreOptions restoreOptions = new RestoreOptions();
         restoreOptions.CallLogs = false;
         restoreOptions.Sms = true;
         restoreOptions.Mms = PreferenceHelper.getBooleanPreference(ContactListActivity.this, "enable_mms_backup");
         restoreOptions.CheckDuplicates = true;

         // The restore starts here only when the check returns true. Otherwise onActivityResult
         // calls this method again once the SMS app switch comes back with RESULT_OK.
         if (SmsCompat.checkAndChangeToDefaultApp(this, getString(R.string.restore)))
         {
            TaskRunner runner = new TaskRunner(ContactListActivity.this);
            runner.restoreConversation(mBackupFile, mCurrentConversation, restoreOptions, false, null);
         }
      }
   }

   /**
    * Row adapter for contact_row. populateRowView fills the count, the latest body and the
    * name-with-number header for each conversation.
    */
   private class ContactAdapter extends OptionedArrayAdapter<MessageContactNumbers>
   {
      public ContactAdapter(Context context, int rowResourceId, List<MessageContactNumbers> objects)
      {
         super(context, rowResourceId, objects);
      }

      @Override
      protected void populateRowView(View viewToPopulate, MessageContactNumbers entity, int position)
      {
         ContactViewHolder viewHolder;
         // The first time a row view is used, a holder is built and stored in its tag. Recycled
         // views reuse it, so findViewById runs once per view.
         if (viewToPopulate.getTag() == null)
         {
            viewHolder = new ContactViewHolder();
            viewToPopulate.setTag(viewHolder);

            viewHolder.CountTextView = (TextView) viewToPopulate.findViewById(R.id.contact_message_count);
            viewHolder.MessageTextView = (TextView) viewToPopulate.findViewById(R.id.contact_message);
            viewHolder.NameTextView = (TextView) viewToPopulate.findViewById(R.id.contact_name);
         }
         else
         {
            viewHolder = (ContactViewHolder) viewToPopulate.getTag();
         }

         viewHolder.CountTextView.setText(entity.getCountForDisplay());
         viewHolder.MessageTextView.setText(entity.getBody());
         viewHolder.NameTextView.setText(entity.getNameAndNumberForHeader());
      }

      private class ContactViewHolder
      {
         public TextView CountTextView;
         public TextView MessageTextView;
         public TextView NameTextView;
      }
   }
}
