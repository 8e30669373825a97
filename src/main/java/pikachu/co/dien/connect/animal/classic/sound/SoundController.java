/*
 * Wraps one looping MediaPlayer for the effect sound, created in the constructor. Play, pause,
 * toggle and isPlaying all treat a null player as silent, whether creation failed or the player
 * was released, so a released controller never plays again.
 */
package pikachu.co.dien.connect.animal.classic.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.onet.pikachu.classic.puzzle.R;

/** The looping effect sound. */
public class SoundController {
    private MediaPlayer player;

    public SoundController(Context context) {
        // MediaPlayer.create returns null on failure, which leaves every later call a no-op.
        player = MediaPlayer.create(context, R.raw.effect);
        if (player != null) {
            player.setLooping(true);
        }
    }

    public void play() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        // Only a player that is playing is paused, so pause is never sent to a stopped or
        // never-started player.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /** Playing pauses, else plays. */
    public void toggle() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void release() {
        if (player != null) {
            player.release();
            // A released MediaPlayer cannot be used again, so it is dropped and the null guards
            // take over.
            player = null;
        }
    }
}
