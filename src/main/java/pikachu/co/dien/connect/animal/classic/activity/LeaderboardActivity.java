/*
 * Lists the leaderboard scores from ScoreDao, best first, one text row each, using SaveActivity's
 * row format; the empty view shows a no-scores text when there are none.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.onet.pikachu.classic.puzzle.R;

import pikachu.co.dien.connect.animal.classic.data.ScoreDao;

/** The saved scores, best first. */
public class LeaderboardActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_scores);
        // Scores carry no board, so each row shows only mode, level and score.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                SaveActivity.rows(this, ScoreDao.getInstance(this).getScores())));
    }
}
