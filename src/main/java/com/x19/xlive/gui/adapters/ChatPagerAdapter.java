/*
 * Pages through the roster's open chats, one ListView of messages per chat, and marks a chat's
 * messages read when its page is selected. Each page's ListView gets an id as its view id, and
 * destroyItem and the update handler use that id to find it again. Building a page sets a message
 * listener on its contact and destroying the page removes it. Listener callbacks post to a
 * Handler, so adds and acks reach the list on the thread that created the adapter.
 */
package com.x19.xlive.gui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.x19.xlive.Account;
import com.x19.xlive.DBHelpers.DBContactHistoryHelper;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Resource;
import com.x19.xlive.messenger.settings.Settings;

import java.util.HashMap;
import java.util.Vector;

public class ChatPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
    Account account;
    Context context;
    ChatRoster chatRoster;
    ViewPager viewPager;
    OnChatChangeListener chatChangeListener;

    /**
     * Registers itself as the pager's adapter and page listener, so building it is enough to wire
     * up the pager.
     */
    public ChatPagerAdapter(Context context, ViewPager viewPager, Account account){
        this.context = context;
        this.account = account;
        this.chatRoster = ChatRoster.Get();

        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

    public void setOnChatChangeListener(OnChatChangeListener chatChangeListener){
        this.chatChangeListener = chatChangeListener;
    }

    public static interface OnChatChangeListener{
        public void onChatSelected(ChatRoster.Chat chat);
    }

    @Override
    public int getCount(){
        return chatRoster.getNumChats();
    }

    @Override
    public Object instantiateItem(View collection, int position){
        final ChatRoster.Chat chat = chatRoster.getChatAt(position);
        final ListView listView = new ListView(context);
        listView.setCacheColorHint(0);

        ListMessageAdapter listMessageAdapter = new ListMessageAdapter(context);

        buildListMessages(listView, listMessageAdapter, chat.contact);

        listView.setAdapter(listMessageAdapter);
        listView.setSelection(listMessageAdapter.getCount() - 1);
        listView.setId(chat.getId());

        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        ((ViewPager) collection).addView(listView, 0);

        final Contact contact = chat.contact;
        // Replaces any earlier listener on the contact: new messages are posted with what 111 and
        // acks with what 222.
        contact.setOnMessageListener(new Contact.OnMessageListener(){
            @Override
            public void onAddMessagee(Message message){
                addMessageToHandler(111, contact, message);
            }

            @Override
            public void onMessageeAck(Message message){
                addMessageToHandler(222, contact, message);
            }
        });

        return listView;
    }

    @Override
    public void destroyItem(View collection, int position, Object view){
        // Finds the chat by the view id set in instantiateItem; if the chat has left the roster
        // the listener is left in place, but the view is still removed.
        ChatRoster.Chat chat = chatRoster.getChatById(((ListView) view).getId());
        if (chat != null)
            chat.getContact().deleteMessageListener();

        ((ViewPager) collection).removeView((ListView) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        return view == ((ListView) object);
    }

    @Override
    public void onPageScrollStateChanged(int state){
    }

    @Override
    public void onPageSelected(int position){
        final ChatRoster.Chat curChat = chatRoster.getChatAt(position);
        // Marks every message of the chat now shown as read before telling the listener.
        curChat.contact.setAllMessagesAsReaded(context);
        if (chatChangeListener != null)
            chatChangeListener.onChatSelected(curChat);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
    }

    private void buildListMessages(ListView listView, ListMessageAdapter adapter, final Contact contact){
        adapter.clear();
        int i = 0;
        int load;
        // History is read only when NUM_MSG_FROM_HISTORY is positive and the contact holds no
        // messages in memory, so stored rows never precede a live conversation twice.
        if ((load = Settings.NUM_MSG_FROM_HISTORY) > 0 && contact.getNumMessages() == 0){
            DBContactHistoryHelper db = new DBContactHistoryHelper(context, "History");
            db.open();
            Vector<Message> list = db.fetchAllMessages(contact.getIdService(), contact.getUin());
            db.close();
            int num = list.size();
            // only the last "load" messages from history are shown
            i = (num >= load) ? num - load : 0;
            for (; i < num; i++){
                Message msg = list.get(i);
                addMessageView(adapter, contact, msg);
            }
            list.clear();
        }
        for (i = 0; i < contact.getNumMessages(); i++){
            Message msg = contact.getMessage(i);
            addMessageView(adapter, contact, msg);
        }

        listView.setSelection(adapter.getCount() - 1);
    }

    public void addMessageToHandler(int what, Contact contact, Message message){
        HashMap<String, Object> mapObj = new HashMap<String, Object>();
        mapObj.put("contact", contact);
        mapObj.put("message", message);
        // The map carries the contact and the message together as the Handler message's obj.
        handlerUpdate.sendMessage(android.os.Message.obtain(handlerUpdate, what, 0, 0, mapObj));
    }

    private Handler handlerUpdate = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg){
            if (msg.what == 111){
                HashMap<String, Object> mapObj = (HashMap<String, Object>) msg.obj;
                final Contact contact = (Contact) mapObj.get("contact");
                final Message message = (Message) mapObj.get("message");

                // The page is looked up with the contact id as the view id.
                ListView listView = (ListView) viewPager.findViewById(contact.getId());
                // A page destroyed while the message was queued shows it from the contact when
                // it is built again.
                if (listView == null) return;
                ListMessageAdapter adapter = (ListMessageAdapter) listView.getAdapter();

                addMessageView(adapter, contact, message);
                // A message added to a page that is on screen counts as read at once.
                contact.setAllMessagesAsReaded(context);
            } else if (msg.what == 222){
                HashMap<String, Object> mapObj = (HashMap<String, Object>) msg.obj;
                final Contact contact = (Contact) mapObj.get("contact");
                final Message message = (Message) mapObj.get("message");
                final ListView listView = (ListView) viewPager.findViewById(contact.getId());
                if (listView == null) return;
                final ListMessageAdapter adapter = (ListMessageAdapter) listView.getAdapter();

                updateMessageView(adapter, message);
            }
        }
    };

    public void addMessageView(ListMessageAdapter adapter, Contact contact, Message msg){
        // Incoming rows show the contact's name and avatar; outgoing rows show the R.string.i text
        // and the service avatar, or the default avatar when there is none. Any other direction
        // adds no row.
        if (msg.direction == Utils.DirectionMessage.INCOME){
            adapter.addMessageView(contact.getName(), contact.getAvatar(), msg);
        } else if (msg.direction == Utils.DirectionMessage.OUTCOME){
            Drawable ava = Resource.DRAWABLE_NOT_AVATAR;
            IMService service = account.getService(contact.getIdService());
            if ((service != null) && (service.getAvatar() != null))
                ava = service.getAvatar();

            adapter.addMessageView(
                    context.getResources().getString(
                            R.string.i),
                    ava,
                    msg);
        }
    }

    public void updateMessageView(ListMessageAdapter adapter, Message message){
        adapter.updateMessageView(message);
    }
}
