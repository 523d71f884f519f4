/*
 * Holds a messenger's contacts and groups in memory and mirrors changes to database helpers for
 * contacts, message history and avatars. The constructor fills the lists from the contact
 * database. Contacts are split into a normal list and a temporary list, where the group name "Not
 * in list" (any case) or a non-NORMAL stored type selects the temporary one. Lookups match a
 * contact by uin plus service id and search the normal list before the temporary one. Every
 * database access shown opens its helper and closes it again after the call. Pending authorization
 * requests are queued and handed out oldest first.
 */
package com.x19.xlive.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.x19.xlive.DBHelpers.DBContactHistoryHelper;
import com.x19.xlive.DBHelpers.DBContactListHelper;
import com.x19.xlive.DBHelpers.DBICQAvatarList;
import com.x19.xlive.Utils;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.settings.Resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A contact is identified by the pair of uin and service id, so the same uin may appear once per
 * service in each list.
 */
public class ContactList {
    private static final String TAG = "ContactList";

    /**
     * Needed only to build the localized offline status text in setOfflineForContacts.
     */
    Context         context;
    /**
     * Contacts of type NORMAL; position here is the index used by getContactAt and counted by
     * getNumContacts.
     */
    Vector<Contact> contacts      = new Vector<Contact>();
    Vector<Group>   groups        = new Vector<Group>();
    /**
     * Temporary contacts: those added under the group "Not in list" and those loaded from the
     * database with a type other than NORMAL.
     */
    Vector<Contact> temporyList   = new Vector<Contact>();

    DBICQAvatarList         dbHelperAvatar;
    DBContactHistoryHelper  dbHistory;
    DBContactListHelper     dbHelper;

    /**
     * Each entry is a map with keys "idService", "uin" and "reason"; entries are appended at the
     * end and taken from the front.
     */
    Vector<HashMap> listRequestAuth = new Vector<HashMap>();

    /**
     * A named group within one service; its id comes from Utils.getId when it is built, and groups
     * are looked up either by that id or by the pair of name and service id.
     */
    public class Group{
        public Integer id;
        public Integer idService;

        public String  name;
        public boolean isCollapse;

        public Group(Integer idService, String name){
            this.idService  = idService;
            this.id         = Utils.getId();
            this.name       = name;
        }
    }

    /**
     * Loads groups before contacts, so the group list is ready by the time contacts are split into
     * the two lists.
     */
    public ContactList(Context context) {
        this.context = context;

        dbHelperAvatar  = new DBICQAvatarList(context, "ICQAvatars");
        dbHistory       = new DBContactHistoryHelper(context, "History");

        dbHelper        = new DBContactListHelper(context, "ContactList");
        dbHelper.open();

        Vector<HashMap> list_groups = dbHelper.fetchAllGroups();
        for (int i = 0; i < list_groups.size(); i++) {
            // The stored "id" column is passed as addGroup's idService argument, and the group's
            // own id is generated afresh, so addGroup's duplicate check and "Not in list" filter
            // apply here too.
            addGroup((Integer)list_groups.get(i).get("id"), (String)list_groups.get(i).get("name"));
        }
        list_groups.clear();
        Vector<Contact> tempList = dbHelper.fetchAllContacts();
        for (int i = 0; i < tempList.size(); i ++) {
            // A NORMAL contact goes to the normal list and any other type goes to the temporary
            // list.
            if (tempList.get(i).getType() == Contact.TypeContact.NORMAL) {
                 contacts.add(tempList.get(i));
            } else {
                 temporyList.add(tempList.get(i));
            }
        }
        tempList.clear();
        dbHelper.close();
    }

    /**
     * Writes the contact to the database only; the addContact overloads call it after putting a
     * new contact into memory.
     */
    public synchronized void AddContactToDB(Contact contact) {

        dbHelper.open();
        dbHelper.addContact(contact);
        dbHelper.close();
    }

