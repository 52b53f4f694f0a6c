/*
 * Jumps the ramp in level 29 onto the monster of kind 4 and checks that the ride ends either by
 * its own timer or by a fire press that hurts the mount.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RideTest extends Phone {

    /** Walks through level 29 and over the ramp onto the rideable monster. */
    private static Monster rampToRide() {
        toMainMenu();
        newGame();
        boolean[] airborne = {false};
        walkRight("a ride", () -> {
            // Records whether the hero was ever in state 10 with attackMode 2 and a negative subY,
            // the jump off the ramp, before reaching state 7, the ride.
            airborne[0] |= hero().state == 10 && hero().attackMode == 2 && hero().subY < 0;
            return hero().state == 7;
        }, false, 30000);
        assertTrue(airborne[0]);
        return monster(4);
    }

    @Test
    public void theHeroLandsOnAMonsterFromTheRampAndTheRideEndsByItself() {
        rampToRide();
        // the ride timer runs out without any key
        waitFor("the end of the ride", () -> hero().state != 7, 20000);
        // The mount is still in play after the ride ends.
        assertTrue(monster(4) != null);
    }

    @Test
    public void fireEndsTheRideAndKnocksTheMountAway() {
        Monster mount = rampToRide();
        int health = mount.health;
        fire();
        waitFor("the end of the ride", () -> hero().state != 7, 2000);
        assertTrue(mount.health < health);
    }
}
