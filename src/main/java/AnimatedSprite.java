/*
 * Plays frame animations stored in one packed byte array. animationOffset points at 1 + 2·data[0]
 * + 4·animation; the animation's byte 0 holds flags (1 loop, 2 and 4 boxes present), byte 1 the
 * frame count, and two-byte little-endian frame offsets follow. setAnimation or setFrame parse a
 * frame, and nextFrame advances it one tick per call while summing per-tick steps. updateVertices
 * turns the frame's boxes, first rectangle and first point into fixed-point values in vertices.
 * paint draws through drawParts, then advances; data must be set before any of these.
 */
import javax.microedition.lcdui.Graphics;

class AnimatedSprite {
    public byte[] data;
    /**
     * Bit 1 marks a non-looping animation that ran past its last frame; 2 and 4 mark that the
     * animation has an attack box and a hurt box; 8 and 16 that those boxes follow moveX and
     * moveY.
     */
    public int flags;
    /**
     * Bit 2 mirrors horizontally and bit 1 vertically; drawing, boxes, rectangles, points and
     * movement all honour it.
     */
    public int mirror;
    /**
     * Byte offset in data of the current animation, or -1 when none is selected, which makes
     * updateVertices return at once.
     */
    protected int animationOffset;
    private int frameBase;
    public int frameFlags;
    public int frameIndex;
    protected int frameTick;
    /**
     * Packed timing of the current frame: top byte is the duration in ticks, the next byte the
     * tick counted as frame end, then signed x and y steps per tick.
     */
    protected int frameInfo;
    /**
     * Step totals within the current frame; they reset on every frame change and shift parts,
     * rectangles and points whose flags ask for it.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Mirrored step totals kept across frames until the last frame ends; boxes with bits 4 or 8
     * follow them.
     */
    protected int moveX;
    protected int moveY;
    private int partsBase;
    private int rectBase;
    private int pointBase;
    private int attackBoxOffset;
    private int hurtBoxOffset;
    /**
     * Fourteen values with 8 fractional bits: 0 to 3 the attack box, 4 to 7 the hurt box, 8 to 11
     * the frame's first rectangle, each as left, top, right, bottom, then 12 and 13 the first
     * point.
     */
    public int[] vertices;
    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;
    /**
     * A part's layer number selects a bit here and the part is skipped when that bit is clear; -1
     * lets every part through.
     */
    public int partMask;
    public int originX;
    public int originY;
    /**
     * Added to posX and posY before paint drops 8 fractional bits, so positions are fixed point.
     */
    public int subX;
    public int subY;
    public int anchorX;
    public int anchorY;
    public int heading;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public byte mode;
    /**
     * Bit 1 lets paint draw; bit 2 or 4 stops paint from advancing frames.
     */
    public int renderFlags; // 渲染标志位
    public int stateBits; // 位域
    public int health;
    public int stateTimer;
    public int state;
    public int layerIndex;
    public int layerOffset;
    public int extra;

    public AnimatedSprite() {
        clear();
        vertices = new int[14];
        mode = 4;
        init();
    }

    public void fillPoints(int[] points) {
    }

    public void tick() {
    }

    public void setDirty(boolean dirty) {
    }

    /**
     * Bits of flags set in keepMask survive; every other field returns to its no-animation state,
     * with animationOffset -1 meaning none is selected.
     */
    public final void resetState(int keepMask) {
        flags &= keepMask;
        mirror = 0;
        animationOffset = -1;
        frameBase = 0;
        frameFlags = 0;
        frameIndex = 0;
        frameTick = 1;
        partMask = -1;
        // 16777216 is 1 << 24: a one-tick duration, end tick 0 and no steps, the same default
        // setFrame uses for frames without timing.
        frameInfo = 16777216;
        offsetY = 0;
        offsetX = 0;
        moveY = 0;
        moveX = 0;
        rectBase = 0;
        pointBase = 0;
        partsBase = 0;
    }

    public final void release() {
        clear();
        vertices = null;
    }

    public final void clear() {
        data = null;
        resetState(0);
    }

    public static final boolean hasLoop(AnimatedSprite sprite) {
        // Bit 1 of the animation's flag byte means it loops, so nextFrame wraps it instead of
        // setting the finished bit.
        return (sprite.data[sprite.animationOffset + 0] & 1) != 0;
    }

