import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and runs its loop while the application is
 * active.
 */
public final class CrocA extends MIDlet {

    private CrocCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new CrocCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    // CrocCanvas calls this for Quit, so the MIDlet ends itself after stopping the loop
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        notifyDestroyed();
    }
}
