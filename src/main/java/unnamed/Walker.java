/*
 * A walking sprite with two behaviours chosen by state: in state 0 it wanders along the map's
 * cyclic route, stepping to the next or previous node and sometimes reversing, and in state 1 it
 * follows a target sprite, aiming for a spot beside it that depends on the target's facing.
 * updateAi only turns movement flags on, from the offset to the wanted spot, and clears them all
 * once the game's sequence is complete. Frames are cached per type in a static table that
 * loadImages must fill before a walker of that type is built, placed or re-posed. attachTo links
 * walker and target both ways and sends any walker already following that target back to
 * wandering.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker extends WalkingSprite
{
    /**
     * Frames per walker type, 12 types; each entry stays until releaseImages clears it.
     */
    private static Image[][][] images = null;
    private int node;
    private int type;
    /**
     * 0 walks the route forwards with nextNode, 1 backwards with previousNode.
     */
    private int direction;
    /**
     * 0 wanders the route, 1 follows target.
     */
    private int state;
    /**
     * Index into game.bonusImages drawn above the walker, or -1 for none.
     */
    private int overlayIndex;
    public int distance;
   
    public Walker(GameEngine game, GameMap map, int type)
    {
        super(game, map, images[type]);
        this.type = type;
        
        // When randomInt(5) yields 0, the walker also gets a random overlay index.
        if (GameEngine.randomInt(5) == 0)
            this.overlayIndex = GameEngine.randomInt(5);
        else
            this.overlayIndex = -1;
    }
   
    public static void loadImages(int type)
    {       
        if (images == null)
            images = new Image[12][][];
     
        if (images[type] == null)
        {
            // Types 0 to 5 read the jeans file and 6 to 11 the mini file, both with palettes 9 to
            // 14: type 8 uses the mini file with palette 11.
            images[type] = new Image[4][3];
            String path = "";
            int palette = 9;
            
            switch (type)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    path = "/girls/girls_jeans.bin";
                    palette += type;
                break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    path = "/girls/girls_mini.bin";
                    palette += (type-6); 
                break;
            }
      
            loadImages(path, palette, images[type]);                
        }
    }
    
    public void updateAi(long deltaTime)
    {
        // if we have finished the current
        // active sequence, stop the walker
        if (game.sequenceComplete)
        {
            goDown = false;
            goUp = false;
            goRight = false;
            goLeft = false;
            return;
        }
        
        // reset 
        boolean doUpdate = false;
        int dX = 0, dY = 0;
        int posX = 0, posY = 0;
      
        // do AI
        switch (state)
        {
            // wandering around
            case 0:
                // Distances compare scaled positions: the node's map units shifted by 8 against
                // getX and getY.
                int[] values = map.getRouteNode(node);
                posX = values[0];
                posY = values[1];
            
                dX = Math.abs((posX << 8) - getX());
                dY = Math.abs((posY << 8) - getY());
                
                // Being within speed on both axes counts as reaching the node.
                boolean done = (dX <= speed) && (dY <= speed);         
         
                // On arrival, when randomInt(4) yields 0 the direction flips between 0 and 1, then
                // the next node is chosen; no flags are set until the next call.
                if (done)
                {
                    // maybe we should change direction
                    if (GameEngine.randomInt(4) == 0)
                        direction = 1 - direction;
                  
                    if (direction == 0)
                        node = map.nextNode(node);
                    else
                        node = map.previousNode(node);
                }
                else 
                    doUpdate = true;
            break;
            // following a target, keeping a position beside it
            // that depends on the target's facing
            case 1: {
                doUpdate = true;
                
                int facing = target.getFacing();
                
                // Facing 0 aims half the target's height below it, 16 half its height above, 8 one
                // target width to its left and 24 one width to its right; a target at x 40 in map
                // units with width 16 facing 8 gives an aim of x 24. Any other facing leaves the
                // aim at 0,0 with zero offsets.
                switch (facing)
                {
                    case 0:
                        posX = target.getX() >> 8;
                        posY = (target.getY() >> 8) + (target.getHeight() / 2);
                        
                        dX = (posX << 8) - getX();
                        dY = (posY << 8) - getY();
                    break;
                    case 16:
                        posX = target.getX() >> 8;
                        posY = (target.getY() >> 8) - (target.getHeight() / 2);
                        
                        dX = (posX << 8) - getX();
                        dY = (posY << 8) - getY();
                    break;
                    case 8:
                        posX = (target.getX() >> 8) - target.getWidth();
                        posY = target.getY() >> 8;
                        
                        dX = (posX << 8) - getX();
                        dY = (posY << 8) - getY();
                    break;
                    case 24:
                        posX = (target.getX() >> 8) + target.getWidth();
                        posY = target.getY() >> 8;
                        
                        dX = (posX << 8) - getX();
                        dY = (posY << 8) - getY();
                    break;
                }
                
                dX = Math.abs(dX);
                dY = Math.abs(dY);
                              
                // done when close enough, unless the target is in animation mode 1
                done = (leaderState() != 1) && (dX <= speed) && (dY <= speed);
                               
                // While the target's animation mode is 1 the walker never counts as arrived, so it
                // keeps updating.
                doUpdate = !done;                          
            }
            break;
        }
    
        // set movement flags towards the wanted position
        if (doUpdate)
        {
            // A flag is set only when the gap exceeds speed and that axis is not blocked; an exact
            // position match sets nothing.
            if ((dX > speed) && !blockedHorizontally)
            {
                if (getX() > (posX << 8))
                    goLeft = true;
                else if (getX() < (posX << 8))
                    goRight = true;
            }
            
            if ((dY > speed) && !blockedVertically)
            {
                if (getY() > (posY << 8))
                    goUp = true;
                else if (getY() < (posY << 8))
                    goDown = true;
            }
              
            boolean idle = !goLeft && !goRight && !goUp && !goDown; 
            
            // idle while the target is in animation mode 1 and nothing blocks us:
            // repeat the previous movement flags
            if (idle && (leaderState() == 1) && !blockedHorizontally && !blockedVertically)
            {
                goLeft = prevLeft; 
                goRight = prevRight; 
                goDown = prevDown; 
                goUp = prevUp;
            }
        }
    }
        
    public void paint(Graphics g, int x, int y)
    {
        super.paint(g, x, y);
      
        // draw the overlay image
        if (overlayIndex >= 0)
        {
            // centered horizontally, just above the walker
            int absX = (getX() >> 8) + x;
            // The overlay's bottom edge sits one pixel above getY minus the walker's height, with
            // x and y added as drawing offsets.
            int absY = ((getY() >> 8) - getHeight() - 1) + y;
       
            g.drawImage(game.bonusImages[overlayIndex], absX, absY, 
                        Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    /**
     * Moves the walker onto a route node facing 0, picks a random direction and returns it to
     * wandering; frames for its type must be loaded.
     */
    public void placeAt(int node)
    {
        // compute the position via the given node index
        this.node = node;
        int[] rawPos = map.getRouteNode(this.node);
        setup(rawPos[0], rawPos[1], 0, images[type]);
        
        direction = GameEngine.randomInt(2);
        state = 0;
    }
    
    // make this walker follow the given WalkingSprite
    public void attachTo(WalkingSprite target)
    {
        // A target leads only one walker: the previous follower loses its target and wanders
        // again, and it must be a Walker or the cast fails.
        if (target.linkedSprite != null)
        {
            target.linkedSprite.target = null;
            ((Walker) target.linkedSprite).state = 0;
        }
      
        // assign target
        this.target = target;
        this.target.linkedSprite = this;

        state = 1;
    }
    
    // reset the walker state to 0 (wandering)
    public void resetTo(int node)
    {
        // Unlike placeAt, the walker is not moved; it heads for the given node from where it
        // stands.
        this.node = node;
        state = 0;
        direction = GameEngine.randomInt(2);      
    }
    
    private int leaderState()
    {
        // -1 without a target, otherwise the target's animation mode.
        if (this.target == null)
            return -1;
        else
            return target.getAnimMode();      
    }
    
    /**
     * Changes type and frames in place; the new type's frames must already be loaded.
     */
    public void setPose(int x, int y, int facing, int type)
    {
        this.type = type;
        super.setup(x, y, facing, images[this.type]);
    }
   
    public void setDirection(int value)
    {
        this.direction = value;
    }
    
    public void setNode(int value)
    {
        this.node = value;
    }
    
    public int getType()
    {
        return type;
    }
    
    public int getOverlayIndex()
    {
        return overlayIndex;
    }
    
    /**
     * Drops one type's cached frames; loadImages must run again before that type is used.
     */
    public static void releaseImages(int i)
    {
        if (images != null)
            images[i] = null;
    }
}
