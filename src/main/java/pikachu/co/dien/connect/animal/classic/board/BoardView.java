/*
 * Holds a connect-the-pairs board as an int matrix and draws and plays it. The matrix keeps an
 * empty ring around the rows x columns tiles, so paths can run round the outside. A new board is
 * read from a saved or stored layout, or dealt, shuffled and stored. A tap selects a tile; a
 * second tap on an equal tile that canConnect joins clears both, adds score and calls afterPair.
 * afterPair starts the next level on an empty board, shuffles when no pair is left, or ends the
 * game. Hints and shuffles spend counts kept by the activity.
 */
package pikachu.co.dien.connect.animal.classic.board;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import pikachu.co.dien.connect.animal.classic.activity.GameActivity;
import pikachu.co.dien.connect.animal.classic.data.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The board: (rows + 2) x (columns + 2) cells, 0 for empty, with an empty outer ring. Two equal tiles
 * go when a path of at most three straight segments through empty cells joins them.
 */
public class BoardView extends View {
    /**
     * Tile kinds run from 1 to 24, each drawn from drawable tile<kind>; 0 is an empty cell.
     */
    private static final int KINDS = 24;
    private static final int[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /** False makes the next board load the tile images anew. */
    public static boolean cacheEnabled;
    /**
     * Shared by all boards and indexed by kind; slot 0 stays null because empty cells are never
     * drawn.
     */
    private static Bitmap[] tileCache;

    private final GameActivity activity;
    private final BoardGeometry geometry;
    private final int rows;
    private final int columns;
    private final int level;
    private final int[][] matrix;
    private final Random random = new Random();
    private final Paint paint = new Paint();
    /**
     * {row, column} of the first tapped tile, or null.
     */
    private int[] selected;
    /**
     * {row1, column1, row2, column2} from findPair, or null.
     */
    private int[] hint;
    private int clearedPairs;

    public BoardView(int rows, int columns, int level, GameActivity activity, BoardGeometry geometry,
                     int boardWidth, String levelData) {
        super(activity);
        this.rows = rows;
        this.columns = columns;
        this.level = level;
        this.activity = activity;
        this.geometry = geometry;
        // The two extra rows and columns form the empty ring; Java zero-fills the array.
        matrix = new int[rows + 2][columns + 2];
        // A restore uses the saved matrix once; clearing the flag sends later boards down the
        // other branches.
        if (activity.isRestoring()) {
            read(activity.getSavedMatrix());
            activity.setRestoring(false);
        } else if (!TextUtils.isEmpty(levelData)) {
            read(levelData);
        } else {
            deal();
            PrefsManager prefs = PrefsManager.getInstance(activity);
            // Stores the dealt layout under this mode and level.
            prefs.saveLevelData(prefs.getMode(), level, getMatrixBoard());
        }
        loadTiles();
    }

    private void read(String data) {
        // Expects getMatrixBoard's format. Extra numbers are ignored, missing ones leave cells at
        // 0, and a non-number throws NumberFormatException. For a 4 x 6 board the matrix is 6 x 8,
        // so 48 numbers fill it.
        String[] cells = data.trim().split(" ");
        for (int i = 0; i < cells.length && i < matrix.length * matrix[0].length; i++) {
            matrix[i / matrix[0].length][i % matrix[0].length] = Integer.parseInt(cells[i]);
        }
    }

    /** Pairs of equal kinds at random, with at least one move. */
    private void deal() {
        // Fills the inner cells two at a time in row-major order, and rows * columns / 2 * 2
        // rounds down to even. With 5 x 7, 34 cells are filled and the last inner cell stays
        // empty. A pair may straddle a row end; shuffleTiles then mixes all tiles.
        for (int i = 0; i < rows * columns / 2 * 2; i += 2) {
            int kind = random.nextInt(KINDS) + 1;
            matrix[i / columns + 1][i % columns + 1] = kind;
            matrix[(i + 1) / columns + 1][(i + 1) % columns + 1] = kind;
        }
        shuffleTiles();
    }

    /** Shuffles the remaining tiles in place until a pair joins; false when no try found one. */
    private boolean shuffleTiles() {
        List<Integer> tiles = new ArrayList<>();
        for (int[] row : matrix) {
            for (int kind : row) {
                if (kind != 0) {
                    tiles.add(kind);
                }
            }
        }
        for (int tries = 0; tries < 100; tries++) {
            // Only nonzero cells get new kinds, so empty cells stay put and each kind keeps its
            // count. After 100 failed tries the last shuffle stays on the board.
            Collections.shuffle(tiles, random);
            int next = 0;
            for (int[] row : matrix) {
                for (int c = 0; c < row.length; c++) {
                    if (row[c] != 0) {
                        row[c] = tiles.get(next++);
                    }
                }
            }
            if (findPair() != null) {
                return true;
            }
        }
        return false;
    }

    private void loadTiles() {
        // createScaledBitmap rejects a size of 0, hence at least 1 pixel.
        int width = Math.max(1, geometry.getCellWidth());
        int height = Math.max(1, geometry.getCellHeight());
        // Reuses the images only when the flag is on and their size still matches the cell size;
        // kind 1 stands for all kinds.
        if (cacheEnabled && tileCache != null && tileCache[1].getWidth() == width && tileCache[1].getHeight() == height) {
            return;
        }
        tileCache = new Bitmap[KINDS + 1];
        for (int kind = 1; kind <= KINDS; kind++) {
            int id = getResources().getIdentifier("tile" + kind, "drawable", getContext().getPackageName());
            tileCache[kind] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), id), width, height, true);
        }
        cacheEnabled = true;
    }

    /** The matrix row by row, one number a cell, separated by single spaces. */
    public String getMatrixBoard() {
        StringBuilder board = new StringBuilder();
        for (int[] row : matrix) {
            for (int kind : row) {
                // No space before the first number: a 2 x 2 matrix of {0, 0} and {0, 3} gives "0 0
                // 0 3".
                board.append(board.length() == 0 ? "" : " ").append(kind);
            }
        }
        return board.toString();
    }

    public int getClearedPairs() {
        return clearedPairs;
    }

    /** True when a path of at most three straight segments through empty cells joins the two cells. */
    private boolean canConnect(int row1, int column1, int row2, int column2) {
        // Searches by segments. Round one walks straight lines from the start cell in four
        // directions through empty cells, and each later round walks on from every cell newly
        // reached, so round n holds cells n segments away. The target counts as reached even
        // though it holds a tile, while any other tile stops a line. Whether the two kinds are
        // equal is left to the caller.
        boolean[][] reached = new boolean[matrix.length][matrix[0].length];
        List<int[]> ends = new ArrayList<>();
        ends.add(new int[]{row1, column1});
        for (int segment = 0; segment < 3; segment++) {
            List<int[]> next = new ArrayList<>();
            for (int[] end : ends) {
                for (int[] d : DIRECTIONS) {
                    int r = end[0] + d[0];
                    int c = end[1] + d[1];
                    // The bounds include the empty ring, so lines may leave the tile area and come
                    // back.
                    while (r >= 0 && r < matrix.length && c >= 0 && c < matrix[0].length) {
                        if (r == row2 && c == column2) {
                            return true;
                        }
                        if (matrix[r][c] != 0) {
                            break;
                        }
                        // A cell is queued only the first time, at its fewest segments, but lines
                        // still pass through it.
                        if (!reached[r][c]) {
                            reached[r][c] = true;
                            next.add(new int[]{r, c});
                        }
                        r += d[0];
                        c += d[1];
                    }
                }
            }
            ends = next;
        }
        return false;
    }

    /** A pair of equal tiles that joins, as {row1, column1, row2, column2}, or null. */
    private int[] findPair() {
        int width = matrix[0].length;
        int cells = matrix.length * width;
        // Walks cells by flat index i = row * width + column and pairs each tile with every later
        // tile of its kind; the first joinable pair in row-major order wins. The worst case is
        // about cells² / 2 canConnect calls.
        for (int i = 0; i < cells; i++) {
            int kind = matrix[i / width][i % width];
            for (int j = i + 1; kind != 0 && j < cells; j++) {
                if (matrix[j / width][j % width] == kind && canConnect(i / width, i % width, j / width, j % width)) {
                    return new int[]{i / width, i % width, j / width, j % width};
                }
            }
        }
        return null;
    }

    public void showHint() {
        // A help is spent even when findPair returns null; hint is then null and onDraw draws no
        // hint.
        if (activity.getHelpCount() > 0) {
            hint = findPair();
            activity.decrementHelp();
            invalidate();
        } else {
            // With no help left, the gift animation plays instead.
            activity.playGiftAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Coordinates are relative to the view, whose cell 0 is the outer ring, so plain
            // division gives the cell. Ring cells and cleared cells hold 0 and are ignored.
            int row = (int) (event.getY() / geometry.getCellHeight());
            int column = (int) (event.getX() / geometry.getCellWidth());
            if (row >= 0 && row < matrix.length && column >= 0 && column < matrix[0].length && matrix[row][column] != 0) {
                tap(row, column);
            }
        }
        // Returning true for every event keeps the gesture's later events coming to this view.
        return true;
    }

    private void tap(int row, int column) {
        // Tapping the selected tile again clears the selection; an unequal or unjoinable tile
        // becomes the new selection.
        if (selected != null && selected[0] == row && selected[1] == column) {
            selected = null;
        } else if (selected != null && matrix[row][column] == matrix[selected[0]][selected[1]]
                && canConnect(selected[0], selected[1], row, column)) {
            matrix[row][column] = 0;
            matrix[selected[0]][selected[1]] = 0;
            selected = null;
            clearedPairs++;
            // Each cleared pair gives 20 points.
            activity.addScore(20);
            afterPair();
        } else {
            selected = new int[]{row, column};
        }
        invalidate();
    }

    private void afterPair() {
        // empty stays true only if every cell, ring included, is 0.
        boolean empty = true;
        for (int[] row : matrix) {
            for (int kind : row) {
                empty &= kind == 0;
            }
        }
        if (empty) {
            activity.celebrateMilestone(level + 1);
            activity.startLevel(level + 1);
        } else if (findPair() == null) {
            // The count is checked first, so with none left the board is not touched. A failed
            // shuffle still leaves the tiles moved before gameOver is called.
            if (activity.getShuffleCount() > 0 && shuffleTiles()) {
                // The old hint's cells no longer hold its tiles.
                hint = null;
                activity.decrementShuffle();
            } else {
                activity.gameOver();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the specs and takes exactly one cell per matrix column and row, ring included:
        // with 70-pixel cells and 8 columns the width is 560.
        setMeasuredDimension(geometry.getCellWidth() * matrix[0].length, geometry.getCellHeight() * matrix.length);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = geometry.getCellWidth();
        int height = geometry.getCellHeight();
        paint.setStyle(Paint.Style.FILL);
        for (int r = 0; r < matrix.length; r++) {
            for (int c = 0; c < matrix[0].length; c++) {
                if (matrix[r][c] != 0) {
                    paint.setColor(0xFFFFF3E0);
                    // Inset one pixel on each side, so neighbouring tiles show a gap.
                    canvas.drawRect(c * width + 1, r * height + 1, (c + 1) * width - 1, (r + 1) * height - 1, paint);
                    canvas.drawBitmap(tileCache[matrix[r][c]], c * width, r * height, null);
                }
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // Drawn only while both hinted cells still hold tiles, so a cleared hint disappears. The
        // selection is drawn after it and lies on top.
        if (hint != null && matrix[hint[0]][hint[1]] != 0 && matrix[hint[2]][hint[3]] != 0) {
            paint.setColor(Color.MAGENTA);
            outline(canvas, hint[0], hint[1]);
            outline(canvas, hint[2], hint[3]);
        }
        if (selected != null) {
            paint.setColor(Color.YELLOW);
            outline(canvas, selected[0], selected[1]);
        }
    }

    private void outline(Canvas canvas, int row, int column) {
        int width = geometry.getCellWidth();
        int height = geometry.getCellHeight();
        // The stroke is centred on the cell's edges, so half of its width spills into the
        // neighbours.
        canvas.drawRect(column * width, row * height, (column + 1) * width, (row + 1) * height, paint);
    }
}