    public static final boolean isFrameEnd(AnimatedSprite sprite) {
        // Bits 16 to 23 of frameInfo give the tick at which isFrameEnd and setAnimation report true.
        return ((sprite.frameInfo >> 16) & 255) == sprite.frameTick;
    }

    public static final int getAnimation(AnimatedSprite sprite) {
        // Reverses the header offset from setAnimation: after a 1-byte count and two bytes per entry,
        // each animation takes 4 bytes.
        return (
                sprite.animationOffset - (1 + (sprite.data[0] << 1))
        ) >> 2;
    }

    public static final boolean isFinished(AnimatedSprite sprite) {
        // Set by nextFrame once a non-looping animation passes its last frame; setFrame clears it.
        return (sprite.flags & 1) != 0;
    }

    /**
     * Reads the frame entry from the table of two-byte little-endian offsets that follows the
     * animation header and resolves it relative to animationOffset.
     */
    public final void setFrame(int frame) {
        // The frame count is needed later to find the box data placed after the frame table.
        int frameCount = this.data[this.animationOffset + 1] & 255;
        // Example: with animationOffset 15 and frame 1 the entry sits at bytes 19 and 20, low byte
        // first.
        int entry = this.animationOffset + 2 + (frame << 1);
        this.frameBase = this.animationOffset + ((this.data[entry + 1] & 255) << 8) + (this.data[entry] & 255);
        this.frameFlags = this.data[this.frameBase + 0];
        int partCount = this.data[this.frameBase + 1] & 255;
        int rectCount = this.data[this.frameBase + 2] & 255;
        int pointCount = this.data[this.frameBase + 3] & 255;
        // Frame layout: four header bytes (flags, part, rectangle and point counts), then 7 bytes
        // per part, 5 per rectangle, 3 per point, then four timing bytes when frame flag 2 is set.
        int cursor = this.frameBase + 4;
        this.partsBase = cursor;
        cursor += partCount * 7;
        this.rectBase = cursor;
        cursor += rectCount * 5;
        this.pointBase = cursor;
        cursor += pointCount * 3;
        if ((this.frameFlags & 2) != 0) {
            // Timing bytes in order: duration, end tick, x step, y step; nextFrame restores the
            // steps' sign with byte casts.
            this.frameInfo = (this.data[cursor] << 24) + (this.data[cursor + 1] << 16) + ((this.data[cursor + 2] & 255) << 8) + (this.data[cursor + 3] & 255);
        } else {
            this.frameInfo = 16777216;
        }

        this.frameIndex = frame;
        this.frameTick = 1;
        this.offsetY = 0;
        this.offsetX = 0;
        this.moveY = 0;
        this.moveX = 0;
        this.flags &= -2;
        int boxEntry;
        boxEntry = this.animationOffset + 2 + (frameCount << 1);
        // the entry after the last frame holds an offset, relative to itself, to the box data
        int boxCursor = boxEntry + ((this.data[boxEntry + 1] & 255) << 8) + (this.data[boxEntry] & 255);
        boxCursor += 2;
        // Animation flag 2 means a 5-byte box record at boxCursor feeds vertices 0 to 3; its own
        // bits 4 or 8 make it follow movement and set flags bit 8.
        if ((this.data[this.animationOffset + 0] & 2) != 0) {
            this.attackBoxOffset = boxCursor;
            this.flags |= 2;
            if ((this.data[boxCursor + 0] & 4) != 0 || (this.data[boxCursor + 0] & 8) != 0) {
                this.flags |= 8;
            }

            boxCursor += 5;
        } else {
            // -11 clears flags bits 2 and 8 together; -21 below clears 4 and 16.
            this.flags &= -11;
        }

        // The hurt box record comes right after the attack box record when both exist.
        if ((this.data[this.animationOffset + 0] & 4) != 0) {
            this.hurtBoxOffset = boxCursor;
            this.flags |= 4;
            if ((this.data[boxCursor + 0] & 4) != 0 || (this.data[boxCursor + 0] & 8) != 0) {
                this.flags |= 16;
            }
        } else {
            this.flags &= -21;
        }

    }

    public final boolean setAnimation(int animation) {
        // Example: data[0] = 3 and animation 2 give 1 + 6 + 8 = 15.
        animation = 1 + (this.data[0] << 1) + (animation << 2);
        // Reselecting the current looping animation keeps its frame and tick so the loop runs on;
        // a non-looping one restarts at frame 0.
        if (this.animationOffset == animation) {
            if ((this.data[this.animationOffset + 0] & 1) == 0) {
                this.setFrame(0);
            }
        } else {
            this.animationOffset = animation;
            this.setFrame(0);
        }

        this.updateVertices(true);
        // True when the current frame's end tick equals frameTick; default timing has end tick 0,
        // so it gives false.
        if (((this.frameInfo >> 16) & 255) == this.frameTick) {
            return true;
        } else {
            return false;
        }
    }

