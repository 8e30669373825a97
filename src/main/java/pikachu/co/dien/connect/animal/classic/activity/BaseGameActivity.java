/*
 * Holds the game screen's shared views and state for a subclass, and runs the ads, the toasts, the
 * log events and the play-time count. Each ad kind is loaded with its unit id. It is shown later
 * through a main-thread handler, only when it has loaded, and a fresh one starts loading right
 * after each show. The subclass supplies the restore flag, the sound state and what a rewarded ad
 * grants. onResume and onPause bracket each visible stretch and add its length to the stored total
 * play time.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedAd;
import com.google.android.gms.ads.e.b_2;

import pikachu.co.dien.connect.animal.classic.board.BoardGeometry;
import pikachu.co.dien.connect.animal.classic.board.BoardView;
import pikachu.co.dien.connect.animal.classic.data.PrefsManager;
import pikachu.co.dien.connect.animal.classic.sound.GameOverController;
import pikachu.co.dien.connect.animal.classic.sound.SoundController;

import java.util.ArrayList;
import java.util.List;

/** The game screen's base: its views, the ads, the log events and the settings. */
public abstract class BaseGameActivity extends Activity {
    protected RelativeLayout rootLayout;
    protected RelativeLayout boardLayout;
    protected ProgressBar progressBar;
    protected ImageView backgroundView;
    protected ImageView soundButton;
    protected ImageView effectButton;
    protected AdView adView;
    protected BoardView boardView;
    protected BoardGeometry boardGeometry;
    protected List<String> backgroundUrls = new ArrayList<>();
    protected String interstitialAdUnit;
    protected String rewardAdUnit;
    protected GameOverController gameOverController;
    protected SoundController soundController;
    protected boolean soundWasPlaying;
    protected boolean initialized;
    /**
     * Bound to the main looper, so the delayed ad checks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * Set in onResume and read in onPause; elapsedRealtime keeps counting through deep sleep and
     * ignores changes to the wall clock.
     */
    private long resumedAt;

    public abstract boolean isRestoring();

    public abstract boolean isSoundOn();

    public abstract void setRestoring(boolean restoring);

    /**
     * Passed to the rewarded ad's show as its callback, so the subclass decides what the item
     * grants.
     */
    protected abstract void onRewardEarned(b_2 item);

    /** Stands in for the analytics service: events go to the log. */
    public void logEvent(String event) {
        Log.i("pkgame", "event: " + event);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public PrefsManager getAppData() {
        return PrefsManager.getInstance(this);
    }

    /** The number, or the default when the text is none. */
    public int parseInt(String text, int defaultValue) {
        // Trims first, so " 12 " gives 12; null text, "abc" or a number beyond int range all land
        // in the catch and give defaultValue.
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    protected void setupScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky hides the status and navigation bars and lets a swipe bring them back
        // for a while.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void loadBanner() {
        adView.loadAd();
    }

    protected void loadInterstitial() {
        interstitialAd = new InterstitialAd(interstitialAdUnit);
        interstitialAd.loadAd();
    }

    /**
     * loadInterstitial must have run first, because the posted check reads interstitialAd. If the
     * ad has not loaded when the delay ends, nothing is shown and no retry is made.
     */
    protected void showInterstitial(long delayMs, boolean fromPause) {
        handler.postDelayed(() -> {
            if (interstitialAd.isLoaded()) {
                logEvent(fromPause ? "interstitialPause" : "interstitialGameOver");
                interstitialAd.show();
                // Starts loading a new ad at once, so a later call has its own ad to check.
                loadInterstitial();
            }
        }, delayMs);
    }

    protected void loadRewardedAd() {
        rewardedAd = new RewardedAd(rewardAdUnit);
        rewardedAd.loadAd();
    }

    /**
     * Same flow as showInterstitial: loadRewardedAd must run first, an unloaded ad is skipped, and
     * a shown one is replaced by a new load.
     */
    protected void showRewardedAd(long delayMs) {
        handler.postDelayed(() -> {
            if (rewardedAd.isLoaded()) {
                logEvent("rewardedAd");
                rewardedAd.show(this::onRewardEarned);
                loadRewardedAd();
            }
        }, delayMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds only the time since the last onResume, so time spent away from the screen is not
        // counted.
        getAppData().addTotalPlayMillis(SystemClock.elapsedRealtime() - resumedAt);
    }
}
