import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksForTheLanguageAndTheNextStartKeepsIt() {
        Phone.start(true);
        Phone.waitForScene(2);
        Phone.waitForScene(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(17);
        assertEquals(6, GameController.settingLevel);
        assertTrue(new String(MainCanvas.textChars).startsWith("Pause|Appuyez"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScene(4);
        assertTrue(ResourceManager.isSoundEnabled());
        Phone.exitFromMenu();

        Phone.start(false);
        boolean sawLanguages = false;
        while (GameController.sceneId != 17) {
            sawLanguages |= GameController.sceneId == 3;
            Phone.sleep(10);
        }
        assertFalse(sawLanguages);
        assertEquals(1, Screen.levelSetting);
    }
}
