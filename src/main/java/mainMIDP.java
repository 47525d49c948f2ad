import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone's runtime starts. It holds the one GameCanvas and shows it.
 */
public class mainMIDP extends MIDlet {

    /** The running MIDlet; GameCanvas reads it for platformRequest and exitApp. */
    public static mainMIDP midlet;
    private GameCanvas canvas;

    public mainMIDP() {
        // Set here, so it is there before startApp makes the canvas.
        midlet = this;
    }

    protected void startApp() {
        Display display = Display.getDisplay(this);
        // startApp runs again after every pause; the canvas is made only once, so the game state
        // lives on.
        if (this.canvas == null) {
            // GameCanvas.showNotify repaints at once, which fails while nothing is current, so
            // an empty Form is shown before the canvas on the first start.
            display.setCurrent(new Form(""));
            this.canvas = new GameCanvas();
        }
        display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        // notifyDestroyed does not call destroyApp, so it is called first by hand.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