    public final void drawParts(Graphics graphics, int x, int y) {
        int partCount;
        // With no parts the early return leaves the bounds from the previous call.
        if ((partCount = this.data[this.frameBase + 1] & 255) == 0) {
            return;
        }
        // Width and height first hold the largest right and bottom edges and become sizes after
        // the loop; parts at x 10 width 20 and x 5 width 10 give boundsX 5, right edge 30,
        // boundsWidth 25.
        this.boundsX = Integer.MAX_VALUE;
        this.boundsY = Integer.MAX_VALUE;
        this.boundsWidth = -1;
        this.boundsHeight = -1;
        int baseX = x + Screen.drawOffsetX;
        int baseY = y + Screen.drawOffsetY;
        int part = this.partsBase;

        for (int n = 0; n < partCount; ++n) {
            // Part record: image slot, clip table slot, flags, dx, dy, clip number, layer.
            int layer = this.data[part + 6] & 255;
            if ((this.partMask & 1 << layer) != 0) {
                int imageIndex = this.data[part + 0] & 255;
                int clipIndex = this.data[part + 1] & 255;
                // The byte at 1 + slot in data picks the Screen.resources entry.
                ImageBank bank = (ImageBank) Screen.resources[this.data[1 + imageIndex]];
                byte[] clips = (byte[]) Screen.resources[this.data[1 + clipIndex]];
                // Clip entries are four bytes of halved values, doubled back into pixels, so sizes
                // reach 510.
                int clip = (this.data[part + 5] & 255) << 2;
                int srcX = (clips[clip] & 255) << 1;
                int srcY = (clips[clip + 1] & 255) << 1;
                int width = (clips[clip + 2] & 255) << 1;
                int height = (clips[clip + 3] & 255) << 1;
                int transform = 0;
                // Part flags 16 and 32 set transform bits 2 and 1, which the sprite's mirror bits
                // then toggle.
                if ((this.data[part + 2] & 16) != 0) {
                    transform = 2;
                }

                if ((this.data[part + 2] & 32) != 0) {
                    transform |= 1;
                }

                transform ^= this.mirror;
                int dx;
                // Part flags 1 and 2 make the unsigned offsets negative; 4 and 8 add the frame's
                // step totals.
                if ((this.data[part + 2] & 1) != 0) {
                    dx = -(this.data[part + 3] & 255);
                } else {
                    dx = this.data[part + 3] & 255;
                }

                int dy;
                if ((this.data[part + 2] & 2) != 0) {
                    dy = -(this.data[part + 4] & 255);
                } else {
                    dy = this.data[part + 4] & 255;
                }

                if ((this.data[part + 2] & 4) != 0) {
                    dx += this.offsetX;
                }

                if ((this.data[part + 2] & 8) != 0) {
                    dy += this.offsetY;
                }

                int drawX;
                // Mirroring reflects the part around the base point so its far edge lands where
                // its near edge was: dx 4 and width 10 draw at baseX - 14.
                if ((this.mirror & 2) != 0) {
                    drawX = baseX - (dx + width);
                } else {
                    drawX = baseX + dx;
                }

                int drawY;
                if ((this.mirror & 1) != 0) {
                    drawY = baseY - (dy + height);
                } else {
                    drawY = baseY + dy;
                }

                ResourceManager.drawRegion(graphics, bank, drawX, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, width, height, transform);
                int mirrorDy = 0;
                int mirrorDx = 0;
                int spanX = width;
                int spanY = height;
                // Part flag 64 draws a horizontally flipped copy beside the first, on a side set
                // by the part's flip and the mirror, and doubles the span used for bounds.
                if ((this.data[part + 2] & 64) != 0) {
                    if ((this.mirror & 2) != 0) {
                        mirrorDx = (this.data[part + 2] & 16) != 0 ? width : -width;
                    } else {
                        mirrorDx = (this.data[part + 2] & 16) != 0 ? -width : width;
                    }

                    spanX <<= 1;
                    ResourceManager.drawRegion(graphics, bank, drawX + mirrorDx, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, width, height, transform ^ 2);
                }

                // Flag 128 does the same vertically; with both set a fourth copy flipped both ways
                // fills the corner.
                if ((this.data[part + 2] & 128) != 0) {
                    if ((this.mirror & 1) != 0) {
                        mirrorDy = (this.data[part + 2] & 32) != 0 ? height : -height;
                    } else {
                        mirrorDy = (this.data[part + 2] & 32) != 0 ? -height : height;
                    }

                    spanY <<= 1;
                    ResourceManager.drawRegion(graphics, bank, drawX, drawY + mirrorDy, Graphics.TOP | Graphics.LEFT, srcX, srcY, width, height, transform ^ 1);
                }

                if ((this.data[part + 2] & 192) == 192) {
                    ResourceManager.drawRegion(graphics, bank, drawX + mirrorDx, drawY + mirrorDy, Graphics.TOP | Graphics.LEFT, srcX, srcY, width, height, transform ^ 3);
                }

                // A copy placed left or above moves the bounds origin so the bounds cover both
                // copies.
                if (mirrorDx < 0) {
                    drawX += mirrorDx;
                }

                if (mirrorDy < 0) {
                    drawY += mirrorDy;
                }

                if (drawX < this.boundsX) {
                    this.boundsX = drawX;
                }

                if (drawY < this.boundsY) {
                    this.boundsY = drawY;
                }

                if (drawX + spanX > this.boundsWidth) {
                    this.boundsWidth = drawX + spanX;
                }

                if (drawY + spanY > this.boundsHeight) {
                    this.boundsHeight = drawY + spanY;
                }
            }

            part += 7;
        }

        this.boundsWidth -= this.boundsX;
        this.boundsHeight -= this.boundsY;
    }

