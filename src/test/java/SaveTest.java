/*
 * Checks that settings and a saved game outlive destroyApp and a restart, and that a save with one
 * changed byte is refused, giving default settings and a new game.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends Phone {

    @Test
    public void settingsAndTheSavedGameOutliveDestroyApp() {
        toMainMenu();
        newGame();
        walkRight("the gem", () -> energy() == 10, false, 5000);
        saveToMenu();
        press(DOWN);
        press(FIRE);
        waitForScene(6);
        // Sound is turned off, then the language is switched, so after the restart the test
        // expects language 1 and bit 4 of settingsFlags clear.
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        waitForScene(6);
        MainCanvas.mainApp.destroyApp(true);

        start(false);
        waitForScene(17);
        assertEquals(1, Screen.language);
        assertEquals(0, GameController.settingsFlags & 4);
        press(FIRE);
        waitForScene(4);
        continueGame();
        assertEquals(10, energy());
    }

    @Test
    public void aDamagedSaveGivesTheDefaultSettingsAndNoGame() throws Exception {
        toMainMenu();
        newGame();
        saveToMenu();
        exitFromMenu();
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] save = store.getRecord(1);
        // One byte of record 1 in the "save" store is raised, so the stored data no longer matches
        // its check on the next start.
        save[13 + 2]++;
        store.setRecord(1, save, 0, save.length);
        store.closeRecordStore();

        start(false);
        waitForScene(2);
        assertEquals(5, GameController.settingsFlags);
        assertEquals(5, GameController.languageSetting);
        waitForScene(3);
        press(FIRE);
        waitForScene(17);
        press(SOFT_LEFT);
        waitForScene(4);
        press(FIRE);
        // With no valid save, Play leads to scene 14 or 15 rather than to the Continue scene 10.
        waitFor("a new game", () -> GameController.sceneId == 14 || GameController.sceneId == 15, 5000);
    }
}
