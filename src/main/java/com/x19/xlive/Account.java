/*
 * Holds the user's messaging accounts as a list of protocol services, together with a shared
 * contact list, a chat roster and one combined status. The constructor loads the services from the
 * database and gives each one the shared listener vector and the contact list. createIMService and
 * deleteIMService keep the in-memory list, the database rows and the current-service selection in
 * step. Status changes go through updateStateMessenger, which refreshes the notification icon. A
 * separate list holds, without duplicates, the ids of contacts that have unread messages.
 */
package com.x19.xlive;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.DBHelpers.DBServicesHelper;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.gtalk.GTalkService;
import com.x19.xlive.messenger.services.icq.ICQService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.services.odnoklassniki.OKService;
import com.x19.xlive.messenger.services.vk.VKService;
import com.x19.xlive.messenger.services.xmpp.XMPPConfig;
import com.x19.xlive.messenger.services.xmpp.XMPPService;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;

import java.util.Vector;

public class Account {

		private static final String TAG = "Account";
		/**
		 * Services in load-then-creation order. Position lookups (getServiceAt, deleteIMServiceAt)
		 * and id lookups (getService, getServiceType) both scan this vector.
		 */
		Vector<IMService> services;
		/**
		 * Last state passed to updateStateMessenger; the constructor sets it to STATUS.
		 */
		Utils.MessengerState state;
		/**
		 * Opened and closed around each database call rather than held open between calls.
		 */
		DBServicesHelper dbHelper;
		ContactList contactList;		
		ChatRoster chatRoster;
		
		/**
		 * STATUS_OFFLINE is the value disconnect() sets and isAllDisconnect() compares each service
		 * against.
		 */
		private int status = Utils.STATUS_OFFLINE; // текущий статус
		private int privateStatus = Utils.VISIBLE_EXCEPT_INVIS_LIST; // тип статуса
		
		private int advStatus = Utils.CONTACT_X_NONE;   // расширенный статус
		private String textStatus = ""; // текстовый статус
		
		/**
		 * Contact ids with unread messages, kept unique by addIdContactOfMsg and held in insertion
		 * order, so position 0 is the oldest id still listed.
		 */
		Vector<Integer> listNotReadedMessage = new Vector<Integer>();
		
		/**
		 * Set together with curService by setCurService. It stays 0 when no service was loaded and
		 * none has been created yet.
		 */
		int curIdService = 0; //текущий сервис, т.е. сервис с которым мы работаем в текущим момент
		IMService curService;
		private Context context;
		
		/**
		 * This same vector instance is passed to every service, whether loaded or created, so add
		 * and remove here act on the one collection they were all given.
		 */
		private volatile Vector<UpdateListener> updateListener;
		
		public Account(Context context)
		{
			this.context = context;
			
			updateListener = new Vector<UpdateListener>();
			dbHelper = new DBServicesHelper(context, "Services");
			dbHelper.open();					
			
			// Must exist before the loop below, which hands it to each loaded service.
			contactList = new ContactList(context);

			services = dbHelper.fetchAllServices();				
			
			for(int i=0; i < services.size(); i++)
			{
				services.get(i).setUpdateListener(updateListener);												
				services.get(i).setContactList(contactList);
			}
			dbHelper.close();								
			
			chatRoster = ChatRoster.Get();
			chatRoster.fillFromDatabase(context, contactList);
			
			state = Utils.MessengerState.STATUS;

			// With no stored services, curService stays null and curIdService stays 0.
			if(getNumIMServices()>0)
			{
				curIdService = services.get(0).getId();
				curService = services.get(0);
			}
				
		}						
		
		public void addUpdateListener(UpdateListener listener)
		{			
			updateListener.add(listener);
		}
		
		public boolean removeUpdateListener(UpdateListener listener)
		{
			return updateListener.remove(listener);
		}
		
		/**
		 * Returns the live vector, not a copy, so a caller that changes it changes the collection
		 * every service was given.
		 */
		public Vector<UpdateListener> getUpdateListener()
		{
			return updateListener;
		}

