/*
 * Base adapter that inflates each row, optionally inside a wrapper layout with an options icon,
 * and hands row filling to subclasses through populateRowView. Rows are inflated only when no
 * recycled view is given. populateRowView runs on every call, for new and reused rows alike.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mirazo.SMSBackupRestore.R;

import java.util.List;

public abstract class OptionedArrayAdapter<T> extends ArrayAdapter<T>
{
    private LayoutInflater mInflater;
    private int mRowResourceId;
    /**
     * Stays false with the three-argument constructor, so the options icon is shown.
     */
    private boolean mHideMenuIcon;

    public OptionedArrayAdapter(Context context, int rowResourceId, List<T> objects)
    {
        super(context, rowResourceId, objects);

        mInflater = LayoutInflater.from(context);
        mRowResourceId = rowResourceId;
    }

    public OptionedArrayAdapter(Context context, int rowResourceId, List<T> objects, boolean hideMenuIcon)
    {
        this(context, rowResourceId, objects);

        mHideMenuIcon = hideMenuIcon;
    }

    private View.OnClickListener mOptionsImageClickLister = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            // Opens the context menu from the tapped icon view.
            v.showContextMenu();
        }
    };

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        View viewToReturn = convertView;

        if (viewToReturn == null)
        {
            if (mHideMenuIcon)
            {
                // Inflated against the parent without attaching, so the row gets the list's layout
                // parameters while the list adds it itself.
                viewToReturn = mInflater.inflate(mRowResourceId, parent, false);
            }
            else
            {
                viewToReturn = mInflater.inflate(R.layout.optioned_row_layout, parent, false);

                // The subclass's row layout is placed inside the wrapper through the stub, so
                // populateRowView finds its views under the same root view.
                ViewStub stub = (ViewStub)viewToReturn.findViewById(R.id.optioned_list_row_viewstub);
                stub.setLayoutResource(mRowResourceId);
                stub.inflate();

                ImageView optionsImageView = (ImageView)viewToReturn.findViewById(R.id.optioned_list_row_context_menu_imageview);
                optionsImageView.setOnClickListener(mOptionsImageClickLister);
            }
        }

        populateRowView(viewToReturn, getItem(position), position);

        return viewToReturn;
    }

    protected abstract void populateRowView(View viewToPopulate, T entity, int position);
}
