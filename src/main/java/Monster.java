/*
 * Drives one enemy or item actor through numbered states. fillPoints, called from initFromValues,
 * loads a template row from GameController tables and picks the first state with updateState.
 * update() runs once a frame: it advances timers and moves the actor by the current state, chases
 * or attacks the hero, and calls updateState whenever a state ends. takeDamage, die and finish
 * handle hits, the death fall and removal, and spawnAt can reuse the actor as a short effect.
 * World positions carry 8 fractional bits, as the many >> 8 and << 8 conversions show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy actor whose behaviour is driven by its state value and by per-template rows in the
 * GameController tables.
 */
final class Monster extends AnimatedSprite {

    /**
     * Index into GameController.spriteBankIds. It comes from column 0 of the template row, or is 2
     * after spawnAt.
     */
    int bankIndex;
    int templateIndex;
    int extraId;
    // base index of this monster's animation frames in GameController.animations
    int animationBase;
    /**
     * Behaviour bits from itemFlags or monsterStats column 2. Bits tested here include 1 (idle or
     * chase), 2 knockback, 4 projectile, 8 no health loss, 32 shake, 64 melee, 256 no knockdown,
     * 512 shadow, 1024 transform, 2048 spawn type, 16384 contact attack and 65536.
     */
    int kindFlags;
    /**
     * A negative value makes takeDamage ignore hits. Items keep 0.
     */
    int initialHealth;
    int hitCount;
    /**
     * Ticks until the next attack, set to 16 times column 7 of the template row and counted down
     * only in state 1.
     */
    int cooldown;
    /**
     * Recomputed by updateGround on every update from the Y position, so a value given to spawnAt
     * lasts only until then.
     */
    int depth;
    /**
     * Vertical speed used by applyGravity, which lowers it by 225 on each call and subtracts it
     * from subY, so a positive value lifts the actor.
     */
    int fallSpeed;
    /**
     * A positive value counts hit-stun ticks down, a negative value counts up to 0, and in state 8
     * it counts down before recovery.
     */
    int actionTimer;
    /**
     * Horizontal speed in world units per tick, held within plus or minus 3072 by moveHorizontal.
     */
    int moveSpeed;
    // the spawn slot in GameController.slotFlags, -1 when the actor has none
    int slotIndex = -1;

    Monster(int partId) {
        // layerOffset is the slot passed to setActorImage when this actor's image is set.
        this.layerOffset = partId;
    }

    public final void tick() {
        this.release();
    }

    public final void setDirty(boolean force) {
        // stopMoving clears render bit 8, which makes update and paint return at once.
        this.stopMoving();
        this.resetState(0);
        // The actor data is kept only when the reset is not forced and bankIndex is below 3;
        // otherwise it is dropped.
        if (!force && this.bankIndex < 3) {
            return;
        }
        super.data = null;
    }

    public final void init() {
        super.init();
        // Layer 0 matches neither the item branch nor the monster branch of updateState.
        this.layerIndex = 0;
        this.kindFlags = 0;
    }

    /**
     * Array layout: [0] originX, [1] originY, [2] layer, [3] template row, [4] extraId.
     */
    public final void fillPoints(int[] aiOut) {
        this.originX = aiOut[0];
        this.originY = aiOut[1];
        this.layerIndex = (byte) aiOut[2];
        this.templateIndex = aiOut[3];
        this.extraId = aiOut[4];
        // Bit 8 makes the actor live for update and paint. Bit 1 is the one drawShadow needs.
        this.renderFlags = 9;
        this.kindFlags = 0;
        this.initialHealth = 0;
        this.hitCount = 0;
        // An extraId of -1 sets flag 256 and clears the slot, so later code skips the
        // GameController.slotFlags update for this actor.
        if (this.extraId == -1) {
            this.renderFlags |= 256;
            this.slotIndex = -1;
        }
        // Layer 2 reads a 5-wide itemKinds row; layer 1 reads a 16-wide monsterKinds row and a
        // 3-wide monsterStats row.
        if (this.layerIndex == 2) {
            this.bankIndex = GameController.itemKinds[this.templateIndex * 5 + 0];
            this.kindFlags = GameController.itemFlags[this.templateIndex];
            AnimatedSprite.setState(this, 63, GameController.itemKinds[this.templateIndex * 5 + 2]);
        } else if (this.layerIndex == 1) {
            this.bankIndex = GameController.monsterKinds[this.templateIndex * 16 + 0];
            this.kindFlags = GameController.monsterStats[this.templateIndex * 3 + 2];
            AnimatedSprite.setState(this, 63, GameController.monsterKinds[this.templateIndex * 16 + 8]);
            this.cooldown = GameController.monsterKinds[this.templateIndex * 16 + 7] * 16;
            // Frame indices in animations are offset by 9, so a base of 4 stores 13.
            this.animationBase = GameController.monsterKinds[this.templateIndex * 16 + 1] + 9;
            // Health is ten times the table value, so 5 gives 50 hit points, which are copied into
            // health below.
            this.initialHealth = 10 * GameController.monsterKinds[this.templateIndex * 16 + 6];
        }
        // Items never take the monster branch above, so they start with 0 health.
        this.health = this.initialHealth;
        this.heading = 3;
    }

