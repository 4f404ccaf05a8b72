/*
 * Shows the state of backup-file selection inside one inflated layout. There are four displays: a
 * prompt that nothing is selected, a searching message, three lines of details for a chosen file,
 * or a no-files block naming the folder. Both constructors run setupView, which binds the views
 * that every other method uses. Each state method sets the visibility of all five views it
 * manages, so whichever state method was called last decides what shows. initialize only fills the
 * folder name inside the no-files block, so it does not depend on the current state.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;

/**
 * Custom control that displays details of selected backup file name
 */
public class SelectedFileView extends LinearLayout {
    private LinearLayout mNoFilesLayout;
    private TextView mTextView1;
    private TextView mTextView2;
    private TextView mTextView3;
    private TextView mNoSelectionTextView;
    private TextView mNoFilesTextView1;
    private TextView mNoFilesTextView2;

    public SelectedFileView(final Context context) {
        super(context);
        setupView(context);
    }

    public SelectedFileView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public void clearBackupFile() {
        mNoSelectionTextView.setVisibility(VISIBLE);

        final Context context = getContext();
        mNoSelectionTextView.setText(context.getString(R.string.no_backup_selected));

        // Hidden views use INVISIBLE rather than GONE, so they keep their layout space and the
        // control's size does not jump between states.
        mTextView1.setVisibility(INVISIBLE);
        mTextView2.setVisibility(INVISIBLE);
        mTextView3.setVisibility(INVISIBLE);
        mNoFilesLayout.setVisibility(INVISIBLE);
    }

    public void initialize(final String folder) {
        mNoFilesTextView2.setText(BackupFileHelper.Instance().getFolderDisplayName(folder, ""));
    }

    public void setBackupFile(final BackupFile backupFile) {

        final Context context = getContext();

        mTextView1.setText(backupFile.getFileName());

        mTextView2.setText(Common.getDateFormatToUse(context).format(backupFile.getBackupDate()));

        final String recordsForDisplay = backupFile.getRecordsCountForDisplay();
        // Line three shows the size alone when there is no record-count text; otherwise the
        // restore_file_details format string gets the size first and the count second.
        if (TextUtils.isEmpty(recordsForDisplay)) {
            mTextView3.setText(backupFile.getSize());
        } else {
            mTextView3.setText(String.format(context.getString(R.string.restore_file_details), backupFile.getSize(), recordsForDisplay));
        }

        // Showing the details hides both message views, so only the three file lines remain.
        mTextView1.setVisibility(VISIBLE);
        mTextView2.setVisibility(VISIBLE);
        mTextView3.setVisibility(VISIBLE);
        mNoFilesLayout.setVisibility(INVISIBLE);
        mNoSelectionTextView.setVisibility(INVISIBLE);
    }

    public void setNoFilesFound() {
        mNoFilesLayout.setVisibility(VISIBLE);
        mNoSelectionTextView.setVisibility(INVISIBLE);
        mTextView1.setVisibility(INVISIBLE);
        mTextView2.setVisibility(INVISIBLE);
        mTextView3.setVisibility(INVISIBLE);
    }

    public void setSearchInProgress() {
        mNoSelectionTextView.setVisibility(VISIBLE);

        final Context context = getContext();
        mNoSelectionTextView.setText(context.getString(R.string.searching_for_backup_files));

        mTextView1.setVisibility(INVISIBLE);
        mTextView2.setVisibility(INVISIBLE);
        mTextView3.setVisibility(INVISIBLE);
        mNoFilesLayout.setVisibility(INVISIBLE);
    }

    /**
     * Inflates into this LinearLayout itself, so the ids below are found among this control's own
     * children; every field stays null until this runs, which is why both constructors call it.
     */
    private void setupView(final Context context) {
        View.inflate(context, R.layout.selected_file_view, this);

        mTextView1 = (TextView) findViewById(R.id.selected_file_view_line1_textview);
        mTextView2 = (TextView) findViewById(R.id.selected_file_view_line2_textview);
        mTextView3 = (TextView) findViewById(R.id.selected_file_view_line3_textview);

        mNoSelectionTextView = (TextView) findViewById(R.id.selected_file_view_no_selection_textview);
        mNoFilesTextView1 = (TextView) findViewById(R.id.selected_file_view_no_files_line1_textview);
        mNoFilesTextView2 = (TextView) findViewById(R.id.selected_file_view_no_files_line2_textview);

        mNoFilesLayout = (LinearLayout) findViewById(R.id.selected_file_view_no_files_layout);
    }
}
