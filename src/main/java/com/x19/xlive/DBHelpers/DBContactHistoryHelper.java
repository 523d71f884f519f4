/*
 * Keeps per-contact message history in an SQLite table, one row per message holding its ids, the
 * contact uin, the text, the time and three 0/1 flags for read status, direction and delivery.
 * After open(), callers insert messages, update their flags, delete single rows or a contact's
 * whole history, and load a contact's history back as Message objects, then call close(). Enum
 * values are flattened to 1 or 0 on write and rebuilt from those numbers on read.
 */
package com.x19.xlive.DBHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.x19.xlive.Utils;
import com.x19.xlive.messenger.Message;
import com.x19.xlive.messenger.settings.Settings;

import java.util.Vector;

public class DBContactHistoryHelper {
	
	/**
	 * A non-static inner class, so it reads this instance's DATABASE_NAME and DATABASE_VERSION
	 * when open() creates it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper 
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
            android.util.Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Any version change drops the messages table, so history is discarded instead of
            // migrated.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }
    
	public final String KEY_ID 			= "message_id";
	public final String KEY_SERVICE_ID 	= "service_id";
    public final String KEY_CONTACT_UIN = "contact_uin";
    public final String KEY_MESSAGE 	= "msg";
    public final String KEY_TIME		= "time";
    public final String KEY_STATUS 		= "status";
    public final String KEY_DIRECT 		= "direct";
    public final String KEY_DELIVERY	= "delivery";
    public final String KEY_ROWID 		= "_id";    
    private final String TAG = "DBContactHistoryHelper";
    /**
     * Set by the constructor, so each instance opens its own database file.
     */
    private String DATABASE_NAME = "";    
    private final String DATABASE_TABLE = "messages";
    /**
     * The time column is text: addMessage stores the long as its decimal string, and
     * fetchAllMessages parses it back with Long.valueOf.
     */
    private final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " +
            										  KEY_ID + " integer not null," +
            										  KEY_SERVICE_ID + " integer not null, " +
                                                      KEY_CONTACT_UIN + " text not null, " +
                                                      KEY_MESSAGE + " text not null, " +
                                                      KEY_TIME + " text not null, " +                                                                
                                                      KEY_STATUS + " integer not null, " + 
                                                      KEY_DIRECT + " integer not null," +
                                                      KEY_DELIVERY + " integer not null" + ");";
    private final int DATABASE_VERSION = 5;

    private final Context context; 
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DBContactHistoryHelper(Context ctx, String databaseUIN) 
    {
        this.context = ctx;
        DATABASE_NAME = databaseUIN;
    }
            
    public DBContactHistoryHelper open() throws SQLException 
    {
        mDbHelper = new DatabaseHelper(context);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    public void close() 
    {
        mDbHelper.close();
    }    
        
    public long addMessage(Message message) 
    {
    	if (Settings.DEBUG)
    		android.util.Log.i(TAG, "addMessage: " + DATABASE_NAME);
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, message.id);
        initialValues.put(KEY_SERVICE_ID, message.idService);
        initialValues.put(KEY_CONTACT_UIN, message.uin);
        initialValues.put(KEY_MESSAGE, message.textMessage);
        initialValues.put(KEY_TIME, String.valueOf(message.time));
        // READED maps to 1 and any other status to 0; direction and delivery follow the same
        // pattern, with INCOME and DELIVERED as 1.
        int status = (message.status == Utils.StatusMessage.READED)?1:0;
        initialValues.put(KEY_STATUS, status);
        int direct = (message.direction == Utils.DirectionMessage.INCOME)?1:0;
        initialValues.put(KEY_DIRECT, direct);
        int delivery = (message.delStatus == Message.DeliveryStatus.DELIVERED)?1:0;
        initialValues.put(KEY_DELIVERY, delivery);

        // Returns the new row id from insert, the key that deleteMessage expects.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    public boolean updateMessage (Message message)
    {
   	 	ContentValues args = new ContentValues();
    	int del = (message.delStatus == Message.DeliveryStatus.DELIVERED)?1:0;
    	args.put(KEY_DELIVERY, del);
    	int status = (message.status == Utils.StatusMessage.READED)?1:0;
        args.put(KEY_STATUS, status);
        
        // Matches on message_id, not _id, so every row carrying this message id is updated,
        // whatever its contact.
        String whereClause = KEY_ID + "=" + message.id;

        return mDb.update(DATABASE_TABLE, args, whereClause, null) > 0;
    }
      
    public boolean deleteMessage(long rowId) 
    {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Removes all messages for one contact on one service; false when that contact had none.
     */
    public boolean clearHistory(int idService, String uin)
    {
    	String whereClause = KEY_SERVICE_ID + "=" + idService + " AND " + KEY_CONTACT_UIN + " = ?";
    	return mDb.delete(DATABASE_TABLE, whereClause, new String[] { String.valueOf(uin) }) > 0;
    }
              
    public Vector<Message> fetchAllMessages(int idService, String uin) 
    {
    	Vector<Message> ret = new Vector<Message>();
    	try
    	{
    		String searchIn = KEY_SERVICE_ID + "=" + idService + " AND " + KEY_CONTACT_UIN + " = ?";
			Cursor c = mDb.query(  	DATABASE_TABLE, 
							new String[] { KEY_ROWID, KEY_ID, KEY_SERVICE_ID, KEY_CONTACT_UIN, KEY_MESSAGE, KEY_TIME, KEY_STATUS, KEY_DIRECT, KEY_DELIVERY}, 
                            searchIn, 
                            new String[] { String.valueOf(uin) }, 
                            null, 
                            null, 
                            null);

			int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) 
            {
            	// Indexes follow the projection order: 2 service id, 3 uin, 4 text, 5 time, 7
            	// direction. Every loaded message gets STATUS_HISTORY and READED, and the status
            	// column at index 6 is not read.
            	Message message = new Message(c.getInt(2), 
                                   c.getString(3), 
                                   c.getString(4), 
                                   Long.valueOf(c.getString(5)).longValue(), 
                                   Utils.STATUS_HISTORY, 
                                   Utils.StatusMessage.READED, 
                                   (c.getInt(7) == 1)?Utils.DirectionMessage.INCOME:Utils.DirectionMessage.OUTCOME);
            	// message_id is restored after construction so that a later updateMessage matches
            	// this row.
            	message.id = c.getInt(1);
            	
            	if(c.getInt(8) == 1)
            		message.setDelivered();
            	
            	ret.add(message);
                c.moveToNext();
            }
            c.close();
    	}
    	catch(SQLException e)
        {
    	   // On a query error, the messages gathered so far are still returned, possibly an empty
    	   // vector.
    	   android.util.Log.e(TAG, "fetchAllContacts", e);
        }    
    	
    	return ret;
    }
}
