/*
 * Sends messages either to the console or to an on-screen alert, depending on the debug flag that
 * init sets.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Log
{
    
    private static boolean debugEnabled;
    private static MIDlet midlet;
    private static int alertTimeout;
        
    static {
        debugEnabled = false;
        midlet = null;
    }
    
    private Log()
    {
        
    }
    
    public static void init(MIDlet _midlet, boolean debug, int timeout)
    {
        midlet = _midlet;
        debugEnabled = debug;
        alertTimeout = timeout;
    }
    
    /**
     * With debug off, an error becomes a timed Alert on the MIDlet's display; if init has not
     * supplied a MIDlet, the message is thrown as a RuntimeException instead.
     */
    public static void showError(String msg)
    {
        if (debugEnabled)
        {
            System.out.println(msg);
        }
        else 
        {
            if (midlet == null)
            {
                throw new RuntimeException(msg);
            }
            Alert alert = new Alert("Error!", msg, null, null);
            alert.setTimeout(alertTimeout);
            Display.getDisplay(midlet).setCurrent(alert);
        }
    }
    
    /**
     * Prints only in debug mode; otherwise the message is dropped.
     */
    public static void log(String msg)
    {
        if(debugEnabled) 
        {
            System.out.println(msg);
        }
    }
    
    
}
