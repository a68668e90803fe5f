/*
 * A basic drawable with a fixed-point position, a layer, an image, and visible and expired flags.
 * paint draws the image at that position plus a scroll offset. Width and height change only
 * through setImage, so they stay 0 until an image is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    private int x = 0;
    private int y = 0;
    private int layer;
    public Image image;
    private int width = 0;
    private int height = 0;
    public boolean visible;
    public boolean expired;

    public Sprite() {
        this.image = null;
        this.layer = 0;
        this.visible = false;
    }

    public void update(long elapsed) {
    }

    /**
     * For example, x = 2560 (10 pixels) with an image 6 pixels wide gives a left edge of 10 - 3 +
     * offsetX = 7 + offsetX.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        // x and y are fixed-point values with 8 fractional bits; the image is centred on them
        g.drawImage(this.image, (this.x >> 8) - (this.width >> 1) + offsetX, (this.y >> 8) - (this.height >> 1) + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getLayer() {
        return this.layer;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The image must not be null, because its size is read at once.
     */
    public void setImage(Image image) {
        this.image = image;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }
}
