/*
 * Backs an expandable contact list for one messaging service, in which each group shows as a
 * header row over a single child row: a GridView holding that group's contacts. Each Group owns an
 * inner BaseAdapter whose vector is kept ordered by contact weight, with name as a tie-break when
 * sorting by name. Add, update and remove calls find their group or contact by linear search on
 * id, change the vectors, then notify so the list redraws. getChildView works out tile width and
 * height from the display and Settings into static fields, which the inner getView then reads for
 * every tile, so a grid must be sized before its tiles are laid out. Taps and long presses on
 * tiles go to the inherited click listener along with the service id and positions.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.content.res.Configuration;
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

/**
 * Groups are shown in the order of listGroups, and a group's index there is the groupPosition the
 * expandable list passes back.
 */
public class ContactListAdapter extends IContactsAdapter{

	private Context context;
	public Vector<Group> listGroups;
	private LayoutInflater inflater;
	private static final String TAG="ListContactsAdapter";
	
	/**
	 * Static, so every instance shares these sizes; getChildView overwrites them on each call and
	 * the inner getView sizes tiles from whatever value was set last.
	 */
	private static int HEIGHT_TILE_CONTACT=120;
	private static int WIDTH_TILE_CONTACT=100;	
	
	/**
	 * Read only for its width and height, which set the tile size on every child layout.
	 */
	Display window;
	
	public ContactListAdapter(Context context,int idService,Display window)
	{					
		this.context=context;
		listGroups=new Vector<Group>();
		inflater=LayoutInflater.from(context);
		this.window=window;
		this.idService=idService;
	}

	@Override
	public void addContactView(int idGroup, Contact contact) {
		// If no group has this id and it is not the "Not in list" group, the contact is dropped
		// without a trace, so its group must be added first.
		ContactData data=parseDataFromContact(contact);
		for (int i = 0; i < listGroups.size(); i++) {
			if (listGroups.get(i).id==idGroup)
			{
				listGroups.get(i).addContact(data);
				this.notifyDataSetChanged();
				return;
			}
		}
		
		//Группа "Not in list" (999) создаётся по требованию
		if (idGroup==Utils.NOT_IN_LIST)
		{
			addGroupView(Utils.NOT_IN_LIST, "Not in list");
			this.getGroupById(idGroup).addContact(data);
		}
	}
	
