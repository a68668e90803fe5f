/*
 * Label made of several lines in one font, drawn top to bottom one font height apart.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MultiLineLabel extends FontElement
{

    public String[] lines;

    
    public MultiLineLabel(String[] _lines, Font _font, int color)
    {
        super(_font, color);
        lines = _lines;
        // A null array leaves width and height untouched. Otherwise the height is the font height
        // times the line count, and the width is that of the widest line.
        if (lines != null)
        {
            height = font.getHeight() * lines.length;
            for (int i = 0; i < lines.length; i++)
            {
                int strW = font.stringWidth(lines[i]);
                if (strW > width)
                {
                    width = strW;
                }
            }
        }
    }

    
    public void draw(Graphics g, int x, int y, int anchor)
    {
        if (lines != null)
        {
            g.setFont(font);
            g.setColor(color);
            // Every line uses the same x and anchor. The y value advances by the font height, so 3
            // lines at height 12 start at y, y+12 and y+24.
            int _y = y;
            int lineH = font.getHeight();


            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], x, _y, anchor);
                _y += lineH;
            }
        }
    }

}
