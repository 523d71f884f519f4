/*
 * Drives a swipeable pager whose page 0 is the list of open chats and whose pages 1 to N each show
 * the contact list of one of the account's IM services, so page p maps to the service at index
 * p-1. The constructor builds the chat list once and registers itself with the pager, which then
 * asks instantiateItem for pages; contact pages are built anew each time. Each page is an
 * ExpandableListView whose view id is its service id (0 for chats), and the update methods find a
 * page's adapter through that id. Contacts and groups come from the account's shared ContactList,
 * and the collapse and expand listeners keep each group's isCollapse flag there in step with the
 * list.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.x19.xlive.Account;
import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.gui.ContactsPagerView;
import com.x19.xlive.gui.PagerAdapter;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;

/**
 * Класс для показа списков контактов для каждой сессии + список открытых чатов
 */
public class ContactsPagerAdapter extends PagerAdapter implements ContactsPagerView.OnPageChangeListener{
	
	//Variable for open chat
	protected static final int CHAT_SERVICE_ID = 0;
	private int fakeCount = 0;
	//Списки видов для каждой вкладки
	ContactsPagerView viewPager;//вся вкладка
	
	/**
	 * Created once by createOpenChatView and reused: instantiateItem adds this same view for page
	 * 0 each time instead of building a new one.
	 */
	ExpandableListView chatsListView; //список открытых чатов
	IContactsAdapter chatsAdapter; //список открытых чатов
	
	/**
	 * аккаунт, списки контактов которого рассматриваються
	 */
	Account account;
	/**
	 * список всех контактов и групп
	 */
	ContactList contactList;
	/**
	 * отображение для выбора контакта
	 */
	IContactsAdapter.OnClickListener onClickListener;
	/**
	 * когда изменяеться страница, а именно меняеться список контактов
	 *
	 */
	public interface OnChangePageListener {
		
		public boolean onChange(int idService);
		
	}
	/**
	 * Told the service id of the page that becomes selected; while it is null, page changes are
	 * not reported.
	 */
	OnChangePageListener onChangePageListener;
	
	public void setOnChangePageListener(OnChangePageListener onChangePageListener) {
		this.onChangePageListener = onChangePageListener;
	}

	/**
	 * Конструктор
	 * @param viewPager - вкладка со списками
	 * @param account - аккаунт, списки контактов которого рассматриваються
	 * @param onClickListener - отображение для выбора контакта
	 */
	public ContactsPagerAdapter(Context context, WindowManager window, ContactsPagerView viewPager, Account account, IContactsAdapter.OnClickListener onClickListener) {
		// Context, window and click listener must be set before createOpenChatView, which reads
		// all three; the pager gets this adapter only after the chat list exists, since page 0
		// hands out that view.
		this.context = context;
		this.window = window;
		this.account = account;
		this.onClickListener = onClickListener;
		this.fakeCount = account.getNumIMServices() + 2;
		contactList = account.getContactList();
		chatRoster = ChatRoster.Get();
		
		createOpenChatView();
		
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}
	
	Context context;
	WindowManager window;
	
	ChatRoster chatRoster;
	
