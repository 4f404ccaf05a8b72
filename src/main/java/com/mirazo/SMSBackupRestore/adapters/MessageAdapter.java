/*
 * Fills message rows with linkified body text, the date, a sender label and a tap hint for
 * attachments. It uses the three-argument base constructor, so every row is wrapped in the layout
 * with the options icon. Child views are cached in a holder on the row tag, and every field is
 * rewritten on each call because rows are reused.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

public class MessageAdapter extends OptionedArrayAdapter<Message>
{
    private DateFormat mDateFormat;
    private String mMe;
    /**
     * When null, incoming rows use each message's own name or number instead.
     */
    private String mOtherPartyName;

    public MessageAdapter(Context context, int textViewResourceId, ArrayList<Message> items, String otherPartyName)
    {
        super(context, textViewResourceId, items);
        mDateFormat = Common.getDateFormatToUse(context);
        mMe = context.getString(R.string.me);
        mOtherPartyName = otherPartyName;
    }

    private class ViewHolder {
        public TextView BodyTextView;
        public TextView DateTextView;
        public TextView SenderTextView;
        public TextView TapAttachmentTextView;
    }

    @Override protected void populateRowView(View viewToPopulate, Message entity, int position)
    {
        ViewHolder viewHolder;

        if (viewToPopulate.getTag() == null)
        {
            viewHolder = new ViewHolder();
            viewToPopulate.setTag(viewHolder);

            viewHolder.BodyTextView = (TextView)viewToPopulate.findViewById(R.id.message_body);
            viewHolder.DateTextView = (TextView)viewToPopulate.findViewById(R.id.message_date);
            viewHolder.SenderTextView = (TextView)viewToPopulate.findViewById(R.id.message_sender);
            viewHolder.TapAttachmentTextView = (TextView)viewToPopulate.findViewById(R.id.message_mms_tap);
        }
        else
        {
            viewHolder = (ViewHolder)viewToPopulate.getTag();
        }

        viewHolder.BodyTextView.setText(entity.getBody());
        // Turns web addresses, email addresses, phone numbers and map addresses in the body into
        // tappable links.
        Linkify.addLinks(viewHolder.BodyTextView, Linkify.ALL);

        viewHolder.DateTextView.setText(mDateFormat.format(entity.getDate()));

        if (entity.getIncoming())
        {
            // A given name shows as that name followed by ": ". With null, the label is the
            // message's own name or number with no colon added.
            viewHolder.SenderTextView.setText(mOtherPartyName == null ? entity.getNameOrNumber() : mOtherPartyName + ": ");
        }
        else
        {
            viewHolder.SenderTextView.setText(mMe + ": ");
        }

        int attachmentCount = entity.getAttachmentsCount();

        if (attachmentCount > 0)
        {
            viewHolder.TapAttachmentTextView.setVisibility(View.VISIBLE);

            // One attachment names its type in the hint, and two or more use a general hint. A
            // count of zero or less hides the hint and clears its text, so a reused row shows
            // nothing.
            if (attachmentCount == 1)
            {
                viewHolder.TapAttachmentTextView.setText(
                        String.format(getContext().getString(R.string.mms_tap_to_open), entity.getAttachmentDetail(0).AttachmentType));
            }
            else
            {
                viewHolder.TapAttachmentTextView.setText(getContext().getString(R.string.mms_tap_to_open_attachments));
            }
        }
        else
        {
            viewHolder.TapAttachmentTextView.setVisibility(View.GONE);
            viewHolder.TapAttachmentTextView.setText("");
        }
    }
}