		/**
		 * Builds a service for the protocol constant, wires it the same way as loaded services,
		 * stores it and makes it current. server, domain, port and sasl are used only for XMPP;
		 * the other protocols take name, uin and password plus the default avatar.
		 */
		public IMService createIMService(int typeProtocol, String name, String uin, String password, String server, String domain, int port, boolean sasl)
		{				
			IMService service = null;
			// типы протоколов: 0 - ICQ, 1 - XMPP, 2 - VK, 5 - GTalk, 6 - MRIM, 7 - Одноклассники
			switch(typeProtocol)
			{
				case Utils.ICQ_SERVICE : 
					service = new ICQService(context, name, uin, password, Resource.DRAWABLE_NOT_AVATAR); 
					break;
				case Utils.XMPP_SERVICE : 
					XMPPConfig xmppConfig = new XMPPConfig(server, domain, port, sasl);
					
					service = new XMPPService(context, xmppConfig, name, uin, password, Resource.DRAWABLE_NOT_AVATAR); 
					break;
				case Utils.GTALK_SERVICE : 
					service = new GTalkService(context, name, uin, password, Resource.DRAWABLE_NOT_AVATAR);
					
					break;
				case Utils.MRIM_SERVICE :					
					service = new MrimService(context, name, uin, password, Resource.DRAWABLE_NOT_AVATAR); 
					break;
				case Utils.VK_SERVICE : service = new VKService(context, name, uin, password, Resource.DRAWABLE_NOT_AVATAR); 
					break;
				case Utils.ODNOKLASSNIKI_SERVICE : service = new OKService(context, name, uin, password, Resource.DRAWABLE_NOT_AVATAR); 
					break;
				default : 
					Log.d("Protocol not added");
					break;
			}
			
			// For an unknown protocol, nothing is added to the list or the database.
			if(service==null)
				return null;
			
			service.setUpdateListener(updateListener);				
			service.setContactList(contactList);
			
			services.add(service);
			
			// The database write happens before setCurService reads service.getId().
			dbHelper.open();			
			dbHelper.addService(service);
			dbHelper.close();			
			
			setCurService(service.getId());
			
			return service;
		}	
		
		/**
		 * Closes the service's chats, drops its contacts and groups, disconnects it, removes it
		 * from the list and deletes its row. If it was the current service, the first remaining
		 * service becomes current.
		 */
		public void deleteIMService(int idService)
		{
			chatRoster.closeChatsByIdService(idService);
			
			for(int i = 0; i < getNumIMServices(); i++)
			{
				if(idService == services.get(i).getId())
				{
					contactList.deleteContactsByIdService(idService);
					contactList.deleteGroupsByIdService(idService);
					services.get(i).setDisconnect();
					services.remove(i);
				}					
			}
			
			dbHelper.open();	
			dbHelper.deleteService(idService);
			dbHelper.close();			
			
			// Example: services with ids 3 and 7, and 3 is current. Deleting 3 makes 7 current;
			// deleting the only service sets curService to null.
			if(curIdService == idService)
			{
				if(getNumIMServices()>0)
					setCurService(services.get(0).getId());
				else
					curService = null;
			}
		}
		
		/**
		 * Empties memory only: database rows are not touched, and unlike exit() the services are
		 * not disconnected first.
		 */
		public void clearIMServices()
		{
			services.clear();			
			contactList.clear();
		}
		
		public ContactList getContactList()
		{
			return contactList;
		}
		
		/**
		 * Removes by list position only; the database, the contacts and the current-service fields
		 * are left as they are.
		 */
		public void deleteIMServiceAt(int position)	{
			services.remove(position);
		}
		
		/**
		 * Disconnects every service before clearing the lists and closing the notification icon.
		 * The stored service rows are not touched.
		 */
		public void exit()
		{
			for(int i = 0; i < getNumIMServices(); i++)
			{
				IMService service = getServiceAt(i);
				service.setDisconnect();
			}
			
			services.clear();
			contactList.clear();			
			
			Utils.closeNotifyIcon(context);		
		}
		
		public Utils.MessengerState getState()
		{
			return state;
		}
		
		/**
		 * ERROR and MESSAGE show the given text with their own icon. Any other state ignores
		 * message and shows the account status string if the status-icon setting is on; otherwise
		 * it closes the icon.
		 */
		public void updateStateMessenger(Utils.MessengerState state, String message)
		{
			this.state = state;
			
			if(state == Utils.MessengerState.ERROR)
				Utils.showNotifyIconText(context, R.drawable.error, message);
			else if(state == Utils.MessengerState.MESSAGE)				
				Utils.showNotifyIconText(context, R.drawable.xlive_msg, message);
			else
			{
				if(Settings.IS_STATUS_ICON_ON)						
					Utils.showNotifyIconText(context, R.drawable.xl_1, ResourceManager.getStringUserStatus(context, Utils.XLIVE_SERVICE, getStatus()));
				else
					Utils.closeNotifyIcon(context);		
			}			
		}		
				
		/**
		 * AccountActivity calls this with a null userName and a null avatar when only the password
		 * changes.
		 */
		public void updateIMService(int idService, String userName, String password, byte [] avatar)
		{		
			dbHelper.open();
			dbHelper.updateService(idService, userName, password, avatar);
			dbHelper.close();	
		}
		
		public void updateAgeAndGender(int idService, int age, int gender)
		{
			dbHelper.open();
			dbHelper.updateAgeAndGender(idService, age, gender);
			dbHelper.close();
		}
		
		public IMService getCurService()
		{
			return curService;
		}
		
		public int getCurIdService()
		{
			return curIdService;
		}

