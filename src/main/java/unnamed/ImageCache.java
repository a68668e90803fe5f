/*
 * Builds the ten map cell drawables from seven tile images. clear resets which cells are wanted,
 * and markLoaded flags one index. loadCells then builds or keeps a cell for each flagged index and
 * nulls every other slot. Tile images are loaded lazily into a temporary array that exists only
 * while loadCells runs; createCell composites them, and then the array is dropped and garbage
 * collection is requested. clear must run before markLoaded or loadCells, because it creates the
 * flag array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache {

    /**
     * Holds one flag per cell index from 0 to 9; the array stays null until clear runs.
     */
    private static boolean[] loaded;
    /**
     * This array is non-null only during loadCells, so getImage returns null at any other time.
     */
    private static Image[] images;

    private ImageCache() {
    }

    public static void clear() {
        loaded = new boolean[10];

        for (int i = 0; i < 10; ++i) {
            loaded[i] = false;
        }

    }

    /**
     * Cells already in the passed array are kept, so only flagged slots that are still empty get
     * built; passing null starts from a new array of ten.
     */
    public static Drawable[] loadCells(Drawable[] cells) {
        // Creating this array is what lets getImage load tiles during createCell.
        images = new Image[7];
        if (cells == null) {
            cells = new Drawable[10];
        }

        int i;
        for (i = 0; i < 10; ++i) {
            if (loaded[i]) {
                if (cells[i] == null) {
                    cells[i] = createCell(i);
                }
            } else {
                cells[i] = null;
            }
        }

        // release the source images once the cells are built
        for (i = 0; i < 7; ++i) {
            images[i] = null;
        }

        images = null;
        System.gc();
        return cells;
    }

    public static void markLoaded(int index) {
        loaded[index] = true;
    }

    /**
     * Cells 0 and 1 are the plain tiles 0 and 1. Cells 2 to 9 draw tile 1 as a base and add
     * overlays: border image 2 on the left (2) or the right (3), image 3 at the top (4), image 4
     * at the bottom (5), and for 6 to 9 a top or bottom overlay combined with a left or right
     * border.
     */
    private static Drawable createCell(int index) {

        switch (index) {
            case 0:
                return new ImageDrawable(0, getImage(0), false);
            case 1:
                return new ImageDrawable(0, getImage(1), true);
            case 2:
                Image border = getImage(2);
                Image base = getImage(1);
                Image cell = Image.createImage(16, 16);
                Graphics graphics = cell.getGraphics();
                graphics.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(border, 0, 0, Graphics.TOP | Graphics.LEFT);
                return new ImageDrawable(0, cell, true);
            case 3:
                border = getImage(2);
                base = getImage(1);
                cell = Image.createImage(16, 16);
                graphics = cell.getGraphics();
                graphics.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
                // With the RIGHT anchor at x 16, the border's right edge lines up with the cell's
                // right edge whatever the border's width.
                graphics.drawImage(border, 16, 0, Graphics.TOP | Graphics.RIGHT);
                return new ImageDrawable(0, cell, true);
            case 4:
                base = getImage(1);
                cell = Image.createImage(16, 16);
                graphics = cell.getGraphics();
                graphics.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
                return new ImageDrawable(0, cell, true);
            case 5:
                base = getImage(1);
                cell = Image.createImage(16, 16);
                graphics = cell.getGraphics();
                graphics.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(getImage(4), 0, 16, Graphics.BOTTOM | Graphics.LEFT);
                return new ImageDrawable(0, cell, true);
            case 6:
            case 7:
            case 8:
            case 9:
                border = getImage(2);
                base = getImage(1);
                cell = Image.createImage(16, 16);
                graphics = cell.getGraphics();
                graphics.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
                switch (index) {
                    case 6:
                        graphics.drawImage(getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(border, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        graphics.drawImage(getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(border, 16, 0, Graphics.TOP | Graphics.RIGHT);
                        break;
                    case 8:
                        graphics.drawImage(getImage(4), 0, 16, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(border, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 9:
                        graphics.drawImage(getImage(4), 0, 16, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(border, 16, 0, Graphics.TOP | Graphics.RIGHT);
                }

                return new ImageDrawable(0, cell, true);
            default:
                // Reached only for indices outside 0 to 9, which loadCells never passes.
                return new ImageDrawable(0, getImage(index), true);
        }
    }

    /**
     * A load failure is logged and returned as null rather than thrown, so callers receive null
     * images.
     */
    private static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            Log.showError("error loading image " + path + " - " + e);
        }

        return image;
    }

    /**
     * Maps tile indices 0 to 6 to their resource paths and returns null for any other index.
     */
    public static Image tileImage(int index) {
        switch (index) {
            case 0:
                return loadImage("/tileset/road0.png");
            case 1:
                return loadImage("/tileset/grass0.png");
            case 2:
                return loadImage("/tileset/border_triangle_v.png");
            case 3:
                return loadImage("/tileset/border_triangle_h_t.png");
            case 4:
                return loadImage("/tileset/border_triangle_h_b.png");
            case 5:
                return loadImage("/tileset/border_flower_v.png");
            case 6:
                return loadImage("/tileset/border_flower_h.png");
            default:
                return null;
        }
    }

    /**
     * Each tile is cached in the array, so a tile used by several cells is loaded once per
     * loadCells call. A tile that failed to load stays null and is retried on the next request.
     */
    public static Image getImage(int index) {
        if (index >= 0 && index < 7 && images != null) {
            if (images[index] == null) {
                images[index] = tileImage(index);
            }

            if (images[index] == null) {
                Log.log("Error loading " + index + " image!");
            }

            return images[index];
        } else {
            return null;
        }
    }

    /**
     * Returns 1 for index 0 and 0 for every other index.
     */
    public static int getFlag(int index) {
        switch (index) {
            default:
                return 0;
            case 0:
                return 1;
        }
    }
}