    public final void stopMoving() {
        // Clearing bit 8 deactivates the actor, and state 0 with animation state 0 leaves nothing
        // running.
        this.renderFlags &= -9;
        this.state = 0;
        AnimatedSprite.setState(this, 63, 0);
    }

    public final void finish(boolean bSpawn, boolean bExplode) {
        // Bit 256 is set by fillPoints when extraId is -1, so such actors never touch slotFlags.
        if ((this.renderFlags & 256) == 0) {
            GameController.markSlotDone(this);
        }
        // Clearing the area with 0 undoes the mark of 1 that updateState writes over the box in
        // vertices 0 to 3.
        if ((this.stateBits & 16) != 0) {
            Screen.markArea(Screen.mapIndex, this.originX + this.vertices[0], this.originY + this.vertices[1], this.originX + this.vertices[2], this.originY + this.vertices[3], (byte) 0);
        }
        if (bExplode) {
            GameController.spawnActor(this.originX, this.originY, 2, -1, 0, -1, false);
        }
        if (bSpawn) {
            // Flag 2048 in kindFlags selects spawn type 4 instead of 3.
            int spawnType = (this.kindFlags & 2048) != 0 ? 4 : 3;
            // Returning here keeps the actor active, reused as the effect that spawnAt starts in
            // state 6.
            this.spawnAt(spawnType, this.originX, this.originY, -1, 0, 0);
            return;
        }
        this.stopMoving();
    }

    /**
     * Picks the next behaviour state: state 8 after a knockdown, 1 for idle with a random duration,
     * 2 for chase, or die() once bit 65536 is set.
     */
    public final void updateState() {
        this.stateTimer = 0;
        this.state = 0;
        // Bit 16 marks a knockback slide, so any new state starts without one.
        this.renderFlags &= -17;
        if (this.layerIndex == 2) {
            short animation;
            if ((animation = GameController.itemKinds[this.templateIndex * 5 + 1]) != -1) {
                // Column 1 of the item row names an animation, and -1 leaves the current one.
                this.renderFlags &= -5;
                this.setAnimation(GameController.animations[animation + 9]);
            }
        } else if (this.layerIndex == 1) {
            // Bit 65536 is set by die, so a dying monster is sent back to die instead of getting a
            // new state.
            if ((this.renderFlags & 65536) == 0) {
                if ((this.renderFlags & 4096) != 0) {
                    this.renderFlags &= -4097;
                    this.state = 8;
                    this.fallSpeed = 0;
                } else if ((this.kindFlags & 1) != 0) {
                    // Bit 8192 is set in update when an idle spell ends with the hero outside the
                    // sight box, so the next choice is to chase.
                    if ((this.renderFlags & 8192) == 0) {
                        this.state = 1;
                        // For example, a cooldown of 32 gives an idle spell between 32 and 48
                        // ticks.
                        this.stateTimer = Screen.randomRange(this.cooldown, this.cooldown + 16);
                    } else {
                        this.state = 2;
                    }
                } else {
                    this.state = 1;
                    this.stateTimer = Screen.randomRange(this.cooldown, this.cooldown + 16);
                }
                this.updateAnimation();
            } else {
                this.die();
            }
        }
        // Living actors with stateBits 16 mark their box with 1, and finish clears it again with
        // 0.
        if ((this.stateBits & 0x10) != 0 && (this.renderFlags & 65536) == 0) {
            Screen.markArea(Screen.mapIndex, this.originX + this.vertices[0], this.originY + this.vertices[1], this.originX + this.vertices[2], this.originY + this.vertices[3], (byte) 1);
        }
    }

