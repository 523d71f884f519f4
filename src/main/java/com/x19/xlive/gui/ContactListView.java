/*
 * Hosts, inside a ViewFlipper, one swipeable ExpandableListView per messaging service plus a list
 * of open chats kept at index 0. createOpenChatAdapter and addService build each list with an
 * adapter chosen by Settings.DISPLAY_MODE_CONTACTS. They keep the lists, the adapters and the
 * flipper children in matching index order. Group and contact edits are routed by service id to
 * the matching adapter. Horizontal swipes in onTouchEvent move between the chat list and the
 * service lists through RingList's cursor and report the new service id to the
 * OnChangeAdapterListener, while the collapse listeners mirror each group's expanded state into
 * the ContactList so collapseGroups and expandGroup can restore it.
 */
package com.x19.xlive.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.XException;
import com.x19.xlive.gui.adapters.ChatAdapter;
import com.x19.xlive.gui.adapters.ContactListAdapter;
import com.x19.xlive.gui.adapters.IContactsAdapter;
import com.x19.xlive.gui.adapters.StandartChatAdapter;
import com.x19.xlive.gui.adapters.StandartContactsAdapter;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;

import java.util.LinkedList;

public class ContactListView extends ViewFlipper {

  /**
   * Receives the service id of the adapter shown after a swipe; onTouchEvent ignores the returned
   * boolean.
   */
  public interface OnChangeAdapterListener {
    public boolean onChange(int idService);
  }

  /**
   * LinkedList with a cursor cur that holds the index of the shown list. next() wraps to index 1
   * rather than 0, so cycling forward never comes back to the chat list at index 0; with three
   * elements cur goes 0, 1, 2, 1, 2.
   */
  public class RingList<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;

    int cur = 0;
    int previous = 0;

    public E next() {
      E o = null;
      if (size() > cur + 1) {
        o = super.get(++cur);
      } else if (size() <= cur + 1) {
        // Past the end the cursor restarts at 1, skipping index 0; nextContactList does not call
        // this when there is a single element, where index 1 does not exist.
        o = super.get(cur = 1);
      }
      return o;
    }

    /**
     * Records the old cursor in previous only when it was not the chat index 0 and actually
     * changes, so previous holds the last service list left.
     */
    public void setCur(int cur) {
      if (this.cur != 0 && cur != this.cur)
        previous = this.cur;
      this.cur = cur;
    }

    @Override
    public E get(int index) {
      return super.get(index);
    }

    public E getCur() {
      return super.get(cur);
    }

