/*
 * Base for game objects with a width and height, a no-op update hook and an abstract draw that
 * each subclass must supply.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity 
{
    public int width = 0, height = 0;
 
    public int getWidth()
    {
        return width;
    }
    
    public int getHeight()
    {
        return height;
    }
   
    /**
     * Uses height as this entity's extent on either axis, and a range ending exactly where the
     * other starts still counts as overlapping.
     */
    public boolean overlaps(int position, int otherPosition, int otherSize)
    {
        // starts after the other range ends
        if (position >= otherPosition + otherSize)
            return false;
        
        // ends before the other range starts
        if (position + height < otherPosition)
            return false;
               
        return true;
    }
      
    public void update(long deltaTime)
    {
    }
    
    public abstract void draw(Graphics g, int x, int y, int anchor); 
}
