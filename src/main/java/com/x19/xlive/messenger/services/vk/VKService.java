/*
 * Adapts the shared XMPP service to VK: the base class gets a VKConfig, and this class lists the
 * actions available for contacts and for the service and maps each to a VK web address. Contact
 * info requests are answered at once by notifying every registered update listener with an empty
 * ContactInfo, with no server round trip. getIntentAction turns an action and a contact JID into a
 * browser VIEW intent.
 */
package com.x19.xlive.messenger.services.vk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.ContactInfo;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.xmpp.XMPPService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Сервис для работы с ВКонтакте
 */
public class VKService extends XMPPService {
	Context context;
	
	public VKService(Context context, String name, String uin, String password, Drawable avatar) {
		super(context, new VKConfig(), name, uin, password, avatar);
		this.context = context;
	}

	@Override
	public int getType() {
		return Utils.VK_SERVICE; 
	}

	@Override
	public String getNameProtocol() {
		return "VK Service";
	}
	
	@Override
	public void requestContactInfo(String uin) {
		// The info object stays empty; listeners receive it under "contactInfo" along with the
		// requested uin under "uin".
		ContactInfo info = new ContactInfo();
		HashMap out_data = new HashMap();
		out_data.put("uin", uin);
		out_data.put("contactInfo", info);
		// Each listener gets the same map, tagged with this service's id and ACTION_CONTACT_INFO.
		for (UpdateListener listener: updateListener) {
			listener.onUpdate(this.getId(), ACTION_CONTACT_INFO, out_data);
		}
	}
	
	/**
	 * Возвращает список не статичных действий
	 * @throws XException 
	 */
	@Override
	public List<Integer> getActionsWithContact(String uin) throws XException {
		List<Integer> notStatic = new ArrayList<Integer>();
		notStatic.add(ACTION_CONTACT_HISTORY);
		// Avatar requests are listed only while connected; history and homepage always.
		if (this.isConnect()) notStatic.add(ACTION_CONTACT_REQUEST_AVATAR);
		notStatic.add(ACTION_CONTACT_HOMEPAGE);
		
		// A uin containing "id" also gets six profile sub-page actions, including notes and music
		// that the Odnoklassniki service does not offer.
		if (isValideUin(uin)) {
			notStatic.addAll(Arrays.asList(
				ACTION_CONTACT_FRIENDS,
				ACTION_CONTACT_WALL,
				ACTION_CONTACT_NOTES,
				ACTION_CONTACT_ALBUMS,
				ACTION_CONTACT_MUSIC,
				ACTION_CONTACT_VIDEO
			));
		}
		
		return notStatic;
	}
	
	@Override
	public List<Integer> getActionsWithGroup() {
		return new ArrayList<Integer>();
	}
	
	@Override
	public List<Integer> getActionsWithService() {
		return Arrays.asList(
			ACTION_SERVICE_MY_PAGE
		);
	}
	
	/**
	 * Возвращает true если uin нормальный
	 * @param uin
	 * @return
	 */
	private static boolean isValideUin(String uin){
		// Substring test; "id" may occur anywhere in the uin.
		return uin.contains("id");
	}

	/**
	 * Возвращает id uin
	 * @param uin
	 * @return
	 */
	private static String getId(String uin) {
		// Only the first "id" is removed: "id55" becomes "55".
		return uin.replaceFirst("id", "");
	}
	
	/**
	 * Возвращает intent для указанного действия
	 * @param action действие
	 * @param uin пользователь
	 * @return
	 */
	public static Intent getIntentAction(int action, String uin) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		String id = getId(StringUtils.parseName(uin));
		Uri u = null;
		
		switch (action) {
			case ACTION_CONTACT_HOMEPAGE: 
				u =  Uri.parse("http://www.vk.com/" + StringUtils.parseName(uin));
				i.setData(u);
				break;
			case ACTION_CONTACT_FRIENDS:
				// Sub-pages use the bare id, either as a query parameter (friends?id=55) or
				// appended to the path (wall55, albums55, videos55).
				u =  Uri.parse("http://www.vk.com/friends?id=" + id);
				i.setData(u);
				break;
			case ACTION_CONTACT_WALL: 
				u =  Uri.parse("http://www.vk.com/wall" + id);
				i.setData(u);
				break;
			case ACTION_CONTACT_NOTES: 
				u =  Uri.parse("http://www.vk.com/notes?section=blog&id=" + id);
				i.setData(u);
				break;
			case ACTION_CONTACT_ALBUMS: 
				u =  Uri.parse("http://www.vk.com/albums" + id);
				i.setData(u);
				break;
			case ACTION_CONTACT_MUSIC: 
				u =  Uri.parse("http://www.vk.com/audio.php?id=" + id);
				i.setData(u);
				break;
			case ACTION_CONTACT_VIDEO: 
				u =  Uri.parse("http://www.vk.com/videos" + id);
				i.setData(u);
				break;
			case ACTION_SERVICE_MY_PAGE: 
				// Own page uses the full local name, the same form as the contact homepage.
				u =  Uri.parse("http://www.vk.com/" + StringUtils.parseName(uin));
				i.setData(u);
				break;
				
			default: u =  Uri.parse("http://www.vk.com/");i.setData(u);
		}
		
		return i;
	}
	
	/**
	 * Вызывает действие
	 * @param type тип действия
	 * @param _uin UIN
	 */
	@Override
	public void runAction(int type, String _uin) {
		runAction(type, _uin, null);
	}
	/**
	 * Вызывает действие
	 * @param type тип действия
	 * @param _uin UIN
	 * @param more_data Дополнительные параметры
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void runAction(int type, String _uin, HashMap more_data) {
		switch (type) {

			default: break;
		}
	}

}
