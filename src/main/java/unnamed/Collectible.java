/*
 * A Sprite set to a given image and layer that also carries a collectable flag and an integer
 * value.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Collectible extends Sprite 
{
    public boolean collectable;
    public int value;
   
    public Collectible(Image image, int layer, boolean collectable, int value)
    {
        setImage(image);
        setLayer(layer);
        this.collectable = collectable;
        this.value = value;
    }
}
