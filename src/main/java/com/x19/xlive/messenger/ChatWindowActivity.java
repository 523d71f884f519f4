/*
 * Shows one conversation at a time in a swipeable pager and sends typed text through a bound
 * remote interface. onCreate builds the editor, the buttons and the ad banner. onResume binds to
 * CommonInterfaceService, and once it connects, onInitChat loads the account, reopens the chat
 * named by the "Id" extra, builds the pager and selects that chat's page. Switching pages through
 * onChatSelected updates the title, clears unread marks and tells the service which chat is
 * active. onPause clears the active chat and unbinds, so the whole setup repeats on each resume.
 */
package com.x19.xlive.messenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.x19.xlive.Account;
import com.x19.xlive.GUI;
import com.x19.xlive.Log;
import com.x19.xlive.Messenger;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.gui.adapters.ChatPagerAdapter;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.dialogs.SelectedDialog;
import com.x19.xlive.messenger.dialogs.SmileDialog;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Settings;

import java.util.HashMap;

public class ChatWindowActivity extends Activity implements MobclixAdViewListener, ChatPagerAdapter.OnChatChangeListener {
	private static final String TAG = "ChatWindowActivity";

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Window features must be requested before setContentView, and the platform refuses them
    // afterwards.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    GUI.setTheme(this);
    setContentView(R.layout.chat_window);
    // Keeps the soft keyboard closed when the window first appears.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // Set the MobclixMMABannerXLAdView as a banner ad.
    this.adview_banner = (MobclixMMABannerXLAdView) findViewById(R.id.mobclix_view);
    this.adview_banner.addMobclixAdViewListener(this);

    // The caller marks itself through the "activity" extra. backToContactList uses this flag to
    // decide whether to simply finish or to start the contact list first.
    String parentAcvivity = getIntent().getStringExtra("activity");
    if (parentAcvivity != null && parentAcvivity.equals("Messenger")) {
      this.isParentOfMessenger = true;
      Log.d("START FROM MESSENGER");
    }

