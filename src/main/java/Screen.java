import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen: input state, the view, text banks and their drawing, the game tables, the loaded
 * map with its tile layers and camera, the sprite resources, and byte helpers.
 */
final class Screen {

    // Input: held keys as bits (1 fire, 2 up, 4 down, 8 left, 16 right), the bit and code of the
    // last press, and whether a press is waiting to be handled.
    static int keyState;
    /**
     * Only the bit of the latest press, unlike keyState, which holds every key that is down.
     */
    static int pressedKeys;
    static int keyCode;
    static boolean keyEvent;
    // 2 swallows key codes during play.
    static int inputMode;
    // Key activity while the game is suspended.
    static boolean pending;
    static int pendingCount;
    static int pendingKind;
    static int frameCount;

    static int screenWidth;
    static int screenHeight;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    // The layer the map is loaded into, and the colour behind the map.
    static int mapLayer;
    static int backColor;

    // The current string bank: the chars of all entries, each followed by '\n', and per entry
    // its length in the high 16 bits and its start in the low 16.
    static char[] stringChars;
    static int[] stringOffsets;
    // The language: the folder the banks are read from.
    static int language;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // The arguments set by setTextArg, put in place of %0, %1, ... when a bank's text is drawn.
    private static final String[] textArgs = new String[4];
    private static int textArgCount;

    private static String tablePack;

    // The loaded map: 22 ints of map info per map, its objects (5 shorts each), and per cell the
    // terrain kind and the collision value.
    static int mapIndex;
    static int[] mapInfo = new int[22];
    static short[] objects;
    static int objectCount;
    private static byte[] terrain;
    private static byte[] collision;
    private static int tilesetId;
    static TileMap[] layers = new TileMap[2];
    static int cameraX;
    static int cameraY;
    static int scrollX;
    static int scrollY;
    static int drawOffsetX;
    static int drawOffsetY;
    static int floorLevel;
    static int shakeX;
    static int shakeY;
    // The map's cell characters, and per character its tile, terrain, collision and mirror bits.
    private static final String CELLS = ".#/\\o";
    private static final byte[] CELL_TILE = {0, 1, 2, 2, 3};
    private static final byte[] CELL_TERRAIN = {5, 5, 1, 1, 3};
    private static final byte[] CELL_COLLISION = {0, 1, 0, 0, 0};
    private static final byte[] CELL_MIRROR = {0, 0, 0, 2, 0};

    // Loaded resources by id: sprite banks and clip tables as byte[], sheets as ImageBank.
    static Object[] resources;
    private static AnimatedSprite sprite;

    // ---------------------------------------------------------------- input