    /**
     * Steps back one position, wrapping from index 0 to the last element; unlike next() this can
     * land on index 0.
     */
    public E previous() {
      E o = null;
      if (cur - 1 >= 0) {
        o = super.get(--cur);
      } else if (cur - 1 < 0) {
        o = super.get(cur = size() - 1);
      }
      return o;
    }

  }

  /**
   * Flipper children in display order; index i of lists, adapters and the flipper's child views
   * all refer to the same service.
   */
  RingList<ExpandableListView> lists;
  RingList<IContactsAdapter> adapters;
  ExpandableListView listViewChats;

  Context context;
  ContactList contactList;
  IContactsAdapter curAdapter;
  /**
   * Chat list adapter; addChatView and updateContact use it, so createOpenChatAdapter has to run
   * before any chat is added.
   */
  IContactsAdapter adapterChats;

  OnChangeAdapterListener onChangeAdapterListener;

  final static protected String TAG = "ContactListView";
  /**
   * Index of the chat list in lists, adapters and the flipper children, also passed to the chat
   * adapters as their service id.
   */
  protected final static int CHAT_SERVICE_ID = 0;


  ChatRoster roster;

  public ContactListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;

    lists = new RingList<ExpandableListView>();
    adapters = new RingList<IContactsAdapter>();

    roster = ChatRoster.Get();
  }

  /**
   * Exceptions thrown while the superclass detaches are logged and swallowed, and flipping is
   * stopped, instead of letting them propagate.
   */
  @Override
  protected void onDetachedFromWindow() {
    try {
      super.onDetachedFromWindow();
    } catch (Exception e) {
      Log.e("HER ZNAET ZACHEM!!!!!!!!!!!!!!!");
      stopFlipping();
    }
  }

  public void setContactList(ContactList contactList) {
    this.contactList = contactList;
  }

  /**
   * Inserts at position 0 of both RingLists and of the child views, shifting any service lists
   * already added, so the chat list is always first. LIST_STANDART and LIST_COMPACT pick
   * StandartChatAdapter; any other mode picks ChatAdapter, which also gets the default display.
   */
  public IContactsAdapter createOpenChatAdapter(WindowManager wm) {
    listViewChats = new ExpandableListView(context);
    listViewChats.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
        AbsListView.LayoutParams.FILL_PARENT));
    listViewChats.setCacheColorHint(0);
    if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART
        || Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COMPACT) {
      adapterChats = new StandartChatAdapter(context, CHAT_SERVICE_ID);
    } else {
      adapterChats = new ChatAdapter(context, CHAT_SERVICE_ID,
          wm.getDefaultDisplay());
    }
    listViewChats.setAdapter(adapterChats);

    listViewChats.setChildDivider(getResources().getDrawable(
        R.color.transparent));

    lists.add(CHAT_SERVICE_ID, listViewChats);
    adapters.add(CHAT_SERVICE_ID, adapterChats);
    addView(listViewChats, CHAT_SERVICE_ID);
    return adapterChats;
  }

  /**
   * Appends, so service lists follow the chat list in the order services are added; the adapter is
   * tied to service.getId(), which getAdapter later matches.
   */
  public void addService(IMService service, WindowManager wm) {
    ExpandableListView listView = new ExpandableListView(context);
    listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
        AbsListView.LayoutParams.FILL_PARENT));
    listView.setCacheColorHint(0);

    IContactsAdapter adapter;
    if (Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_STANDART
        || Settings.DISPLAY_MODE_CONTACTS == Settings.LIST_COMPACT) {
      adapter = new StandartContactsAdapter(context, service.getId());
    } else {
      adapter = new ContactListAdapter(context, service.getId(),
          wm.getDefaultDisplay());
    }
    listView.setAdapter(adapter);

    listView.setChildDivider(getResources().getDrawable(R.color.transparent));

    lists.add(listView);
    adapters.add(adapter);
    addView(listView);
  }

  /**
   * Empties each adapter's content first, then drops the adapters, the lists and every child view,
   * chat list included.
   */
  public void clearServices() {
    clear();
    lists.clear();
    adapters.clear();
    super.removeAllViews();
  }

  /**
   * Linear search that returns the first adapter whose service id matches, or null; the routing
   * methods below do nothing when it is null.
   */
  public IContactsAdapter getAdapter(int idService) {
    for (IContactsAdapter adapter : adapters) {
      if (adapter.getIdService() == idService)
        return adapter;
    }
    return null;
  }

  public void clear() {
    for (IContactsAdapter adapter : adapters) {
      adapter.clear();
    }
  }

  public void addContactView(int idService, int idGroup, Contact contact) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null)
      adapter.addContactView(idGroup, contact);
  }

  public void addChatView(int idGroup, ChatRoster.Chat chat) {
    adapterChats.addChatView(idGroup, chat);
  }

  public void updateContact(int idService, Contact contact) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null)
      adapter.updateContact(contact);
    // The chat adapter is updated as well so an open chat reflects the contact's change.
    if (adapterChats != null) {
      adapterChats.updateContact(contact);
    }
  }

  public IContactsAdapter.ContactData getContactData(int idService, int idContact) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null) {
      return adapter.getContactData(idContact);
    }
    return null;
  }

  public void addGroupView(int idService, int idGroup, String groupName) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null)
      adapter.addGroupView(idGroup, groupName);
  }

  public boolean isGroupView(int idService, int idGroup) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null) {
      return adapter.isGroupById(idGroup);
    }
    return false;
  }

  public void renameGroupView(int idService, int idGroup, String newGroupName) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null)
      adapter.renameGroupView(idGroup, newGroupName);
  }

  public void deleteGroupView(int idService, int idGroup) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null)
      adapter.removeGroupViewById(idGroup);
  }

  public void deleteContactView(int idService, int idContact) {
    IContactsAdapter adapter = getAdapter(idService);
    if (adapter != null)
      adapter.removeContactView(idContact);
  }

  /**
   * Walks every list, the chat list included, by group position. It maps each position to a group
   * id through the list's adapter and collapses the group when groups are hidden or ContactList
   * marks it collapsed. An id unknown to ContactList raises XException, which is logged before the
   * loop moves on.
   */
  public void collapseGroups() {
    for (ExpandableListView listView : lists) {
      for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
        try {
          // With no ContactList set the whole method returns at once, leaving every group as it
          // is.
          if (contactList == null)
            return;
          int idGroup = (int) listView.getExpandableListAdapter().getGroupId(
              i);
          if (Settings.IS_SHOW_GROUPS == false
              || contactList.getGroup(idGroup).isCollapse) {
            listView.collapseGroup(i);
          }
        } catch (XException e) {
          Log.e("group not find");
        }
      }
    }
  }

  /**
   * Same walk as collapseGroups, but expands groups when groups are hidden or the group is not
   * marked collapsed.
   */
  public void expandGroup() {
    for (ExpandableListView listView : lists) {
      for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
        try {
          // Returning here also skips the loop at the end that expands the chat groups.
          if (contactList == null)
            return;
          int idGroup = (int) listView.getExpandableListAdapter().getGroupId(
              i);
          if (Settings.IS_SHOW_GROUPS == false
              || contactList.getGroup(idGroup).isCollapse == false) {
            listView.expandGroup(i);
          }
        } catch (XException e) {
          Log.e("group not find");
        }
      }
    }
    // Chat groups are expanded whatever their ContactList state, after the pass above.
    for (int i = 0; i < adapterChats.getGroupCount(); i++) {
      listViewChats.expandGroup(i);
    }
  }

  /**
   * Expands every group whose id equals idGroup in every list; once initCollapseListener has run,
   * the expand listener then clears isCollapse for that group.
   */
  public void expandGroup(int idGroup) {
    for (ExpandableListView listView : lists) {
      for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
        int id = (int) listView.getExpandableListAdapter().getGroupId(i);
        if (id == idGroup) {
          listView.expandGroup(i);
        }
      }
    }
  }

  /**
   * Horizontal slide animations measured in parent widths, where 1.0 is one full width. Each lasts
   * 350 ms and speeds up as it goes. nextContactList pairs inFromRight with outToLeft, and
   * previousContactList pairs inFromLeft with outToRight.
   */
  public static class AnimationHelper {

    public static Animation inFromRightAnimation() {

      Animation inFromRight = new TranslateAnimation(
          Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
          0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
          Animation.RELATIVE_TO_PARENT, 0.0f);
      inFromRight.setDuration(350);
      inFromRight.setInterpolator(new AccelerateInterpolator());
      return inFromRight;

    }

    public static Animation outToLeftAnimation() {
      Animation outtoLeft = new TranslateAnimation(
          Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
          -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
          Animation.RELATIVE_TO_PARENT, 0.0f);
      outtoLeft.setDuration(350);
      outtoLeft.setInterpolator(new AccelerateInterpolator());
      return outtoLeft;

    }

    public static Animation inFromLeftAnimation() {

      Animation inFromLeft = new TranslateAnimation(
          Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
          0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
          Animation.RELATIVE_TO_PARENT, 0.0f);
      inFromLeft.setDuration(350);
      inFromLeft.setInterpolator(new AccelerateInterpolator());
      return inFromLeft;

    }

    public static Animation outToRightAnimation() {

      Animation outtoRight = new TranslateAnimation(
          Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
          +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
          Animation.RELATIVE_TO_PARENT, 0.0f);
      outtoRight.setDuration(350);
      outtoRight.setInterpolator(new AccelerateInterpolator());
      return outtoRight;

    }

  }

  /**
   * X of the ACTION_DOWN that started the current gesture.
   */
  float fromPosition;
  /**
   * Horizontal travel, in the pixels reported by getX, that an ACTION_UP must exceed to switch
   * lists.
   */
  float MOVE_LENGTH = 150;
  boolean blockedViews = false;

  @Override
  public boolean onTouchEvent(MotionEvent touchevent) {
    switch (touchevent.getAction()) {

      case MotionEvent.ACTION_DOWN: {

        fromPosition = touchevent.getX();
        break;

      }

      case MotionEvent.ACTION_MOVE: {

        // A noticeable horizontal drag nudges the lists so they stop scrolling
        if (Math.abs(fromPosition - touchevent.getX()) > 50) {
          for (ExpandableListView listView : lists) {
            listView.scrollTo(0, 1);
          }
        }
        break;

      }

      // Compares release X with press X. A drag right of more than 150 (press at 100, release at
      // 300 gives -200) shows the chat list, and a drag left of more than 150 shows the next
      // service list; shorter drags change nothing. The listener is invoked directly, so
      // setOnChangeAdapterListener must have been called before a swipe completes.
      case MotionEvent.ACTION_UP: {

        float toPosition = touchevent.getX();
        if (fromPosition - toPosition < -MOVE_LENGTH) {
          int idService = previousContactList().getIdService();
          onChangeAdapterListener.onChange(idService);
          fromPosition = touchevent.getX();
          for (ExpandableListView listView : lists) {
            // Clears the 1-pixel scroll offset that ACTION_MOVE may have set.
            listView.scrollTo(0, 0);
          }
        } else if (fromPosition - toPosition > MOVE_LENGTH) {
          int idService = nextContactList().getIdService();
          onChangeAdapterListener.onChange(idService);
          fromPosition = touchevent.getX();
          for (ExpandableListView listView : lists) {
            listView.scrollTo(0, 0);
          }
        }

        break;

      }

    }
    return false;
  }

  /**
   * With one adapter (only the chat list) nothing flips, and with two the single service list at
   * index 1 stays shown once reached. Otherwise the cursor advances through RingList.next and the
   * flipper shows the child at the same index, so three adapters at cur 2 go to cur 1.
   */
  public IContactsAdapter nextContactList() {
    IContactsAdapter list;
    if (adapters.size() == 1) {
      list = adapters.getFirst();
    }
    else if (adapters.size() == 2 && adapters.cur == 1) {
      list = adapters.get(1);
    } else {
      this.setInAnimation(AnimationHelper.inFromRightAnimation());
      this.setOutAnimation(AnimationHelper.outToLeftAnimation());
      list = adapters.next();
      super.setDisplayedChild(adapters.cur);
    }
    return list;
  }

  /**
   * Always goes to the chat list at index 0 rather than stepping back one service, and setCur
   * stores the service index it left in previous. When the chat list is already shown, the
   * animations are cleared and nothing flips.
   */
  public IContactsAdapter previousContactList() {
    if (adapters.cur != 0) {
      this.setInAnimation(AnimationHelper.inFromLeftAnimation());
      this.setOutAnimation(AnimationHelper.outToRightAnimation());
      super.setDisplayedChild(CHAT_SERVICE_ID);
      adapters.setCur(CHAT_SERVICE_ID);
    } else {
      this.setInAnimation(null);
      this.setOutAnimation(null);
    }
    return adapters.get(CHAT_SERVICE_ID);
  }

  /**
   * Shows, without animation, the child whose adapter has the given service id. If none matches
   * nothing changes, and if several match the last one wins.
   */
  public void setCurAdapter(int id) {
    for (int i = 0; i < adapters.size(); i++) {
      if (adapters.get(i).getIdService() == id) {
        this.setInAnimation(null);
        this.setOutAnimation(null);
        super.setDisplayedChild(i);
        adapters.setCur(i);
      }
    }
  }

  public void setOnChangeAdapterListener(OnChangeAdapterListener listener) {
    onChangeAdapterListener = listener;
  }

  /**
   * Covers only the lists present at call time, so it belongs after createOpenChatAdapter and
   * addService. With groups hidden it drops the group click handler and the indicator arrows. The
   * listeners write each group's state back into ContactList for collapseGroups and expandGroup to
   * reapply; collapses are recorded only while groups are shown, expands always.
   */
  public void initCollapseListener() {
    for (ExpandableListView listView : lists) {
      if (Settings.IS_SHOW_GROUPS == false) {
        listView.setOnGroupClickListener(null);
        listView.setGroupIndicator(null);
      }
      listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

        @Override
        public void onGroupCollapse(int groupPosition) {
          try {
            if (Settings.IS_SHOW_GROUPS && contactList != null) {
              // Positions are turned into ids through the adapter because ContactList is keyed by
              // group id; XException for an unknown id is ignored.
              int idGroup = (int) listView.getExpandableListAdapter().getGroupId(groupPosition);
              contactList.getGroup(idGroup).isCollapse = true;
            }
          } catch (XException e) {
          }
        }
      });
      listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

        @Override
        public void onGroupExpand(int groupPosition) {
          try {
            if (contactList != null) {
              int idGroup = (int) listView.getExpandableListAdapter().getGroupId(groupPosition);
              contactList.getGroup(idGroup).isCollapse = false;
            }
          } catch (XException e) {
          }
        }
      });
    }
  }

}
