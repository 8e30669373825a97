/*
 * Stores saved games in table saved_games of saved_games.db and reads them back as SavedGame
 * objects. insert writes a full row with its mode. update rewrites score, level, matrix, help and
 * time of one row by id and keeps its mode. getAll returns every row, highest id first.
 */
package pikachu.co.dien.connect.animal.classic.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pikachu.co.dien.connect.animal.classic.model.SavedGame;

import java.util.ArrayList;
import java.util.List;

/** The saved games, in SQLite. */
public class GameSaveDao extends SQLiteOpenHelper {
    private static final String TABLE = "saved_games";

    public GameSaveDao(Context context) {
        // Version 1: onCreate builds the table on first open, and onUpgrade does nothing.
        super(context, "saved_games.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, score INTEGER, "
                + "mode TEXT, level INTEGER, matrix TEXT, help INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Leaves out mode, so update never changes a row's mode.
     */
    private static ContentValues values(int score, int level, String matrix, int help, int time) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("level", level);
        values.put("matrix", matrix);
        values.put("help", help);
        values.put("time", time);
        return values;
    }

    /** The new row's id, or -1 when it fails. */
    public long insert(int score, String mode, int level, String matrix, int help, int time) {
        ContentValues values = values(score, level, matrix, help, time);
        values.put("mode", mode);
        // getWritableDatabase opens or creates the database on first use, and SQLiteOpenHelper
        // keeps it open for later calls.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** True only when a row was changed. */
    public boolean update(int score, int level, String matrix, int help, int time, long id) {
        // Matches by id; an unknown id changes no row and gives false.
        return getWritableDatabase().update(TABLE, values(score, level, matrix, help, time),
                "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** The saved games, newest first. */
    public List<SavedGame> getAll() {
        List<SavedGame> games = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so id DESC is newest first. The column order here is the
        // order the getters below read by index, and try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"id", "score", "mode", "level", "matrix", "help", "time"},
                null, null, null, null, "id DESC")) {
            while (c.moveToNext()) {
                games.add(new SavedGame(c.getLong(0), c.getInt(1), c.getString(2), c.getInt(3),
                        c.getString(4), c.getInt(5), c.getInt(6)));
            }
        }
        return games;
    }
}