	/**
	 * Создать вид - Список открытых чатов
	 */
	public void createOpenChatView() {
		this.chatsListView = new ExpandableListView(context);
		
		this.chatsListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
				AbsListView.LayoutParams.FILL_PARENT));
		this.chatsListView.setCacheColorHint(0);
		
		// Standard and compact display modes use the simple chat adapter; any other mode uses
		// ChatAdapter, which also receives the default display.
		if ( (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART) || (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COMPACT) ) {
			this.chatsAdapter = new StandartChatAdapter(context, CHAT_SERVICE_ID);
		} else { 
			this.chatsAdapter = new ChatAdapter(context, CHAT_SERVICE_ID, window.getDefaultDisplay());
		}
		
		this.chatsAdapter.setOnClickListener(onClickListener);
		this.chatsListView.setAdapter(chatsAdapter);
		
		this.chatsListView.setChildDivider(this.context.getResources().getDrawable(R.color.transparent));
		// Id 0 is CHAT_SERVICE_ID, the id that tells the chats page apart from service pages in
		// lookups by id.
		this.chatsListView.setId(CHAT_SERVICE_ID);
		
	}
	
	/**
	 * Создать вид списка отображения контактов
	 * @param service - аккаунт
	 * @return ListView
	 */
	public ExpandableListView createContactsView(IMService service) {
		ExpandableListView mListView = new ExpandableListView(context);
		
		mListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
				AbsListView.LayoutParams.FILL_PARENT));
		mListView.setCacheColorHint(0);
		
		IContactsAdapter adapter;
		// Same display-mode choice as for the chat list, but with contact adapters bound to this
		// service's id.
		if ( (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART) || (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COMPACT) ) {
			adapter = new StandartContactsAdapter(context, service.getId());
		} else { 
			adapter = new ContactListAdapter(context, service.getId(), window.getDefaultDisplay());
		}
		
		adapter.setOnClickListener(onClickListener);
		
		mListView.setAdapter(adapter);
		// A long press on a group header reports type 0 with the group's id, for the group menu.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The flat position of the pressed row is turned into a packed group/child
				// position; anything but a group header returns false, so the press is not
				// consumed. Example: a press on the third header gives groupPosition 2, and the
				// listener gets type 0, group 2, child -1 and that group's id.
				long packed = ((ExpandableListView) parent).getExpandableListPosition(position);
				if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) return false;
				int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
				return onClickListener.onLongClick(adapter.getIdService(), 0, groupPosition, -1, (int) adapter.getGroupId(groupPosition));
			}
		});
		mListView.setChildDivider(context.getResources().getDrawable(R.color.transparent));
		
		// The service id becomes the view id, which findExpandableListView and the no-argument
		// fillAdapterFromContactList use to tell pages apart.
		mListView.setId(service.getId());
		
		//*************************************************************************
		// Обработчики сворачивания и разворачивания групп
		initCollapseListener(mListView);
		
		return mListView;
	}
	
	//***************************************************************************
	@Override
	public int getCount() {
		// One page for open chats plus one per IM service; two services give three pages.
		return account.getNumIMServices()+1;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		
		ExpandableListView lView = null;
		// Page 0 reuses the single chats view and refills it from the roster; any other page gets
		// a newly built list for the service at position-1, filled before it is added to the
		// pager.
		if (position == 0) {
			lView = this.chatsListView;
			((ContactsPagerView) collection).addView(lView, 0);
			
			fillAdapterFromChatRoster(lView, chatsAdapter);
		} else {
			IMService service = account.getServiceAt(position-1);
			
			lView = createContactsView(service);
			fillAdapterFromContactList(service, lView, (IContactsAdapter) lView.getExpandableListAdapter());
			((ContactsPagerView) collection).addView(lView, 0);
		}
		
		return lView;
	}

	/**
	 * Removes the page's view from the pager; ExpandableListView is a ListView, so the cast holds
	 * for chat and contact pages alike.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ContactsPagerView) collection).removeView((ListView) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is matched by the view object itself, because instantiateItem returns the list it
		// added.
		return view == ((ExpandableListView) object);
	}
	

	@Override
	public void startUpdate(View container) {
		
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, so pages are rebuilt from the roster and contact list instead
		// of being restored.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
	}

	@Override
	public void onPageSelected(int position) {
		if (onChangePageListener != null) {
			// Position 0 reports CHAT_SERVICE_ID; position p reports the id of the service at
			// index p-1, the same mapping instantiateItem uses. The listener's return value is
			// ignored.
			if (position == 0) {
				onChangePageListener.onChange(CHAT_SERVICE_ID);
			} else {
				IMService service = account.getServiceAt(position-1);
				onChangePageListener.onChange(service.getId());
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	public void setCurPage(int idService) {
		// Inverse of onPageSelected, from service id back to page. Example: services with ids 5
		// and 7 at indexes 0 and 1 turn id 7 into page 2. An id matching no service leaves the
		// page unchanged, and the loop does not stop at a match, so with duplicate ids the last
		// one wins.
		if (idService == CHAT_SERVICE_ID) {
			viewPager.setCurrentItem(0);
		} else
			for (int i=0; i<account.getNumIMServices(); i++) {
				if ( account.getServiceAt(i).getId() == idService ) 
					viewPager.setCurrentItem(i+1);
			}
	}
	
	//************************************************************
	//
	// Method for Open chat view 
	//
	//
	//************************************************************
	
	public void fillAdapterFromChatRoster(ExpandableListView listView, IContactsAdapter adapter) {
		adapter.clear();
		
		// With no chats, an empty Today header is still added so the page shows a title, and the
		// method returns before anything is expanded.
		if (ChatRoster.Get().getNumChats() == 0) {
			adapter.addGroupView(ChatRoster.TIME_SPAN_TODAY, context.getString(Utils.getTitleFromTimeSpan(ChatRoster.TIME_SPAN_TODAY)));
			return;
		}
		
		// Headers are added only for time spans that hold chats, in the fixed order today,
		// yesterday, this week, this month, before; their ids are the time span values, under
		// which addChatView files each chat.
		if ( ChatRoster.Get().getNumChatsByTimeSpane(ChatRoster.TIME_SPAN_TODAY) > 0) {
			adapter.addGroupView(ChatRoster.TIME_SPAN_TODAY,  context.getString(Utils.getTitleFromTimeSpan(ChatRoster.TIME_SPAN_TODAY)));
		}
		if ( ChatRoster.Get().getNumChatsByTimeSpane(ChatRoster.TIME_SPAN_YESTERDAY) > 0) {
			adapter.addGroupView(ChatRoster.TIME_SPAN_YESTERDAY,  context.getString(Utils.getTitleFromTimeSpan(ChatRoster.TIME_SPAN_YESTERDAY)));
		}
		if ( ChatRoster.Get().getNumChatsByTimeSpane(ChatRoster.TIME_SPAN_THIS_WEEK) > 0) {
			adapter.addGroupView(ChatRoster.TIME_SPAN_THIS_WEEK,  context.getString(Utils.getTitleFromTimeSpan(ChatRoster.TIME_SPAN_THIS_WEEK)));
		}
		if ( ChatRoster.Get().getNumChatsByTimeSpane(ChatRoster.TIME_SPAN_THIS_MONTH) > 0) {
			adapter.addGroupView(ChatRoster.TIME_SPAN_THIS_MONTH,  context.getString(Utils.getTitleFromTimeSpan(ChatRoster.TIME_SPAN_THIS_MONTH)));
		}
		if ( ChatRoster.Get().getNumChatsByTimeSpane(ChatRoster.TIME_SPAN_BEFORE) > 0) {
			adapter.addGroupView(ChatRoster.TIME_SPAN_BEFORE,  context.getString(Utils.getTitleFromTimeSpan(ChatRoster.TIME_SPAN_BEFORE)));
		}
		
		for (int i=0; i<ChatRoster.Get().getNumChats(); i++) {
			ChatRoster.Chat chat = ChatRoster.Get().getChatAt(i);
			
			adapter.addChatView(chat.getTimeSpan(), chat);
		}
		
		// All groups are opened on each refill; the chats list has no collapse listeners, so no
		// stored collapsed state is consulted.
		for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		
	}
	
	//************************************************************
	//
	// Method for ContactList
	//
	//
	//************************************************************
	/**
	 * Добавить в адаптер используемого списка все контакты
	 */
	public void fillAdapterFromContactList() {
		
		//Проходиться по всем List 
		for (int i=0; i<this.viewPager.getChildCount(); i++) {
			// Each child of the pager is cast to ExpandableListView and refilled by its view id;
			// an id is refilled only if it resolves to an account service and to a list in the
			// pager.
			ExpandableListView listView = (ExpandableListView) this.viewPager.getChildAt(i);
			
			fillAdapterFromContactList(listView.getId());
		}
		
	}
	
	public void fillAdapterFromContactList(int idService) {
		
		// Does nothing when the id names no service or no list with that id is found in the pager.
		IMService service = account.getService(idService);
		
		if (service != null) {
			
			//Найти ListView
			ExpandableListView listView = viewPager.findExpandableListView(idService);
			
			if (listView != null) {
				IContactsAdapter adapter = (IContactsAdapter) listView.getExpandableListAdapter();
				
				fillAdapterFromContactList(service, listView, adapter);
			}
		}
	}
	
	
	/**
	 * Заполнить список из контакт листа
	 * @param service - сессия
	 * @param listView - используемый list
	 * @param adapter - используемы адаптер
	 */
	public void fillAdapterFromContactList(IMService service, ExpandableListView listView, IContactsAdapter adapter) {

			
		//заполнить отображение всем контактом с хештега
		if (contactList != null) {
			
			Log.d("fillAdapterFromContactList: " + service.getUin());
			
			if (Settings.IS_SHOW_GROUPS) {
				this.fillAdapterWithGroup(service, listView, adapter);
			} else {
				this.fillAdapterWithoutGroup(service, listView, adapter);
			}
		}
		
	}
	
	/**
	 * Добавить в список контакты сессии, без групп, все вместе
	 * @param service - сессия для которого отображаються
	 */
	public void fillAdapterWithoutGroup(IMService service, ExpandableListView listView, IContactsAdapter adapter) {
		
		//Заполнить в зависимоти от флага - Не отображать оффлайновх
		this.collapseGroups(listView);
		
		// Existing groups are collapsed before clearing; then a single header is added whose id is
		// the service id and whose title is its uin, and every matching contact is filed under
		// that id, since contact.getIdService() equals it after the filter.
		adapter.clear();
		adapter.addGroupView(service.getId(),service.getUin());
		
		for (int n=0; n<contactList.getNumContacts(); n++) {
			Contact contact = contactList.getContactAt(n);
			if (contact.getIdService() == service.getId()) {
				// Offline contacts are skipped unless showing offline contacts is enabled.
				if (!Settings.IS_SHOW_OFFLINE_CONTACTS) {
					if (contact.getStatus() != Utils.STATUS_OFFLINE) {
						adapter.addContactView(contact.getIdService(),contact);
					}
				} else {
					adapter.addContactView(contact.getIdService(),contact);
				}
				
			}
		}		
		
		// With groups hidden, expandGroup opens every group, so the single header ends up
		// expanded.
		this.expandGroup(listView);
	}

	/**
	 * Добавить в список контакты сессии, с группами
	 * @param service - сессия для которого отображаються
	 */
	public void fillAdapterWithGroup(IMService service, ExpandableListView listView, IContactsAdapter adapter) {
			
			adapter.clear();
		
			// Every group of this service gets a header first, empty ones included, so contacts
			// can then be placed under them by group id.
			for (int i=0; i<contactList.getNumGroups(); i++) {
				ContactList.Group group = contactList.getGroupAt(i);
				
				if (group.idService.intValue() == service.getId()) {
					adapter.addGroupView(group.id,group.name);
				}
			}
			
			for (int n=0; n<contactList.getNumContacts(); n++) {
				Contact contact = contactList.getContactAt(n);
				
				if (contact.getIdService() == service.getId()) {
					// The contact's group is found by service id and the contact's group value,
					// and the contact is filed under that group's id, or under 0, titled with the
					// contact's group value, when no such group is listed.
					ContactList.Group group = contactList.getGroup(service.getId(), contact.getGroup());
					int idGroup = group != null ? group.id : 0;
					// The fallback group 0 is created once, titled with the group value of the
					// first visible contact that has no listed group; later such contacts join it
					// whatever their group value. Example: contacts in unlisted groups A then B
					// both land under one header titled A. Offline contacts that would be hidden
					// never create it.
					if (group == null && !adapter.isGroupById(0) && (Settings.IS_SHOW_OFFLINE_CONTACTS || contact.getStatus() != Utils.STATUS_OFFLINE))
						adapter.addGroupView(0, contact.getGroup());
					
					if (!Settings.IS_SHOW_OFFLINE_CONTACTS) {
						if (contact.getStatus() != Utils.STATUS_OFFLINE) {
							adapter.addContactView(idGroup,contact);
						}
					} else {
						adapter.addContactView(idGroup,contact);
					}
					
				}
			}
			
			// Groups are then opened, except those whose ContactList entry is marked collapsed.
			this.expandGroup(listView);
	}
	
	/**
	 * Свернуть все закрытые группы
	 */
	public void collapseGroups(ExpandableListView listView) {
		
		for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
			try {
				//Передача группы
				if (contactList == null) {
					// Without a contact list the method stops at the first group and nothing is
					// collapsed.
					return;
				}
				int idGroup = (int)listView.getExpandableListAdapter().getGroupId(i);
				// With groups shown, only groups marked collapsed in the contact list are closed;
				// with groups hidden, every group is closed. A group id the contact list does not
				// know raises XException, which is logged, and the loop goes on.
				if ( (Settings.IS_SHOW_GROUPS && contactList.getGroup(idGroup).isCollapse)
						|| (!Settings.IS_SHOW_GROUPS) ) {

					listView.collapseGroup(i);
				}
			} catch (XException e) {
				Log.e("group not find");
			} 
		}
	}
	
	/**
	 * Развернуть все не свернутые группы
	 */

	public void expandGroup(ExpandableListView listView) {
		
		for (int i=0; i<listView.getExpandableListAdapter().getGroupCount(); i++) {
			try {
				//Передача группы
				if (contactList == null) {
					return;
				}
				int idGroup = (int)listView.getExpandableListAdapter().getGroupId(i);

				// Mirror of collapseGroups: with groups hidden every group opens; otherwise only
				// groups not marked collapsed, with unknown ids logged and skipped.
				if (!Settings.IS_SHOW_GROUPS) {
					listView.expandGroup(i);
				} else if (Settings.IS_SHOW_GROUPS && !contactList.getGroup(idGroup).isCollapse) {
					listView.expandGroup(i);
				}
			} catch (XException e) {
				Log.e("group not find");
			}
		}
	}
	
	/**
	 * Получить адаптер из указаной сессии
	 * @param idService - сессия указаного адаптера
	 * @return адаптер или null
	 */
	private IContactsAdapter getAdapter(int idService) {
		// Adapter of the list whose view id is idService, or null when no such list is found;
		// every per-service method below then does nothing, or returns null or false.
		ExpandableListView listView = viewPager.findExpandableListView(idService);
		
		if (listView != null) {
			return (IContactsAdapter) listView.getExpandableListAdapter();
		} else {
			return null;
		}
	}
	
	public IContactsAdapter.ContactData getContactData(int idService, int idContact) {
		IContactsAdapter adapter = getAdapter(idService);
		
		if (adapter != null) {
			return adapter.getContactData(idContact);
		}
		
		return null;
	}
	
	/**
	 * Функция добавление Изображения контакта с обновлением ListView
	 * @param idService - сессия к которой принадлежит контакт
	 * @param idGroup - группа к которой принадлежит контакт
	 * @param contact - контакт
	 */
	public void addContactView(int idService, int idGroup, Contact contact) {
		IContactsAdapter adapter = getAdapter(idService);
		if (adapter != null) {
			adapter.addContactView(idGroup, contact);
		}
	}
	
	/**
	 * Изменить данные у контакта
	 * @param idService - сессия, в которой находиться контакт
	 * @param contact - указатель на контакт
	 */
	public void updateContact(int idService, Contact contact) {
		IContactsAdapter adapter = getAdapter(idService);
		if (adapter != null) {
			adapter.updateContact(contact);
		}
		// The contact is also refreshed in the chats list, so the change reaches the chats page as
		// well.
		if (chatsAdapter != null) {
			chatsAdapter.updateContact(contact);
		}
	}
	
	/**
	 * Удалить изображение с ListView
	 * @param idService - сессия
	 * @param idContact - идентифтикатор контакта
	 */
	public void deleteContactView(int idService, int idContact) {
		IContactsAdapter adapter = getAdapter(idService);

		if (adapter != null) {
			adapter.removeContactView(idContact);
		}
	}
	
	public void addGroupView(int idService, int idGroup, String name) {
		IContactsAdapter adapter = getAdapter(idService);

		if (adapter != null) {
			adapter.addGroupView(idGroup, name);
		}
	}
	
	public void renameGroupView(int idService, int idGroup, String name) {
		IContactsAdapter adapter = getAdapter(idService);

		if (adapter != null) {
			adapter.renameGroupView(idGroup, name);
		}
	}
	
	public void deleteGroupView(int idService, int idGroup) {
		IContactsAdapter adapter = getAdapter(idService);

		if (adapter != null) {
			adapter.removeGroupViewById(idGroup);
		}
	}
	
	public boolean isGroupView(int idService, int idGroup) {
		IContactsAdapter adapter = getAdapter(idService);

		if (adapter != null) {
			return adapter.isGroupById(idGroup);
		}
		
		return false;
	}
	
	//***********************************
	// Listener for collapse
	//***********************************
	public void initCollapseListener(final ExpandableListView listView) {
		// With groups hidden, the group click listener is removed and the expand indicator is
		// hidden.
		if (!Settings.IS_SHOW_GROUPS) {
			listView.setOnGroupClickListener(null);
			listView.setGroupIndicator(null);
		}
		
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				try {
					
					// A collapse is written to the group's isCollapse only while groups are shown;
					// a lookup that throws XException is ignored.
					if (Settings.IS_SHOW_GROUPS && contactList != null) {
						int idGroup = (int)listView.getExpandableListAdapter().getGroupId(groupPosition);
						ContactList.Group group = contactList.getGroup(idGroup);
						group.isCollapse = true;
					}
				} catch (XException e) {
				} 
				
			}
		});
		
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				
				try {
					
					// Expanding clears isCollapse whatever the show-groups setting; in the flat
					// layout the group id is the service id, and a lookup that throws XException
					// leaves everything unchanged.
					if (contactList != null) {
						int idGroup = (int)listView.getExpandableListAdapter().getGroupId(groupPosition);
						ContactList.Group group = contactList.getGroup(idGroup);
						group.isCollapse = false;
					}
					
				} catch (XException e) {
				} 
				
			}
		});
	}
	
	
}
