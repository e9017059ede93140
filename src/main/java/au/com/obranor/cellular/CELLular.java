/*
 * Entry point that, on construction, gets the display, builds the cell canvas with a reference
 * back to itself and makes it current; the lifecycle callbacks are empty, and quit asks the
 * platform to end the program.
 */
package au.com.obranor.cellular;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CellCanvas;

public class CELLular extends MIDlet {
    public Display display = null;
    public CellCanvas canvas = null;

    public CELLular() {
        display = Display.getDisplay(this);
        canvas = new CellCanvas(this);
        display.setCurrent(canvas);
    }

    public final void startApp() throws MIDletStateChangeException {}

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    public final void quit() {
        this.notifyDestroyed();
    }
}