    public final void spawnAt(int type, int x, int y, int depth, int kind, int extra) {
        // Bank 2 is used for every effect, whatever the actor's own template was.
        this.bankIndex = 2;
        GameController.setActorImage(type, this.layerOffset, GameController.spriteBankIds[this.bankIndex]);
        this.originX = x;
        this.originY = y;
        this.actionTimer = 0;
        this.kindFlags = 0;
        this.renderFlags = 9;
        // State 6 runs until the animation finishes and then calls finish(false, false), which
        // deactivates the actor.
        this.state = 6;
        this.depth = depth;
        AnimatedSprite.setState(this, 63, 0);
        // The second argument is 2 when the hero's heading is 3, and 0 otherwise.
        this.setMode(extra == 0 ? (byte) 0 : (byte) 8, (byte) (GameController.hero.heading == 3 ? 2 : 0));
        this.setAnimation(0);
    }

    /**
     * The values are staged through the shared spawnValues array because fillPoints() takes an
     * array.
     */
    public final void initFromValues(int x, int y, int layer, int template, int extraId) {
        this.actionTimer = 0;
        GameController.spawnValues[0] = x;
        GameController.spawnValues[1] = y;
        GameController.spawnValues[2] = layer;
        GameController.spawnValues[3] = template;
        GameController.spawnValues[4] = extraId;
        this.fillPoints(GameController.spawnValues);
        GameController.setActorImage(this.layerIndex, this.layerOffset, GameController.spriteBankIds[this.bankIndex]);
        this.updateState();
    }

    /**
     * Starts the death: the actor is thrown toward the side the hero faces, the screen is set to
     * white, and state 9 runs the fall until finish().
     */
    public final void die() {
        if ((this.renderFlags & 256) == 0) {
            // Bit 16 in the actor's spawn slot records that it died.
            GameController.slotFlags[this.slotIndex] |= 16;
        }
        // Adding 1280 gives an upward kick. The first applyGravity then moves subY by -1055, since
        // 1280 - 225 = 1055.
        this.fallSpeed += 1280;
        AnimatedSprite.setState(this, 63, 0);
        // 3072 is the largest speed moveHorizontal allows, so the body is thrown at full speed.
        this.moveSpeed = GameController.hero.facing == 1 ? 3072 : -3072;
        this.renderFlags |= 65536;
        // The mask clears bits 4096 and 512, so a pending knockdown cannot take over state 9.
        this.renderFlags &= -4609;
        GameController.flashColor = 16777215;
        GameController.sceneFlags |= 4;
        this.state = 9;
        this.updateAnimation();
    }

    public final boolean takeDamage(int fromX, int fromY, int damage, boolean applyKnockback, int xSlow, int iColorFilter) {
        // Any return of false means the hit did not land, and that happens only when initialHealth
        // is negative.
        ResourceManager.update();
        if (this.initialHealth < 0) {
            return false;
        }
        // kindFlags bit 8 blocks health loss, but the knockdown and knockback rules still apply.
        if ((this.kindFlags & 8) == 0) {
            this.health -= damage;
        }
        if (this.health <= 0) {
            this.die();
        } else if (this.hitCount > GameController.monsterKinds[this.templateIndex * 16 + 5] && (this.kindFlags & 256) == 0) {
            this.state = 7;
            this.renderFlags &= -262145;
            this.renderFlags |= 4096;
            this.updateAnimation();
            // Column 4 shifted by 10 gives the launch speed, for example 3 gives 3072. State 7
            // then falls until applyGravity reports landing.
            this.fallSpeed = GameController.monsterKinds[this.templateIndex * 16 + 4] << 10;
            this.hitCount = 0;
        } else if (applyKnockback && (this.kindFlags & 2) != 0) {
            this.renderFlags |= 16;
            if (GameController.hero.facing == 1) {
                this.moveSpeed += xSlow;
            } else {
                this.moveSpeed += -xSlow;
            }
        }
        return true;
    }

