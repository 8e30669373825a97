/*
 * Plays the game-over sound when the activity reports sound on. The player is created on the first
 * play and reused after that, and release frees it so a later play creates a fresh one.
 */
package pikachu.co.dien.connect.animal.classic.sound;

import android.media.MediaPlayer;

import com.onet.pikachu.classic.puzzle.R;

import pikachu.co.dien.connect.animal.classic.activity.BaseGameActivity;

/** Plays the sound of a screen, such as game over, when the activity's sound is on. */
public class GameOverController {
    public enum Screen {
        GAME_OVER
    }

    private final BaseGameActivity activity;
    private MediaPlayer player;

    public GameOverController(BaseGameActivity activity) {
        this.activity = activity;
    }

    public void play(Screen screen) {
        // With sound off nothing happens, and no player is even created.
        if (!activity.isSoundOn()) {
            return;
        }
        if (player == null) {
            // MediaPlayer.create returns null when the resource cannot be prepared, hence the null
            // check below.
            player = MediaPlayer.create(activity, R.raw.gameover);
        }
        if (player != null) {
            // Rewinding first makes a repeated call replay the sound from its start on the same
            // player.
            player.seekTo(0);
            player.start();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
