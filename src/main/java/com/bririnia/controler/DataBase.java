/*
 * Keeps this device's account in a one-row SQLite table. init creates the row once with defaults
 * and returns its id, and every getter and updater then works on that id through the private get
 * and update helpers. After a successful login, LoginProgresse fills the row through subscribe;
 * other code reads the server, ports and flags back and updates the state and the seen count.
 * Every value is read back as a string, so the int getters parse it.
 */
package com.bririnia.controler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririnia.model.LoginDTO;

/**
 * Local store: one table that holds this device's account row (imei, subscription, server and
 * ports from the login, visibility state, update and info messages).
 */
public class DataBase extends SQLiteOpenHelper {

    private static final String TABLE = "account";

    public DataBase(Context context) {
        super(context, "bririnia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, imei TEXT,"
                + " subscribe TEXT, mainServer TEXT, portRegVisb INTEGER, portEvent INTEGER,"
                + " state TEXT, updateFlag TEXT, msgUpdate TEXT, msg TEXT, seenMsg INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the account row on first run and returns its id; later calls return the same id.
     */
    public int init() {
        // getID reads the first row if there is one, so with one row per device, every call after
        // the first returns the id created below.
        String id = getID();
        if (id != null) {
            return Integer.parseInt(id);
        }
        ContentValues values = new ContentValues();
        // Defaults are not subscribed, state "A", no update and nothing seen; the imei, server and
        // port columns stay null until subscribe runs.
        values.put("subscribe", "no");
        values.put("state", "A");
        values.put("updateFlag", "no");
        values.put("seenMsg", 0);
        // insert returns the new row id, or -1 if the insert fails, and that value is returned
        // unchanged.
        return (int) getWritableDatabase().insert(TABLE, null, values);
    }

    public String getID() {
        Cursor c = getReadableDatabase().rawQuery("SELECT id FROM " + TABLE + " LIMIT 1", null);
        try {
            // An empty table gives null, which init uses to decide whether to create the row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private String get(int id, String column) {
        // The column name is joined into the SQL text while the id is bound as an argument; the
        // only callers are the getters below, and each passes a fixed column name.
        Cursor c = getReadableDatabase().rawQuery("SELECT " + column + " FROM " + TABLE
                + " WHERE id = ?", new String[]{String.valueOf(id)});
        try {
            // Returns null when no row has this id; a column that was never set also reads as
            // null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void update(int id, ContentValues values) {
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public String getSubscribe(int id) {
        return get(id, "subscribe");
    }

    public String getiemi(int id) {
        return get(id, "imei");
    }

    public String getMainServer(int id) {
        return get(id, "mainServer");
    }

    public int getPortRegVisb(int id) {
        // Integer.parseInt throws NumberFormatException on null, so the ports can be read only
        // after subscribe has stored them.
        return Integer.parseInt(get(id, "portRegVisb"));
    }

    public int getPortEvent(int id) {
        return Integer.parseInt(get(id, "portEvent"));
    }

    public String getStatet(int id) {
        return get(id, "state");
    }

    public void updateState(int id, String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        update(id, values);
    }

    public String getUpdate(int id) {
        return get(id, "updateFlag");
    }

    public String getMsgUpdate(int id) {
        return get(id, "msgUpdate");
    }

    public String getMsg(int id) {
        return get(id, "msg");
    }

    public String getNumberSeenMsg(int id) {
        // Returned as text, for example "0" after init or subscribe.
        return get(id, "seenMsg");
    }

    public void updateSeenMsg(int id, int seen) {
        ContentValues values = new ContentValues();
        values.put("seenMsg", seen);
        update(id, values);
    }

    /**
     * Stores the login answer with the imei, resets the info message's seen count and sets the
     * subscription to "ok".
     */
    public void subscribe(int id, String imei, LoginDTO login) {
        ContentValues values = new ContentValues();
        values.put("imei", imei);
        values.put("mainServer", login.getMainServer());
        values.put("portRegVisb", login.getPortRegVisb());
        values.put("portEvent", login.getPortEvent());
        values.put("updateFlag", login.getUpdate());
        values.put("msgUpdate", login.getMsgUpdate());
        values.put("msg", login.getMsg());
        // Set back to 0, so the info message counts as unseen after each login.
        values.put("seenMsg", 0);
        // init left this at "no"; LaunchTest reads "ok" here after a successful login.
        values.put("subscribe", "ok");
        update(id, values);
    }
}
