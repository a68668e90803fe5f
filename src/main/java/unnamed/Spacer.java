package unnamed;

import javax.microedition.lcdui.Graphics;

public class Spacer extends Entity {

    public Spacer(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics graphics, int left, int top, int anchor) {
    }
}
