/*
 * Backs an expandable contact list: contacts sit in a vector of groups, each holding a vector of
 * ContactData ordered by weight, and the list view reads rows back by group and child position.
 * Callers add, update, rename and remove entries by contact or group id. Each of these walks
 * listGroups linearly, changes the vectors in place and then calls notifyDataSetChanged so the
 * view rebuilds. Rows are drawn in getChildView in a standard or compact layout chosen from
 * Settings.DISPLAY_MODE_CONTACTS at bind time. Clicks on a row go to onClickListener with
 * idService, the group and child position, and the contact id.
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

public class StandartContactsAdapter extends IContactsAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Display order of groups. Groups are appended in the order they are added, and each group's
	 * index here is the groupPosition the list view passes back.
	 */
	public Vector<Group> listGroups;
	
	private static final String TAG = "ListContactsAdapter";
	
	public StandartContactsAdapter(Context context, int idService){
		this.context = context;
		this.listGroups = new Vector<Group>();
		this.inflater = LayoutInflater.from(context);
		// Kept so both click callbacks can report which service's list the row belongs to.
		this.idService = idService;
	}
	
	@Override
	public void addContactView(int idGroup, Contact contact) {
		
		ContactData data = parseDataFromContact(contact);
		// Only the first group with a matching id receives the contact. If none matches, the
		// contact is added only when idGroup is Utils.NOT_IN_LIST, and that group is created on
		// demand; any other unknown id leaves the list unchanged.
		for(int i=0;i<listGroups.size();i++){
			if(listGroups.get(i).id==idGroup){
				listGroups.get(i).addContact(data);
				notifyDataSetChanged();
				return;
			}
		}
		if(idGroup==Utils.NOT_IN_LIST){
			addGroupView(Utils.NOT_IN_LIST,"Not in list");
			// getGroupById finds the group just created, because addGroupView appends it to
			// listGroups before returning.
			this.getGroupById(idGroup).addContact(data);
			
		}
		
		
	}
	
	@Override
	public void updateContact(Contact contact) {
		for(int i=0;i<listGroups.size();i++){
			for(int j=0;j<listGroups.get(i).listContact.size();j++){
				if(listGroups.get(i).listContact.get(j).id==contact.getId()){
					Group group = listGroups.get(i);
					ContactData data = group.listContact.get(j);
					// The existing ContactData is refilled in place rather than replaced, and
					// changePos then corrects its position because its weight may have changed.
					// Only the first entry with the contact's id is updated.
					parseDataFromContact(contact,data);
					group.changePos(j,data.weight);
					notifyDataSetChanged();
					return;
				}
			}
		}
		
	}
	
	
	public void updateContact(int group_pos, int child_pos, String name, int status, int advStatus, String textStatus, Drawable avatar, Utils.VisibleStatus visibleStatus, int weight){
		
	}
	
	@Override
	public void removeContactView(int id){
		for(int i=0;i<listGroups.size();i++){
			for(int j=0;j<listGroups.get(i).listContact.size();j++){
				if(listGroups.get(i).listContact.get(j).id==id){
					listGroups.get(i).listContact.remove(j);
					// A group left empty is dropped too. Removing the last contact of the third of
					// three groups leaves two groups, and any later group positions shift down by
					// one.
					if(listGroups.get(i).listContact.size()==0) listGroups.remove(i);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	@Override
	public ContactData getContactData(int id){
		for(int i=0;i<listGroups.size();i++){
			for(int j=0;j<listGroups.get(i).listContact.size();j++){
				if(listGroups.get(i).listContact.get(j).id==id){
					return listGroups.get(i).listContact.get(j);
				}
			}
		}
		// Null when no group holds the id, so callers must check the result.
		return null;
	}
	
	
	@Override
	public void removeGroupViewById(int id){
		for(int i=0;i<listGroups.size();i++){
			if(listGroups.get(i).id == id){
				listGroups.remove(i);
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	@Override
	public void addGroupView(int id, String group_name) {
		// No check is made for an existing id. Adding one id twice gives two groups, and the
		// id-based lookups then find only the first of them.
		Group g = new Group(id,group_name);
		listGroups.add(g);
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isGroupById(int id){
		for(int i=0;i<listGroups.size();i++){
			if(listGroups.get(i).id == id){
				return true;
			}
		}
		return false;
	}
	
	public void removeGroupView(int group_pos){
		listGroups.remove(group_pos);
		notifyDataSetChanged();
	}
	
	/**
	 * Position-based removal. Unlike removeContactView, this keeps the group even when it becomes
	 * empty.
	 */
	public void removeContact(int group_pos, int pos){
		listGroups.get(group_pos).listContact.remove(pos);
		notifyDataSetChanged();
	}

	@Override
	public void addChatView(int idGroup, ChatRoster.Chat chat) {
		
	}

	@Override
	public void renameGroupView(int idGroup, String newName) {
		// getGroupById returns null for an unknown id, so the group must already exist.
		this.getGroupById(idGroup).name = newName;
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		listGroups.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * One section of the list: an id and name with contacts kept in ascending weight order, which
	 * addContact and changePos both maintain.
	 */
	public class Group{
		
		private String name;
		public int id;
		public boolean isCollapse;
		
		public Vector<ContactData> listContact;
		
		public Group(int id, String name){
			
			this.isCollapse = true;
			
			this.listContact = new Vector<ContactData>();
			
			this.id = id;
			this.name = name;
		}
		

		// Sort mode 4000 orders by weight, then by name; other modes insert by weight only
		public void addContact(ContactData contact){
			if(listContact.size()>0){
				
				if(Settings.SORT_MODE!=Settings.SORT_BY_NAME){
					// The new contact goes before the first entry whose weight is equal or
					// greater, so the newest comes first among equal weights. For example,
					// inserting weight 3 into [1,3,5] gives [1,3(new),3,5].
					for(int i=0;i<listContact.size();i++){
						if(contact.weight<=listContact.get(i).weight){
							listContact.insertElementAt(contact, i);
							return;
						}
					}
					listContact.add(contact);
					
					
				}else{
					// The contact is appended and the whole list is sorted. Collections.sort is
					// stable, so entries equal in both weight and name keep their insertion order.
					listContact.add(contact);
					Collections.sort(listContact, new Comparator<ContactData>() {

						@Override
						public int compare(ContactData object1,
								ContactData object2) {
							// Weights are compared with compareTo, so weight is an object type;
							// the <= tests elsewhere unbox it.
							if(object1.weight.compareTo(object2.weight)==0){
								if(object1.name.compareTo(object2.name)==0)	return 0;
								else return object1.name.compareTo(object2.name);
							}
							else return object1.weight.compareTo(object2.weight);
						}
					
					});
				}
			}else{
				listContact.add(contact);
			}
		}
		
		
		public ContactData getContact(int pos){
			// Positions at or past the end give null instead of throwing.
			if(pos<listContact.size()) return listContact.get(pos);
			else return null;
		}
		
		public void changePos(int pos, int weght){
			if(listContact.size()>1){
				if(Settings.SORT_MODE!=Settings.SORT_BY_NAME){
					// The entry is removed and reinserted by the same rule as addContact, so an
					// updated contact with an equal weight moves ahead of its peers. A group with
					// one entry needs no move.
					ContactData contact = listContact.remove(pos);
					for(int i=0;i<listContact.size();i++){
						if(contact.weight<=listContact.get(i).weight){
							listContact.insertElementAt(contact, i);
							return;
						}
					}
					listContact.add(contact);
				}else{
					Collections.sort(listContact, new Comparator<ContactData>() {

						@Override
						public int compare(ContactData object1,
								ContactData object2) {
							if(object1.weight.compareTo(object2.weight)==0){
								if(object1.name.compareTo(object2.name)==0)	return 0;
								else return object1.name.compareTo(object2.name);
							}
							else return object1.weight.compareTo(object2.weight);
						}
					
					});
				}
			}
		}
		
	}
	
	/**
	 * Caches a row's child views so rebinding avoids findViewById. In the compact layout,
	 * tvAdvStatus and imgAvatar stay null, and the recycle check in getChildView relies on this.
	 */
	static class ContactHolder{
		ImageView imgAvatar;
		TextView tvName;
		TextView tvAdvStatus;
		ImageView imgStatus;
		ImageView imgAdvStatus;
		ImageView imgVisibility;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listGroups.get(groupPosition).getContact(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return listGroups.get(groupPosition).getContact(childPosition).id;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Guards the case with no groups; otherwise groupPosition must be a valid index.
		return (listGroups.size()==0)?0:listGroups.get(groupPosition).listContact.size();
	}

	public ContactData getContact(int groupPosition, int childPosition) {
		return listGroups.get(groupPosition).getContact(childPosition);
		
	}
			
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		ContactHolder holder;
		
		// The layout is picked when a row is created, or when a recycled row was made in the other
		// mode (only the full layout has the status text).
		if(convertView==null || (((ContactHolder) convertView.getTag()).tvAdvStatus!=null) != (Settings.DISPLAY_MODE_CONTACTS==Settings.LIST_STANDART)){
			holder = new ContactHolder();
			if(Settings.DISPLAY_MODE_CONTACTS==Settings.LIST_STANDART){
				convertView = inflater.inflate(R.layout.contact, null);
				
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvAdvStatus = (TextView) convertView.findViewById(R.id.tvAdvTextStatus);
				holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
				holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
				holder.imgAdvStatus = (ImageView) convertView.findViewById(R.id.imgAdvStatus);
				holder.imgVisibility = (ImageView) convertView.findViewById(R.id.imgIcon);
			}else if(Settings.DISPLAY_MODE_CONTACTS==Settings.LIST_COMPACT){
				convertView = inflater.inflate(R.layout.contact_compact, null);
				
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
				holder.imgAdvStatus = (ImageView) convertView.findViewById(R.id.imgAdvStatus);
				holder.imgVisibility = (ImageView) convertView.findViewById(R.id.imgIcon);
			}
			convertView.setTag(holder);
		}else holder = (ContactHolder) convertView.getTag();
		
		// Fetched on every bind because a recycled row may have shown a different contact.
		final ContactData data = getContact(groupPosition, childPosition);

		holder.tvName.setText(data.name);
		holder.tvName.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
		holder.tvName.setTextSize(Settings.FONT_SIZE_NAME);
		holder.imgStatus.setImageDrawable(Utils.getImageStatus(data));
		
		holder.imgAdvStatus.setImageDrawable(Utils.getImageAdvStatus(data));
		
		
		// Each branch sets both visibility and icon, because a recycled row may still carry the
		// previous contact's state.
		if(data.visibleStatus==Utils.VisibleStatus.CONTACT_NOT_IN_LIST){ 
			holder.imgVisibility.setVisibility(View.GONE);
		}else if(data.visibleStatus==Utils.VisibleStatus.CONTACT_IN_VISIBLE_LIST){
			holder.imgVisibility.setVisibility(View.VISIBLE);
			holder.imgVisibility.setImageResource(R.drawable.visible);
		}else if(data.visibleStatus==Utils.VisibleStatus.CONTACT_IN_INVISIBLE_LIST){
			holder.imgVisibility.setVisibility(View.VISIBLE);
			holder.imgVisibility.setImageResource(R.drawable.invise);
		}
		 // Status text and avatar exist only in the standard layout; in compact mode these holder
		 // fields are null.
		 if(Settings.DISPLAY_MODE_CONTACTS==Settings.LIST_STANDART){
			holder.tvAdvStatus.setText(Utils.getTextStatus(context, data));
			holder.tvAdvStatus.setTextColor(ColorScheme.COLOR_STATUS_CONTACT);
			holder.tvAdvStatus.setTextSize(Settings.FONT_SIZE_STATUS);
			holder.imgAvatar.setImageDrawable(data.avatar);
		
		}
		
		// Listeners are replaced on every bind so they capture the current positions and contact
		// id, not those of the row's earlier content.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 onClickListener.onClick(idService, groupPosition, childPosition, data.id);
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				onClickListener.onLongClick(idService, 1,groupPosition, childPosition, data.id);
				// Consumed, so the release does not also click the row.
				return true;
			}	
		});
		
		return convertView;
	}

	@Override
	public Group getGroup(int groupPosition) {
		return listGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return listGroups.size();
	}


	/**
	 * Linear scan that returns null when the id is absent. addContactView and renameGroupView use
	 * it.
	 */
	public Group getGroupById(int id){
		for(int i=0;i<listGroups.size();i++){
			if(listGroups.get(i).id == id){
				return listGroups.get(i);
			}
		}
		return null;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return listGroups.get(groupPosition).id;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		TextView tvName;
		
		// Styling is applied only when the TextView is created. A recycled header keeps its
		// earlier colours and font size, and only its text is refreshed, so later ColorScheme or
		// Settings changes reach only new headers.
		if(convertView==null){
			tvName = new TextView(context);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
			tvName.setLayoutParams(lp);
			tvName.setBackgroundColor(ColorScheme.BACKGROUND_GROUP);
			tvName.setTextColor(ColorScheme.COLOR_GROUP_NAME);
			tvName.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
			tvName.setTextSize(Settings.FONT_SIZE_GROUP);
			// setPadding takes pixels, so this gap does not scale with screen density.
			tvName.setPadding(0, 6, 0, 6);
		}else{
			tvName = (TextView)convertView;
		}
		
		tvName.setText(listGroups.get(groupPosition).name);
		
		return tvName;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the group and contact ids returned by getGroupId and getChildId, and they follow
		// their entries when positions shift.
		return true;
	}

}
