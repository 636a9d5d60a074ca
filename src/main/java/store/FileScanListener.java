/*
 * Keeps tagged files in a single SQLite table keyed by canonical path. Writes go through addEntry,
 * with store and registerFile as thin forms of it; addEntry updates an existing row or inserts a
 * new one. Reads look up one path or return a newest-first slice. ScanTask uses classify to skip
 * signature checks for files whose owner is already stored. Each instance opens the database
 * lazily and must be closed by its owner, as ScanTask does with try-with-resources.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import app.camera.analysis.QueryResult;

/**
 * The store of tagged files: one row per canonical path with who signed it
 * (owned_by_me 1 own, 0 others, -1 not yet known), the short id of its share link and the
 * file's modification time in ms.
 */
public final class FileScanListener extends SQLiteOpenHelper {
    public static final String DB_NAME = "atag_store.db";
    public static final String TABLE = "tagged_files";
    /** classify() for a file whose owner is not known (no row, or a row with -1). */
    public static final int UNKNOWN = -1;

    public FileScanListener(Context context) {
        // Schema version 1. onUpgrade does nothing, so a schema change has to raise this number
        // and add the migration there.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tagged_files (path TEXT PRIMARY KEY, owned_by_me INTEGER NOT NULL DEFAULT -1, short_id TEXT, time INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static String pathOf(File file) {
        try {
            // Canonical paths make symbolic links and ".." segments resolve to one row per file;
            // if resolving fails, the absolute path is used.
            return file.getCanonicalPath();
        } catch (Exception e) {
            return file.getAbsolutePath();
        }
    }

    /** Adds or updates the row of a file; a null short id keeps the one stored. */
    public void addEntry(File file, int owned, String shortId) {
        String path = pathOf(file);
        long time = file.lastModified();
        ContentValues cv = new ContentValues();
        cv.put("owned_by_me", owned);
        // lastModified is 0 when the file is missing or unreadable. The current time stands in, so
        // the row still sorts among recent ones.
        cv.put("time", time > 0 ? time : System.currentTimeMillis());
        if (shortId != null) cv.put("short_id", shortId);
        SQLiteDatabase db = getWritableDatabase();
        // Updates first and inserts only when no row matched. path is added only for the insert,
        // because it is the key the update matches on.
        if (db.update(TABLE, cv, "path = ?", new String[]{path}) == 0) {
            cv.put("path", path);
            db.insert(TABLE, null, cv);
        }
    }

    public void registerFile(File file, int owned, String shortId) {
        addEntry(file, owned, shortId);
    }

    public void store(File file, boolean mine, String shortId) {
        addEntry(file, mine ? 1 : 0, shortId);
    }

    /**
     * The short id of a stored file, or null when the file is not stored or has none (tagged on
     * this device only, never registered).
     */
    public String lookupTag(File file) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"short_id"}, "path = ?",
                new String[]{pathOf(file)}, null, null, null)) {
            // getString returns null for a NULL short_id, the same result as a missing row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** 1 own, 0 others, or UNKNOWN when the file is not stored or not yet classified. */
    public int classify(File file) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"owned_by_me"}, "path = ?",
                new String[]{pathOf(file)}, null, null, null)) {
            // The stored value is returned as is, so a row still at -1 gives UNKNOWN, just like a
            // missing row.
            return c.moveToFirst() ? c.getInt(0) : UNKNOWN;
        }
    }

    /** Whether the store has a row for the file. */
    public boolean contains(File file) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"path"}, "path = ?",
                new String[]{pathOf(file)}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    /**
     * Files matching where (a fixed SQL condition), modified at or after since when since > 0,
     * newest first, at most limit; pending holds those among them whose owner is not yet known.
     */
    public QueryResult query(String where, int limit, long since) {
        ArrayList<File> files = new ArrayList<>();
        ArrayList<File> pending = new ArrayList<>();
        String[] args = null;
        // Parentheses keep an OR in where from binding more loosely than the added condition: "a
        // OR b" becomes "(a OR b) AND time >= ?".
        if (since > 0) {
            where = "(" + where + ") AND time >= ?";
            args = new String[]{Long.toString(since)};
        }
        // limit goes in as text for the LIMIT clause, so at most that many rows come back, newest
        // first.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"path", "owned_by_me"}, where,
                args, null, null, "time DESC", Integer.toString(limit))) {
            while (c.moveToNext()) {
                File f = new File(c.getString(0));
                files.add(f);
                // Rows whose owner is still -1 go to pending as well as files, so callers can
                // resolve them.
                if (c.getInt(1) == UNKNOWN) pending.add(f);
            }
        }
        return new QueryResult(files, pending);
    }
}
