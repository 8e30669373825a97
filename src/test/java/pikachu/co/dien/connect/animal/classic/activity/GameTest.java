/*
 * Drives the game in Robolectric the way a player would. Each test taps a mode on the start
 * screen, or opens a saved game, and builds GameActivity from the intent that screen started. It
 * then taps board cells, clicks views and reads texts, preferences and the save and score tables.
 * The countdown's AsyncTask work is held on a paused executor and runs only when timeRunsOut asks.
 * Main-looper work runs only on idle or waitForAd, so each check follows the step that made its
 * state. playEasy stores a first-level board in the preferences before starting, so the game
 * begins from that board.
 */
package pikachu.co.dien.connect.animal.classic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.onet.pikachu.classic.puzzle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pikachu.co.dien.connect.animal.classic.GameUtils;
import pikachu.co.dien.connect.animal.classic.data.GameSaveDao;
import pikachu.co.dien.connect.animal.classic.data.PrefsManager;
import pikachu.co.dien.connect.animal.classic.data.ScoreDao;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The game, played as a player starts it: from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * These are two rows of the 12-wide easy board. Row 1 has kind 1 at columns 1 and 2 and kind 2
     * at columns 4 and 5, so each pair joins straight, and clearing both empties the board.
     */
    private static final String[] TWO_PAIRS = {"............", ".aa.bb......"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every AsyncTask the game starts until runAll. Until then the timer never moves, and
     * tests see its start value.
     */
    private final PausedExecutorService countdown = new PausedExecutorService();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void setUp() {
        // The host's part: hold the countdown until a test runs it, and give the sounds a length.
        ShadowPausedAsyncTask.overrideExecutor(countdown);
        // Robolectric's shadow player needs registered info for a data source before it can
        // prepare it. This gives each raw sound a 500 ms length and no preparation delay.
        for (int sound : new int[]{R.raw.effect, R.raw.gameover}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    private PrefsManager prefs() {
        return PrefsManager.getInstance(context);
    }

    /** Taps a mode on the start screen and starts the game screen it asks for. */
    private void play(int modeButton) {
        // setup lays out the start screen so its buttons can be clicked. The click only records
        // the started intent, which launch then builds.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(modeButton).performClick();
        launch(shadowOf(start).getNextStartedActivity());
    }

    private void launch(Intent intent) {
        // The game gets the very intent the start screen sent, as a real start would. Idling runs
        // work it posted while starting, and only then is the activity read.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle();
        game = controller.get();
    }

    /** An easy game whose first level was dealt as these rows: a letter a kind, '.' empty. */
    private void playEasy(String... rows) {
        // The board is stored as level 1's data for the easy mode before the tap, so the first
        // level starts from it. matrix pads it to 96 cells, 8 rows of 12.
        prefs().saveLevelData("EASY_MODE", 1, matrix(96, rows));
        play(R.id.btnEasy);
    }

    /**
     * Builds the space-separated kind numbers the game stores: 'a' gives 1, 'b' gives 2, 'z' gives
     * 26 and '.' gives 0. Cells past the rows' end are 0, and rows longer than the cell count are
     * cut. For example, matrix(4, ".ab") gives "0 1 2 0".
     */
    private static String matrix(int cells, String... rows) {
        StringBuilder matrix = new StringBuilder();
        String all = String.join("", rows);
        for (int i = 0; i < cells; i++) {
            char kind = i < all.length() ? all.charAt(i) : '.';
            matrix.append(i == 0 ? "" : " ").append(kind == '.' ? 0 : kind - 'a' + 1);
        }
        return matrix.toString();
    }

    /**
     * Takes (row, column) pairs and presses the centre of each cell: cell (1, 2) with 30 px cells
     * is at x = 2.5 * 30 = 75. Only ACTION_DOWN is sent, and two taps select a pair. An odd count
     * of numbers throws ArrayIndexOutOfBoundsException.
     */
    private void tap(int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            float x = (cells[i + 1] + .5f) * game.boardGeometry.getCellWidth();
            float y = (cells[i] + .5f) * game.boardGeometry.getCellHeight();
            game.boardView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        }
    }

    private void click(int id) {
        // Idling after the click lets work the click posted, such as dialogs and text updates, run
        // before the test checks.
        game.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return game.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void idle() {
        // Runs only tasks already due on the paused main looper without moving its clock, so
        // delayed work waits for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void timeRunsOut() {
        // The held countdown work runs first, then idling delivers what it posted to the main
        // thread, such as the game-over screen.
        countdown.runAll();
        idle();
    }

    private void waitForAd() {
        // Moves the main looper's clock 2.5 s ahead, running the delayed work due by then. The ad
        // rewards only show after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    @Test
    public void modeButtonStartsThatModesBoard() {
        play(R.id.btnMedium);
        // The medium board has 10 * 16 = 160 cells. The help text reads helps|shuffles, 5|3 at the
        // start.
        assertEquals(10 * 16, game.boardView.getMatrixBoard().split(" ").length);
        assertEquals("Level 1", text(R.id.textLevel));
        assertEquals("5|3", text(R.id.textHelp));
        assertEquals(4800, game.progressBar.getMax());
    }

    @Test
    public void pathsOfAtMostTwoTurnsJoin() {
        // Letters are kinds. The 'z' cells are never tapped and only block paths, and each entry
        // below is row, column, row, column of one kind.
        playEasy("............", ".a.a...zdzd.", "...c.zzfz...", "..zz.c...z..", ".zez....zf..", "..z..be..z..", "...b........");
        int[][] pairs = {{4, 2, 5, 6}, {4, 9, 2, 7}, {1, 1, 1, 3}, {6, 3, 5, 5}, {2, 3, 3, 5}, {1, 8, 1, 10}};
        // blocked, three turns, straight, one turn, two turns, round the border
        int[] scores = {0, 0, 20, 40, 60, 80};
        // Scores add up: each joined pair gives 20 and a refused pair gives nothing, so the run
        // reads 0, 0, 20, 40, 60, 80.
        for (int i = 0; i < pairs.length; i++) {
            tap(pairs[i]);
            assertEquals("pair " + i, String.valueOf(scores[i]), text(R.id.textScore));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lastPairStartsNextLevelWithConfettiAtBonusLevel() {
        playEasy(TWO_PAIRS);
        // Clearing both pairs of TWO_PAIRS empties the board and moves the game to level 2.
        tap(1, 1, 1, 2, 1, 4, 1, 5);
        assertEquals("Level 2", text(R.id.textLevel));
        // A nonzero kind anywhere proves level 2 was dealt a filled board.
        assertTrue(game.boardView.getMatrixBoard().matches(".*[1-9].*"));
        assertEquals("Congratulations, your level : 2", ShadowToast.getTextOfLatestToast());
        // Confetti timing follows the clock that idleFor advances, so 600 ms lets particles emit
        // before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View confetti = game.findViewById(R.id.viewKonfetti);
        Bitmap drawn = Bitmap.createBitmap(confetti.getWidth(), confetti.getHeight(), Bitmap.Config.ARGB_8888);
        confetti.draw(new Canvas(drawn));
        // Counts pixels that are not fully transparent (value 0); any drawn particle makes the
        // count positive.
        int colored = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                colored += drawn.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue(colored > 0);
    }

    @Test
    public void stuckBoardIsShuffledOrWithNoShuffleIsGameOver() {
        // Once the 'a' pair is gone, the 'b' and 'c' pairs cross in a 2 by 2 square and each needs
        // three turns, so no move is left.
        String[] stuckAfterOnePair = {"............", ".aa.........", "............", "....bc......", "....cb......"};
        playEasy(stuckAfterOnePair);
        tap(1, 1, 1, 2);
        // The stuck board was shuffled, using one of the three shuffles.
        assertEquals("5|2", text(R.id.textHelp));
        assertFalse(shown(R.id.game_over));
        // With no shuffle left, the same stuck board ends the game instead.
        prefs().saveShuffleCount(0);
        playEasy(stuckAfterOnePair);
        tap(1, 1, 1, 2);
        assertTrue(shown(R.id.game_over));
    }

    @Test
    public void hintUsesHelpsThenAnimatesGift() {
        play(R.id.btnEasy);
        // A long click reports the resurrects left, 2 at the start.
        game.findViewById(R.id.imgHelp).performLongClick();
        assertEquals("Resurrects: 2", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) {
            click(R.id.imgHelp);
        }
        // Five hints spend all five helps while the shuffles stay at 3.
        assertEquals("0|3", text(R.id.textHelp));
        assertNull(game.findViewById(R.id.imgGift).getAnimation());
        // A hint with no help left starts the gift animation instead.
        game.findViewById(R.id.imgHelp).performClick();
        assertNotNull(game.findViewById(R.id.imgGift).getAnimation());
    }

    @Test
    public void pauseHidesBoardAndHoldsTimerUntilResumed() {
        play(R.id.btnEasy);
        click(R.id.imgPause);
        assertTrue(shown(R.id.textPause) && shown(R.id.av_banner));
        assertEquals(View.GONE, game.boardView.getVisibility());
        assertEquals(View.GONE, game.backgroundView.getVisibility());
        // Running the held countdown while paused must change nothing: progress stays at the easy
        // start of 3600 and no game over shows.
        timeRunsOut();
        assertFalse(shown(R.id.game_over));
        assertEquals(3600, game.progressBar.getProgress());
        click(R.id.imgPause);
        assertFalse(shown(R.id.textPause) || shown(R.id.av_banner));
        assertEquals(View.VISIBLE, game.boardView.getVisibility());
        // After resuming, the same countdown run ends the time and shows game over.
        timeRunsOut();
        assertTrue(shown(R.id.game_over));
    }

    @Test
    public void soundAndEffectAreToggledAndKeptForTheNextStart() {
        play(R.id.btnEasy);
        // Sound is on at the first start, so the looping effect plays.
        assertTrue(game.soundController.isPlaying());
        click(R.id.imgSound);
        click(R.id.imgEffect);
        assertFalse(game.isSoundOn());
        assertFalse(game.soundController.isPlaying());
        // A fresh activity from the start screen proves that both settings are read back rather
        // than kept in the old object.
        controller.pause().stop();
        play(R.id.btnEasy);
        assertFalse(game.isSoundOn());
        assertTrue(game.effectButton.isSelected());
        assertFalse(game.soundController.isPlaying());
    }

    @Test
    public void timeOutShowsGameOverWithResurrectGiftAndReplay() {
        play(R.id.btnEasy);
        // A time-out with resurrects left offers them, so the gift panel stays hidden.
        timeRunsOut();
        assertTrue(shown(R.id.game_over));
        assertFalse(shown(R.id.game_over_layout_gift));
        // Back during game over neither opens the exit dialog nor finishes the activity.
        game.onBackPressed();
        assertTrue(shown(R.id.game_over));
        assertFalse(shown(R.id.game_view_yes_no) || game.isFinishing());
        click(R.id.game_over_btn_resurrect);
        assertFalse(shown(R.id.game_over));
        // Resurrecting spends one of the 2 resurrects and restores 450 of progress, not the full
        // 3600.
        assertEquals(1, prefs().getResurrectCount());
        assertEquals(450, game.progressBar.getProgress());
        timeRunsOut();
        // The second resurrect spends the last one, so the next time-out shows the gift panel.
        click(R.id.game_over_btn_resurrect);
        timeRunsOut();
        assertTrue(shown(R.id.game_over_layout_gift));
        // The game-over gift, paid out after the ad wait, gives one resurrect, taking the count
        // from 0 to 1.
        click(R.id.game_over_gift);
        waitForAd();
        assertEquals(1, prefs().getResurrectCount());
        click(R.id.game_over_btn_replay);
        assertFalse(shown(R.id.game_over));
        // Replay starts over with the full 3600 of time.
        assertEquals(3600, game.progressBar.getProgress());
    }

    @Test
    public void replayConfirmedSavesScoreAndTakesClearedPairsBack() {
        playEasy(TWO_PAIRS);
        // The board is read before the tap, so the replayed board can be compared with it.
        String board = game.boardView.getMatrixBoard();
        tap(1, 1, 1, 2);
        click(R.id.imgReplay);
        click(R.id.game_view_yes_no_yes);
        // Replay stores the finished game's 20 points, resets the score and deals the level's
        // first board again.
        assertEquals(20, ScoreDao.getInstance(context).getScores().get(0).getScore());
        assertEquals("0", text(R.id.textScore));
        assertEquals(board, game.boardView.getMatrixBoard());
    }

    @Test
    public void exitConfirmedSavesAndFinishesAndBackClosesTheDialogFirst() {
        playEasy(TWO_PAIRS);
        tap(1, 1, 1, 2);
        // The first back opens the exit dialog; the second closes it and the activity keeps
        // running.
        game.onBackPressed();
        assertTrue(shown(R.id.game_view_yes_no_exit_content_bottom));
        game.onBackPressed();
        assertFalse(shown(R.id.game_view_yes_no) || game.isFinishing());
        click(R.id.imgExit);
        click(R.id.game_view_yes_no_yes);
        assertTrue(game.isFinishing());
        // Exit records the score in both the score table and the saved games.
        assertEquals(20, ScoreDao.getInstance(context).getScores().get(0).getScore());
        assertEquals(20, new GameSaveDao(context).getAll().get(0).getScore());
    }

    @Test
    public void giftConfirmedGivesShufflesOrAResurrect() {
        play(R.id.btnEasy);
        click(R.id.imgGift);
        assertTrue(shown(R.id.game_view_yes_no_reward_content));
        click(R.id.game_view_yes_no_yes);
        waitForAd();
        // The reward is either one resurrect (2 becomes 3) or a change to helps|shuffles, and the
        // XOR holds only when exactly one happened.
        assertTrue(prefs().getResurrectCount() == 3 ^ !text(R.id.textHelp).equals("5|3"));
    }

    @Test
    public void autoSaveInsertsOnceThenUpdatesTheSameRow() {
        playEasy(TWO_PAIRS);
        tap(1, 1, 1, 2);
        // The first stop saves the game with one pair cleared. The cycle then brings the same
        // activity back.
        controller.pause().stop().restart().start().resume();
        click(R.id.imgPause);
        tap(1, 4, 1, 5);
        // The second stop updates the row the first stop inserted, so one row remains, now scoring
        // 40.
        controller.pause().stop();
        assertEquals(1, new GameSaveDao(context).getAll().size());
        assertEquals(40, new GameSaveDao(context).getAll().get(0).getScore());
        // With the row deleted, the next save's update finds no row and fails, as the last test
        // shows. That stop inserts once, and the one after updates the new row.
        new GameSaveDao(context).getWritableDatabase().delete("saved_games", null, null);
        controller.restart().start().resume().pause().stop().restart().start().resume().pause().stop();
        assertEquals(1, new GameSaveDao(context).getAll().size());
    }

    private void openSavedGame() {
        SaveActivity saves = Robolectric.buildActivity(SaveActivity.class).setup().get();
        // Clicks the list's first row, and the intent it starts opens the game.
        shadowOf(saves.getListView()).performItemClick(0);
        launch(shadowOf(saves).getNextStartedActivity());
    }

    @Test
    public void savedGameIsRestoredAndAnUnknownModeTakesItsSizeFromTheMatrix() {
        String medium = matrix(160, "................", ".ab..ab.........");
        // Saved with score 300, level 5, 4 helps and 900 of time, each checked after restore; the
        // shuffles still read 3.
        new GameSaveDao(context).insert(300, "MEDIUM_MODE", 5, medium, 4, 900);
        openSavedGame();
        assertEquals(medium, game.boardView.getMatrixBoard());
        assertEquals("Level 5", text(R.id.textLevel));
        assertEquals("300", text(R.id.textScore));
        assertEquals("4|3", text(R.id.textHelp));
        assertEquals(900, game.progressBar.getProgress());
        String easy = matrix(96, "............", ".ab..ab.....");
        // The game does not know this mode. Its 96-cell matrix matches the easy size, so the game
        // plays it and stores EASY_MODE.
        new GameSaveDao(context).insert(0, "OLD_MODE", 2, easy, 1, 50);
        openSavedGame();
        assertEquals(easy, game.boardView.getMatrixBoard());
        assertEquals("EASY_MODE", prefs().getMode());
    }

    @Test
    public void leaderboardListsTheScoresBestFirst() {
        // addScore takes score, level and mode. The list must sort by score, highest first,
        // whatever the insert order.
        ScoreDao.getInstance(context).addScore(50, 2, "EASY_MODE");
        ScoreDao.getInstance(context).addScore(300, 7, "HARD_MODE");
        ScoreDao.getInstance(context).addScore(120, 3, "EASY_MODE");
        play(R.id.btnEasy);
        click(R.id.imgLeaderboard);
        ListAdapter scores = Robolectric.buildActivity(LeaderboardActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get().getListAdapter();
        assertEquals("HARD_MODE, level 7, score 300", scores.getItem(0));
        assertEquals("EASY_MODE, level 3, score 120", scores.getItem(1));
        assertEquals("EASY_MODE, level 2, score 50", scores.getItem(2));
    }

    @Test
    public void backgroundUrlsComeFromTheSettings() {
        // The game reads background_config from the "game" preferences. The expected URLs are what
        // it builds from this value with 1000 ms of play recorded.
        context.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putString("background_config", "0-0-0-0-0-bg-3-4").apply();
        prefs().addTotalPlayMillis(1000);
        play(R.id.btnEasy);
        assertEquals(Arrays.asList("https://pkmirror.example/bg3.jpg", "https://pkgame.example/bg4.jpg"), game.backgroundUrls);
    }

    @Test
    public void missingRowUpdateFailsAndScoresKeepTheBest() {
        GameSaveDao saves = new GameSaveDao(context);
        // No row has id 42, so update reports failure rather than inserting.
        assertFalse(saves.update(10, 1, "0", 5, 100, 42));
        // The first insert into the empty table gets row id 1.
        assertEquals(1, saves.insert(10, "EASY_MODE", 1, "0", 5, 100));
        prefs().saveScore("EASY_MODE", 100);
        // A lower score does not replace the best one but still counts as a play.
        prefs().saveScore("EASY_MODE", 50);
        assertEquals(100, prefs().getBestScore("EASY_MODE"));
        assertEquals(2, prefs().getPlayCount("EASY_MODE"));
        assertEquals(120, GameUtils.levelTime(100, "HARD_MODE"));
    }
}
