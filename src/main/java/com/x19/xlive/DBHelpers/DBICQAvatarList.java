/*
 * Keeps avatar images in an SQLite table keyed by contact uin, with the avatar id stored beside
 * the bytes so a caller can tell whether a new avatar needs fetching. The DatabaseHelper creates
 * the table on first use. open() builds the helper and keeps one writable handle in mDb, which
 * every other method uses, and close() releases it through the helper. Writes replace the row for
 * a uin, reads return null for an absent row, and getAvatar decodes the stored bytes into a
 * Drawable.
 */
package com.x19.xlive.DBHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Avatar cache in table "avatars", one row per uin: the avatar's id (a hash, or the uin itself)
 * and its image bytes. open() must be called before any other method.
 */
public class DBICQAvatarList {

    public static final String KEY_ROWID 	= "_id";
    public static final String KEY_ID_AVATAR = "idAvatar";
    public static final String KEY_UIN 		= "uin";
    public static final String KEY_AVATAR 	= "avatar";

    private static final String DATABASE_TABLE = "avatars";
    private static final int DATABASE_VERSION = 1;

    /**
     * The unique constraint on uin is what makes addAvatar's replace overwrite the row instead of
     * adding a second one for the same contact.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" +
        		KEY_ROWID 	 + " integer primary key autoincrement, " +
        		KEY_ID_AVATAR + " text, " +
        		KEY_UIN 	 + " text not null unique, " +
        		KEY_AVATAR 	 + " blob not null" + ");";

    private final Context context;
    private final String databaseName;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DBICQAvatarList(Context ctx, String databaseName)
    {
        this.context = ctx;
        this.databaseName = databaseName;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context, String name)
        {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change drops every stored avatar; they come back only as they are
            // fetched again.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public DBICQAvatarList open() throws SQLException
    {
        // close() must come after open(), since mDbHelper stays null until this line runs.
        mDbHelper = new DatabaseHelper(context, databaseName);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }

    /**
     * Inserts the avatar, or replaces the one stored for the uin.
     */
    public long addAvatar(String idAvatar, String uin, byte[] avatar)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_ID_AVATAR, idAvatar);
        values.put(KEY_UIN, uin);
        values.put(KEY_AVATAR, avatar);
        // SQLite's REPLACE deletes the row that conflicts on uin and inserts a fresh one, so the
        // returned row id is new each time; -1 means the write failed.
        return mDb.replace(DATABASE_TABLE, null, values);
    }

    public boolean deleteAvatar(String uin)
    {
        return mDb.delete(DATABASE_TABLE, KEY_UIN + " = ?", new String[] { uin }) > 0;
    }

    /**
     * Returns null when no avatar is stored for the uin.
     */
    public String getIdAvatar(String uin)
    {
        Cursor c = mDb.query(DATABASE_TABLE, new String[] { KEY_ID_AVATAR }, KEY_UIN + " = ?", new String[] { uin }, null, null, null);
        // A uin matches at most one row because of the unique constraint, so only the first row is
        // read.
        String id = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return id;
    }

    /**
     * Returns null when no avatar is stored for the uin or its bytes are no image.
     */
    public Drawable getAvatar(String uin)
    {
        Cursor c = mDb.query(DATABASE_TABLE, new String[] { KEY_AVATAR }, KEY_UIN + " = ?", new String[] { uin }, null, null, null);
        byte[] avatar = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        if (avatar == null)
            return null;
        // decodeByteArray returns null for bytes that are no image, and the next line turns that
        // into a null result.
        android.graphics.Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        return (bmp == null) ? null : new BitmapDrawable(bmp);
    }
}
