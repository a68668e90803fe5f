package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CursorLabel extends FontElement
{

    public String text;
    public int blinkTimer;
    private int blinkPeriod;
    public boolean cursorOn;
    public int cursorPos;

    
    public CursorLabel(String _text, Font _font, int filler, int blinkLength)
    {
        super(_font, filler);
        text = _text;
        x = font.stringWidth(text);
        blinkPeriod = blinkLength;
        blinkTimer = 0;
        cursorOn = true;
        cursorPos = 0;
    }

    
    public void draw(Graphics g, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(padding);
        g.drawString(text, x, y, anchor);
        if (cursorOn)
        {
            int xOffset = 0;
            int yOffset = 0;
            if ((anchor & 8) != 0)
            {
                xOffset = -this.x;
            }
            if ((anchor & 1) != 0)
            {
                xOffset = -this.x / 2;
            }
            if ((anchor & 32) != 0)
            {
                yOffset = -this.y;
            }
            if ((anchor & 2) != 0)
            {
                yOffset = -this.y / 2;
            }
            String sub = text.substring(0, cursorPos);
            x = x + font.stringWidth(sub) + xOffset;
            int charW = font.charWidth('w');
            if (cursorPos >= 0 && cursorPos < text.length())
            {
                charW = font.charWidth(text.charAt(cursorPos));
            }
            g.fillRect(x, y + yOffset, charW, this.y);
        }
    }

    
    public void update(long ms)
    {
        blinkTimer += ms;
        if (blinkTimer >= blinkPeriod)
        {
            blinkTimer = 0;
            cursorOn = !cursorOn;
        }
    }

}