    /**
     * Finds the first contact whose uin and service id match the message, appends the message to
     * that contact's history in memory and then stores it in the history database. The normal list
     * wins when both lists hold a match. When neither does, XException is thrown and the message
     * is stored nowhere.
     */
    public synchronized void addMessage(Message message) throws XException {
        for (int i = 0; i < contacts.size(); i++) {
            if (	contacts.get(i).getUin().equals(message.uin) &&
                    contacts.get(i).getIdService() == message.idService
                ){
                contacts.get(i).addMessage(message);

                dbHistory.open();
                dbHistory.addMessage(message);
                dbHistory.close();

                return;
            }
        }

        for (int i = 0; i < temporyList.size(); i++) {
            if ( 	temporyList.get(i).getUin().equals(message.uin) &&
                    temporyList.get(i).getIdService() == message.idService
                ){
                temporyList.get(i).addMessage(message);

                dbHistory.open();
                dbHistory.addMessage(message);
                dbHistory.close();

                return;
            }
        }
        throw new XException("ContactList:addMessage", "ContactNotFound - " + message.uin);
    }



    /**
     * getContact throws for an unknown contact; the exception is caught and logged here, so
     * neither memory nor the database changes in that case.
     */
    public synchronized void setAuthorization(int idService,
                                 String uin,
                                 Utils.Authorization auth
    ){
        try{
            Log.d(TAG, "setAuthorization uin - " + uin + " auth - " +  auth);
            Contact contact = getContact(idService, uin);
            contact.setAuthorization(auth);
            dbHelper.open();
            // Null is passed for the group and name arguments, in the same way that renameGroup
            // and renameContact pass null for the fields they leave out.
            dbHelper.updateContact(
                    idService,
                    uin,
                    null,
                    null,
                    auth
                    );
            dbHelper.close();
        }
        catch(XException ex){
            Log.e(TAG, "setAuthorization", ex);
        }
    }


    /**
     * A group of "Not in list" selects the temporary list, and any other group selects the normal
     * list. An existing match is updated and returned without a database write. Otherwise a new
     * Contact is created, appended and written to the database. For example, adding the same uin
     * and service twice under group "Friends" with a new name only renames the first object and
     * returns it.
     */
    public Contact addContact(
            int idService,
            int typeService,
            String group,
            String name,
            String uin,
            Drawable avatar,
            Utils.Authorization authorization,
            Utils.VisibleStatus visibility
            ){

        Contact contact = null;

        // getAvatar falls back to the default drawable when the database has no avatar for this
        // uin.
        if (avatar == null) {
            avatar = getAvatar(uin);
        }

        // group must not be null, as equalsIgnoreCase is called on it.
        if (group.equalsIgnoreCase("Not in list") == false) {
            for (int i = 0; i < contacts.size(); i++) {
                if (    contacts.get(i).getUin().equals(uin) &&
                        contacts.get(i).getIdService() == idService
                        ) {
                    contacts.get(i).setVisibilityContact(visibility);

                    // An existing normal contact only has its visibility and name refreshed;
                    // authorization, avatar and group keep their stored values.
                    if (contacts.get(i).getName().equals(name) == false) {
                        contacts.get(i).setName(name);
                    }
                    return contacts.get(i);
                }
            }
            contact = new Contact(group, name, uin, idService, typeService, avatar, authorization, Contact.TypeContact.NORMAL, visibility);
            contacts.add(contact);
            AddContactToDB(contact);

        }else{
            // An existing temporary contact only has its name overwritten; visibility is not
            // copied here.
            for (int i = 0; i < temporyList.size(); i++) {
                if (	temporyList.get(i).getUin().equals(uin)   &&
                        temporyList.get(i).getIdService() == idService
                    ) {
                    temporyList.get(i).setName(name);
                    return temporyList.get(i);
                }
            }
            contact = new Contact(group, name, uin, idService, typeService, avatar,authorization, Contact.TypeContact.TEMP, visibility);
            temporyList.add(contact);
            AddContactToDB(contact);

        }
        return contact;
    }


