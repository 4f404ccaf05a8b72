package com.mirazo.SMSBackupRestore.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list screen on the app's action bar base, in the manner of ListActivity. The content view must
 * hold a ListView with the id @android:id/list, and may hold a view with the id @android:id/empty
 * that is shown while the list is empty. A screen that sets no content view gets a plain ListView.
 */
public abstract class ActionBarListActivity extends CustomActionBarActivity
{
   private ListView mListView;

   private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         onListItemClick((ListView) parent, view, position, id);
      }
   };

   public ListView getListView()
   {
      if (mListView == null)
      {
         // No content was set, so a plain list becomes the content; onContentChanged picks it up.
         ListView listView = new ListView(this);
         listView.setId(android.R.id.list);
         setContentView(listView);
      }

      return mListView;
   }

   /**
    * Called by setContentView. It finds the list and the empty view in the new content.
    */
   @Override
   public void onContentChanged()
   {
      super.onContentChanged();

      mListView = (ListView) findViewById(android.R.id.list);
      if (mListView == null)
      {
         throw new RuntimeException("The content must have a ListView whose id is android.R.id.list");
      }

      View emptyView = findViewById(android.R.id.empty);
      if (emptyView != null)
      {
         mListView.setEmptyView(emptyView);
      }

      mListView.setOnItemClickListener(mOnItemClickListener);
   }

   public void setListAdapter(ListAdapter adapter)
   {
      getListView().setAdapter(adapter);
   }

   /**
    * Called when a row of the list is clicked. Does nothing unless overridden.
    */
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
   }
}
