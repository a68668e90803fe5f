/*
 * Draws one line of text with a blinking block cursor. draw paints the string and, while cursorOn
 * is set, fills a rectangle over the character at cursorPos. update flips cursorOn each time the
 * accumulated milliseconds reach the blink period.
 */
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

    
    public CursorLabel(String _text, Font _font, int color, int blinkLength)
    {
        super(_font, color);
        text = _text;
        width = font.stringWidth(text);
        blinkPeriod = blinkLength;
        blinkTimer = 0;
        cursorOn = true;
        cursorPos = 0;
    }

    
    public void draw(Graphics g, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        if (cursorOn)
        {
            int xOffset = 0;
            int yOffset = 0;
            if ((anchor & Graphics.RIGHT) != 0)
            {
                xOffset = -width;
            }
            if ((anchor & Graphics.HCENTER) != 0)
            {
                xOffset = -width / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0)
            {
                yOffset = -height;
            }
            if ((anchor & Graphics.VCENTER) != 0)
            {
                yOffset = -height / 2;
            }
            // cursorPos must lie in 0..text.length() or substring throws. The prefix width moves
            // the block to the left edge of the cursor character, after the anchor shift. For
            // example, 60 px of right-anchored text at x=100 gives xOffset -60, so the text starts
            // at 40.
            String sub = text.substring(0, cursorPos);
            x = x + font.stringWidth(sub) + xOffset;
            // When cursorPos equals the text length there is no character under the cursor, so the
            // block takes the width of 'w' and sits just past the text.
            int charW = font.charWidth('w');
            if (cursorPos >= 0 && cursorPos < text.length())
            {
                charW = font.charWidth(text.charAt(cursorPos));
            }
            g.fillRect(x, y + yOffset, charW, height);
        }
    }

    
    public void update(long ms)
    {
        blinkTimer += ms;
        if (blinkTimer >= blinkPeriod)
        {
            // Resetting to 0 drops any overshoot past the period, so each on or off phase lasts at
            // least blinkPeriod ms.
            blinkTimer = 0;
            cursorOn = !cursorOn;
        }
    }

}
