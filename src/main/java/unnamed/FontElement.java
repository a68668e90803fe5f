/*
 * Base for text entities that draw with a font and a colour; the constructor takes the entity
 * height from the font's line height, so the font must not be null.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class FontElement extends Entity {

    public Font font;
    public int color;

    public FontElement(Font font, int color) {
        this.font = font;
        this.color = color;
        this.height = this.font.getHeight();
    }

    public void setColor(int color) {
        this.color = color;
    }
}
