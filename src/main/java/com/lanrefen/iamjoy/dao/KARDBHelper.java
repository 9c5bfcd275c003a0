/*
 * Opens one SQLite file holding two tables: cached tag entries and per-account play history. Tag
 * entries are written as a batch in one transaction and read back by type in insertion order; only
 * deleteTagContentByType removes entries of a type. History rows are written one at a time with
 * replace on conflict and read back per account, newest first. A null account is stored and
 * queried as "", so both sides match. Every query closes its cursor in a finally block.
 */
package com.lanrefen.iamjoy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: the cached tag lists (banners, albums, categories) and the play history.
 */
public class KARDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "kar.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_TAG = "tag_content";
    private static final String TABLE_HISTORY = "history_story";

    private static KARDBHelper instance;

    /**
     * The application context the helper was built with; newInstance compares it to decide whether
     * the cached helper can be reused.
     */
    private final Context context;

    /** One helper for the application (a new one when the application is new). */
    public static synchronized KARDBHelper newInstance(Context context) {
        // Any caller's context maps to the same application context, so the helper is rebuilt only
        // when the application object differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new KARDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private KARDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tag table has no unique key, so inserting the same entries twice keeps both copies.
        // Position is stored, but rows are read back in _id order.
        db.execSQL("CREATE TABLE " + TABLE_TAG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, uri TEXT, position INTEGER, type TEXT, parent_name TEXT)");
        // One row per (fid, user): inserting the same story again replaces the old row.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " fid INTEGER, artist TEXT, n TEXT, is_collection INTEGER, modify_time INTEGER,"
                + " user TEXT, UNIQUE (fid, user) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<TagContentDB> queryTagContentByType(String type) {
        List<TagContentDB> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_TAG, null, "type = ?",
                new String[]{type}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                TagContentDB item = new TagContentDB();
                item.setName(cursor.getString(cursor.getColumnIndex("name")));
                item.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                item.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                item.setType(cursor.getString(cursor.getColumnIndex("type")));
                item.setParentName(cursor.getString(cursor.getColumnIndex("parent_name")));
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void deleteTagContentByType(String type) {
        getWritableDatabase().delete(TABLE_TAG, "type = ?", new String[]{type});
    }

    public void insertTagContentList(List<TagContentDB> list) {
        SQLiteDatabase db = getWritableDatabase();
        // All inserts of one call commit together. If anything throws before
        // setTransactionSuccessful, endTransaction rolls the whole batch back, and an empty list
        // commits nothing.
        db.beginTransaction();
        try {
            for (TagContentDB item : list) {
                ContentValues values = new ContentValues();
                values.put("name", item.getName());
                values.put("uri", item.getUri());
                values.put("position", item.getPosition());
                values.put("type", item.getType());
                values.put("parent_name", item.getParentName());
                // insert reports a failed row by returning -1 rather than throwing, so such a row
                // is skipped without undoing the batch.
                db.insert(TABLE_TAG, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The play history of one account, newest first.
     */
    public List<HistoryStory> queryAllHistoryStory(String user) {
        List<HistoryStory> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, null, "user = ?",
                new String[]{user == null ? "" : user}, null, null, "modify_time DESC");
        try {
            while (cursor.moveToNext()) {
                HistoryStory item = new HistoryStory();
                item.setFid(cursor.getLong(cursor.getColumnIndex("fid")));
                item.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
                item.setN(cursor.getString(cursor.getColumnIndex("n")));
                // Stored as 0 or 1, so any non-zero value reads as true.
                item.setIsCollection(cursor.getInt(cursor.getColumnIndex("is_collection")) != 0);
                item.setModifyTime(cursor.getLong(cursor.getColumnIndex("modify_time")));
                item.setUser(cursor.getString(cursor.getColumnIndex("user")));
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void insertHistoryStory(HistoryStory item) {
        ContentValues values = new ContentValues();
        values.put("fid", item.getFid());
        values.put("artist", item.getArtist());
        values.put("n", item.getN());
        values.put("is_collection", item.getIsCollection() ? 1 : 0);
        values.put("modify_time", item.getModifyTime());
        values.put("user", item.getUser() == null ? "" : item.getUser());
        // A replaced row gets a new _id and the new modify_time, so replaying a story moves it to
        // the top of queryAllHistoryStory when that time is the newest.
        getWritableDatabase().insertWithOnConflict(TABLE_HISTORY, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