    /**
     * On a match the status fields, visibility and name are copied onto the stored object, which
     * is returned; the argument is then not kept. Without a match the argument object itself is
     * appended and stored, so the caller's instance becomes the list entry.
     */
    public Contact addContact(Contact contact){

        if (contact.getAvatar() == null) {
            contact.setAvatar(getAvatar(contact.getUin()));
        }

        if (contact.getGroup().equalsIgnoreCase("Not in list") == false) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getUin().equals(contact.getUin()) &&
                        contacts.get(i).getIdService() == contact.getIdService()
                ) {
                    contacts.get(i).setVisibilityContact(contact.getVisibilityContact());
                    contacts.get(i).setStatus(contact.getStatus());
                    contacts.get(i).setAdvStatus(contact.getAdvStatus());
                    contacts.get(i).setAdvTxtStatus(contact.getAdvTxtStatus());
                    if (contacts.get(i).getName().equals(contact.getName()) == false) {
                        contacts.get(i).setName(contact.getName());
                    }
                    return contacts.get(i);
                }
            }
            contacts.add(contact);
            AddContactToDB(contact);

        }else{
            for (int i = 0; i < temporyList.size(); i++) {
                if (	temporyList.get(i).getUin().equals(contact.getUin())   &&
                        temporyList.get(i).getIdService() == contact.getIdService()
                ) {
                    temporyList.get(i).setName(contact.getName());
                    return temporyList.get(i);
                }
            }
            // Only the temporary path sets the type; a contact for the normal list keeps whatever
            // type it was built with.
            contact.setType(Contact.TypeContact.TEMP);
            temporyList.add(contact);
            AddContactToDB(contact);
        }
        return contact;
    }

    /**
     * Returns the new group, or null when the name is "Not in list" or a group with this name and
     * service id already exists, because the duplicate branch returns the still-null local.
     */
    public Group addGroup(int idService, String name){
        Group group = null;
        if (name.equalsIgnoreCase("Not in list") == false) {
            for (int i = 0; i < groups.size(); i++) {
                if (    groups.get(i).name.equals(name) &&
                        groups.get(i).idService == idService
                ){
                    return group;
                }
            }
            group = new Group(idService, name);
            groups.add(group);
        }
        return group;
    }


    /**
     * The uin comparison is case-sensitive, while addAvatar matches uins ignoring case.
     */
    public Contact getContact(int idService, String uin) throws XException{
        for (int i = 0; i < contacts.size(); i++) {
            if ( 	contacts.get(i).getUin().equals(uin) &&
                    contacts.get(i).getIdService() == idService
                    ) {
                return contacts.get(i);
            }
        }
        for (int i = 0; i < temporyList.size(); i++) {
            if ( 	temporyList.get(i).getUin().equals(uin)  &&
                    temporyList.get(i).getIdService() == idService
                    ){
                return temporyList.get(i);
            }
        }

        throw new XException("ContactList:getContact", "ContactNotFound - " + uin);
    }


    /**
     * Searches by the contact's own id, normal list first, and throws XException when neither list
     * has it.
     */
    public Contact getContact(int id) throws XException{
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId() == id) {
                return contacts.get(i);
            }
        }
        for (int i = 0; i < temporyList.size(); i++) {
            if (temporyList.get(i).getId() == id) {
                return temporyList.get(i);
            }
        }

        throw new XException("ContactList:getContact", "ContactNotFound - " + id);
    }


    /**
     * Clears the in-memory history and the stored history of every contact in both lists whose id
     * matches; it does not stop at the first match and does nothing when none match.
     */
    public void clearHistoryContact(int id) throws XException{
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId() == id) {
                contacts.get(i).clearHistory();

                dbHistory.open();
                dbHistory.clearHistory(
                                contacts.get(i).getIdService(),
                                contacts.get(i).getUin());
                dbHistory.close();
            }
        }
        for (int i = 0; i < temporyList.size(); i++) {
            if (temporyList.get(i).getId() == id) {
                temporyList.get(i).clearHistory();

                dbHistory.open();
                dbHistory.clearHistory(
                                temporyList.get(i).getIdService(),
                                temporyList.get(i).getUin());
                dbHistory.close();
            }
        }
    }

    /**
     * Indexes the normal list directly; an index outside 0..getNumContacts()-1 makes Vector.get
     * throw ArrayIndexOutOfBoundsException.
     */
    public Contact getContactAt(int n){
        return contacts.get(n);
    }

    public Contact getTempContactAt(int n){
        return temporyList.get(n);
    }

    /**
     * Returns null when no group matches, whereas getGroup(int) throws.
     */
    public Group getGroup(int idService, String name){
        for (int i = 0; i < groups.size(); i++) {
            if (    groups.get(i).name.equals(name) &&
                    groups.get(i).idService == idService
                    ){
                return groups.get(i);
            }
        }
        return null;
    }

    public Group getGroup(int id) throws XException{
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).id == id) {
                return groups.get(i);
            }
        }
        throw new XException("ContactList:getGroup", "GroupNotFound - " + id);
    }


    public Group getGroupAt(int n){
        return groups.get(n);
    }

    public int getNumContacts(){
        return contacts.size();
    }

    public int getNumTemporyContacts(){
        return temporyList.size();
    }

    public int getNumGroups(){
        return groups.size();
    }

    /**
     * Empties the in-memory lists only; the database and the authorization queue are left as they
     * are.
     */
    public void clear(){
        contacts.clear();
        groups.clear();
        temporyList.clear();
    }

    /**
     * Deletes the group's contacts from the database and then from the normal list; the temporary
     * list is not touched.
     */
    public void deleteAllContatcsByGroup(int idService, String groupName){
        dbHelper.open();
        dbHelper.deleteContactsByGroup(idService, groupName);
        dbHelper.close();

        // Removing through the iterator keeps the walk valid; removing by index inside a forward
        // loop would skip the element that shifts into the removed slot.
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (contact.getGroup().equals(groupName) &&
                contact.getIdService() == idService){
                    iterator.remove();
            }
        }
    }

    /**
     * Id NOT_IN_LIST is not looked up in groups. It deletes every temporary contact from the
     * database and from memory.
     */
    public void deleteGroup(int id){
        // Any other id removes the first group with that id together with its normal contacts; an
        // unknown id changes nothing.
        if (id != Utils.NOT_IN_LIST) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id == id) {
                    deleteAllContatcsByGroup(groups.get(i).idService, groups.get(i).name);
                    groups.remove(i);
                    return;
                }
            }
            return;
        }
        if (id == Utils.NOT_IN_LIST) {
            dbHelper.open();
            // All temporary contacts are deleted by service id and uin within one open/close of
            // the helper, and the in-memory list is cleared only afterwards.
            for (int i = 0; i < temporyList.size(); i++) {
                dbHelper.deleteContact(
                        temporyList.get(i).getIdService(),
                        temporyList.get(i).getUin()
                        );
            }
            dbHelper.close();

            temporyList.clear();
            return;
        }
    }

    /**
     * NOT_IN_LIST and unknown ids do nothing; only normal contacts are moved to the new name.
     */
    public void renameGroup(int id, String newName){
        if (id != Utils.NOT_IN_LIST) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id == id) {
                    for (int j = 0; j < contacts.size(); j++) {
                        // Contacts are matched against the group's current name, so the group
                        // itself must be renamed only after this loop; renaming it first would
                        // leave no contact matching.
                        if (contacts.get(j).getIdService() == groups.get(i).idService
                                && contacts.get(j).getGroup().equals(groups.get(i).name)){
                            contacts.get(j).setGroup(newName);
                            dbHelper.open();
                            dbHelper.updateContact(
                                    contacts.get(j).getIdService(),
                                    contacts.get(j).getUin(),
                                    newName,
                                    null,
                                    null
                            );
                            dbHelper.close();
                        }
                    }
                    groups.get(i).name = newName;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Only the normal list is searched, so a temporary contact's name is not changed here.
     */
    public void renameContact(int id, String newName){
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId() == id){
                contacts.get(i).setName(newName);
                dbHelper.open();
                dbHelper.updateContact(
                        contacts.get(i).getIdService(),
                        contacts.get(i).getUin(),
                        null,
                        newName,
                        null
                        );
                dbHelper.close();
                return;
            }
        }
    }

    /**
     * Removes the service's contacts from the database and from both lists; its groups are removed
     * separately by deleteGroupsByIdService.
     */
    public void deleteContactsByIdService(int idService){
        dbHelper.open();
        dbHelper.deleteContactsByIdService(idService);
        dbHelper.close();

        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (contact.getIdService() == idService){
                    iterator.remove();
            }
        }

        iterator = temporyList.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (contact.getIdService() == idService){
                iterator.remove();
            }
        }
    }

    /**
     * Affects memory only; groups are not written to the database by this class.
     */
    public void deleteGroupsByIdService(int idService){
        Iterator<Group> iterator = groups.iterator();
        while (iterator.hasNext()) {
            Group g = iterator.next();
            if (g.idService == idService){
                iterator.remove();
            }
        }
    }

    /**
     * Removes the first contact with this id, normal list first, from the database by service id
     * and uin and then from memory.
     */
    public void deleteContact(int id){
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId()  == id) {
                dbHelper.open();
                dbHelper.deleteContact(
                        contacts.get(i).getIdService(),
                        contacts.get(i).getUin()
                        );
                dbHelper.close();

                contacts.remove(i);
                return;
            }
        }
        for (int i = 0; i < temporyList.size(); i++) {
            if (temporyList.get(i).getId()  == id) {

                dbHelper.open();
                dbHelper.deleteContact(
                        temporyList.get(i).getIdService(),
                        temporyList.get(i).getUin()
                );
                dbHelper.close();

                temporyList.remove(i);
                return;
            }
        }
    }


    /**
     * The same STATUS_OFFLINE is passed to build the status text, so the numeric status and the
     * text agree. Only the normal list is updated.
     */
    public void setOfflineForContacts(int idService){
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getIdService() == idService) {
                contacts.get(i).setStatus(Utils.STATUS_OFFLINE);
                contacts.get(i).setAdvStatus(Utils.CONTACT_X_NONE);
                contacts.get(i).setAdvTxtStatus(ResourceManager.getStringUserStatus(
                                                context,
                                                contacts.get(i).getTypeService(),
                                                Utils.STATUS_OFFLINE));
            }
        }
    }

    /**
     * Marks every normal contact offline regardless of service; temporary contacts keep their
     * status.
     */
    public void setOfflineForContacts(){
        for (int i = 0; i < contacts.size(); i++) {
            contacts.get(i).setStatus(Utils.STATUS_OFFLINE);
            contacts.get(i).setAdvStatus(Utils.CONTACT_X_NONE);
            contacts.get(i).setAdvTxtStatus(ResourceManager.getStringUserStatus(
                                            context,
                                            contacts.get(i).getTypeService(),
                                            Utils.STATUS_OFFLINE));
        }
    }

