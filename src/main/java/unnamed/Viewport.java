/*
 * Camera over a map of 16-pixel tiles. The camera position is kept in fixed point with 8
 * fractional bits and clamped to the map. update either does nothing, recentres on a followed
 * sprite, or steps toward a target. Each frame, sprites are queued through addSprite in draw
 * order. paint then draws the tiles covering the view and the queued sprites inside the viewport
 * clip, and empties the queue. The overlap tests compare centre-based boxes with the camera
 * rectangle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Viewport
{
    /**
     * Half the larger side in fixed point. For 176x208 it is (208<<8)/2 = 26624.
     */
    public int radius;
    
    
    private int mode;
    private Vector sprites;
    private int targetX;
    private int targetY;
    private int camX;
    private int camY;
    private int viewX;
    private int viewY;
    private int width;
    private int height;
    private int firstCol;
    private int firstRow;
    private int offsetX;
    private int offsetY;
    private int rightEdge;
    private int bottomEdge;
    private int drawX;
    private int drawY;
    private Sprite follow;
    private int drawnCount;
    /**
     * Squared half-diagonal in pixels. For 176x208 it is 7744 + 10816 = 18560.
     */
    private int halfDiagSq;
    private GameMap map;
    
    
    public Viewport(GameMap map)
    {
        this.map = map;
        sprites = new Vector();
        mode = 0;
        drawnCount = 0;
        setBounds(0, 0, 176, 208);
    }

    
    /**
     * Takes a fixed-point top-left corner. Precedence makes map.getWidth() * 16 - width << 8 equal
     * to (mapWidth*16 - width) << 8, which is the last camera X that keeps the view inside the
     * map.
     */
    private void moveTo(int x, int y)
    {
        int xm = x;
        int ym = y;
        if (xm < 0)
        {
            xm = 0;
        }
        if (ym < 0)
        {
            ym = 0;
        }
        if ((xm >> 8) + width > map.getWidth() * 16)
        {
            xm = map.getWidth() * 16 - width << 8;
        }
        if ((ym >> 8) + height > map.getHeight() * 16)
        {
            ym = map.getHeight() * 16 - height << 8;
        }    
        
        camX = xm;
        camY = ym;
        // Tile drawing starts one tile before the first visible column and row. For example,
        // camera pixel X 40 gives firstCol 40/16 - 1 = 1 and offsetX 16 - 40 = -24.
        firstCol = (camX >> 8) / 16 - 1;
        firstRow = (camY >> 8) / 16 - 1;
        offsetX = firstCol * 16 - (camX >> 8);
        offsetY = firstRow * 16 - (camY >> 8);
        // These pixel offsets turn world positions into screen positions when sprites are painted.
        drawX = -(camX >> 8);
        drawY = -(camY >> 8);
        
    }

    public void setBounds(int x, int y, int w, int h)
    {
        viewX = x;
        viewY = y;
        width = w;
        height = h;
        rightEdge = viewX + width;
        bottomEdge = viewY + height;
        // Pixel values, with integer division.
        halfDiagSq = width * width / 4 + height * height / 4;
        radius = (Math.max(width, height) << 8) / 2;
    }

    
    public void update(long ms)
    { 
        
        switch (mode)
        {

            case 0:
                return;
            case 1:
                // Centres the view on the followed sprite. (width << 8 >> 1) is half the view
                // width in fixed point.
                int fx = this.follow.getX();
                int fy = this.follow.getY();
                moveTo(fx - (width << 8 >> 1), fy - (height << 8 >> 1));
                break;
            case 2:
                int tx = targetX - (width << 8 >> 1);
                int ty = targetY - (height << 8 >> 1);
                int vx = Math.abs(camX - tx);
                int vy = Math.abs(camY - ty);
                // 1280 is 5 px. Within 5 px on both axes the camera snaps to the target and stops.
                // Otherwise each axis still 5 px or more away moves 5 px toward it.
                if (vx < 1280 && vy < 1280)
                {
                    moveTo(targetX - (width << 8 >> 1), targetY - (height << 8 >> 1));
                    mode = 0;
                }
                else
                {
                    if (vx >= 1280)
                    {
                        if (camX < tx)
                        {
                            camX += 1280;
                        } else if (camX > tx)
                        {
                            camX -= 1280;
                        }
                    }
                    if (vy >= 1280)
                    {
                        if (camY < ty)
                        {
                            camY += 1280;
                        } else if (camY > ty)
                        {
                            camY -= 1280;
                        }
                    }
                    moveTo(camX, camY);
                }
                break;
        }
        
    }

    
    public void paint(Graphics g)
    {
        Drawable tile;
        int cell;
        
        int y = offsetY;
        int row = firstRow;
        
        // Rows and columns advance 16 px from the offsets until they pass the bottom and right
        // edges. The clip hides the partly visible border tiles.
        g.setClip(viewX, viewY, width, height);
        while (y < bottomEdge)
        {
            int x = offsetX;
            int col = firstCol;
            while (x < rightEdge)
            {
                tile = map.getTileAt(col, row);
                cell = 0;
                if (tile != null)
                {
                    cell = map.getCell(col, row);
                }
                else
                {
                    // Where the map has no tile, tile 1 is drawn with cell 0.
                    tile = map.getTile(1);
                }
                tile.paint(g, x, y, cell);
                x += 16;
                col++;
            }
            y += 16;
            row++;
        }
        // Sprites are painted in queue order, so later ones cover earlier ones. Clearing the queue
        // means addSprite must be called again every frame.
        int size = sprites.size();
        for (int i = 0; i < size; i++)
        {
            ((Sprite)sprites.elementAt(i)).paint(g, drawX, drawY);
        }
        drawnCount = size;
        sprites.setSize(0);
        g.setClip(0, 0, 176, 208);
        
    }

    
    /**
     * Keeps the queue sorted by layer, then by getY plus half the height, then by getX plus half
     * the width, all ascending. A new sprite goes before the first entry whose key is equal or
     * greater. For example, with layer-1 entries at keys 100 and 120, a layer-1 sprite at 110
     * lands between them.
     */
    public void addSprite(Sprite spr)
    {
        Sprite s;
        
        boolean ins = false;
        int y = spr.getY() + (spr.getHeight() << 8 >> 1);
        int x = spr.getX() + (spr.getWidth() << 8 >> 1);
        int layer = spr.getLayer();
        int size = sprites.size();
        for (int i = 0; i < size; i++)
        {
            s = ((Sprite)sprites.elementAt(i));
            int otherLayer = s.getLayer();
            if (otherLayer >= layer)
            {
                if (otherLayer == layer)
                {
                    int _y = s.getY() + (s.getHeight() << 8 >> 1);
                    if (_y >= y)
                    {
                        if (_y == y)
                        {
                            if ((s.getX() + (s.getWidth() << 8 >> 1)) >= x)
                            {
                                sprites.insertElementAt(spr, i);
                                ins = true;
                                i = sprites.size();
                            }
                            else
                            {
                                // Skips forward past entries with the same layer and y whose x is
                                // still smaller. If none qualifies, the outer loop carries on and
                                // may append at the end.
                                for (int j = i + 1; j < size; j++)
                                {
                                    Sprite _s = (Sprite)sprites.elementAt(j);
                                    if (_s.getLayer() != layer || _s.getY() + (_s.getHeight() << 8 >> 1) != y || (_s.getX() + (_s.getWidth() << 8 >> 1)) >= x)
                                    {
                                        sprites.insertElementAt(spr, j);
                                        ins = true;
                                        i = sprites.size();
                                        j = sprites.size();
                                    }
                                }
                            }
                        }
                        else
                        {
                            sprites.insertElementAt(spr, i);
                            ins = true;
                            i = sprites.size();
                        }
                    }
                }
                else
                {
                    sprites.insertElementAt(spr, i);
                    ins = true;
                    i = sprites.size();
                }
            }
        }
        if (!ins)
        {
            sprites.addElement(spr);
        }
    }

    
    public void follow(Sprite spr)
    {
        follow = spr;
        // The camera recentres on spr every update until centerOn sets mode 0.
        setMode(1);
    }

    
    private void setMode(int newMode)
    {
        mode = newMode;
    }

    
    /**
     * Fixed-point test with the sprite's position as its centre. Left and top edges count, right
     * and bottom do not. With camX 0 and width 176, a 16 px sprite at X 184 px has its left edge
     * at 45056, which is not below 45056, so the result is false.
     */
    public boolean overlapsSprite(Sprite spr)
    {
        int x = spr.getX();
        int halfWidth = spr.getWidth() << 8 >> 1;
        if (x - halfWidth < camX + (width << 8))
        {
            if (x + halfWidth >= camX)
            {
                int y = spr.getY();
                int halfHeight = spr.getHeight() << 8 >> 1;
                if (y - halfHeight < camY + (height << 8))
                {
                    if (y + halfHeight >= camY)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    
    /**
     * Same test for a caller-given centre in fixed point and a size in pixels. The parameters
     * shadow the fields, hence this.width and this.height.
     */
    public boolean overlapsRect(int x, int y, int width, int height)
    {
        int halfWidth = width << 8 >> 1;
        if (x - halfWidth < camX + (this.width << 8))
        {
            if (x + halfWidth >= camX)
            {
                int halfHeight = height << 8 >> 1;
                if (y - halfHeight < camY + (this.height << 8))
                {
                    if (y + halfHeight >= camY)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    
    public int getWidth()
    {
        return width;
    }

    
    public int getHeight()
    {
        return height;
    }

    
    public void centerOn(int _x, int _y)
    {
        // Jumps at once to the clamped position. Mode 0 then stops any following or stepping.
        moveTo(_x - (width << 8 >> 1), _y - (height << 8 >> 1));
        mode = 0;
    }
    
}