    public final int update() {
        // One random value from 0 to 255 per tick is passed to tryAttack and spawnProjectile.
        int iRand = ResourceManager.random.nextInt() & 255;
        // Inactive actors, and those with bit 2 set, do nothing this tick.
        if ((this.renderFlags & 8) == 0 || (this.renderFlags & 2) != 0) {
            return 0;
        }
        // The contact hit uses the attack box only when vertices 8 and 10 differ, the same test
        // attackPlayer uses.
        if ((this.kindFlags & 16384) != 0 && this.vertices[8] != this.vertices[10]) {
            this.attackPlayer(5);
        }
        // A screen shake on each animation frame end while kindFlags bit 32 is set.
        if ((this.kindFlags & 32) != 0 && AnimatedSprite.isFrameEnd(this)) {
            GameController.setShake(true, true, 2);
        }
        // With kindFlags bit 1024, a finished animation turns the actor into the template named in
        // column 9, unless that column is -1.
        if ((this.kindFlags & 1024) != 0 && AnimatedSprite.isFinished(this)) {
            this.actionTimer = 0;
            if (GameController.monsterKinds[this.templateIndex * 16 + 9] != -1) {
                this.initFromValues(this.originX, this.originY, 1, GameController.monsterKinds[this.templateIndex * 16 + 9], this.extraId);
            }
        }
        if ((this.renderFlags & 65536) == 0) {
            if (this.state == 8) {
                // Recovery from a knockdown waits out actionTimer and then clears 4096, so
                // updateState picks idle or chase.
                if (this.actionTimer > 0) {
                    --this.actionTimer;
                } else {
                    this.renderFlags &= -4097;
                    this.updateState();
                }
            } else if (this.state == 7) {
                AnimatedSprite.resumeAnimation(this);
            } else if (this.state != 7) {
                // Bits 0x40000 or 0x200000, which isWalkable sets on terrain 3 or 4, force the
                // hurt state 3 when the template has a slot 2 animation. The held animation keeps
                // the frame still.
                if (((this.renderFlags & 262144) != 0 || (this.renderFlags & 2097152) != 0)
                        && GameController.animations[this.animationBase + 2] != -1
                        && this.state != 3) {
                    this.state = 3;
                    this.updateAnimation();
                    AnimatedSprite.holdAnimation(this);
                }
                // A positive actionTimer counts down the hit-stun ticks, shaking the sprite with its
                // animation held, and the animation runs again on the last tick.
                if (this.actionTimer > 0) {
                    if (GameController.animations[this.animationBase + 2] != -1 && this.state != 3) {
                        this.state = 3;
                        this.updateAnimation();
                    }
                    this.toggleFlip();
                    AnimatedSprite.holdAnimation(this);
                    --this.actionTimer;
                    if (this.actionTimer == 0) {
                        AnimatedSprite.resumeAnimation(this);
                    }
                } else {
                    // subX holds the shake offset from toggleFlip, so it is cleared once the stun
                    // is over.
                    this.subX = 0;
                    // Hero state 10 keeps hitCount, so hits keep adding up toward a knockdown.
                    if (GameController.hero.state != 10) {
                        this.hitCount = 0;
                    }
                    // A negative actionTimer counts up to 0 while the animation runs.
                    if (this.actionTimer < 0) {
                        ++this.actionTimer;
                        AnimatedSprite.resumeAnimation(this);
                    }
                }
            }
        }
        switch (this.state) {
            case 3: {
                // moveHorizontal returns true once the slide has slowed to a stop, which ends bit
                // 16.
                if ((this.renderFlags & 16) != 0 && this.moveHorizontal()) {
                    this.renderFlags &= -17;
                }
                if (!this.applyGravity()) break;
                // Landing clears 0x40000, but the actor stays in state 3 while still stunned or
                // sliding.
                this.renderFlags &= -262145;
                if (this.actionTimer > 0 || (this.renderFlags & 16) != 0) break;
                this.updateState();
                break;
            }
            case 4: {
                if (!AnimatedSprite.isFinished(this)) break;
                this.updateState();
                break;
            }
            case 5: {
                if (AnimatedSprite.isFinished(this)) {
                    if ((this.kindFlags & 0x20000) != 0) {
                        // Bit 0x8000 blocks later projectile attacks in tryAttack.
                        this.renderFlags |= 32768;
                    }
                    this.updateState();
                    break;
                }
                // A projectile is fired on a frame end, but during the action timer only when
                // kindFlags bit 65536 allows it.
                if (!AnimatedSprite.isFrameEnd(this) || this.actionTimer != 0 && (this.kindFlags & 65536) == 0) break;
                this.spawnProjectile(iRand);
                break;
            }
            case 6: {
                if (this.layerIndex == 4) {
                    // Layer 4 effects hit the hero with strength 4 on every tick until their
                    // animation ends.
                    this.attackPlayer(4);
                }
                if (!AnimatedSprite.isFinished(this)) break;
                this.finish(false, false);
                break;
            }
            case 7: {
                if (!this.applyGravity()) break;
                this.state = 8;
                // updateState resets state, and because takeDamage set bit 4096 it picks state 8
                // and clears that bit.
                this.updateState();
                break;
            }
            case 9: {
                // The corpse is mirrored by the side of the hero it is on, using animations[1] or
                // animations[3].
                this.mirror = (byte) GameController.animations[0 + this.getFacing()];
                this.actionTimer = 0;
                // The mask clears bits 2 and 4, and actionTimer is cleared, so stun handling
                // cannot interfere with the fall.
                this.renderFlags &= -7;
                this.moveHorizontal();
                if (!this.applyGravity()) break;
                // On landing, finish raises an effect at the spot and reuses this actor as spawn
                // type 3 or 4.
                this.finish(true, true);
                break;
            }
        }
        this.setMode((byte) this.mode, (byte) GameController.animations[0 + this.getFacing()]);
        if (this.layerIndex == 1) {
            // -524481 clears bits 64 to 127 and bit 524288, and bit 64 is set again at once, so
            // updateAnimation() runs unless the sight check below clears it.
            this.renderFlags &= -524481;
            this.renderFlags |= 64;
            // hero's bounding box overlaps this monster's sight area
            if (GameController.hero.originX + GameController.hero.vertices[2] >= this.originX + this.vertices[4] && GameController.hero.originY + GameController.hero.vertices[3] >= this.originY + this.vertices[5] && GameController.hero.originX + GameController.hero.vertices[0] <= this.originX + this.vertices[6] && GameController.hero.originY + GameController.hero.vertices[1] <= this.originY + this.vertices[7]) {
                // Setting 0x80080 adds bit 0x80000 (hero in sight) and bit 128 (attack allowed).
                // Clearing 8192 keeps the monster idle while it can see the hero.
                this.renderFlags |= 524416;
                this.renderFlags &= -8193;
            }
            if ((this.renderFlags & 64) != 0) {
                this.updateAnimation();
            }
            // cooldown keeps decreasing in state 1 after reaching zero, so it is held at 0 here.
            if (this.cooldown < 0) {
                this.cooldown = 0;
            }
            if (this.state == 1) {
                --this.cooldown;
                --this.stateTimer;
                if (this.stateTimer <= 0) {
                    // An idle spell ending with the hero out of sight makes the next updateState
                    // choose chase, for monsters with kindFlags bit 1.
                    if ((this.renderFlags & 0x80000) == 0) {
                        this.renderFlags |= 8192;
                    }
                    this.updateState();
                } else if (this.cooldown <= 0 && (this.renderFlags & 128) != 0) {
                    // The attack starts only when the cooldown is over and the hero is inside the
                    // sight box.
                    this.tryAttack(iRand);
                }
            } else if (this.state == 2) {
                int dy = 0;
                int dx = 0;
                if (this.actionTimer > 0) {
                    this.velocityX = 0;
                } else {
                    // The step is column 4 shifted by 8, for example 2 gives 512, and it is 0
                    // while stunned.
                    this.velocityX = GameController.monsterKinds[this.templateIndex * 16 + 4] << 8;
                }
                // dx moves along Y and dy along X. The Y gap is closed first, then the X gap, and
                // only when both are within one step does the monster try to attack.
                if (this.originY - this.velocityX > GameController.hero.originY) {
                    dx = -this.velocityX;
                } else if (this.originY + this.velocityX < GameController.hero.originY) {
                    dx = this.velocityX;
                } else if (this.originX - this.velocityX > GameController.hero.originX) {
                    dy = -this.velocityX;
                } else if (this.originX + this.velocityX < GameController.hero.originX) {
                    dy = this.velocityX;
                } else if ((this.renderFlags & 128) != 0 && this.tryAttack(iRand)) {
                    this.updateState();
                }
                // The step is taken only onto a tile that reads 0 with terrain above 4, otherwise
                // the monster stays in place.
                if (Screen.tileAt(Screen.mapIndex, this.originX + dy, this.originY + dx) == 0 && Screen.terrainAt(Screen.mapIndex, this.originX + dy, this.originY + dx, false) > 4) {
                    this.originX += dy;
                    this.originY += dx;
                }
                this.updateAnimation();
            }
            // Terrain 3 or 4 stops any slide. isWalkable also sets 0x240000, which forces state 3
            // on the next tick.
            if (!this.isWalkable(this.originX, this.originY)) {
                this.moveSpeed = 0;
            }
        }
        this.updateGround();
        return 0;
    }