/*************************************************************************************************
*   A V A T A R S
*************************************************************************************************/

    public synchronized String getIdAvatar(String uin){
        // Returns whatever the avatar helper stores for this uin, with no fallback value.
        dbHelperAvatar.open();
        String id = dbHelperAvatar.getIdAvatar(uin);
        dbHelperAvatar.close();
        return id;
    }


    /**
     * When nothing is stored, the default drawable Resource.DRAWABLE_NOT_AVATAR is returned
     * instead of null.
     */
    public synchronized Drawable getAvatar(String uin){
        Drawable ava = null;
        dbHelperAvatar.open();
        ava = dbHelperAvatar.getAvatar(uin);
        dbHelperAvatar.close();
        if (ava == null)
            ava = Resource.DRAWABLE_NOT_AVATAR;
        return ava;
    }
    
    /**
     * A null byte array is ignored entirely. Otherwise the bytes are stored first and then decoded
     * once into a single Drawable, which is shared by every contact in both lists whose uin
     * matches ignoring case and whatever its service id.
     */
    public synchronized void addAvatar(String idAvatar, String uin, byte[] avatar){
        if (avatar != null){
            dbHelperAvatar.open();
            dbHelperAvatar.addAvatar(idAvatar, uin, avatar);
            dbHelperAvatar.close();
    
            Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            Drawable davatar = new BitmapDrawable(bmp);
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getUin().equalsIgnoreCase(uin)){
                    contacts.get(i).setAvatar(davatar);
                }
            }
            for (int i = 0; i < temporyList.size(); i++) {
                if (temporyList.get(i).getUin().equalsIgnoreCase(uin)){
                    temporyList.get(i).setAvatar(davatar);
                }
            }
        }
    }
    
    /**
     * Removes the stored avatar only; contacts keep the Drawable already set on them.
     */
    public synchronized void deleteAvatar(String uin){
        dbHelperAvatar.open();
        dbHelperAvatar.deleteAvatar(uin);
        dbHelperAvatar.close();
    }

/*************************************************************************************************
*   A U T H O R I Z A T I O N   R E Q U E S T S
*************************************************************************************************/

    public int getNumAuth(){
        return listRequestAuth.size();
    }

    /**
     * For example, addRequestAuth(1, "42", "hi") queues {idService=1, uin="42", reason="hi"},
     * which is handed out after all earlier requests.
     */
    public void addRequestAuth(int idService, String uin, String reason){
        HashMap map = new HashMap();
        map.put("idService", idService);
        map.put("uin", uin);
        map.put("reason", reason);
        listRequestAuth.add(map);
    }

    /**
     * Removes and returns the oldest request; with an empty queue Vector.get(0) throws
     * ArrayIndexOutOfBoundsException, so getNumAuth should be checked first.
     */
    public HashMap getRequestAuthAt(){
        HashMap map = listRequestAuth.get(0);
        listRequestAuth.remove(0);
        return map;
    }
}
