/*
 * Tests the bit reader and writer, the save header check, the level encoding, the spawn table and
 * the number parser directly on static fields, with no MIDlet running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the save and the data files, without the phone. */
public class RulesTest {

    @Test
    public void bitsAreReadAndWrittenMostSignificantFirstOverTheOldOnes() {
        byte[] buffer = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        ResourceManager.setBitBuffer(buffer);
        ResourceManager.bitPosition = 4;
        // Writing 12 bits from bit 4 replaces the low half of byte 0 and all of byte 1, most
        // significant bit first, so 0xFF becomes 0xF0, then 0xA5 follows and byte 2 is untouched.
        ResourceManager.writeBits(0x0A5, 12);
        assertArrayEquals(new byte[] {(byte) 0xF0, (byte) 0xA5, (byte) 0xFF}, buffer);
        // setBitBuffer starts again at bit 0, so the first 12 bits read 0xF0A and the next 12 read
        // 0x5FF.
        ResourceManager.setBitBuffer(buffer);
        assertEquals(0xF0A, ResourceManager.readBits(12));
        assertEquals(0x5FF, ResourceManager.readBits(12));
    }

    @Test
    public void aSaveIsValidUntilAByteItCoversChanges() {
        GameController.gameStateSize = 131;
        GameController.saveSize = 131;
        GameController.saveData = new byte[144];
        GameController.settingsFlags = 2;
        GameController.languageSetting = 6;
        GameController.saveData[20] = -100;
        // isValidSave checks the written header and restores settingsFlags and languageSetting
        // from it; changing byte 143, the last one of the 144-byte save, or byte 1 makes it fail.
        GameController.writeSaveHeader();
        GameController.settingsFlags = 0;
        assertTrue(GameController.isValidSave());
        assertEquals(2, GameController.settingsFlags);
        assertEquals(6, GameController.languageSetting);
        GameController.saveData[143]++;
        assertFalse(GameController.isValidSave());
        GameController.saveData[143]--;
        GameController.saveData[1] = 12;
        assertFalse(GameController.isValidSave());
    }

    @Test
    public void levelsAreStoredLessTwentyNineAndNoneReadsAsTwentyEight() {
        GameController.gameState = new byte[131];
        // Level 36 is stored as 36 - 29 = 7, and a stored -1 reads back as 28.
        GameController.writeLevel(26, 36);
        assertEquals(7, GameController.gameState[26]);
        assertEquals(36, GameController.readLevel(26));
        GameController.writeLevel(27, -1);
        assertEquals(28, GameController.readLevel(27));
    }

    @Test
    public void anItemObjectWithBitTwelveTakesNoSpawnSlot() {
        GameController.actors = new AnimatedSprite[17];
        GameController.gameState = new byte[131];
        GameController.saveBuffer = new byte[8];
        GameController.spriteBanks = new short[] {102, -1};
        GameController.itemKinds = new short[] {0, 37, 4, -1, 0};
        // Two objects of five shorts each: 0xD000 has bit 12 set and 0xC000 does not, so only the
        // second one gets a slot, at x 24.
        Screen.objects = new short[] {(short) 0xD000, 0, 0, 16, 16, (short) 0xC000, 16, 0, 32, 16};
        Screen.objectCount = 2;
        GameController.allocateActorTables();
        GameController.buildSpawnTable(3);
        assertEquals(1, GameController.slotFlags.length);
        assertEquals(24, GameController.slotX[0]);
    }

    @Test
    public void dataNumbersAreDecimalOrHexWithComments() {
        // Commas and whitespace separate values, 0x marks hex, and # drops the rest of its line,
        // so 9 and 10 are skipped.
        assertArrayEquals(new int[] {1, -2, 31, 3}, ResourceManager.parseNumbers("1 -2, 0x1F # 9 10\n3\n"));
    }
}
