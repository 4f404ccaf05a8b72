/*
 * Base for screens that show results for the text passed by SearchActivity. onCreate sets up the
 * shared layout and reads the text, lets the subclass prepare, refreshes, and then attaches the
 * subclass's context menu to the list. Subclasses supply that menu and the setup step, and tapping
 * a row opens the menu.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;

public abstract class SearchResultActivityBase extends ProtectedListActivity
{
    /**
     * Intent extra key under which the search text arrives; getSearchText returns null when the
     * extra is missing.
     */
    public static final String SearchTextExtra = "SearchText";
    protected static final int MaxSearchResults = 500;

    protected Button mViewOtherButton;
    private String mSearchText;


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Search results use an empty error message
        mErrorMessage = "";

        setContentView(R.layout.search_results);
        setTitle(R.string.search_results);

        mViewOtherButton = (Button)findViewById(R.id.search_results_list_view_other_button);
        mSearchText = getIntent().getStringExtra(SearchTextExtra);

        // The subclass hook runs before refreshView, so whatever it sets up is ready when the view
        // refreshes.
        performActionsOnCreation();
        refreshView();
        getListView().setOnCreateContextMenuListener(getContextMenuListener());
    }

    protected abstract void performActionsOnCreation();
    protected abstract View.OnCreateContextMenuListener getContextMenuListener();

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sort_date , menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected String getSearchText()
    {
        return mSearchText;
    }

    @Override protected String getWaitMessage()
    {
        return getString(R.string.analysing_file);
    }

    @Override protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Display the context menu when someone taps on an item
        v.showContextMenu();
    }
}
