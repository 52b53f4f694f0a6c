import java.io.File;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in the test's own JVM, and presses its keys
 * as the phone's default device sends them. The record store is a file under user.home, so a save
 * outlives a restart.
 */
public abstract class Phone {

    /**
     * The default device sends negative key codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Ends a game that a test left running, so the next test starts its own. */
    @After
    public void stop() {
        if (MainCanvas.instance != null && MainCanvas.running) {
            // Bit 0x100 asks the loop to end. Waiting for runFinished keeps the next start from
            // racing the old loop.
            MainCanvas.stateFlags |= 0x100;
            waitFor("the end of the MIDlet", () -> MainCanvas.runFinished, 10000);
        }
    }

    /** Starts the game; fresh deletes the saved data first. */
    static void start(boolean fresh) {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // This is cleared before starting, so later waits see this run's end and not the previous
        // one.
        MainCanvas.runFinished = false;
        // The system class loader makes the game's static fields the same ones these tests read
        // and write.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "MainApp", "--propertiesjad",
                System.getProperty("game.jad")});
        waitFor("the game loop", () -> MainCanvas.running && MainCanvas.display != null, 10000);
    }

    /** A press and a release, then a pause longer than the canvas's 500 ms repeat filter. */
    static void press(int key) {
        MainCanvas.instance.keyPressed(key);
        // The key is held for 60 ms so that a frame can see it down.
        sleep(60);
        MainCanvas.instance.keyReleased(key);
        // 560 ms is longer than the canvas's 500 ms repeat filter, so the next press is not
        // dropped.
        sleep(560);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds key down for the given time; a release still queued from before is applied first. */
    static void hold(int key, long ms) {
        sleep(150);
        MainCanvas.instance.keyPressed(key);
        sleep(ms);
        MainCanvas.instance.keyReleased(key);
        sleep(150);
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            // The deadline is checked after the condition, so a condition that holds just at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForScene(final int scene) {
        // Phase 1 is the scene phase, and modeFlags 0 means the scene's transition has ended.
        waitFor("scene " + scene, () -> GameController.phase == 1 && GameController.sceneId == scene && GameController.modeFlags == 0, 15000);
    }

    static void waitForPlay() {
        // Phase 9 is play. sceneFlags bit 1 is set while the pause menu is open, so it must be
        // clear.
        waitFor("play", () -> GameController.phase == 9 && (GameController.sceneFlags & 1) == 0, 20000);
    }

    /** First start: English, sound on, main menu. */
    static void toMainMenu() {
        start(true);
        waitForScene(3);
        press(FIRE);
        waitForScene(17);
        press(SOFT_LEFT);
        waitForScene(4);
    }

    /** From the main menu into play with a new game, skipping the story. */
    static void newGame() {
        press(FIRE);
        // Either the story scene appears or the phase has already left the scenes.
        waitFor("the story", () -> GameController.sceneId == 15 || GameController.phase != 1, 10000);
        waitForPlay();
    }

    /** Opens the pause menu in play. */
    static void pause() {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameController.sceneId == 22 && (GameController.sceneFlags & 1) != 0
                && GameController.modeFlags == 0, 5000);
    }

    /** From play, the pause menu's "save and go to the menu", confirmed. */
    static void saveToMenu() {
        pause();
        press(DOWN, 2);
        press(FIRE);
        waitFor("the question", () -> GameController.sceneId == 26 && GameController.modeFlags == 0, 5000);
        press(FIRE);
        waitForScene(4);
    }

    /** From the main menu, Play then Continue, into the saved game. */
    static void continueGame() {
        press(FIRE);
        waitForScene(10);
        press(FIRE);
        waitForPlay();
    }

    static PlayerSprite hero() {
        return GameController.hero;
    }

    /** The hero's energy, the number on the HUD. */
    static int energy() {
        return Screen.getShort(GameController.gameState, 2);
    }

    static int heroX() {
        // Positions are fixed point with 8 fraction bits, so originX 0x2800 is x 40.
        return hero().originX >> 8;
    }

    static int heroDepth() {
        return hero().originY >> 8;
    }

    /** The first monster of this kind in play, or null. */
    static Monster monster(int kind) {
        for (int i = 1; i <= 16; i++) {
            Monster m = (Monster) GameController.actors[i];
            // Slots 1 to 16 hold the monsters. Bit 8 of renderFlags marks a slot in play.
            if ((m.renderFlags & 8) != 0 && m.layerIndex == 1 && m.templateIndex == kind) {
                return m;
            }
        }
        return null;
    }

    /** Fire: press, and release before the next frame. */
    static void fire() {
        MainCanvas.instance.keyPressed(FIRE);
        sleep(80);
        MainCanvas.instance.keyReleased(FIRE);
    }

    /** Holds right until the condition holds, with fire every second when fighting. */
    static void walkRight(String what, Condition until, boolean fight, long ms) {
        long end = System.currentTimeMillis() + ms;
        sleep(150);
        MainCanvas.instance.keyPressed(RIGHT);
        try {
            for (int i = 0; !until.holds(); i++) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out walking to " + what);
                }
                // Every tenth 100 ms step, about once a second, fires while walking.
                if (fight && i % 10 == 9) {
                    fire();
                    // RIGHT is pressed again after fire so that the walk goes on.
                    MainCanvas.instance.keyPressed(RIGHT);
                }
                sleep(100);
            }
        } finally {
            // RIGHT is released even on a timeout, so no key is left down when the test ends.
            MainCanvas.instance.keyReleased(RIGHT);
        }
    }

    /** Leaves through the main menu's Exit entry and waits for the MIDlet to end. */
    static void exitFromMenu() {
        waitForScene(4);
        press(UP);
        press(FIRE);
        // The wait also needs instance to be null, so the MIDlet is fully gone before a later
        // start.
        waitFor("the end of the MIDlet", () -> MainCanvas.runFinished && MainCanvas.instance == null, 10000);
    }

    /** The texts the next frame draws, a line each, drawn while the canvas's paint waits. */
    static String screenText() {
        final StringBuilder out = new StringBuilder();
        Graphics g = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                out.append(text).append('\n');
            }
        };
        // Locking the canvas keeps this paint from interleaving with the canvas's own paint.
        synchronized (MainCanvas.instance) {
            MainCanvas.stateFlags |= 0x00800000;
            if (MainCanvas.drawLoading(g) == 0) {
                GameController.paintGame(g);
            }
        }
        return out.toString();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // The interrupt is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(ex);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
