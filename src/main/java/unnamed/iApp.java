/*
 * MIDlet entry point that creates one GameCanvas, keeps it and the Display in static fields for
 * other classes to use, and shows the canvas on start. quit and an unconditional destroyApp both
 * save sound settings and stop background music unless softKeyMode is 3. quit then tells the
 * platform the MIDlet is finished.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

    public static iApp instance;
    public static GameCanvas gameCanvas;
    public static Display display;

    public iApp() {
        instance = this;
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    /**
     * Only an unconditional destroy saves here. quit passes false, so this does nothing then,
     * because quit has already saved.
     */
    public void destroyApp(boolean unconditional) {
        if (unconditional) {
            if (GameCanvas.softKeyMode != 3) {
                GameCanvas.saveSound();
                gameCanvas.stopBgm();
            }
        }
    }

    public static void quit() {
        if (GameCanvas.softKeyMode != 3) {
            GameCanvas.saveSound();
            gameCanvas.stopBgm();
        }
        // notifyDestroyed must come after saving, because the platform may end the MIDlet once it
        // is called.
        instance.destroyApp(false);
        instance.notifyDestroyed();
        instance = null;
    }

}
