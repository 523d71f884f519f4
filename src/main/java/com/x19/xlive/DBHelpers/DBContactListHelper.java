/*
 * Persists the contact list in an SQLite table of service id, group, name, uin, protocol and an
 * auth flag, in a database named by the constructor. After open(), callers add, update, rename or
 * delete contacts and groups by service id, uin or group name, and reload the whole list as
 * Contact objects. While loading, fetchAllContacts keeps a separate avatar database open and
 * attaches each contact's stored avatar, or a default drawable when none is found. A group named
 * "Not in list" marks loaded contacts as temporary.
 */
package com.x19.xlive.DBHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;

import com.x19.xlive.Log;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.settings.Resource;

import java.util.HashMap;
import java.util.Vector;

public class DBContactListHelper {
	
    public static final String KEY_ROWID 	= "_id";
    public static final String KEY_ID 		= "idProtocol";
    public static final String KEY_GROUP 	= "groupOfContact";
    public static final String KEY_NAME 	= "name";
    public static final String KEY_UIN 		= "uin";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_AUTH 	= "isNeedAuth";
    
    private static final String TAG = "DBContactListHelper";
    /**
     * Static and overwritten by every constructor, so the next open() uses whichever name was set
     * last.
     */
    private static String DATABASE_NAME = "data";
    		
    private static final String DATABASE_TABLE = "contacts";
    
    /**
     * Raising this number makes onUpgrade drop and recreate the contacts table, losing all stored
     * contacts.
     */
    private static final int DATABASE_VERSION = 4;
    
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" +
        		KEY_ROWID 	 + " integer primary key autoincrement, " +
        		KEY_ID 		 + " integer not null," +
        		KEY_GROUP 	 + " text not null, " +
                KEY_NAME 	 + " text not null, " +
                KEY_UIN 	 + " text not null, " +
                KEY_PROTOCOL + " integer not null, " +
                KEY_AUTH	 + " integer not null" + ");";

