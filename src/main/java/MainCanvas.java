/*
 * Runs the game on a full-screen canvas. initGame sets up the screen, resources, language strings
 * and game state, then starts this canvas as the game thread. run() loops at about 16 frames a
 * second. Each pass feeds queued key presses and releases to Screen, ticks GameController and
 * forces a synchronous repaint. Bits in stateFlags, shared with the key handlers and paint, decide
 * when a frame is held, skipped or shuts down. Key events from the platform thread go into three
 * queues that only the game thread empties, and stopGame or bit 0x100 ends the loop before
 * shutdownGame saves and releases everything.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {

    static MainApp mainApp;
    static MainCanvas instance = null;
    static Display display = null;
    /**
     * Set by run() just before it calls notifyDestroyed. stopGame polls this flag to know the loop
     * has left.
     */
    static volatile boolean runFinished = false;
    /**
     * Set by hideNotify and shutdownGame and cleared by showNotify. While it is set, run() only
     * drains presses and sleeps 5 ms, and drawFrame draws nothing.
     */
    static volatile boolean paused = false;
    static volatile boolean running = false;
    /**
     * References to Screen's string tables taken in loadLanguage. drawLoading swaps them in for
     * one draw even after Screen has loaded other strings.
     */
    static char[] textChars;
    static int[] textOffsets;
    static int mode;
    /**
     * Bits used here: 1 frame in progress, 8 shutting down (keys ignored), 0x100 leave the loop,
     * 0x20000 force update, 0x100000 cleared by tick, 0x200000 hold after hiding, 0x400000 set on
     * resume and cleared after a game paint.
     */
    static int stateFlags;
    /**
     * Key codes already passed through translateKey. The platform thread appends to them and the
     * game thread removes from the front.
     */
    static Vector pressQueue = new Vector();
    static Vector releaseQueue = new Vector();
    /**
     * A press of the same key within 500 ms of the last queued one lands here instead of in
     * pressQueue. The next release of that key is then dropped rather than queued.
     */
    static Vector repeatQueue = new Vector();
    static long lastKeyTime = System.currentTimeMillis();
    boolean skipFrame;
    boolean ready;
    boolean forceUpdate;
    long frameTime;
    long state;
    long frameStart = 0L;
    /**
     * Set only by run() before it calls repaint, so paint ignores repaints the platform asks for
     * on its own.
     */
    private volatile boolean repaintRequested = false;
    Command softKeyLeft = null;
    String leftLabel = " ";
    Command softKeyRight = null;
    String rightLabel = " ";

    public MainCanvas(MainApp midlet) {
        mainApp = midlet;
        MainCanvas.stateFlags = 0;
        this.createCommands();
    }

    /**
     * Width is at least 128 and height at least 127, so a 120x120 display is handled as 128x127.
     * The screen size must be set before ResourceManager.init, which takes it. running must be
     * true before the thread starts, or run() would leave its loop at once.
     */
    static final void initGame() {
        Screen.screenWidth = Math.max(128, instance.getWidth());
        Screen.screenHeight = Math.max(127, instance.getHeight());
        Screen.setScreenSize(Screen.screenWidth, Screen.screenHeight, true);
        ResourceManager.init(mainApp, Screen.screenWidth, Screen.screenHeight, 12, 12, 1);
        ResourceManager.loadImages(0, Screen.screenWidth, 48, 12, 12);
        GameController.initPlayerState();
        Screen.setLayer(1);
        Screen.setPalette(0, 13, 144);
        MainCanvas.loadLanguage();
        GameController.startGame();
        MainCanvas.running = true;
        new Thread(instance).start();
    }

    static final void shutdownGame() {
        // Bit 8 makes keyPressed and keyReleased return at once from here on. The next mask clears
        // both the hold bit 0x200000 and the resume bit 0x400000.
        MainCanvas.stateFlags |= 8;
        MainCanvas.stateFlags &= -6291457;
        GameController.resetMusic();
        GameController.writeSaveHeader();
        GameController.endGame();
        MainCanvas.unloadLanguage();
        ResourceManager.release();
        MainCanvas.paused = true;
        instance = null;
        display = null;
    }

    static final void stopGame() {
        // run() reads running at the top of each pass, so the current frame finishes before the
        // loop ends. Checking every 500 ms means stopGame can return up to half a second after the
        // thread is done.
        MainCanvas.running = false;
        // wait for the game thread to leave its loop
        while (!runFinished) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {}
        }
        MainCanvas.shutdownGame();
    }

    public final void run() {
        // Presses are applied before the pause check, so a key stays applied even while the game
        // is paused.
        runFinished = false;
        while (MainCanvas.running) {
            
            while (!pressQueue.isEmpty()) {
                Screen.applyKey(((Integer)pressQueue.firstElement()).intValue(), true);
                pressQueue.removeElementAt(0);
            }
            if (MainCanvas.paused) {
                try {
                    Thread.sleep(5L);
                    continue;
                } catch (Exception ex) {
                    continue;
                }
            }
            // Bit 1 marks a frame in progress. drawFrame clears it after painting, or the skip
            // branch below clears it when there is no paint.
            stateFlags |= 1;
            if ((stateFlags & 0x100) == 0) {
                frameStart = System.currentTimeMillis();
                this.ready = false;
                this.forceUpdate = (stateFlags & 0x20000) != 0;
                if (this.ready && this.forceUpdate || !this.ready) {
                    Screen.frameCount++;
                    // pollState returns 0 for a normal frame, 1 while the game is held after
                    // hideNotify (only a repaint, no game tick), and 2 when the hold ends.
                    this.state = MainCanvas.pollState();
                    if (this.state != 1L) {
                        this.skipFrame = GameController.tickGame();
                        if (this.state == 2L) {
                            // Ending the hold clears 0x200000, so the next pollState returns 0 and
                            // drawLoading stops covering the screen.
                            stateFlags &= -2097153;
                        }
                        if (!this.skipFrame) {
                            this.tick();
                            repaintRequested = true;
                            instance.repaint();
                            // serviceRepaints blocks until paint has run, so drawing never
                            // overlaps the next tick.
                            instance.serviceRepaints();
                        } else {
                            this.tick();
                            stateFlags &= -2;
                        }
                    } else {
                        repaintRequested = true;
                        instance.repaint();
                        instance.serviceRepaints();
                    }
                }
                // Releases are applied after the frame's tick, so a press and its release queued
                // in the same interval are both seen by one frame.
                while (!releaseQueue.isEmpty()) {
                    Screen.applyKey(((Integer)releaseQueue.firstElement()).intValue(), false);
                    releaseQueue.removeElementAt(0);
                }
                this.frameTime = System.currentTimeMillis() - frameStart;
                // aim for roughly 16 frames per second
                try {
                    // For example, a 20 ms frame sleeps 42 ms, giving about 62 ms per frame. A
                    // frame taking 62 ms or more still sleeps 15 ms.
                    if (this.frameTime < 62L) {
                        Thread.yield();
                        Thread.sleep(62L - this.frameTime);
                        continue;
                    }
                    Thread.yield();
                    Thread.sleep(15L);
                    continue;
                } catch (InterruptedException ex) {
                    continue;
                }
            }
            // Reached only when bit 0x100 is set. The game shuts itself down here instead of
            // through stopGame.
            MainCanvas.running = false;
            MainCanvas.shutdownGame();
            break;
        }
        try {
            Thread.sleep(10L);
        } catch (Exception ex) {}
        runFinished = true;
        mainApp.notifyDestroyed();
    }

    private void tick() {
        GameController.playPendingMusic();
        // Clears bit 0x100000 after pending music has been started.
        stateFlags &= -1048577;
    }

    public final synchronized void paint(Graphics g) {
        if (!repaintRequested) return;
        repaintRequested = false;
        drawFrame(g);
    }

    private void drawFrame(Graphics g) {
        // The clip is reset to the whole screen each frame because GameController may narrow it
        // while drawing.
        if (!paused) {
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            // While the hold bit is set, drawLoading covers the screen and returns 1, so the game
            // is not painted and 0x400000 stays set.
            if (drawLoading(g) == 0) {
                GameController.paintGame(g);
                stateFlags &= -4194305;
            }
            stateFlags &= -2;
        }
    }

    public final void createCommands() {
        this.softKeyLeft = new Command(this.leftLabel, Command.BACK, 0);
        this.softKeyRight = new Command(this.rightLabel, Command.OK, 0);
        this.addCommand(this.softKeyLeft);
        this.addCommand(this.softKeyRight);
        this.setCommandListener(this);
    }

    /**
     * Each soft key is turned into a raw key code and goes through keyPressed, including its
     * translateKey and repeat handling.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.equals(this.softKeyLeft)) {
            this.keyPressed(-21);
        } else if (c.equals(this.softKeyRight)) {
            this.keyPressed(-22);
        }
    }

    public final int getGameAction(int keyCode) {
        int action;
        // The platform mapping wins. The keypad digits 2, 4, 6, 8 and 5 are used only when the
        // platform reports no action.
        if ((action = super.getGameAction(keyCode)) == 0) {
            switch (keyCode) {
                case Canvas.KEY_NUM2: {
                    action = Canvas.UP;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    action = Canvas.LEFT;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    action = Canvas.RIGHT;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    action = Canvas.DOWN;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    action = Canvas.FIRE;
                }
            }
        }
        return action;
    }

    public final void keyPressed(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        int key = ResourceManager.translateKey(instance, keyCode);
        // The key is applied to Screen at once on the event thread, and is also queued so run()
        // applies it again at the start of the next pass.
        Screen.applyKey(key, true);
        synchronized (MainCanvas.pressQueue) {
            // A press within 500 ms of the last queued key is dropped when the queue has already
            // been drained. This check also keeps lastElement below from running on an empty
            // queue.
            if (System.currentTimeMillis() - 500L <= lastKeyTime && MainCanvas.pressQueue.isEmpty()) {
                return;
            }
            // A repeat of the key still waiting in the queue is recorded so its coming release can
            // be dropped.
            if (System.currentTimeMillis() - 500L <= lastKeyTime && MainCanvas.pressQueue.lastElement().equals(new Integer(key))) {
                MainCanvas.repeatQueue.addElement(new Integer(key));
                return;
            }
        }
        MainCanvas.pressQueue.addElement(new Integer(key));
        MainCanvas.lastKeyTime = System.currentTimeMillis();
        // these keys are released automatically after a short delay
        if (key == Canvas.FIRE) {
            try {
                new Thread(){
                    public final void run() {
                        try {
                            Thread.sleep(300L);
                            MainCanvas.releaseQueue.addElement(new Integer(Canvas.FIRE));
                        } catch (Exception ex) {}
                    }
                }.start();
            } catch (Exception ex) {}
        } else if (key == Canvas.KEY_NUM5) {
            try {
                new Thread(){
                    public final void run() {
                        try {
                            Thread.sleep(300L);
                            MainCanvas.releaseQueue.addElement(new Integer(Canvas.KEY_NUM5));
                        } catch (Exception ex) {
                        }
                    }
                }.start();
            } catch (Exception ex) {}
        }
    }

    public final void keyReleased(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        int key = ResourceManager.translateKey(instance, keyCode);
        // Each repeat entry absorbs one release. Vector.removeElement removes only the first equal
        // Integer.
        if (MainCanvas.repeatQueue.contains(new Integer(key))) {
            MainCanvas.repeatQueue.removeElement(new Integer(key));
        } else {
            MainCanvas.releaseQueue.addElement(new Integer(key));
        }
        Screen.applyKey(key, false);
    }

    protected final void showNotify() {
        paused = false;
    }

    protected final void hideNotify() {
        // Setting 0x200000 holds the game: run() stops ticking and drawLoading covers the screen
        // until pollState sees a pending event.
        paused = true;
        stateFlags |= 2097152;
        if (!runFinished) {
            GameController.resetMusic();
        }
    }

    static final void requestMusicRestart(boolean restart) {
        if (ResourceManager.isLocked()) {
            return;
        }
        // Both branches set the same bit, so mode does not change the result. A false restart
        // leaves the flags unchanged.
        if (mode < 21 && restart) {
            stateFlags |= 262144;
            return;
        }
        if (restart) {
            stateFlags |= 262144;
        }
    }

    static final void loadLanguage() {
        // For example, a languageSetting of 6 selects language 1.
        Screen.language = GameController.languageSetting - 5;
        Screen.loadStrings(53);
        MainCanvas.textChars = Screen.stringChars;
        MainCanvas.textOffsets = Screen.stringOffsets;
    }

    static final void unloadLanguage() {
        MainCanvas.textChars = null;
        MainCanvas.textOffsets = null;
    }

    static final int pollState() {
        if ((stateFlags & 2097152) != 0) {
            // Screen.pending is consumed only while the hold is on. The hold ends only if it came
            // with a nonzero count or kind, otherwise the game keeps waiting.
            if (Screen.pending) {
                Screen.pending = false;
                if (Screen.pendingCount != 0 || Screen.pendingKind != 0) {
                    stateFlags |= 4194304;
                    Screen.resetPending();
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }

    static final int drawLoading(Graphics g) {
        if ((stateFlags & 2097152) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            char[] savedChars = Screen.stringChars;
            int[] savedOffsets = Screen.stringOffsets;
            Screen.setStrings(MainCanvas.textChars, MainCanvas.textOffsets);
            // The y value is (screenHeight - 2 * lineHeight(0)) / 2, because subtraction binds
            // before the shift. For example, a height of 160 with a line height of 12 gives 68.
            Screen.drawString(g, 0, Screen.screenWidth >> 1, Screen.screenHeight - 2 * Screen.lineHeight(0) >> 1, 11, 0x1000000 | Screen.screenWidth, 0, 0);
            // The saved tables are restored so the string set Screen had loaded is not replaced.
            Screen.setStrings(savedChars, savedOffsets);
            return 1;
        }
        return 0;
    }
}
