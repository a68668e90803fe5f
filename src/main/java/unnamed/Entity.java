package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity 
{
    public int x = 0, y = 0;
 
    public int getX()
    {
        return x; 
    }
    
    public int getY()
    {
        return y;
    }
   
    public boolean overlaps(int position, int otherPosition, int otherSize)
    {
        // starts after the other range ends
        if (position >= otherPosition + otherSize)
            return false;
        
        // ends before the other range starts
        if (position + y < otherPosition)
            return false;
               
        return true;
    }
      
    public void update(long deltaTime)
    {
    }
    
    public abstract void draw(Graphics g, int x, int y, int i); 
}
