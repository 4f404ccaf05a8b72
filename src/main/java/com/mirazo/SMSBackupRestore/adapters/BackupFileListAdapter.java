/*
 * Builds the rows for a list of backup files and folders, reusing row views through a holder
 * stored in the row tag. A folder row gets a folder icon and a fixed subtitle, with every extra
 * view hidden. A file row shows its date, size and record count, an optional check box, and a
 * highlight on one chosen position. Some child views may be absent from the row layout, so each of
 * those is null-checked before use.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.text.DateFormat;
import java.util.List;

public class BackupFileListAdapter extends ArrayAdapter<BackupFile>
{
    private LayoutInflater mInflater;
    private int mViewResourceId;
    /**
     * -1 matches no row, since positions start at 0, so no file is highlighted until
     * setLatestFilePosition is called.
     */
    private int mLatestFilePosition = -1;
    private DateFormat mDateFormat;
    /**
     * When false, file rows hide the check box, so the same adapter can show a list without
     * selection.
     */
    private boolean mAllowFileSelection;

    /**
     * Holds the child views found once per inflated row, so reused rows skip findViewById.
     */
    private class ViewHolder {
        public TextView TitleTextView;
        public TextView SubTitleTextView;
        public CheckedTextView CheckedTextView;
        public ImageView IconImageView;
        public TextView FileSizeTextView;
        public TextView RecordsTextView;
        public TextView HighlightTextView;
    }

    public BackupFileListAdapter(Context context, int textViewResourceId, List<BackupFile> items, boolean allowFileSelection)
    {
        super(context, textViewResourceId, items);
        mInflater = LayoutInflater.from(context);
        mViewResourceId = textViewResourceId;
        mAllowFileSelection = allowFileSelection;
        mDateFormat = Common.getDateFormatToUse(context);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        // The list item views are reused for multiple rows,
        // with their child views kept in a ViewHolder
        ViewHolder viewHolder;

        if (v == null)
        {
            // With a null root, the row layout's own root layout parameters are not applied.
            v = mInflater.inflate(mViewResourceId, null);

            viewHolder = new ViewHolder();
            // The tag is set on the new row so that a later call passing this view as convertView
            // finds the holder.
            v.setTag(viewHolder);

            viewHolder.TitleTextView = (TextView)v.findViewById(R.id.list_item_title);
            viewHolder.SubTitleTextView = (TextView)v.findViewById(R.id.list_item_subtitle);
            viewHolder.CheckedTextView = (CheckedTextView)v.findViewById(R.id.list_item_checkedtextview);
            viewHolder.IconImageView = (ImageView)v.findViewById(R.id.list_item_icon);

            // These two and the highlight may be missing from some row layouts; findViewById then
            // returns null, and the checks below skip them.
            viewHolder.FileSizeTextView = (TextView)v.findViewById(R.id.file_list_item_size);
            viewHolder.RecordsTextView = (TextView)v.findViewById(R.id.file_list_item_records);

            viewHolder.HighlightTextView = (TextView)v.findViewById(R.id.list_item_highlight_textview);
        }
        else
        {
            viewHolder = (ViewHolder)v.getTag();
        }

        BackupFile backupFile = getItem(position);

        if (backupFile != null)
        {
            viewHolder.TitleTextView.setText(backupFile.getFileName());

            // Every visibility is set in both branches because a reused row may last have shown
            // the other kind of item.
            if (backupFile.isFolder())
            {
                viewHolder.IconImageView.setImageResource(R.drawable.ic_folder);

                if (viewHolder.CheckedTextView != null)
                {
                    viewHolder.CheckedTextView.setVisibility(View.GONE);
                }

                viewHolder.SubTitleTextView.setText(R.string.folder);

                if (viewHolder.FileSizeTextView != null)
                {
                    viewHolder.FileSizeTextView.setVisibility(View.GONE);
                }

                if (viewHolder.RecordsTextView != null)
                {
                    viewHolder.RecordsTextView.setVisibility(View.GONE);
                }

                if (viewHolder.HighlightTextView != null)
                {
                    viewHolder.HighlightTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                // Clears the folder icon that a reused row may still show.
                viewHolder.IconImageView.setImageBitmap(null);

                if (viewHolder.CheckedTextView != null)
                {
                    if (mAllowFileSelection)
                    {
                        viewHolder.CheckedTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.CheckedTextView.setVisibility(View.GONE);
                    }
                }

                // The date format is read once in the constructor, so it reflects the setting at
                // the time the adapter was created.
                viewHolder.SubTitleTextView.setText(mDateFormat.format(backupFile.getBackupDate()));

                if (viewHolder.FileSizeTextView != null)
                {
                    viewHolder.FileSizeTextView.setText(backupFile.getSize());
                    viewHolder.FileSizeTextView.setVisibility(View.VISIBLE);
                }

                if (viewHolder.RecordsTextView != null)
                {
                    viewHolder.RecordsTextView.setText(backupFile.getRecordsCountForDisplay());
                    viewHolder.RecordsTextView.setVisibility(View.VISIBLE);
                }

                if (viewHolder.HighlightTextView != null)
                {
                    // Only the single position set through setLatestFilePosition shows the
                    // most-recent label.
                    if (position == mLatestFilePosition)
                    {
                        viewHolder.HighlightTextView.setVisibility(View.VISIBLE);
                        viewHolder.HighlightTextView.setText(R.string.most_recent_backup);
                    }
                    else
                    {
                        viewHolder.HighlightTextView.setVisibility(View.GONE);
                    }
                }
            }
        }

        return v;
    }

    /**
     * Only read in getView, so rows already on screen change only after the list redraws.
     */
    public void setLatestFilePosition(int latestFilePosition)
    {
        mLatestFilePosition = latestFilePosition;
    }
}
