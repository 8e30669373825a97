/*
 * An immutable record of one saved game: score, mode, level, board matrix, helps and remaining
 * time. It keeps an id of -1 unless the seven-argument constructor supplies a stored row id.
 */
package pikachu.co.dien.connect.animal.classic.model;

/** One saved game: its score, mode, level, board, helps and remaining time, with its row id when read back. */
public class SavedGame {
    /**
     * -1 marks a game that has no stored row yet. Only the seven-argument constructor replaces it.
     */
    private long id = -1;
    private final int score;
    private final String mode;
    private final int level;
    private final String matrix;
    private final int help;
    private final int time;

    public SavedGame(int score, String mode, int level, String matrix, int help, int time) {
        this.score = score;
        this.mode = mode;
        this.level = level;
        this.matrix = matrix;
        this.help = help;
        this.time = time;
    }

    public SavedGame(long id, int score, String mode, int level, String matrix, int help, int time) {
        // this(...) must come first in a constructor, so the shared fields are set there and the
        // id is set afterwards.
        this(score, mode, level, matrix, help, time);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getScore() {
        return score;
    }

    public String getMode() {
        return mode;
    }

    public int getLevel() {
        return level;
    }

    public String getMatrix() {
        return matrix;
    }

    public int getHelp() {
        return help;
    }

    public int getTime() {
        return time;
    }
}
