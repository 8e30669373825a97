package pikachu.co.dien.connect.animal.classic.board;

/** The cell size and position of a board of rows x columns tiles with its empty border. */
public class BoardGeometry {
    private final int cellWidth;
    private final int cellHeight;
    private final int offsetX;
    private final int offsetY;
    /** The board's position on the screen. */
    private float absoluteX;
    private float absoluteY;

    private BoardGeometry(int cellWidth, int cellHeight, int offsetX, int offsetY) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Fits (rows + 2) x (columns + 2) cells into width x height, centred. */
    public static BoardGeometry create(int width, int height, int rows, int columns) {
        int cellWidth = width / (columns + 2);
        int cellHeight = height / (rows + 2);
        return new BoardGeometry(cellWidth, cellHeight,
                (width - cellWidth * (columns + 2)) / 2, (height - cellHeight * (rows + 2)) / 2);
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /** Relative to the board's layout. */
    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setAbsoluteX(float absoluteX) {
        this.absoluteX = absoluteX;
    }

    public void setAbsoluteY(float absoluteY) {
        this.absoluteY = absoluteY;
    }
}
