/*
 * Shows open chats in an expandable list, grouped under group headers. Groups live in listGroups,
 * and each holds ContactData rows that addChatView builds from a chat's contact and keeps sorted
 * with the latest timeOpen first. Lookups and removals by id scan every group in order. Removing a
 * group's last contact through removeContactView also drops the group. getChildView inflates the
 * full or compact contact row according to Settings.DISPLAY_MODE_CONTACTS, rebinds every field,
 * and forwards clicks and long clicks to onClickListener with idService and the row's positions.
 * Methods that change the groups or their contacts call notifyDataSetChanged.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class StandartChatAdapter extends IContactsAdapter
{

    /**
     * Caches a contact row's child views; tvAdvStatus and imgAvatar stay null for a compact row,
     * and getChildView tests tvAdvStatus to tell the two layouts apart.
     */
    static class ContactHolder
    {

        ImageView imgAvatar, imgStatus, imgAdvStatus, imgVisibility;
        TextView tvName, tvAdvStatus;
    }
    private static final String TAG = "ListContactsAdapter";
    private Context context;
    /**
     * Display order of the groups; every groupPosition argument indexes into this vector.
     */
    public Vector<Group> listGroups;
    private LayoutInflater inflater;

    public StandartChatAdapter(Context context, int idService)
    {
        this.context = context;
        listGroups = new Vector<Group>();

        inflater = LayoutInflater.from(context);
        this.idService = idService;
    }

    /**
     * Class which contains information about group
     *
     */
    public class Group
    {

        public Vector<ContactData> listContact = new Vector<ContactData>();
        public boolean isCollapse = true;
        public int id;
        private String name;

        public Group(int id, String group_name)
        {
            this.id = id;
            name = group_name;
        }

        /**
         * Sorting ascending by timeOpen and then reversing puts the latest opened chat first.
         * Example: times 10, 30, 20 sort to 10, 20, 30 and reverse to 30, 20, 10.
         */
        public void addContact(ContactData con)
        {
            listContact.add(con);
            Collections.sort(listContact, new Comparator<ContactData>()
            {
                @Override
                public int compare(ContactData object1, ContactData object2)
                {
                    return object1.timeOpen.compareTo(object2.timeOpen);
                }
            });
            Collections.reverse(listContact);
        }

        public void changePos(int pos, int weight)
        {
        }

        public ContactData getContact(int index)
        {
            // An index past the end gives null instead of an exception; a negative index still
            // throws from Vector.get.
            return (index < listContact.size()) ? listContact.get(index) : null;
        }
    }

    @Override
    public void renameGroupView(int idGroup, String newName)
    {
        // idGroup must name an existing group, since getGroupById returns null for an unknown id.
        this.getGroupById(idGroup).name = newName;
        this.notifyDataSetChanged();
    }

    @Override
    public void clear()
    {
        listGroups.clear();
        this.notifyDataSetChanged();
    }

    public ContactData getContact(int groupPosition, int childPosition)
    {
        return listGroups.get(groupPosition).getContact(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Same lookup as getContact, so a child index past the end yields null.
        return listGroups.get(groupPosition).getContact(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The child must exist, because the id is read from the contact that getContact returns.
        return listGroups.get(groupPosition).getContact(childPosition).id;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // With no groups this returns 0 whatever the position; otherwise groupPosition must be a
        // valid index.
        return (listGroups.size() == 0) ? 0 : listGroups.get(groupPosition).listContact.size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent)
    {
        ContactHolder holder;

        // A recycled row made in the other mode is inflated anew, since only the full layout has
        // the status text.
        if (convertView == null || (((ContactHolder) convertView.getTag()).tvAdvStatus != null) != (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART))
        {
            holder = new ContactHolder();
            if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART)
            {
                // The full layout fills all six holder fields; the compact layout leaves
                // tvAdvStatus and imgAvatar null.
                convertView = inflater.inflate(R.layout.contact, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvAdvStatus = (TextView) convertView.findViewById(R.id.tvAdvTextStatus);
                holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
                holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
                holder.imgAdvStatus = (ImageView) convertView.findViewById(R.id.imgAdvStatus);
                holder.imgVisibility = (ImageView) convertView.findViewById(R.id.imgIcon);
            } else if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COMPACT)
            {
                convertView = inflater.inflate(R.layout.contact_compact, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
                holder.imgAdvStatus = (ImageView) convertView.findViewById(R.id.imgAdvStatus);
                holder.imgVisibility = (ImageView) convertView.findViewById(R.id.imgIcon);
            }
            // Storing the holder in the tag lets later calls reuse it and run the layout check
            // above.
            convertView.setTag(holder);
        } else
        {
            holder = (ContactHolder) convertView.getTag();
        }


        // Final so that the listeners below capture this row's own data.
        final ContactData data = getContact(groupPosition, childPosition);


        holder.tvName.setText(data.name);
        holder.tvName.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
        holder.tvName.setTextSize(Settings.FONT_SIZE_NAME);

        holder.imgStatus.setImageDrawable(Utils.getImageStatus(data));
        holder.imgAdvStatus.setImageDrawable(Utils.getImageAdvStatus(data));

        // Each known visibility state sets the icon explicitly, so a recycled row drops an earlier
        // icon; any other value leaves the view as it was.
        if (data.visibleStatus == Utils.VisibleStatus.CONTACT_NOT_IN_LIST)
        {
            holder.imgVisibility.setVisibility(View.GONE);
        } else if (data.visibleStatus == Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST)
        {
            holder.imgVisibility.setVisibility(View.VISIBLE);
            holder.imgVisibility.setImageResource(R.drawable.visible);
        } else if (data.visibleStatus == Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST)
        {
            holder.imgVisibility.setVisibility(View.VISIBLE);
            holder.imgVisibility.setImageResource(R.drawable.invise);
        }

        // Only the full layout has the status text and the avatar.
        if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART)
        {
            holder.tvAdvStatus.setText(Utils.getTextStatus(context, data));
            holder.tvAdvStatus.setTextColor(ColorScheme.COLOR_STATUS_CONTACT);
            holder.tvAdvStatus.setTextSize(Settings.FONT_SIZE_STATUS);
            holder.imgAvatar.setImageDrawable(data.avatar);
        }

        // The listeners are replaced on every bind, so they report this row's current positions
        // and contact id, not those of the row the view was first inflated for.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickListener.onClick(idService, groupPosition, childPosition, data.id);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                // Consumed, so the view's click listener does not also fire when the press ends.
                onClickListener.onLongClick(idService,1, groupPosition, childPosition, data.id);
                return true;
            }
        });


        return convertView;
    }

    @Override
    public Group getGroup(int groupPosition)
    {
        return listGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return listGroups.size();
    }

    public Group getGroupById(int id)
    {
        // Linear scan returning the first group with the id, or null when none matches.
        for (int i = 0; i < listGroups.size(); i++)
        {
            if (listGroups.get(i).id == id)
            {
                return listGroups.get(i);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return listGroups.get(groupPosition).id;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        TextView tv;

        // Colors, gravity, size and padding are applied only when the header is created; a
        // recycled TextView keeps them and only its text is rebound.
        if (convertView == null)
        {
            tv = new TextView(context);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setBackgroundColor(ColorScheme.BACKGROUND_GROUP);
            tv.setTextColor(ColorScheme.COLOR_GROUP_NAME);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(Settings.FONT_SIZE_GROUP);
            // setPadding takes pixels, so headers get 6 pixels above and below.
            tv.setPadding(0, 6, 0, 6);
        } else
        {
            tv = (TextView) convertView;
        }

        tv.setText(listGroups.get(groupPosition).name);

        return tv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        // Stable ids rely on getGroupId and getChildId returning group and contact ids rather than
        // positions.
        return true;
    }

    @Override
    public void addGroupView(int id, String group_name)
    {
        // Ids are not checked for duplicates; with two groups sharing an id, lookups by id find
        // only the first.
        Group g = new Group(id, group_name);

        listGroups.add(g);
        this.notifyDataSetChanged();
    }

    @Override
    public void removeGroupViewById(int id)
    {
        // Removes only the first group with the id; nothing changes and nothing is notified when
        // none matches.
        for (int i = 0; i < listGroups.size(); i++)
        {
            if (listGroups.get(i).id == id)
            {
                listGroups.remove(i);
                this.notifyDataSetChanged();
                break;
            }
        }
    }

    public void removeGroupView(int group_pos)
    {
        // Removes by position, and the group's contacts go with it.
        listGroups.remove(group_pos);
        this.notifyDataSetChanged();
    }

    @Override
    public void addContactView(int idGroup, Contact contact)
    {
    }

    @Override
    public void addChatView(int idGroup, ChatRoster.Chat chat)
    {
        // timeOpen is copied from the chat before insertion so addContact can sort the new row.
        // The row goes only into the first group with idGroup; when none matches it is dropped
        // without any notification.
        ContactData cd = parseDataFromContact(chat.getContact());
        cd.timeOpen = chat.timeOpen;
        for (int i = 0; i < listGroups.size(); i++)
        {
            if (listGroups.get(i).id == idGroup)
            {
                listGroups.get(i).addContact(cd);
                this.notifyDataSetChanged();
                break;
            }
        }
    }

    public void removeContact(int group_pos, int pos)
    {
        // Unlike removeContactView, this leaves an emptied group in place.
        listGroups.get(group_pos).listContact.remove(pos);
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isGroupById(int id)
    {
        for (int i = 0; i < listGroups.size(); i++)
        {
            if (listGroups.get(i).id == id)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeContactView(int id)
    {
        // Stops at the first contact with the id. When that contact was its group's last, the
        // group is removed too, and the return right after keeps the loops off the shifted
        // indexes.
        for (int i = 0; i < listGroups.size(); i++)
        {
            for (int j = 0; j < listGroups.get(i).listContact.size(); j++)
            {
                if (listGroups.get(i).listContact.get(j).id == id)
                {
                    listGroups.get(i).listContact.remove(j);

                    if (listGroups.get(i).listContact.size() == 0)
                    {
                        listGroups.remove(i);
                    }

                    this.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void updateContact(Contact contact)
    {
        for (int i = 0; i < listGroups.size(); i++)
        {
            for (int j = 0; j < listGroups.get(i).listContact.size(); j++)
            {
                // The existing ContactData is refilled in place from the contact, so its position
                // stays the same and the group is not sorted again.
                if (listGroups.get(i).listContact.get(j).id == contact.getId())
                {
                    Group group = listGroups.get(i);
                    ContactData cd = group.listContact.get(j);

                    parseDataFromContact(contact, cd);

                    this.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public void updateContact(int group_pos, int child_pos, String name, int status, int advStatus, String textStatus,
            Drawable avatar, Utils.VisibleStatus visibleStatus, int weight)
    {
    }

    @Override
    public ContactData getContactData(int id)
    {
        // Returns the first match in group order, or null when no contact has the id.
        for (int i = 0; i < listGroups.size(); i++)
        {
            for (int j = 0; j < listGroups.get(i).listContact.size(); j++)
            {
                if (listGroups.get(i).listContact.get(j).id == id)
                {
                    return listGroups.get(i).listContact.get(j);
                }
            }
        }
        return null;
    }
}
