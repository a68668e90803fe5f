/*
 * Mob that skates back and forth between the X positions of two route nodes, switching at random
 * between an idle frame and a five-frame skating cycle. Each update also walks the chain of
 * sprites linked behind the player. If none of them has overlay index 1 and the sequence is not
 * complete, the first one within reach of the skater is cut loose together with everything behind
 * it. Each freed sprite goes back to its nearest route and plays frames at 250 ms, and a sound
 * plays if sound is on. loadImages must run before construction, because the constructor already
 * calls setState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Skater extends AnimatedSprite
{
    
    
    private static Image[][] images;
    private int direction;
    private final static int[][] idleSequence = new int[][]
    {{0, 5000}};
    private final static int[][] walkSequence = new int[][]
    {{1, 150}, {2, 150}, {3, 150}, {4, 150}, {0, 150}};
    private int state;
    private GameMap level;
    private GameEngine owner;
    /**
     * Left and right X limits in fixed point, ordered low to high whatever order the two nodes are
     * given in.
     */
    private int[] range;
    
    
    public Skater(GameEngine owner, GameMap level, int node1, int node2)
    {
        this.level = level;
        this.owner = owner;

        direction = GameEngine.randomInt(2);
        setLayer(1);
        range = new int[2];
        int[] r1 = this.level.getRouteNode(node1);
        int[] r2 = this.level.getRouteNode(node2);
        if (r1[0] > r2[0])
        {
            range[0] = r2[0] << 8;
            range[1] = r1[0] << 8;
        }
        else
        {
            range[0] = r1[0] << 8;
            range[1] = r2[0] << 8;
        }
        place(node1);
    }

    
    public static void loadImages()
    {
        if (images == null)
        {
            String filename = "/mobs/skater.bin";
            byte[] palette = ImageFactory.loadPalette(filename, 5);
            images = new Image[2][5];
            for (int i = 0; i < 5; i++)
            {
                SpriteData sprite = ImageFactory.loadSprite(filename, i);
                // Each of the five frames is built twice, with last argument 0 and 1. setState
                // indexes rows by direction, so row 0 is used while moving left (direction 0) and
                // row 1 while moving right.
                images[0][i] = ImageFactory.buildPngImage(palette, sprite.rows,
                        sprite.transparentIndex, 0);
                images[1][i] = ImageFactory.buildPngImage(palette, sprite.rows,
                        sprite.transparentIndex, 1);
            }
        }
    }

    public static void unloadImages()
    {
        images = null;
    }

    
    public void update(long ms)
    {
        super.update(ms);
        // While idle there is a 1-in-32 chance per update of starting the cycle. The walk state
        // returns to idle once animationEnded is set.
        switch (state)
        {
            case 0:
                if (GameEngine.randomInt(32) == 0)
                {
                    setState(1);
                }
                break;
            case 1:
                if (animationEnded)
                {
                    setState(0);
                }
                break;
        }
        // Movement runs in every state at 768, which is 3 px per update, and may pass an end of
        // the range by up to that much. Passing an end reverses direction and calls setState(0),
        // so the idle frame switches to the new facing.
        if (direction == 0)
        {
            setPosition(getX() - 768, getY());
            if (getX() <= range[0])
            {
                direction = 1;
                setState(0);
            }
        }
        else
        {
            setPosition(getX() + 768, getY());
            if (getX() >= range[1])
            {
                direction = 0;
                setState(0);
            }
        }
        // A first pass over the chain: any sprite with overlay index 1 turns off the catch check
        // for this update. Every linked sprite must be a Walker, or the cast throws.
        WalkingSprite follower;
        boolean skip = false;
        follower = owner.player.linkedSprite;
        while (follower != null)
        {
            if (((Walker)follower).getOverlayIndex() == 1)
            {
                skip = true;
                follower = null;
            }
            else
            {
                follower = follower.linkedSprite;
            }
        }
        if (!skip)
        {
            if (!owner.sequenceComplete)
            {
                follower = owner.player.linkedSprite;
                int index = 0; 
                while (follower != null)
                {
                    int distance = owner.estimateDistance(this, follower);
                    // Reach is 8 px plus the follower's radius, in fixed point. For example,
                    // radius 4 gives 2048 + 1024 = 3072, which is 12 px.
                    int reach = 1024 * 2 + (follower.getRadius() << 8);
                    if (distance < reach)
                    {
                        // Detaches the caught sprite from the sprite it follows. Then, for it and
                        // every sprite behind it, the loop clears target and link, resets the
                        // sprite to its nearest route node and slows its frames. The loop ends
                        // with follower null, which also ends the outer scan.
                        follower.target.linkedSprite = null;
                        while (follower != null)
                        {
                            follower.target = null;
                            int p = level.nearestRoute(follower.getX() >> 8, follower.getY() >> 8);
                            ((Walker)follower).resetTo(p);
                            ((Walker)follower).setFrameDuration(250);
                            WalkingSprite next = follower.linkedSprite;
                            follower.linkedSprite = null;
                            follower = next;
                        }
                        // index is the caught sprite's position in the chain, which equals the
                        // number still attached. A hit on the third follower (index 2) leaves 2.
                        owner.sequenceProgress = index;
                        if (owner.screen.soundEnabled)
                        {
                            owner.screen.sound.play(2, 1);
                        }
                    }
                    else
                    {
                        follower = follower.linkedSprite;
                    }
                    index++;     
                }
            }
        }
    }

    
    public void paint(Graphics g, int x, int y)
    {
        // Draws half the sprite's height higher than the given point.
        super.paint(g, x, y - getHeight() / 2);
    }

    
    private void setState(int newState)
    {
        switch (newState)
        {
            case 0:
                setFrames(images[direction], idleSequence);
                break;
            case 1:
                setFrames(images[direction], walkSequence);
                break;
        }
        state = newState;
    }

    
    /**
     * Takes pixel coordinates, unlike the two-argument form, and resets to the idle frame facing
     * dir.
     */
    public void setPosition(int x, int y, int dir)
    {
        setPosition(x << 8, y << 8);
        direction = dir;
        setState(0);
    }

    
    public void place(int node)
    {
        int[] r = level.getRouteNode(node);
        setPosition(r[0], r[1], direction);
    }

}
