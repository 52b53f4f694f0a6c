/*
 * Walks right, firing, from a new game to the best score scene, and checks that each of levels 29
 * to 36 was played, that the last energy in play became the stored best score, and that the save
 * no longer offers a continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends Phone {

    @Test
    public void theRightEdgeLeadsThroughAllLevelsToTheBestScore() {
        toMainMenu();
        newGame();
        // Indexed by the level number itself, so 37 entries cover levels up to 36; energy is a
        // one-element array so the lambda can write to it.
        int[] levels = new int[37];
        int[] energy = {0};
        walkRight("the end of the game", () -> {
            if (GameController.phase == 9 && GameController.hero != null) {
                levels[GameController.readLevel(26)]++;
                energy[0] = energy();
            }
            return GameController.phase == 1 && GameController.sceneId == 7;
        }, true, 150000);
        for (int level = 29; level <= 36; level++) {
            assertTrue("level " + level, levels[level] > 0);
        }
        waitForScene(7);
        assertEquals(energy[0], Screen.getInt(GameController.saveData, 9));
        assertEquals("Best score\nBest: " + energy[0] + "\n", screenText());
        // the finished game is no longer one to continue
        assertEquals(0, GameController.readSaveField(0, 0, 8) & 1);
    }
}
