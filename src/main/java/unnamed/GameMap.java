/*
 * Loads one numbered level into a tile grid, an item list and a cyclic route of waypoints, then
 * answers lookups over them. enter() sets the order of work: it allocates the item vector, clears
 * the image cache, reads the file, rewrites wall cells into edge-facing tile codes while marking
 * each code in the cache, and finally has the cache load the tile images. getTileAt reads the
 * rewritten grid, while getCell still returns the values as read. Walkers and findPath step around
 * the route with nextNode and previousNode, which wrap at both ends.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public class GameMap
{
    /**
     * Tile images indexed by rewritten grid code; getTile accepts only 0 to 9.
     */
    private Drawable[] tiles;
    private GameEngine game;
    /**
     * grid is rewritten in place by computeWalls; rawGrid keeps the values as read from the file.
     */
    private byte[][] grid, rawGrid;
    private int width, height, currentLevel;
    /**
     * One row per route node: x and y in map units in the first two slots, then a third integer
     * that this class stores but never reads.
     */
    private int[][] links;
    /**
     * Filled by loadLevel, so it must be allocated first, which enter does.
     */
    public Vector items;
    
    public GameMap(GameEngine game)
    {
        this.game = game;
    }
    
    public int getLevel()
    {
        return currentLevel;
    }
   
    private void loadLevel(int level)
    {   
        // Level 3 gives /maps/click03.map and level 12 gives /maps/click12.map; levels below 10
        // get one leading zero.
        String path = "/maps/click";
        
        if (level < 10)
            path += "0";
            
        path += level;
        path += ".map";
        
        // If the resource is missing the stream is null, and the first read throws into the catch
        // below.
        InputStream is = this.getClass().getResourceAsStream(path);
        
        try
        {
            // buffer
            byte[] buffer = new byte[4]; 
           
            // read header, the order is important
            
            // width
            is.read(buffer, 0, 1);
            // One four-byte buffer serves both the one-byte and the four-byte fields, since each
            // value is decoded right after it is read.
            width = Bytes.readByte(buffer, 0);
            
            // height
            is.read(buffer, 0, 1);
            height = Bytes.readByte(buffer, 0);
            
            // allocate space for the actual grid
            grid = new byte[height][width];     
            rawGrid = new byte[height][width]; 
      
            // now the grid
            for (int y = 0; y < height; y++)            
                for (int x = 0; x < width; x++)
                {
                    // read
                    is.read(buffer, 0, 1);
                    int value = Bytes.readByte(buffer, 0);
                    rawGrid[y][x] = grid[y][x] = (byte)value;
                }
                   
            // read the number of items
            is.read(buffer, 0, 4);
            int itemCount = Bytes.readInt(buffer, 0);
            
            for (int i = 0; i < itemCount; i++)
            {
                // read
                is.read(buffer, 0, 4);
                int x = Bytes.readInt(buffer, 0);
                is.read(buffer, 0, 4);
                int y = Bytes.readInt(buffer, 0);
                is.read(buffer, 0, 4);
                int type = Bytes.readInt(buffer, 0);
                
                Collectible ent = ObjectSprites.createEntity(game, type);
                // Item coordinates are stored in map units; shifting by 8 multiplies them by 256,
                // the same scaling findPath applies to route nodes before testing them against the
                // camera.
                ent.setPosition((x << 8), (y << 8)); 
                items.addElement(ent);
            }
          
            // read the number of routes
            is.read(buffer, 0, 4);
            int routes = Bytes.readInt(buffer, 0);            
            
            // Each route entry is three consecutive 4-byte integers.
            links = new int[routes][3];
 
            for (int i = 0; i < routes; i++)
            {
                is.read(buffer, 0, 4);
                links[i][0] = Bytes.readInt(buffer, 0);
                is.read(buffer, 0, 4);
                links[i][1] = Bytes.readInt(buffer, 0);
                is.read(buffer, 0, 4);
                links[i][2] = Bytes.readInt(buffer, 0);   
            }
                     
            // close
            is.close();         
        }
        catch (Exception e)
        {
            // A failure at any point only logs; fields read up to then keep their new values and
            // the later ones keep those of the previous level.
            Log.showError("Error loading map!");
        }
    }
    
    /**
     * Only cells equal to 1 are walls; each gets a code from which of its four neighbours are open
     * (0), with anything outside the map counting as closed. Every final cell code, floor or wall,
     * is marked in the image cache, and code 1 is marked afterwards even if no plain wall remains.
     * Rewritten codes are never 0, so changing cells in place does not alter later neighbour
     * tests.
     */
    private void computeWalls()
    {
        boolean left = false, up = false, right = false, down = false;
        byte[][] grid = this.grid;
    
        // find walls location
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // only process walls
                if (grid[y][x] == 1)
                {
                    // reset
                    left = false;
                    up = false;
                    right = false;
                    down = false;

                    if (y > 0)
                        up = grid[y-1][x] == 0; 
                      
                    if (y < height-1)
                        down = grid[y+1][x] == 0;   

                    if (x > 0)
                        left = grid[y][x-1] == 0; 
                        
                    if (x < width-1)
                        right = grid[y][x+1] == 0;

                    // Open above and left gives 6, above and right gives 7, above only gives 4.
                    if (up)
                    {
                        if (left)
                            grid[y][x] = 6;
                        else if (right)
                            grid[y][x] = 7;
                        else
                            grid[y][x] = 4;
                    }

                    // Checked after the up case, so an open cell below replaces that code: open
                    // above and below gives 5, below and left gives 8.
                    if (down)
                    {
                        if (left)
                            grid[y][x] = 8;
                        else if (right)
                            grid[y][x] = 9;
                        else
                            grid[y][x] = 5;
                    }

                    // With neither above nor below open, left gives 2 and right gives 3, right
                    // winning when both are open; a wall with no open side stays 1.
                    if (!up && !down)
                    {
                        if (left)
                            grid[y][x] = 2;
                        if (right)
                            grid[y][x] = 3;
                    }
                }
                
                // mark as loaded
                ImageCache.markLoaded(grid[y][x]);
            }
        }
        
        // tile 1 is always marked as loaded
        ImageCache.markLoaded(1);
    }
    
    /**
     * Indexes outside 0 to 9, including the -1 that getGridValue returns off the map, give null.
     */
    public Drawable getTile(int index)
    {          
        if (index >= 0 && index < 10)
            return tiles[index];
        else
            return null;
    }
  
    public int getGridValue(int x, int y)
    {
        if (x < 0 || y < 0 || y >= height || x >= width)
            return -1;
        else
            return grid[y][x];
    }
    
    /**
     * Off-map positions give -1; otherwise the file's original value read as unsigned, 0 to 255.
     */
    public int getCell(int x, int y)
    {
        if (x < 0 || y < 0 || y >= height || x >= width)
            return -1;
        else
            return readRaw(y, x);
    }
        
    // returns the tile located at the specified position
    public Drawable getTileAt(int x, int y)
    {          
        return getTile(getGridValue(x, y));
    }

    // enter in level-loading state
    public void enter(int level)
    {
        // allocate items
        items = new Vector();
        currentLevel = level;
               
        // always clear before doing
        // anything
        ImageCache.clear();
        
        // load map stuff
        loadLevel(currentLevel);      
        // Must follow loadLevel, which fills grid, and precede loadCells so every tile code is
        // already marked in the cache.
        computeWalls();
        
        // finally load the bitmaps
        tiles = ImageCache.loadCells(tiles);
    }
        
    // reads a cell as an unsigned byte
    private int readRaw(int row, int col)
    {
        // A stored byte of -1 comes back as 255.
        int value = rawGrid[row][col];
        return (value < 0) ? value + 256 : value;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
   
    
    /**
     * Returns the stored row itself, so writes through it change the map's route.
     */
    public int[] getRouteNode(int route)
    {
        return links[route];
    }
   
    public int routeCount()
    {
        return links.length;
    }
   
    /**
     * Requires at least one route node. Compares squared distances in map units and keeps the
     * earlier index on ties: from (5,5) with nodes (0,0) and (6,7), distances 50 and 5 pick node
     * 1.
     */
    public int nearestRoute(int refX, int refY)
    {
        int nid = 0;
        int cX = refX - links[nid][0];
        int cY = refY - links[nid][1];
        int dst1 = cX*cX + cY*cY;
     
        for (int i = 1; i < links.length; i++)
        {
            cX = refX - links[i][0];
            cY = refY - links[i][1];
            int dst2 = cX*cX + cY*cY;
         
            // distance is less than the previous one
            if (dst2 < dst1)
            {
                dst1 = dst2;
                nid = i;
            }
        }
     
        return nid;
    }
   
    // find the route
    public int[] findPath(int refNode)
    {
        // Steps backwards (left) and forwards (right) around the cyclic route from refNode, one
        // node per side each pass, while each node lies inside the camera view. The loop ends once
        // either side reaches a node outside the view and returns that node with -1 for backwards
        // or 1 for forwards. If both sides get there in the same pass, the one nearer refNode by
        // squared distance wins, ties going forwards. If a side wraps back to refNode while both
        // are still visible, it returns {-1, 0}.
        boolean left = false, right = false;
        int leftNode = refNode, rightNode = refNode;
        int[] returnValue = new int[] { -1, 0 };
      
        // move outwards until a wall is found
        while (!left && !right)
        {
            int rawX = links[leftNode][0];
            int rawY = links[leftNode][1];     
         
            // Each node is tested as a 2x2 rectangle at its position scaled by 256.
            if (game.camera.overlapsRect(rawX << 8, rawY << 8, 2, 2))
                leftNode = previousNode(leftNode); 
            else
                left = true;
         
            rawX = links[rightNode][0];
            rawY = links[rightNode][1];
         
            if (game.camera.overlapsRect(rawX << 8, rawY << 8, 2, 2))
                rightNode = nextNode(rightNode); 
            else
                right = true;
         
            if (left && right)
            {
                // take the nearer one
                int srcX = links[refNode][0];
                int srcY = links[refNode][1];
             
                int tempX = srcX - links[leftNode][0];
                int tempY = srcY - links[leftNode][1];
                int distance1 = tempX*tempX + tempY*tempY;
             
                tempX = srcX - links[rightNode][0];
                tempY = srcY - links[rightNode][1];
                int distance2 = tempX*tempX + tempY*tempY;
             
                if (distance1 < distance2)
                {
                    returnValue[0] = leftNode;
                    returnValue[1] = -1;
                }
                else
                {
                    returnValue[0] = rightNode;
                    returnValue[1] = 1;
                }
            }
            else if (!left && !right)
            {
                // back at the start node: nothing found !
                if (leftNode == refNode || rightNode == refNode)
                {
                    left = true;
                    right = true;
                    returnValue[0] = -1;
                    returnValue[1] = 0;
                }
            }
            else
            {
                if (left)
                {
                    returnValue[0] = leftNode;
                    returnValue[1] = -1;
                }
                else
                {
                    returnValue[0] = rightNode;
                    returnValue[1] = 1;
                }
            }
        }
      
      
        return returnValue;
    }
   
    public int previousNode(int i)
    {
        // With 5 nodes, previousNode(0) is 4 and nextNode(4) is 0.
        return (i > 0) ? i-1 : links.length-1;
    }
   
    public int nextNode(int i)
    {
        return (i < links.length-1) ? i+1 : 0;
    }
  
}
