package rgmt.intrum.intrumcalls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One settings row with every field of IntrumSettings, and the sync tasks: calls waiting to be
 * sent to the CRM. Each update changes its own fields and keeps the others.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DB_NAME = "intrumcalls.db";
    private static final int DB_VERSION = 1;

    public Database(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // значения по умолчанию совпадают с IntrumSettings
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, domain TEXT NOT NULL DEFAULT '', login TEXT NOT NULL DEFAULT '', "
                + "password TEXT NOT NULL DEFAULT '', pass_hash TEXT NOT NULL DEFAULT '', session_id TEXT NOT NULL DEFAULT '', "
                + "last_synced_call_timestamp INTEGER NOT NULL DEFAULT 0, local_phone_0 TEXT NOT NULL DEFAULT '', "
                + "local_phone_1 TEXT NOT NULL DEFAULT '', sync_sim1_active INTEGER NOT NULL DEFAULT 1, "
                + "sync_sim2_active INTEGER NOT NULL DEFAULT 0, userInfo TEXT NOT NULL DEFAULT '', "
                + "syncConnectionReq INTEGER NOT NULL DEFAULT 0, push_key TEXT NOT NULL DEFAULT '')");
        // звонки, ожидающие отправки в CRM
        db.execSQL("CREATE TABLE sync_tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, call_date INTEGER NOT NULL, "
                + "phone TEXT NOT NULL, local_phone TEXT NOT NULL, call_type INTEGER NOT NULL, "
                + "duration INTEGER NOT NULL, record_path TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public IntrumSettings getSettings() {
        IntrumSettings sets = new IntrumSettings();
        Cursor c = getReadableDatabase().query("settings", null, "id = 1", null, null, null, null);
        try {
            if (c.moveToFirst()) {
                sets.present = true;
                sets.domain = c.getString(c.getColumnIndexOrThrow("domain"));
                sets.login = c.getString(c.getColumnIndexOrThrow("login"));
                sets.password = c.getString(c.getColumnIndexOrThrow("password"));
                sets.pass_hash = c.getString(c.getColumnIndexOrThrow("pass_hash"));
                sets.session_id = c.getString(c.getColumnIndexOrThrow("session_id"));
                sets.last_synced_call_timestamp = c.getInt(c.getColumnIndexOrThrow("last_synced_call_timestamp"));
                sets.local_phone_0 = c.getString(c.getColumnIndexOrThrow("local_phone_0"));
                sets.local_phone_1 = c.getString(c.getColumnIndexOrThrow("local_phone_1"));
                sets.sync_sim1_active = c.getInt(c.getColumnIndexOrThrow("sync_sim1_active")) != 0;
                sets.sync_sim2_active = c.getInt(c.getColumnIndexOrThrow("sync_sim2_active")) != 0;
                sets.userInfo = c.getString(c.getColumnIndexOrThrow("userInfo"));
                sets.syncConnectionReq = c.getInt(c.getColumnIndexOrThrow("syncConnectionReq"));
                sets.push_key = c.getString(c.getColumnIndexOrThrow("push_key"));
            }
        } finally {
            c.close();
        }
        return sets;
    }

    /**
     * Writes the given fields into the settings row, creating the row with its defaults first.
     */
    private synchronized void updateSettings(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO settings (id) VALUES (1)");
        db.update("settings", values, "id = 1", null);
    }

    public void updateAuthSettings(String domain, String login, String password, String pass_hash) {
        ContentValues values = new ContentValues();
        values.put("domain", domain);
        values.put("login", login);
        values.put("password", password);
        values.put("pass_hash", pass_hash);
        updateSettings(values);
    }

    public void updateSessionSettings(String session_id) {
        ContentValues values = new ContentValues();
        values.put("session_id", session_id);
        updateSettings(values);
    }

    public void updateUserSettings(String userInfo) {
        ContentValues values = new ContentValues();
        values.put("userInfo", userInfo);
        updateSettings(values);
    }

    public void updatePhoneNumbersSetting(String phone0, String phone1, boolean sim1Active, boolean sim2Active) {
        ContentValues values = new ContentValues();
        values.put("local_phone_0", phone0);
        values.put("local_phone_1", phone1);
        values.put("sync_sim1_active", sim1Active);
        values.put("sync_sim2_active", sim2Active);
        updateSettings(values);
    }

    public void updateSyncConnReqSettings(int syncConnectionReq) {
        ContentValues values = new ContentValues();
        values.put("syncConnectionReq", syncConnectionReq);
        updateSettings(values);
    }

    public void updatePushKeySettings(String push_key) {
        ContentValues values = new ContentValues();
        values.put("push_key", push_key);
        updateSettings(values);
    }

    public void updateLastSyncedCallTimestamp(int timestamp) {
        ContentValues values = new ContentValues();
        values.put("last_synced_call_timestamp", timestamp);
        updateSettings(values);
    }

    /**
     * Adds a call to send: call_date (seconds), phone, local_phone, call_type, duration and,
     * optionally, record_path.
     */
    public void addSyncTask(ContentValues task) {
        getWritableDatabase().insert("sync_tasks", null, task);
    }

    public List<ContentValues> getSyncTasks() {
        List<ContentValues> tasks = new ArrayList<>();
        Cursor c = getReadableDatabase().query("sync_tasks", null, null, null, null, null, "call_date");
        try {
            while (c.moveToNext()) {
                ContentValues task = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, task);
                tasks.add(task);
            }
        } finally {
            c.close();
        }
        return tasks;
    }

    public void removeSyncTask(long id) {
        getWritableDatabase().delete("sync_tasks", "id = ?", new String[]{String.valueOf(id)});
    }

    public long getDelayedTasksCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "sync_tasks");
    }

    public void clearSyncTasksTable() {
        getWritableDatabase().delete("sync_tasks", null, null);
    }
}
