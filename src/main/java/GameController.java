/*
 * Runs a J2ME game from static state: menu scenes built from byte tables, a staged level loader,
 * the per-frame play loop, painting, music requests and a bit-packed save record. tickGame and
 * paintGame are the per-frame entry points, and `phase` picks the work: 1 runs a menu scene, 2
 * runs one loading step per tick, 9 is play, and the other values are one-tick transitions.
 * runScene is called with pass 0 to update, pass 1 for input and pass 2 to paint, and runSceneHook
 * adds the per-scene behaviour. startGame loads the tables, actors and image slots that the other
 * methods read, and initPlayerState sizes gameState and saveData before anything saves or loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameController {

    /**
     * Id of the requested track, or -1 when none; playPendingMusic turns it into a resource path.
     */
    static int musicId = -1;
    /**
     * Id of the last track started; a looping request for the same id is ignored while they match.
     */
    private static int playingMusicId = -1;
    /**
     * Bit 1 marks a music request that playPendingMusic has not yet served.
     */
    private static int stateFlags = 0;

    /**
     * Active menu scene; it selects an 18-byte row in sceneData and two ints in sceneStyles, and a
     * negative value makes runScene return at once.
     */
    public static int sceneId;
    /**
     * Scene request bits: 1 runs the entry setup, 2 leaves to the row's back target, 4 leaves to
     * sceneParams[0], 8 marks the entry hook call, 0x10 is set with 4 when an item is selected,
     * and 0x20 rebuilds the scene in place.
     */
    static int modeFlags;

    static ImageBank softKeyIcons;
    /**
     * Four image slots, created in startGame; slot 0 holds the scene header picture and each slot
     * is released when the scene exits.
     */
    static ImageBank[] images;
    static int[] sceneParams;
    /**
     * One entry per list row: the low 8 bits are the string index, bits 8 to 15 the item id
     * (target scene or option id) and bits 16 and up the option's current value.
     */
    static int[] listItems;
    /**
     * Cursor kept across a 0x20 rebuild and put back into sceneParams[10] when the scene is set up
     * again; a normal exit resets it to 0.
     */
    static int selectedIndex;

    /**
     * Byte table with 18-byte scene rows from offset 0, 15-byte list definitions from offset 486
     * and two-byte option entries from offset 846, whose first byte is added to the shown value
     * and whose second byte is the number of values.
     */
    static byte[] sceneData;
    static int[] sceneStyles;
    static short[] spriteBanks;
    static short[] animations;
    static short[] monsterKinds;
    static short[] itemKinds;
    static int[] monsterStats;
    static int[] itemFlags;

    /**
     * Next step for runPhase to run, counted up once per loading tick; paintLoading measures the
     * bar from it.
     */
    static int phaseStep;

    /**
     * Slot 0 holds the player and slots 1 to 16 hold Monster objects; the loops that follow cast
     * slots 1 to 16 to Monster.
     */
    static AnimatedSprite[] actors;
    /**
     * Two images loaded by loadSprites and released by releaseSprites and unloadTables.
     */
    static ImageBank[] effectImages;
    /**
     * Eight asset handles from Screen.loadAsset, -1 when empty; slots 0 to 2 are filled by
     * loadSprites, others by tile number in buildSpawnTable, and clearActorLayer frees slots 3 and
     * up.
     */
    static int[] spriteBankIds;
    /**
     * Five zeros handed to the player's fillPoints in initHeroActor.
     */
    static int[] spawnValues;
    /**
     * Spawn slot tables, one entry per monster or item object on the map, sized by
     * allocateActorTables and filled by buildSpawnTable pass 3.
     */
    static short[] slotX;
    static short[] slotY;
    /**
     * Slot bits: 1 finished (never spawns again), 2 currently spawned, 4 inside the active area
     * this frame, 0x10 blocks spawning; bits 8 to 15 hold the kind, 16 to 23 the actor index and
     * 24 to 31 the type.
     */
    static int[] slotFlags;
    static int[] slotHealth;
    static int[] slotConfig;

    /**
     * Play bits: 1 pause overlay open, 2 clear the whole screen on the next paint, 4 fill the view
     * with flashColor once, 8 timer counting down, 0x10 hero frozen by the timer overlay.
     */
    static int sceneFlags;
    static int phase;
    /**
     * Entries pack the depth in the low 16 bits, the kind in bits 16 to 23 (0 the hero, 1 a
     * monster) and the actor index in bits 24 to 31; 20 entries hold the hero plus all 16
     * monsters.
     */
    static int[] drawQueue;
    static int drawCount;
    static char[] textChars;
    static int[] textWidths;
    static int nextLevel;
    static PlayerSprite hero;
    static int flashColor;
    /**
     * Counts tickGame calls; setShake uses its parity, and enterMap resets it to 0.
     */
    static int frameCounter;
    /**
     * Ticks left on the timer started by setTimerState; the play phase counts it down while
     * sceneFlags bit 8 is set.
     */
    static int pendingTimer;
    /**
     * Counts runScene pass-0 calls since the scene was entered; auto-advance and page turns are
     * timed from it.
     */
    static int stepCounter;
    /**
     * Subtracted from phaseStep and from 4 when sizing the loading bar, so a load that starts
     * part-way through runPhase is measured from its own starting point.
     */
    static int progressBase;
    public static char[] textTable = null;

    /**
     * Contents of record 8: a header with four row counts, then 16-bit item rows followed by
     * monster rows.
     */
    static byte[] saveBuffer;
    /**
     * Working copy of one save slot: byte 0 bit 1 marks a game in progress, the short at offset 2
     * is the score, bytes 24 to 27 hold level numbers offset by 29.
     */
    static byte[] gameState;
    /**
     * Persisted save image: three magic bytes, settings byte, language byte, a 32-bit checksum,
     * the best score int at byte 9, then the slot data from byte 13.
     */
    static byte[] saveData;
    /**
     * Slot size in bytes, computed in initPlayerState from the row counts in record 8.
     */
    static int gameStateSize;
    static int saveSize;
    /**
     * Slot number used by loadGame and saveGame to place gameState inside saveData.
     */
    static int saveSlot;
    static int itemRowCount;
    static int monsterRowCount;
    static int tableCount;
    static int rowCountF;
    /**
     * Settings bits saved in header byte 3: bit 1 routes scene 2 to scene 3 and is cleared when
     * scene 4 is entered, bit 2 is set by beginLevel and routes scene 4 item 3 to scene 10.
     */
    static int settingsFlags;
    /**
     * Stored as 5 plus the language index chosen in scenes 3, 6 or 24.
     */
    static int languageSetting;
    /**
     * Label read by readAppLabel; when non-null, scene 4 builds list 3 in place of its own list.
     */
    static String appLabel;
    /**
     * When set, resetGameState writes 9999 as an int at gameState offset 20.
     */
    static boolean dirtyFlag;
    /**
     * -1 makes resetGameState start from level 29; any other value is used as the starting level.
     */
    static int lastSlot;
    /**
     * Resource path and markers read by readAppLabel; both prefixes are three characters long, so
     * one substring length serves both.
     */
    static String resourcePrefix = "/gmg";
    static String textPrefix = "t\r\n";
    static String flagPrefix = "f\r\n";
    static String nullMarker = "Null";

    // Queues the track "/m<id>"; flag 2 skips replaying the current track, flag 4 forces a restart.
    static final boolean requestMusic(int id, int flags) {
        // A -1 id returns false, which runScene uses to keep the music-restart bit set until a
        // scene names a real track.
        if (id != -1) {
            musicId = id;

            stateFlags |= 1;
            // The loop flag lives on ResourceManager, so the next request overwrites it even if
            // the track has not started yet.
            ResourceManager.loopMusic = (flags & 2) != 0;
            if ((flags & 4) != 0) {
                // Clearing the playing id makes the id compare in playPendingMusic fail, so even a
                // looping request for the current track starts it again.
                playingMusicId = -1;
            }

            return true;
        }
        return false;
    }

    /**
     * Starts the requested track only when a request is pending, the id is valid and the track is
     * not already playing as a loop; a looping request for track 5 while track 5 plays keeps its
     * request bit set and returns false.
     */
    static final boolean playPendingMusic() {
        if ((stateFlags & 1) != 0 && musicId != -1 && (!ResourceManager.loopMusic || musicId != playingMusicId)) {
            // Consuming the request bit first means the track is started once per request; later
            // frames return false until requestMusic runs again.
            stateFlags &= ~1;
            // Remembering the started id lets a later looping request for the same track keep the
            // current track playing.
            playingMusicId = musicId;
            // The path is "/m" followed by the decimal id, so track 12 gives "/m12".
            StringBuffer buffer = new StringBuffer(4).append("/m");
            buffer.append(playingMusicId);
            ResourceManager.playMusic(MainCanvas.mainApp, buffer.toString());
            return true;
        }
        return false;
    }

    /**
     * Stops playback and drops any pending request and loop flag.
     */
    static final void resetMusic() {
        ResourceManager.stopMusic();
        ResourceManager.loopMusic = false;
        // Both ids go back to -1, so playPendingMusic does nothing until requestMusic sets a new id.
        musicId = playingMusicId = -1;
        stateFlags &= ~1;
    }

    /**
     * Runs one menu scene: pass 0 handles entry setup, exit, rebuild or timers, pass 1 applies the
     * key held in Screen, and pass 2 paints. marginX and marginY inset the scene box inside the
     * view; the in-play pause overlay uses a vertical margin of 36.
     */
    static final void runScene(int pass, Graphics graphics, int marginX, int marginY) {
        // Each scene owns 18 bytes of sceneData, so scene 3 starts at byte 54.
        int base = sceneId * 18;
        // Any pending entry, back or confirm request suppresses input and painting for that frame,
        // so a scene is never drawn between its exit and the next scene's setup.
        boolean paintNow = (modeFlags & 0x00000007) == 0;
        // Bit 0x100 of MainCanvas.stateFlags is the exit bit set below for out-of-range targets.
        if (sceneId < 0 || (MainCanvas.stateFlags & 0x00000100) != 0) {
            return;
        }
        // Box size; a 176 by 208 view with marginY 36 gives a 176 by 136 box.
        int cellW = Screen.viewWidth - 2 * marginX;
        int cellH = Screen.viewHeight - 2 * marginY;
        // sceneStyles holds two ints per scene: index 0 is the fill colour and index 1 is the
        // layout flag word.
        int styleFlags = sceneStyles[sceneId * 2 + 1];
        byte softKeys = sceneData[2 + base];
        int lineH = Screen.lineHeight(0);
        // Scene 11 writes 8 into its own row byte 11, which later caps the paged text rows.
        if (sceneId == 11) {
            sceneData[11 + base] = 8;
        }
        // Rounds the box height up to whole lines, then clamps it to the view; lineH 12 and height
        // 136 give 144.
        if ((styleFlags & 0x10) != 0) {
            cellH = (cellH + lineH - 1) / lineH * lineH;
            if (cellH > Screen.viewHeight) {
                cellH = Screen.viewHeight;
            }
        }
        if (pass == 0) {
            int listW;
            if ((modeFlags & 0x00000001) != 0) {
                stepCounter = 0;
                // sceneParams slots: 0 next scene, 2 scroll bits, 3 header height, 4 bottom
                // margin, 5 count, 6 side margin, 7 vertical margin, 8 value range, 9 visible
                // rows, 10 cursor, 11 text x, 12 text y, 13 row gap.
                sceneParams = new int[14];
                // Scenes up to 21 keep a 10-pixel bottom margin for the softkey icons; the overlay
                // scenes above 21 use none.
                sceneParams[4] = sceneId <= 21 ? 10 : 0;
                sceneParams[0] = sceneData[0 + base];
                sceneParams[6] = sceneData[14 + base];
                sceneParams[7] = sceneData[15 + base];
                // Bit 0x00800000 requests a repaint; pass 2 clears it after drawing, so each
                // request draws the scene once.
                MainCanvas.stateFlags |= 0x00800000;
                if ((styleFlags & 0x00000001) != 0 && sceneData[5 + base] != -1) {
                    if ((styleFlags & 0x00004000) != 0) {
                        // With style bit 0x4000, row byte 5 is a character and the image is loaded
                        // as "/<char>.png"; with languageSetting 9 the character 'y' is replaced
                        // by 'z'.
                        char letter = (char) (sceneData[5 + base] & 0x000000FF);
                        if (letter == 'y') {
                            if (languageSetting == 9) {
                                letter = 'z';
                            }
                        }
                        images[0] = (ImageBank)
                                ResourceManager.loadResource(MainCanvas.mainApp, new StringBuffer().append("/").append(letter).append(".png").toString(), 2);
                    } else {
                        images[0] = ResourceManager.loadImage(sceneData[5 + base] & 0x000000FF, 0);
                    }
                    // Row byte 6 bit 1 reserves the image height as the header and as the text
                    // start; otherwise the image takes no layout space.
                    sceneParams[12] = sceneParams[3] = (sceneData[6 + base] & 0x00000001) == 0 ? 0 : images[0].frames[0].getHeight();
                } else if (sceneData[3 + base] != -1) {
                    // A text title with no header image reserves one line.
                    sceneParams[3] = lineH;
                }
                if (sceneData[8 + base] != -1) {
                    requestMusic(sceneData[8 + base], 0);
                }
                if (sceneData[9 + base] != -1) {
                    // String tables are numbered from 37; the arrays are kept so pass 2 can hand
                    // them back to Screen before drawing.
                    Screen.loadStrings(37 + (sceneData[9 + base] & 0x000000FF));
                    textChars = Screen.stringChars;
                    textWidths = Screen.stringOffsets;
                }
                if (textChars != null) {
                    // Bit 8 is raised only while the entry hook runs, which lets runSceneHook
                    // tell this call from the later one at the end of the setup.
                    modeFlags |= 8;
                    if ((styleFlags & 0x00000200) != 0) {
                        runSceneHook(pass, paintNow);
                    }
                    modeFlags &= ~8;
                    // Style bit 4 makes a selectable list and bit 8 an option list; both build
                    // listItems from a list definition.
                    if ((styleFlags & 0x0000000C) != 0) {
                        int listIndex = sceneData[13 + base] & 0x000000FF;
                        if (sceneId == 6) {
                            listIndex = 11;
                        }
                        if (sceneId == 4 && appLabel != null) {
                            listIndex = 3;
                        }
                        // Each definition is a count byte, then the low bytes and then the high
                        // bytes of its entries; list 2 with 3 entries starts at byte 516, low
                        // bytes 517 to 519, high bytes 520 to 522.
                        int listOffset = 486 + listIndex * 15;
                        listItems = new int[sceneData[listOffset + 0]];

                        for (int i = 0; i < listItems.length; i++) {
                            // The short cast keeps 16 bits, so bits 16 and up start at zero and
                            // the options hook can OR a value into them.
                            listItems[i] = (short) ((sceneData[1 + i + listOffset + listItems.length] << 8) | (sceneData[i + 1 + listOffset] & 0xFF));
                            // Option lists call the hook once per row with the cursor on that row,
                            // so the hook can fill in each row's current setting.
                            if ((styleFlags & 8) != 0) {
                                sceneParams[10] = i;
                                runSceneHook(pass, paintNow);
                            }
                        }
                        // The cursor is 0 on a fresh entry and the remembered row after a rebuild.
                        sceneParams[10] = selectedIndex;
                        sceneParams[13] = 2;

                        // A single-item selectable list or style 0x10000 centres text; other
                        // selectable lists indent by the side margin plus 8 plus row byte 16 for
                        // the cursor mark.
                        if (listItems.length == 1 && (styleFlags & 4) != 0
                                || (styleFlags & 65536) != 0) {
                            sceneParams[11] = marginX + (cellW >> 1);
                        } else if ((styleFlags & 4) != 0) {
                            sceneParams[11] = marginX + sceneParams[6] + 8
                                    + sceneData[16 + base];
                        } else {
                            sceneParams[11] = marginX + sceneParams[6];
                        }
                        sceneParams[5] = sceneParams[9] = listItems.length;
                        sceneParams[12] = sceneParams[3];
                        // Block height, not width: 5 rows of 12 pixels with gaps of 2 gives 12*5 +
                        // 2*4 = 68.
                        listW = lineH * sceneParams[5] + sceneParams[13]
                                * (sceneParams[5] - 1);
                        int listSpace = cellH - sceneParams[3] - sceneParams[4]
                                - 2 * sceneParams[7];
                        // An overflowing list turns into a scrolling one with bit 0x8000; with 100
                        // pixels of space and 12-pixel lines, (100-16)/14 gives 6 rows and a
                        // height of 98, and the text moves 8 pixels down to leave room for the top
                        // marker.
                        if (listW > listSpace) {
                            sceneParams[2] |= 0x00008000;
                            sceneParams[9] = (listSpace - 16)
                                    / (lineH + sceneParams[13]);
                            listW = lineH * sceneParams[9] + sceneParams[13]
                                    * (sceneParams[9] - 1) + 16;
                            sceneParams[12] += 8;
                        }
                        // Centres the block in the free space below the header.
                        sceneParams[12] += sceneParams[7]
                                + ((listSpace - listW) >> 1);
                        // Takes the value count of the cursor's option from the table at 846,
                        // which pass 1 uses to wrap values.
                        if ((styleFlags & 0x00000008) != 0) {
                            sceneParams[8] = sceneData[1 + ((listItems[sceneParams[10]] >> 8) & 0xFF) * 2
                                    + 846];
                        }
                    } else if ((styleFlags & 0x00000030) != 0) {
                        // With no Graphics, drawString is used for its result, kept as the line
                        // count of the scene's text.
                        sceneParams[5] = Screen.drawString(null,
                                sceneData[10 + base], 0, 0, 11,
                                ((sceneData[11 + base] & 0xFF) << 24) | (cellW - sceneParams[6] * 2),
                                0, 0);
                        int textSpace = cellH - sceneParams[3] - sceneParams[4]
                                - 2 * sceneParams[7];
                        // For paged text the count turns into the number of scroll positions: 20
                        // lines in 8 rows leave 13 positions and set the arrow bits 0x8800, while
                        // text shorter than the rows is centred and the count set to 0.
                        if ((styleFlags & 0x00000010) != 0) {
                            sceneParams[9] = textSpace / lineH;
                            if (sceneParams[9] > sceneData[11 + base] && sceneData[11 + base] > 0) {
                                sceneParams[9] = sceneData[11 + base];
                            }
                            sceneParams[12] = sceneParams[3]
                                    + sceneParams[7];
                            if (sceneParams[5] >= sceneParams[9]) {
                                sceneParams[5] -= sceneParams[9] - 1;
                                sceneParams[2] |= 0x00008800;
                                sceneParams[12] += (textSpace - sceneParams[9] * lineH) >> 1;
                            } else {
                                sceneParams[12] += (textSpace - (sceneParams[5] * lineH)) >> 1;
                                sceneParams[5] = 0;
                            }
                        } else {
                            // Scrolling text starts at the bottom of the box and covers enough
                            // rows for the space plus two partial lines.
                            sceneParams[9] = (textSpace + lineH - 1) / lineH + 2;
                            sceneParams[12] = cellH;
                        }
                        sceneParams[11] = marginX + (cellW >> 1);
                    } else if ((styleFlags & 0x00000040) != 0) {
                        // For style 0x40, sceneParams[11] is reused as the string index of the
                        // current page, starting at 0.
                        sceneParams[11] = sceneParams[12] = 0;
                    }
                }
                // The second hook call at the end of setup runs without bit 8, so the hook can
                // tell it from the entry call.
                if ((styleFlags & 0x00000200) != 0) {
                    runSceneHook(pass, paintNow);
                }
                modeFlags &= ~1;
            } else if ((modeFlags & 0x00000006) != 0) {
                if ((styleFlags & 0x00000200) != 0) {
                    runSceneHook(pass, paintNow);
                }
                // The 0x10 select marker is dropped once the hook has seen it, so the next scene
                // starts without it.
                modeFlags &= ~0x10;
                int prevScene = sceneId;
                sceneId = (modeFlags & 0x00000004) != 0 ? sceneParams[0] : sceneData[1 + base];
                // Menu scenes below 21 may go to scene 21, which sets phase 0 so tickGame starts
                // loading a level.
                if (prevScene < 21) {
                    if (sceneId < 0 || sceneId >= 27) {
                        // Out-of-range targets from the menu scenes set the exit bit, which also
                        // stops runScene from doing anything further.
                        MainCanvas.stateFlags |= 0x100;
                    } else if (sceneId == 21) {
                        phase = 0;
                    }
                } else if (sceneId <= 21) {
                    // Leaving an in-game overlay (scene 22 and up) for a normal scene closes the
                    // overlay through togglePause.
                    togglePause();
                    // Leaving overlay scene 26 sets phase 3 (save and return to scene 4) and scene
                    // 25 sets phase 4 (leave the level).
                    if (prevScene == 26) {
                        phase = 3;
                    }
                    if (prevScene == 25) {
                        phase = 4;
                    }
                }
                // Scene images are freed before sceneParams is cleared, since the next scene
                // loads into the same slots.
                for (int i = 0; i < images.length; i++) {
                    ResourceManager.releaseImage(images[i]);
                    images[i] = null;
                }
                if (sceneData[9 + base] != -1) {
                    Screen.setStrings(null, null);
                    textChars = null;
                    textWidths = null;
                }
                // Clearing the scene state and setting modeFlags to 1 makes the next pass-0 call
                // run the setup for the new sceneId.
                sceneParams = null;
                listItems = null;
                selectedIndex = 0;
                modeFlags = 1;
            } else if ((modeFlags & 0x00000020) != 0) {
                // The rebuild path keeps the cursor and reloads the same scene, so language
                // changes take effect without moving the selection.
                selectedIndex = sceneParams[10];
                for (int i = 0; i < images.length; i++) {
                    ResourceManager.releaseImage(images[i]);
                    images[i] = null;
                }
                Screen.setStrings(null, null);
                textChars = null;
                textWidths = null;
                sceneParams = null;
                listItems = null;
                modeFlags = 1;
            } else {
                // The pending music restart is cleared only after requestMusic has taken a track id.
                if ((MainCanvas.stateFlags & 0x00040000) != 0 && requestMusic(sceneData[8 + base], 4)) {
                    MainCanvas.stateFlags &= ~0x00040000;
                }
                // Style bit 0x80 auto-advances once stepCounter reaches row byte 7; a value of 60
                // advances after 60 update calls.
                if ((styleFlags & 0x00000080) != 0 && stepCounter >= (sceneData[7 + base] & 0x000000FF)) {
                    modeFlags |= 4;
                }
            }
            // The setup call also counts, so the first normal update sees stepCounter 1.
            stepCounter++;
            return;
        }
        if (pass == 1 && paintNow) {
            boolean wasChanged = false;
            // Any key press forces a repaint.
            if (Screen.pressedKeys != 0) {
                MainCanvas.stateFlags |= 0x00800000;
            }
            // Value 2 moves the cursor back and value 4 forward. Non-scrolling lists wrap (from
            // row 0 of 5 to row 4), while scrolling lists and paged text, which carry bit 0x8000,
            // stop at the ends.
            if (Screen.pressedKeys == 2 && (styleFlags & 0x1C) != 0) {
                sceneParams[10]--;
                if (sceneParams[10] < 0) {
                    sceneParams[10] = (sceneParams[2] & 0x8000) == 0 ? sceneParams[5] - 1 : 0;
                }
            } else if (Screen.pressedKeys == 4 && (styleFlags & 0x1C) != 0) {
                sceneParams[10]++;
                if (sceneParams[10] >= sceneParams[5]) {
                    sceneParams[10] = (sceneParams[2] & 0x8000) == 0 ? 0 : sceneParams[5] - 1;
                }
            }
            // Values 8 and 16 step the option value down or up through 0 to range minus 1 with
            // wrap-around; with range 3, value 0 steps down to 2.
            if (Screen.pressedKeys == 8 && (styleFlags & 8) != 0) {
                int listVal = listItems[sceneParams[10]] >> 16;
                if (--listVal < 0) {
                    listVal = sceneParams[8] - 1;
                }
                listItems[sceneParams[10]] &= 0x0000FFFF;
                listItems[sceneParams[10]] |= listVal << 16;
                wasChanged = true;
            } else if (Screen.pressedKeys == 16 && (styleFlags & 8) != 0) {
                int listVal = listItems[sceneParams[10]] >> 16;
                if (++listVal >= sceneParams[8]) {
                    listVal = 0;
                }
                listItems[sceneParams[10]] &= 0x0000FFFF;
                listItems[sceneParams[10]] |= listVal << 16;
                wasChanged = true;
            } else if (Screen.pressedKeys == 1 || Screen.keyCode == Canvas.KEY_NUM5 || Screen.keyCode == -22) {
                MainCanvas.stateFlags |= 0x00800000;
                if ((styleFlags & 4) != 0) {
                    sceneParams[0] = (listItems[sceneParams[10]] >> 8) & 0xFF;
                    modeFlags |= 0x14;
                } else if ((softKeys & 1) != 0) {
                    modeFlags |= 0x14;
                }
            } else if ((softKeys & 0x0000000E) != 0 && Screen.keyCode == -21) {
                MainCanvas.stateFlags |= 0x00800000;
                if ((softKeys & 8) != 0) {
                    modeFlags |= 4;
                } else {
                    modeFlags |= 2;
                }
            }
            // After any key the option range is re-read for the cursor row, and the hook runs only
            // when a value actually changed.
            if ((styleFlags & 0x00000208) != 0) {
                if (listItems != null) {
                    if ((styleFlags & 8) != 0) {
                        sceneParams[8] = sceneData[1 + (listItems[sceneParams[10]] >> 8 & 0x000000FF) * 2 + 846];
                    }
                }
                if (wasChanged) {
                    runSceneHook(pass, paintNow);
                }
            }
            return;
        }
        if (pass == 2 && paintNow) {
            // Paints only while one of the repaint bits 0x00400000 or 0x00800000 is set, then
            // clears 0x00800000.
            if ((MainCanvas.stateFlags & 0x00C00000) != 0) {
                MainCanvas.stateFlags &= ~0x00800000;
                // Background is a gradient, a fill with a one-pixel white border, or a plain fill
                // in the scene's colour from sceneStyles.
                if ((styleFlags & 0x00002000) != 0) {
                    Screen.fillGradient(graphics, marginX, marginY, cellW, cellH,
                            8593490, 16743184, 13);
                } else if ((styleFlags & 0x00001000) != 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(Screen.viewX + marginX, Screen.viewY
                            + marginY, cellW, cellH);
                    graphics.setColor(sceneStyles[sceneId * 2 + 0]);
                    graphics.fillRect(Screen.viewX + marginX + 1, Screen.viewY
                            + marginY + 1, cellW - 2, cellH - 2);
                } else {
                    graphics.setColor(sceneStyles[sceneId * 2 + 0]);
                    graphics.fillRect(Screen.viewX + marginX, Screen.viewY
                            + marginY, cellW, cellH);
                }
                // Screen's active strings are set to this scene's table before any text is drawn.
                Screen.setStrings(textChars, textWidths);
                if (images[0] != null) {
                    // The image's y offset is 1 when row byte 6 is 11 and 0 otherwise, and the
                    // same byte gives drawImageAt its alignment bits.
                    int anchor = sceneData[6 + base] == 11 ? 1 : 0;
                    drawImageAt(graphics, images[0], 0, anchor,
                            sceneData[6 + base], marginX, marginY);
                }
                if (textChars != null) {
                    byte titleStrIndex;
                    if ((titleStrIndex = sceneData[3 + base]) != -1) {
                        // Without style 0x20000 a dark red band one line high sits behind the
                        // centred title.
                        if ((styleFlags & 0x00020000) == 0) {
                            graphics.setColor(8912896);
                            graphics.fillRect(Screen.viewX + marginX, Screen.viewY
                                    + marginY + 1, cellW, lineH);
                        }
                        Screen.drawString(graphics, titleStrIndex & 0xFF,
                                cellW >> 1, marginY + 1, 11, 16777216 | cellW,
                                0, 0);
                    }
                    int textX = sceneParams[11];
                    int textY = marginY + sceneParams[12];
                    int listVal;
                    if (listItems != null) {
                        int markGap = sceneData[16 + base];
                        int firstVisible;
                        // Keeps the cursor on the last visible row when it moves past the window:
                        // 6 rows with the cursor on row 8 show rows 3 to 8.
                        if (sceneParams[10] < sceneParams[9]) {
                            firstVisible = 0;
                        } else {
                            firstVisible = sceneParams[10] - sceneParams[9]
                                    + 1;
                        }
                        int itemIndex = firstVisible;
                        int i;
                        for (i = 0; i < sceneParams[9]
                                && itemIndex < listItems.length; i++, itemIndex++) {
                            // Only selectable lists with more than one row get the red highlight
                            // bar.
                            if (itemIndex == sceneParams[10]
                                    && (styleFlags & 0x00000004) != 0
                                    && listItems.length > 1) {
                                graphics.setColor(16711680);
                                graphics.fillRect(Screen.viewX + marginX + 2,
                                        Screen.viewY + textY - 1, cellW - 4, lineH + 2);
                            }
                            // Option rows are centred as label plus value; the cursor row also
                            // reserves 2*(markGap+8) pixels for the two marks around its value.
                            if ((styleFlags & 0x00000008) != 0) {
                                textX = marginX + ((cellW - (itemIndex != sceneParams[10] ? 0 : 2 * (markGap + 8)) - Screen.stringWidth(
                                        0, listItems[itemIndex] & 0x000000FF) - Screen.stringWidth(
                                        0, sceneData[846 + 2 * ((listItems[itemIndex] >> 8) & 0xFF)] + (listItems[itemIndex] >> 16)
                                )) >> 1);
                            }
                            // drawString returns the x position after the label, where the value
                            // is drawn; anchor 11 is used under the same conditions that chose a
                            // centred x during setup.
                            int nextX = Screen.drawString(graphics,
                                    listItems[itemIndex] & 255,
                                    textX, textY,
                                    65536
                                    | (listItems.length == 1
                                    && (styleFlags & 0x00000008) == 0 || (styleFlags & 0x00010000) != 0 ? 11
                                    : 0), 0, 0, 0);
                            if ((styleFlags & 0x00000008) != 0) {
                                // Shown value is the option's base byte plus the stored value;
                                // base 1 and stored value 2 show 3.
                                listVal = sceneData[846
                                + 2 * ((listItems[itemIndex] >> 8) & 0xFF)] + (listItems[itemIndex] >> 16);
                                // On the cursor row the value is framed by two symbols, each
                                // spaced markGap from it, and the calls are nested so that each
                                // starts at the x returned by the one before.
                                if (itemIndex == sceneParams[10]) {
                                    Screen.drawSymbol(graphics,
                                            '±',
                                            markGap
                                            + Screen.drawString(
                                            graphics,
                                            listVal,
                                            markGap
                                            + Screen.drawSymbol(graphics,
                                            '³', nextX,
                                            textY + ((lineH - 8) >> 1),
                                            0, -1),
                                            textY,
                                            65536, 0,
                                            0, 0),
                                            textY
                                            + ((lineH - 8) >> 1),
                                            0, -1);
                                } else {
                                    Screen.drawString(graphics, listVal, nextX,
                                            textY, 65536, 0, 0, 0);
                                }
                            }
                            textY += lineH + sceneParams[13];
                        }
                        // Markers appear only when not all rows fit: the top one while rows are
                        // hidden above, the bottom one while the cursor is not on the last row.
                        if (sceneParams[9] != listItems.length) {
                            if (firstVisible > 0) {
                                Screen.drawSymbol(graphics,
                                        '²', marginX,
                                        marginY
                                        + sceneParams[12] - 8,
                                        0, cellW);
                            }
                            if (sceneParams[10] < listItems.length - 1) {
                                Screen.drawSymbol(graphics,
                                        '°', marginX, textY,
                                        0, cellW);
                            }
                        }
                    } else if ((styleFlags & 0x00000010) != 0) {
                        // Paged text starts at line sceneParams[10], with the row count packed
                        // into bits 16 to 23 of the width argument.
                        Screen.drawString(graphics, sceneData[10 + base], textX,
                                textY, 11,
                                0xff000000 | ((sceneParams[9] & 0xFF) << 16)
                                | (cellW - sceneParams[6] * 2),
                                sceneParams[10], 0);
                    } else if ((styleFlags & 0x00000020) != 0) {
                        // Scrolling text rises one pixel per paint; once a whole line has passed
                        // the top, the offset moves back by lineH and the start line advances, and
                        // going past the count sets back.
                        sceneParams[12]--;
                        if (sceneParams[12] < -lineH) {
                            sceneParams[12] += lineH;
                            sceneParams[10]++;
                            if (sceneParams[10] >= sceneParams[5]) {
                                modeFlags |= 2;
                            }
                        }
                        MainCanvas.stateFlags |= 0x00800000;
                        Screen.drawString(graphics, sceneData[10 + base], marginX + (cellW >> 1),
                                sceneParams[12], 11,
                                (sceneParams[9] << 16) | cellW,
                                sceneParams[10], 0);
                    } else if ((styleFlags & 0x00000040) != 0) {
                        // The page index is clamped to the string table; reaching the last string
                        // also sets back.
                        if ((listVal = sceneParams[11]) < 0) {
                            listVal = 0;
                        } else if (listVal >= Screen.stringOffsets.length) {
                            listVal = Screen.stringOffsets.length - 1;
                            modeFlags |= 2;
                        }
                        int startIdx = listVal;
                        int wrappedLines = 0;
                        // The current page ends at the next '$' marker.
                        while (listVal < Screen.stringOffsets.length) {
                            if (Screen.stringChars[Screen.stringOffsets[listVal] & 65535] != '$') {
                                listVal++;
                                wrappedLines++;
                            } else {
                                break;
                            }
                        }

                        // Every 32 update calls the next page starts just past the '$'; at
                        // stepCounter 64 a page ending at string 9 moves the start to 10.
                        if (stepCounter != 0 && stepCounter % 32 == 0) {
                            sceneParams[11] = listVal + 1;
                        }

                        // The page is measured first so it can be centred vertically in the box.
                        int visualLines = Screen.drawString(null, startIdx, 0, 0, 11,
                                (wrappedLines << 24) | cellW, 0, 0);
                        Screen.drawString(graphics, startIdx, marginX + (cellW >> 1), (cellH - lineH * visualLines) >> 1, 11,
                                (wrappedLines << 24) | cellW, 0, 0);
                        MainCanvas.stateFlags |= 0x00800000;
                    }

                    // Style 0x400 confirms right after the first paint, so such a scene shows for
                    // one frame.
                    if ((styleFlags & 0x00000400) != 0) {
                        modeFlags |= 4;
                    }
                    // Paged text with arrows draws them at the right edge, top while scrolled down
                    // and bottom until the last position.
                    if ((sceneParams[2] & 0x00000800) != 0) {
                        if (sceneParams[10] > 0) {
                            Screen.drawSymbol(graphics, '²', marginX + cellW - 8, marginY
                                    + sceneParams[3], 0, -1);
                        }
                        if (sceneParams[10] < sceneParams[5] - 1) {
                            Screen.drawSymbol(graphics, '°', marginX + cellW - 8, marginY
                                    + sceneParams[3] + cellH - 8 - sceneParams[4], 0, -1);
                        }
                    }
                }
                if ((styleFlags & 0x00000100) != 0) {
                    // Softkey icons are 10-by-10 cells of softKeyIcons, drawn along the bottom
                    // edge.
                    int bottomY = Screen.viewY + Screen.viewHeight - 10 - 1;
                    // Icons are cut from softKeyIcons: x 0 at the right for softKeys bit 1, x 40
                    // at the left for bits 4 or 8, otherwise x 10 at the left for bit 2.
                    if ((softKeys & 0x00000001) != 0) {
                        ResourceManager.drawRegion(
                                graphics,
                                softKeyIcons,
                                Screen.viewX + Screen.viewWidth - 10,
                                bottomY, Graphics.TOP | Graphics.LEFT, 0, 0, 10, 10, 0);
                    }
                    if ((softKeys & 0x0000000C) != 0) {
                        ResourceManager.drawRegion(graphics,
                                softKeyIcons, Screen.viewX, bottomY, Graphics.TOP | Graphics.LEFT, 40, 0, 10, 10, 0);
                    } else if ((softKeys & 0x00000002) != 0) {
                        ResourceManager.drawRegion(graphics,
                                softKeyIcons, Screen.viewX, bottomY, Graphics.TOP | Graphics.LEFT, 10, 0, 10, 10, 0);
                    }
                }
                // The hook also runs after painting, so scene-specific drawing goes on top.
                if ((styleFlags & 0x00000200) != 0) {
                    runSceneHook(pass, paintNow);
                }
            }
        }
    }

    /**
     * Adds per-scene behaviour to runScene; each branch tests sceneId, pass, paintNow and
     * modeFlags to fire only on entry, on confirm or on a value change. It returns false in every
     * path.
     */
    static final boolean runSceneHook(int pass, boolean paintNow) {
        // Scene 8 on its entry call (bits 1 and 8) passes the MIDlet name, version and vendor from
        // the application descriptor as three text arguments.
        if (sceneId == 8 && !paintNow && pass == 0
                && (modeFlags & 0x00000009) == 9) {
            String str = MainCanvas.mainApp
                    .getAppProperty("MIDlet-Name");
            Screen.setTextArg(0, 0, 0, str.toCharArray(), 0, str.length());
            str = MainCanvas.mainApp
                    .getAppProperty("MIDlet-Version");
            Screen.setTextArg(0, 0, 0, str.toCharArray(), 0, str.length());
            str = MainCanvas.mainApp
                    .getAppProperty("MIDlet-Vendor");
            Screen.setTextArg(0, 0, 0, str.toCharArray(), 0, str.length());
        } else if (sceneId == 2 && !paintNow && pass == 0
                && (modeFlags & 0x00000001) != 0) {
            if ((settingsFlags & 0x00000001) != 0) {
                sceneParams[0] = 3;
            } else {
                sceneParams[0] = 17;
            }
        } else if (sceneId == 17 && !paintNow && pass == 0
                && (modeFlags & 0x00000004) != 0) {
            ResourceManager.setSoundEnabled((modeFlags & 0x00000010) == 0);
            MainCanvas.requestMusicRestart(true);
        } else if (sceneId == 4 && !paintNow && pass == 0) {
            if ((modeFlags & 0x00000001) != 0) {
                if ((settingsFlags & 0x00000001) != 0) {
                    settingsFlags &= -2;
                }
            } else {
                if ((modeFlags & 0x00000004) != 0
                        && (listItems[sceneParams[10]] & 0xFF) == 3) {
                    sceneParams[0] = (settingsFlags & 2) != 0 ? 10 : 14;
                }
            }
        } else if (sceneId == 3 && !paintNow && pass == 0
                && (modeFlags & 0x00000004) != 0) {
            // The language index is the cursor row, stored as 5 plus the row, and the language
            // resources are reloaded right away.
            languageSetting = 5 + sceneParams[10];
            MainCanvas.unloadLanguage();
            MainCanvas.loadLanguage();
        } else if (sceneId == 10 && !paintNow && pass == 0
                && (modeFlags & 0x00000004) != 0) {
            // Scene 10 row id 10 clears the game-in-progress bit and saves.
            if ((listItems[sceneParams[10]] & 0xFF) == 10) {
                gameState[0] = (byte) (gameState[0] & 0xFFFFFFFE);
                saveGame();
            }
        } else if (sceneId == 14 && !paintNow && pass == 0
                && (modeFlags & 0x00000004) != 0) {
            // Scene 14 reads bit 1 of slot 0's first byte: with no game in progress it starts and
            // saves a fresh game, otherwise it loads the saved one.
            if ((readSaveField(0, 0, 8) & 0x00000001) == 0) {
                settingsFlags &= -3;
                resetGameState();
                saveGame();
            } else {
                loadGame();
            }
        } else if (sceneId == 18 && !paintNow && pass == 0
                && (modeFlags & 0x00000001) != 0) {
            // Scenes 18 and 7 put the current score and the best score into the text before their
            // strings are drawn.
            Screen.setTextArg(0, 0, Screen.getShort(gameState, 2),
                    null, 0, 0);
        } else if (sceneId == 7 && !paintNow && pass == 0
                && (modeFlags & 0x00000001) != 0) {
            Screen.setTextArg(0, 0, Screen.getInt(saveData, 9), null, 0, 0);
        } else if (sceneId == 6 || sceneId == 24) {
            // Options scenes store each value in bits 16 and up of its entry, with id 3 for sound
            // and id 4 for language.
            int choice = listItems[sceneParams[10]] & 0xFF;
            int value = listItems[sceneParams[10]] >> 16;
            // Only two calls act here: the setup call (pass 0, bit 1) reads the current settings
            // into the rows, and a changed value on pass 1 applies them.
            if (!paintNow || pass != 1) {
                if (paintNow || pass != 0 || (modeFlags & 0x00000001) == 0) {
                    return false;
                }
                if (choice == 3) {
                    value = ResourceManager.isSoundEnabled() ? 1 : 0;
                }
                if (choice == 4) {
                    value = Screen.language;
                }
                // This is OR-ed in, so it relies on the entry's high bits being zero when built in
                // runScene.
                listItems[sceneParams[10]] |= value << 16;
            } else {
                if (choice == 3
                        && !ResourceManager.setSoundEnabled(value == 1)) {
                    requestMusic(sceneData[8 + sceneId * 18], 4);
                }
                if (choice == 4) {
                    languageSetting = 5 + value;
                    MainCanvas.unloadLanguage();
                    MainCanvas.loadLanguage();
                    // Changing the language reloads resources, so the scene is rebuilt with the
                    // cursor kept in place.
                    modeFlags |= 0x00000020;
                }
                listItems[sceneParams[10]] &= 0x0000FFFF;
                listItems[sceneParams[10]] |= value << 16;
            }
        }
        return false;
    }

    /**
     * Places frame 0 of an image in the inset box: align bits 2 and 8 together centre it
     * horizontally and bit 2 alone aligns it right; bits 1 and 4 centre vertically and bit 4 alone
     * aligns it to the bottom. A 100-pixel image in a 176-pixel box gets x += margin + 38.
     */
    static final void drawImageAt(Graphics graphics, ImageBank image, int x, int y,
            int align, int marginX, int marginY) {
        int areaW = Screen.viewWidth - 2 * marginX;
        int areaH = Screen.viewHeight - 2 * marginY;
        x += Screen.viewX;
        y += Screen.viewY;
        if ((align & 0xA) == 10) {
            x += marginX + ((areaW - image.frames[0].getWidth()) >> 1);
        } else if ((align & 2) != 0) {
            x += marginX + (areaW - image.frames[0].getWidth());
        }
        if ((align & 5) == 5) {
            y += marginY + ((areaH - image.frames[0].getHeight()) >> 1);
        } else if ((align & 4) != 0) {
            y += marginY + areaH - image.frames[0].getHeight();
        }
        graphics.drawImage(image.frames[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens table set 30 and reads every static table, then builds the 17 actors and marks every
     * sprite bank slot empty with -1.
     */
    static final void loadTables() {
        Screen.openTables(30);
        spriteBanks = Screen.readShortTable(135);
        animations = Screen.readShortTable(140);
        monsterKinds = Screen.readShortTable(133);
        itemKinds = Screen.readShortTable(138);
        monsterStats = Screen.readIntTable(134);
        itemFlags = Screen.readIntTable(139);
        sceneData = Screen.readByteTable(136);
        sceneStyles = Screen.readIntTable(137);
        effectImages = new ImageBank[2];
        spriteBankIds = new int[8];
        spawnValues = new int[5];
        actors = new AnimatedSprite[17];
        actors[0] = new PlayerSprite();
        for (int i = 0; i < 16; i++) {
            actors[1 + i] = new Monster(1 + i);
        }

        for (int i = 0; i < spriteBankIds.length; i++) {
            spriteBankIds[i] = -1;
        }

    }

    /**
     * Drops all tables, actors and sprite banks loaded by loadTables and closes the table set.
     */
    static final void unloadTables() {
        spriteBanks = null;
        animations = null;
        monsterKinds = null;
        itemKinds = null;
        monsterStats = null;
        itemFlags = null;
        sceneData = null;
        sceneStyles = null;

        // clearActorLayer runs before spriteBankIds is cleared because it reads spriteBankIds and actors.
        clearActorLayer();
        if (spriteBankIds != null) {
            for (int i = 0; i < spriteBankIds.length; i++) {
                Screen.releaseAsset(spriteBankIds[i], 3);
                spriteBankIds[i] = -1;
            }
        }

        if (effectImages != null) {
            for (int i = 0; i < effectImages.length; i++) {
                ResourceManager.releaseImage(effectImages[i]);
                effectImages[i] = null;
            }
        }

        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    // Each actor gets one tick before its slot is emptied.
                    actors[i].tick();
                    actors[i] = null;
                }
            }
        }

        actors = null;
        spawnValues = null;
        spriteBankIds = null;
        effectImages = null;
        Screen.closeTables();
    }

    /**
     * Runs one loading step per call from tickGame in phase 2: step 0 shared sprites and the hero,
     * step 1 the map and slot tables, steps 2 and 3 the two spawn passes, step 4 starts play.
     * Level changes start at step 1 to keep the shared sprites and hero.
     */
    static final void runPhase() {
        switch (phaseStep) {
            case 0:
                loadSprites();
                initHeroActor();
                break;

            case 1:
                initLevelView();
                allocateActorTables();
                break;

            case 2:
                buildSpawnTable(2);
                break;

            case 3:
                buildSpawnTable(3);
                break;

            case 4:
                beginPlay();
                break;

            default:
                break;
        }
        phaseStep++;
    }

    /**
     * Loads the two effect images and the first three sprite banks; spriteBanks holds two shorts
     * per bank, so the offsets read are 0, 2 and 4.
     */
    static final void loadSprites() {
        effectImages[0] = ResourceManager.loadImage(23, 0);
        effectImages[1] = ResourceManager.loadImage(19, 0);
        int slot = 0;
        for (int offset = 0; slot < 3; slot++) {
            // The first three tile slots hold shared sprite banks; spriteBanks has two shorts per
            // entry, with the resource id first.
            spriteBankIds[slot] = Screen.loadAsset(spriteBanks[offset + 0], -1, 3);
            offset += 2;
        }

    }

    /**
     * Releases what loadSprites loaded and marks bank slots 0 to 2 empty again.
     */
    static final void releaseSprites() {
        ResourceManager.releaseImage(effectImages[0]);
        ResourceManager.releaseImage(effectImages[1]);
        for (int i = 0; i < 3; i++) {
            Screen.releaseAsset(spriteBankIds[i], 3);
            spriteBankIds[i] = -1;
        }

    }

    /**
     * Frees the per-level sprite banks from slot 3 up, marks every monster with setDirty(true) and
     * drops the spawn slot tables; spriteBankIds and actors must still exist.
     */
    static final void clearActorLayer() {
        for (int i = 3; i < spriteBankIds.length; i++) {
            Screen.releaseAsset(spriteBankIds[i], 3);
            spriteBankIds[i] = -1;
        }

        for (int i = 1; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].setDirty(true);
            }
        }

        slotFlags = null;
        slotHealth = null;
        slotConfig = null;
        slotX = null;
        slotY = null;
    }

    // Each map object takes five shorts: a type word followed by four coordinates.
    static final void buildSpawnTable(int pass) {
        boolean found = false;
        int config = -1;
        int kind = -1;
        int type = -1;
        short tile = -1;
        short tileParam = -1;
        int health = 0;
        int slot = 0;
        int offset = 0;
        for (int n = 0; n < Screen.objectCount; n++, offset += 5) {
            int value = 0x1fff & Screen.objects[offset];
            switch (0xe000 & Screen.objects[offset]) {
                case 32768:
                    // A monster word keeps the kind in bits 5 to 12, skipping kind 0, and the low
                    // 5 bits are added to the current level's monster row; value 0x43 gives kind 2
                    // and adds 3.
                    if ((kind = (0x1fe0 & value) >> 5) == 0) {
                        break;
                    }
                    type = 1;
                    config = readMonsterEntry(readLevel(26) - 29, 0x1f & value);
                    // monsterKinds rows are 16 shorts: entry 0 is the tile, entry 6 the health in
                    // tenths and entry 9 a linked kind or -1.
                    tile = monsterKinds[kind * 16 + 0];
                    tileParam = spriteBanks[tile * 2 + 1];
                    health = monsterKinds[kind * 16 + 6] * 10;
                    found = true;
                    break;

                case 49152:
                    // Bit 0x1000 is skipped here, matching the count in allocateActorTables.
                    if ((0x1000 & value) != 0) {
                        break;
                    }
                    type = 2;
                    // An item word keeps the kind in bits 6 to 11 and adds its low 6 bits to the
                    // level's item row; itemKinds rows are 5 shorts with the tile first.
                    kind = (0xfc0 & value) >> 6;
                    config = readItemEntry(readLevel(26) - 29, 0x3f & value);
                    tile = itemKinds[kind * 5 + 0];
                    tileParam = spriteBanks[tile * 2 + 1];
                    health = 0;
                    found = true;
                    break;

                default:
                    break;
            }
            if (!found) {
                continue;
            }
            found = false;
            // A kind with no tile ends the whole scan, so later objects get no banks or slots.
            if (tile == -1) {
                return;
            }
            switch (pass) {
                case 2:
                    if (spriteBankIds[tile] == -1) {
                        short resId = spriteBanks[tile * 2 + 0];
                        spriteBankIds[tile] = Screen.loadAsset(resId, tileParam, 3);
                    }
                    // A linked kind in monsterKinds also needs its tile loaded during the same pass.
                    if (type == 1 && (kind = monsterKinds[kind * 16 + 9]) != -1) {
                        tile = monsterKinds[kind * 16 + 0];
                        tileParam = spriteBanks[tile * 2 + 1];
                        short resId = spriteBanks[tile * 2 + 0];
                        spriteBankIds[tile] = Screen.loadAsset(resId, tileParam, 3);
                    }
                    break;

                case 3: {
                    // A slot sits at the horizontal centre and one pixel above the bottom of the
                    // object box; left 40, right 60, bottom 100 gives (50, 99). Bit 1 is cleared
                    // here, so the slot can spawn.
                    int centerX = (Screen.objects[offset + 1] + Screen.objects[offset + 3]) >> 1;
                    int bottomY = Screen.objects[offset + 4] - 1;
                    slotX[slot] = (short) centerX;
                    slotY[slot] = (short) bottomY;
                    slotFlags[slot] = (type & 0xff) << 24 | (kind & 0xff) << 8 | 0;
                    slotHealth[slot] = health;
                    slotConfig[slot] = config;
                    slot++;
                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Counts the objects that buildSpawnTable will accept, allocates the slot tables, marks every
     * slot finished until pass 3 fills it, and resets all 16 monsters.
     */
    static final void allocateActorTables() {
        int count = 0;
        int offset = 0;
        for (int n = 0; n < Screen.objectCount; n++) {
            int kind;
            if (((kind = 0xe000 & Screen.objects[offset]) == 32768 && (0x1fe0 & Screen.objects[offset]) >> 5 != 0)
                    || (kind == 49152 && (0x1000 & Screen.objects[offset]) == 0)) {
                count++;
            }
            offset += 5;
        }

        slotFlags = new int[count];
        slotHealth = new int[count];
        slotConfig = new int[count];
        slotX = new short[count];
        slotY = new short[count];
        for (int i = 0; i < count; i++) {
            slotFlags[i] = 1;
        }

        for (int i = 0; i < 16; i++) {
            Monster rec;
            if ((rec = (Monster) actors[i + 1]) != null) {
                rec.init();
            }
        }

    }

    /**
     * Monsters not from a slot carry slotIndex -1 and are left alone.
     */
    static final void markSlotDone(Monster pr) {
        if (pr.slotIndex != -1) {
            slotFlags[pr.slotIndex] |= 1;
        }
    }

    /**
     * Keeps spawned actors in step with an area around the camera: free monsters outside it are
     * removed, slots inside region objects that overlap it are spawned, and spawned slots that
     * left it are stored back.
     */
    static final void refreshVisibleActors() {
        int mapBase = 22 * Screen.mapIndex;
        // The area is the map view grown by 36 pixels on every side; view x 100 and width 176 give
        // minX 64 and maxX 312.
        int minX = Screen.mapInfo[mapBase + 10] - 36;
        int minY = Screen.mapInfo[mapBase + 11] - 36;
        int maxX = minX + Screen.mapInfo[mapBase + 12] + 72;
        int bottom = minY + Screen.mapInfo[mapBase + 13] + 72;
        // While hero.subY is negative the bottom edge moves down by its whole pixels.
        int maxY = bottom - (hero.subY < 0 ? hero.subY >> 8 : 0);
        for (int i = 0; i < 16; i++) {
            Monster pr;
            // Only monsters with no slot and without 0x200 are checked; slot monsters are handled
            // through their slots below.
            if ((pr = (Monster) actors[i + 1]) != null && pr.slotIndex == -1
                    && (pr.renderFlags & 0x200) == 0) {
                int px = pr.originX >> 8;
                int py = pr.originY >> 8;
                if (px < minX || px > maxX || py < minY || py > maxY) {
                    pr.setDirty(false);
                }
            }
        }

        // In-range bits are recomputed from scratch on every call.
        for (int i = 0; i < slotFlags.length; i++) {
            slotFlags[i] &= ~4;
        }

        int offset = 0;
        for (int n = 0; n < Screen.objectCount; n++) {
            // Objects whose top three bits are 0 are regions, five shorts long: a type word and
            // four edges; only regions overlapping the area put their slots in range, and finished
            // or already in-range slots are skipped.
            if ((0xe000 & Screen.objects[offset]) == 0) {
                offset++;
                short left = Screen.objects[offset++];
                short top = Screen.objects[offset++];
                short right = Screen.objects[offset++];
                short bottomEdge = Screen.objects[offset++];
                if (maxX >= left && maxY >= top && minX <= right
                        && minY <= bottomEdge) {
                    for (int i = 0; i < slotFlags.length; i++) {
                        if ((slotFlags[i] & 5) == 0 && slotX[i] >= left
                                && slotX[i] <= right
                                && slotY[i] >= top
                                && slotY[i] <= bottomEdge) {
                            slotFlags[i] |= 4;
                        }
                    }
                }
            } else {
                offset += 5;
            }
        }

        for (int slot = 0; slot < slotFlags.length; slot++) {
            // A slot that is spawned but no longer in range saves the actor's health and position,
            // then frees the actor; an actor with 0x10000 also marks its slot finished.
            if ((slotFlags[slot] & 7) == 2) {
                int actorIndex = (slotFlags[slot] >> 16) & 0xff;
                Monster pr;
                if (((pr = (Monster) actors[actorIndex]).renderFlags & 0x200) == 0) {
                    slotHealth[slot] = pr.health;
                    slotX[slot] = (short) (pr.originX >> 8);
                    slotY[slot] = (short) (pr.originY >> 8);
                    pr.setDirty(false);
                    slotFlags[slot] &= ~2;
                    if ((pr.renderFlags & 0x10000) != 0) {
                        markSlotDone(pr);
                    }
                }
            }
        }

        for (int slot = 0; slot < slotFlags.length; slot++) {
            // Only slots in range, not spawned, not finished and without 0x10 spawn; when no actor
            // is free the loop stops and the rest wait for a later call.
            if ((slotFlags[slot] & 0x17) != 4) {
                continue;
            }
            int spawned;
            if ((spawned = spawnActor(slotX[slot] << 8,
                    slotY[slot] << 8,
                    (slotFlags[slot] >> 24) & 0xff, -1,
                    (slotFlags[slot] >> 8) & 0xff, slotConfig[slot], false)) == -1) {
                return;
            }
            Monster pr;
            (pr = (Monster) actors[spawned]).slotIndex = (byte) slot;
            pr.extraId = slotConfig[slot];
            pr.health = slotHealth[slot];
            slotFlags[slot] &= ~0xff0000;
            slotFlags[slot] |= (spawned & 0xff) << 16 | 2;
        }

    }

    /**
     * Points an actor at a loaded sprite resource and on a drawing layer, then resets its state
     * with the given mask.
     */
    static final void setActorImage(int layer, int actorIndex, int resource) {
        actors[actorIndex].layerIndex = layer;
        actors[actorIndex].data = (byte[]) Screen.resources[resource];
        actors[actorIndex].resetState(0xFFFF0000);
    }

    /**
     * Counts monsters with both render bits 0x100 and 0x8 set.
     */
    static final int countSpecialActors() {
        int count = 0;
        for (int k = 0; k < 16; k++) {
            Monster rec;
            if (((rec = (Monster) actors[k + 1]).renderFlags & 0x108) == 264) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts monster slots without active bit 0x8, the slots spawnActor can reuse.
     */
    static final int countInactiveActors() {
        int count = 0;
        for (int k = 0; k < 16; k++) {
            Monster rec;
            if (((rec = (Monster) actors[k + 1]).renderFlags & 0x8) == 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Sets phase 1 and scene 0 with the entry bit, so the first tick runs scene 0's setup.
     */
    static final void startGame() {
        phase = 1;
        sceneId = 0;
        modeFlags = 1;
        sceneFlags = 0;
        Screen.init();
        loadTables();
        images = new ImageBank[4];
        softKeyIcons = ResourceManager.loadImage(14, 0);
        Screen.refresh();
    }

    /**
     * Tears down the map, hero, images, strings, tables and Screen caches, then drops the save
     * buffers from initPlayerState.
     */
    static final void endGame() {
        clearMapState();
        hero = null;
        ResourceManager.releaseImage(softKeyIcons);
        softKeyIcons = null;
        images = null;
        Screen.setStrings(null, null);
        textChars = null;
        unloadTables();
        Screen.release();
        Screen.clearCache();
        clearSaveBuffers();
    }

    /**
     * Clears scene state, per-level sprites and slots, scene images and Screen layers, but keeps
     * the shared sprites of slots 0 to 2.
     */
    static final void clearMapState() {
        sceneParams = null;
        listItems = null;
        clearActorLayer();
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                ResourceManager.releaseImage(images[i]);
                images[i] = null;
            }
        }
        Screen.clearLayers();
    }

    static final void beginLevel() {
        // String table 49 is used during play and by the pause overlay.
        Screen.loadStrings(49);
        textChars = Screen.stringChars;
        textWidths = Screen.stringOffsets;
        drawQueue = new int[20];

        MainCanvas.stateFlags &= ~0x00004000;

        // Level byte 27 holds the level to enter next.
        nextLevel = readLevel(27);
        sceneFlags = 2;

        Screen.shakeY = 0;
        Screen.shakeX = 0;
        settingsFlags = settingsFlags | 2;
    }

    /**
     * Also frees the shared sprites and sets MainCanvas bit 0x00100000.
     */
    static final void leaveLevel() {
        clearMapState();
        releaseSprites();
        drawQueue = null;

        MainCanvas.stateFlags |= 0x00100000;
    }

    /**
     * The player uses sprite bank 0 and layer 0 and becomes the hero.
     */
    static final void initHeroActor() {
        setActorImage(0, 0, spriteBankIds[0]);
        actors[0].init();

        spawnValues[0] = 0;
        spawnValues[1] = 0;
        spawnValues[2] = 0;
        spawnValues[3] = 0;
        spawnValues[4] = 0;

        actors[0].fillPoints(spawnValues);

        hero = (PlayerSprite) actors[0];
    }

    /**
     * Loads the map for the level stored in byte 26.
     */
    static final void initLevelView() {
        Screen.loadMap(readLevel(26), 0, 0, false);
        Screen.prepareMap(Screen.mapIndex);
    }

    /**
     * Starts play: closes the overlay bit, refreshes the screen and resets stepCounter.
     */
    static final void beginPlay() {
        hero.resetState();
        hero.stepState();

        sceneFlags &= ~0x00000001;
        Screen.refresh();

        phase = 9;
        stepCounter = 0;
    }

    /**
     * Keeps the low 9 bits as the next level; since frameCounter restarts at 0, the check in phase
     * 10 passes on the next tick.
     */
    static final void enterMap(int mapValue) {
        nextLevel = mapValue & 0x1ff;
        sceneFlags |= 2;
        frameCounter = 0;

        phase = 10;
    }

    /**
     * Handles at most one key event per tick: menus get a runScene input pass, the open pause
     * overlay gets one with margin 36, input mode 2 drops the key, and otherwise key -22 opens the
     * pause overlay unless hero.state is 5.
     */
    static final void handleKeyEvents() {
        if (!Screen.keyEvent) {
            return;
        }

        Screen.keyEvent = false;
        if (phase == 1) {
            runScene(1, null, 0, 0);
            return;
        }

        if (phase == 9) {
            if ((sceneFlags & 1) != 0) {
                runScene(1, null, 0, 36);
                return;
            }
            if (Screen.inputMode == 2) {
                Screen.keyCode = 0;
                return;
            }
            openPauseMenu(Screen.keyCode == -22 && hero.state != 5);
        }
    }

    /**
     * Advances one frame: opens the pause overlay when MainCanvas bit 0x00400000 is set during
     * play, handles keys, then runs the current phase. It returns true only on the transition
     * phases 3, 4, 5, 7 and 8.
     */
    static final boolean tickGame() {
        if ((MainCanvas.stateFlags & 0x00400000) != 0) {
            if (phase == 2) {
                sceneFlags |= 2;
            }
            Screen.refresh();
            openPauseMenu(phase >= 9);
        }
        frameCounter++;
        handleKeyEvents();

        switch (phase) {
            case 0:
                // Phase 0 sets up a fresh level and starts runPhase from step 0.
                beginLevel();
                progressBase = 0;
                phaseStep = 0;
                stepCounter = 0;
                phase = 2;
                break;

            case 1:
                runScene(0, null, 0, 0);
                break;

            case 2:
                runPhase();
                break;

            case 3:
                // Phase 3 saves, leaves the level and enters menu scene 4.
                saveGame();
                leaveLevel();
                modeFlags = 1;
                sceneId = 4;
                sceneFlags = 2;
                phase = 1;
                return true;

            case 4:
                clearMapState();
                leaveLevel();
                phase = 1;
                return true;

            case 5:
                // Phase 5 ends the game: it clears the in-progress bit, saves and shows scene 7.
                MainCanvas.stateFlags |= 0x00004000;
                leaveLevel();
                gameState[0] = (byte) (gameState[0] & 0xFFFFFFFE);
                saveGame();
                sceneId = 7;
                modeFlags = 1;
                phase = 1;
                sceneFlags = 2;
                return true;

            case 7:
                clearMapState();
                saveGame();
                MainCanvas.stateFlags |= 0x00100000;
                // The current level becomes the previous one before the new level from nextLevel
                // is stored.
                writeLevel(27, readLevel(26));

                writeLevel(26, nextLevel & 0x1ff);

                // The new level loads from step 1, and the bar starts from 2.
                progressBase = 2;
                phaseStep = 1;
                phase = 2;
                return true;

            case 8: {
                // Phase 8 reloads the current level; clearMapState keeps gameState, so byte 26 is
                // written back unchanged.
                int level = readLevel(26);
                clearMapState();
                writeLevel(26, level);
                progressBase = 2;
                phaseStep = 1;
                phase = 2;
                sceneFlags |= 2;
                sceneFlags &= ~8;
                return true;
            }

            case 9:
                // While the overlay is open, play is frozen and only the overlay scene updates.
                if ((sceneFlags & 1) != 0) {
                    runScene(0, null, 0, 36);
                    break;
                }
                if ((sceneFlags & 8) != 0) {
                    // When the count reaches zero the timer stops and the frozen actors are
                    // released.
                    pendingTimer--;
                    if (pendingTimer == 0) {
                        pendingTimer = 0;
                        setTimerState(false, 0, false);
                    }
                }
                hero.stepState();
                hero.updateCamera();
                drawCount = 0;
                // The hero goes into the queue first as kind 0, using the map depth at its row.
                drawQueue[drawCount++] = Screen.depthAt(Screen.mapIndex, hero.originY >> 8)
                        & 0x0000FFFF;

                for (int i = 0; i < 16; i++) {
                    Monster rec;
                    if (((rec = (Monster) actors[i + 1]).renderFlags & 0x8) == 0) {
                        continue;
                    }
                    if ((rec.renderFlags & 0x200) != 0) {
                        continue;
                    }
                    // Monsters that turn inactive during their own update are dropped before they
                    // are queued.
                    rec.update();
                    if ((rec.renderFlags & 0x8) == 0) {
                        continue;
                    }
                    // Slot-backed monsters on layers 1 or 2 whose slot is not finished copy their
                    // position into the slot each frame.
                    if ((rec.layerIndex == 2 || rec.layerIndex == 1) && rec.slotIndex != -1 && rec.extraId != -1 && (slotFlags[rec.slotIndex] & 1) == 0) {
                        slotX[rec.slotIndex] = (short) (rec.originX >> 8);
                        slotY[rec.slotIndex] = (short) (rec.originY >> 8);
                    }
                    // Depths of 1024 and up stay out of the sorted queue; paintGame draws them
                    // last, on top.
                    if (rec.depth >= 1024) {
                        continue;
                    }
                    drawQueue[drawCount++] = ((1 + i & 0xff) << 24 | 65536) | rec.depth & 0xffff;
                }

                break;

            case 10:
                if (++frameCounter >= 0) {
                    // Level 36 ends the game through phase 5; any other level goes to phase 7 to
                    // load the next one. The best score is updated either way.
                    phase = readLevel(26) == 36 ? 5 : 7;
                    updateBestScore();
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Paints one frame: an optional full clear, then a menu scene or the loading bar, or in play
     * the background and map, monster and hero shadows, the depth-sorted queue, top-layer
     * monsters, layer 0, the HUD and the overlay or softkey icon.
     */
    static final void paintGame(Graphics g) {
        if ((sceneFlags & 2) != 0) {
            sceneFlags &= ~2;
            g.setColor(0);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }

        if (phase == 1) {
            runScene(2, g, 0, 0);
        } else if (phase == 2) {
            paintLoading(g);
        }

        if (phase == 9) {
            if ((sceneFlags & 4) != 0) {
                sceneFlags &= ~4;
                g.setColor(flashColor);
                g.fillRect(Screen.viewX, Screen.viewY, Screen.viewWidth, Screen.viewHeight);
            } else {
                Screen.fillGradient(g, 0, 0, Screen.viewWidth, Screen.viewHeight - 48,
                        10693, 59135, 9);
                Screen.drawMap(Screen.mapIndex, g, Screen.shakeX, Screen.shakeY,
                        false);
            }

            for (int i = 0; i < 16; i++) {
                Monster rec;
                if (((rec = (Monster) actors[i + 1]).renderFlags & 0x208) == 8) {
                    rec.drawShadow(g);
                }
            }

            hero.drawShadow(g);
            paintDrawQueue(g);

            for (int i = 0; i < 16; i++) {
                Monster rec;
                if (((rec = (Monster) actors[i + 1]).renderFlags & 0x208) == 8 && rec.depth >= 1024) {
                    rec.paint(g);
                }
            }

            // Shake offsets are cleared once the map is drawn, so each setShake call moves only
            // one frame.
            Screen.shakeY = 0;
            Screen.shakeX = 0;
            Screen.drawLayer(g, 0);
            if ((sceneFlags & 1) == 0) {
                Screen.drawSprite(g, 1, 1, 0, 0, -1, true, 0,
                        (byte[]) Screen.resources[spriteBankIds[1]]);
                Screen.drawNumber(g, Screen.getShort(gameState, 2),
                        17, 1, 0, false, -1, 0);
            }
            if ((sceneFlags & 1) != 0) {
                MainCanvas.stateFlags |= 0x00800000;
                runScene(2, g, 0, 36);
            } else if (hero.state != 5) {
                ResourceManager.drawRegion(
                        g,
                        softKeyIcons,
                        Screen.viewX + Screen.viewWidth - 10,
                        Screen.viewY + Screen.viewHeight - 10, Graphics.TOP | Graphics.LEFT, 20, 0, 10, 10, 0);
            }
        }
    }

    static final void paintLoading(Graphics g) {
        // When Screen has no string table, textTable is put back into it; otherwise textTable
        // keeps Screen's current one.
        if (Screen.stringChars == null) {
            Screen.stringChars = GameController.textTable;
        } else {
            GameController.textTable = Screen.stringChars;
        }

        Screen.drawString(g, 0, Screen.viewWidth >> 1, Screen.viewHeight >> 1, 15, 0, 0, 0);
        int barX = Screen.viewX + 10;
        int barY = (Screen.viewY + Screen.viewHeight - 8) - 10;
        int barW = Screen.viewWidth - 20;
        g.setColor(16777215);
        g.drawRect(barX, barY, barW, 10);
        g.setColor(26763);
        // The bar grows with completed steps: progressBase 0 and phaseStep 2 on a 156-pixel bar
        // fill 153*2/4 = 76 pixels.
        int done = phaseStep - progressBase;
        int total = 4 - progressBase;
        g.fillRect(barX + 2, barY + 2, ((barW - 2) - 1) * Math.min(done, total)
                / total, 7);
    }

    // Sorts the queued draw entries by depth (low 16 bits) and paints them in order.
    static final void paintDrawQueue(Graphics g) {
        if (drawCount == 0) {
            return;
        }
        // Exchange sort of at most 20 entries, comparing depths as signed shorts so negative
        // depths draw first.
        for (int i = 0; i < drawCount - 1; i++) {
            for (int j = i + 1; j < drawCount; j++) {
                int first = drawQueue[i];
                int second = drawQueue[j];
                if ((short) (first & 0xffff) > (short) (second & 0xffff)) {
                    drawQueue[i] = second;
                    drawQueue[j] = first;
                }
            }

        }

        for (int i = 0; i < drawCount; i++) {
            int entry;
            int kind = (entry = drawQueue[i]) >> 16 & 0xff;
            int actorIndex = entry >> 24;
            switch (kind) {
                case 0:
                    hero.paint(g);
                    break;

                case 1:
                    // Monsters are not painted while hero.state is 8 or 9.
                    if (hero.state != 8 && hero.state != 9) {
                        actors[actorIndex].paint(g);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Reuses the first monster without active bit 0x8: it resets the motion fields and starts it
     * with initFromValues for types 1 and 2 or spawnAt for types 3 and 4, then returns its actor
     * index 1 to 16. It returns -1 when all 16 are active.
     */
    public static final int spawnActor(int x, int y, int type, int param, int kind, int extra,
            boolean flag) {
        for (int slot = 0; slot < 16; slot++) {
            Monster rec;
            if (((rec = (Monster) actors[slot + 1]).renderFlags & 0x8) != 0) {
                continue;
            }
            rec.renderFlags &= ~0x00040000;
            rec.anchorY = 0;
            rec.anchorX = 0;
            rec.subX = 0;
            rec.subY = 0;
            rec.fallSpeed = 0;
            switch (type) {
                case 1:
                case 2:
                    rec.initFromValues(x, y, type, kind, extra);
                    break;

                case 3:
                case 4:
                    rec.spawnAt(type, x, y, param, kind, extra);
                    break;

                default:
                    break;
            }
            return slot + 1;
        }

        return -1;
    }

    /**
     * Grows base by a tenth for every ten levels: base 5, divisor 2, level 23 gives 1 + 15/2 = 8.
     * A divisor of zero or less is treated as 1.
     */
    public static final int scaleByLevel(int kind, int base, int divisor, boolean scaled, int level) {
        if (divisor <= 0) {
            divisor = 1;
        }
        return 1 + ((base * (1 + (level / 10))) / divisor);
    }

    /**
     * Stores a higher score into the best-score int at saveData byte 9; it reaches storage with
     * the next writeSaveHeader.
     */
    static final boolean updateBestScore() {
        short score = Screen.getShort(gameState, 2);
        boolean beaten;
        if (score > Screen.getInt(saveData, 9)) {
            Screen.putInt(saveData, 9, score);
            beaten = true;
        } else {
            beaten = false;
        }
        return beaten;
    }

    /**
     * Starts or stops the timer that freezes actors with render bit 2. Starting with timer 0 does
     * nothing; the overlay flag also freezes the hero and companion unless the hero is already
     * frozen, and stopping unfreezes them only when the timer did.
     */
    static final void setTimerState(boolean active, int timer, boolean overlay) {
        if (active) {
            if (timer == 0) {
                return;
            }
            pendingTimer = timer;
            sceneFlags |= 8;
            if (overlay && (hero.renderFlags & 2) == 0) {
                if (hero.companion != null) {
                    hero.companion.renderFlags |= 2;
                }
                sceneFlags |= 0x10;
                hero.renderFlags |= 2;
            }
        } else {
            if ((sceneFlags & 0x10) != 0) {
                hero.renderFlags &= ~2;
                if (hero.companion != null) {
                    hero.companion.renderFlags &= ~2;
                }
            }
            sceneFlags &= ~0x18;
        }
        for (int i = 0; i < 16; i++) {
            AnimatedSprite pr;
            if (((pr = actors[i + 1]).renderFlags & 0x8) != 0) {
                if (active) {
                    pr.renderFlags |= 2;
                } else {
                    pr.renderFlags &= ~2;
                }
            }
        }
    }

    /**
     * Flips the sign on even frames, so amount 3 gives -3 and +3 on alternate frames.
     */
    static final void setShake(boolean horiz, boolean vert, int amount) {
        int value = amount;
        if ((frameCounter & 1) == 0) {
            value = -value;
        }
        if (horiz) {
            Screen.shakeX = value;
        }
        if (vert) {
            Screen.shakeY = value;
        }
    }

    /**
     * Opens the pause overlay only when it is closed and full is true.
     */
    static final void openPauseMenu(boolean full) {
        if ((sceneFlags & 1) == 0 && full) {
            sceneId = 22;
            modeFlags = 1;
            setTimerState(true, -1, true);
            togglePause();
        }
    }

    /**
     * Opens the overlay on scene 22 with actors frozen and music stopped, or closes it and,
     * outside phase 6, sets MainCanvas bit 0x00040000 so runScene requests the scene's music
     * again.
     */
    static final void togglePause() {
        if ((sceneFlags & 1) == 0) {
            sceneId = 22;
            modeFlags = 1;
            sceneFlags |= 1;
            setTimerState(true, -1, true);
            resetMusic();
            return;
        }
        sceneFlags &= ~1;
        setTimerState(false, 0, false);
        if (phase != 6) {
            MainCanvas.stateFlags |= 0x00040000;
        }
        Screen.refresh();
    }

    /**
     * Reads the row counts from record 8, sizes the slot as 129 bytes plus one bit per row of each
     * count, and loads the save image; counts of 20, 10, 0 and 8 give 129+3+2+0+1 = 135 bytes. An
     * invalid save resets settings and language to 5.
     */
    static final void initPlayerState() {
        ByteReader reader;
        if ((reader = ResourceManager.openRecord(8)) != null) {
            saveBuffer = ResourceManager.readRecord(reader, ResourceManager
                    .recordLength(reader));
            reader.data = null;
            ResourceManager.setBitBuffer(saveBuffer);
            itemRowCount = ResourceManager.readBits(8);
            monsterRowCount = ResourceManager.readBits(8);
            tableCount = ResourceManager.readBits(16);
            rowCountF = ResourceManager.readBits(16);
        }
        gameStateSize = 129 + ((tableCount + 7) >> 3);
        gameStateSize += (monsterRowCount + 7) >> 3;
        gameStateSize += (rowCountF + 7) >> 3;
        gameStateSize += (itemRowCount + 7) >> 3;
        saveSize = gameStateSize;

        saveData = new byte[saveSize + 13];
        gameState = new byte[gameStateSize];
        ResourceManager.loadSaveData(saveData);
        if (!isValidSave()) {
            settingsFlags = 5;
            languageSetting = 5;
        }
        dirtyFlag = false;
        lastSlot = -1;
        appLabel = readAppLabel(MainCanvas.mainApp);
    }

    static final void clearSaveBuffers() {
        gameState = null;
        saveBuffer = null;
        saveData = null;
        appLabel = null;
    }

    /**
     * Reloads the stored image before copying the slot, so unsaved changes in saveData are
     * discarded.
     */
    static final void loadGame() {
        ResourceManager.loadSaveData(saveData);
        copySlot(saveSlot, 0);
    }

    /**
     * The slot must be written before the header, since the checksum covers the slot bytes.
     */
    static final void saveGame() {
        copySlot(saveSlot, 1);
        writeSaveHeader();
    }

    // Mode 0 copies the slot into gameState, mode 1 writes gameState into the slot.
    private static void copySlot(int slot, int mode) {
        ResourceManager.setBitBuffer(saveData);
        // The shift binds after the addition, so slot 0 starts at bit (13+0)*8 = 104.
        ResourceManager.bitPosition = 13 + slot * gameStateSize << 3;
        if (mode == 0) {
            for (int i = 0; i < gameStateSize; i++) {
                gameState[i] = (byte) ResourceManager.readBits(8);
            }
        } else if (mode == 1) {
            for (int i = 0; i < gameStateSize; i++) {
                ResourceManager.writeBits(gameState[i] & 0xFF, 8);
            }
        }
    }

    /**
     * Reads a field of the given width starting at a byte offset inside a slot.
     */
    static final int readSaveField(int slot, int offset, int bits) {
        ResourceManager.setBitBuffer(saveData);
        ResourceManager.bitPosition = 13 + slot * gameStateSize + offset << 3;
        return ResourceManager.readBits(bits);
    }

    /**
     * Checks the three magic bytes and the stored checksum against the bytes from offset 9.
     * Settings and language are read into the fields even when the check fails, and
     * initPlayerState then overrides them.
     */
    static final boolean isValidSave() {
        ResourceManager.setBitBuffer(saveData);
        ResourceManager.bitPosition = 0;
        byte b1 = (byte) ResourceManager.readBits(8);
        byte b2 = (byte) ResourceManager.readBits(8);
        byte b3 = (byte) ResourceManager.readBits(8);
        settingsFlags = (byte) ResourceManager.readBits(8);
        languageSetting = (byte) ResourceManager.readBits(8);

        int storedSum = ResourceManager.readBits(16) << 16;
        storedSum += ResourceManager.readBits(16);
        if (b1 == 6 && b2 == 13 && b3 == 1) {
            if (checksumRange(9, saveSize + 4) == storedSum) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Writes the magic, settings, language and checksum, then hands the whole image to storage.
     */
    static final void writeSaveHeader() {
        ResourceManager.setBitBuffer(saveData);
        ResourceManager.bitPosition = 0;
        ResourceManager.writeBits(6, 8);
        ResourceManager.writeBits(13, 8);
        ResourceManager.writeBits(1, 8);
        ResourceManager.writeBits(settingsFlags, 8);
        ResourceManager.writeBits(languageSetting, 8);
        int checksum;
        ResourceManager.writeBits((checksum = checksumRange(9, saveSize + 4)) >> 16, 16);
        ResourceManager.writeBits(checksum & 0xFFFF, 16);
        ResourceManager.storeSaveData(saveData);
    }

    /**
     * Sums bytes as signed values, so 0x10 and 0xF0 add up to 16 - 16 = 0.
     */
    static final int checksumRange(int start, int length) {
        int sum = 0;
        for (int i = start; i < start + length; i++) {
            sum += saveData[i];
        }

        return sum;
    }

    /**
     * Returns the item row value plus add, with the row chosen by level.
     */
    static final int readItemEntry(int index, int add) {
        ResourceManager.setBitBuffer(saveBuffer);
        // Table rows are 16-bit values after a 6-byte header; the monster rows follow the
        // itemRowCount item rows.
        ResourceManager.bitPosition = 6 + index * 2 << 3;
        return add + ResourceManager.readBits(16);
    }

    static final int readMonsterEntry(int index, int add) {
        ResourceManager.setBitBuffer(saveBuffer);
        // With itemRowCount 4, monster row 2 starts at byte 6 + 8 + 4 = 18.
        ResourceManager.bitPosition = 6 + itemRowCount * 2 + index * 2 << 3;
        return add + ResourceManager.readBits(16);
    }

    /**
     * Starts a fresh game in the slot: every byte zero, the in-progress bit set and a score of 9.
     * With no lastSlot, the current and start levels are 29 and the previous ones read as 28;
     * otherwise lastSlot is the current level and level 29 the previous one.
     */
    static final void resetGameState() {
        for (int i = 0; i < gameState.length; i++) {
            gameState[i] = 0;
        }

        gameState[0] = 1;
        gameState[1] = 0;
        if (lastSlot == -1) {
            writeLevel(24, 29);
            writeLevel(25, -1);
            writeLevel(26, 29);
            writeLevel(27, -1);
        } else {
            writeLevel(26, lastSlot);
            writeLevel(27, 29);
            gameState[24] = gameState[27];
            gameState[25] = gameState[27];
        }
        Screen.putShort(gameState, 2, (short) 9);
        if (dirtyFlag) {
            Screen.putInt(gameState, 20, 9999);
        }
    }

    // Values are stored offset by 29; a negative byte reads back as 28.
    static final int readLevel(int index) {
        // A stored 7 reads as 36, the level that ends the game in phase 10.
        return 29 + (gameState[index] >= 0 ? gameState[index] : (byte) -1);
    }

    /**
     * Values below 29 are stored as they are, so -1 stays -1 and reads back as 28; 36 is stored as
     * 7.
     */
    static final void writeLevel(int index, int value) {
        gameState[index] = (byte) (value >= 29 ? value - 29 : value);
    }

    /**
     * Loads the "/gmg" resource as text; the label after either prefix is returned only when the
     * text prefix was present and the label is not "Null", otherwise null.
     */
    public static final String readAppLabel(MIDlet midlet) {
        byte[] data = (byte[]) ResourceManager.loadResource(midlet, resourcePrefix, 4);
        String text = new String(data);

        boolean isText;
        if ((isText = text.startsWith(textPrefix)) || text.startsWith(flagPrefix)) {
            String label = text.substring(textPrefix.length(), text.length());
            if (isText) {
                if (!label.equals(nullMarker)) {
                    return label;
                }
            }
        }
        return null;
    }

}