    public final boolean tryAttack(int r) {
        // The parameter r is not read here.
        boolean attacking = false;
        // A projectile attack needs kindFlags bit 4, more than one inactive actor, fewer than 3
        // special actors, and bit 0x8000 clear; otherwise flag 64 chooses a melee attack.
        if ((this.kindFlags & 4) != 0 && GameController.countInactiveActors() > 1 && GameController.countSpecialActors() < 3 && (this.renderFlags & 0x8000) == 0) {
            // A projectile attack still needs a slot 5 animation, otherwise no attack starts.
            if (GameController.animations[this.animationBase + 5] != -1) {
                this.state = 5;
                attacking = true;
            }
        } else if ((this.kindFlags & 64) != 0 && GameController.animations[this.animationBase + 4] != -1) {
            this.state = 4;
            attacking = true;
        }
        if (attacking) {
            // Bit 0x100000 makes updateAnimation() restart the animation even if the frame matches.
            this.renderFlags |= 0x100000;
            this.updateAnimation();
            // For example, column 7 equal to 2 gives a 32-tick cooldown.
            this.cooldown = 16 * GameController.monsterKinds[this.templateIndex * 16 + 7];
        }
        return attacking;
    }

    public final void spawnProjectile(int r) {
        short iType = GameController.monsterKinds[this.templateIndex * 16 + 9];
        int x;
        // At most 3 special actors may exist. The cooldown below is reset even when no projectile
        // spawns.
        if ((x = GameController.countSpecialActors()) < 3) {
            x = this.originX + this.vertices[12];
            int y = this.originY + this.vertices[13];
            // keep the spawn point inside the map
            if (x < 0) {
                x = 0;
            } else if (x >= Screen.mapInfo[Screen.mapIndex * 22 + 4] << 8) {
                // mapInfo columns 4 and 5 give the map size in whole units. For example, a width
                // of 20 clamps x to at most 19 << 8 = 4864.
                x = Screen.mapInfo[Screen.mapIndex * 22 + 4] - 1 << 8;
            }
            if (y < 0) {
                y = 0;
            } else if (y >= Screen.mapInfo[Screen.mapIndex * 22 + 5] << 8) {
                y = Screen.mapInfo[Screen.mapIndex * 22 + 5] - 1 << 8;
            }
            GameController.spawnActor(x, y, 1, -1, iType, -1, false);
        }
        // Column 9 names both the projectile template used above and the template that kindFlags
        // bit 1024 switches to.
        this.cooldown = 16 * GameController.monsterKinds[this.templateIndex * 16 + 7];
    }

