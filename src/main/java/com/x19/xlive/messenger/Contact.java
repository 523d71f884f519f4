package com.x19.xlive.messenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.x19.xlive.DBHelpers.DBContactHistoryHelper;
import com.x19.xlive.Utils;

import java.util.Vector;

/**
 * Класс контакт, описание записи ростер-листа с привязкой к протоколу и авторизацией
 */
public class Contact {
	private final static String TAG = "Contact";
	TypeContact typeContact;
	private OnMessageListener messageListener;
	private String name;
	private String uin;
	private String group;
	private String advTxtStatus;
	private Vector<Message> messages;
	private int id, status, idService, typeService, advStatus;
	private Drawable avatar = null;
	private Utils.Authorization auth;
	private Utils.VisibleStatus visibleStatus;
	private ContactInfo contactInfo;
	/**
	 * Типы контактов (обычный, временный)
	 */
	public enum TypeContact {
		NORMAL, TEMP
	}
	;
	/**
	 * Коструктор контакта
	 *
	 * @param name имя контакта
	 * @param uin номер ICQ
	 * @param idService связанный с контактом сервис
	 * @param im_type тип протокола ICQ jabber итп
	 * @param avatar аватар
	 * @param group группа контакта к которой он принадлежит в списке
	 */
	public Contact(String group, String name, String uin, int idService, int im_type, Drawable avatar, Utils.Authorization auth, TypeContact typeContact, Utils.VisibleStatus visibleStatus) {
		this.messages = new Vector<Message>();
		this.group = group;
		this.name = name;
		this.uin = uin;
		this.idService = idService;
		this.avatar = avatar;
		// The id comes from Utils.getId; it is what getActiveChatId and the message notifications
		// compare against.
		this.id = Utils.getId();
		this.typeService = im_type;
		this.auth = auth;
		this.typeContact = typeContact;
		this.visibleStatus = visibleStatus;
		// A new contact starts offline, with no advanced status, empty status text and an empty
		// ContactInfo.
		status = Utils.STATUS_OFFLINE;
		advStatus = Utils.CONTACT_X_NONE;
		advTxtStatus = "";
		contactInfo = new ContactInfo();
	}

	public TypeContact getType() {
		return typeContact;
	}

	public void setType(TypeContact typeContact) {
		this.typeContact = typeContact;
	}


	/**
	 * Добавить новое сообщение к контакту
	 *
	 * @param msg добавляемое сообщение
	 */
	public void addMessage(Message msg) {
		Log.d(TAG, "addMessage - " + msg.uin);
		messages.add(msg);
		if (messageListener != null) {
			// Called synchronously on the caller's thread, after the message is already in the
			// list.
			messageListener.onAddMessagee(msg);
		}
	}
	/**
	* Установка метки доставленности для сообщения{@link Message}
	*
	* @param id сообщения
	*/
	public void setMessageDelivered(Context context, int id) {
		// Every message with a matching id is updated in the database and reported to the
		// listener, and no match does nothing. The database is opened and closed once per match.
		for (Message msg : messages) {
			if (msg.id == id) {
				msg.setDelivered();
				DBContactHistoryHelper dbHelper = new DBContactHistoryHelper(context, "History");
				dbHelper.open();
				dbHelper.updateMessage(msg);
				dbHelper.close();
				if (messageListener != null) {
					messageListener.onMessageeAck(msg);
				}
			}
		}
	}

