/*
 * Base class for characters that walk on a tile map. On each update a subclass's updateAi sets
 * direction flags. The shared code turns the first set flag into a facing, an animation and a
 * fixed-point step, then keeps the step inside the map and away from solid tiles before moving.
 * Facing takes the values 0, 8, 16 and 24, and facing >> 3 selects both the image row filled by
 * loadImages and the GameEngine.directions entry. The constructor calls setup, which resets
 * position, facing and links.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class WalkingSprite extends AnimatedSprite {

    /**
     * Rows are chosen by facing >> 3; columns are the frame numbers used in idleFrames and
     * walkFrames.
     */
    private Image[][] images;

    public GameMap map;
    /**
     * Ring radius in pixels used by paint, so the default circle is 16 pixels across.
     */
    private int radius = 8;

    /**
     * A single {frame, ms} pair: frame column 1 is shown for 3000 ms while standing.
     */
    private static final int[][] idleFrames = {{1, 3000}};

    /**
     * The {frame, ms} pairs cycle through columns 0, 1, 0, 2, taking 800 ms in all; the array is
     * public and static, so the constructor copies it.
     */
    public static final int[][] walkFrames = { {0, 200}, {1, 200}, {0, 200}, {2, 200} };

    private int animMode;
    private int facing;

    /**
     * The step for the current update in 8.8 fixed point; it is zero when the sprite stands still.
     */
    public int deltaX;
    public int deltaY;

    public GameEngine game;

    public boolean goLeft;
    public boolean goRight;
    public boolean goUp;
    public boolean goDown;

    public boolean prevLeft;
    public boolean prevRight;
    public boolean prevUp;
    public boolean prevDown;

    public WalkingSprite linkedSprite;
    public WalkingSprite target;

    /**
     * 256 * 3 = 768, which is 3 pixels per step in 8.8 fixed point.
     */
    public int speed;
    public boolean highlighted;
    public boolean blockedHorizontally;
    public boolean blockedVertically;

    public boolean ringVisible = true;

    /**
     * Per-sprite copy of walkFrames, so setFrameDuration changes only this sprite.
     */
    private int[][] frameTimes;

    public int ticks = 0;

    public WalkingSprite(GameEngine game, GameMap map, Image[][] images) {
        super();

        this.map = map;
        this.game = game;
        setup(0, 0, 0, images);
        setLayer(1);
        speed = 256 * 3;

        frameTimes = new int[walkFrames.length][2];
        for (int i = 0; i < walkFrames.length; i++) {
            frameTimes[i][0] = walkFrames[i][0];
            frameTimes[i][1] = walkFrames[i][1];
        }
    }


    public abstract void updateAi(long elapsed);


    /**
     * Loads one palette and nine sprites and fills rows 0 to 3 and columns 0 to 2 of the caller's
     * images array, which must be at least 4 by 3.
     */
    public static void loadImages(String animSetResPath, int palIndex, Image[][] images) {
        byte[] paletteData = ImageFactory.loadPalette(animSetResPath, palIndex);
        SpriteData spriteData = ImageFactory.loadSprite(animSetResPath, 0);
        // Sprites 0 to 2 each fill two rows from the same data: row 1 with last argument 0 and row
        // 3 with last argument 1.
        images[1][0] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);
        images[3][0] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 1);

        spriteData = ImageFactory.loadSprite(animSetResPath, 1);
        images[1][1] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);
        images[3][1] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 1);

        spriteData = ImageFactory.loadSprite(animSetResPath, 2);
        images[1][2] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);
        images[3][2] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 1);

        spriteData = ImageFactory.loadSprite(animSetResPath, 3);
        // Sprites 3 to 5 fill row 0, and sprites 6 to 8 fill row 2, each built once.
        images[0][0] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);

        spriteData = ImageFactory.loadSprite(animSetResPath, 4);
        images[0][1] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);

        spriteData = ImageFactory.loadSprite(animSetResPath, 5);
        images[0][2] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);

        spriteData = ImageFactory.loadSprite(animSetResPath, 6);
        images[2][0] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);

        spriteData = ImageFactory.loadSprite(animSetResPath, 7);
        images[2][1] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);

        spriteData = ImageFactory.loadSprite(animSetResPath, 8);
        images[2][2] = ImageFactory.buildPngImage(paletteData, spriteData.rows, spriteData.transparentIndex, 0);
    }

    public void update(long elapsed) {
        super.update(elapsed);

        // These are saved before the flags are cleared, so updateAi can compare this update's
        // input with the last one.
        prevLeft = goLeft;
        prevRight = goRight;
        prevUp = goUp;
        prevDown = goDown;

        // Flags and the step reset on every update, so updateAi must set a flag on each call to
        // keep the sprite walking.
        goLeft = goRight = goUp = goDown = false;
        deltaX = deltaY = 0;
        updateAi(elapsed);

        // Only the first true flag counts, in the order left, right, up, down. The animation
        // restarts only when the facing or mode changes, so holding a direction does not reset the
        // walk cycle.
        if (goLeft) {
            if (facing != 24 || animMode != 1) {
                facing = 24;
                setAnimMode(1);
            }
            // Facing 24 >> 3 gives index 3; the step is speed times that entry's x and y
            // components.
            deltaX = speed * GameEngine.directions[facing >> 3][0];
            deltaY = speed * GameEngine.directions[facing >> 3][1];
        } else if (goRight) {
            if (facing != 8 || animMode != 1) {
                facing = 8;
                setAnimMode(1);
            }
            deltaX = speed * GameEngine.directions[facing >> 3][0];
            deltaY = speed * GameEngine.directions[facing >> 3][1];
        } else if (goUp) {
            if (facing != 0 || animMode != 1) {
                facing = 0;
                setAnimMode(1);
            }
            deltaX = speed * GameEngine.directions[facing >> 3][0];
            deltaY = speed * GameEngine.directions[facing >> 3][1];
        } else if (goDown) {
            if (facing != 16 || animMode != 1) {
                facing = 16;
                setAnimMode(1);
            }
            deltaX = speed * GameEngine.directions[facing >> 3][0];
            deltaY = speed * GameEngine.directions[facing >> 3][1];
        } else {
            if (animMode != 0) {
                setAnimMode(0);
            }
            deltaY = deltaX = 0;
        }

        // Movement is applied only on updates where the inherited frameChanged flag is set.
        if ((deltaX != 0 || deltaY != 0) && frameChanged) {
            blockedVertically = blockedHorizontally = false;

            // Positions are 8.8 fixed point; tiles are 16 pixels wide
            int destX = getX() + deltaX;
            int destY = getY() + deltaY;

            // Keep the sprite inside the map
            if (((destX >> 8) - getWidth() / 2) < 0) {
                destX = (getWidth() / 2) << 8;
            }
            if (((destY >> 8) - getHeight() / 2) < 0) {
                destY = (getHeight() / 2) << 8;
            }
            if (((destX >> 8) + getWidth() / 2) > map.getWidth() * 16 - 1) {
                destX = (map.getWidth() * 16 - getWidth() / 2 - 1) << 8;
            }
            if (((destY >> 8) + getHeight() / 2) > map.getHeight() * 16 - 1) {
                destY = (map.getHeight() * 16 - getHeight() / 2 - 1) << 8;
            }

            // Vertical
            int tileX = (destX >> 8) / 16;
            int tileY = (destY >> 8) / 16;
            if (map.getTileAt(tileX, tileY).isSolid()) {
                destY = getY();
                blockedVertically = true;
            }

            // Horizontal
            int rightCol = ((destX >> 8) + getWidth() / 2) / 16;
            int row = (destY >> 8) / 16;
            if (map.getTileAt(rightCol, row).isSolid()) {
                destX = rightCol * 16 - getWidth() / 2 << 8;
                blockedHorizontally = true;
            } else {
                // Worked case for the left edge: with width 16 and destX at pixel 40, the left
                // edge at 32 is in column 2. If that tile is solid, destX becomes (32 + 16 + 8) <<
                // 8, which is 56 px, putting the left edge at 48.
                int leftCol = ((destX >> 8) - getWidth() / 2) / 16;
                if (map.getTileAt(leftCol, row).isSolid()) {
                    destX = leftCol * 16 + 16 + getWidth() / 2 << 8;
                    blockedHorizontally = true;
                }
            }

            setPosition(destX, destY);
        }
    }

    public void paint(Graphics g, int x, int y) {
        // The ring is drawn only while there is no target: green when highlighted, red otherwise.
        if (target == null && ringVisible) {
            if (highlighted) {
                g.setColor(0x00FF00);
            } else {
                g.setColor(0xFF0000);
            }

            // The circle is centred on the sprite's pixel position shifted by the paint offset.
            g.drawArc((getX() >> 8) + x - radius, (getY() >> 8) + y - radius, radius * 2, radius * 2, 0, 360);
        }
        // The image is drawn half its height higher than the ring's centre.
        super.paint(g, x, y - getHeight() / 2);
    }

    public void setup(int x, int y, int facing, Image[][] images) {
        this.images = images;

        highlighted = false;
        // Pixel coordinates are converted to 8.8 fixed point.
        setPosition(x << 8, y << 8);
        this.facing = Angles.normalizeAngle(facing);
        blockedVertically = false;
        blockedHorizontally = false;
        deltaX = 0;
        deltaY = 0;
        target = null;

        linkedSprite = null;
        // This call comes after images and facing are set, because setAnimMode indexes images by
        // facing >> 3.
        setAnimMode(0);
    }

    // 0 = idle, 1 = walking
    private void setAnimMode(int mode) {
        switch (mode) {
            case 0:
                deltaX = deltaY = 0;
                setFrames(images[facing >> 3], idleFrames);
                break;
            case 1:
                setFrames(images[facing >> 3], frameTimes);
                // When a Hero starts walking, the game's levelActive flag is set.
                if (this instanceof Hero) {
                    game.levelActive = true;
                }
                break;
            default:
                break;
        }
        // The mode is recorded even for unknown values, which leave the frames unchanged.
        animMode = mode;
    }


    public int getAnimMode() {
        return animMode;
    }

    public int getFacing() {
        return facing;
    }

    /**
     * Only durations change, not frame numbers; for example, 100 gives four frames of 100 ms each,
     * a 400 ms cycle.
     */
    public void setFrameDuration(int millis) {
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i][1] = millis;
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }
}