    /**
     * Returns 3 when the actor is past the hero on the X axis, otherwise 1; the value indexes
     * animations[0..3] for the mirror mode.
     */
    public final int getFacing() {
        if (this.originX - GameController.hero.originX > 0) {
            return 3;
        }
        return 1;
    }

    /**
     * Maps state to a frame slot: 0 idle, 1 chase, 2 hurt or fall, 4 melee, 5 projectile. A slot
     * set to -1 falls back to slot 0.
     */
    public final void updateAnimation() {
        int facing = 0;
        int slot = 0;
        switch (this.state) {
            case 4: {
                slot = 4;
                break;
            }
            case 5: {
                slot = 5;
                break;
            }
            case 2: {
                slot = 1;
                break;
            }
            case 3:
            case 7:
            case 8:
            case 9: {
                slot = 2;
                break;
            }
        }
        facing = this.getFacing();
        short animation;
        if ((animation = GameController.animations[this.animationBase + slot]) == -1) {
            animation = GameController.animations[this.animationBase + 0];
        }
        // The animation is set again only when it differs or when tryAttack has forced a restart,
        // so a running animation is not reset each tick.
        if (AnimatedSprite.getAnimation(this) != animation || (this.renderFlags & 0x100000) != 0) {
            this.renderFlags &= -1048577;
            this.setMode((byte) this.mode, (byte) GameController.animations[0 + facing]);
            this.setAnimation(animation);
        }
    }

