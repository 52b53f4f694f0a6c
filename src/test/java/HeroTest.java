/*
 * Drives a fresh game through the real MIDlet and checks the hero's walking, collisions, sinking,
 * fighting and pickups by reading the game's static fields between key presses. Each test starts
 * from deleted saves through toMainMenu and newGame, so the positions and energy checked are those
 * at the start of level 29.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest extends Phone {

    @Test
    public void theHeroWalksIsStoppedByWallsAndEdgesAndPicksUpAGem() {
        toMainMenu();
        newGame();
        assertEquals(29, GameController.readLevel(26));
        assertEquals(9, energy());
        assertTrue(screenText().endsWith("9\n"));
        // The left edge stops the hero at x 8, which heroX gets by shifting the fixed-point
        // originX right by 8.
        hold(LEFT, 1000);
        assertEquals(8, heroX());
        walkRight("the gem", () -> heroX() > 130, false, 5000);
        assertEquals(10, energy());
        String hud = screenText();
        assertTrue(hud, hud.endsWith("10\n"));
        // At the wall, holding up leaves the hero at depth 16 or more; past the wall, the same
        // hold brings it up to depth 4.
        walkRight("the wall", () -> heroX() >= 152, false, 5000);
        hold(UP, 800);
        assertTrue(heroDepth() >= 16);
        walkRight("past the wall", () -> heroX() >= 216, false, 5000);
        hold(UP, 800);
        assertEquals(4, heroDepth());
    }

    @Test
    public void aPitSinksTheHeroAndTheLevelStartsAgain() {
        toMainMenu();
        newGame();
        // Down held at x 54 gives the sinking state 4, then state 5, then a restart of the same
        // level with x 40, depth 24 and energy 9 again.
        walkRight("the pit", () -> heroX() >= 54, false, 3000);
        MainCanvas.instance.keyPressed(DOWN);
        waitFor("the hero sinking", () -> hero().state == 4, 3000);
        MainCanvas.instance.keyReleased(DOWN);
        waitFor("the hero dying", () -> hero().state == 5, 5000);
        // Either phase 8 or phase 2 counts as the restart having begun, and waitForPlay then waits
        // for play to return.
        waitFor("the restart", () -> GameController.phase == 8 || GameController.phase == 2, 10000);
        waitForPlay();
        assertEquals(29, GameController.readLevel(26));
        assertEquals(40, heroX());
        assertEquals(24, heroDepth());
        assertEquals(9, energy());
    }

    @Test
    public void aSolidMonsterStopsTheHeroWhoCanStillWalkAway() {
        toMainMenu();
        // the brute's kind stands still and is solid
        GameController.monsterKinds[16 + 4] = 0;
        // The tables are patched after toMainMenu and before newGame, so the level that newGame
        // spawns uses the changed entries.
        GameController.monsterStats[3 + 2] = 0;
        GameController.monsterKinds[16 + 8] |= 1;
        newGame();
        walkRight("the brute", () -> monster(1) != null, false, 5000);
        Monster brute = monster(1);
        hold(RIGHT, 2000);
        // Two seconds of pushing right must not bring the hero's box into the brute's, yet a
        // second of walking left still moves it more than 32 pixels.
        assertTrue(hero().originX + hero().vertices[2] < brute.originX + brute.vertices[0]);
        int x = heroX();
        hold(LEFT, 1000);
        assertTrue(heroX() < x - 32);
    }

    @Test
    public void monstersChaseHitShootAndTheHeroKnocksThemDownAndKillsThem() {
        toMainMenu();
        newGame();
        walkRight("the gem", () -> heroX() > 150, false, 5000);
        assertEquals(10, energy());
        // the brute comes out, chases the hero and hits it
        waitFor("the brute's hit", () -> energy() < 10, 30000);
        assertTrue("the hit pushes the hero back from the brute", hero().velocityX < 0);
        Monster brute = monster(1);
        boolean knockedDown = false;
        long end = System.currentTimeMillis() + 30000;
        // Fires every 300 ms while the brute is still active, of kind 1 and not in state 9, and
        // notes whether it ever reached state 7 or 8; it fails after 30 seconds.
        while (brute.templateIndex == 1 && (brute.renderFlags & 8) != 0 && brute.state != 9) {
            assertTrue("the brute still stands", System.currentTimeMillis() < end);
            knockedDown |= brute.state == 7 || brute.state == 8;
            fire();
            sleep(300);
        }
        assertTrue(brute.health < 10);
        assertTrue(knockedDown);
        // a dead monster leaves a gem where it fell
        waitFor("the drop", () -> {
            for (int i = 1; i <= 16; i++) {
                Monster m = (Monster) GameController.actors[i];
                // A drop is an active actor on layer 2, while monster() only looks at layer 1.
                if ((m.renderFlags & 8) != 0 && m.layerIndex == 2) {
                    return true;
                }
            }
            return false;
        }, 5000);
        // the shooter, once in view, fires a ball that chases the hero
        walkRight("a ball", () -> monster(3) != null, false, 30000);
    }
}
