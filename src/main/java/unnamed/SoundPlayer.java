package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer 
{
    private static final String[] MIME_TYPES = { "audio/x-wav", "audio/midi" };
    private String[] resourceNames;
    private int[] types;
    private boolean[] enabled;
    private int currentIndex, currentLoops, count;
    private Player[] players;
    
    public SoundPlayer(String[] resourceNames, int[] types, boolean[] enabled)
    {
        // store
        this.resourceNames = resourceNames;
        this.types = types;
        this.enabled = enabled;   
        count = this.resourceNames.length;
        
        // allocate space
        players = new Player[count];
        
        // reset
        this.currentIndex  = -1;
        currentLoops = 0;
    } 
    
    // loads a sound from the resource
    public boolean load(int index)
    {
        try
        {
            if (!enabled[index])
                return false;

            if (players[index] != null)
                unload(index);

            InputStream stream = getClass().getResourceAsStream(resourceNames[index]);
            players[index] = Manager.createPlayer(stream, MIME_TYPES[types[index]]);

            players[index].realize();
            players[index].prefetch();
            
            return true;
        }
        catch (Exception e)
        {       
            Log.log("Player::load(" + index + ") : " + e);
        }
        
        return false;
    }

    // play the specified player
    public void play(int index, int loops)
    {
        try
        {
            // only if it is not already playing
            if (enabled[index] && players[index].getState() != Player.STARTED)
            {
                if (loops == 0)
                    loops = 1;

                // set the number of repeat times
                players[index].setLoopCount(loops);

                // now play it
                players[index].start();
                
                // remember the last played sound for replay()
                currentIndex = index;
                currentLoops = loops;
            }
        }
        catch (Exception e)
        {
            Log.log("Player::play(" + index + ") : " + e);
        }
    }

    // stop the specified player
    public void stop(int index)
    {
        try
        {
            if (enabled[index])
                players[index].stop();
        }
        catch (Exception e)
        {
            Log.log("Player::stop(" + index + ") : " + e);
        }
    }

    // stop all the players
    public void stopAll()
    {
        for (int i = 0; i < count; i++)
        {
            if (!enabled[i])
                continue;

            if (players[i] != null)
                stop(i);
        }
    }

    // free the player instance
    public void unload(int index)
    {
        try
        {
            if (enabled[index])
            {
                stop(index);

                players[index].close();
                players[index] = null;
            }
        }
        catch (Exception e)
        {
            Log.log("Player::clear(" + index + ") : " + e);
        }
    }

    // clean up all the players
    public void unloadAll()
    {
        // free all the instances
        for (int i = 0; i < count; i++)
        {
            if (!enabled[i])
                continue;

            if (players[i] != null)
                unload(i);
        }
    }
    
    public void loadAll()
    {
        // load all the instances
        for (int i = 0; i < count; i++)
            load(i);    
    }
    
    // load all the players, so that play() can start them
    public void start()
    {
        loadAll();
    }

    // load one player
    public void start(int index)
    {
        load(index);
    }

    // free all the players
    public void stop()
    {
        unloadAll();
    }
    
    // maps a file extension to an index into MIME_TYPES
    public static int typeIndex(String type)
    {
        if ("wav".equals(type)) return 0;
        if ("mid".equals(type)) return 1;
        return -1;
    }
    
    public void replay()
    {
        play(currentIndex, currentLoops);
    }
}
