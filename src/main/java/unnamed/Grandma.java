package unnamed;

import javax.microedition.lcdui.Image;

public class Grandma extends ChaserSprite
{
    
    private static Image[][] images2;
    
    public Grandma(GameEngine owner, GameMap level)
    {
        super(owner, owner.screen, level, images2);
    }
    
    public static void loadImages()
    {
        if (images2 == null)
        {
            images2 = new Image[4][3];
            AnimatedSprite2.loadImages("/mobs/grandma.bin", 9, images2);
        }
    }

    public static void unloadImages()
    {
        images2 = null;
    }

}
