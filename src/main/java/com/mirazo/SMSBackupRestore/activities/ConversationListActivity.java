/*
 * Lets the user tick which message threads are selected and saves the choice as comma-separated
 * thread ids in the "Selected Conversations" preference whenever the screen pauses.
 * loadDataFromProvider fetches the threads through ConversationProcessor, and setupDataInAdapter
 * adds them to the adapter and ticks each row from conversation.isSelected(). The list view runs
 * in multiple-choice mode, so it, not the Conversation objects, holds the current ticks. The
 * options menu can tick or untick every row.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.Conversation;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;

public class ConversationListActivity extends ProtectedListActivity
{
   /**
    * Holds the same objects in the same order the adapter shows. onPause relies on this to map a
    * checked position back to a Conversation.
    */
   private ArrayList<Conversation> mConversations = null;
   private ConversationAdapter mAdapter;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.conversation_list);
      setTitle(R.string.pref_select_conversations);
      mConversations = new ArrayList<>();
      mAdapter = new ConversationAdapter(this, R.layout.conversation_row, mConversations);
      setListAdapter(mAdapter);
      // In multiple-choice mode the ListView tracks the checked positions that onPause reads back.
      getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

      refreshView();
   }

   @Override
   public boolean onCreateOptionsMenu(android.view.Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.select_list, menu);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(android.view.MenuItem item)
   {
      boolean result = false;

      // Ticks positions 0 through size - 1. The data changed call then redraws the rows.
      if (item.getItemId() == R.id.menu_select_all)
      {
         ListView listView = getListView();
         int total = mConversations.size();
         for (int index = 0; index < total; index++)
         {
            listView.setItemChecked(index, true);
         }

         mAdapter.notifyDataSetChanged();
         result = true;
      }
      else if (item.getItemId() == R.id.menu_unselect_all)
      {
         ListView listView = getListView();
         int total = mConversations.size();
         for (int index = 0; index < total; index++)
         {
            listView.setItemChecked(index, false);
         }

         mAdapter.notifyDataSetChanged();
         result = true;
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // The ids are joined in the order of the checked positions. For example, checked rows
      // holding thread ids 5 and 9 give "5,9".
      StringBuilder selectedConversations = new StringBuilder();

      if (mConversations != null)
      {
         ListView listView = getListView();
         SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
         final int size = checkedItems.size();
         if (size > 0)
         {
            for (int i = 0; i < size; i++)
            {
               // getCheckedItemPositions can hold positions that were unticked with a false value,
               // so only true entries are written.
               if (checkedItems.valueAt(i))
               {
                  if (selectedConversations.length() > 0)
                  {
                     selectedConversations.append(",");
                  }

                  Conversation conversation = mConversations.get(checkedItems.keyAt(i));
                  selectedConversations.append(conversation.getThreadId());
               }
            }
         }
      }

      // Written even when nothing is ticked, so unticking every row stores an empty string.
      PreferenceHelper.setStringPreference(this, "Selected Conversations", selectedConversations.toString());
   }

   @Override
   protected String getWaitMessage()
   {
      return getString(R.string.analysing_file);
   }

   @Override
   protected void loadDataFromProvider() throws CustomException
   {
      // Tries the list that leaves out threads with a zero message count first, as the debug line
      // below states. It falls back to the full list only if that list is empty.
      mConversations = ConversationProcessor.getConversationList(this, true);

      if (mConversations.size() <= 0)
      {
         LogHelper.logDebug("Found 0 conversations, trying to load without excluding 0 message count...");
         mConversations = ConversationProcessor.getConversationList(this, false);
      }

      LogHelper.logDebug("Conversations loaded: " + mConversations.size());
   }

   @Override
   protected void notifyDataSetChanged()
   {
      mAdapter.notifyDataSetChanged();
   }

   @Override
   protected void setupDataInAdapter()
   {
      mAdapter.clear();
      if (mConversations != null && mConversations.size() > 0)
      {
         ListView listView = getListView();
         int size = mConversations.size();
         for (int index = 0; index < size; index++)
         {
            Conversation conversation = mConversations.get(index);
            mAdapter.add(conversation);
            // Restores each row's tick from the stored selection as the row is added, so positions
            // line up with mConversations.
            listView.setItemChecked(index, conversation.isSelected());
         }
      }
   }

   private class ConversationAdapter extends ArrayAdapter<Conversation>
   {
      private LayoutInflater mInflater;
      private int mRowResourceId;

      public ConversationAdapter(Context context, int rowResourceId, ArrayList<Conversation> items)
      {
         super(context, rowResourceId, items);
         mInflater = LayoutInflater.from(context);
         mRowResourceId = rowResourceId;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View currentView = convertView;
         if (currentView == null)
         {
            // Inflated without a parent. Rows given back by the list view are reused as they are.
            currentView = mInflater.inflate(mRowResourceId, null);
         }

         Conversation conversation = getItem(position);

         // Rows for a null item are left as inflated or recycled.
         if (conversation != null)
         {
            ((TextView) currentView.findViewById(R.id.conversation_body)).setText(conversation.getBody());
            ((TextView) currentView.findViewById(R.id.conversation_name)).setText(conversation.getNameOrNumberForHeader());
            ((TextView) currentView.findViewById(R.id.conversation_count)).setText(String.format(getString(R.string.number_of_records), conversation.getMessageCount()));
         }

         return currentView;
      }
   }
}
