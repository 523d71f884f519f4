/*
 * Keeps chat messages as MessageData rows for a list view and binds them to inflated row layouts.
 * addMessageView formats the message time into a date and time stamp. It then appends the text to
 * the last row when the direction matches, or starts a new row. updateMessageView changes a row's
 * delivery status by message id. getView reuses rows through a MessageHolder kept in the view tag
 * and picks the full or compact layout from Settings.IS_COMPACT_MODE_CHAT, coloring each row by
 * direction from ColorScheme. Each change notifies the adapter so the list redraws.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Settings;

import java.util.Calendar;
import java.util.Vector;

/**
 * Adapter for ListView Messages
 */
public class ListMessageAdapter extends BaseAdapter
{

    /**
     * Class for storing data message
     */
    public class MessageData
    {

        /**
         * Holds the id of the latest message merged into this row, which is the id
         * updateMessageView matches against.
         */
        public int id;
        public String name;
        public String date;
        public String message;
        public Drawable avatar;

        /**
         * Decides whether the next message merges into this row, and which background colors
         * getView gives it.
         */
        Utils.DirectionMessage direct;
        Message.DeliveryStatus status;

        public MessageData(int mid, String name, String date, String message, Drawable avatar, Utils.DirectionMessage direct, Message.DeliveryStatus status)
        {
            id = mid;
            this.name = name;
            this.date = date;
            this.message = message;
            this.avatar = avatar;
            this.direct = direct;
            this.status = status;
        }
    }

    /**
     * Caches the child views of one inflated row so a reused row needs no findViewById; imgAvatar
     * stays null when the compact layout was inflated.
     */
    static class MessageHolder
    {

        public TextView tvName, tvDate, tvMessage;
        public ImageView imgAvatar, imgStatus;
        public LinearLayout layout;
    }
    private Context context;

    /**
     * Ordered as messages arrive; one element may hold several consecutive messages of the same
     * direction.
     */
    public Vector<MessageData> listMessage;
    private LayoutInflater inflater;

    public ListMessageAdapter(Context context)
    {
        this.context = context;
        listMessage = new Vector<MessageData>();
        inflater = LayoutInflater.from(context);
    }

    public void addMessageView(String name, Drawable ava, Message message)
    {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(message.time);

        int d = cl.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, so January reads 0 and becomes 1 here.
        int m = cl.get(Calendar.MONTH) + 1;
        int y = cl.get(Calendar.YEAR);
        int h = cl.get(Calendar.HOUR_OF_DAY);
        int min = cl.get(Calendar.MINUTE);
        int sec = cl.get(Calendar.SECOND);

        // The stamp is day/month/year then hour:minute:second, with every part except the year
        // passed through Utils.makeTwo.
        String ds = Utils.makeTwo(d) + "/" + Utils.makeTwo(m) + "/" + y;
        String ts = Utils.makeTwo(h) + ":" + Utils.makeTwo(min) + ":" + Utils.makeTwo(sec);

        String msg = message.textMessage;
        MessageData data;

        if (listMessage.size() != 0)
        {
            // A message in the same direction as the last row is merged into it. The text is
            // appended after a newline, and the row takes the new id and status but keeps its
            // first name, date and avatar. Example: incoming "hi" then incoming "there" gives one
            // row "hi\nthere".
            if (listMessage.lastElement().direct == message.direction)
            {
                listMessage.lastElement().message += "\n";
                listMessage.lastElement().message += msg;
                listMessage.lastElement().id = message.id;
                listMessage.lastElement().status = message.delStatus;
            }
            else
            {

                // A change of direction starts a new row carrying this message's own stamp.
                data = new MessageData(message.id, name, ds + " " + ts, msg, ava, message.direction, message.delStatus);
                listMessage.add(data);
            }
        }
        else
        {

            // With an empty list the first message always starts a new row.
            data = new MessageData(message.id, name, ds + " " + ts, msg, ava, message.direction, message.delStatus);
            listMessage.add(data);
        }
        this.notifyDataSetChanged();

    }

    public void updateMessageView(Message message)
    {
        // A merged row keeps only its last message's id, so only that message's status reaches it;
        // the list is notified once per matching row.
        for (MessageData data : listMessage)
        {
            if (data.id == message.id)
            {
                data.status = message.delStatus;
                this.notifyDataSetChanged();
            }
        }
    }

    public void clear()
    {
        listMessage.clear();
        // Invalidated rather than changed, telling the list the old data is no longer valid at
        // all.
        this.notifyDataSetInvalidated();
    }

    public MessageData getMessage(int childPosition)
    {
        // Vector.get throws ArrayIndexOutOfBoundsException for a position outside 0 to getCount()
        // - 1.
        return listMessage.get(childPosition);
    }

    @Override
    public int getCount()
    {
        return listMessage.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the MessageData; callers needing the data use
        // getMessage.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        MessageHolder holder;
        // The layout is chosen only when a row is inflated; a recycled convertView is reused as it
        // is, with the holder from its tag.
        if (convertView == null)
        {
            holder = new MessageHolder();
            if (!Settings.IS_COMPACT_MODE_CHAT)
            {
                convertView = inflater.inflate(R.layout.message, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
                holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            } else
            {
                convertView = inflater.inflate(R.layout.message_compact, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
            }
            // Both layouts are looked up for layoutHeader, which takes the direction's header
            // color below.
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layoutHeader);
            convertView.setTag(holder);
        } else
        {
            holder = (MessageHolder) convertView.getTag();
        }


        MessageData data = getMessage(position);

        holder.tvName.setText(data.name);
        holder.tvDate.setText(data.date);

        holder.tvMessage.setText(Utils.parseTextForSmiles(context,data.message));
        holder.tvMessage.setTextColor(ColorScheme.COLOR_MESSAGE);
        
        // Only the full layout filled imgAvatar in the holder.
        if (!Settings.IS_COMPACT_MODE_CHAT)
        {
            holder.imgAvatar.setImageDrawable(data.avatar);
        }

        // Only DELIVERED shows the ok icon; any other status clears the image so a recycled row
        // drops an earlier icon.
        if (data.status == Message.DeliveryStatus.DELIVERED)
        {
            holder.imgStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ok));
        } else
        {
            holder.imgStatus.setImageDrawable(null);
        }




        holder.tvName.setTextColor(ColorScheme.COLOR_HEADER_MESSAGE);
        holder.tvDate.setTextColor(ColorScheme.COLOR_HEADER_MESSAGE);


        // INCOME gets the incoming colors; every other direction gets the outgoing ones.
        if (data.direct == Utils.DirectionMessage.INCOME)
        {
            holder.tvMessage.setBackgroundColor(ColorScheme.BACKGROUND_INC_MESSAGE);
            holder.layout.setBackgroundColor(ColorScheme.BACKGROUND_HEADER_INC_MESSAGE);
        } else
        {
            holder.tvMessage.setBackgroundColor(ColorScheme.BACKGROUND_OUT_MESSAGE);
            holder.layout.setBackgroundColor(ColorScheme.BACKGROUND_HEADER_OUT_MESSAGE);
        }

        // Sizes are set on every bind, so current settings also reach recycled rows.
        holder.tvMessage.setTextSize(Settings.FONT_SIZE_MESSAGE);
        holder.tvDate.setTextSize(Settings.FONT_SIZE_MESSAGE_DATE);
        holder.tvName.setTextSize(Settings.FONT_SIZE_HEADER_MSG);
        return convertView;
    }
}
