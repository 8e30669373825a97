package pikachu.co.dien.connect.animal.classic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.onet.pikachu.classic.puzzle.R;

import pikachu.co.dien.connect.animal.classic.data.PrefsManager;

/** The start screen: a button for each mode, saved games and the leaderboard. */
public class StartActivity extends Activity {
    /** The extras (effect sound, level backgrounds), from the settings. */
    public static boolean extrasEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_view);
        extrasEnabled = PrefsManager.getInstance(this).isExtrasEnabled();
    }

    /** A mode button: its tag is the mode. */
    public void onClickMode(View view) {
        PrefsManager.getInstance(this).setMode((String) view.getTag());
        startActivity(new Intent(this, GameActivity.class));
    }

    public void onClickSaved(View view) {
        startActivity(new Intent(this, SaveActivity.class));
    }

    public void onClickLeaderboard(View view) {
        startActivity(new Intent(this, LeaderboardActivity.class));
    }
}
