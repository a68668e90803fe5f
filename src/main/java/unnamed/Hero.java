package unnamed;

import javax.microedition.lcdui.Image;

public class Hero extends WalkingSprite 
{
    private int heroIndex;
    /**
     * Shared by all heroes as [heroIndex][4][3]; loadImages must run for an index before a Hero
     * using it is constructed or posed.
     */
    private static Image[][][] images = null;
    private MainCanvas keys;
   
    public Hero(GameEngine game, MainCanvas keys, GameMap map, int heroIndex)
    {
        super(game, map, images[heroIndex]);
        this.heroIndex = heroIndex;

        speed = Overlay.heroSpeeds[this.heroIndex];
        this.keys = keys;
    }
   
    /**
     * type must be 0 to 2. The outer array is created once, so loading again replaces that hero's
     * images.
     */
    public static void loadImages(int type)
    {    
        if (images == null)
            images = new Image[3][4][3];
              
        loadImages("/heroes/hero" + type + ".bin", 9, images[type]); 
    }
    
    public void updateAi(long deltaTime)
    {
        // if the active event is out of scene, no movement
        // at all
        if (!game.sequenceComplete)
        {
            // set the direction flags, based on the player input;
            // each direction accepts two different keys
            goLeft = keys.isHeld(32) || keys.isHeld(2048);
            goRight = keys.isHeld(64) || keys.isHeld(8192);
            goUp = keys.isHeld(8) || keys.isHeld(512);
            goDown = keys.isHeld(16) || keys.isHeld(32768);
            
            // setup the fact that we want to catch something if
            // action key is pressed
            game.collectingEnabled = keys.isPressed(4)
                    || keys.isPressed(4096);
        }
        else
        {
            // reset everything
            game.collectingEnabled = false;
            goDown = false;
            goUp = false;
            goRight = false;
            goLeft = false;
        }
    }
    
    public void setPose(int x, int y, int facing, int heroIndex)
    {
        this.heroIndex = heroIndex;
        super.setup(x, y, facing, images[this.heroIndex]);
    }
    
    public static void releaseImages()
    {
        // free up the allocated images
        images = null;
    }
}
