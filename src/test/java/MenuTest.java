/*
 * Walks the main menu from a fresh start: the cursor wraps at both ends, each row opens its scene
 * and leads back, and the options change sound and language at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends Phone {

    /** Opens the main menu row and returns the scene it leads to. */
    private static int open(int row, int scene) {
        // Moves down from wherever the cursor is, so callers must arrive with it on the top row.
        press(DOWN, row);
        press(FIRE);
        waitForScene(scene);
        return GameController.sceneId;
    }

    @Test
    public void theMenuWrapsAndEachEntryOpensItsScene() {
        toMainMenu();
        // Up from the top wraps to the last row, 6, and down wraps back to 0.
        press(UP);
        assertEquals(6, GameController.sceneParams[10]);
        press(DOWN);
        assertEquals(0, GameController.sceneParams[10]);

        open(1, 6);
        press(SOFT_LEFT);
        waitForScene(4);

        open(2, 11);
        String help = screenText();
        assertTrue(help, help.startsWith("Help\nMove with the arrow keys"));
        // Down in help turns to the next page, so the first page's text is gone.
        press(DOWN);
        assertEquals(1, GameController.sceneParams[10]);
        assertTrue(screenText().indexOf("Move with") < 0);
        press(SOFT_LEFT);
        waitForScene(4);

        open(3, 12);
        assertTrue(screenText().contains("CREDITS"));
        // the credits scroll up by themselves and go back to the menu at their end
        waitFor("the end of the credits", () -> GameController.sceneId == 4, 40000);
        waitForScene(4);

        open(4, 8);
        assertEquals("About\nGame\nVersion 1.0.0\nGame Developers\n", screenText());
        press(SOFT_LEFT);
        waitForScene(4);

        open(5, 7);
        assertEquals("Best score\nBest: 0\n", screenText());
    }

    @Test
    public void optionsChangeSoundAndLanguageAtOnce() {
        toMainMenu();
        assertEquals(1, GameController.musicId);
        open(1, 6);
        assertEquals("Options\nSound: \nOn\nLanguage: \nEnglish\n", screenText());
        // Right on the sound row turns sound off at once; left on the language row switches to
        // French and redraws scene 6 with the cursor still on row 1.
        press(RIGHT);
        assertTrue(!ResourceManager.isSoundEnabled());
        press(DOWN);
        press(LEFT);
        waitForScene(6);
        assertEquals(6, GameController.languageSetting);
        assertEquals(1, GameController.sceneParams[10]);
        assertEquals("Options\nSon : \nNon\nLangue : \nFrançais\n", screenText());
        press(SOFT_LEFT);
        waitForScene(4);
        // The menu shown afterwards is in French too.
        assertTrue(screenText().startsWith("Menu\nJouer\n"));
    }
}
