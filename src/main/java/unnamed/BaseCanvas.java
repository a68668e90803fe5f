/*
 * Abstract full-screen canvas base built on Nokia's FullCanvas, adding only a no-argument
 * constructor.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas
{

    
    
    public BaseCanvas()
    {
        super();
    }

}