	/**
	* Установка метки прочитанности для всех непрочитанных сообщений{@link Message}
	* (с конца истории до первого прочитанного)
	*/
	public void setAllMessagesAsReaded(Context context) {
		// Walks from the newest message back and stops at the first one already read, so unread
		// messages older than a read one stay unread. Example: unread, read, unread, unread marks
		// only the last two. Outgoing messages are created as read, so a sent message also stops
		// the walk.
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message msg = messages.get(i);
			if (msg.status == Utils.StatusMessage.READED) break;
			msg.status = Utils.StatusMessage.READED;
			DBContactHistoryHelper dbHelper = new DBContactHistoryHelper(context, "History");
			dbHelper.open();
			dbHelper.updateMessage(msg);
			dbHelper.close();
			Log.d(TAG, "SetReaded");
		}
	}

	/**
	* Очистка истории сообщений в контакте
	*/
	public void clearHistory() {
		// Only the in-memory list is cleared and stored history is left as it is.
		messages.clear();
	}

	/**
	* получить сообщение
	*/
	public Message getMessage(int i) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getNumMessages() - 1.
		return messages.get(i);
	}

	public Message getLastMessage() {
		int numMessages = messages.size();
		if (numMessages > 0) {
			return messages.get(numMessages - 1);
		}
		else {
			// An empty history gives null.
			return null;
		}
	}

	public int getNumMessages() {
		return messages.size();
	}

	public void setVisibilityContact(Utils.VisibleStatus visibleStatus) {
		Log.d(TAG, "setVisibilityContact - " + uin + ":" + visibleStatus);
		this.visibleStatus = visibleStatus;
	}

	public Utils.VisibleStatus getVisibilityContact() {
		return this.visibleStatus;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	public ContactInfo getContactInfo() {
		return this.contactInfo;
	}
	
	/**
	 * Возвращает ник контакта
	 *
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Изменить имя контакта
	 *
	 * @param name новое имя контакта
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Вернуть группу к которой принадлежит контакт
	 *
	 * @return имя группы
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Изменить группу для контакта
	 *
	 * @param group имя новой группы
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Вернуть номер ICQ
	 *
	 * @return номер ICQ в виде строки
	 */
	public String getUin() {
		return uin;
	}

	/**
	 * Вернуть ID сервиса, к которому привязан контакт
	 *
	 * @return ID сервиса
	 */
	public int getIdService() {
		return idService;
	}

	/**
	 * Вернуть тип протокола
	 *
	 * @return тип протокола
	 */
	public int getTypeService() {
		return this.typeService;
	}

	/**
	 * Вернуть ID контакта в рамках Account
	 *
	 * @return ID контакта в рамках Account
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Вернуть статус
	 *
	 * @return статус
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Вернуть дополнительный статус
	 *
	 * @return дополнительный статус
	 */
	public int getAdvStatus() {
		return this.advStatus;
	}

	/**
	 * Вернуть аватар
	 *
	 * @return аватар
	 */
	public Drawable getAvatar() {
		return avatar;
	}

	/**
	 * Установить аватар
	 *
	 * @param newAvatar аватар новый
	 */
	public void setAvatar(Drawable newAvatar) {
		this.avatar = newAvatar;
	}

	/**
	 * Вернуть дополнительное статусное сообщение
	 *
	 * @return сообщение
	 */
	public String getAdvTxtStatus() {
		return this.advTxtStatus;
	}

	public Utils.Authorization getAuthorizationFlag() {
		return this.auth;
	}

	/**
	 * Присвоить статус
	 *
	 * @param status статус
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Присвоить дополнительный статус
	 *
	 * @param advStatus тип статуса
	 */
	public void setAdvStatus(int advStatus) {
		this.advStatus = advStatus;
	}

	/**
	 * Присвоить дополнительный текстовый статус (null игнорируется)
	 *
	 * @param advTxtStatus дополнительный текстовый статус
	 */
	public void setAdvTxtStatus(String advTxtStatus) {
		if (advTxtStatus != null) this.advTxtStatus = advTxtStatus;
	}

	public void setAuthorization(Utils.Authorization auth) {
		this.auth = auth;
	}

	public void setOnMessageListener(OnMessageListener listener) {
		// Only one listener is kept, and a new one replaces the previous one.
		this.messageListener = listener;
	}

	public void deleteMessageListener() {
		this.messageListener = null;
	}


	/**
	* Слушатель событий сообщений контакта (добавление и подтверждение доставки)
	*/
	public interface OnMessageListener {
		public void onAddMessagee(Message msg);
		public void onMessageeAck(Message msg);
	}
}