    public final void nextFrame() {
        int frameCount = this.data[this.animationOffset + 1] & 255;
        // One call is one tick; once frameTick passes the duration the next frame loads, otherwise
        // the frame's steps are added.
        int duration = (this.frameInfo >> 24) & 255;
        ++this.frameTick;
        if (this.frameTick > duration) {
            // On the last frame, movement totals reset; a non-looping animation sets the finished
            // bit and pins frameTick at the duration so each later call lands here again.
            if (this.frameIndex == frameCount - 1) {
                this.moveY = 0;
                this.moveX = 0;
                if ((this.data[this.animationOffset + 0] & 1) == 0) {
                    this.flags |= 1;
                    this.frameTick = duration;
                    return;
                }

                this.frameIndex = 0;
                int entry;
                // Looping wraps to frame 0, parsing it as setFrame does but without rereading the
                // box data.
                entry = this.animationOffset + 2;
                this.frameBase = this.animationOffset + ((this.data[entry + 1] & 255) << 8) + (this.data[entry] & 255);
                this.frameFlags = this.data[this.frameBase + 0];
                int cursor = this.frameBase + 4;
                this.partsBase = cursor;
                cursor += (this.data[this.frameBase + 1] & 255) * 7;
                this.rectBase = cursor;
                cursor += (this.data[this.frameBase + 2] & 255) * 5;
                this.pointBase = cursor;
                cursor += (this.data[this.frameBase + 3] & 255) * 3;
                // frameInfo briefly holds the timing bytes' offset before the decoded value
                // replaces it.
                this.frameInfo = cursor;
                if ((this.frameFlags & 2) != 0) {
                    this.frameInfo = (this.data[this.frameInfo] << 24) + (this.data[this.frameInfo + 1] << 16) + ((this.data[this.frameInfo + 2] & 255) << 8) + (this.data[this.frameInfo + 3] & 255);
                } else {
                    this.frameInfo = 16777216;
                }
            } else {
                ++this.frameIndex;
                int nextEntry;
                nextEntry = this.animationOffset + 2 + (this.frameIndex << 1);
                this.frameBase = this.animationOffset + ((this.data[nextEntry + 1] & 255) << 8) + (this.data[nextEntry] & 255);
                this.frameFlags = this.data[this.frameBase + 0];
                int nextCursor = this.frameBase + 4;
                this.partsBase = nextCursor;
                nextCursor += (this.data[this.frameBase + 1] & 255) * 7;
                this.rectBase = nextCursor;
                nextCursor += (this.data[this.frameBase + 2] & 255) * 5;
                this.pointBase = nextCursor;
                nextCursor += (this.data[this.frameBase + 3] & 255) * 3;
                this.frameInfo = nextCursor;
                if ((this.frameFlags & 2) != 0) {
                    this.frameInfo = (this.data[this.frameInfo] << 24) + (this.data[this.frameInfo + 1] << 16) + ((this.data[this.frameInfo + 2] & 255) << 8) + (this.data[this.frameInfo + 3] & 255);
                } else {
                    this.frameInfo = 16777216;
                }
            }

            // Offsets restart per frame while moveX and moveY keep accumulating until the
            // animation ends.
            this.frameTick = 1;
            this.offsetY = 0;
            this.offsetX = 0;
            this.updateVertices(true);
        } else {
            if ((this.frameFlags & 2) != 0) {
                // The byte casts restore signed steps: a step byte of 254 adds -2 per tick.
                byte stepX = (byte) (this.frameInfo >> 8);
                byte stepY = (byte) this.frameInfo;
                this.offsetX += stepX;
                this.offsetY += stepY;
                this.moveX += (this.mirror & 2) != 0 ? -stepX : stepX;
                this.moveY += (this.mirror & 1) != 0 ? -stepY : stepY;
            }

            // Boxes only need rebuilding when one of them follows movement.
            this.updateVertices((this.flags & 24) != 0);
        }
    }

