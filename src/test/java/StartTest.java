/*
 * Checks that a first start offers the language choice, that the second choice loads French texts,
 * and that the next start skips the choice and keeps that language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone {

    @Test
    public void firstStartAsksForTheLanguageAndTheNextStartKeepsIt() {
        start(true);
        waitForScene(2);
        waitForScene(3);
        press(DOWN);
        press(FIRE);
        waitForScene(17);
        assertEquals(6, GameController.languageSetting);
        assertTrue(new String(MainCanvas.textChars).startsWith("Pause|Appuyez"));
        press(SOFT_LEFT);
        waitForScene(4);
        assertTrue(ResourceManager.isSoundEnabled());
        exitFromMenu();

        start(false);
        boolean sawLanguages = false;
        // Polls every 10 ms so a brief visit to the language scene 3 is not missed on the way to
        // scene 17; there is no timeout here.
        while (GameController.sceneId != 17) {
            sawLanguages |= GameController.sceneId == 3;
            sleep(10);
        }
        assertFalse(sawLanguages);
        assertEquals(1, Screen.language);
    }
}