    static final void applyKey(int key, boolean down) {
        int bit = 0;
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            bit = 1;
        } else if (key == Canvas.UP) {
            bit = 2;
        } else if (key == Canvas.DOWN) {
            bit = 4;
        } else if (key == Canvas.LEFT) {
            bit = 8;
        } else if (key == Canvas.RIGHT) {
            bit = 16;
        }
        // While the game is suspended a press only wakes it.
        if ((MainCanvas.stateFlags & 0x200000) != 0) {
            pending = true;
            // A press while suspended is only counted. A release still goes on below, so no key
            // stays held after the game resumes.
            if (down) {
                pendingCount++;
                pendingKind = key;
                return;
            }
        }
        if (down) {
            keyState |= bit;
            // Keys with no bit still set keyCode and keyEvent, with pressedKeys 0.
            pressedKeys = bit;
            keyCode = key;
            keyEvent = true;
        } else {
            keyState &= ~bit;
            pressedKeys &= ~bit;
        }
    }

    static final void resetPending() {
        pending = false;
        pendingCount = 0;
        pendingKind = 0;
    }

    // ---------------------------------------------------------------- screen

    static final void setScreenSize(int width, int height, boolean center) {
        viewWidth = Math.min(width, screenWidth);
        viewHeight = Math.min(height, screenHeight);
        // Centring example: a 240-wide screen with a 176-wide view gives viewX 32.
        viewX = center ? (screenWidth - viewWidth) >> 1 : 0;
        viewY = center ? (screenHeight - viewHeight) >> 1 : 0;
    }

    static final void setLayer(int layer) {
        mapLayer = layer;
    }

    static final void setPalette(int red, int green, int blue) {
        // 0xRRGGBB, with each part expected in 0 to 255.
        backColor = (red << 16) | (green << 8) | blue;
    }

    static final void init() {
        keyState = pressedKeys = keyCode = 0;
        keyEvent = false;
        // Resource ids index this array, so they run from 0 to 127. That range is also what a
        // signed byte in a bank can name.
        resources = new Object[128];
    }

    /** Asks for the whole screen to be drawn again. */
    static final void refresh() {
        MainCanvas.stateFlags |= 0x00800000;
    }

    static final void release() {
        clearLayers();
        resources = null;
    }

    static final void clearCache() {
        stringChars = null;
        stringOffsets = null;
        textArgCount = 0;
        sprite = null;
    }

    /** Vertical bands from the top colour to the bottom one. */
    static final void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom, int steps) {
        for (int i = 0; i < steps; i++) {
            // Band edges come from the total height, so rounding never leaves a gap. A height of
            // 100 in 3 steps gives edges 0, 33, 66 and 100.
            int y0 = y + height * i / steps;
            int y1 = y + height * (i + 1) / steps;
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (top >> shift) & 0xFF;
                int b = (bottom >> shift) & 0xFF;
                // Each colour channel is interpolated on its own, so the last band is exactly the
                // bottom colour. The max keeps a single step from dividing by zero, and that step
                // draws the top colour.
                color |= (a + (b - a) * i / Math.max(1, steps - 1)) << shift;
            }
            g.setColor(color);
            g.fillRect(viewX + x, viewY + y0, width, y1 - y0);
        }
    }

    // ---------------------------------------------------------------- text

    /** Loads bank id of the current language (language 0 when it has none) and makes it current. */
    static final void loadStrings(int id) {
        String text = ResourceManager.readText("/text/" + language + "/" + id + ".txt");
        if (text == null) {
            text = ResourceManager.readText("/text/0/" + id + ".txt");
        }
        StringBuffer chars = new StringBuffer();
        Vector offsets = new Vector();
        int start = 0;
        // Each line becomes one entry. '\r' and the byte-order mark are dropped, so they count
        // neither in lengths nor in starts.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                // Length in the high half and start in the low half. "Hi\nYo" gives 0x00020000 and
                // 0x00020003. Starts must stay under 65536.
                offsets.addElement(new Integer(((chars.length() - start) << 16) | start));
                chars.append(c);
                start = chars.length();
            } else if (c != '\r' && c != '\uFEFF') {
                chars.append(c);
            }
        }
        // A last line with no newline still gets an entry and a closing '\n'.
        if (start < chars.length()) {
            offsets.addElement(new Integer(((chars.length() - start) << 16) | start));
            chars.append('\n');
        }
        stringChars = new char[chars.length()];
        chars.getChars(0, stringChars.length, stringChars, 0);
        stringOffsets = new int[offsets.size()];
        for (int i = 0; i < stringOffsets.length; i++) {
            stringOffsets[i] = ((Integer) offsets.elementAt(i)).intValue();
        }
        // Arguments left from the previous bank are discarded.
        textArgCount = 0;
    }

    static final void setStrings(char[] chars, int[] offsets) {
        stringChars = chars;
        stringOffsets = offsets;
    }

    /** Fills the next placeholder with the chars given, or with the number when they are null. */
    static final void setTextArg(int a, int b, int value, char[] chars, int offset, int length) {
        if (textArgCount < textArgs.length) {
            // Arguments past the fourth are dropped.
            textArgs[textArgCount++] = chars == null ? String.valueOf(value) : new String(chars, offset, length);
        }
    }

    /** Entry index of the current bank with its placeholders filled; without offsets, entry 0. */
    private static String entry(int index) {
        int start = 0;
        int length = 0;
        if (stringOffsets != null) {
            start = stringOffsets[index] & 0xFFFF;
            length = stringOffsets[index] >>> 16;
        } else {
            // Without offsets the index is ignored, and the text runs up to the first '\n'.
            while (length < stringChars.length && stringChars[length] != '\n') {
                length++;
            }
        }
        StringBuffer out = new StringBuffer();
        for (int i = start; i < start + length; i++) {
            char c = stringChars[i];
            // "%1" becomes argument 1, or nothing when it is not set. '%' before any other
            // character gives that character, so "%%" gives "%". A '%' at the very end is kept.
            if (c == '%' && i + 1 < start + length) {
                char n = stringChars[++i];
                if (n >= '0' && n <= '9') {
                    out.append(n - '0' < textArgCount ? textArgs[n - '0'] : "");
                    continue;
                }
                c = n;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Breaks text at '|' and, when width is over 0, at the last space that fits. */
    private static void wrap(String text, int width, Vector lines) {
        int from = 0;
        while (true) {
            int bar = text.indexOf('|', from);
            String part = text.substring(from, bar < 0 ? text.length() : bar);
            while (width > 0 && font.stringWidth(part) > width) {
                int cut = part.length() - 1;
                // cut shrinks until the prefix fits. The break then moves back to the last space
                // before it, if there is one.
                while (cut > 0 && font.substringWidth(part, 0, cut) > width) {
                    cut--;
                }
                int space = part.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                // At least one character per line, so the loop ends even when a single character
                // is wider than width.
                lines.addElement(part.substring(0, Math.max(1, cut)));
                part = part.substring(Math.max(1, cut)).trim();
            }
            lines.addElement(part);
            if (bar < 0) {
                return;
            }
            from = bar + 1;
        }
    }

    /**
     * Draws entries of the current bank from index, relative to the view. align: 0xA centres on x,
     * 2 puts the right edge there; 5 centres on y, 4 puts the bottom there; 0x10000 draws one line
     * and returns the x after it. flags: the wrap width in bits 0-15, the lines shown in 16-23 (0
     * all), the entries in 24-31 (0 one, 255 to the end). startLine lines are skipped. With a null
     * Graphics nothing is drawn and the line count is returned.
     */
    static final int drawString(Graphics g, int index, int x, int y, int align, int flags, int startLine, int fontId) {
        int count = stringOffsets == null ? 1 : stringOffsets.length;
        if (stringChars == null || index < 0 || index >= count) {
            // In single-line mode an out-of-range index returns x, so chained calls carry on from
            // the same spot.
            return (align & 0x10000) != 0 ? x : 0;
        }
        if ((align & 0x10000) != 0) {
            String text = entry(index);
            int left = alignX(x, font.stringWidth(text), align);
            if (g != null) {
                g.setColor(0xFFFFFF);
                g.setFont(font);
                g.drawString(text, viewX + left, viewY + y, Graphics.TOP | Graphics.LEFT);
            }
            return left + font.stringWidth(text);
        }
        int entries = flags >>> 24;
        if (entries == 0) {
            entries = 1;
        }
        // 255, or any count past the bank, stops at the last entry.
        entries = Math.min(entries, count - index);
        Vector lines = new Vector();
        for (int e = index; e < index + entries; e++) {
            String text = entry(e);
            // An entry of just "$" draws as an empty line.
            wrap(text.equals("$") ? "" : text, flags & 0xFFFF, lines);
        }
        if (g == null) {
            return lines.size();
        }
        int first = Math.max(0, Math.min(startLine, lines.size()));
        int shown = lines.size() - first;
        int window = (flags >> 16) & 0xFF;
        if (window > 0 && shown > window) {
            shown = window;
        }
        int lineH = font.getHeight();
        int top = y;
        if ((align & 5) == 5) {
            // Shift binds after multiplication, so this is half the block height. Three 12-pixel
            // lines move the top up by 18.
            top -= shown * lineH >> 1;
        } else if ((align & 4) != 0) {
            top -= shown * lineH;
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        for (int i = 0; i < shown; i++) {
            String line = (String) lines.elementAt(first + i);
            g.drawString(line, viewX + alignX(x, font.stringWidth(line), align), viewY + top + i * lineH,
                    Graphics.TOP | Graphics.LEFT);
        }
        return lines.size();
    }

    private static int alignX(int x, int width, int align) {
        // 0xA contains bit 2, so centring is tested before right alignment. The same reason puts 5
        // before 4 above.
        if ((align & 0xA) == 0xA) {
            return x - (width >> 1);
        }
        return (align & 2) != 0 ? x - width : x;
    }

    static final int stringWidth(int fontId, int index) {
        if (stringChars == null || index < 0 || (stringOffsets != null && index >= stringOffsets.length)) {
            return 0;
        }
        return font.stringWidth(entry(index));
    }

    static final int lineHeight(int fontId) {
        return font.getHeight();
    }

    /**
     * An 8 by 8 arrow: '²' up, '°' down, '³' left, '±' right; centred in span when it is not -1.
     * Returns the x after it.
     */
    static final int drawSymbol(Graphics g, char symbol, int x, int y, int style, int span) {
        if (span >= 0) {
            // A 20-wide span moves the arrow right by 6.
            x += (span - 8) >> 1;
        }
        int left = viewX + x;
        int top = viewY + y;
        g.setColor(0xFFFFFF);
        if (symbol == '²') {
            g.fillTriangle(left + 4, top, left, top + 7, left + 8, top + 7);
        } else if (symbol == '°') {
            g.fillTriangle(left, top + 1, left + 8, top + 1, left + 4, top + 8);
        } else if (symbol == '³') {
            g.fillTriangle(left, top + 4, left + 7, top, left + 7, top + 8);
        } else {
            // Any other character draws the right arrow.
            g.fillTriangle(left + 1, top, left + 1, top + 8, left + 8, top + 4);
        }
        return x + 8;
    }

    /** A decimal number, zero-padded to digits when pad is set, aligned like drawString. */
    static final void drawNumber(Graphics g, int value, int x, int y, int align, boolean pad, int digits, int fontId) {
        StringBuffer text = new StringBuffer(String.valueOf(value));
        // Zeros go in front until the text has digits characters: 7 with 3 digits gives "007".
        while (pad && text.length() < digits) {
            text.insert(0, '0');
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text.toString(), viewX + alignX(x, font.stringWidth(text.toString()), align), viewY + y,
                Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- tables

    /** Opens table pack id: a text where each table starts with '@' and its id. */
    static final void openTables(int id) {
        tablePack = ResourceManager.readText("/" + id + ".txt");
    }

    static final void closeTables() {
        tablePack = null;
    }

    private static int[] table(int id) {
        String mark = "@" + id;
        int start = tablePack.indexOf(mark);
        // "@1" also matches the front of "@12". Matches followed by a digit are skipped until the
        // id stands alone.
        while (Character.isDigit(tablePack.charAt(start + mark.length()))) {
            start = tablePack.indexOf(mark, start + 1);
        }
        start += mark.length();
        // A table runs to the next '@', or to the end of the pack.
        int end = tablePack.indexOf('@', start);
        return ResourceManager.parseNumbers(tablePack.substring(start, end < 0 ? tablePack.length() : end));
    }

    static final short[] readShortTable(int id) {
        int[] values = table(id);
        short[] out = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (short) values[i];
        }
        return out;
    }

    static final int[] readIntTable(int id) {
        return table(id);
    }

    static final byte[] readByteTable(int id) {
        return ResourceManager.toBytes(table(id));
    }

    // ---------------------------------------------------------------- map

    /**
     * Loads map /map<level>.txt into slot: a line of tile width, tile height, tileset image,
     * columns and rows; a line of cell characters per row; then the objects, 5 numbers each.
     */
    static final void loadMap(int level, int slot, int flags, boolean keep) {
        mapIndex = slot;
        String text = ResourceManager.readText("/map" + level + ".txt");
        Vector lines = new Vector();
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(from, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            from = end + 1;
        }
        int[] head = ResourceManager.parseNumbers((String) lines.elementAt(0));
        int tileW = head[0];
        int tileH = head[1];
        tilesetId = head[2];
        int cols = head[3];
        int rows = head[4];
        TileMap map = new TileMap(cols, rows, null, tileW, tileH);
        terrain = new byte[cols * rows];
        collision = new byte[cols * rows];
        for (int r = 0; r < rows; r++) {
            String line = (String) lines.elementAt(1 + r);
            for (int c = 0; c < cols; c++) {
                // Every row needs at least cols characters, all from CELLS.
                int kind = CELLS.indexOf(line.charAt(c));
                // The low byte is the tile index and the mirror bits sit above it. '\\' gives
                // 0x0202.
                map.tiles[r * cols + c] = (short) (CELL_TILE[kind] | CELL_MIRROR[kind] << 8);
                terrain[r * cols + c] = CELL_TERRAIN[kind];
                collision[r * cols + c] = CELL_COLLISION[kind];
            }
        }
        StringBuffer rest = new StringBuffer();
        for (int i = 1 + rows; i < lines.size(); i++) {
            rest.append(lines.elementAt(i)).append('\n');
        }
        int[] values = ResourceManager.parseNumbers(rest.toString());
        // Trailing values that do not fill a group of five are dropped: 12 values give 2 objects.
        objectCount = values.length / 5;
        objects = new short[objectCount * 5];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (short) values[i];
        }
        layers[mapLayer] = map;
        // mapInfo holds 22 ints, enough for slot 0 only.
        int base = slot * 22;
        mapInfo[base + 1] = cols;
        mapInfo[base + 2] = rows;
        // scrollTo and drawMap use these as the map's width and height in pixels.
        mapInfo[base + 4] = map.state[8];
        mapInfo[base + 5] = map.state[9];
        mapInfo[base + 6] = tileW;
        mapInfo[base + 7] = tileH;
    }

    /** Loads the loaded map's tileset and sets the view window to its start. */
    static final void prepareMap(int slot) {
        layers[mapLayer].owner = ResourceManager.loadImage(tilesetId, 0);
        scrollTo(slot, 0, 0, false, true);
    }

    /** Centres the view on the map pixel (x, y), kept inside the map; a short map sits at the bottom. */
    static final void scrollTo(int slot, int x, int y, boolean smooth, boolean clamp) {
        int base = slot * 22;
        int left = x - (viewWidth >> 1);
        int top = y - (viewHeight >> 1);
        if (clamp) {
            left = Math.max(0, Math.min(left, mapInfo[base + 4] - viewWidth));
            // A map shorter than the view gets a negative top, which puts its bottom on the view's
            // bottom. A 100-high map in a 160-high view gives top -60.
            top = mapInfo[base + 5] < viewHeight ? mapInfo[base + 5] - viewHeight
                    : Math.max(0, Math.min(top, mapInfo[base + 5] - viewHeight));
        }
        mapInfo[base + 10] = left;
        mapInfo[base + 11] = top;
        mapInfo[base + 12] = viewWidth;
        mapInfo[base + 13] = viewHeight;
        // The camera is the negated window origin. Adding it turns map pixels into view pixels.
        scrollX = cameraX = -left;
        scrollY = cameraY = -top;
        floorLevel = top;
    }

    static final void drawMap(int slot, Graphics g, int dx, int dy, boolean all) {
        drawOffsetX = viewX + dx;
        drawOffsetY = viewY + dy;
        int x = viewX + cameraX + dx;
        int y = viewY + cameraY + dy;
        g.setColor(backColor);
        // The background fills the map area first, so empty cells and see-through pixels show
        // backColor.
        g.fillRect(x, y, mapInfo[slot * 22 + 4], mapInfo[slot * 22 + 5]);
        drawTiles(g, layers[mapLayer], x, y);
    }

    /** Draws overlay layer i over the sprites, along the bottom of the view. */
    static final void drawLayer(Graphics g, int i) {
        drawOffsetX = viewX;
        drawOffsetY = viewY;
        if (layers[i] != null) {
            drawTiles(g, layers[i], viewX, viewY + viewHeight - layers[i].state[9]);
        }
    }

    private static void drawTiles(Graphics g, TileMap layer, int x, int y) {
        if (layer == null || layer.owner == null) {
            return;
        }
        int cols = layer.state[0];
        int tileW = layer.state[2];
        int tileH = layer.state[3];
        int perRow = layer.owner.frames[0].getWidth() / tileW;
        // Only columns inside the view are drawn, while all rows are. With 16-pixel tiles and the
        // map 40 pixels left of the view, drawing starts at column 2.
        int c0 = Math.max(0, (viewX - x) / tileW);
        int c1 = Math.min(cols, (viewX + viewWidth - x) / tileW + 1);
        for (int r = 0; r < layer.state[1]; r++) {
            for (int c = c0; c < c1; c++) {
                int tile = layer.tiles[r * cols + c];
                if (tile >= 0) {
                    ResourceManager.drawRegion(g, layer.owner, x + c * tileW, y + r * tileH, Graphics.TOP | Graphics.LEFT,
                            (tile & 0xFF) % perRow * tileW, (tile & 0xFF) / perRow * tileH, tileW, tileH, tile >> 8);
                }
            }
        }
        // Keeps where the layer was last drawn.
        layer.state[10] = x;
        layer.state[11] = y;
    }

    /** Drops the map layers and the map's cells and objects. */
    static final void clearLayers() {
        // Only layers from mapLayer upward are dropped; lower ones stay.
        for (int i = mapLayer; i < layers.length; i++) {
            if (layers[i] != null) {
                ResourceManager.releaseImage(layers[i].owner);
                layers[i] = null;
            }
        }
        objects = null;
        objectCount = 0;
        terrain = null;
        collision = null;
    }

    /** The cell under the 8.8 point (x, y), or -1 outside the map. */
    private static int cell(int slot, int x, int y) {
        // Points are 8.8 fixed point: 0x1080 is pixel 16, which is column 1 with 16-pixel tiles.
        int col = (x >> 8) / mapInfo[slot * 22 + 6];
        int row = (y >> 8) / mapInfo[slot * 22 + 7];
        // Negative points are tested on their own, because a small negative pixel divides to 0 and
        // would land in the first cell.
        if (x < 0 || y < 0 || col >= mapInfo[slot * 22 + 1] || row >= mapInfo[slot * 22 + 2]) {
            return -1;
        }
        return row * mapInfo[slot * 22 + 1] + col;
    }

    /** Collision: 0 free, 1 blocked; outside the map blocked. */
    static final int tileAt(int slot, int x, int y) {
        int cell = cell(slot, x, y);
        return cell < 0 ? 1 : collision[cell];
    }

    /** Terrain kind: 1-2 ramp, 3-4 pit, 5 and up floor; 0 outside the map. */
    static final int terrainAt(int slot, int x, int y, boolean any) {
        int cell = cell(slot, x, y);
        return cell < 0 ? 0 : terrain[cell];
    }

    /** The cell's mirror bits: 2 for a horizontally mirrored tile. */
    static final int tileFlags(int slot, int x, int y) {
        int cell = cell(slot, x, y);
        return cell < 0 ? 0 : layers[mapLayer].tiles[cell] >> 8;
    }

    /** Sets the collision of every cell the 8.8 box touches. */
    static final void markArea(int slot, int x1, int y1, int x2, int y2, byte value) {
        int tileW = mapInfo[slot * 22 + 6] << 8;
        int tileH = mapInfo[slot * 22 + 7] << 8;
        int cols = mapInfo[slot * 22 + 1];
        // The box is cut to the map, so parts outside it are ignored. Edges on a cell border still
        // mark that cell.
        for (int row = Math.max(0, y1 / tileH); row <= Math.min(mapInfo[slot * 22 + 2] - 1, y2 / tileH); row++) {
            for (int col = Math.max(0, x1 / tileW); col <= Math.min(cols - 1, x2 / tileW); col++) {
                collision[row * cols + col] = value;
            }
        }
    }

    /** The screen row of a map depth, which is also the draw order. */
    static final int depthAt(int slot, int y) {
        return viewY + cameraY + y;
    }

    static final int pixelOf(int slot, int x) {
        return viewX + cameraX + x;
    }

    static final int worldToPixelX(int slot, int x) {
        return x;
    }

    static final int worldToPixelY(int slot, int y) {
        return y;
    }

    // ---------------------------------------------------------------- assets

    /** Loads sprite bank id with the sheets and clip tables it names; returns its slot. */
    static final int loadAsset(int id, int param, int kind) {
        byte[] data = ResourceManager.loadData(id);
        resources[id] = data;
        // data[0] gives the number of pairs. Even entries name sheets and odd entries name clip
        // tables. A resource already loaded is shared rather than loaded again.
        for (int k = 0; k < 2 * data[0]; k++) {
            int ref = data[1 + k];
            if (resources[ref] == null) {
                resources[ref] = (k & 1) == 0 ? (Object) ResourceManager.loadImage(ref, param) : ResourceManager.loadData(ref);
            }
        }
        return id;
    }

    static final void releaseAsset(int slot, int kind) {
        if (slot == -1 || resources[slot] == null) {
            return;
        }
        byte[] data = (byte[]) resources[slot];
        for (int k = 0; k < 2 * data[0]; k++) {
            if ((k & 1) == 0) {
                ResourceManager.releaseImage((ImageBank) resources[data[1 + k]]);
            }
            resources[data[1 + k]] = null;
        }
        resources[slot] = null;
    }

    /** One frame of a sprite without an actor; absolute puts it at screen coordinates. */
    static final void drawSprite(Graphics g, int x, int y, int animation, int frame, int mask, boolean absolute,
            int mirror, byte[] data) {
        // One sprite serves every call. clearCache drops it, and the next call builds a new one.
        if (sprite == null) {
            sprite = new AnimatedSprite();
        }
        sprite.data = data;
        sprite.resetState(0);
        sprite.setAnimation(animation);
        sprite.setFrame(frame);
        sprite.partMask = mask;
        sprite.mirror = mirror;
        int offsetX = drawOffsetX;
        int offsetY = drawOffsetY;
        // Absolute drawing zeroes the offsets only for this call. They are restored afterwards so
        // later map drawing is not moved.
        if (absolute) {
            drawOffsetX = drawOffsetY = 0;
        }
        sprite.drawParts(g, x, y);
        drawOffsetX = offsetX;
        drawOffsetY = offsetY;
    }

    // ---------------------------------------------------------------- utilities

    /** A random number from lo up to hi. */
    static final int randomRange(int lo, int hi) {
        // >>> 1 makes the value non-negative before %. hi is excluded, and hi <= lo always gives
        // lo. For example, (3, 6) gives 3, 4 or 5.
        return lo + (ResourceManager.random.nextInt() >>> 1) % Math.max(1, hi - lo);
    }

    static final short getShort(byte[] data, int offset) {
        // Big-endian. The low byte is masked so its sign does not spread: {0x01, 0xFF} gives 511
        // and {0xFF, 0xFE} gives -2.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }

    static final void putShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static final int getInt(byte[] data, int offset) {
        // Big-endian. The low half is masked so a negative lower short does not fill the upper
        // half.
        return (getShort(data, offset) << 16) | (getShort(data, offset + 2) & 0xFFFF);
    }

    static final void putInt(byte[] data, int offset, int value) {
        putShort(data, offset, (short) (value >> 16));
        putShort(data, offset + 2, (short) value);
    }
}
