import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It keeps the running instance for the canvas, which opens
 * links, shows the payment dialog and exits through it, then shows the game canvas.
 */
public final class Game extends MIDlet {
    /**
     * This is set once in startApp and never cleared here. While it is set, startApp shows nothing
     * new.
     */
    static Game midlet;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes; the canvas is built only once.
        if (midlet == null) {
            midlet = this;
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