		/**
		 * If idService matches no service, curService becomes null but curIdService still takes
		 * the given id.
		 */
		public IMService setCurService(int idService)
		{
			curIdService = idService;
			
			curService = getService(idService);
							
			return curService;
		}
		
		public IMService getServiceAt(int position)
		{			
			return services.get(position);
		}
		
		/**
		 * Linear scan by id that returns null when the id is absent. setAvatar, getAvatar and
		 * getName call methods on the result directly, so they need an existing id.
		 */
		public IMService getService(int idService)
		{			
			for(int i = 0; i < getNumIMServices(); i++)
			{
				if(getServiceAt(i).getId() == idService)
				{
					return services.get(i);
				}					
			}
			
			return null;
		}
		
		/**
		 * Returns -1 for an id that is not in the list.
		 */
		public int getServiceType(int idService)
		{
			for(int i = 0; i < getNumIMServices(); i++)
			{
				if(getServiceAt(i).getId() == idService)
				{
					return services.get(i).getType();
				}					
			}
			
			return -1;		
		}
		
		public int getNumIMServices()
		{
			return services.size();			
		}
		
		public void setAvatar(int idService, Drawable avatar_user)
		{		
			getService(idService).setAvatar(avatar_user);
		}
		
		public Drawable getAvatar(int idService)
		{			
			return getService(idService).getAvatar();
		}
		
		public String getName(int idService)
		{
			return getService(idService).getUserName();
		}
				
		/**
		 * Stores the account-wide status and refreshes the notification icon through
		 * updateStateMessenger with state STATUS.
		 */
		public void setStatus(int status, int advStatus, String textStatus)		
		{						
			this.status = status;
			this.advStatus = advStatus;							
			this.textStatus = textStatus;						
			
			updateStateMessenger(Utils.MessengerState.STATUS, "");
		}
		
		/**
		 * The check runs before this service is disconnected. Status resets to STATUS_OFFLINE only if
		 * every service already reported STATUS_OFFLINE.
		 */
		public void disconnect(int idService)
		{
			if(isAllDisconnect())
				status = Utils.STATUS_OFFLINE;
				
			for(int i = 0; i < getNumIMServices(); i++)
			{
				if(getServiceAt(i).getId() == idService)
					getServiceAt(i).setDisconnect();
			}
			
			contactList.setOfflineForContacts(idService);
		}	
		
		/**
		 * Also returns true when the service list is empty.
		 */
		public boolean isAllDisconnect()
		{
			boolean is = true;
			
			for(IMService service : services)
			{
				if(service.getStatus() != Utils.STATUS_OFFLINE)
					is = false;
			}
			return is;
		}
		
		/**
		 * Unlike disconnect(int), this sets the status to offline unconditionally, marks every
		 * contact offline and refreshes the notification.
		 */
		public void disconnect()		
		{
			status = Utils.STATUS_OFFLINE;
			
			for(int i = 0; i < getNumIMServices(); i++)
			{
				getServiceAt(i).setDisconnect();
			}			
			contactList.setOfflineForContacts();
			
			updateStateMessenger(Utils.MessengerState.STATUS, "");
		}	
		
		public int getStatus()
		{
			return status;
		}
		
		public void setPrivateStatus(int st)
		{
			privateStatus = st;
		}
		
		public int getPrivateStatus()
		{
			return privateStatus;
		}
		
		public String getAdvTextStatus()
		{
			return textStatus;
		}
		
		public int getAdvStatus()
		{
			return advStatus;
		}
		
		/**
		 * A linear search keeps ids unique, so adding the same id twice leaves a single entry.
		 */
		public void addIdContactOfMsg(int id)
		{		
			boolean isFind = false;
			for(int i = 0; i < listNotReadedMessage.size(); i++)
			{
				if(listNotReadedMessage.get(i) == id)
				{
					isFind = true;
					break;
				}
			}
			if(!isFind)	
				listNotReadedMessage.add(id);			
		}
		
		/**
		 * Removes the first match, which is the only one because addIdContactOfMsg forbids
		 * duplicates. An absent id is ignored.
		 */
		public void deleteIdFromListNotReadedMsg(int id)
		{
			for(int i = 0; i < listNotReadedMessage.size(); i++)
			{
				if(listNotReadedMessage.get(i) == id)
				{
					listNotReadedMessage.remove(i);
					break;
				}
			}
		}
		
		/**
		 * idx is a position in insertion order, from 0 to getNumNotReadedMsg()-1. Outside that
		 * range, Vector.get throws ArrayIndexOutOfBoundsException.
		 */
		public int getIdContactOfNotReadedMsg(int idx)
		{
			return listNotReadedMessage.get(idx);
		}
		
		public int getNumNotReadedMsg()
		{
			return listNotReadedMessage.size();
		}				
}
