/*
 * Stores the user's configured IM accounts in SQLite and rebuilds live service objects from them.
 * addService flattens an IMService into one row, and the update methods change selected columns of
 * the row found by its service id. fetchAllServices reads the rows back in insertion order and
 * constructs the matching IMService subclass for each type code. The helper creates the table on
 * first open and drops it on a version change; every method uses the single writable handle that
 * open() stores in mDb.
 */
package com.x19.xlive.DBHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.x19.xlive.Log;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.services.gtalk.GTalkService;
import com.x19.xlive.messenger.services.icq.ICQService;
import com.x19.xlive.messenger.services.mrim.MrimService;
import com.x19.xlive.messenger.services.odnoklassniki.OKService;
import com.x19.xlive.messenger.services.vk.VKService;
import com.x19.xlive.messenger.services.xmpp.XMPPConfig;
import com.x19.xlive.messenger.services.xmpp.XMPPService;
import com.x19.xlive.messenger.settings.Resource;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The user's IM services in table "services", one row per service keyed by its id; open() must
 * be called before any other method.
 */
public class DBServicesHelper {

    public static final String KEY_ROWID 	= "_id";
    public static final String KEY_ID 		= "idService";
    public static final String KEY_TYPE 	= "type";
    public static final String KEY_NAME 	= "name";
    public static final String KEY_UIN 		= "uin";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AVATAR 	= "avatar";
    public static final String KEY_AGE 		= "age";
    public static final String KEY_GENDER 	= "gender";

    private static final String DATABASE_TABLE = "services";
    private static final int DATABASE_VERSION = 1;

    /**
     * idService is unique, so adding a service whose id is already stored fails instead of
     * duplicating it; age and gender are 0 when a row is inserted without them.
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" +
        		KEY_ROWID 	 + " integer primary key autoincrement, " +
        		KEY_ID 		 + " integer not null unique, " +
        		KEY_TYPE 	 + " integer not null, " +
        		KEY_NAME 	 + " text, " +
        		KEY_UIN 	 + " text not null, " +
        		KEY_PASSWORD + " text, " +
        		KEY_AVATAR 	 + " blob, " +
        		KEY_AGE 	 + " integer not null default 0, " +
        		KEY_GENDER 	 + " integer not null default 0" + ");";

    private final Context context;
    private final String databaseName;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DBServicesHelper(Context ctx, String databaseName)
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
            // A version change discards all stored accounts, passwords and avatars.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    public DBServicesHelper open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(context, databaseName);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }

    public long addService(IMService service)
    {
        // The row keeps type, name, uin and password so that fetchAllServices can pass them to the
        // service's constructor; the id column is not read back there, because the constructed
        // service supplies its own id, which ICQService derives from type and uin.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, service.getId());
        values.put(KEY_TYPE, service.getType());
        values.put(KEY_NAME, service.getUserName());
        values.put(KEY_UIN, service.getUin());
        values.put(KEY_PASSWORD, service.getPassword());
        values.put(KEY_AGE, service.getAge());
        values.put(KEY_GENDER, service.getGender());
        Drawable avatar = service.getAvatar();
        // Only bitmap avatars are stored, and the shared no-avatar placeholder is skipped by
        // identity. A service without its own picture therefore leaves the column null and loads
        // back with the placeholder.
        if (avatar instanceof BitmapDrawable && avatar != Resource.DRAWABLE_NOT_AVATAR) {
            // PNG is lossless and ignores the quality argument, so the stored bytes decode back to
            // the same pixels.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((BitmapDrawable) avatar).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(KEY_AVATAR, out.toByteArray());
        }
        // insert returns the new row id, or -1 when the unique idService constraint or another
        // error stops the write.
        return mDb.insert(DATABASE_TABLE, null, values);
    }

    public boolean deleteService(int idService)
    {
        // True only when a row with this service id existed and was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ID + " = ?", new String[] { String.valueOf(idService) }) > 0;
    }

    /**
     * A null argument leaves its column as it is.
     */
    public boolean updateService(int idService, String userName, String password, byte[] avatar)
    {
        ContentValues values = new ContentValues();
        if (userName != null)
            values.put(KEY_NAME, userName);
        if (password != null)
            values.put(KEY_PASSWORD, password);
        if (avatar != null)
            values.put(KEY_AVATAR, avatar);
        // With nothing to change, no update is issued and false is returned, the same result as
        // when no row matches.
        if (values.size() == 0)
            return false;
        return mDb.update(DATABASE_TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(idService) }) > 0;
    }

    public boolean updateAgeAndGender(int idService, int age, int gender)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_AGE, age);
        values.put(KEY_GENDER, gender);
        // Both columns are always written together; the result is false when no stored service has
        // this id.
        return mDb.update(DATABASE_TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(idService) }) > 0;
    }

    /**
     * Rebuilds each stored service by its type, in the order they were added; a row of an unknown
     * type is skipped.
     */
    public Vector<IMService> fetchAllServices()
    {
        Vector<IMService> ret = new Vector<IMService>();
        // Ordering by the autoincrement row id yields the services in the order they were
        // inserted. The column indexes below follow this projection: 0 type, 1 name, 2 uin, 3
        // password, 4 avatar, 5 age, 6 gender.
        Cursor c = mDb.query(DATABASE_TABLE, new String[] {
                KEY_TYPE, KEY_NAME, KEY_UIN, KEY_PASSWORD, KEY_AVATAR, KEY_AGE, KEY_GENDER}, null, null, null, null, KEY_ROWID);
        while (c.moveToNext())
        {
            String name = c.getString(1);
            String uin = c.getString(2);
            String password = c.getString(3);
            byte[] bytes = c.getBlob(4);
            // A null blob and bytes that fail to decode both end up as the shared placeholder,
            // which mirrors how addService skipped it.
            Bitmap bmp = (bytes == null) ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Drawable avatar = (bmp == null) ? Resource.DRAWABLE_NOT_AVATAR : new BitmapDrawable(bmp);

            IMService service = null;
            switch (c.getInt(0))
            {
                case Utils.ICQ_SERVICE : service = new ICQService(context, name, uin, password, avatar); break;
                // XMPP services are built with a default XMPPConfig, since this table stores no
                // configuration.
                case Utils.XMPP_SERVICE : service = new XMPPService(context, new XMPPConfig(), name, uin, password, avatar); break;
                case Utils.VK_SERVICE : service = new VKService(context, name, uin, password, avatar); break;
                case Utils.GTALK_SERVICE : service = new GTalkService(context, name, uin, password, avatar); break;
                case Utils.MRIM_SERVICE : service = new MrimService(context, name, uin, password, avatar); break;
                case Utils.ODNOKLASSNIKI_SERVICE : service = new OKService(context, name, uin, password, avatar); break;
                default : Log.d("Unknown service type " + c.getInt(0)); break;
            }
            if (service == null)
                continue;
            // Age and gender are not constructor arguments, so they are set on the built service
            // afterwards.
            service.setAge(c.getInt(5));
            service.setGender(c.getInt(6));
            ret.add(service);
        }
        c.close();
        return ret;
    }
}