    public final void updateVertices(boolean recalc) {
        if (this.animationOffset == -1) {
            return;
        }
        // recalc rebuilds both boxes from data; otherwise they stay and only the rectangle and
        // point are refreshed.
        if (recalc) {
            for (int box = 0; box < 2; ++box) {
                int shiftY = 0;
                int shiftX = 0;
                int present;
                int slot;
                int cursor;
                if (box == 0) {
                    present = (this.flags & 2) != 0 ? 1 : 0;
                    slot = 0;
                    cursor = this.attackBoxOffset;
                    if (present != 0) {
                        if ((this.data[cursor + 0] & 4) != 0) {
                            shiftX = this.moveX;
                        }

                        if ((this.data[cursor + 0] & 8) != 0) {
                            shiftY = this.moveY;
                        }
                    }
                } else {
                    present = (this.flags & 4) != 0 ? 1 : 0;
                    slot = 4;
                    cursor = this.hurtBoxOffset;
                    if (present != 0) {
                        if ((this.data[cursor + 0] & 4) != 0) {
                            shiftX = this.moveX;
                        }

                        if ((this.data[cursor + 0] & 8) != 0) {
                            shiftY = this.moveY;
                        }
                    }
                }

                int left;
                int top;
                int width;
                int height;
                if (present != 0) {
                    // Box record: flags, x, y, half width, half height; flags 1 and 2 negate x and
                    // y.
                    byte boxFlags = this.data[cursor++];
                    left = ((boxFlags & 1) != 0 ? -(this.data[cursor++] & 255) : this.data[cursor++] & 255) + shiftX;
                    top = ((boxFlags & 2) != 0 ? -(this.data[cursor++] & 255) : this.data[cursor++] & 255) + shiftY;
                    width = (this.data[cursor++] & 255) << 1;
                    height = (this.data[cursor] & 255) << 1;
                } else {
                    height = 0;
                    width = 0;
                    top = 0;
                    left = 0;
                }

                // Example: left 3 and width 10 store 768 and 3328.
                this.vertices[slot + 0] = left << 8;
                this.vertices[slot + 1] = top << 8;
                this.vertices[slot + 2] = left + width << 8;
                this.vertices[slot + 3] = top + height << 8;
                // Mirroring negates and swaps the edges so left stays below right: 768 and 3328
                // become -3328 and -768.
                if ((this.mirror & 2) != 0) {
                    int swap = this.vertices[slot + 2];
                    this.vertices[slot + 2] = -this.vertices[slot + 0];
                    this.vertices[slot + 0] = -swap;
                }

                if ((this.mirror & 1) != 0) {
                    int swap = this.vertices[slot + 3];
                    this.vertices[slot + 3] = -this.vertices[slot + 1];
                    this.vertices[slot + 1] = -swap;
                }
            }
        }

        this.fillRect(0, this.vertices, 8);
        int point = this.getPoint(0);
        this.vertices[12] = point >> 16 << 8;
        // The short cast recovers the signed y from the low half of the packed point.
        this.vertices[13] = (short) point << 8;
    }

