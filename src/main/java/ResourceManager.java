import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Resources of the jar (images, numbered data files, music), the record store that keeps the
 * save, the bit buffer the save and the level record are read through, and key translation.
 */
final class ResourceManager {

    static int bitPosition;
    static boolean loopMusic;
    static int nextId;
    static Random random = new Random();
    private static MIDlet midlet;
    private static Player player;
    private static byte[] bitBuffer;
    // The one record store of the game; its first record holds the whole save.
    private static final String SAVE_STORE = "save";

    /**
     * Only the MIDlet is kept. loadImage, readText and the vibration in update need it to reach
     * the jar and the display.
     */
    static final void init(MIDlet app, int width, int height, int tileWidth, int tileHeight, int layer) {
        midlet = app;
    }

    /** Builds the overlay tile layer that Screen.drawLayer draws over the sprites. */
    static final void loadImages(int layer, int width, int height, int tileWidth, int tileHeight) {
        // The grid is the screen size in whole tiles. For example, 240 by 320 with 16-pixel tiles
        // gives 15 by 20. The owner stays null, and drawTiles draws nothing until one is set.
        TileMap map = new TileMap(width / tileWidth, height / tileHeight, null, tileWidth, tileHeight);
        for (int i = 0; i < map.tiles.length; i++) {
            // -1 marks an empty cell, and drawTiles skips tiles below 0.
            map.tiles[i] = -1;
        }
        Screen.layers[layer] = map;
    }

    static final void release() {
        stopMusic();
        bitBuffer = null;
    }

    /**
     * Soft keys become -21 and -22, other keys the canvas's game action where there is one, else
     * the key code. Applied to its own result it gives the same result.
     */
    static final int translateKey(Canvas canvas, int keyCode) {
        // -21 and -22 map to themselves, so translating a key twice gives the same result.
        if (keyCode == -6 || keyCode == -21) {
            return -21;
        }
        if (keyCode == -7 || keyCode == -22) {
            return -22;
        }
        // Game action values are returned before getGameAction, so an already translated key is
        // not read again as a raw key code.
        if (keyCode >= Canvas.UP && keyCode <= Canvas.GAME_D) {
            return keyCode;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // and returns 0 when the key has no action. In both cases the raw code is kept.
            int action = canvas.getGameAction(keyCode);
            if (action != 0) {
                return action;
            }
        } catch (IllegalArgumentException ex) {
        }
        return keyCode;
    }

    static final boolean isLocked() {
        return !isSoundEnabled();
    }

    /** Starts the track at path, replacing the one playing; nothing while sound is off. */
    static final synchronized void playMusic(MIDlet app, String path) {
        if (!isSoundEnabled()) {
            return;
        }
        stopMusic();
        try {
            // When the resource is missing, no player is made and the music stays stopped.
            InputStream in = app.getClass().getResourceAsStream(path);
            if (in != null) {
                player = Manager.createPlayer(in, "audio/midi");
                // A loop count of -1 repeats the track until it is stopped.
                player.setLoopCount(loopMusic ? -1 : 1);
                player.start();
            }
        } catch (Exception ex) {
            // A phone without a sound device goes on silently.
            player = null;
        }
    }

    static final synchronized void stopMusic() {
        if (player != null) {
            try {
                // Exceptions from close are ignored, so the player is still cleared and the next
                // track can start.
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }

    // The switch is bit 2 of the settings, so it is saved with them.
    static final boolean isSoundEnabled() {
        // Mask 4 is bit 2 of settingsFlags.
        return (GameController.settingsFlags & 4) != 0;
    }

    /** Returns the previous setting, so false asks the caller to restart the music. */
    static final boolean setSoundEnabled(boolean on) {
        boolean was = isSoundEnabled();
        if (on) {
            GameController.settingsFlags |= 4;
        } else {
            GameController.settingsFlags &= ~4;
            stopMusic();
        }
        return was;
    }

    /** A hit on a monster: a short vibration. */
    static final void update() {
        Display.getDisplay(midlet).vibrate(40);
    }

    /** Kind 2 is a PNG as an ImageBank, kind 4 the raw bytes (empty when missing). */
    static final Object loadResource(MIDlet app, String name, int kind) {
        try {
            InputStream in = app.getClass().getResourceAsStream(name);
            if (kind == 2) {
                // When the PNG is missing, createImage fails on the null stream, and the exception
                // below turns that into null.
                return new ImageBank(Image.createImage(in));
            }
            if (in != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(chunk)) > 0) {
                    data.write(chunk, 0, n);
                }
                in.close();
                return data.toByteArray();
            }
        } catch (Exception ex) {
        }
        // Kind 4 never returns null, so callers test the length instead. An empty file looks the
        // same as a missing one.
        return kind == 4 ? new byte[0] : null;
    }

