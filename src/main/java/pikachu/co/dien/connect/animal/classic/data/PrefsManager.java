/*
 * Keeps settings, counts and stored boards in the SharedPreferences file "game", with one shared
 * instance per application. Per-mode values use keys built from the mode, such as best_<mode> and
 * board_<mode>_<level>. Every write uses apply, which updates the in-memory values at once and
 * saves to disk later. So a read right after a write sees the new value, which the read-add-write
 * methods rely on when called in sequence.
 */
package pikachu.co.dien.connect.animal.classic.data;

import android.content.Context;
import android.content.SharedPreferences;

import pikachu.co.dien.connect.animal.classic.model.SavedGame;

/**
 * The app's settings and stats in SharedPreferences. It also stands in for the remote settings
 * service: those settings are read from the same preferences, with defaults.
 */
public class PrefsManager {
    /**
     * The shared default of both background configs.
     */
    private static final String DEFAULT_BACKGROUND_CONFIG = "4-6-8-10-200000-bg-1-36";
    private static PrefsManager instance;
    /**
     * Always the application context, which getInstance compares by identity.
     */
    private final Context context;
    private final SharedPreferences prefs;

    private PrefsManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("game", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsManager getInstance(Context context) {
        // A new application (as in each test) gets its own instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            // Holding the application context means no activity is kept alive by the singleton.
            instance = new PrefsManager(context.getApplicationContext());
        }
        return instance;
    }

    public String getMode() {
        // HARD_MODE until a mode is set.
        return prefs.getString("mode", "HARD_MODE");
    }

    public void setMode(String mode) {
        prefs.edit().putString("mode", mode).apply();
    }

    public void saveLevel(String mode, int level) {
        // One level per mode, under level_<mode>.
        prefs.edit().putInt("level_" + mode, level).apply();
    }

    /** The board layout dealt for this level of this mode, or null when none is stored. */
    public String getLevelData(String mode, int level) {
        // For example, mode EASY_MODE and level 3 read board_EASY_MODE_3.
        return prefs.getString("board_" + mode + "_" + level, null);
    }

    public void saveLevelData(String mode, int level, String matrix) {
        prefs.edit().putString("board_" + mode + "_" + level, matrix).apply();
    }

    /** Keeps the mode's best score and counts one play of the mode. */
    public void saveScore(String mode, int score) {
        // Both values are read before the one editor writes them: best 500 with a new 420 keeps
        // 500, and plays goes from 4 to 5.
        prefs.edit()
                .putInt("best_" + mode, Math.max(score, getBestScore(mode)))
                .putInt("plays_" + mode, getPlayCount(mode) + 1)
                .apply();
    }

    public int getBestScore(String mode) {
        return prefs.getInt("best_" + mode, 0);
    }

    public int getPlayCount(String mode) {
        return prefs.getInt("plays_" + mode, 0);
    }

    public int getResurrectCount() {
        // 2 until first written; addResurrects adds to that, so a fresh install after
        // addResurrects(1) holds 3.
        return prefs.getInt("resurrects", 2);
    }

    public void addResurrects(int amount) {
        prefs.edit().putInt("resurrects", getResurrectCount() + amount).apply();
    }

    public int getShuffleCount() {
        // 3 until saveShuffleCount writes a value.
        return prefs.getInt("shuffles", 3);
    }

    public void saveShuffleCount(int count) {
        prefs.edit().putInt("shuffles", count).apply();
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("sound", true);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("sound", enabled).apply();
    }

    public boolean isEffectEnabled() {
        return prefs.getBoolean("effect", true);
    }

    public void setEffectEnabled(boolean enabled) {
        prefs.edit().putBoolean("effect", enabled).apply();
    }

    public void saveCellWidth(int width) {
        prefs.edit().putInt("cell_width", width).apply();
    }

    public void saveCellHeight(int height) {
        prefs.edit().putInt("cell_height", height).apply();
    }

    // The remote settings, read from the preferences.

    public boolean useRemoteAdIds() {
        return prefs.getBoolean("remote_ad_ids", false);
    }

    public String getBannerAdUnit() {
        return prefs.getString("ad_unit_banner", "stand-in/banner");
    }

    public String getInterstitialAdUnit() {
        return prefs.getString("ad_unit_interstitial", "stand-in/interstitial");
    }

    public String getRewardAdUnit() {
        return prefs.getString("ad_unit_reward", "stand-in/reward");
    }

    public boolean isPauseAdEnabled() {
        return prefs.getBoolean("pause_ad", true);
    }

    public boolean isExitContentHidden() {
        return prefs.getBoolean("hide_exit_content", false);
    }

    public boolean isBackgroundEnabled() {
        return prefs.getBoolean("background", true);
    }

    public long getMaxElapsedSeconds() {
        // The default is 365 days in seconds, 31,536,000.
        return prefs.getLong("max_elapsed_seconds", 365L * 24 * 3600);
    }

    /** Four play counts, total play seconds, file prefix, first and last index, dash separated. */
    public String getBackgroundConfig() {
        return prefs.getString("background_config", DEFAULT_BACKGROUND_CONFIG);
    }

    public String getIconBackgroundConfig() {
        // Falls back to the same default as getBackgroundConfig.
        return prefs.getString("icon_background_config", DEFAULT_BACKGROUND_CONFIG);
    }

    public String getVariant() {
        return prefs.getString("variant", "default");
    }

    public boolean isExtrasEnabled() {
        return prefs.getBoolean("extras", true);
    }

    /** Time since the app's first start. */
    public long getElapsedMillis() {
        // The first call stores the current time, so it returns about 0, and later calls measure
        // from that start. It uses the wall clock, so changing the device time shifts the result.
        if (!prefs.contains("first_start")) {
            prefs.edit().putLong("first_start", System.currentTimeMillis()).apply();
        }
        return System.currentTimeMillis() - prefs.getLong("first_start", 0);
    }

    /** The time the game screen has been on. */
    public long getTotalPlayMillis() {
        return prefs.getLong("play_millis", 0);
    }

    public void addTotalPlayMillis(long millis) {
        // Adds to the stored total; BaseGameActivity calls it from onPause.
        prefs.edit().putLong("play_millis", getTotalPlayMillis() + millis).apply();
    }

    public void saveLastGame(SavedGame game) {
        // Keeps one last game under last_ keys; each call overwrites the previous one, and the id
        // is not stored.
        prefs.edit()
                .putInt("last_score", game.getScore())
                .putString("last_mode", game.getMode())
                .putInt("last_level", game.getLevel())
                .putString("last_matrix", game.getMatrix())
                .putInt("last_help", game.getHelp())
                .putInt("last_time", game.getTime())
                .apply();
    }
}
