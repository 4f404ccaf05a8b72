/*
 * Fills call log rows with the number, the date, the duration as minutes and seconds, and an icon
 * for incoming, outgoing or missed calls. The base class builds or reuses the row view and calls
 * populateRowView, which caches the child views in a holder stored in the tag. In search mode the
 * row shows the contact name together with the number.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

public class CallsAdapter extends OptionedArrayAdapter<CallDetail>
{
    private DateFormat mDateFormat;
    private static final String CallDetailsDurationFormat = "%02d:%02d";
    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;
    /**
     * Set by the public constructor after chaining; true swaps the number text for the name and
     * number.
     */
    private boolean mSearching;

    public CallsAdapter(Context context, int layoutResourceId, ArrayList<CallDetail> items, boolean searching, boolean hideMenuIcon)
    {
        // Chains to the private constructor, which loads the three icons once for all rows.
        this(context, layoutResourceId, items, hideMenuIcon);
        mSearching = searching;
    }

    private CallsAdapter(Context context, int layoutResourceId, ArrayList<CallDetail> items, boolean hideMenuIcon)
    {
        super(context, layoutResourceId, items, hideMenuIcon);
        mDateFormat = Common.getDateFormatToUse(context);
        mDrawableIncoming = context.getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
        mDrawableOutgoing = context.getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
        mDrawableMissed = context.getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
    }

    private class ViewHolder {
        public TextView NumberTextView;
        public TextView DateTextView;
        public TextView DurationTextView;
        public ImageView CallTypeImageView;
    }

    @Override protected void populateRowView(View viewToPopulate, CallDetail entity, int position)
    {
        ViewHolder viewHolder;

        // A freshly inflated row has no tag yet; on later calls the reused view already carries
        // the holder.
        if (viewToPopulate.getTag() == null)
        {
            viewHolder = new ViewHolder();
            viewToPopulate.setTag(viewHolder);

            viewHolder.NumberTextView = (TextView)viewToPopulate.findViewById(R.id.call_details_number_textview);
            viewHolder.DateTextView = (TextView)viewToPopulate.findViewById(R.id.call_details_date_textview);
            viewHolder.DurationTextView = (TextView)viewToPopulate.findViewById(R.id.call_details_duration_textview);
            viewHolder.CallTypeImageView = (ImageView)viewToPopulate.findViewById(R.id.call_details_type_imageview);
        }
        else
        {
            viewHolder = (ViewHolder)viewToPopulate.getTag();
        }

        viewHolder.DurationTextView.setText(formatDuration(entity.getDuration()));

        if (mSearching)
        {
            viewHolder.NumberTextView.setText(entity.getNameAndNumberForDisplay(getContext()));
        }
        else
        {
            viewHolder.NumberTextView.setText(entity.getNumberForDisplay(getContext()));
        }

        viewHolder.DateTextView.setText(mDateFormat.format(entity.getDate()));

        // Any other call type shows no icon.
        switch (entity.getCallType())
        {
            case CallLog.Calls.INCOMING_TYPE:
                viewHolder.CallTypeImageView.setImageDrawable(mDrawableIncoming);
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                viewHolder.CallTypeImageView.setImageDrawable(mDrawableOutgoing);
                break;

            case CallLog.Calls.MISSED_TYPE:
                viewHolder.CallTypeImageView.setImageDrawable(mDrawableMissed);
                break;

            default:
                // Clears any icon left over from a reused row.
                viewHolder.CallTypeImageView.setImageDrawable(null);
                break;
        }
    }

    /**
     * Splits seconds into minutes and seconds. 125 gives 2 and 5, printed as "02:05", and 59 stays
     * "00:59". 3725 gives "62:05" because minutes are not capped at 59. Negative input skips the
     * split and prints as it is.
     */
    private String formatDuration(long callDuration)
    {
        long minutes = 0;

        if (callDuration >= 60)
        {
            minutes = callDuration / 60;
            callDuration -= (minutes * 60);
        }

        return String.format(CallDetailsDurationFormat, minutes, callDuration);
    }
}
