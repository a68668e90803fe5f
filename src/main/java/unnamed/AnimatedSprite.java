/*
 * Steps a sprite through a frame table whose rows hold an image index and a duration in
 * milliseconds. setFrames must run before update, because update reads the table. Each update adds
 * the elapsed time and moves at most one frame forward, wrapping to row 0 after the last row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedSprite extends Sprite
{

    /**
     * Both flags are cleared at the start of every update, so each holds only until the next
     * update.
     */
    public boolean frameChanged = false;
    public boolean animationEnded;
    private Image[] frames;
    private int offsetX = 0;
    private int offsetY = 0;
    private int[][] frameTable;
    private int frameIndex;
    private int frameTime;

    public void update(long ms)
    {
        super.update(ms);
        frameChanged = false;
        animationEnded = false;
        frameTime += ms;
        // Leftover time is dropped because setFrame resets frameTime to 0, so a 150 ms step on a
        // 100 ms frame carries nothing forward.
        if (frameTime >= frameTable[frameIndex][1]) 
        {
            advanceFrame();
        }
    }
    
    public void paint(Graphics g, int x, int y)
    {
        super.paint(g, offsetX + x, offsetY + y);
    }
    
    public void setFrames(Image[] _frames, int[][] table)
    {
        frames = _frames;
        frameTable = table;
        setFrame(0);
    }
    
    public void setFrame(int newFrame)
    {
        frameIndex = newFrame;
        frameTime = 0;
        int frame = frameTable[frameIndex][0];
        setImage(frames[frame]);
        frameChanged = true;
    }
    
    private void advanceFrame()
    {
        animationEnded = false;
        if (frameIndex < frameTable.length - 1)
        {
            frameIndex++;
        }
        else
        {
            // Set only when wrapping from the last row back to row 0.
            animationEnded = true;
            frameIndex = 0;
        }
        setFrame(frameIndex);
    }
    
}
