import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable map canvas with grid-based cell selection.
 */
public abstract class TileMapCanvas extends Canvas {

    /**
     * Subclasses supply each cell's bounds as {left, top, right, bottom} in map pixels and the
     * number of cells.
     */
    public TileMapCanvas() {
        this(false);
    }

    /**
     * Creates a new map canvas.
     */
    public TileMapCanvas(boolean isTouchscreen) {
        super();
        // Compute the usable size of the display
        this.viewHeight = this.getHeight();
        this.viewWidth = this.getWidth();
    }

    // GRID SUPPORT

    private int[][] baseGrids;

    /**
     * Defines the grid of cell indexes used for directional navigation and
     * the starting column and row.
     */
    protected final void setGrid(int[][] baseGrids, int column, int row) {
        // Each slot holds a cell index; a cell covering several slots repeats its index. The move
        // loops skip slots holding currentIndex, so every row and column walked must hold some
        // other index or the loop never ends.
        this.baseGrids = baseGrids;
        this.column = column;
        this.row = row;
    }

    /**
     * Takes a margin off the usable canvas height; drawing is offset by it.
     */
    protected final void setBottomMargin(int margin) {
        // Drawing shifts y down by the margin, and each call shortens viewHeight again.
        bottomMargin = margin;
        viewHeight -= bottomMargin;
    }

    // MAP NAVIGATION SUPPORT
    // currentIndex tracks the selected cell

    int currentIndex;

    protected int[] cellBounds;

    private int viewWidth;

    private int viewHeight;

    private int bottomMargin;

    private int startX;

    private int startY;

    private int deltaX;

    private int deltaY;

    private int targetX;

    private int targetY;

    private int stepX = 0;

    private int stepXSign = 0;

    private int stepY = 0;

    private int stepYSign = 0;

    private int primarySteps = 0;

    private int secondarySteps = 0;

    private int secondaryErrorAccumulator = 0;

    private int progress = 0;

    private int progressIncrement;

    private int totalSteps = 0;

    /**
     * Line stepping by the larger delta. On the primary axis the sign field moves on every step;
     * on the other axis the step field moves only when the error accumulator overflows. From (0,0)
     * to (-10,-4), x is primary: stepXSign -1, stepY -1, and the accumulator starts at 5 for
     * rounding.
     */
    private void startMove(int from_x, int to_x, int from_y, int to_y) {
        deltaX = Math.abs(to_x - from_x);
        deltaY = Math.abs(to_y - from_y);
        startX = from_x;
        startY = from_y;
        stepX = 0;
        stepXSign = 0;
        stepY = 0;
        stepYSign = 0;
        primarySteps = 0;
        secondarySteps = 0;
        secondaryErrorAccumulator = 0;
        progress = 0;

        if (to_x >= from_x) {
            stepX = 1;
            stepXSign = 1;

        } else {
            stepX = -1;
            stepXSign = -1;
        }

        if (to_y >= from_y) {
            stepY = 1;
            stepYSign = 1;

        } else {
            stepY = -1;
            stepYSign = -1;
        }

        // If deltaX >= deltaY then we'll use x steps as the
        // primary steps.
        if (deltaX >= deltaY) {
            stepX = 0;
            stepYSign = 0;

            primarySteps = deltaX;
            secondaryErrorAccumulator = deltaX / 2;
            secondarySteps = deltaY;
            totalSteps = deltaX;

        } else {
            stepXSign = 0;
            stepY = 0;

            primarySteps = deltaY;
            secondaryErrorAccumulator = deltaY / 2;
            secondarySteps = deltaX;
            totalSteps = deltaY;
        }
    }

    /**
     * Advances the scroll animation one step, easing toward the target.
     */
    protected final void stepMove() {
        if (positionX != targetX || positionY != targetY) {
            // Once progress passes totalSteps the position stops changing, but repainting
            // continues while it differs from the target.
            if (progress <= totalSteps) {
                // Eases out by moving a quarter of the remaining steps, at least 1; with
                // totalSteps 100 the increments begin 25, 18, 14.
                progressIncrement = Math.max(
                        (totalSteps - progress) * 25 / 100, 1);
                progress += progressIncrement;

                // Added for each primary step taken, so the secondary axis covers its delta when
                // the primary axis covers its own.
                secondaryErrorAccumulator += secondarySteps * progressIncrement;

                while (secondarySteps > 0 && secondaryErrorAccumulator >= primarySteps) {
                    secondaryErrorAccumulator -= primarySteps;

                    startX += stepX;
                    startY += stepY;
                }

                startX += (stepXSign * progressIncrement);
                startY += (stepYSign * progressIncrement);

                positionX = startX;
                positionY = startY;
            }
            this.repaint();
        }
    }

    /**
     * Map offset on the canvas; it is negative when scrolled right or down.
     */
    int positionX;

    int positionY;

    int imageWidth;

    int imageHeight;

    private int viewLeft;

    private int viewRight;

    private int viewTop;

    private int viewBottom;

    private void updateViewBounds() {

        // scrolling data
        viewLeft = -positionX;
        viewRight = viewLeft + viewWidth;
        viewTop = -positionY;
        viewBottom = viewTop + viewHeight;
    }