    public final boolean fillRect(int index, int[] out, int start) {
        // Frame flag 4 says rectangles exist; without them, or with an index at or past the count,
        // the four slots get zeros and the result is false.
        if ((this.data[this.frameBase + 0] & 4) != 0 && index < (this.data[this.frameBase + 2] & 255)) {
            int cursor = this.rectBase + index * 5;
            byte rectFlags;
            int shiftX = ((rectFlags = this.data[cursor++]) & 4) != 0 ? this.offsetX : 0;
            int shiftY = (rectFlags & 8) != 0 ? this.offsetY : 0;
            out[start + 0] = shiftX + ((rectFlags & 1) != 0 ? -(this.data[cursor++] & 255) : this.data[cursor++] & 255);
            out[start + 1] = shiftY + ((rectFlags & 2) != 0 ? -(this.data[cursor++] & 255) : this.data[cursor++] & 255);
            // Right and bottom come from the unshifted left and top, then all four take 8
            // fractional bits.
            out[start + 2] = out[start + 0] + ((this.data[cursor++] & 255) << 1) << 8;
            out[start + 3] = out[start + 1] + ((this.data[cursor] & 255) << 1) << 8;
            out[start + 0] <<= 8;
            out[start + 1] <<= 8;
            if ((this.mirror & 2) != 0) {
                int swap = out[start + 2];
                out[start + 2] = -out[start + 0];
                out[start + 0] = -swap;
            }

            if ((this.mirror & 1) != 0) {
                int swap = out[start + 3];
                out[start + 3] = -out[start + 1];
                out[start + 1] = -swap;
            }

            return true;
        } else {
            for (int n = start; n < start + 4; ++n) {
                out[n] = 0;
            }

            return false;
        }
    }

    public final int getPoint(int index) {
        // Frame flag 8 says points exist; a missing point returns 0, the same as a point at the
        // origin.
        if ((this.data[this.frameBase + 0] & 8) != 0 && index < (this.data[this.frameBase + 3] & 255)) {
            int cursor = this.pointBase + index * 3;
            byte pointFlags;
            int shiftX = ((pointFlags = this.data[cursor++]) & 4) != 0 ? this.offsetX : 0;
            int shiftY = (pointFlags & 8) != 0 ? this.offsetY : 0;
            int pointX = (short) (shiftX + ((pointFlags & 1) != 0 ? -(this.data[cursor++] & 255) : this.data[cursor++] & 255));
            int pointY = (short) (shiftY + ((pointFlags & 2) != 0 ? -(this.data[cursor] & 255) : this.data[cursor] & 255));
            if ((this.mirror & 2) != 0) {
                pointX = -pointX;
            }

            if ((this.mirror & 1) != 0) {
                pointY = -pointY;
            }

            // x goes in the high 16 bits and y in the low 16: x 5, y -3 give 0x0005FFFD, and >> 16
            // and a short cast undo it.
            return (pointX << 16) + (pointY & '\uffff');
        } else {
            return 0;
        }
    }

    public void init() {
        // Restores play defaults; resetState keeps the upper 16 bits of flags.
        subY = (subX = 0);
        heading = 1;
        velocityY = 0;
        velocityX = 0;
        mode = (byte) 2;
        renderFlags = 1;
        stateBits = 0;
        health = (stateTimer = (state = 0));
        resetState(-65536);
    }

    public final static void holdAnimation(AnimatedSprite sprite) {
        sprite.renderFlags |= 4;
    }

    public final static void resumeAnimation(AnimatedSprite sprite) {
        sprite.renderFlags &= -5;
    }

    public final static void setState(AnimatedSprite sprite, int clearMask, int setMask) {
        // Clears first, then sets, so a bit in both masks ends up set.
        sprite.stateBits = sprite.stateBits & ~clearMask | setMask;
    }

    public final void setMode(byte newMode, byte newMirror) {
        mode = newMode;
        mirror = newMirror;
        // Rebuilds vertices at once so the boxes match the new mirror.
        updateVertices(true);
    }

    public void paint(Graphics graphics) {
        if ((renderFlags & 1) != 0) {
            // posX plus subX drop their 8 fractional bits, then anchor and scroll offsets are
            // added.
            drawParts(graphics, (posX + subX >> 8) + anchorX + Screen.scrollX, (posY + subY >> 8) + anchorY + Screen.scrollY);
        }

        // holdAnimation sets bit 4 to freeze frames while drawing goes on.
        if ((renderFlags & 6) == 0) {
            nextFrame();
        }
    }
}
