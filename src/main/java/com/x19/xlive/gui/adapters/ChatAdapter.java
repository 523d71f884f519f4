/*
 * Shows chats as an expandable list in which each group header is a centered text row and each
 * group's one child is a grid of contact tiles, fed by that group's inner ListAdapter. Callers
 * that pass an id find a contact by scanning every group's inner adapter in order. They then
 * change the ContactData in place or remove it, and notify so the list rebinds. getChildView
 * writes the static tile width and height, and each inner adapter's getView then applies them to
 * its tiles, so tile size follows the last grid built.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ChatAdapter extends IContactsAdapter{
    private static final String TAG = "ListContactsAdapter";

    /**
     * Tile size in pixels, shared by every instance; getChildView overwrites both from the display
     * mode and the screen before tiles are laid out.
     */
    private static int HEIGHT_TILE_CONTACT = 120;
    private static int WIDTH_TILE_CONTACT = 100;

    private Context context;
    /**
     * Groups in display order; an index here is the group position that the expandable list passes
     * back.
     */
    public Vector<Group> listGroups;
    private LayoutInflater inflater;

    Display window;

    /**
     * idService is passed to the click callbacks so listeners can tell which service a tile
     * belongs to.
     */
    public ChatAdapter(Context context, int idService, Display window){
        this.context = context;
        listGroups = new Vector<Group>();
        inflater = LayoutInflater.from(context);
        this.window = window;
        this.idService = idService;
    }

    @Override
    public void addChatView(int idGroup, ChatRoster.Chat chat){
        IContactsAdapter.ContactData contact = parseDataFromContact(chat.getContact());
        contact.timeOpen = chat.timeOpen;
        for (int i = 0; i < listGroups.size(); i++)
            if (listGroups.get(i).id == idGroup){
                listGroups.get(i).addContact(contact);
                notifyDataSetChanged();
                break;
            }
    }

    @Override
    public void updateContact(Contact contact){
        for (int i = 0; i < listGroups.size(); i++){
            for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++){
                if (listGroups.get(i).getContact(j).id == contact.getId()){
                    Group group = (listGroups.get(i));
                    IContactsAdapter.ContactData data = group.adapter.getContact(j);
                    parseDataFromContact(contact, data);
                    super.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void removeContactView(int id){
        for (int i = 0; i < listGroups.size(); i++)
            for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++)
                if (listGroups.get(i).getContact(j).id == id){
                    listGroups.get(i).adapter.removeContact(j);
                    if (listGroups.get(i).adapter.getCount() == 0){
                        listGroups.remove(i);
                    }
                    notifyDataSetChanged();
                    return;
                }
    }

    @Override
    public IContactsAdapter.ContactData getContactData(int id){
        for (int i = 0; i < listGroups.size(); i++)
            for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++)
                if (listGroups.get(i).adapter.getContact(j).id == id){
                    return listGroups.get(i).adapter.getContact(j);
                }
        return null;
    }

    @Override
    public void removeGroupViewById(int id){
        for (int i = 0; i < listGroups.size(); i++)
            if (listGroups.get(i).id == id){
                listGroups.remove(i);
                notifyDataSetChanged();
                break;
            }
    }

    @Override
    public void addGroupView(int id, String group_name){
        for (int i = 0; i < listGroups.size(); i++)
            if (listGroups.get(i).id == id)
                return;
        Group g = new Group(id, group_name);
        listGroups.add(g);
        notifyDataSetChanged();
    }

    /**
     * Takes a position in listGroups, not a group id.
     */
    public void removeGroupView(int group_pos){
        listGroups.remove(group_pos);
        notifyDataSetChanged();
    }

    /**
     * Removes by positions and, unlike removeContactView, keeps the group even when it becomes
     * empty.
     */
    public void removeContact(int group_pos, int pos){
        listGroups.get(group_pos).adapter.removeContact(pos);
        notifyDataSetChanged();
    }

    @Override
    public void renameGroupView(int idGroup, String newName){
        // Precondition: idGroup must name an existing group, because the lookup result is used
        // without a null check.
        getGroupById(idGroup).name = newName;
        notifyDataSetChanged();
    }

    /**
     * Finds the row by contact id and passes its group and row positions on; an unknown id changes
     * nothing.
     */
    public void updateContact(int id, String uin, String name, int status, int advStatus, String textStatus,
                              Drawable avatar, Utils.VisibleStatus visibleStatus, long timeOpen){
        for (int i = 0; i < listGroups.size(); i++)
            for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++)
                if (listGroups.get(i).getContact(j).id == id){
                    updateContact(i, j, name, status, advStatus, textStatus, avatar, visibleStatus, timeOpen);
                    return;
                }
    }

    public void updateContact(int group_pos, int child_pos, String name, int status,
                              int advStatus, String textStatus, Drawable avatar, Utils.VisibleStatus visibleStatus, long timeOpen){
        Group group = listGroups.get(group_pos);
        IContactsAdapter.ContactData contact = group.adapter.getContact(child_pos);
        // Null name, textStatus, avatar or visibleStatus keep the old value, while status and
        // advStatus are always overwritten; row order is not recomputed here.
        if (name != null)
            contact.name = name;
        contact.status = status;
        contact.advStatus = advStatus;
        if (textStatus != null)
            contact.textStatus = textStatus;
        if (avatar != null)
            contact.avatar = avatar;
        if (visibleStatus != null)
            contact.visibleStatus = visibleStatus;

        super.notifyDataSetChanged();
    }

    @Override
    public void clear()
    {
        listGroups.clear();
        notifyDataSetChanged();
    }

    public IContactsAdapter.ContactData getContact(int groupPosition, int childPosition){
        return listGroups.get(groupPosition).getContact(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition){
        // Returns the whole Group, because the one child of each group is the group's grid.
        return listGroups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition){
        // With one child per group, childPosition here is always 0.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition){
        // each group shows all its contacts in a single grid child
        return 1;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
        AbsListView.LayoutParams lp;
        GridView g = (GridView) convertView;
        int numColumns = 0;
        int summSpacing = 0;
        // A recycled grid is reused as is; only a new grid gets the spacing of 10 that the spacing
        // sums below assume.
        if (convertView == null){
            g = new GridView(context);
            g.setHorizontalSpacing(10);
            g.setVerticalSpacing(10);
            g.setNumColumns(GridView.AUTO_FIT);
            g.setVerticalScrollBarEnabled(false);
            g.setClickable(false);
            g.setFocusable(false);
            g.setSelected(false);

        }
        // Tile width is the screen share of one of NUM_COLUMNS columns after the gaps. For
        // example, 720 px wide with 3 columns gives summSpacing 20 and width (720-20)/3 = 233, so
        // numColumns = 720/233 = 3.
        if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COLUMN){
            numColumns = Settings.NUM_COLUMNS;
            summSpacing = (Settings.NUM_COLUMNS - 1) * 10;
            // Landscape divides the shorter height, so tiles keep their portrait width: with a
            // width of 1280 and a height of 720, tiles stay 233 wide and numColumns becomes
            // 1280/233 = 5.
            if (Utils.getOrientation(context, window) == Configuration.ORIENTATION_PORTRAIT){
                WIDTH_TILE_CONTACT = (window.getWidth() - summSpacing) / Settings.NUM_COLUMNS;
            } else{
                WIDTH_TILE_CONTACT = (window.getHeight() - summSpacing) / Settings.NUM_COLUMNS;

            }
            numColumns = window.getWidth() / WIDTH_TILE_CONTACT;
            g.setColumnWidth(WIDTH_TILE_CONTACT);
            // The mini layout uses a fixed row height of 40.
            HEIGHT_TILE_CONTACT = 40;
            g.setStretchMode(GridView.STRETCH_SPACING);
        } else if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_TILE){
            numColumns = Settings.NUM_COLUMNS;
            summSpacing = (Settings.NUM_COLUMNS - 1) * 10;
            if (Utils.getOrientation(context, window) == Configuration.ORIENTATION_PORTRAIT){
                WIDTH_TILE_CONTACT = (window.getWidth() - summSpacing) / Settings.NUM_COLUMNS;
            } else{
                WIDTH_TILE_CONTACT = (window.getHeight() - summSpacing) / Settings.NUM_COLUMNS;

            }
            numColumns = window.getWidth() / WIDTH_TILE_CONTACT;
            g.setColumnWidth(WIDTH_TILE_CONTACT);
            // Tiles are 1.2 times as tall as wide, truncated: a width of 233 gives a height of
            // 279.
            HEIGHT_TILE_CONTACT = (int) (WIDTH_TILE_CONTACT * 1.2);
            g.setStretchMode(GridView.STRETCH_SPACING);
        }


        // The number of rows is the ceiling of contacts over columns: 7 contacts in 3 columns give
        // 3 rows.
        int line = 0;
        if ((listGroups.get(groupPosition).adapter.getCount() % numColumns) == 0){
            line = listGroups.get(groupPosition).adapter.getCount() / numColumns;
        } else{
            line = (listGroups.get(groupPosition).adapter.getCount() / numColumns) + 1;
        }
        summSpacing = (line - 1) * 10;
        // The grid gets its full content height, with its scrollbar off, so it shows every row
        // inside the outer list: 3 rows of 279 plus 2 gaps of 10 gives 857.
        lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT_TILE_CONTACT * line + summSpacing);

        g.setLayoutParams(lp);

        g.setAdapter(listGroups.get(groupPosition).adapter);
        // Listeners are set on every bind so a recycled grid reports the current groupPosition;
        // the id passed on comes from getItemId, which is the contact id.
        g.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int childPosition, long id){
                if (onClickListener != null)
                    onClickListener.onClick(idService, groupPosition, childPosition, (int) id);
            }
        });
        g.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int childPosition, long id){
                if (onClickListener != null)
                    onClickListener.onLongClick(idService, 1, groupPosition, childPosition, (int) id);
                // Consumed, so the release does not also click the tile.
                return true;
            }
        });

        return g;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
        View v;
        // Headers are built once and recycled; only the text changes per group.
        if (convertView == null){
            TextView tv = new TextView(context);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setBackgroundColor(ColorScheme.BACKGROUND_GROUP);
            tv.setTextColor(ColorScheme.COLOR_GROUP_NAME);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(Settings.FONT_SIZE_GROUP);
            tv.setPadding(0, 6, 0, 6);
            v = tv;
        } else{
            v = convertView;
        }
        ((TextView) v).setText(listGroups.get(groupPosition).name);
        return v;
    }

    @Override
    public boolean hasStableIds(){
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition){
        return true;
    }


    @Override
    public Group getGroup(int groupPosition){
        return listGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount(){
        return listGroups.size();
    }

    @Override
    public boolean isGroupById(int id){
        for (int i = 0; i < listGroups.size(); i++)
            if (listGroups.get(i).id == id)
                return true;
        return false;
    }

    public Group getGroupById(int id){
        for (int i = 0; i < listGroups.size(); i++)
            if (listGroups.get(i).id == id)
                return listGroups.get(i);
        return null;
    }

    @Override
    public long getGroupId(int groupPosition){
        // The group id is also the stable id reported to the list.
        return listGroups.get(groupPosition).id;
    }


    /**
     * Grid adapter for one group, holding the ContactData rows that the outer adapter's lookups
     * and updates change.
     */
    public class ListAdapter extends BaseAdapter{

        public Vector<ContactData> listContact;
        private LayoutInflater inflater;

        public ListAdapter(Context context){
            listContact = new Vector<ContactData>();
            inflater = LayoutInflater.from(context);
        }

        public void addContact(ContactData contact){
            // Each add sorts ascending by timeOpen and then reverses, so the most recently opened
            // row comes first: open times 5, 9, 7 end as 9, 7, 5. timeOpen must not be null, since
            // compareTo is called on it.
            listContact.add(contact);
            Collections.sort(listContact, new Comparator<IContactsAdapter.ContactData>(){
                /**
                 * первыми идут последние открытые
                 */
                @Override
                public int compare(ContactData object1, ContactData object2){
                    return object1.timeOpen.compareTo(object2.timeOpen);
                }
            });
            Collections.reverse(listContact);
            notifyDataSetChanged();
        }

        public ContactData getContact(int index){
            // Returns null past the end instead of throwing; a negative index still throws.
            return (index < listContact.size()) ? listContact.get(index) : null;
        }

        public void removeContact(int index){
            listContact.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount(){
            return listContact.size();
        }

        @Override
        public final Object getItem(int position){
            return listContact.get(position);
        }

        @Override
        public final long getItemId(int position){
            return listContact.get(position).id;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent){
            ContactHolder holder = null;
            // оптимизация
            if (convertView == null){
                // The holder caches the row's views in the view tag, so a rebind skips the
                // findViewById lookups.
                holder = new ContactHolder();
                // 1000: tile layout, 1003: mini layout
                switch (Settings.DISPLAY_MODE_CONTACTS){
                    case Settings.LIST_TILE:
                        convertView = inflater.inflate(R.layout.contact_tile, null);
                        break;
                    case Settings.LIST_COLUMN:
                        convertView = inflater.inflate(R.layout.contact_mini, null);
                        break;
                    default:
                        break;
                }
                // The mini layout is not searched for avatar or text-status views, so those holder
                // fields stay null and are only used outside that mode below.
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                if (Settings.DISPLAY_MODE_CONTACTS != Settings.LIST_COLUMN)
                    holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
                holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);

                holder.imgAdvStatus = (ImageView) convertView.findViewById(R.id.imgAdvStatus);
                if (Settings.DISPLAY_MODE_CONTACTS != Settings.LIST_COLUMN)
                    holder.tvAdvStatus = (TextView) convertView.findViewById(R.id.tvAdvTextStatus);
                convertView.setTag(holder);
            } else{
                holder = (ContactHolder) convertView.getTag();
            }

            // конкретное значение
            IContactsAdapter.ContactData data = listContact.get(pos);
            holder.tvName.setText(data.name);
            holder.tvName.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
            holder.tvName.setTextSize(Settings.FONT_SIZE_NAME);
            holder.imgStatus.setImageDrawable(Utils.getImageStatus(data));
            holder.imgAdvStatus.setImageDrawable(Utils.getImageAdvStatus(data));

            if (Settings.DISPLAY_MODE_CONTACTS != Settings.LIST_COLUMN){
                holder.imgAvatar.setImageDrawable(data.avatar);
                holder.imgAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            if (Settings.DISPLAY_MODE_CONTACTS != Settings.LIST_COLUMN){
                holder.tvAdvStatus.setText(Utils.getTextStatus(context, data));
                holder.tvAdvStatus.setTextColor(ColorScheme.COLOR_STATUS_CONTACT);
                holder.tvAdvStatus.setTextSize(Settings.FONT_SIZE_STATUS);
            }

            // Weight 0 selects the message color in every mode. Weight 20 selects the offline
            // color, and other weights the online color, but only outside mode 1003, where they
            // get no background.
            if (data.weight == 20 && Settings.DISPLAY_MODE_CONTACTS != Settings.LIST_COLUMN)
                convertView.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_OFFLINE);
            else if (data.weight == 0)
                convertView.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_MESSAGE);
            else if (Settings.DISPLAY_MODE_CONTACTS != Settings.LIST_COLUMN)
                convertView.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_ONLINE);
            else
                convertView.setBackgroundDrawable(null);
            // Applies the tile size last set by getChildView, so each tile matches the grid's
            // column width.
            convertView.setLayoutParams(new GridView.LayoutParams(WIDTH_TILE_CONTACT, HEIGHT_TILE_CONTACT));

            return convertView;
        }
    }

    /**
     * A named section that owns its own ListAdapter, which holds its contacts.
     */
    public class Group{
        private String name;
        public int id;

        public boolean isCollapse = true;
        ListAdapter adapter;

        public Group(int id, String name){
            adapter = new ListAdapter(context);
            this.id = id;
            this.name = name;
        }

        public void addContact(IContactsAdapter.ContactData contact){
            adapter.addContact(contact);
        }

        public IContactsAdapter.ContactData getContact(int index){
            return adapter.getContact(index);
        }

        public void changePos(int pos, int weight){
        }
    }

    static class ContactHolder{
        TextView tvName;
        TextView tvAdvStatus;
        ImageView imgAvatar;
        ImageView imgStatus;
        ImageView imgVisibility;
        ImageView imgAdvStatus;
    }

    @Override
    public void addContactView(int idGroup, Contact contact){
    }
}
