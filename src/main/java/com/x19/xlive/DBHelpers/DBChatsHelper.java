/*
 * Stores which chats are open as rows of service id, uin and open time in an SQLite table, in a
 * database file whose name comes from the constructor. A caller constructs the helper, calls
 * open() to get a writable database, then adds, updates, deletes or reloads chats, and calls
 * close() at the end. fetchAllChats feeds the stored rows back into the ChatRoster singleton,
 * using contacts resolved from a ContactList, and removes rows whose contact cannot be resolved.
 */
package com.x19.xlive.DBHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.x19.xlive.Log;
import com.x19.xlive.XException;
import com.x19.xlive.messenger.ChatRoster;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;

public class DBChatsHelper {
    private static final String KEY_ROWID   = "_id";
    private static final String KEY_ID      = "idService";
    private static final String KEY_UIN     = "uin";
    private static final String KEY_TIME    = "time";
    
    private static final String TAG = "DBChatsHelper";
    /**
     * Static and overwritten by every constructor, so the next open() uses whichever name was set
     * most recently.
     */
    private static String DATABASE_NAME = "chats";
    
    private static final String DATABASE_TABLE = "chats";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, so every stored chat is
     * lost instead of migrated.
     */
    private static final int DATABASE_VERSION = 6;
    
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" +
        		KEY_ROWID + " integer primary key autoincrement, " +
        		KEY_ID + " integer not null, " +
        		KEY_UIN + " text not null," + 
        		KEY_TIME + " long not null" + ");";
    private final Context context; 
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DBChatsHelper(Context ctx, String databaseUIN) 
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
     * Must run before any other method, because mDbHelper and mDb stay null until here;
     * getWritableDatabase runs onCreate the first time the file is created.
     */
    public DBChatsHelper open() throws SQLException 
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
     * The row id returned by insert is not checked; false comes back only when a
     * SQLiteConstraintException reaches this method.
     */
    public boolean addChat (int idService, String uin, long timeOpen)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, idService);        
        initialValues.put(KEY_UIN, uin);
        initialValues.put(KEY_TIME, timeOpen);

        try {
            mDb.insert(DATABASE_TABLE, null, initialValues);
        } catch (SQLiteConstraintException  se) {
            Log.e("Error insert row: " + se.toString());
            return false;
        }
        
        return true;        
    }
    
    public boolean deleteChat(int idService, String uin) 
    {
        // The service id is written into the SQL text and the uin is bound as a parameter; true
        // means at least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ID + "=" + idService + " AND " +
        		KEY_UIN + "=?", new String[] { String.valueOf(uin) }) > 0;
    }
             
    /**
     * For each stored row, the contact is looked up by (service id, uin) and registered with
     * ChatRoster using the stored time, then the row's time is rewritten from the chat ChatRoster
     * returns. An XException from either step deletes that row and the loop continues; an
     * SQLException ends the load and is only logged.
     */
    public void fetchAllChats(ContactList contactList) 
    {
    	try
    	{
    		Cursor c = mDb.query(DATABASE_TABLE, new String[] {
                    KEY_ROWID, KEY_ID, KEY_UIN, KEY_TIME}, 
                    null, 
                    null, 
                    null, 
                    null, 
                    null);
                if (c != null) 
                {
                	int numRows = c.getCount();
    	            c.moveToFirst();
    	            for (int i = 0; i < numRows; ++i) 
    	            {
    	            	try {
        	                Contact contact = contactList.getContact(c.getInt(1), c.getString(2));
        	                ChatRoster.Chat chat = ChatRoster.Get().addChat(contact, c.getLong(3));
		            		updateChat(chat.contact.getIdService(), chat.contact.getUin(), chat.timeOpen);
    	            	} catch (XException e) {
			                deleteChat(c.getInt(1), c.getString(2));
					        Log.e(e.toString());
		                }    		
    	                c.moveToNext();
    	            }	                    
                    c.close();
                }
    	}
    	catch(SQLException e)
    	{
           Log.e(e.toString());
    	}    	
    }

     /**
      * Changes only the time column of rows that match both service id and uin; false means no row
      * matched.
      */
     public boolean updateChat (int idService, String uin, long time)
     {
    	 ContentValues args = new ContentValues();    	 
    	 args.put(KEY_TIME, time);         
    	 
    	 return mDb.update(DATABASE_TABLE, args, KEY_ID + "=" + idService + " AND " + 
    			 KEY_UIN + "=?", new String[] { String.valueOf(uin) }) > 0;
     }
    
}
