// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, a device API
// that no registry serves: a plain MIDP Canvas that turns full-screen mode on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
