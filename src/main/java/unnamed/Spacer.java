/*
 * An Entity with a given width and height whose draw paints nothing, only taking space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Spacer extends Entity {

    public Spacer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(Graphics graphics, int left, int top, int anchor) {
    }
}
