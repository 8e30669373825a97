/*
 * Runs one session of a tile-matching board game. It sizes the board for the chosen mode, builds a
 * BoardView for each level, runs a countdown that ends in a game-over overlay, and keeps the
 * score, hint and shuffle counters on screen. onCreate reads an optional saved-game bundle,
 * applies the mode, binds views and ads, then posts startLevel, which sets up geometry, the timer
 * and the board. Board dimensions are static fields shared by every instance, and the restoring
 * flag steers mode detection, level start and the hint count. One confirm view and one game-over
 * view are reused, with pendingAction and the gift view's selected state choosing what their
 * buttons do; progress is written to preferences, a last-game record and a database row on stop
 * and on exit.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.b.a.C;
import b.b.a.J;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.onet.pikachu.classic.puzzle.R;

import pikachu.co.dien.connect.animal.classic.board.BoardGeometry;
import pikachu.co.dien.connect.animal.classic.board.BoardView;
import pikachu.co.dien.connect.animal.classic.data.GameSaveDao;
import pikachu.co.dien.connect.animal.classic.data.PrefsManager;
import pikachu.co.dien.connect.animal.classic.data.ScoreDao;
import pikachu.co.dien.connect.animal.classic.model.SavedGame;
import pikachu.co.dien.connect.animal.classic.sound.GameOverController;
import pikachu.co.dien.connect.animal.classic.sound.SoundController;
import pikachu.co.dien.connect.animal.classic.GameConfig;
import pikachu.co.dien.connect.animal.classic.ErrorReporter;
import pikachu.co.dien.connect.animal.classic.GameUtils;

import info.hoang8f.widget.FButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import nl.dionsegijn.konfetti.KonfettiView;

public class GameActivity extends BaseGameActivity {
    /**
     * Static, like boardColumns and boardRows, so the values outlive this instance;
     * setupBoardGeometry skips recomputing while they and the geometry are already valid.
     */
    private static int boardWidth;
    private static int boardColumns;
    /**
     * Set on the first resolveSavedMode call, so the saved matrix is inspected at most once per
     * instance.
     */
    private boolean matrixResolved;
    private TextView levelText;
    private TextView pauseText;
    private TextView scoreText;
    private TextView helpText;
    private ImageView pauseButton;
    private CountdownTask countdownTask;
    /**
     * Hints left; updateLevelDisplay resets it at every level start and decrementHelp lowers it
     * with no floor.
     */
    private int helpCount;
    /**
     * Shuffles left, loaded from preferences in initAds and written back in onStop.
     */
    private int shuffleCount;
    /**
     * Extras bundle from SaveActivity; null for a fresh game and also when the bundle arrives
     * empty.
     */
    private Bundle savedGameBundle;
    private boolean restoring;
    private int score;
    private boolean newLevel;
    private Animation scoreAnimation;
    private View gameOverView;
    private View confirmView;
    private View giftView;
    private static int boardRows;
    /**
     * Decides which action the shared confirm dialog's yes button performs at the moment it is
     * clicked.
     */
    private PendingAction pendingAction;
    private int level;
    /**
     * Set once the player confirms exit; from then on autoSave and onPause return at once.
     */
    private boolean exiting;
    /**
     * Long.MIN_VALUE marks that no database row is known for this game yet.
     */
    private long savedGameId = Long.MIN_VALUE;
    /**
     * Cleared by tapPauseIfIdle around its programmatic click, so pauseGame skips the pause
     * interstitial for pauses the player did not request.
     */
    private boolean interactive = true;
    private List<Integer> confettiColors = new ArrayList<>();
    private KonfettiView confettiView;
    /**
     * Levels that trigger celebrateMilestone in addition to every multiple of 25.
     */
    private int[] bonusLevels = {2, 10, 18, 25, 31, 36, 40, 46, 55, 61, 66, 70, 100};
    private String modeName;

    /**
     * A replayed level keeps its hint count but never below 5; otherwise the carried count is
     * clamped to 0..2 and 5 is added, so 4 left gives 7 and 0 or a negative count gives 5. A
     * restored game replaces either result with the saved value.
     */
    private void updateLevelDisplay() {
        if (this.newLevel) {
            this.helpCount = Math.max(this.helpCount, 5);
        } else {
            this.helpCount = Math.min(2, Math.max(this.helpCount, 0)) + 5;
        }
        if (this.restoring) {
            this.helpCount = this.savedGameBundle.getInt("help");
        }
        this.updateHelpText();

        try {
            if (!backgroundUrls.isEmpty()) {
                // Level n uses image n-1; past the end of the list a random image is chosen, e.g.
                // level 40 with 36 URLs gets any index from 0 to 35.
                int imageIndex = this.level - 1;
                if (imageIndex > backgroundUrls.size() - 1) {
                    imageIndex = new Random().nextInt(backgroundUrls.size());
                }
                J requestCreator = C.a(this).a(backgroundUrls.get(imageIndex));
                requestCreator.b(R.color.black);
                requestCreator.a(R.color.black);
                requestCreator.b();
                requestCreator.a();
                requestCreator.a(this.backgroundView);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        // A level always starts unpaused, so a pause button left selected is reset together with
        // its icon.
        if (this.pauseButton.isSelected()) {
            this.pauseButton.setSelected(false);
            C.a(this).a(R.drawable.play).a(this.pauseButton);
        }
        this.levelText.setText(String.format(this.getString(R.string.game_current_level), this.level));
    }

    /**
     * Spends one resurrect to continue after game over: the overlay closes, any pause is undone
     * and the timer restarts at 450 units, which CountdownTask drains at 3 units per 300 ms, about
     * 45 seconds.
     */
    private void grantBonusTime() {
        logEvent("bonus2Min");
        this.gameOverView.setVisibility(View.GONE);
        if (this.pauseButton.isSelected()) {
            this.pauseButton.setSelected(false);
            C.a(this).a(R.drawable.play).a(this.pauseButton);
            this.setPausedVisibility(false);
        }
        this.startTimer(450);
        this.showMessage(this.getString(R.string.game_over_bonus_time_success));
        PrefsManager.getInstance(this).addResurrects(-1);
    }

    private void setupBoardGeometry() {
        // Returns early when geometry and a nonzero board size already exist, so later levels
        // reuse the first measurement.
        if (boardGeometry != null && boardGeometry.getCellWidth() > 0 && boardGeometry.getCellHeight() > 0 && boardRows > 0 && boardColumns > 0) {
            return;
        }
        boardWidth = boardLayout.getWidth();
        // Rows or columns can still be zero here, so the mode is applied again to fill them before
        // the geometry is built from the layout's measured size.
        if (boardRows == 0 || boardColumns == 0) {
            logEvent("row==0_" + (boardRows == 0));
            applyMode();
        }
        boardGeometry = BoardGeometry.create(boardWidth, boardLayout.getHeight(), boardRows, boardColumns);
        // The absolute position adds the layout's own position to the board's offset inside it.
        boardGeometry.setAbsoluteX(boardLayout.getX() + boardGeometry.getOffsetX());
        boardGeometry.setAbsoluteY(boardLayout.getY() + boardGeometry.getOffsetY());
        // Cell width and height are persisted on every recomputation.
        PrefsManager.getInstance(this).saveCellWidth(boardGeometry.getCellWidth());
        PrefsManager.getInstance(this).saveCellHeight(boardGeometry.getCellHeight());
    }

    /**
     * Pauses through the real button click only when playing and no game-over overlay is visible,
     * so an already paused or finished game is left as it is.
     */
    private void tapPauseIfIdle() {
        if (!this.pauseButton.isSelected()) {
            if (this.gameOverView == null || this.gameOverView.getVisibility() == View.GONE) {
                interactive = false;
                this.pauseButton.performClick();
                interactive = true;
            }
        }
    }

    /**
     * Time is in the countdown's units; with no progress bar the full level time is returned,
     * GameUtils.levelTime times 10, the same starting value startLevel uses.
     */
    private int getRemainingTime() {
        if (progressBar == null) {
            return GameUtils.levelTime(level, modeName) * 10;
        }
        return progressBar.getProgress();
    }

    /**
     * Several of these fields are inherited from the base activity; a long press on the help icon
     * shows how many resurrects are available.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        boardLayout = findViewById(R.id.layout_board);
        levelText = findViewById(R.id.textLevel);
        progressBar = findViewById(R.id.progressBar);
        scoreText = findViewById(R.id.textScore);
        backgroundView = findViewById(R.id.imgBackground);
        pauseButton = findViewById(R.id.imgPause);
        soundButton = findViewById(R.id.imgSound);
        effectButton = findViewById(R.id.imgEffect);
        findViewById(R.id.imgHelp).setOnLongClickListener(v -> {
            showToast(String.format(getString(R.string.reward_resurrect), PrefsManager.getInstance(this).getResurrectCount()));
            return true;
        });
        pauseText = findViewById(R.id.textPause);
        helpText = findViewById(R.id.textHelp);
    }

    /**
     * Fills backgroundUrls only when the background switch is on, the elapsed-time limit has not
     * been reached, at least one mode has been played enough times and total play time exceeds a
     * threshold; each early return logs which check stopped it.
     */
    private void loadBackgroundImages() {
        try {
            boolean showBackground = getAppData().isBackgroundEnabled();
            if (!showBackground || getAppData().getElapsedMillis() >= getAppData().getMaxElapsedSeconds() * 1000L) {
                logEvent("hideBackground1");
                return;
            }

            String config = getAppData().getBackgroundConfig();
            String variant = getAppData().getVariant();
            if (variant.equals("icon")) {
                config = getAppData().getIconBackgroundConfig();
            }
            // The config is dash-separated: four play-count thresholds for hard, medium, easy and
            // very easy, a total play time in seconds, a file-name prefix, and a first and last
            // image index.
            String[] fields = config.split("-");
            boolean hardModeAvailable = getAppData().getPlayCount("HARD_MODE") >= parseInt(fields[0], 4);
            boolean mediumModeAvailable = getAppData().getPlayCount("MEDIUM_MODE") >= parseInt(fields[1], 6);
            boolean easyModeAvailable = getAppData().getPlayCount("EASY_MODE") >= parseInt(fields[2], 8);
            boolean veryEasyModeAvailable = getAppData().getPlayCount("VERY_EASY_MODE") >= parseInt(fields[3], 10);
            if (!hardModeAvailable && !mediumModeAvailable && !easyModeAvailable && !veryEasyModeAvailable) {
                logEvent("hideBackground2");
                return;
            }

            // Total play time is in milliseconds, so the seconds field is multiplied by 1000
            // before comparing.
            if (getAppData().getTotalPlayMillis() <= parseInt(fields[4], 200000) * 1000L) {
                logEvent("hideBackground3");
                return;
            }

            String imageUrlPrefix = fields[5];
            int imageStartIndex = parseInt(fields[6], 1);
            int imageEndIndex = parseInt(fields[7], 36);
            // Every index from first to last inclusive becomes one URL, so 1 to 36 yields 36
            // images; any exception, such as a config with fewer than eight fields, is reported
            // and ends the loading.
            for (int i = imageStartIndex; i <= imageEndIndex; i++) {
                // Alternate between the two image hosts
                String subdomain = i % 2 == 0 ? "pkgame" : "pkmirror";
                backgroundUrls.add("https://" + subdomain + ".example/" + imageUrlPrefix + i + ".jpg");
            }
            logEvent("showBackground");
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Lazily binds the confetti view and adds the eight win colours only once, so repeated
     * celebrations reuse the same list.
     */
    private void initConfettiColors() {
        if (confettiView == null) {
            confettiView = findViewById(R.id.viewKonfetti);
        }
        if (confettiColors.isEmpty()) {
            confettiColors.add(getResources().getColor(R.color.win1));
            confettiColors.add(getResources().getColor(R.color.win2));
            confettiColors.add(getResources().getColor(R.color.win3));
            confettiColors.add(getResources().getColor(R.color.win4));
            confettiColors.add(getResources().getColor(R.color.win5));
            confettiColors.add(getResources().getColor(R.color.win6));
            confettiColors.add(getResources().getColor(R.color.win7));
            confettiColors.add(getResources().getColor(R.color.win8));
        }
    }

    /**
     * With remote ad ids enabled the layout's banner is replaced by one built in code, inserted at
     * the same child index with the same layout params so the screen keeps its arrangement; it
     * starts hidden because setPausedVisibility shows the banner only while paused.
     */
    private void initAds() {
        adView = findViewById(R.id.av_banner);
        if (PrefsManager.getInstance(this).useRemoteAdIds()) {
            try {
                AdView ad = new AdView(this);
                ad.setAdSize(AdSize.e);
                ad.setAdUnitId(PrefsManager.getInstance(this).getBannerAdUnit());
                RelativeLayout.LayoutParams adViewLayoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                int index = rootLayout.indexOfChild(adView);
                rootLayout.removeView(adView);
                rootLayout.addView(ad, index, adViewLayoutParams);
                ad.setVisibility(View.GONE);
                adView = ad;
                Log.d("pkgame", "init AdView by code");
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
        loadBanner();

        // Interstitial and rewarded ad units come from resources unless remote ids are enabled, in
        // which case preferences supply them.
        interstitialAdUnit = getResources().getString(R.string.ad_unit_interstitial_game);
        if (PrefsManager.getInstance(this).useRemoteAdIds()) {
            interstitialAdUnit = PrefsManager.getInstance(this).getInterstitialAdUnit();
        }
        loadInterstitial();

        rewardAdUnit = getString(R.string.ad_unit_reward_game);
        if (PrefsManager.getInstance(this).useRemoteAdIds()) {
            rewardAdUnit = PrefsManager.getInstance(this).getRewardAdUnit();
        }
        loadRewardedAd();

        gameOverController = new GameOverController(this);
        soundController = new SoundController(this);
        // A muted preference is applied through the same click the player uses, leaving the sound
        // button selected, which isSoundOn reads as sound off.
        if (!PrefsManager.getInstance(this).isSoundEnabled()) {
            soundButton.performClick();
        }
        // With effects disabled the effect button is marked selected, the state onClickEffect and
        // onStop treat as muted.
        if (PrefsManager.getInstance(this).isEffectEnabled()) {
            soundController.play();
        } else {
            C.a(this).a(R.drawable.soundeffectmute).a(effectButton);
            effectButton.setSelected(true);
        }

        shuffleCount = PrefsManager.getInstance(this).getShuffleCount();
        if (StartActivity.extrasEnabled) {
            loadBackgroundImages();
        }
    }

    /**
     * Stops the countdown, leaving the progress bar holding the time left; the interstitial is
     * shown only for a player-initiated pause when the preference allows it.
     */
    private void pauseGame() {
        try {
            logEvent("pause");
            setPausedVisibility(true);
            if (countdownTask != null) {
                countdownTask.stop();
            }
            if (interactive) {
                if (PrefsManager.getInstance(this).isPauseAdEnabled()) {
                    showInterstitial(2500, true);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Resuming starts a new countdown from the progress bar's current value, so the paused time is
     * not lost.
     */
    private void resumeGame() {
        try {
            logEvent("play");
            setPausedVisibility(false);
            startTimer(getRemainingTime());
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Records the score first, then charges 20 points per pair already cleared, floored at 0: 500
     * points with 10 pairs gives 300, and 300 with 18 pairs gives 0. newLevel makes
     * updateLevelDisplay grant at least 5 hints.
     */
    private void replayLevel() {
        newLevel = true;
        saveScore();
        if (gameOverView != null) {
            gameOverView.setVisibility(View.GONE);
        }
        score -= boardView.getClearedPairs() * 20;
        if (score < 0) {
            score = 0;
        }
        startLevel(level);
    }

    /**
     * The banner and pause label are visible only while paused, and the board and background only
     * while playing.
     */
    private void setPausedVisibility(boolean paused) {
        if (adView != null) {
            adView.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
        if (pauseText != null) {
            pauseText.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
        if (boardView != null) {
            boardView.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
        if (backgroundView != null) {
            backgroundView.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean isRestoring() {
        return restoring;
    }

    @Override
    public boolean isSoundOn() {
        // Sound counts as on while the sound button is not selected.
        return !soundButton.isSelected();
    }

    /**
     * Called from onStop; it does nothing after a confirmed exit, whose path has already called
     * saveGame, or for a game still at level 1 with no score.
     */
    public void autoSave() {
        if (exiting) {
            return;
        }
        Log.d("pkgame", "autoSave: " + level);
        logEvent("autoSave");

        if (score == 0 && level == 1) {
            Log.d("pkgame", "return");
            logEvent("autoSaveScoreZero");
            return;
        }

        try {
            // The board snapshot and remaining time go both to the last-game record and to the
            // database; a failure writing the record is reported without stopping the database
            // write.
            String currentlySavedBoard = boardView.getMatrixBoard();
            int currentTime = getRemainingTime();

            try {
                SavedGame savedGame = new SavedGame(score, modeName, level, currentlySavedBoard, helpCount, currentTime);
                getAppData().saveLastGame(savedGame);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }

            long id;
            GameSaveDao dao = new GameSaveDao(this);
            // Long.MIN_VALUE means no database row belongs to this game yet. Any other id is
            // updated in place, and a failed update falls back to an insert whose id is kept.
            if (savedGameId != Long.MIN_VALUE) {
                Log.d("pkgame", "autoSaveUpdate, id = " + savedGameId);
                boolean updated = dao.update(score, level, currentlySavedBoard, helpCount, currentTime, savedGameId);
                if (!updated) {
                    logEvent("autoSaveUpdateError");
                    id = dao.insert(score, modeName, level, currentlySavedBoard, helpCount, currentTime);
                    if (id == -1) {
                        logEvent("autoSaveUpdateErrorSaveError");
                    } else {
                        savedGameId = id;
                    }
                }
            } else {
                id = dao.insert(score, modeName, level, currentlySavedBoard, helpCount, currentTime);
                Log.d("pkgame", "autoSaveSaveNew, id = " + id);
                if (id == -1) {
                    logEvent("autoSaveSaveError");
                } else {
                    savedGameId = id;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Performs the same writes as autoSave for the exit path, which finishes the activity right
     * after; the id returned by an insert is not stored, and a failed update or insert is only
     * logged.
     */
    private void saveGame() {
        Log.d("pkgame", "saveGame");
        logEvent("saveGame");

        if (score == 0 && level == 1) {
            Log.d("pkgame", "return");
            logEvent("saveGameScoreZero");
            return;
        }

        try {
            String currentlySavedBoard = boardView.getMatrixBoard();
            int currentTime = getRemainingTime();

            try {
                SavedGame savedGame = new SavedGame(score, modeName, level, currentlySavedBoard, helpCount, currentTime);
                getAppData().saveLastGame(savedGame);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }

            long id;
            GameSaveDao dao = new GameSaveDao(this);
            if (savedGameId != Long.MIN_VALUE) {
                Log.d("pkgame", "saveGameUpdate, id = " + savedGameId);
                boolean updated = dao.update(score, level, currentlySavedBoard, helpCount, currentTime, savedGameId);
                if (!updated) {
                    logEvent("saveGameUpdateError");
                    id = dao.insert(score, modeName, level, currentlySavedBoard, helpCount, currentTime);
                    if (id == -1) {
                        logEvent("saveGameUpdateErrorSaveError");
                    }
                }
            } else {
                id = dao.insert(score, modeName, level, currentlySavedBoard, helpCount, currentTime);
                if (id == -1) {
                    logEvent("saveGameSaveError");
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Adds an entry to the score table and stores the mode's score in preferences; called on exit
     * and before each replay.
     */
    private void saveScore() {
        logEvent("saveScore");
        ScoreDao.getInstance(this).addScore(score, level, modeName);
        PrefsManager.getInstance(this).saveScore(modeName, score);
    }

    /**
     * Sets the static board size from the mode in preferences: 9x16 hard, 8x14 medium, 6x10 easy,
     * 6x8 very easy. A known mode returns at once; an unknown one falls back to hard, is replaced
     * by the saved matrix's mode when restoring, and is then written back to preferences and
     * logged.
     */
    private void applyMode() {
        modeName = PrefsManager.getInstance(this).getMode();
        boolean modeFound = true;
        switch (modeName) {
            case "HARD_MODE":
                boardRows = 9;
                boardColumns = 16;
                break;
            case "MEDIUM_MODE":
                boardRows = 8;
                boardColumns = 14;
                break;
            case "EASY_MODE":
                boardRows = 6;
                boardColumns = 10;
                break;
            case "VERY_EASY_MODE":
                boardRows = 6;
                boardColumns = 8;
                break;
            default:
                boardRows = 9;
                boardColumns = 16;
                modeName = "HARD_MODE";
                modeFound = false;
                break;
        }
        if (modeFound) {
            return;
        }
        if (restoring) {
            resolveSavedMode();
        }
        PrefsManager.getInstance(this).setMode(modeName);
        logEvent("play_m" + GameConfig.modeCode(modeName));
        logEvent("play_" + getAppData().getVariant());
    }

    // Derives the board size and mode from the number of cells in the saved matrix
    private void resolveSavedMode() {
        if (this.matrixResolved) {
            return;
        }
        this.matrixResolved = true;
        // The token count equals (rows + 2) × (columns + 2): 8×10 = 80, 8×12 = 96, 10×16 = 160 and
        // 11×18 = 198.
        String[] pairs = getSavedMatrix().split(" ");
        String detectedMode;
        switch (pairs.length) {
            case 80:
                boardRows = 6;
                boardColumns = 8;
                detectedMode = "VERY_EASY_MODE";
                break;
            case 96:
                boardRows = 6;
                boardColumns = 10;
                detectedMode = "EASY_MODE";
                break;
            case 160:
                boardRows = 8;
                boardColumns = 14;
                detectedMode = "MEDIUM_MODE";
                break;
            case 198:
                boardRows = 9;
                boardColumns = 16;
                detectedMode = "HARD_MODE";
                break;
            default:
                // Any other count clears restoring, so a fresh game starts with the size applyMode
                // already set.
                restoring = false;
                return;
        }
        modeName = detectedMode;
    }

    /**
     * Reuses one yes/no view for replay, exit and reward confirmations: each call hides the
     * optional sections, and the pendingAction case then shows what it needs and sets the title
     * and yes label.
     */
    private void showConfirmDialog() {
        int yesButtonId = R.id.game_view_yes_no_yes;
        try {
            if (confirmView == null) {
                confirmView = findViewById(R.id.game_view_yes_no);
            }
            confirmView.setVisibility(View.VISIBLE);
            ((TextView) confirmView.findViewById(yesButtonId)).setText(R.string.game_yes);
            confirmView.findViewById(R.id.game_view_yes_no_reward_content).setVisibility(View.GONE);
            confirmView.findViewById(R.id.game_view_yes_no_exit_content).setVisibility(View.GONE);
            confirmView.findViewById(R.id.game_view_yes_no_exit_content_bottom).setVisibility(View.GONE);

            String title = "";
            switch (pendingAction) {
                case REPLAY:
                    title = getString(R.string.game_replay_title);
                    break;

                case EXIT_GAME:
                    title = getString(R.string.game_exit_title);
                    // The lower exit section appears only when there is a score to lose, and the
                    // upper one unless preferences hide it.
                    if (score == 0) {
                        confirmView.findViewById(R.id.game_view_yes_no_exit_content_bottom).setVisibility(View.GONE);
                    } else {
                        confirmView.findViewById(R.id.game_view_yes_no_exit_content_bottom).setVisibility(View.VISIBLE);
                    }
                    if (PrefsManager.getInstance(this).isExitContentHidden()) {
                        confirmView.findViewById(R.id.game_view_yes_no_exit_content).setVisibility(View.GONE);
                    } else {
                        confirmView.findViewById(R.id.game_view_yes_no_exit_content).setVisibility(View.VISIBLE);
                    }
                    ((TextView) confirmView.findViewById(yesButtonId)).setText(R.string.game_exit);
                    break;

                case REWARD:
                    title = getString(R.string.game_view_ads_content);
                    confirmView.findViewById(R.id.game_view_yes_no_reward_content).setVisibility(View.VISIBLE);
                    ((TextView) confirmView.findViewById(yesButtonId)).setText(R.string.game_view_ads_ok);
                    break;
            }
            TextView tvTitle = confirmView.findViewById(R.id.game_view_yes_no_title);
            tvTitle.setText(title);

            // Listeners are only attached once
            if (confirmView.isSelected()) {
                return;
            }

            FButton noButton = confirmView.findViewById(R.id.game_view_yes_no_no);
            GameUtils.styleButton(noButton, "");
            noButton.setOnClickListener(v -> confirmView.setVisibility(View.GONE));
            FButton yesButton = confirmView.findViewById(yesButtonId);
            GameUtils.styleButton(yesButton, "");
            // The handler reads pendingAction when clicked, so this single listener serves
            // whichever action opened the dialog last.
            yesButton.setOnClickListener(v -> {
                confirmView.setVisibility(View.GONE);
                switch (pendingAction) {
                    case EXIT_GAME:
                        // exiting is set before finish so the onPause and onStop that follow skip
                        // pausing and autoSave.
                        exiting = true;
                        saveScore();
                        saveGame();
                        finish();
                        break;

                    case REWARD:
                        showRewardedAd(2500);
                        break;

                    case REPLAY:
                        replayLevel();
                        break;
                }
            });
            confirmView.setSelected(true);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Colours come from pickConfettiColors(colorCount); the remaining builder settings are fixed
     * values plus the confetti view's current width.
     */
    private void fireConfetti(int colorCount) {
        nl.dionsegijn.konfetti.c_2 party = confettiView.a();
        party.a(pickConfettiColors(colorCount));
        party.a(0.0, 359.0);
        party.a(2.0f, 5.0f);
        party.a(true);
        party.a(new nl.dionsegijn.konfetti.c.c_2[]{nl.dionsegijn.konfetti.c.c_2.RECT, nl.dionsegijn.konfetti.c.c_2.CIRCLE});
        party.a(new nl.dionsegijn.konfetti.c.d_2[]{new nl.dionsegijn.konfetti.c.d_2(12, 5.0f)});
        party.a(-50.0f, confettiView.getWidth() + 50.0f, -50.0f, -50.0f);
        party.a(200, 2000L);
    }

    /**
     * Shows hints and shuffles as "help|shuffle", e.g. "5|3"; MessageFormat groups digits by
     * locale, so 1000 appears as "1,000" in English locales.
     */
    private void updateHelpText() {
        String numbersText = MessageFormat.format("{0}|{1}", helpCount, shuffleCount);
        helpText.setText(numbersText);
    }

    /**
     * More colours than available returns the whole shared list, fewer than 1 becomes 1, and
     * otherwise the first n are taken in order: level 25 gives 2 colours, level 2 gives 0, raised
     * to 1, and level 100 gives 10, so all eight are used.
     */
    private List<Integer> pickConfettiColors(int colorCount) {
        if (colorCount > confettiColors.size()) {
            return confettiColors;
        }
        if (colorCount < 1) {
            colorCount = 1;
        }
        List<Integer> picked = new ArrayList<>();
        int index = colorCount;
        while (index-- > 0) {
            picked.add(confettiColors.get(picked.size()));
        }
        return picked;
    }

    public int getShuffleCount() {
        return shuffleCount;
    }

    public int getHelpCount() {
        return helpCount;
    }

    /**
     * If reading the bundle throws, as with no saved game, the exception is reported and the empty
     * default is returned.
     */
    public String getSavedMatrix() {
        String savedMatrix = "";
        try {
            savedMatrix = savedGameBundle.getString("matrix");
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return savedMatrix;
    }

    public void playGiftAnimation() {
        try {
            View view = findViewById(R.id.imgGift);
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public void updateScoreText() {
        Log.d("pkgame", "setScore");
        if (scoreText != null) {
            scoreText.setText(String.valueOf(score));
        }
    }

    /**
     * Lowers the count with no floor and refreshes the "help|shuffle" text.
     */
    public void decrementShuffle() {
        shuffleCount--;
        updateHelpText();
    }

    public void decrementHelp() {
        helpCount--;
        updateHelpText();
    }

    @Override
    protected void onRewardEarned(com.google.android.gms.ads.e.b_2 item) {
        try {
            String reward;
            if (giftView != null && giftView.isSelected()) {
                giftView.setSelected(false);
                PrefsManager.getInstance(this).addResurrects(1);
                reward = String.format(getString(R.string.game_view_ads_receive_resurrect), 1);
                showMessage(reward);
                ((TextView) gameOverView.findViewById(R.id.game_over_amount_resurect)).setText(String.format(getString(R.string.reward_resurrect), 1));
                return;
            }
            Random r = new Random();
            if (r.nextBoolean()) {
                // The shuffle reward ranges from 1 to item.J() inclusive, because nextInt(n)
                // returns 0 to n-1.
                int amount = r.nextInt(item.J()) + 1;
                shuffleCount += amount;
                reward = String.format(getString(R.string.game_view_ads_receive_free_help), amount);
                updateHelpText();
            } else {
                PrefsManager.getInstance(this).addResurrects(1);
                reward = String.format(getString(R.string.game_view_ads_receive_resurrect), 1);
            }
            showMessage(reward);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    /**
     * The score animation is loaded once and restarted on every call.
     */
    public void addScore(int points) {
        score += points;
        updateScoreText();
        try {
            if (scoreAnimation == null) {
                scoreAnimation = AnimationUtils.loadAnimation(this, R.anim.game_score);
            }
            scoreText.startAnimation(scoreAnimation);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * A restored game keeps the level and score read in onCreate. Otherwise level 0 becomes level
     * 1, a different level is a new level, and the same level is a replay that keeps its level
     * number.
     */
    public void startLevel(int levelToStart) {
        if (restoring) {
            Log.d("pkgame", "Continue game ...");
            updateScoreText();
        } else {
            if (levelToStart == 0 || this.level != levelToStart) {
                if (levelToStart == 0) {
                    levelToStart = 1;
                    updateScoreText();
                }
                Log.d("pkgame", "New level: " + levelToStart);
                this.level = levelToStart;
            } else {
                Log.d("pkgame", "Replay level: " + levelToStart);
                updateScoreText();
            }
            logEvent("initBoard");
        }

        updateLevelDisplay();
        PrefsManager.getInstance(this).saveLevel(modeName, this.level);
        int initialTime = GameUtils.levelTime(this.level, modeName) * 10;
        progressBar.setMax(initialTime);
        // A restored game resumes from its saved time while the maximum stays the full level time,
        // so the bar shows how much of the level has been used.
        startTimer(this.restoring ? savedGameBundle.getInt("time") : initialTime);

        // Geometry is resolved after the timer starts; the new BoardView receives the stored level
        // data for this mode and level, and replaces any previous board in the layout.
        setupBoardGeometry();
        boardView = new BoardView(boardRows, boardColumns, this.level, this, boardGeometry, boardWidth,
                PrefsManager.getInstance(this).getLevelData(modeName, this.level));
        boardView.setX(boardGeometry.getOffsetX());
        boardView.setY(boardGeometry.getOffsetY());
        boardLayout.removeAllViews();
        boardLayout.addView(boardView);

        setPausedVisibility(false);
        // Cleared here so only the level started by replayLevel gets the replay hint rule.
        this.newLevel = false;
    }

    /**
     * Stops any running countdown before starting a new one, so only one task can call gameOver;
     * the progress bar is bound lazily if startLevel has not run yet.
     */
    public void startTimer(int duration) {
        if (countdownTask != null) {
            countdownTask.stop();
        }
        if (progressBar == null) {
            progressBar = findViewById(R.id.progressBar);
            progressBar.setMax(duration);
        }
        progressBar.setProgress(duration);
        // AsyncTask.execute runs tasks one after another, so a just-stopped task finishes its
        // current 300 ms sleep before the new countdown begins.
        countdownTask = new CountdownTask(duration);
        countdownTask.execute();
    }

    /**
     * Skipped on API level 14. Celebrates when the level is in bonusLevels or a multiple of 25,
     * e.g. 50 fires with 5 colours and 18 with 1.
     */
    public void celebrateMilestone(int nextLevel) {
        try {
            if (Build.VERSION.SDK_INT == 14) {
                return;
            }
            boolean celebrate = false;
            for (int bonusLevel : bonusLevels) {
                if (bonusLevel == nextLevel) {
                    celebrate = true;
                    break;
                }
            }
            if (!celebrate) {
                celebrate = nextLevel % 25 == 0;
            }

            if (!celebrate) {
                return;
            }
            initConfettiColors();
            // The colour count is the level divided by 10 with integer division, so higher
            // milestones get more colours, up to all eight.
            fireConfetti(nextLevel / 10);

            String message = "Congratulations, your level : " + nextLevel;
            String language = Locale.getDefault().getLanguage();
            // The message is switched to Vietnamese only for a Vietnamese default locale.
            if (language.equals("vi")) {
                message = "Chúc mừng bạn đã đến tầng : " + nextLevel;
            }
            showMessage(message);
            logEvent("runEffect");
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Hides any open confirm dialog, plays the game-over sound and shows the overlay with the
     * resurrect count, then an interstitial.
     */
    public void gameOver() {
        try {
            logEvent("gameOver");
            int amountResurrect;
            if (confirmView != null && confirmView.getVisibility() == View.VISIBLE) {
                confirmView.setVisibility(View.GONE);
            }
            gameOverController.play(GameOverController.Screen.GAME_OVER);
            if (gameOverView == null) {
                gameOverView = findViewById(R.id.game_over);
            }
            gameOverView.setVisibility(View.VISIBLE);
            if (giftView == null) {
                giftView = gameOverView.findViewById(R.id.game_over_layout_gift);
            }

            amountResurrect = PrefsManager.getInstance(this).getResurrectCount();
            // The gift offer appears only when no resurrects are left.
            if (amountResurrect < 1) {
                giftView.setVisibility(View.VISIBLE);
                try {
                    giftView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            } else {
                giftView.setVisibility(View.GONE);
            }
            ((TextView) gameOverView.findViewById(R.id.game_over_amount_resurect)).setText(String.format(getString(R.string.reward_resurrect), amountResurrect));
            showInterstitial(2500, false);

            // Listeners are only attached once
            if (gameOverView.isSelected()) {
                return;
            }
            FButton resurrectButton = gameOverView.findViewById(R.id.game_over_btn_resurrect);
            GameUtils.styleButton(resurrectButton, "");
            resurrectButton.setOnClickListener(v -> {
                // Without resurrects the button only toasts and draws attention to the gift;
                // otherwise grantBonusTime spends one.
                if (PrefsManager.getInstance(this).getResurrectCount() < 1) {
                    showToast(getString(R.string.game_over_resurrect_fail));
                    try {
                        giftView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                } else {
                    grantBonusTime();
                }
            });
            FButton replayButton = gameOverView.findViewById(R.id.game_over_btn_replay);
            GameUtils.styleButton(replayButton, "");
            replayButton.setOnClickListener(v -> {
                logEvent("gameOverReplay");
                replayLevel();
            });
            gameOverView.findViewById(R.id.game_over_gift).setOnClickListener(view -> {
                logEvent("gameOverGift");
                // Marking the gift view selected makes onRewardEarned grant a resurrect instead of
                // the random reward.
                giftView.setSelected(true);
                showRewardedAd(2500);
            });
            gameOverView.setSelected(true);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onBackPressed() {
        if (gameOverView != null && gameOverView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (confirmView != null && confirmView.getVisibility() == View.VISIBLE) {
            confirmView.setVisibility(View.GONE);
            return;
        }
        onClickExit(null);
    }

    public void onClickEffect(View view) {
        logEvent("onClickEffect");
        soundController.toggle();
        effectButton.setSelected(!effectButton.isSelected());
        C.a(this)
                .a(effectButton.isSelected() ? R.drawable.soundeffectmute : R.drawable.soundeffect)
                .a(effectButton);
    }

    public void onClickExit(View view) {
        logEvent("onClickExit");
        pendingAction = PendingAction.EXIT_GAME;
        showConfirmDialog();
    }

    public void onClickGift(View view) {
        logEvent("onClickGift");
        // Clears the gift flag so a reward earned from this dialog takes the random branch in
        // onRewardEarned.
        if (giftView != null) {
            giftView.setSelected(false);
        }
        pendingAction = PendingAction.REWARD;
        showConfirmDialog();
    }

    public void onClickHelp(View view) {
        logEvent("onClickHelp");
        // Hints are given only while the game is not paused.
        if (!pauseButton.isSelected()) {
            boardView.showHint();
        }
    }

    public void onClickLeaderboard(View view) {
        logEvent("onClickLeaderboard");
        startActivity(new Intent(this, LeaderboardActivity.class));
    }

    public void onClickPause(View view) {
        logEvent("onClickPause");
        // The selected state means paused: selecting shows the pause icon and stops the clock,
        // deselecting shows the play icon and resumes from the remaining time.
        pauseButton.setSelected(!pauseButton.isSelected());
        if (pauseButton.isSelected()) {
            C.a(this).a(R.drawable.pause).a(pauseButton);
            pauseGame();
        } else {
            C.a(this).a(R.drawable.play).a(pauseButton);
            resumeGame();
        }
    }

    public void onClickReplay(View view) {
        logEvent("onClickReplay");
        pendingAction = PendingAction.REPLAY;
        showConfirmDialog();
    }

    public void onClickSound(View view) {
        logEvent("onClickSound");
        soundButton.setSelected(!soundButton.isSelected());
        C.a(this)
                .a(soundButton.isSelected() ? R.drawable.soundmute : R.drawable.sound)
                .a(soundButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.game_view);

        BoardView.cacheEnabled = false;
        savedGameBundle = getIntent().getBundleExtra(SaveActivity.class.getSimpleName());
        // An empty bundle is treated as no saved game.
        if (savedGameBundle != null && savedGameBundle.isEmpty()) {
            savedGameBundle = null;
        }
        restoring = savedGameBundle != null;
        if (restoring) {
            // A stored id of -2 also means no database row, so it is mapped to the Long.MIN_VALUE
            // sentinel.
            savedGameId = savedGameBundle.getInt("id");
            if (savedGameId == -2) {
                savedGameId = Long.MIN_VALUE;
                logEvent("bugamhai");
            }
            score = savedGameBundle.getInt("score");
            level = savedGameBundle.getInt("level");
        }

        applyMode();
        bindViews();
        initAds();

        boardLayout.post(() -> startLevel(level));
        initialized = false;
        setupScreen();
        if (!StartActivity.extrasEnabled) {
            effectButton.setVisibility(View.GONE);
        }
        if (!GameConfig.rewardsEnabled) {
            findViewById(R.id.imgGift).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        if (countdownTask != null) {
            countdownTask.stop();
        }
        if (gameOverController != null) {
            gameOverController.release();
        }
        if (soundController != null) {
            soundController.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exiting) {
            return;
        }
        tapPauseIfIdle();
        if (soundController.isPlaying()) {
            soundWasPlaying = true;
            soundController.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (soundWasPlaying) {
            soundWasPlaying = false;
            soundController.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PrefsManager.getInstance(this).saveShuffleCount(shuffleCount);
        if (soundButton != null) {
            PrefsManager.getInstance(this).setSoundEnabled(!soundButton.isSelected());
        }
        if (effectButton != null) {
            PrefsManager.getInstance(this).setEffectEnabled(!effectButton.isSelected());
        }
        autoSave();
    }

    /**
     * Selects what the confirm dialog's yes button does.
     */
    enum PendingAction {
        REWARD, REPLAY, EXIT_GAME
    }

    @SuppressLint("StaticFieldLeak")
    class CountdownTask extends AsyncTask<Void, Integer, Void> {

        private int remainingTime;
        private boolean running = true;

        CountdownTask(int duration) {
            remainingTime = duration;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // The loop runs while the value is at least 0, so 450 takes 151 steps, ending at -3
            // after about 45.3 seconds; stop ends it after the current sleep.
            while (running && remainingTime >= 0) {
                SystemClock.sleep(300);
                remainingTime -= 3;
                publishProgress(remainingTime);
            }
            return null;
        }

        void stop() {
            running = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (running) {
                gameOver();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (progressBar != null) {
                // The final negative value is shown as 0.
                progressBar.setProgress(values[0] >= 0 ? values[0] : 0);
            }
        }
    }
}
