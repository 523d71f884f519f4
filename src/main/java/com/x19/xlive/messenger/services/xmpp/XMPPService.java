package com.x19.xlive.messenger.services.xmpp;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The XMPP service over Smack. Not done yet: the XMPP issue finishes it.
 */
public class XMPPService implements IMService {
	protected int idService;
	protected IServiceConfig config;
	protected Vector<UpdateListener> updateListener;

	public XMPPService(Context context, IServiceConfig config, String name, String uin, String password, Drawable avatar) {
		this.config = config;
		this.idService = Utils.toInt((getType()+uin).getBytes());
	}

	public int getType() { return 0; }
	public boolean isConnect() { return false; }
	public Utils.MessengerState getState() { return null; }
	public String getStateMessage() { return null; }
	public void setState(Utils.MessengerState state, String mess) { }
	public void setDisconnect() { }
	public String getNameProtocol() { return null; }
	public String getUin() { return null; }
	public String getPassword() { return null; }
	public int getStatus() { return 0; }
	public int getAdvStatus() { return 0; }
	public int getPrivateStatus() { return 0; }
	public String getAdvTextStatus() { return null; }
	public void setUserName(String userName) { }
	public String getUserName() { return null; }
	public void setAvatar(Drawable avatar) { }
	public Drawable getAvatar() { return null; }
	public void setGender(int gender) { }
	public int getGender() { return 0; }
	public void setAge(int age) { }
	public int getAge() { return 0; }
	public void saveUserInfo(ContactInfo userInfo) { }
	public void sendMessage(int type, String uin, String body, int encoding) { }
	public List<Integer> getActionsWithContact(String uin) throws XException{ return null; }
	public void renameContact(String uin, String newContactName) { }
	public void setVisibilityContact(String uin, int deny) { }
	public void addContact(String uin, String name, String group) { }
	public void deleteContact(String uin) { }
	public void addGroup(String name) { }
	public void deleteGroup(String name) { }
	public void renameGroup(String oldName, String newName) { }
	public void requestAvatar(String uin, String hash) { }
	public void connect() throws XException{ }
	public List<Integer> getActionsWithGroup() { return null; }
	public List<Integer> getActionsWithService() { return null; }
	public void requestContactInfo(String uin) { }
	public void setStatus(int status, int advStat, String advMessText) { }
	public void setPassword(String password) { }
	public void setPrivateStatus(int status) { }
	public void requestAuth(String author, String invite) { }
	public void replyAuthorize(String whom, boolean accept) { }
	public void runAction(int action, String id) { }
	public void runAction(int action, String id, HashMap map) { }
	public void setContactList(ContactList contactList) { }
	public ContactInfo getUserInfo() { return null; }
	public int getNumReconnection() { return 0; }
	public int getId() { return idService; }
	public void setUpdateListener(Vector<UpdateListener> data) { updateListener = data; }
}
