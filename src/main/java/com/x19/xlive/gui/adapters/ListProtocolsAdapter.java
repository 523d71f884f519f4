/*
 * Backs a list of protocol entries, each shown as an icon, a top and bottom text and a status
 * image. Four parallel vectors hold these parts. Add, remove and clear touch all four at the same
 * index, so one position stays aligned across them, and getCount reads the image vector's size.
 * updateStatus replaces an entry's status image and bottom text in place. getView inflates
 * R.layout.protocol for new rows and reuses recycled rows through a ViewHolder kept in the tag.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.x19.xlive.R;

import java.util.Vector;

public class ListProtocolsAdapter extends BaseAdapter
{

    /**
     * Index i in each of the four vectors describes the same item i.
     */
    Vector<Drawable> listImages;
    Vector<String> listStringsTop, listStringsBottom;
    Vector<Drawable> listStatuses;
    private LayoutInflater mInflater;
    Context context;

    public ListProtocolsAdapter(Context context)
    {
        this.context = context;
        mInflater = LayoutInflater.from(context);

        listImages = new Vector<Drawable>();
        listStringsTop = new Vector<String>();
        listStringsBottom = new Vector<String>();
        listStatuses = new Vector<Drawable>();

    }

    public void addItem(Drawable image, String textTop, String textDown, Drawable status)
    {
        listImages.add(image);
        listStringsTop.add(textTop);
        listStringsBottom.add(textDown);
        listStatuses.add(status);
        this.notifyDataSetChanged();
    }

    public void clear()
    {
        listImages.clear();
        listStringsTop.clear();
        listStringsBottom.clear();
        listStatuses.clear();
        this.notifyDataSetChanged();
    }

    /**
     * location must be a current index or Vector.set throws ArrayIndexOutOfBoundsException;
     * resStatus is a drawable resource id resolved through the context's resources.
     */
    public void updateStatus(int location, int resStatus, String text)
    {
        listStatuses.set(location, context.getResources().getDrawable(resStatus));
        listStringsBottom.set(location, text);
        this.notifyDataSetChanged();
    }

    /**
     * Later items shift down one place in all four vectors. Example: after removeItem(1) on three
     * items, the old item 2 is at position 1.
     */
    public void removeItem(int location)
    {
        listImages.remove(location);
        listStringsTop.remove(location);
        listStringsBottom.remove(location);
        listStatuses.remove(location);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return listImages.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself rather than any item data.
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
        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.protocol, null);

            // Creates a ViewHolder and store references to the child views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.textBottom = (TextView) convertView.findViewById(R.id.idTextBottom);
            holder.textTop = (TextView) convertView.findViewById(R.id.idTextTop);
            holder.icon = (ImageView) convertView.findViewById(R.id.idIcon);
            holder.status = (ImageView) convertView.findViewById(R.id.imgStatus);

            convertView.setTag(holder);
        } else
        {
            // Get the ViewHolder back to get fast access to the TextViews and the ImageViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.

        holder.textTop.setText(listStringsTop.get(position));
        // Every field is set on each bind, so a recycled row keeps nothing from its earlier item;
        // a null drawable clears its image.
        holder.textBottom.setText(listStringsBottom.get(position));
        holder.icon.setImageDrawable((listImages.get(position)));
        holder.status.setImageDrawable(listStatuses.get(position));



        return convertView;
    }

    /**
     * Gives callers an item's texts by position, for example after a row is picked.
     */
    public String getTextTop(int i)
    {
        return listStringsTop.get(i);
    }

    public String getTextBottom(int i)
    {
        return listStringsBottom.get(i);
    }

    /**
     * Caches a row's four child views so reused rows skip findViewById.
     */
    static class ViewHolder
    {

        TextView textTop;
        TextView textBottom;
        ImageView icon;
        ImageView status;
    }
}
