/*
 * Entry point of the MIDlet: the constructor builds the single MainCanvas once, starts the refresh
 * thread and initializes the game. startApp shows the canvas and forwards showNotify, pauseApp
 * forwards hideNotify, and destroyApp stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    RefreshTimer refresher;

    public MainApp() {
        if (MainCanvas.instance != null) {
            return;
        }
        MainCanvas.instance = new MainCanvas(this);
        refresher = new RefreshTimer();
        RefreshTimer.start(MainCanvas.instance);
        MainCanvas.initGame();

        // Left null so the first startApp fetches the Display and shows the canvas.
        MainCanvas.display = null;
    }

    public final void startApp() {
        if (MainCanvas.display == null) {
            MainCanvas.display = Display.getDisplay(this);
            MainCanvas.display.setCurrent(MainCanvas.instance);
        }
        MainCanvas.instance.showNotify();
    }

    public final void destroyApp(boolean unconditional) {
        MainCanvas.stopGame();
    }

    public final void pauseApp() {
        MainCanvas.instance.hideNotify();
    }
}