    private final Context context; 
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    public DBContactListHelper(Context ctx, String databaseUIN) 
    {
        this.context = ctx;
        DATABASE_NAME = databaseUIN;
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.d("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }    
    
    /**
     * Must run before any other method, because mDb stays null until here.
     */
    public DBContactListHelper open() throws SQLException 
    {
        mDbHelper = new DatabaseHelper(context);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() 
    {
        mDbHelper.close();
    }                
    
    /**
     * Stores the auth requirement as 1 for NEEDAUTH and 0 otherwise; returns the new row id, or -1
     * if insert fails.
     */
    public long addContact(Contact contact) 
    {
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, contact.getIdService());
        initialValues.put(KEY_GROUP, contact.getGroup());
        initialValues.put(KEY_NAME, contact.getName());
        initialValues.put(KEY_UIN, contact.getUin());
        initialValues.put(KEY_PROTOCOL, contact.getTypeService());
        int auth = (contact.getAuthorizationFlag() == Utils.Authorization.NEEDAUTH)?1:0;
        initialValues.put(KEY_AUTH, auth);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * A null uin returns false without touching the database; an SQLiteException is logged and
     * also yields false.
     */
    public boolean deleteContact(int idService, String uin)  
    {   
    	boolean ret = false;
    	try {
    		if (uin != null) { 
	    		StringBuilder whereClause = new StringBuilder();
	
	    		whereClause.append(KEY_ID);
	    		whereClause.append("=");
	    		whereClause.append(idService);
	    		whereClause.append(" AND ");
	    		whereClause.append(KEY_UIN);
	    		whereClause.append(" = ?");
	    		ret = mDb.delete(DATABASE_TABLE, whereClause.toString(), new String[] { uin }) > 0;
    		}
    	}
    	catch(SQLiteException exp)
    	{
    		Log.e("deleteContact uin - " + uin);
    	}
    	return ret;
    }
    
    /**
     * Deletes every contact whose group equals the given name, on all services.
     */
    public boolean removeGroup (String group)
    {
    	StringBuilder whereClause = new StringBuilder();
    	
    	whereClause.append(KEY_GROUP);
    	whereClause.append('=');
    	whereClause.append('?');
    	
    	return mDb.delete(DATABASE_TABLE, whereClause.toString() , new String[] { String.valueOf(group) }) > 0;
    }
    
    /**
     * Reads every contact row and builds a Contact for each, looking up the avatar by uin in the
     * "ICQAvatars" database. An SQLException stops the walk, and the contacts built so far are
     * returned.
     */
    public Vector<Contact> fetchAllContacts()
    {
    	DBICQAvatarList dbHelperAvatar = new DBICQAvatarList(context, "ICQAvatars");
    	dbHelperAvatar.open();
    	
    	Vector<Contact> ret = new Vector<Contact>();    	
    	try
    	{
    		Cursor c = mDb.query(DATABASE_TABLE, new String[] {
                    KEY_ROWID, KEY_ID, KEY_GROUP, KEY_NAME, KEY_UIN, KEY_PROTOCOL, KEY_AUTH}, null, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();
            
            for (int i = 0; i < numRows; ++i) 
            {
            	if (c.getCount() > 0) {
	            	Drawable ava = dbHelperAvatar.getAvatar(c.getString(4));
    	    		Contact.TypeContact type;
                    type = Contact.TypeContact.TEMP;
                    // A group of "Not in list" (any letter case) loads the contact as TEMP, and
                    // any other group as NORMAL.
                    if (c.getString(2).equalsIgnoreCase("Not in list")) {
                    	type = Contact.TypeContact.TEMP;
                    }
                    else
                    {
                    	type = Contact.TypeContact.NORMAL;
                    }
	            	// The constructor arguments do not follow column order: group (2), name (3),
	            	// uin (4), service id (1), protocol (5). A missing avatar falls back to
	            	// Resource.DRAWABLE_NOT_AVATAR.
	            	Contact contact = new Contact (c.getString(2) , 
	                		c.getString(3), c.getString(4), 
	                		c.getInt(1), 
	                		c.getInt(5),
	                		(ava == null)?Resource.DRAWABLE_NOT_AVATAR:ava,
	                		(c.getInt(6) == 1)?Utils.Authorization.NEEDAUTH:Utils.Authorization.AUTH,
                            type,
                            Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
	                ret.add(contact);
    	            c.moveToNext();
            	}
            }
            c.close();
    	}
    	catch(SQLException e)
    	{
    	   Log.e(e.getMessage());
    	} 
    	// Reached after both success and a caught SQLException, so the avatar database is closed
    	// in either case.
    	dbHelperAvatar.close();
    	return ret;
    }
    
    /**
     * Yields one map per contact row, not per distinct group, with "id" holding the service id and
     * "name" the group. A group with three contacts therefore appears three times.
     */
    public Vector<HashMap> fetchAllGroups()
    {
    	Vector<HashMap> ret = new Vector<HashMap>();    	
    	try
    	{
    		Cursor c = mDb.query(DATABASE_TABLE, new String[] {
                    KEY_ROWID, KEY_ID, KEY_GROUP, KEY_NAME, KEY_UIN, KEY_PROTOCOL, KEY_AUTH}, null, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) 
            {
            	HashMap map = new HashMap();
            	map.put("id", c.getInt(1));
            	map.put("name", c.getString(2));
            	ret.add(map);            	
                c.moveToNext();
            }
            c.close();
    	}
    	catch(SQLException e)
    	{
    	   Log.e(e.getMessage());
    	}
    	
    	return ret;
    }

    /**
     * Selects the row whose _id is rowId + 1, so rowId 0 reads _id 1. The avatar is passed as
     * null, unlike fetchAllContacts.
     */
    public Contact getContact(int rowId) throws SQLException 
    {
        Cursor c =
                mDb.query(true, DATABASE_TABLE, new String[] {
                		KEY_ROWID, KEY_ID, KEY_GROUP, KEY_NAME, KEY_UIN, KEY_PROTOCOL, KEY_AUTH}, 
                		KEY_ROWID + "=" + (rowId + 1), null, null, null, null, null);
        
        if (c != null) 
        {
            c.moveToFirst();
        }
        
        Contact.TypeContact type;
        type = Contact.TypeContact.TEMP;
        if (c.getString(2).equalsIgnoreCase("Not in list")) {
        	type = Contact.TypeContact.TEMP;
        }
        else
        {
        	type = Contact.TypeContact.NORMAL;
        }
        
        Contact contact = new Contact (c.getString(2) , 
        		c.getString(3), c.getString(4), c.getInt(1), c.getInt(5), null, 
        		(c.getInt(6) == 1)?Utils.Authorization.NEEDAUTH:Utils.Authorization.AUTH,
        		type,
                Utils.VisibleStatus.CONTACT_NOT_IN_LIST);

        c.close();
        return contact;
    }
   
    /**
     * Moves every contact in oldName to newName on all services; true when at least one row
     * changed.
     */
    public boolean renameGroup(String oldName, String newName)
    {
    	ContentValues args = new ContentValues();
    	if (newName != null) {
    		args.put(KEY_GROUP, newName);
    	}
    	
    	Log.d("renameGroup: " + oldName + " newName: " + newName);
    	return mDb.update(DATABASE_TABLE, args, KEY_GROUP + "=?", new String[] { String.valueOf(oldName) }) > 0;
    }

    /**
     * Only non-null arguments are written, so a null group, name or needAuth leaves that column as
     * it is; rows match on service id and uin.
     */
    public boolean updateContact(int idService , String uin, String group, String name, Utils.Authorization needAuth) {
    	ContentValues args = new ContentValues();
    	if (group != null) {
    		args.put(KEY_GROUP, group);
    	}
    	if (name != null) {
    		args.put(KEY_NAME, name);
    	}
    	if (needAuth != null) {
    		int auth = (needAuth == Utils.Authorization.NEEDAUTH)?1:0;
    		args.put(KEY_AUTH, auth);
    	}

    	StringBuilder whereClause = new StringBuilder();

		whereClause.append(KEY_ID);
		whereClause.append("=");
		whereClause.append(idService);
		whereClause.append(" AND ");
		whereClause.append(KEY_UIN);
		whereClause.append(" = ?");

		return mDb.update(DATABASE_TABLE, args, whereClause.toString(), new String[] { String.valueOf(uin) }) > 0;
    }
    
    /**
     * The id is wrapped in quotes; because of the column's integer affinity, SQLite converts the
     * quoted text to a number before comparing, so '3' matches the same rows as 3.
     */
    public boolean deleteContactsByIdService(int idService)
    {
    	StringBuilder whereClause = new StringBuilder();
    	
    	whereClause.append(KEY_ID);    	
    	whereClause.append('=');
    	whereClause.append('\'');
    	whereClause.append(idService);
    	whereClause.append('\'');    	
    	
    	return mDb.delete(DATABASE_TABLE, whereClause.toString() , null) > 0;
    }
    
    /**
     * An idService of -1 widens the match to the group on every service; any exception is logged
     * and reported as false.
     */
    public boolean deleteContactsByGroup(int idService, String group)
    {
    	StringBuilder whereClause = new StringBuilder();
    	boolean ret = false;
    	
    	if (idService != -1) {
    		whereClause.append(KEY_ID);
    		whereClause.append('=');
    		whereClause.append(idService);
    		whereClause.append(" AND ");
    		whereClause.append(KEY_GROUP);
    		whereClause.append('=');
    		whereClause.append('?');
    	}
    	else {
    		whereClause.append(KEY_GROUP);
    		whereClause.append('=');
    		whereClause.append('?');
    	}
    	
    	try {
	    	if (mDb.delete(DATABASE_TABLE, whereClause.toString() , new String[] { String.valueOf(group) }) > 0)
	    	{
	    		ret = true;
	    	}
    	}
    	catch (Exception e) {
    		Log.e(e.getMessage());
    	}
    	
    	return ret;
    }
}
