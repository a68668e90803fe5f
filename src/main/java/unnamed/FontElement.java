package unnamed;

import javax.microedition.lcdui.Font;

public abstract class FontElement extends Entity {

    public Font font;
    public int padding;

    public FontElement(Font font, int padding) {
        this.font = font;
        this.padding = padding;
        this.y = this.font.getHeight();
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }
}
