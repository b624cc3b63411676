/*
 * Describes the whole database schema at version 30. It creates or drops the table of each of the
 * ten DAOs, and supplies the SQLiteOpenHelper that opens the file at that version. It also
 * registers each DAO class so new sessions can be built from their configurations. DevOpenHelper
 * upgrades by dropping every table and creating them again, so any change to SCHEMA_VERSION wipes
 * the stored data the next time the database is opened.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster{
    /**
     * Passed to SQLiteOpenHelper. Raising it makes an existing database run onUpgrade the next
     * time it is opened.
     */
    public static final int SCHEMA_VERSION = 30;

    /**
     * With ifNotExists true, tables that already exist are left alone. onCreate passes false
     * because it runs on a newly created database.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TopicEntityDao.createTable(db,ifNotExists);
        MessageEntityDao.createTable(db,ifNotExists);
        UserEntityDao.createTable(db,ifNotExists);
        StickerPackDao.createTable(db,ifNotExists);
        StickerDao.createTable(db,ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        NotificationMessageDao.createTable(db, ifNotExists);
        ImageDao.createTable(db, ifNotExists);
        LanguageDao.createTable(db, ifNotExists);
        StringsDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TopicEntityDao.dropTable(db,ifExists);
        MessageEntityDao.dropTable(db,ifExists);
        UserEntityDao.dropTable(db,ifExists);
        StickerPackDao.dropTable(db,ifExists);
        StickerDao.dropTable(db,ifExists);
        NotificationDao.dropTable(db,ifExists);
        NotificationMessageDao.dropTable(db,ifExists);
        ImageDao.dropTable(db, ifExists);
        LanguageDao.dropTable(db, ifExists);
        StringsDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper{
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory){
            super(context, name, factory, SCHEMA_VERSION);
        }
        /**
         * SQLiteOpenHelper calls this when the database is first created.
         */
        public void onCreate(SQLiteDatabase db){
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registration fills daoConfigMap, which newSession hands to DaoSession. A DAO class left out
     * here would have no configuration there.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TopicEntityDao.class);
        registerDaoClass(MessageEntityDao.class);
        registerDaoClass(UserEntityDao.class);
        registerDaoClass(StickerPackDao.class);
        registerDaoClass(StickerDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(NotificationMessageDao.class);
        registerDaoClass(ImageDao.class);
        registerDaoClass(LanguageDao.class);
        registerDaoClass(StringsDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
