/*
 * A Drawable that paints a single image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageDrawable extends Drawable
{
    
    public Image image;

    
    public ImageDrawable(int _layer, Image _image, boolean _solid)
    {
        super(_layer, _solid);
        image = _image;
    }

    
    public void paint(Graphics g, int x, int y, int anchor)
    {
        // The anchor argument is ignored, and the image always has its top-left corner at x, y.
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