    /**
     * Scrolls only as far as needed to bring the cell edge into view. With viewWidth 176,
     * positionX -100 and cell right 300, targetX becomes 124 and the offset becomes -124. The left
     * or top edge wins when the cell is larger than the view.
     */
    private void scrollToCell(int left, int top, int right, int bottom) {
        updateViewBounds();

        // Cursor moves off screen to the left
        if (left - viewLeft < 0) {
            targetX = left;

            // Cursor moves off screen to the right
        } else if (right - viewRight > 0) {
            targetX = right - viewWidth;

        } else {
            targetX = -positionX;
        }

        // Cursor moves off screen to the top
        if (top - viewTop < 0) {
            targetY = top;

            // Cursor moves off screen to the bottom
        } else if (bottom - viewBottom > 0) {
            targetY = bottom - viewHeight;

        } else {
            targetY = -positionY;
        }
        // Targets are worked out as view edges in map pixels and become offsets here.
        targetX = -targetX;
        targetY = -targetY;
        startMove(positionX, targetX, positionY, targetY);
    }

    protected abstract int[] computeBounds();

    protected abstract int cellCount();

    private int column;

    private int row;

    protected final void moveDown() {
        // Wraps from the last row back to row 0.
        while (baseGrids[row][column] == currentIndex) {
            if (row < baseGrids.length - 1) {
                row++;

            } else {
                row = 0;
            }
        }
        currentIndex = baseGrids[row][column];
        refreshSelection();
    }

    protected final void moveUp() {
        while (baseGrids[row][column] == currentIndex) {
            if (row > 0) {
                row--;

            } else {
                row = baseGrids.length - 1;
            }
        }
        currentIndex = baseGrids[row][column];
        refreshSelection();
    }

    protected final void moveLeft() {
        while (baseGrids[row][column] == currentIndex) {
            if (column > 0) {
                column--;

            } else {
                column = baseGrids[row].length - 1;
            }
        }
        currentIndex = baseGrids[row][column];
        refreshSelection();
    }

    protected final void moveRight() {
        while (baseGrids[row][column] == currentIndex) {
            if (column < baseGrids[row].length - 1) {
                column++;

            } else {
                column = 0;
            }
        }
        currentIndex = baseGrids[row][column];
        refreshSelection();
    }

    protected final void nextIndex() {
        currentIndex++;

        if (currentIndex == cellCount()) {
            currentIndex = 0;
        }
        refreshSelection();
    }

    protected final void previousIndex() {
        currentIndex--;

        if (currentIndex < 0) {
            // An empty cell count leaves the index at 0.
            currentIndex = Math.max(0, cellCount() - 1);
        }

        refreshSelection();
    }

    protected final void refreshSelection() {
        cellBounds = computeBounds();
        scrollToCell(cellBounds[0], cellBounds[1], cellBounds[2],
                cellBounds[3]);
        this.repaint();
    }

    protected final void drawCell(Image image, Graphics g) {
        g.drawImage(image, positionX, positionY + bottomMargin, Graphics.TOP
                | Graphics.LEFT);
    }

    protected final void drawRegionAt(Image image, int x_src, int y_src,
            int width, int height, int transform, int x_dest, int y_dest,
            int anchor, Graphics g) {
        g.drawRegion(image, x_src, y_src, width, height, transform, x_dest
                + positionX, y_dest + bottomMargin + positionY, anchor);
    }

    protected final void drawImageOffset(Image image, int x, int y, Graphics g) {
        g.drawImage(image, positionX + x, positionY + y + bottomMargin,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    protected final void drawBounds(Graphics g) {
        g.drawRect(positionX + cellBounds[0], positionY + cellBounds[1] + bottomMargin,
                cellBounds[2] - cellBounds[0], cellBounds[3] - cellBounds[1]);
    }

    // Map bounds
    private double xRes;

    private double yRes;

    private double xRef;

    private double yRef;

    /**
     * Spans are signed; with top greater than bottom, as for latitudes, y still grows downward
     * from top to bottom.
     */
    protected final void setMapping(double top, double left, double bottom,
            double right, Image image) {
        xRes = right - left;
        yRes = bottom - top;
        xRef = left;
        yRef = top;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        Assets.debugLog("Xres = " + xRes + " Yres=" + yRes + "Xref = " + xRef
                + " Yref=" + yRef);
    }

    /**
     * Convert a value or geographical coordinate to an actual pixel coordinate
     * for the canvas.
     * 
     * @param x
     *            value or geographical coordinate
     * @return canvas pixel coordinate
     */
    protected final int toPixelX(double x) {
        // With left 0, right 10 and width 200, x = 2.5 gives 50. A zero span yields NaN or
        // infinity, which the int cast turns into 0 or an int extreme.
        return (int) (((x - xRef) / xRes) * imageWidth);
    }

    /**
     * Convert a value or geographical coordinate to an actual pixel coordinate
     * for the canvas.
     * 
     * @param y
     *            value or geographical coordinate
     * @return canvas pixel coordinate
     */
    protected final int toPixelY(double y) {
        return (int) (((y - yRef) / yRes) * imageHeight);
    }

    /**
     * Draws an image centred on a position given by geographical coordinates.
     * 
     * @param lat
     *            north-south position of icon Y
     * @param lng
     *            east-west position X
     * @param image
     *            the image to draw
     * @param g
     *            the graphics to use
     */
    protected final void drawAt(double lat, double lng, Image image,
            Graphics g) {
        // Latitude maps to y and longitude to x; the image is centred there.
        drawImageOffset(image, toPixelX(lng), toPixelY(lat), g);
    }

    // RESETTING

    public final void reset() {
        currentIndex = 0;
        row = 0;
        column = 0;
    }
}
