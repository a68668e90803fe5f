package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{


    private boolean visible;
    private int layer;

    
    public Drawable(int _layer, boolean flag)
    {
        layer = _layer;
        visible = flag;
    }

    
    public abstract void paint(Graphics g, int x, int y, int anchor);

    
    public boolean isVisible()
    {
        return visible;
    }

}
