package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageDrawable extends Drawable
{
    
    public Image image;

    
    public ImageDrawable(int _layer, Image _image, boolean val)
    {
        super(_layer, val);
        image = _image;
    }

    
    public void paint(Graphics g, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
