/*
 * Checks the suspended state, bit 0x200000 of MainCanvas.stateFlags, which pauseApp or a stalled
 * refresh thread sets and which shows a message until a key clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuspendTest extends Phone {

    @Test
    public void aSuspendedGameShowsTheMessageAndAKeyResumesIntoThePauseMenu() {
        toMainMenu();
        newGame();
        MainCanvas.mainApp.pauseApp();
        assertTrue((MainCanvas.stateFlags & 0x200000) != 0);
        assertEquals("Paused\nPress a key\n", screenText());
        // startApp alone does not resume: half a second later play is still in phase 9 with the
        // message drawn, and only a key leads on to the pause menu.
        MainCanvas.mainApp.startApp();
        sleep(500);
        assertEquals(9, GameController.phase);
        assertEquals("Paused\nPress a key\n", screenText());
        press(FIRE);
        waitFor("the pause menu", () -> GameController.sceneId == 22 && (GameController.sceneFlags & 1) != 0, 5000);
        assertEquals(0, MainCanvas.stateFlags & 0x200000);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aStallOfTheRefreshThreadSuspendsTheGame() {
        toMainMenu();
        Thread refresher = null;
        // The refresh thread is the one with a RefreshTimer frame on its stack; it is frozen for
        // two seconds with the deprecated suspend.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("RefreshTimer")) {
                    refresher = thread;
                }
            }
        }
        refresher.suspend();
        sleep(2000);
        refresher.resume();
        waitFor("the suspended screen", () -> (MainCanvas.stateFlags & 0x200000) != 0, 2000);
        press(FIRE);
        waitFor("the game again", () -> (MainCanvas.stateFlags & 0x200000) == 0, 2000);
        // Suspended from the main menu, the key leads back to scene 4 itself.
        assertEquals(4, GameController.sceneId);
    }
}
