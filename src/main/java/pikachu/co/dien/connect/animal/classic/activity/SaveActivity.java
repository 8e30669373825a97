/*
 * Lists the saved games from GameSaveDao, newest first, and a tap starts GameActivity with that
 * game. The tapped game's mode is written to the settings. Its other fields go into a Bundle
 * stored under the extra key "SaveActivity".
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.onet.pikachu.classic.puzzle.R;

import pikachu.co.dien.connect.animal.classic.data.GameSaveDao;
import pikachu.co.dien.connect.animal.classic.data.PrefsManager;
import pikachu.co.dien.connect.animal.classic.model.SavedGame;

import java.util.ArrayList;
import java.util.List;

/** The saved games, newest first; a tapped one is played on. */
public class SaveActivity extends ListActivity {
    /**
     * Kept in the adapter's order, so a list position picks the same game as the row tapped.
     */
    private List<SavedGame> games;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_saved_games);
        games = new GameSaveDao(this).getAll();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows(this, games)));
    }

    /**
     * Shared with LeaderboardActivity: one row per game in list order, built from
     * R.string.list_row with mode, level and score.
     */
    static List<String> rows(ListActivity activity, List<SavedGame> games) {
        List<String> rows = new ArrayList<>();
        for (SavedGame game : games) {
            rows.add(activity.getString(R.string.list_row, game.getMode(), game.getLevel(), game.getScore()));
        }
        return rows;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        SavedGame game = games.get(position);
        // The mode goes to the settings, not into the bundle.
        PrefsManager.getInstance(this).setMode(game.getMode());
        Bundle bundle = new Bundle();
        bundle.putInt("id", (int) game.getId());
        bundle.putInt("score", game.getScore());
        bundle.putInt("level", game.getLevel());
        bundle.putString("matrix", game.getMatrix());
        bundle.putInt("help", game.getHelp());
        bundle.putInt("time", game.getTime());
        startActivity(new Intent(this, GameActivity.class).putExtra(SaveActivity.class.getSimpleName(), bundle));
    }
}
