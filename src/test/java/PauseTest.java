/*
 * Checks the pause menu opened in play: it stops music and freezes monsters, its options change
 * sound, and saving or quitting leads back to the menu with the expected energy when the game is
 * continued.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends Phone {

    @Test
    public void thePauseMenuFreezesThePlayAndContinueResumesIt() {
        toMainMenu();
        newGame();
        walkRight("the brute", () -> monster(1) != null, false, 10000);
        pause();
        // While paused the brute must not move for a second, and bit 2 of its renderFlags is set.
        assertEquals(-1, GameController.musicId);
        assertEquals("Paused\nContinue\nOptions\nMain menu\nQuit\n", screenText());
        Monster brute = monster(1);
        int x = brute.originX;
        sleep(1000);
        assertEquals(x, brute.originX);
        assertTrue((brute.renderFlags & 2) != 0);
        press(FIRE);
        waitForPlay();
        waitFor("the brute moving", () -> brute.originX != x, 5000);
    }

    @Test
    public void theOptionsInPlayChangeTheSound() {
        toMainMenu();
        newGame();
        pause();
        press(DOWN);
        press(FIRE);
        // From play, options are scene 24 and hold only the sound row, unlike the main menu's
        // scene 6.
        waitFor("the options", () -> GameController.sceneId == 24 && GameController.modeFlags == 0, 5000);
        assertEquals("Options\nSound: \nOn\n", screenText());
        press(RIGHT);
        assertFalse(ResourceManager.isSoundEnabled());
        press(SOFT_LEFT);
        waitFor("the pause menu", () -> GameController.sceneId == 22, 5000);
    }

    @Test
    public void savingReturnsToTheMenuAndContinueResumesTheGame() {
        toMainMenu();
        newGame();
        walkRight("the gem", () -> energy() == 10, false, 5000);
        saveToMenu();
        continueGame();
        assertEquals(29, GameController.readLevel(26));
        assertEquals(10, energy());
    }

    @Test
    public void quittingWithoutSavingShowsTheScoreAndKeepsTheLastSave() {
        toMainMenu();
        newGame();
        walkRight("the gem", () -> energy() == 10, false, 5000);
        pause();
        // Row 3 is Quit, after Continue, Options and Main menu; its question is scene 25, not the
        // save question 26.
        press(DOWN, 3);
        press(FIRE);
        waitFor("the question", () -> GameController.sceneId == 25 && GameController.modeFlags == 0, 5000);
        press(FIRE);
        waitForScene(18);
        // The score screen shows the energy at the moment of quitting.
        assertEquals("Score: 10\n", screenText());
        press(FIRE);
        waitForScene(4);
        continueGame();
        // Energy 9 is the start value, so the gem picked up before quitting was not kept.
        assertEquals(9, energy());
    }
}
