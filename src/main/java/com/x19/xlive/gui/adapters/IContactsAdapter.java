/*
 * Base for the expandable list adapters used by the contacts pager: it holds the service id a list
 * belongs to and the click listener it reports to, and declares the add, update, remove and group
 * operations ContactsPagerAdapter calls on each page. ContactData is the per-row snapshot of a
 * contact, built from a Contact by parseDataFromContact or refreshed in place by its second form.
 */
package com.x19.xlive.gui.adapters;

import android.graphics.drawable.Drawable;
import android.widget.BaseExpandableListAdapter;

import com.x19.xlive.Utils;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;

abstract public class IContactsAdapter extends BaseExpandableListAdapter{
	
	/**
	 * Read back by getIdService, which ContactsPagerAdapter passes to onLongClick; 0 is also the
	 * chats page id.
	 */
	int idService = 0;
	OnClickListener onClickListener;
	
	public interface OnClickListener {
		
		public boolean onClick(int idService, int groupPosition, int childPosition, int id);
		/**
		 * For a long press on a group header, ContactsPagerAdapter sends type 0, childPosition -1
		 * and the group's id.
		 */
		public boolean onLongClick(int idService, int type, int groupPosition, int childPosition, int id);
		
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	public int getIdService() {
		return idService;
	}
	
	public class ContactData {
		
		public int typeService;
		public int id;
		public String name;

		public int status;
		public int advStatus;
		public String textStatus;
		public Drawable avatar;

		public Utils.StatusMessage statusMessage;
		public Utils.Authorization auth;
		public Utils.VisibleStatus visibleStatus;
		
		/**
		 * Contact rows use weight with timeOpen 0, while chat rows use timeOpen with weight 0.
		 */
		public Integer weight;
		public Long timeOpen;
		
		/**
		 * The two constructors differ only in the last argument: an int picks this weight form, a
		 * long picks the timeOpen form.
		 */
		public ContactData(int typeService, int id, String name, int status, 
				int advStatus, String textStatus, Drawable avatar, Utils.StatusMessage statusMessage,
				Utils.Authorization auth, Utils.VisibleStatus visibleStatus, int weight) {
			
			this.typeService = typeService;
			this.id = id;
			this.name = name;
			this.status = status;
			this.advStatus = advStatus;
			this.textStatus = textStatus;
			this.avatar = avatar;
			
			this.auth = auth;
			this.statusMessage = statusMessage;
			
			this.visibleStatus = visibleStatus;
			
			this.weight = weight;
			this.timeOpen = 0L;
		}
		
		public ContactData(int typeService, int id, String name, int status, 
				int advStatus, String textStatus, Drawable avatar, Utils.StatusMessage statusMessage,
				Utils.Authorization auth, Utils.VisibleStatus visibleStatus, long timeOpen) {
			
			this.typeService = typeService;
			this.id = id;
			this.name = name;
			this.status = status;
			this.advStatus = advStatus;
			this.textStatus = textStatus;
			this.avatar = avatar;
			
			this.auth = auth;
			this.statusMessage = statusMessage;
			
			this.visibleStatus = visibleStatus;
			
			this.timeOpen = timeOpen;
			this.weight = 0;
		}
	}
	
	public ContactData parseDataFromContact(Contact contact) {
		// The row counts as unread only when the contact has a last message whose status is
		// NOT_READED; no last message counts as read.
		Utils.StatusMessage status = Utils.StatusMessage.READED;
		if ( (contact.getLastMessage() != null) ) {
			if (contact.getLastMessage().status == Utils.StatusMessage.NOT_READED)
				status = Utils.StatusMessage.NOT_READED;
		}

		return new ContactData(contact.getTypeService(), contact.getId(), contact.getName(), contact.getStatus(),
				contact.getAdvStatus(), contact.getAdvTxtStatus(), contact.getAvatar(), status,
				contact.getAuthorizationFlag(), contact.getVisibilityContact(), Utils.getWeight(contact.getStatus()) );
	}
	
	/**
	 * Refreshes an existing ContactData in place by the same rules; timeOpen is not touched, so a
	 * chat row keeps its open time.
	 */
	public void parseDataFromContact(Contact contact, ContactData cData) {
		Utils.StatusMessage status = Utils.StatusMessage.READED;
		if ( (contact.getLastMessage() != null) ) {
			if (contact.getLastMessage().status == Utils.StatusMessage.NOT_READED)
				status = Utils.StatusMessage.NOT_READED;
		}

		cData.typeService = contact.getTypeService();
		cData.id = contact.getId();
		cData.name = contact.getName();
		
		cData.status = contact.getStatus(); 
		cData.advStatus = contact.getAdvStatus();
		cData.textStatus = contact.getAdvTxtStatus();
		cData.avatar = contact.getAvatar();
		
		cData.statusMessage = status;
		cData.auth = contact.getAuthorizationFlag();
		cData.visibleStatus = contact.getVisibilityContact();
		
		cData.weight = Utils.getWeight(contact.getStatus());
	}
	
	/**
	 * Row data for a contact id; ContactsPagerAdapter passes the result on unchanged, null
	 * included.
	 */
	abstract public ContactData getContactData(int idContact);
	/**
	 * Функция добавление Изображения контакта с обновлением ListView
	 * @param idGroup - группа к которой принадлежит контакт
	 * @param contact - контакт
	 */
	abstract public void addContactView(int idGroup, Contact contact);

	/**
	 * Изменить данные у контакта
	 * @param contact - указатель на контакт
	 */
	abstract public void updateContact(Contact contact);

	/**
	 * Удалить изображение с ListView
	 * @param idContact - идентифтикатор контакта
	 */
	abstract public void removeContactView(int idContact); 

	/**
	 * Очиска списка
	 */
	abstract public void clear();
	
	/**
	 * Добавить группу
	 * @param idGroup - идентифткатор группы
	 * @param name - название группы
	 */
	abstract public void addGroupView(int idGroup, String name);
	
	abstract public boolean isGroupById(int idGroup);
	
	abstract public void removeGroupViewById(int idGroup);
	abstract public void renameGroupView(int idGroup, String name);
	abstract public void addChatView(int idGroup, ChatRoster.Chat chat);
	
	
}