	@Override
	public void updateContact(Contact contact)
	{
		for (int i = 0; i < listGroups.size(); i++) {
			for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++) {
				// Only the first contact with a matching id is updated, so a contact is expected
				// to sit in just one group.
				if (listGroups.get(i).getContact(j).id==contact.getId())
				{
					Group group=listGroups.get(i);
					ContactData contactData = group.adapter.getContact(j);
					parseDataFromContact(contact, contactData);
					// Its fields are refreshed in place, so changePos only has to move it to the
					// slot its new weight calls for.
					group.changePos(j, contactData.weight);					
					super.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	@Override
	public void removeContactView(int id) {
		for (int i = 0; i < listGroups.size(); i++) {
			for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++) {
				if (listGroups.get(i).getContact(j).id == id) {
					listGroups.get(i).adapter.removeContact(j);
					if (listGroups.get(i).adapter.getCount() == 0) {
						// A group is dropped as soon as its last contact is removed, including
						// named groups, so it has to be added again before it can take a contact.
						listGroups.remove(i);
					}
					this.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	@Override
	public ContactData getContactData(int id) {
		for (int i = 0; i < listGroups.size(); i++) {
			for (int j = 0; j < listGroups.get(i).adapter.getCount(); j++) {
				if (listGroups.get(i).adapter.getContact(j).id == id) {
					return listGroups.get(i).adapter.getContact(j);
				}
			}
		}
		// Null when no group holds the id; callers must check.
		return null;
	}

	@Override
	public void removeGroupViewById(int id) {
		for (int i = 0; i < listGroups.size(); i++) {
			if (listGroups.get(i).id==id)
			{
				listGroups.remove(i);
				this.notifyDataSetChanged();
				break;
			}
		}		
	}
	
	@Override
	public void addGroupView(int id, String group_name) {
		for (int i = 0; i < listGroups.size(); i++) {
			// Duplicate ids are ignored, which keeps group ids unique, as the stable ids from
			// getGroupId need.
			if (listGroups.get(i).id==id) return;
		}
		Group g=new Group(id, group_name);
		listGroups.add(g);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Works by position, not id; an index past the end throws.
	 */
	public void removeGroupView(int group_pos) {
		listGroups.remove(group_pos);
		this.notifyDataSetChanged();
	}
	
	public void removeContact(int group_pos,int pos)
	{
		listGroups.get(group_pos).adapter.removeContact(pos);
		this.notifyDataSetChanged();
	}

	@Override
	public void addChatView(int idGroup,ChatRoster.Chat chat) {}
	
	@Override
	public void renameGroupView(int idGroup,String newName)
	{
		// The id must belong to a group, because getGroupById returns null otherwise and setting
		// the name would throw.
		getGroupById(idGroup).name=newName;
		this.notifyDataSetChanged();
	}
	
	@Override
	public void clear()
	{
		listGroups.clear();
		this.notifyDataSetChanged();
		
	}
	
	/**
	 * Pairs a header name and id with the tile adapter that holds its contacts.
	 */
	public class Group
	{
		private String name;
		public int id;
		public boolean isCollapse = true;

		ListAdapter adapter;
		
		public Group(int id,String name)
		{
			adapter=new ListAdapter(context);	
			this.id=id;
			this.name=name;
		}		
		
		public void addContact(ContactData contact) {
			adapter.addContact(contact);
		}

		public ContactData getContact(int index) {
			return adapter.getContact(index);
		}
	
		public void changePos(int pos,int weight)
		{
			adapter.changePos(pos,weight);
		}
	}
	
	public ContactData getContact(int groupPosition, int childPosition) {
		return listGroups.get(groupPosition).getContact(childPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole group, because its one child row is a grid standing for all of its
		// contacts.
		return listGroups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Always 0, since every group reports exactly one child.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {	
		
		// A recycled grid keeps the spacing and flags set when it was built; only size, adapter
		// and listeners are applied again below.
		GridView g=(GridView)convertView;
		
		if (g==null)
		{
			g=new GridView(context);
	        g.setHorizontalSpacing(10);
	        g.setVerticalSpacing(10);
	        g.setNumColumns(GridView.AUTO_FIT);
	        g.setVerticalScrollBarEnabled(false);
			
	        g.setClickable(false);
	        g.setFocusable(false);
	        g.setSelected(false);
		}		
		
		int numColumns=0;
		int line=0;
		int summSpacing=0;
		
		if (Settings.DISPLAY_MODE_CONTACTS==Settings.LIST_COLUMN)
		{
			numColumns=Settings.NUM_COLUMNS;
			summSpacing=(numColumns-1)*10;
			// Portrait sizes tiles from the width, landscape from the height. E.g. portrait width
			// 480 with 4 columns: spacing 30, width (480-30)/4 = 112, and 480/112 gives 4 columns.
			if (Utils.getOrientation(context,window)==Configuration.ORIENTATION_PORTRAIT)
				WIDTH_TILE_CONTACT=(window.getWidth()-summSpacing)/numColumns;
			else
				WIDTH_TILE_CONTACT=(window.getHeight()-summSpacing)/numColumns;
			
			//Расчитаеми сколько столбцов мы реально можеи вместить
			numColumns=window.getWidth()/WIDTH_TILE_CONTACT;
			g.setColumnWidth(WIDTH_TILE_CONTACT);
			HEIGHT_TILE_CONTACT=40;			
			g.setStretchMode(GridView.STRETCH_SPACING);
		} else
		if (Settings.DISPLAY_MODE_CONTACTS==Settings.LIST_TILE)
		{
			numColumns=Settings.NUM_COLUMNS;
			summSpacing=(numColumns-1)*10;
			if (Utils.getOrientation(context,window)==Configuration.ORIENTATION_PORTRAIT)
				WIDTH_TILE_CONTACT=(window.getWidth()-summSpacing)/numColumns;
			else
				WIDTH_TILE_CONTACT=(window.getHeight()-summSpacing)/numColumns;
			
			//Расчитаеми сколько столбцов мы реально можеи вместить
			numColumns=window.getWidth()/WIDTH_TILE_CONTACT;
			g.setColumnWidth(WIDTH_TILE_CONTACT);
			// Tiles are 1.2 times as tall as they are wide, e.g. width 112 gives (int)134.4 = 134.
			HEIGHT_TILE_CONTACT=(int)(WIDTH_TILE_CONTACT*1.2);
			g.setStretchMode(GridView.STRETCH_SPACING);
		}
				
		
		// Rows are the contact count divided by columns, rounded up: 9 contacts in 4 columns give
		// 9%4 = 1, so 3 rows.
		if ((listGroups.get(groupPosition).adapter.getCount() % numColumns)==0)
		{
			line=listGroups.get(groupPosition).adapter.getCount() / numColumns;
		}
		else
		{
			line=(listGroups.get(groupPosition).adapter.getCount() / numColumns)+1;
		}
		
		summSpacing=(line-1)*10;
		AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		// The grid has its scroll bar turned off and gets enough height for every row plus the
		// gaps between them: 3 rows of 134 give 402 + 20 = 422.
		lp.height=HEIGHT_TILE_CONTACT*line+summSpacing;
		g.setLayoutParams(lp);
		g.setAdapter(listGroups.get(groupPosition).adapter);
		
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int childPosition,
					long id) {							
				if (onClickListener!=null)
				{
					// childPosition is the tile's place within this group's grid, and id comes
					// from getItemId, which is the contact id.
					onClickListener.onClick(idService,groupPosition,childPosition,(int)id);
				}				
			}
		});	
		
		g.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView parent, View v, int childPosition,
						long id) {				
					if (onClickListener!=null)
					{
						onClickListener.onLongClick(idService,1,groupPosition,childPosition,(int)id);
					}				
					// Consumed, so the release does not also click the tile.
					return true;
				}
			});
		
		return g;
	}
	
	@Override
	public Group getGroup(int groupPosition) {
		return listGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return listGroups.size();
	}

	@Override
	public boolean isGroupById(int id) {
		for (int i = 0; i < listGroups.size(); i++) {
			if (listGroups.get(i).id==id)
				return true;
		}
		return false;
	}
	
	public Group getGroupById(int id) {
		for (int i = 0; i < listGroups.size(); i++) {
			if (listGroups.get(i).id==id)
				return listGroups.get(i);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id also serves as the stable id that hasStableIds promises.
		return listGroups.get(groupPosition).id;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		TextView textView;
		
		// Colors, size and padding are set only when the view is built, so a recycled header keeps
		// the style it was built with.
		if (convertView==null)
		{
			textView=new TextView(context);
			AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);		
			textView.setLayoutParams(lp);
			textView.setBackgroundColor(ColorScheme.BACKGROUND_GROUP);
			textView.setTextColor(ColorScheme.COLOR_GROUP_NAME);
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textView.setTextSize(Settings.FONT_SIZE_GROUP);
			textView.setPadding(0, 6, 0, 6);
		} else
		textView=(TextView)convertView;
				
		textView.setText(listGroups.get(groupPosition).name);
		return textView;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {				
		return true;
	}
	
	@Override
	public boolean hasStableIds() {		
		return true;
	}
	
	public class ListAdapter extends BaseAdapter
	{
		public Vector<ContactData> listContact;
		
		private LayoutInflater inflater;
		
		public ListAdapter(Context context)
		{
			listContact=new Vector<ContactData>();
			inflater=LayoutInflater.from(context);
		}
		
		/**
		 * In weight order the new contact goes in before the first one whose weight is equal or
		 * greater, so it leads among equal weights: adding weight 10 to [0, 10, 20] places it at
		 * index 1.
		 */
		public void addContact(final ContactData contact)
		{						
			if (listContact.size()>0)
			{	
				if (Settings.SORT_MODE!=Settings.SORT_BY_NAME)
				{
					for (int i = 0; i < listContact.size(); i++) {
						if (contact.weight<=listContact.get(i).weight)
						{
							listContact.insertElementAt(contact, i);
							return;
						}			
					}
					listContact.add(contact);
				} else
				{	
					listContact.add(contact);
					// Sorting by name still groups by weight first, then orders each weight band
					// by name.
					Collections.sort(listContact, new Comparator<ContactData>() {
						@Override
						public int compare(ContactData object1, ContactData object2) {
							return (object1.weight.compareTo(object2.weight)==0)?(object1.name.compareTo(object2.name)==0)?0:object1.name.compareTo(object2.name):object1.weight.compareTo(object2.weight);
						}
					});
				}
			} else
				listContact.add(contact);
			this.notifyDataSetChanged();
		}
		
		public ContactData getContact(int index)
		{
			// An index past the end gives null rather than throwing; a negative index still
			// throws.
			return (index<listContact.size())?listContact.get(index):null;
		}
		
		public void removeContact(int index)
		{
			listContact.remove(index);
			this.notifyDataSetChanged();
		}
		
		public void changePos(int pos, int weight)
		{
			// A vector of one or no contacts needs no reordering.
			if (listContact.size()>1)
			{
				if (Settings.SORT_MODE!=Settings.SORT_BY_NAME)
				{
					// The contact is taken out and put back in by the same rule addContact uses,
					// so after an update it leads among its equal weights.
					ContactData c=listContact.remove(pos);
					for (int i = 0; i < listContact.size(); i++) {					
						if (c.weight<=listContact.get(i).weight)
						{
							listContact.insertElementAt(c, i);
							return;
						}			
					}
					listContact.add(c);	
				} else
				{
					Collections.sort(listContact, new Comparator<ContactData>() {
						@Override
						public int compare(ContactData object1, ContactData object2) {
							return (object1.weight.compareTo(object2.weight)==0)?(object1.name.compareTo(object2.name)==0)?0:object1.name.compareTo(object2.name):object1.weight.compareTo(object2.weight);
						}
					});
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return listContact.size();
		}

		@Override
		public final Object getItem(int position) {
			return listContact.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Gives the contact id, which is passed on as the id in click callbacks.
			return listContact.get(position).id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContactHolder holder;
			
			if (convertView==null)
			{				
				//Определяем режим отображения контактов
				holder=new ContactHolder();
				// The layout is chosen by display mode only when a view is inflated, so a recycled
				// view assumes the mode has not changed since.
				switch (Settings.DISPLAY_MODE_CONTACTS) {
				case Settings.LIST_TILE:
					convertView=inflater.inflate(R.layout.contact_tile, null);
					break;
				case Settings.LIST_COLUMN:
					convertView=inflater.inflate(R.layout.contact_mini, null);
					break;
				}					

				holder.tvName=(TextView)convertView.findViewById(R.id.tvName);
				// The compact column layout gets no avatar or status text, so these holder fields
				// stay null in that mode and are only used when not in column mode.
				if (Settings.DISPLAY_MODE_CONTACTS!=Settings.LIST_COLUMN)
					holder.imgAvatar=(ImageView)convertView.findViewById(R.id.imgAvatar);
				holder.imgStatus=(ImageView)convertView.findViewById(R.id.imgStatus);
				holder.imgAdvStatus=(ImageView)convertView.findViewById(R.id.imgAdvStatus);
				if (Settings.DISPLAY_MODE_CONTACTS!=Settings.LIST_COLUMN)
					holder.tvAdvStatus=(TextView)convertView.findViewById(R.id.tvAdvTextStatus);
									
				// The holder rides on the view as its tag, so recycled views skip the findViewById
				// lookups.
				convertView.setTag(holder);
			} else
				holder=(ContactHolder)convertView.getTag();
			
			ContactData data=listContact.get(position);
			
			holder.tvName.setText(data.name);
			holder.tvName.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
			holder.tvName.setTextSize(Settings.FONT_SIZE_NAME);
			
			holder.imgStatus.setImageDrawable(Utils.getImageStatus(data));
			holder.imgAdvStatus.setImageDrawable(Utils.getImageAdvStatus(data));
			
			if (Settings.DISPLAY_MODE_CONTACTS!=Settings.LIST_COLUMN)
			{
				holder.imgAvatar.setImageDrawable(data.avatar);
				holder.imgAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			
			if (Settings.DISPLAY_MODE_CONTACTS!=Settings.LIST_COLUMN)
			{
				holder.tvAdvStatus.setText(Utils.getTextStatus(context, data));
				holder.tvAdvStatus.setTextColor(ColorScheme.COLOR_STATUS_CONTACT);
				holder.tvAdvStatus.setTextSize(Settings.FONT_SIZE_STATUS);
			}
						
			// Weight 20 gets the offline color, except in mini mode. Weight 0 gets the message
			// color in every mode. Any other weight gets the online color, except in mini mode,
			// where it gets no background.
			if (data.weight==20 && Settings.DISPLAY_MODE_CONTACTS!=Settings.LIST_COLUMN) convertView.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_OFFLINE); else
			if (data.weight==0) convertView.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_MESSAGE);
				else
					if (Settings.DISPLAY_MODE_CONTACTS!=Settings.LIST_COLUMN) convertView.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_ONLINE);
					else convertView.setBackgroundDrawable(null);
			
			// Sized from the static tile fields that the latest getChildView set.
			AbsListView.LayoutParams lp=new AbsListView.LayoutParams(WIDTH_TILE_CONTACT, HEIGHT_TILE_CONTACT);			
			convertView.setLayoutParams(lp);
						
			return convertView;
		}
	}
	
	/**
	 * Holds the child views of one tile so they are looked up only once per inflated view.
	 */
	static class ContactHolder {
		public ImageView imgVisibility;
		public ImageView imgAvatar;
		public ImageView imgStatus;
		public ImageView imgAdvStatus;
		public TextView tvName;
		public TextView tvAdvStatus;
	}
}
