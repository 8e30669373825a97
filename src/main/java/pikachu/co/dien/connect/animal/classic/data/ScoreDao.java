/*
 * Keeps the leaderboard in table scores of scores.db, with one shared helper per application as in
 * PrefsManager. addScore inserts one row per call, with no limit and no merging of equal entries.
 * getScores reads all rows back, highest score first.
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

/** The scores for the leaderboard, in SQLite. */
public class ScoreDao extends SQLiteOpenHelper {
    private static ScoreDao instance;
    /**
     * The application context, compared by identity in getInstance.
     */
    private final Context context;

    private ScoreDao(Context context) {
        super(context, "scores.db", null, 1);
        this.context = context;
    }

    public static synchronized ScoreDao getInstance(Context context) {
        // A new application (as in each test) gets its own instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ScoreDao(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Version 1 with no upgrade steps; the table has no board, help or time columns.
        db.execSQL("CREATE TABLE scores (id INTEGER PRIMARY KEY AUTOINCREMENT, score INTEGER, level INTEGER, mode TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addScore(int score, int level, String mode) {
        ContentValues values = new ContentValues();
        values.put("score", score);
        values.put("level", level);
        values.put("mode", mode);
        // Each call adds a new row, even for a score equal to an earlier one.
        getWritableDatabase().insert("scores", null, values);
    }

    /** The scores, best first, as games with no board. */
    public List<SavedGame> getScores() {
        List<SavedGame> scores = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("scores", new String[]{"id", "score", "mode", "level"},
                null, null, null, null, "score DESC")) {
            while (c.moveToNext()) {
                // The projection's order matches SavedGame's first four arguments; matrix null,
                // help 0 and time 0 mark a score that has no board.
                scores.add(new SavedGame(c.getLong(0), c.getInt(1), c.getString(2), c.getInt(3), null, 0, 0));
            }
        }
        return scores;
    }
}