    static final ImageBank loadImage(int id, int variant) {
        // Only the id picks the file: id 7 reads /7.png.
        return (ImageBank) loadResource(midlet, "/" + id + ".png", 2);
    }

    static final void releaseImage(ImageBank bank) {
        if (bank != null) {
            bank.frames = null;
        }
    }

    /** Graphics.drawRegion with the source clipped to the image. */
    static final void drawRegion(Graphics g, ImageBank bank, int x, int y, int anchor, int srcX, int srcY,
            int width, int height, int transform) {
        Image image = bank.frames[0];
        // drawRegion throws when the region runs past the image, so the size is cut to what
        // remains. For example, with a 64-wide image, srcX 48 and width 32, only 16 columns are
        // drawn.
        width = Math.min(width, image.getWidth() - srcX);
        height = Math.min(height, image.getHeight() - srcY);
        if (width > 0 && height > 0) {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /** The text of a resource, or null when it is missing. */
    static final String readText(String name) {
        byte[] data = (byte[]) loadResource(midlet, name, 4);
        // An empty file counts as missing.
        if (data.length == 0) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            // If UTF-8 is not supported, this falls back to the platform's default encoding.
            return new String(data);
        }
    }

    /**
     * The numbers of a data text: decimal or 0x hex, split by spaces, commas or new lines, with
     * '#' starting a comment to the end of the line.
     */
    static final int[] parseNumbers(String text) {
        // n numbers need at least 2n-1 characters with separators between them, so length/2+1
        // slots are enough. For example, "1,2,3" has 5 characters, gives 3 slots and holds 3
        // numbers.
        int[] values = new int[text.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#') {
                // The newline itself is skipped by the last branch.
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                int start = i;
                while (i < text.length() && " \t\r\n,".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                String token = text.substring(start, i);
                boolean negative = token.startsWith("-");
                if (negative) {
                    token = token.substring(1);
                }
                // "0x1F" gives 31 and "-0x10" gives -16. A token that is not a number throws
                // NumberFormatException to the caller.
                int value = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
                values[count++] = negative ? -value : value;
            } else {
                i++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** The numbered data file /<id>.txt as bytes, one number a byte. */
    static final byte[] loadData(int id) {
        String text = readText("/" + id + ".txt");
        if (text == null) {
            return null;
        }
        return toBytes(parseNumbers(text));
    }

    static final byte[] toBytes(int[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept: 200 becomes -56 and 256 becomes 0.
            data[i] = (byte) values[i];
        }
        return data;
    }

    static final ByteReader openRecord(int id) {
        byte[] data = loadData(id);
        // Returns null when /<id>.txt is missing.
        return data == null ? null : new ByteReader(data, data.length);
    }

    static final int recordLength(ByteReader reader) {
        // The bytes not yet read.
        return reader.length - reader.offset;
    }

    static final byte[] readRecord(ByteReader reader, int length) {
        byte[] out = new byte[length];
        // A length past the remaining bytes throws from arraycopy, and the offset is left
        // unchanged.
        System.arraycopy(reader.data, reader.offset, out, 0, length);
        reader.offset += length;
        return out;
    }

    static final void setBitBuffer(byte[] buffer) {
        bitBuffer = buffer;
        // Reading and writing start again at the first bit of the new buffer.
        bitPosition = 0;
    }

    /** The next count bits, most significant first, unsigned. */
    static final int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitPosition++) {
            // Byte bitPosition/8, bit 7-(bitPosition%8), most significant bit first. Reading 3
            // bits from {0xA0} gives binary 101, which is 5. Reading 32 bits can give a negative
            // value, and reading past the buffer throws.
            value = (value << 1) | ((bitBuffer[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1);
        }
        return value;
    }

    /** Writes the low count bits of value, most significant first, over the bits there. */
    static final void writeBits(int value, int count) {
        // Bits other than the count written are kept. Writing (5, 3) at bit 0 of 0x0F gives 0xAF.
        for (int i = count - 1; i >= 0; i--, bitPosition++) {
            int mask = 1 << (7 - (bitPosition & 7));
            if (((value >> i) & 1) != 0) {
                bitBuffer[bitPosition >> 3] |= mask;
            } else {
                bitBuffer[bitPosition >> 3] &= ~mask;
            }
        }
    }

    /** Fills buffer from the save record; all zero when there is none or it does not fit. */
    static final void loadSaveData(byte[] buffer) {
        // The buffer is cleared first, so a missing or mismatched save leaves zeros instead of
        // older contents.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() > 0) {
                // Record store ids start at 1, so the first record added is record 1.
                byte[] record = store.getRecord(1);
                // A record of another length is ignored, and the buffer stays zero.
                if (record != null && record.length == buffer.length) {
                    System.arraycopy(record, 0, buffer, 0, buffer.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static final void storeSaveData(byte[] buffer) {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            // The first save adds record 1, and later saves overwrite it. Failures are dropped
            // without notice.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                store.setRecord(1, buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
