/*
 * Defines the contract each messenger account implements: connection lifecycle and state, the
 * user's own profile and status, contact and group editing, messaging, authorization, and generic
 * actions addressed by integer code. Listeners arrive as one Vector through setUpdateListener, and
 * the contact list through setContactList. The integer constants are grouped by hundred: 300s for
 * connection and incoming events, 400s for actions on one contact, 500s for account-wide actions
 * and 600s for group actions.
 */
package com.x19.xlive.messenger.services;

import android.graphics.drawable.Drawable;

import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.UpdateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public interface IMService {
  /**
   * The 300 range covers incoming messages, presence, typing, connection progress, contact-list
   * changes, authorization and message acknowledgement. No two constants in this interface share a
   * value, so one int or switch can tell all of them apart.
   */
  public final static int ACTION_INCOMING_MESSAGE=300;
  public final static int ACTION_USER_STATUS=301;
  public final static int ACTION_TYPING_BEGIN=302;
  public final static int ACTION_TYPING_END=303;
  public final static int ACTION_ERROR_CONNECTION=304;   //error
  public final static int ACTION_DISCONNECT_CONNECTION=305;   //discon.-t
  public final static int ACTION_BEGIN_CONNECTION=306;   //begin
  public final static int ACTION_CUR_STATE_CONNECTION=307;
  public final static int ACTION_END_CONNECTION=308;   //end
  public final static int ACTION_ADDED_GROUP=309;   //AddedGroup
  public final static int ACTION_ADDED_CONTACT=310;   //AddedContact
  public final static int ACTION_RELOAD_CONTACT_LIST=311;   //reload List
  public final static int ACTION_UPDATE_AVATAR=312;   //AddedAvatar
  public final static int ACTION_CONTACT_NEED_AUTH=313;
  public final static int ACTION_CONTACT_AUTHORIZED=314;   //Authorized
  public final static int ACTION_MY_USER_INFO=316;
  public final static int ACTION_REQUEST_AUTHORIZATION=317;   //Need Authorization
  public final static int ACTION_MESSAGE_ACK=318;

  /**
   * The 400 range covers actions on a single contact: visibility, rename, delete, avatar and
   * authorization requests, and opening pages such as history, wall, notes, albums, music and
   * video. 415 requests contact info.
   */
  public final static int ACTION_CONTACT_SET_VISIBILITY=401;
  public final static int ACTION_CONTACT_RENAME=402;
  public final static int ACTION_CONTACT_DELETE=403;
  public final static int ACTION_CONTACT_REQUEST_AVATAR=404;
  public final static int ACTION_CONTACT_REQUEST_AUTHORIZATION=405;
  public final static int ACTION_CONTACT_ADD_FROM_TEMPORY=406;
  public final static int ACTION_CONTACT_HISTORY=407;
  public final static int ACTION_CONTACT_HOMEPAGE=408;
  public final static int ACTION_CONTACT_FRIENDS=409;
  public final static int ACTION_CONTACT_WALL=410;
  public final static int ACTION_CONTACT_NOTES=411;
  public final static int ACTION_CONTACT_ALBUMS=412;
  public final static int ACTION_CONTACT_MUSIC=413;
  public final static int ACTION_CONTACT_VIDEO=414;

  public final static int ACTION_CONTACT_INFO=415;


  /**
   * Group actions use the 600 range, kept apart from the 500 range below, which covers service
   * info, adding a contact or group, and the user's own page.
   */
  public final static int ACTION_GROUP_RENAME=600;
  public final static int ACTION_GROUP_DELETE=601;

  public final static int ACTION_SERVICE_INFO=500;
  public final static int ACTION_SERVICE_ADD_CONTACT=501;
  public final static int ACTION_SERVICE_ADD_GROUP=502;
  public final static int ACTION_SERVICE_MY_PAGE=503;

  /**
   * Takes the whole listener collection in one call rather than adding listeners one at a time.
   */
  public void setUpdateListener(Vector<UpdateListener> data);

  public int getId();
  public int getType();
  public boolean isConnect();
  public Utils.MessengerState getState();
  public String getStateMessage();
  /**
   * Sets the state and its message together. The matching getters are getState and
   * getStateMessage.
   */
  public void setState(Utils.MessengerState state, String mess);
  public void setDisconnect();
  public String getNameProtocol();
  public String getUin();
  public String getPassword();
  public int getStatus();
  public int getAdvStatus();
  public int getPrivateStatus();
  public String getAdvTextStatus();
  public void setUserName(String userName);
  public String getUserName();
  public void setAvatar(Drawable avatar);
  public Drawable getAvatar();
  public void setGender(int gender);
  public int getGender();
  public void setAge(int age);
  public int getAge();
  public void saveUserInfo(ContactInfo userInfo);
  public void sendMessage(int type, String uin, String body, int encoding);
  /**
   * Of all methods here, only this one and connect declare XException.
   */
  public List<Integer> getActionsWithContact(String uin)  throws XException;

  public void renameContact(String uin, String newContactName);
  public void setVisibilityContact(String uin, int deny);
  public void addContact(String uin, String name, String group);
  public void deleteContact(String uin);
  public void addGroup(String name);
  public void deleteGroup(String name);
  public void renameGroup(String oldName, String newName);
  public void requestAvatar(String uin, String hash);

  public void connect() throws XException;
  public List<Integer> getActionsWithGroup();
  public List<Integer> getActionsWithService();

  public void requestContactInfo(String uin);

  /**
   * Sets the main status, an advanced status code and its text in one call. The matching getters
   * are getStatus, getAdvStatus and getAdvTextStatus.
   */
  public void setStatus(int status, int advStat, String advMessText);

  public void setPassword(String password);
  public void setPrivateStatus(int status);
  public void requestAuth(String author, String invite);
  public void replyAuthorize(String whom, boolean accept);
  /**
   * Takes an action code and a target id. The overload below adds a raw HashMap of extra
   * parameters, whose key and value types are not checked at compile time.
   */
  public void runAction(int action, String id);
  public void runAction(int action, String id, HashMap map);

  public void setContactList(ContactList contactList);
  public ContactInfo getUserInfo();
  public int getNumReconnection();
}
