/*
 * Base for anything painted at a position. It keeps a layer number and a solid flag, and
 * subclasses supply paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{


    private boolean solid;
    private int layer;

    
    public Drawable(int _layer, boolean _solid)
    {
        layer = _layer;
        solid = _solid;
    }

    
    public abstract void paint(Graphics g, int x, int y, int anchor);

    
    public boolean isSolid()
    {
        return solid;
    }

}
