/*
 * Lists the backup files from the default folder as a multi-select list, sorts them, and lets the
 * user search the checked files for the typed text. onCreate installs an adapter over an empty
 * result and calls refreshView. The loaded result replaces mBackupFiles in loadDataFromProvider,
 * and updateAdapter copies it into the adapter row by row. The search button collects the checked
 * rows and stores them as the selected files in the BackupFileHelper singleton. It then opens a
 * messages or calls result activity chosen from those files, passing the text as an intent extra.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.BackupFileListAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileComparer;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends ProtectedListActivity
{
    /**
     * Starts as an empty result so the adapter and the select-all loops have a list to read before
     * any files are loaded; it is reassigned with the loaded result afterwards.
     */
    private BackupFileListResult mBackupFiles = null;
    private BackupFileListAdapter mAdapter;
    private EditText mSearchEditText;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        setTitle(R.string.button_search);
        mBackupFiles = new BackupFileListResult();

        // The final true turns on the check box for file rows.
        mAdapter = new BackupFileListAdapter(this, R.layout.file_list_item_multiple, mBackupFiles.Files, true);
        setListAdapter(mAdapter);

        refreshView();

        // Multiple choice lets several files be checked at once; startSearch reads their positions
        // back.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        findViewById(R.id.search_view_search_button).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startSearch();
                }
            });

        // Read by startSearch, where empty text makes the search button do nothing.
        mSearchEditText = (EditText)findViewById(R.id.search_view_search_edittext);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        if (item.getItemId() == R.id.menu_search_select_all)
        {
            ListView listView = getListView();

            // Positions run from 0 to the file count minus one, which matches the adapter rows
            // because updateAdapter adds every file in list order.
            for (int i = 0; i < mBackupFiles.Files.size(); i++)
            {
                listView.setItemChecked(i, true);
            }

            processed = true;
        }
        else if (item.getItemId() == R.id.menu_search_unselect_all)
        {
            ListView listView = getListView();

            for (int i = 0; i < mBackupFiles.Files.size(); i++)
            {
                listView.setItemChecked(i, false);
            }

            processed = true;
        }
        else
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override protected String getWaitMessage()
    {
        return getString(R.string.analysing_file);
    }

    @Override protected void loadDataFromProvider() throws CustomException
    {
        // Replaces the whole result, so the adapter does not see these files until updateAdapter
        // copies them in.
        mBackupFiles = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(this, false);

        LogHelper.logDebug("Backup Files loaded: " + mBackupFiles.Files.size());
    }

    @Override protected void notifyDataSetChanged()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupDataInAdapter()
    {
        updateAdapter();
    }

    private Intent createSearchResultIntent()
    {
        boolean filesHaveMessages = false;
        // Reads back the list that startSearch stored just before, so this must run after
        // setSelectedFiles.
        List<BackupFile> backupFiles = BackupFileHelper.Instance().getSelectedFiles();

        if (backupFiles != null && backupFiles.size() > 0)
        {
            for (int i = 0; i < backupFiles.size(); i++)
            {
                if (backupFiles.get(i).hasMessages())
                {
                    filesHaveMessages = true;
                    break;
                }
            }
        }

        // One file with messages is enough. For file A without messages and file B with messages,
        // the messages result opens. With no such file, or with an empty or null selection, the
        // calls result opens.
        return filesHaveMessages ?
                new Intent(this, MessagesSearchResultActivity.class) :
                new Intent(this, CallsSearchResultActivity.class);
    }

    private void openSearchResult(String searchText)
    {
        Intent intent = createSearchResultIntent();
        intent.putExtra(SearchResultActivityBase.SearchTextExtra, searchText);

        startActivity(intent);
    }

    private void startSearch()
    {
        // Empty text returns quietly, without a message.
        if (mSearchEditText.getText().length() != 0)
        {
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            List<BackupFile> selectedFiles = new ArrayList<BackupFile>();

            // The checked positions can also contain unchecked entries,
            // so only the positions whose value is true are used
            if (checkedItems.size() > 0)
            {
                for (int i = 0; i < checkedItems.size(); i++)
                {
                    if (checkedItems.valueAt(i))
                    {
                        // keyAt gives the list position, which indexes Files directly because the
                        // rows and Files share the same order. For example, rows 0 and 2 checked
                        // and row 1 checked then unchecked gives Files 0 and 2.
                        selectedFiles.add(mBackupFiles.Files.get(checkedItems.keyAt(i)));
                    }
                }
            }

            if (selectedFiles.size() > 0)
            {
                // Stored before opening the result so that createSearchResultIntent can read it
                // from the singleton.
                BackupFileHelper.Instance().setSelectedFiles(selectedFiles);

                openSearchResult(mSearchEditText.getText().toString());
            }
            else
            {
                AlertDialogHelper.DisplayMessage(this, getString(R.string.select_file_to_be_searched));
            }
        }
    }

    private void updateAdapter()
    {
        if (mBackupFiles != null)
        {
            if (mBackupFiles.Files.size() > 0)
            {
                // Sorting Files in place before copying keeps the adapter rows and the Files list
                // in the same order, which startSearch and the select-all loops depend on.
                Collections.sort(mBackupFiles.Files, new BackupFileComparer(4));
                // Cleared before adding so that a reload does not append a second copy of the
                // earlier rows.
                mAdapter.clear();

                int size = mBackupFiles.Files.size();

                for (int i = 0; i < size; i++)
                {
                    mAdapter.add(mBackupFiles.Files.get(i));
                }
            }
        }

        // Runs even when nothing was loaded, so the list redraws in either case.
        mAdapter.notifyDataSetChanged();
    }
}