    final boolean isWalkable(int x, int y) {
        int tileCode;
        if ((tileCode = Screen.terrainAt(Screen.mapIndex, x, y, false)) == 4 || tileCode == 3) {
            // Sets both 0x40000 and 0x200000, which force state 3 in update and make applyGravity
            // let the actor sink.
            this.renderFlags |= 0x240000;
            return false;
        }
        return true;
    }

    public final boolean moveHorizontal() {
        boolean stopped = false;
        if (this.moveSpeed >= 3072) {
            this.moveSpeed = 3072;
        } else if (this.moveSpeed <= -3072) {
            this.moveSpeed = -3072;
        }
        int nextX = this.originX + this.moveSpeed;
        // bounce back off blocked tiles outside the allowed range
        if (this.moveSpeed != 0 && Screen.tileAt(Screen.mapIndex, nextX, this.originY) != 0 && (nextX >> 8 <= Screen.mapInfo[Screen.mapIndex * 22 + 0xA] && (this.kindFlags & 65536) == 0 || nextX >> 8 >= Screen.mapInfo[Screen.mapIndex * 22 + 0xA] + Screen.mapInfo[Screen.mapIndex * 22 + 0xC] && (this.kindFlags & 65536) == 0)) {
            nextX = this.originX;
            this.moveSpeed = -this.moveSpeed;
        }
        if (nextX < 0) {
            nextX = 0;
        } else if (nextX >= Screen.mapInfo[Screen.mapIndex * 22 + 4] << 8) {
            nextX = Screen.mapInfo[Screen.mapIndex * 22 + 4] - 1 << 8;
        }
        this.originX = nextX;
        if (this.moveSpeed != 0) {
            // Speeds of 32 or less stop and report true. Larger speeds hit the hero with strength
            // 5 and slow by 768. For example, 3072, 2304, 1536 and 768 are followed by 32, and the
            // next call stops.
            if (Math.abs(this.moveSpeed) <= 32) {
                stopped = true;
                this.moveSpeed = 0;
            } else {
                this.attackPlayer(5);
                if (Math.abs(this.moveSpeed) - 768 < 32) {
                    this.moveSpeed = this.moveSpeed > 0 ? 32 : -32;
                } else {
                    this.moveSpeed -= this.moveSpeed > 0 ? 768 : -768;
                }
            }
        }
        return stopped;
    }

    public final int updateGround() {
        this.depth = Screen.depthAt(Screen.mapIndex, this.originY >> 8);
        return this.depth;
    }