    btnSmile = GUI.findImageButtonById(this, R.id.btnSmile);
    btnSmile.setVisibility(View.VISIBLE);
    btnSmile.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        pasteSmile();
      }
    });

    btnSend = GUI.findButtonById(this, R.id.btnSend);
    // The send button is optional. With it hidden, sending happens through the keypad centre key
    // or, if enabled, Enter.
    btnSend.setVisibility(Settings.IS_SHOW_BTN_SEND ? View.VISIBLE : View.GONE);
    btnSend.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        sendMessage();
      }
    });

    editMessage = (EditText) findViewById(R.id.idEditMessage);
    editMessage.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);
    editMessage.setTextColor(ColorScheme.COLOR_TEXT_BUTTON);
    editMessage.setSelected(true);
    editMessage.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Stays false unless a key is fully handled, so that unhandled keys reach the editor
        // normally.
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            // The centre key always sends and is consumed, so it does nothing else in the editor.
            case KeyEvent.KEYCODE_DPAD_CENTER:
              sendMessage();
              ret = true;
              break;
            case KeyEvent.KEYCODE_ENTER:
              // Enter sends only when enabled in settings; the key is not consumed
              if (Settings.IS_SEND_BY_ENTER) {
                sendMessage();
              }
              break;
          }
        }

        return ret;
      }
    });
  }

  /**
   * Runs on every service connection, that is, after each resume, so each return to the screen
   * stamps the chat with the current time and rebuilds the pager adapter.
   */
  public void onInitChat() {
    try {
      chatRoster = ChatRoster.Get();
      // The remote call returns a map, and the account object is stored under the "Account" key.
      HashMap<String, Object> h_account = (HashMap<String, Object>) mCommonService.getAccount();
      account = (Account) h_account.get("Account");
      // A missing extra defaults to 0. If getContact finds no such contact it throws XException,
      // and the activity closes.
      int idChat = getIntent().getIntExtra("Id", 0);
      Contact contact = account.getContactList().getContact(idChat);
      // openChat stamps the chat with the current time and saves it, which moves it toward the
      // front of the roster's newest-first order.
      curChat = chatRoster.openChat(contact, Utils.getTime());

      viewPager = (ViewPager) findViewById(R.id.pager);
      pageAdapter = new ChatPagerAdapter(this, viewPager, account);
      pageAdapter.setOnChatChangeListener(this);

      // curChat is already set by this point, so the contact's messages are marked read as well as
      // the unread entry being dropped.
      setAllMessageAsReaded(idChat);

      // The page index is the chat's position in the roster list, which the pager is assumed to
      // follow.
      int pos = chatRoster.getPositionByChat(curChat);
      viewPager.setCurrentItem(pos);
      fillTitleChat(curChat.getContact());

    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (XException e) {
      Log.e("contact not found id - " + getIntent().getIntExtra("Id", 0));
      e.printStackTrace();
      finish();
    }
  }

  /**
   * Called by the pager adapter when the visible chat changes. The new chat becomes the target for
   * sending and for the title.
   */
  @Override
  public void onChatSelected(ChatRoster.Chat chat) {
    curChat = chat;
    fillTitleChat(chat.getContact());
    setAllMessageAsReaded(chat.getId());
    CommonInterfaceService.setActiveChat(chat.getId());
  }

  public void fillTitleChat(Contact contact) {
    // The status icon depends on both the service type and the contact's current status.
    Drawable dwStatus = ResourceManager.getImageUserStatus(contact.getTypeService(), contact.getStatus());
    Drawable dwAvatar = contact.getAvatar();
    ImageView imgStatus = (ImageView) findViewById(R.id.imgStatus);
    imgStatus.setImageDrawable(dwStatus);
    ImageView imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
    imgAvatar.setImageDrawable(dwAvatar);
    TextView tvName = (TextView) findViewById(R.id.tvName);
    tvName.setText(contact.getName());
    tvName.setTextColor(ColorScheme.COLOR_NAME_CONTACT);
    LinearLayout layoutContact = (LinearLayout) findViewById(R.id.layoutContact);
    // status 100 means offline / not available
    if (contact.getStatus() != Utils.STATUS_OFFLINE) {
      layoutContact.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_ONLINE);
    } else {
      layoutContact.setBackgroundColor(ColorScheme.BACKGROUND_CONTACT_OFFLINE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    this.bindToService();
    Log.d("onResume");
  }

  @Override
  public void onPause() {
    super.onPause();
    // An id of -1 tells the service that no chat is on screen while the activity is paused.
    CommonInterfaceService.setActiveChat(-1);
    // Pairs with bindService in onResume, so each resume and pause cycle binds once and unbinds
    // once.
    unbindService(mConnection);
    Log.d("onPause");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d("onDestroy");
  }

  /* The result, the open chat's id, must be set before finishing to reach the caller. */
  @Override
  public void finish() {
    if (curChat != null)
      setResult(curChat.getId());
    super.finish();
  }

  ChatRoster.Chat curChat;
  ViewPager viewPager;
  ChatPagerAdapter pageAdapter;
  public EditText editMessage;
  MobclixMMABannerXLAdView adview_banner;
  ChatRoster chatRoster;
  ImageButton btnSmile;
  Button btnSend;
  Account account;
  /**
   * Null until the service connects and again after an unexpected disconnect; sendMessage checks
   * it before use.
   */
  CommonInterface mCommonService = null;

  /**
   * Class for interacting with the main interface of the service.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      mCommonService = CommonInterface.Stub.asInterface(service);
      // Chat setup waits for the connection because the account comes from the service.
      onInitChat();
      // curChat stays null if onInitChat failed, and then no active chat is reported.
      if (curChat != null)
        CommonInterfaceService.setActiveChat(curChat.getId());
    }

    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mCommonService = null;
      Log.d("ChatWindow onServiceDisConnected to CommonInterfaceService");
    }
  };

  public void setAllMessageAsReaded(int idChat) {
    // The unread entry is dropped by the given id even when curChat is still null.
    account.deleteIdFromListNotReadedMsg(idChat);
    if (curChat != null) {
      curChat.getContact().setAllMessagesAsReaded(this);
    }
    // Refreshes the account's status display after the unread set changes.
    account.updateStateMessenger(Utils.MessengerState.STATUS, "");
  }

  public void bindToService() {
    try {
      Intent intent = new Intent(ChatWindowActivity.this, CommonInterfaceService.class);
      // BIND_AUTO_CREATE starts the service if it is not running yet. Exceptions are only logged,
      // so the screen then stays without a chat.
      bindService(intent, mConnection, BIND_AUTO_CREATE);
    } catch (Exception e) {
      Log.e("bind failed with " + e.toString());
    }
  }

  public void sendMessage() {
    // Nothing is sent before the service is connected and the chat opened, or if the account has
    // no service for this contact. Empty text is ignored.
    if (mCommonService == null || curChat == null) return;
    IMService service = account.getService(curChat.getContact().getIdService());
    if (service != null) {
      // A service that is offline only shows a notice, and the text stays in the editor.
      if (service.getStatus() != Utils.STATUS_OFFLINE) {
        if (!editMessage.getText().toString().equals("")) {
          try {
            mCommonService.sendMessage(curChat.getId(), editMessage.getText().toString());
            // The editor is cleared only after the remote call returns without an exception, so
            // text that failed to send is kept.
            editMessage.setText("");
          } catch (RemoteException e) {
            Log.d(e.toString());
            e.printStackTrace();
          }
        }
      } else {
        Utils.notify(ChatWindowActivity.this, "Send message impossible because connection was lost");
      }
    }
  }

  public void pasteSmile() {
    new SmileDialog(ChatWindowActivity.this, new SmileDialog.OnSetSmileListener() {
      public void setSetSmile(String strSmile) {
        // The chosen smiley is appended at the end of the current text, not at the cursor, and the
        // cursor is then moved to the end.
        String message = editMessage.getText().toString() + strSmile;
        editMessage.setText(message);
        editMessage.setSelection(message.length());
      }
    }).show();
  }

  boolean isParentOfMessenger = false;

  public void backToContactList() {
    if (isParentOfMessenger) {
      finish();
    } else {
      // When opened from elsewhere, the contact list is started before closing so that the user
      // lands on it.
      Intent intent = new Intent(this, Messenger.class);
      startActivity(intent);
      finish();
    }
  }

  // LOGO MENU --------------------------------------------------------------

  private boolean isShowMenu = false;
  SelectedDialog menuDialog;
  boolean isVisibleEditor = false;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean eventConsumed = false;
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      // Each menu key press flips the flag: the first shows the dialog, the next dismisses it.
      isShowMenu = !isShowMenu;

      if (isShowMenu) {
        showMenuDialog();
      } else {
        // Closing the dialog any other way fires onDismiss, which resets the flag, so the next
        // press opens a new dialog instead of dismissing a closed one.
        menuDialog.dismiss();
        menuDialog = null;
      }

    } else {
      eventConsumed = super.onKeyDown(keyCode, event);
    }
    return eventConsumed;
  }

  void showMenuDialog() {
    // The order of the four entries fixes the positions handled in onItemClick.
    ListImageTextAdapter adapter = new ListImageTextAdapter(ChatWindowActivity.this,
        ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
    adapter.addImageText(R.drawable.x19_smile_ab, getString(R.string.smiles));
    adapter.addImageText(R.drawable.message, getString(R.string.paste_text));
    adapter.addImageText(R.drawable.del, getString(R.string.close_chat));
    adapter.addImageText(R.drawable.back, getString(R.string.back_contact_list));

    menuDialog = new SelectedDialog(ChatWindowActivity.this, adapter, null);
    menuDialog.setTitle("Menu");
    menuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView adapter, View v, int position, long id) {
        // Positions follow the order in which the entries were added: smiles, paste, close chat,
        // back.
        switch (position) {
          case 0:
            pasteSmile();
            break;
          case 1:
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Clipboard text is appended at the end of the editor; an empty clipboard adds nothing.
            String message = editMessage.getText().toString() + (clipboard.getText() != null ? clipboard.getText() : "");
            editMessage.setText(message);
            editMessage.setSelection(message.length());
            break;
          case 2:
            // Removes the chat from the roster and from the database before leaving the screen.
            ChatRoster.Get().closeChat(curChat.getContact().getId());
            backToContactList();
            break;
          case 3:
            backToContactList();
            break;

        }
        // Resets the flag itself because the dialog here is dismissed directly, not through the
        // menu key.
        isShowMenu = false;
        menuDialog.dismiss();
      }
    });

    menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        isShowMenu = false;
      }
    });

    menuDialog.show();
  }

  /* Mobclix callback methods. */
 
  @Override
  public String keywords() {
    // Returning null supplies no keywords or query to the ad request.
    return null;
  }

  @Override
  public String query() {
    return null;
  }

  @Override
  public void onAdClick(com.mobclix.android.sdk.MobclixAdView view) {
    Log.d("Ad clicked!");
  }

  public void onSuccessfulLoad(MobclixAdView view) {
    Log.d("The ad request was successful!");
    // The banner is shown only after an ad has loaded.
    view.setVisibility(View.VISIBLE);
  }

  public void onFailedLoad(MobclixAdView view, int errorCode) {
    Log.d("The ad request failed with error code: " + errorCode);
    // A failed load hides the banner so that it takes no space in the layout.
    view.setVisibility(View.GONE);
  }

  @Override
  public void onCustomAdTouchThrough(MobclixAdView view, String string) {
    Log.d("The custom ad responded with '" + string + "' when touched!");
  }

  @Override
  public boolean onOpenAllocationLoad(MobclixAdView view, int code) {
    Log.v("The ad request returned open allocation code: " + code);
    // Returning false leaves open allocation handling to the ad view.
    return false;
  }

}
