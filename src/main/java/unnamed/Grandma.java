/*
 * A chaser mob whose instances share one 4-by-3 image table. loadImages fills that table once from
 * a data file, and the constructor passes it to ChaserSprite, so loadImages should run first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Grandma extends ChaserSprite
{
    
    private static Image[][] images;
    
    public Grandma(GameEngine owner, GameMap level)
    {
        super(owner, owner.screen, level, images);
    }
    
    public static void loadImages()
    {
        if (images == null)
        {
            images = new Image[4][3];
            WalkingSprite.loadImages("/mobs/grandma.bin", 9, images);
        }
    }

    public static void unloadImages()
    {
        images = null;
    }

}