    public final void drawShadow(Graphics g) {
        if ((this.renderFlags & 8) == 0) {
            return;
        }
        int shadowed = 0;
        if ((this.kindFlags & 512) != 0) {
            // The shadow needs kindFlags bit 512 and renderFlags bit 1 together.
            shadowed = (this.renderFlags & 1) != 0 ? 1 : 0;
        }
        this.posX = Screen.worldToPixelX(Screen.mapIndex, this.originX);
        this.posY = Screen.worldToPixelY(Screen.mapIndex, this.originY);
        // The shadow is drawn only for kindFlags bit 512 together with renderFlags bit 1, and never
        // while bit 0x200000 is set.
        if ((this.renderFlags & 0x200000) == 0 && shadowed != 0) {
            // The shadow image is drawn 8 pixels left of and 3 pixels above the actor's screen
            // point.
            int iPxX = Screen.viewX + (this.posX >> 8) - 8;
            int iPxY = Screen.viewY + (this.posY >> 8) - 3;
            Image shadowImage = GameController.effectImages[0].frames[0];
            g.drawImage(shadowImage, iPxX + Screen.cameraX, iPxY + Screen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g) {
        if ((this.renderFlags & 8) == 0) {
            return;
        }
        this.posX = Screen.worldToPixelX(Screen.mapIndex, this.originX);
        this.posY = Screen.worldToPixelY(Screen.mapIndex, this.originY);
        super.paint(g);
        // Bit 0x1000000 draws the second effect image once, 12 pixels left and 24 pixels above,
        // and is then cleared.
        if ((this.renderFlags & 0x1000000) != 0) {
            this.renderFlags &= -16777217;
            int iPxX = Screen.viewX + (this.posX >> 8) - 12;
            int iPxY = Screen.viewY + (this.posY >> 8) - 24;
            Image exclImage = GameController.effectImages[1].frames[0];
            g.drawImage(exclImage, iPxX + Screen.cameraX, iPxY + Screen.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        // While knocked down, sprite 6 from bank 1 is drawn above the actor. The frame alternates
        // with the parity of frameCounter.
        if (this.state == 8 && (this.kindFlags & 256) == 0) {
            Screen.drawSprite(g, Screen.pixelOf(Screen.mapIndex, this.originX >> 8), Screen.depthAt(Screen.mapIndex, this.originY + this.subY >> 8) - this.boundsHeight, 6, GameController.frameCounter & 1, -1, true, 0, (byte[]) Screen.resources[GameController.spriteBankIds[1]]);
        }
    }

    public final int computeDamage(int divisor) {
        int damage;
        // Damage is capped at a quarter of the hero's maxEnergy value, for example 100 gives a cap
        // of 25.
        if ((damage = GameController.scaleByLevel(GameController.monsterKinds[this.templateIndex * 16 + 6], GameController.monsterStats[this.templateIndex * 3 + 1], divisor, false, 1)) > GameController.hero.maxEnergy >> 2) {
            damage = GameController.hero.maxEnergy >> 2;
        }
        return damage;
    }

    public final void toggleFlip() {
        // Each call flips bit 16384 and moves subX by 768 in turn, so the stunned sprite shakes by
        // 768 either way around its place.
        this.renderFlags ^= 16384;
        this.subX += (this.renderFlags & 16384) != 0 ? 768 : -768;
    }

    public final void attackPlayer(int dmg) {
        // The attack box in vertices 8 to 11 is used when vertices 8 and 10 differ, otherwise the
        // body box in vertices 0 to 3.
        int box = this.vertices[8] != this.vertices[10] ? 8 : 0;
        GameController.hero.checkCollisions(this.originX + this.vertices[0 + box], this.originY + this.vertices[1 + box], this.originX + this.vertices[2 + box], this.originY + this.vertices[3 + box], this, dmg);
    }

    public final boolean applyGravity() {
        // Column 15 of the template row sets how far the actor may sink below the ground before it
        // dies.
        short floorOffset = GameController.monsterKinds[this.templateIndex * 16 + 15];
        this.fallSpeed -= 225;
        // The fall does not move while the hero has both bits 0x80 and 0x400000, unless this actor
        // is dying.
        if ((GameController.hero.renderFlags & 0x80) == 0 || (GameController.hero.renderFlags & 0x400000) == 0 || (this.renderFlags & 65536) != 0) {
            int probeY = this.subY - this.fallSpeed - floorOffset + this.originY;
            // The step is taken only if the new screen position stays below Screen.floorLevel, so
            // the actor cannot rise past that line.
            if (Screen.worldToPixelY(Screen.mapIndex, probeY) >> 8 > Screen.floorLevel) {
                this.subY -= this.fallSpeed;
            }
        }
        if (this.subY >= 0) {
            // Normally a landing snaps subY back to 0. With 0x200000 set the actor keeps sinking,
            // and dies once subY passes floorOffset.
            if ((this.renderFlags & 0x200000) == 0) {
                this.subY = 0;
            } else if (this.subY > floorOffset && (this.renderFlags & 65536) == 0) {
                this.die();
                this.renderFlags &= -2097153;
                return false;
            }
            return true;
        }
        // A negative subY means the actor is still in the air, so states 3, 7 and 9 keep falling.
        return false;
    }
}
