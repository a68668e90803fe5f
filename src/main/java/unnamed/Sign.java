/*
 * Sign sprite that floats above a target sprite. The constructor picks one of two image sets at
 * random and places the sign above the target. update steps a three-frame animation at 500 ms per
 * frame while drifting the sign up and swaying it sideways. After the last frame it picks a new
 * random set and snaps the sign back above the target. Because the set is chosen at random, both
 * sets should have been filled by loadImages beforehand.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sign extends Sprite
{
        
    
    private Sprite target;
    private int imageSet;
    private int frame;
    private int frameTimer;
    private int moveTimer;
    private int direction;
    private int bobTimer;
    private static Image[][] signImages;
    
    
    public Sign(Sprite target)
    {
        
        this.target = target;
        imageSet = GameEngine.randomInt(2);
        frameTimer = 0;
        moveTimer = 0;
        frame = 0;
        bobTimer = 0;
        direction = 1;
        setImage(signImages[imageSet][frame]);
        // Positions use fixed point with 8 fractional bits, and + binds tighter than <<. A 16 px
        // target therefore puts the sign (16+2)<<8, that is 18 px, above the target's Y.
        setPosition(this.target.getX(), this.target.getY() -
                (this.target.getHeight() + 2 << 8));
        setLayer(2);
    }

    public static void loadImages(int n)
    {
        if (signImages == null)
        {
            signImages = new Image[2][3];
        }
        String filename = "/ui/signs.bin";
        byte[] pal = ImageFactory.loadPalette(filename, 6);

        // Set 0 takes sprites 0 to 2 of the file and set 1 takes sprites 3 to 5, all built with
        // one palette. Any other n loads nothing.
        switch (n)
        {
            case 0:
                for (int i = 0; i < 3; i++)
                {
                    SpriteData spr = ImageFactory.loadSprite(filename, i);
                    signImages[0][i] = ImageFactory.buildPngImage(
                            pal, spr.rows, spr.transparentIndex, 0);
                }
                break;
            case 1:
                for (int i = 0; i < 3; i++)
                {
                    SpriteData spr = ImageFactory.loadSprite(filename, 3 + i);
                    signImages[1][i] = ImageFactory.buildPngImage(
                            pal, spr.rows, spr.transparentIndex, 0);
                }
                break;
        }
    }
    
    
    
    
    
    public void update(long ms)
    {
        
        frameTimer += ms;
        moveTimer += ms;
        bobTimer += ms;
        // After frame 2 the cycle restarts with a new set and all three timers cleared, so the
        // drift starts again from the target.
        if (frameTimer >= 500)
        {
            if (frame < 2)
            {
                frame++;
                frameTimer = 0;
                setImage(signImages[imageSet][frame]);
            }
            else
            {
                frame = 0;
                imageSet = GameEngine.randomInt(2);
                setImage(signImages[imageSet][frame]);
                setPosition(target.getX(), target.getY() -
                        (target.getHeight() + 2 << 8));
                frameTimer = 0;
                moveTimer = 0;
                bobTimer = 0;
            }
        }
        if (moveTimer >= 50)
        {
            moveTimer = 0;
            int x = getX() >> 8;
            int y = getY() >> 8;
            // The shifts convert to whole pixels and back, so each 50 ms step moves one pixel
            // sideways and one pixel up. Any fractional part of the position is dropped.
            setPosition(x + direction << 8, y - 1 << 8);
        }
        // Reversing direction every 150 ms gives roughly three 50 ms steps one way, then three
        // back.
        if (bobTimer >= 150)
        {
            bobTimer = 0;
            direction *= -1;
        }
    }

    
    

}
