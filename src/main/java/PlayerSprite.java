/*
 * Runs the player each frame. stepState reads Screen.keyState and turns it into a state number and
 * bits in renderFlags, tests the player's boxes against the 16 actors in
 * GameController.actors[1..16] through checkCollisions, then calls moveWithCollision for the
 * horizontal move. checkLanding runs the vertical axis through subY and verticalSpeed. When the
 * player touches a suitable actor, the companion Monster copies that actor and bit 0x1000 is set;
 * swapWithCompanion later writes the companion's state back to that actor. Energy is a short at
 * offset 2 of GameController.gameState, read and written through Screen.getShort and
 * Screen.putShort.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerSprite
  extends AnimatedSprite
{
  /**
   * Input timer. Resets set it to 24 or 16. When no key is held, stepState drops it to -5 and
   * counts up each frame, clearing the input latches when it reaches 0. While it is negative,
   * applyInput adds only 256 per key instead of the full acceleration.
   */
  int cooldown;
  /**
   * 0 is idle, 1 homes in (updateTarget, swap without hop) and 2 is set with bit 0x400000 or a
   * hop. It also offsets the animation table and is passed as damage level 4 * attackMode.
   */
  int attackMode;
  /**
   * resetState writes this value into energy before it overwrites it with 9, so a reset restores
   * the previous maximum.
   */
  int maxEnergy;
  /**
   * Integrated by checkLanding: subY -= verticalSpeed each frame, minus 325 of gravity, so a
   * positive value drives subY negative until it comes back to 0.
   */
  int verticalSpeed;
  /**
   * Larger of |velocityX| and |velocityY|, refreshed by moveWithCollision after stepState has
   * already used last frame's value to choose the state.
   */
  int speedMagnitude;
  /**
   * Raised by 4 per contact hit. While positive, stepState counts it down and toggles bit 0x4. A
   * negative value climbs back to 0.
   */
  int hurtFrames;
  /**
   * Only 1 or 3 are assigned. 1 << facing gives mode byte 2 or 8, and facing also indexes
   * GameController.animations.
   */
  int facing;
  /**
   * Created in the constructor and set to null by tick. Most methods use it without a null check,
   * so tick must be the last call.
   */
  Monster companion;
  
  /**
   * heading 2 makes consumeHealth push knockback into velocityY until stepState copies facing into
   * heading.
   */
  PlayerSprite()
  {
    this.layerOffset = 0;
    this.companion = new Monster(-1);
    this.heading = 2;
  }
  
  /**
   * reserved and pass do not change the result. Only target's template, base, level and scaled
   * feed scaleByLevel.
   */
  public final int computeDamage(Monster target, int base, int reserved, int pass, int level, boolean scaled)
  {
    // Damage is computed from stat 1's low byte and the template's first monsterStats column (3
    // entries per template).
    return GameController.scaleByLevel(GameController.gameState[1] & 0xFF, base, GameController.monsterStats[(target.templateIndex * 3 + 0)], scaled, level);
  }
  
  /**
   * renderFlags is set to exactly 9 (bits 0x1 and 0x8), which drops every other bit. A null array
   * keeps the current origin.
   */
  public final void fillPoints(int[] points)
  {
    if (points != null)
    {
      this.originX = points[0];
      this.originY = points[1];
    }
    this.renderFlags = 9;
    this.facing = 1;
  }
  
  public final void tick()
  {
    release();
    if (this.companion != null)
    {
      this.companion.release();
      this.companion = null;
    }
  }
  
  /**
   * force is not read. Both sprites are cleared, and the companion only while it still exists.
   */
  public final void setDirty(boolean force)
  {
    clear();
    if (this.companion != null) {
      this.companion.clear();
    }
  }
  
  /**
   * Ordered: the energy restore reads 0x40000 and maxEnergy before both are overwritten.
   */
  public final void resetState()
  {
    if ((this.renderFlags & 0x40000) != 0) {
      Screen.putShort(GameController.gameState, 2, (short)this.maxEnergy);
    }
    // The mask clears 0x20000000, 0x400000, 0x40000, 0x1000, 0x800, 0x200, 0x100, 0x40, 0x20 and
    // 0x10, then sets 0x1.
    this.renderFlags = (this.renderFlags & 0xDFBBE48F | 0x1);
    this.stateTimer = 0;
    this.subX = (this.subY = 0);
    this.anchorX = (this.anchorY = 0);
    this.attackMode = 0;
    // stopMovement still sees the old velocities here. Any cooldown it sets is overwritten by 24
    // just below.
    stopMovement();
    this.state = 0;
    this.cooldown = 24;
    this.subY = 0;
    this.subX = 0;
    this.facing = 1;
    this.maxEnergy = 9;
    // Spawn point in 8.8 fixed point: 10240 >> 8 = 40 and 6144 >> 8 = 24 pixels. updateCamera
    // scrolls there.
    this.originX = 10240;
    this.originY = 6144;
    this.velocityY = (this.velocityX = 0);
    updateCamera();
  }
  
  /**
   * Sets 0x10 and clears 0x80, so checkLanding applies gravity again. State 10 has no case of its
   * own, so stepState runs it through the default branch.
   */
  public final void beginFall()
  {
    this.renderFlags |= 0x10;
    this.cooldown = 24;
    this.renderFlags &= 0xFFFFFF7F;
    this.state = 10;
    this.attackMode = 0;
  }
  
  /**
   * Clears 0x40 and 0x10.
   */
  public final void stopMovement()
  {
    this.attackMode = 0;
    this.renderFlags &= 0xFFFFFFAF;
    // Only an exact speed of 1792 on either axis, with a direction key (0x1E) held, keeps the
    // current state and just shortens cooldown to 16. Otherwise state 0 is restored unless 0x80000
    // is set.
    if (((Screen.keyState & 0x1E) != 0) && ((this.velocityX == 1792) || (this.velocityY == 1792)))
    {
      this.cooldown = 16;
      clearInputFlags();
    }
    else if ((this.renderFlags & 0x80000) == 0)
    {
      resetAirState();
      this.state = 0;
    }
  }
  
  /**
   * Returns false only after it has switched to attackMode 1. That needs latch 0x800000 plus
   * either 0x400000 or an 0x80 whose animation has finished. Otherwise it returns true and changes
   * nothing.
   */
  public final boolean checkBlocked()
  {
    if (((this.renderFlags & 0x800000) != 0) && (((this.renderFlags & 0x400000) != 0) || (((this.renderFlags & 0x80) != 0) && (AnimatedSprite.isFinished(this))))) {
      this.attackMode = 1;
    } else {
      return true;
    }
    return false;
  }
  
  /**
   * Resolves the attack state. In attackMode 1 it homes in on the nearest eligible actor within 64
   * pixels (squared distance under 4096 pixels). It returns true when the attack ends and movement
   * resets.
   */
  final boolean updateTarget()
  {
    Monster nearest = null;
    Monster candidate = null;
    boolean done = false;
    int bestDistance = 4096;
    int j;
    int dx;
    int dy;
    int distance;
    if (this.attackMode == 1)
    {
      // steer toward the closest eligible actor in range
      for (j = 0; j < 16; j++) {
        if ((GameController.actors[(1 + j)].renderFlags & 0x8) != 0)
        {
          candidate = (Monster)GameController.actors[(1 + j)];
          if (((candidate.renderFlags & 0x10000) == 0) && 
            (candidate.layerIndex == 1) && 
            ((candidate.kindFlags & 0x40000) == 0))
          {
            // The 8.8 difference is shifted to pixels before squaring. For example, 40 px and 30
            // px apart give 1600 + 900 = 2500 < 4096, so that actor qualifies.
            dx = Math.abs(this.originX - candidate.originX >> 8);
            dy = Math.abs(this.originY - candidate.originY >> 8);
            distance = dx * dx + dy * dy;
            if ((distance < 4096) && (distance < bestDistance))
            {
              bestDistance = distance;
              nearest = candidate;
            }
          }
        }
      }
      if (nearest != null)
      {
        // Velocity is a quarter of the 8.8 gap. A target 20 px to the right gives -(-5120) >> 2 =
        // 1280. moveWithCollision later clamps it to 2048.
        this.velocityX = (-(this.originX - nearest.originX) >> 2);
        this.velocityY = (-(this.originY - nearest.originY) >> 2);
      }
      else
      {
        this.velocityX = (this.velocityY = 0);
      }
    }
    // With neither 0x200 nor 0x10 set, the attack starts through beginFall, which sets 0x10.
    if ((this.renderFlags & 0x210) == 0) {
      beginFall();
    }
    // 0xF000000 holds the four direction latches. New latches are taken when checkInput saw no
    // keys (0x4000), or when no direction is latched and key 0x1 is up.
    if (((this.renderFlags & 0x4000) != 0) || (((this.renderFlags & 0xF000000) == 0) && ((Screen.keyState & 0x1) == 0))) {
      setInputFlags();
    }
    try
    {
      // Any exception from the animation queries counts as not finished.
      j = (
        (AnimatedSprite.isFinished(this)) || 
        (AnimatedSprite.hasLoop(this)) ? 1 : 0);
    }
    catch (Exception ignored)
    {
      j = 0;
    }
    // End-of-attack decision, made only once 0x200 is armed and the animation has ended or looped.
    // With no keys held, checkBlocked either finishes it or re-marks 0x10000. Without 0x400000 it
    // finishes directly.
    if (((this.renderFlags & 0x200) != 0) && (j != 0)) {
      if ((this.renderFlags & 0x4000) != 0)
      {
        if (done = checkBlocked())
        {
          done = false;
          if ((this.renderFlags & 0x400000) != 0)
          {
            this.renderFlags |= 65536;
            this.attackMode = 2;
          }
          else if (j != 0)
          {
            done = true;
          }
        }
        else
        {
          this.renderFlags |= 65536;
        }
      }
      else if ((this.renderFlags & 0x400000) == 0) {
        done = true;
      }
    }
    if (AnimatedSprite.isFinished(this)) {
      this.renderFlags &= 0xFFFFFF7F;
    }
    // First call (0x200 clear): key 0x1 picks homing unless 0x400000 is set, and clears 0x800 and
    // 0x40. 0x400000 switches to attackMode 2 with a 4608 launch speed.
    if ((this.renderFlags & 0x200) == 0)
    {
      if ((Screen.keyState & 0x1) != 0) {
        if ((this.renderFlags & 0x8000) != 0)
        {
          checkBlocked();
        }
        else if ((this.renderFlags & 0x400000) == 0)
        {
          this.attackMode = 1;
          this.renderFlags &= 0xFFFFF7BF;
        }
      }
      if ((this.renderFlags & 0x400000) != 0)
      {
        this.attackMode = 2;
        this.verticalSpeed = 4608;
      }
    }
    if (((this.renderFlags & 0x200) == 0) || ((!done) && ((this.renderFlags & 0x10000) != 0))) {
      // Clears latches 0x0F800000 and bits 0xC0, then arms 0x200. This runs on the first call or
      // when 0x10000 asks for a restart.
      this.renderFlags = (this.renderFlags & 0xF07FFF3F | 0x200);
    }
    // A finished attack clears 0x10 before stopMovement, so the default branch stops calling
    // updateTarget until key 0x1 is pressed again.
    if (done)
    {
      this.renderFlags &= 0xFFFFFFEF;
      resetAirState();
      stopMovement();
      return true;
    }
    return false;
  }
  
  public final boolean checkCollisions(int x1, int y1, int x2, int y2, Monster source, int pass)
  {
    boolean hit = false;
    int box = 0;
    int ownHeight = 1;
    int damage = 0;
    // A call of the player's own (no source, not pass 3) made while 0x80 is set consumes that bit
    // and skips the player's own height-overlap test this once.
    if (((this.renderFlags & 0x80) != 0) && (pass != 3) && (source == null))
    {
      ownHeight = 0;
      this.renderFlags &= 0xFFFFFF7F;
    }
    for (int n = 0; n < 16; n++)
    {
      int touched = 0;
      hit = false;
      Monster other = (Monster)GameController.actors[(1 + n)];
      // Actors in state 7 or 9, without 0x1, or marked 0x200 (taken over by the player) are
      // skipped.
      if ((source != other) && (other.state != 9) && (other.state != 7) && ((other.renderFlags & 0x1) != 0) && ((other.renderFlags & 0x200) == 0))
      {
        // The height test asks whether two vertical spans overlap, each running from subY up by
        // boundsHeight pixels (<< 8). Pass 3 skips it.
        if (((other.renderFlags & 0x8) != 0) && ((other.layerIndex == 1) || (other.layerIndex == 2)) && ((pass == 3) || ((source != null) && (source.subY - (source.boundsHeight << 8) <= other.subY) && (source.subY >= other.subY - (other.boundsHeight << 8))) || ((ownHeight != 0) && (this.subY - (this.boundsHeight << 8) <= other.subY) && (this.subY >= other.subY - (other.boundsHeight << 8))))) {
          // vertices holds left, top, right and bottom offsets at 0, 4 and 8, and anchors at 12
          // and 13. A zero-width query box never hits.
          if (x1 == x2)
          {
            hit = false;
          }
          else if (((other.stateBits & 0x8) != 0) || (((other.stateBits & 0x20) != 0) && ((other.frameFlags & 0x4) != 0)))
          {
            box = 0;
            // Actors with stateBits 0x20 (and frame flag 0x4) are tested with their offsets at
            // 8..11. Others use 0..3. A zero-width target box cancels the hit.
            if ((other.stateBits & 0x20) != 0) {
              box = 8;
            }
            if ((other.originX + other.vertices[(2 + box)] >= x1) && (other.originY + other.vertices[(3 + box)] >= y1) && (other.originX + other.vertices[(0 + box)] <= x2) && (other.originY + other.vertices[(1 + box)] <= y2)) {
              hit = true;
            }
            if (other.originX + other.vertices[(2 + box)] == other.originX + other.vertices[(0 + box)]) {
              hit = false;
            }
            // A hit on a layer-2 actor without stateBits 0x4 goes only to triggerLink and deals no
            // damage.
            if ((hit) && (pass != 3) && (other.layerIndex == 2) && ((other.stateBits & 0x4) == 0))
            {
              triggerLink(other, source);
              continue;
            }
            // Pass 3 only records an overlap in 0x100000, which state 7 turns into companion state
            // 4. When the box test is skipped, pass 3 still reaches the contact test below.
            if ((pass == 3) && (hit))
            {
              this.renderFlags |= 1048576;
              continue;
            }
            if (pass == 3) {
              continue;
            }
          }
        }
        // Contact test, only for the player's own calls. It is skipped when the actor has kind
        // 0x100000 while the player has 0x400000. In state 7 the companion's body box stands in
        // for the player's.
        if ((source == null) && (this.subY - (this.boundsHeight << 8) <= other.subY) && (this.subY >= other.subY - (other.boundsHeight << 8)) && (((other.kindFlags & 0x100000) == 0) || ((this.renderFlags & 0x400000) == 0)))
        {
          int left = this.originX + this.vertices[0];
          int top = this.originY + this.vertices[1];
          int right = this.originX + this.vertices[2];
          int bottom = this.originY + this.vertices[3];
          if (((other.layerIndex == 1) || (other.layerIndex == 2) || (other.layerIndex == 4)) && (((((other.kindFlags & 0x40) == 0) && (other.vertices[10] != other.vertices[8])) || (((other.kindFlags & 0x40) != 0) && (other.state == 4)))))
          {
            if (this.state == 7)
            {
              left = this.companion.originX + this.companion.vertices[0];
              top = this.companion.originY + this.companion.vertices[1];
              right = this.companion.originX + this.companion.vertices[2];
              bottom = this.companion.originY + this.companion.vertices[3];
            }
            if ((other.originX + other.vertices[10] >= left) && (other.originY + other.vertices[11] >= top) && (other.originX + other.vertices[8] <= right) && (other.originY + other.vertices[9] <= bottom) && ((other.renderFlags & 0x40000) == 0))
            {
              // stateBits 0x4 actors add 1 to energy and are finished instead of hurting.
              if ((other.stateBits & 0x4) != 0)
              {
                Screen.putShort(GameController.gameState, 2, (short)(Screen.getShort(GameController.gameState, 2) + 1));
                other.finish(false, false);
              }
              else if ((((this.renderFlags & 0x20) == 0) && ((other.stateBits & 0x2) != 0)) || (other.layerIndex == 4))
              {
                this.renderFlags |= 256;
                touched = 1;
              }
            }
          }
        }
        if ((!hit) && (touched == 0)) {
          continue;
        }
        if (source != null)
        {
          if ((other.renderFlags & 0x40000) == 0)
          {
            // Calls with a source: pass 4 kills outright. Pass 5 kills unless the actor is kind
            // 0x2000 or the companion, in which case it takes its own computed damage when neither
            // side has kind 0x8.
            if (pass == 5)
            {
              if (((other.kindFlags & 0x2000) == 0) && (other != this.companion))
              {
                other.die();
              }
              else if (((other.kindFlags & 0x8) == 0) && ((source.kindFlags & 0x8) == 0))
              {
                damage = other.computeDamage(1);
                other.takeDamage(other.originX, other.originY, damage, true, 1, 1280);
              }
            }
            else if (pass == 4)
            {
              other.die();
            }
            else
            {
              damage = computeDamage(other, 1, 0, pass, 4 * this.attackMode, source != null);
              if ((other.kindFlags & 0x2000) != 0) {
                damage = 0;
              }
              other.hitCount += 1;
              if (other.state != 10)
              {
                other.takeDamage(this.originX, this.originY, damage, true, 1, 1280);
                other.actionTimer += 2;
              }
            }
          }
          // The 0x1000000 mark is set even when 0x40000 blocked the damage.
          other.renderFlags |= 16777216;
        }
        else if (hit)
        {
          if (((this.renderFlags & 0x80) == 0) && ((GameController.sceneFlags & 0x4) == 0)) {
            GameController.setTimerState(true, 1, true);
          }
          if ((this.renderFlags & 0x1000) != 0) {
            // While the player holds an actor (0x1000), the damage base comes from column 1 of the
            // companion's template.
            damage = computeDamage(other, GameController.monsterStats[(this.companion.templateIndex * 3 + 1)], 0, pass, 4 * this.attackMode, source != null);
          } else {
            damage = computeDamage(other, 1, 0, pass, 4 * this.attackMode, source != null);
          }
          if ((other.kindFlags & 0x2000) != 0) {
            damage = 0;
          }
          other.hitCount += 1;
          other.actionTimer = 8;
          GameController.setShake(true, false, 1);
          if ((this.renderFlags & 0x400000) != 0) {
            // Under 0x400000 the player rebounds with the struck actor's fallSpeed.
            this.verticalSpeed = other.fallSpeed;
          }
          if (((this.companion.kindFlags & 0x80000) != 0) && ((this.renderFlags & 0x1000) != 0)) {
            other.die();
          } else {
            other.takeDamage(this.originX, this.originY, damage, true, 1024, GameController.monsterStats[(other.templateIndex * 3 + 0)]);
          }
          this.companion.actionTimer = 160;
          this.velocityX = (this.velocityY = 0);
          // Setting 0x80 suspends gravity in checkLanding and makes the next own call skip the
          // height test (see the start of this method).
          this.renderFlags |= 128;
          other.renderFlags |= 16777216;
        }
        else if (touched != 0)
        {
          // Layer-4 actors always deal 8. Others use their own computeDamage(1).
          damage = (other.layerIndex != 4 ? other.computeDamage(1) : 8);
          this.hurtFrames += 4;
          if ((this.renderFlags & 0x1000) != 0)
          {
            if (other.layerIndex != 4) {
              damage = other.computeDamage(1);
            }
            this.companion.takeDamage(this.originX, this.originY, damage, true, 1, 1280);
            swapWithCompanion(true);
          }
          else
          {
            stopMovement();
            this.state = 3;
            // Knockback points away from facing: facing 1 gives -1536, facing 3 gives +1536.
            consumeHealth(damage, true, this.facing == 1 ? -1536 : 1536, 0);
          }
          // paint draws one effect image for this bit and then clears it.
          this.renderFlags |= 268435456;
        }
      }
    }
    // hit is reset for each actor, so the return value reflects only the last actor examined
    // (actors[16]).
    return hit;
  }
  
  /**
   * Subtracts damage from stat 2, with a floor of 0. It returns true only when this starts dying.
   * Zero damage still checks for death. Knockback is vertical for heading 0 and 2, else the given
   * horizontal speed, and is skipped while 0x10 is set.
   */
  public final boolean consumeHealth(int damage, boolean knockback, int speedX, int reserved)
  {
    // The total is floored at 0 and stored as a short. A negative damage raises energy. For
    // example, energy 5 and damage 8 give -3, stored as 0, and startDying runs.
    if (damage != 0)
    {
      int energy = Screen.getShort(GameController.gameState, 2) - damage;
      if (energy < 0) {
        energy = 0;
      }
      Screen.putShort(GameController.gameState, 2, (short)energy);
    }
    if (Screen.getShort(GameController.gameState, 2) <= 0)
    {
      startDying();
      return true;
    }
    if (knockback)
    {
      // 0x40 is set for any knockback, 0x20 only when damage is positive.
      this.renderFlags |= 64;
      if (damage > 0) {
        this.renderFlags |= 32;
      }
      if ((this.renderFlags & 0x10) == 0) {
        if (this.heading == 0) {
          this.velocityY = -1536;
        } else if (this.heading == 2) {
          this.velocityY = 1536;
        } else {
          this.velocityX = speedX;
        }
      }
    }
    return false;
  }
  
  public final void triggerLink(Monster target, Monster source)
  {
    // Only actors with kind 0x8000 react. A kind-0x80 actor also needs a template match at
    // itemKinds[template * 5 + 3] (template 4 reads entry 23) or a kind-0x10 key.
    if ((target.kindFlags & 0x8000) != 0) {
      if (source != null)
      {
        if (((target.kindFlags & 0x80) == 0) || (((target.kindFlags & 0x80) != 0) && ((GameController.itemKinds[(target.templateIndex * 5 + 3)] == source.templateIndex) || ((source.kindFlags & 0x10) != 0))))
        {
          target.finish(true, true);
          return;
        }
      }
      else if (((target.kindFlags & 0x80) == 0) || (((target.kindFlags & 0x80) != 0) && ((GameController.itemKinds[(target.templateIndex * 5 + 3)] == this.companion.templateIndex) || ((this.companion.kindFlags & 0x10) != 0)) && ((this.renderFlags & 0x1000) != 0))) {
        target.finish(true, true);
      }
    }
  }
  
  final void applyTerrain(int x, int y)
  {
    // Terrain 3 and 4 set 0x400, which hides the shadow and lets checkLanding fall or fail below
    // 0. Any other value clears it.
    int terrain = Screen.terrainAt(Screen.mapIndex, x, y, false);
    if ((terrain >= 3) && (terrain <= 4))
    {
      this.renderFlags |= 1024;
      return;
    }
    this.renderFlags &= 0xFFFFFBFF;
    int flags = Screen.tileFlags(Screen.mapIndex, x, y);
    // Terrain 1 and 2 launch only at ground level (subY 0). Tile flags 0 or 1 require rightward
    // motion.
    if ((terrain >= 1) && (terrain <= 2) && (this.subY == 0)) {
      launchFromRamp(flags == 0 || flags == 1);
    }
  }
  
  final void launchFromRamp(boolean rightward)
  {
    // No launch while already launched (0x400000), during the 0x80000 sequence, in state 3, or
    // when velocityX does not point the required way (0 matches neither).
    if (((this.renderFlags & 0x400000) != 0) || ((this.renderFlags & 0x80000) != 0) || (this.state == 3) || ((rightward) && (this.velocityX <= 0)) || ((!rightward) && (this.velocityX >= 0))) {
      return;
    }
    this.renderFlags &= 0xFFFFF3FF;
    if ((this.renderFlags & 0x1000) == 0)
    {
      this.renderFlags |= 4194304;
      // Outside state 10 and without 0x20, 0x200 is cleared first so updateTarget treats this as a
      // fresh attack and takes attackMode 2 from 0x400000.
      if ((this.state != 10) && ((this.renderFlags & 0x20) == 0))
      {
        this.verticalSpeed = 4608;
        this.renderFlags &= 0xFFFFFDFF;
        updateTarget();
      }
      else
      {
        this.verticalSpeed = 4608;
      }
    }
    else
    {
      // While the player holds an actor, the launch is 3584 and 0x400000 stays clear.
      this.verticalSpeed = 3584;
    }
  }
  
  public final boolean checkInput()
  {
    // 0x4000 records that none of the five key bits 0x1F is held. updateTarget and stepState read
    // it.
    if ((Screen.keyState & 0x1F) == 0)
    {
      this.renderFlags |= 16384;
      return true;
    }
    this.renderFlags &= 0xFFFFBFFF;
    return false;
  }
  
  public final void clearInputFlags()
  {
    // Clears latches 0x800000 through 0x8000000, one per key bit 0x1 through 0x10.
    this.renderFlags &= 0xF07FFFFF;
  }
  
  /**
   * Latches a single key, the lowest set bit first. Keys 0x2 and 0x8 held together latch only
   * 0x1000000.
   */
  public final void setInputFlags()
  {
    this.renderFlags &= 0xF07FFFFF;
    if ((Screen.keyState & 0x1) != 0) {
      this.renderFlags |= 8388608;
    } else if ((Screen.keyState & 0x2) != 0) {
      this.renderFlags |= 16777216;
    } else if ((Screen.keyState & 0x4) != 0) {
      this.renderFlags |= 33554432;
    } else if ((Screen.keyState & 0x8) != 0) {
      this.renderFlags |= 67108864;
    } else if ((Screen.keyState & 0x10) != 0) {
      this.renderFlags |= 134217728;
    }
  }
  
  public final int applyInput()
  {
    int direction = -1;
    // Full 1280 acceleration below a speed of 1280, then 250. For example, velocityX 1000 plus
    // right gives 2280, which moveWithCollision clamps to 2048.
    int accelX = (this.velocityX < 1280) && (this.velocityX > -1280) ? 1280 : 250;
    int accelY = (this.velocityY < 1280) && (this.velocityY > -1280) ? 1280 : 250;
    if ((Screen.keyState & 0x2) != 0)
    {
      direction = this.facing;
      // Each key checks the latch of its opposite key (0x2 checks key 0x4's latch 0x2000000).
      // Reversing direction clears the latches and always gets full acceleration.
      if ((this.renderFlags & 0x2000000) != 0)
      {
        resetAirState();
        this.velocityY -= accelY;
      }
      else if ((this.cooldown >= 0) || (this.state == 7)) {
        this.velocityY -= accelY;
      } else {
        this.velocityY -= 256;
      }
    }
    else if ((Screen.keyState & 0x4) != 0)
    {
      direction = this.facing;
      if ((this.renderFlags & 0x1000000) != 0)
      {
        resetAirState();
        this.velocityY += accelY;
      }
      else if ((this.cooldown >= 0) || (this.state == 7))
      {
        this.velocityY += accelY;
      }
      else
      {
        this.velocityY += 256;
      }
    }
    if ((Screen.keyState & 0x8) != 0)
    {
      // Left sets facing 3, right sets facing 1. Vertical keys keep facing. The return value is -1
      // when no direction key is held.
      direction = this.facing = 3;
      if ((this.renderFlags & 0x8000000) != 0)
      {
        resetAirState();
        this.velocityX -= accelX;
      }
      else if ((this.cooldown >= 0) || (this.state == 7))
      {
        this.velocityX -= accelX;
      }
      else
      {
        this.velocityX -= 256;
      }
    }
    else if ((Screen.keyState & 0x10) != 0)
    {
      this.facing = 1;
      direction = 1;
      if ((this.renderFlags & 0x4000000) != 0)
      {
        resetAirState();
        this.velocityX += accelX;
      }
      else if ((this.cooldown >= 0) || (this.state == 7))
      {
        this.velocityX += accelX;
      }
      else
      {
        this.velocityX += 256;
      }
    }
    return direction;
  }
  
  public final void resetAirState()
  {
    clearInputFlags();
    // Also clears 0x800, which moveWithCollision sets while velocityX exceeds 1792.
    this.renderFlags &= 0xFFFFF7FF;
  }
  
  public final int stepState()
  {
    boolean move = true;
    boolean attack = true;
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    // Bit 0x2 freezes the player entirely for the frame.
    if ((this.renderFlags & 0x2) != 0) {
      return 0;
    }
    if ((this.renderFlags & 0x20000000) != 0) {
      this.state = 4;
    } else if ((this.renderFlags & 0x40000) != 0) {
      this.state = 5;
    } else if (((this.renderFlags & 0x80000) != 0) && (this.state != 8)) {
      stopMovement();
      this.state = 8;
      this.renderFlags &= 0xFFBFFD3F;
      // Precedence gives ((-(v13 >> 8) + 12) << 8) >> 2. For example, vertices[13] = 2048 gives
      // (-8 + 12) << 8 = 1024, then 256.
      this.verticalSpeed = (-(this.companion.vertices[13] >> 8) + 12 << 8 >> 2);
      this.velocityX = (this.velocityY = 0);
    }
    if (this.state != 5) {
      if (this.state != 7)
      {
        left = this.originX + this.vertices[4];
        top = this.originY + this.vertices[5];
        right = this.originX + this.vertices[6];
        bottom = this.originY + this.vertices[7];
      }
      else
      {
        left = this.companion.originX + this.companion.vertices[4];
        top = this.companion.originY + this.companion.vertices[5];
        right = this.companion.originX + this.companion.vertices[6];
        bottom = this.companion.originY + this.companion.vertices[7];
      }
      // 0x200000 is set only while the hit box lies inside the level width (table entry 4, in
      // pixels, shifted to 8.8). Note that the else branch clears 0x40 rather than 0x200000.
      if ((left > 0) && (right <= Screen.mapInfo[(Screen.mapIndex * 22 + 4)] << 8)) {
        this.renderFlags |= 2097152;
      } else {
        this.renderFlags &= 0xFFFFFFBF;
      }
      this.renderFlags &= 0xFFEF7FFF;
      checkCollisions(left, top, right, bottom, null, 3);
      // While hurtFrames is positive, the linked bit 0x4 toggles each frame, so the animation
      // stutters. A negative count climbs back toward 0 one step per frame.
      if ((this.hurtFrames > 0) && (this.state != 5))
      {
        if (this.hurtFrames > 0)
        {
          setLinked(false);
          this.hurtFrames -= 1;
          if (this.state == 3) {
            toggleCameraShift();
          }
        }
      }
      else
      {
        AnimatedSprite.resumeAnimation(this.companion);
        AnimatedSprite.resumeAnimation(this);
        if (this.hurtFrames == 0) {
          this.subX = 0;
        }
      }
      if (this.hurtFrames < 0) {
        this.hurtFrames += 1;
      }
    }
    switch (this.state)
    {
    case 9: 
    case 8: 
      // States 8 and 9 play out the takeover: the player first lands at the companion's height (8
      // to 9), then moves to state 7 once the animation finishes and 0x80000 is clear.
      move = false;
      attack = false;
      GameController.flashColor = 0;
      GameController.sceneFlags |= 4;
      GameController.setTimerState(true, 1, false);
      if (this.state == 8)
      {
        if (checkLanding(this.companion.subY + this.companion.vertices[13]))
        {
          this.state = 9;
          this.renderFlags &= 0xFFF7FFFF;
          this.anchorY = (this.companion.vertices[13] >> 8);
        }
      }
      else if (AnimatedSprite.isFinished(this))
      {
        if ((this.renderFlags & 0x80000) == 0) {
          this.state = 7;
        }
      }
      else {
        this.renderFlags &= 0xFFF7FFFF;
      }
      break;
    case 3: 
      // A hurt player recovers only on landing, with hurtFrames at 0 and not dying. It lands into
      // beginFall when still launched. The mask clears 0x120.
      if ((checkLanding(0)) && (this.hurtFrames == 0) && ((this.renderFlags & 0x40000) == 0))
      {
        if ((this.renderFlags & 0x400000) != 0) {
          beginFall();
        } else {
          this.state = 0;
        }
        this.renderFlags &= 0xFFFFFEDF;
      }
      attack = false;
      break;
    case 7: 
      move = true;
      // Key 0x1 releases the actor without a hop, which damages it.
      if ((Screen.keyState & 0x1) != 0)
      {
        swapWithCompanion(false);
        break;
      }
      checkLanding(0);
      if ((this.renderFlags & 0x40000) != 0) {
        return 0;
      }
      this.companion.subY = this.subY;
      // Companion state: 4 on a pass-3 overlap, 2 while moving, else 1.
      if ((this.renderFlags & 0x100000) != 0) {
        this.companion.state = 4;
      } else if (this.speedMagnitude > 0) {
        this.companion.state = 2;
      } else {
        this.companion.state = 1;
      }
      this.companion.updateAnimation();
      if ((applyInput() != -1) && (this.companion.state == 2)) {
        this.companion.attackPlayer(6);
      }
      if ((AnimatedSprite.isFinished(this.companion)) || (1 << this.facing != this.companion.mode)) {
        this.companion.renderFlags |= 1048576;
      }
      this.anchorX = (this.companion.vertices[12] >> 8);
      this.anchorY = (this.companion.vertices[13] >> 8);
      // actionTimer starts at 160 on takeover and after each hit. At 0 the actor is released with
      // a hop.
      if (this.companion.actionTimer <= 0) {
        swapWithCompanion(true);
      } else {
        this.companion.actionTimer -= 1;
      }
      this.companion.setMode((byte)(1 << this.facing), (byte)GameController.animations[(0 + this.facing)]);
      break;
    case 5: 
      this.renderFlags &= 0xFFFFFF6F;
      // Dying sinks subY by 1280 per frame. The stateTimer of 64 from startDying reaches 0 after
      // 64 frames and sets phase 8.
      this.subY -= 1280;
      this.stateTimer -= 1;
      if (this.stateTimer <= 0) {
        GameController.phase = 8;
      }
      attack = false;
      break;
    case 6: 
      this.stateTimer -= 1;
      if (this.stateTimer <= 0)
      {
        this.stateTimer = 4;
        this.state = 0;
      }
      break;
    case 4: 
      move = false;
      attack = false;
      break;
    default: 
      // Covers states 0, 1, 2, 10 and any other value. updateTarget runs only when key 0x1 is held
      // or 0x10 is set, and input is applied when it returns true or neither holds.
      this.heading = this.facing;
      if ((this.state == 3) || ((Screen.keyState & 0x1) == 0 && (this.renderFlags & 0x10) == 0) || (updateTarget()))
      {
        setInputFlags();
        if ((Screen.keyState == 0) && ((this.renderFlags & 0x4000) == 0) && (this.cooldown >= 0)) {
          this.cooldown = (-5);
        }
        this.cooldown += 1;
        if (this.cooldown == 0) {
          clearInputFlags();
        }
        applyInput();
        if ((Screen.keyState & 0x1) == 0) {
          this.renderFlags &= 0xFFFFFDFF;
        }
        if ((this.renderFlags & 0x40) == 0) {
          this.renderFlags &= 0xFFFFFEFF;
        }
        // Direction keys give state 2. Otherwise speed above 1792 gives state 1, else 0, using the
        // speed from the previous frame's move.
        if ((Screen.keyState & 0x1E) != 0) {
          this.state = 2;
        } else if (this.speedMagnitude > 1792) {
          this.state = 1;
        } else {
          this.state = 0;
        }
      }
      checkInput();
      break;
    }
    // The frame table is indexed 15 + mode + attackMode. An entry of -1 leaves the current animation
    // unchanged.
    short animation = GameController.animations[(6 + this.state + this.attackMode + 9)];
    setMode((byte)(1 << this.facing), (byte)GameController.animations[(0 + this.facing)]);
    if (animation != -1) {
      if ((AnimatedSprite.getAnimation(this) != animation) || ((this.renderFlags & 0x10000) != 0)) {
        setAnimation(animation);
      }
    }
    // 0x10000 forced a restart of the animation above and is cleared once per frame.
    this.renderFlags &= 0xFFFEFFFF;
    if (attack)
    {
      if (this.state == 7)
      {
        // In state 7 the attack box is the companion's offsets around the player's origin, since
        // the companion is moved onto the player's origin at the end of each frame.
        left = this.originX + this.companion.vertices[8];
        top = this.originY + this.companion.vertices[9];
        right = this.originX + this.companion.vertices[10];
        bottom = this.originY + this.companion.vertices[11];
      }
      else
      {
        left = this.originX + this.vertices[8];
        top = this.originY + this.vertices[9];
        right = this.originX + this.vertices[10];
        bottom = this.originY + this.vertices[11];
      }
      checkCollisions(left, top, right, bottom, null, 0);
    }
    if ((move) && (this.state != 5)) {
      moveWithCollision();
    }
    // Landing is checked only outside states 5 and 7 to 9, while launched without 0x20 or over
    // terrain 3 and 4. A landing ends the launch bit.
    if ((this.state != 8) && (this.state != 9) && (this.state != 7) && (this.state != 5) && (((this.renderFlags & 0x400000) != 0) && ((this.renderFlags & 0x20) == 0) || ((this.renderFlags & 0x400) != 0)) && (checkLanding(0))) {
      this.renderFlags &= 0xFFBFFFFF;
    }
    // Moving past the level width minus 24 pixels loads the next map.
    if (this.originX > Screen.mapInfo[(Screen.mapIndex * 22 + 4)] - 24 << 8) {
      GameController.enterMap(GameController.readLevel(26) + 1);
    }
    // The companion follows the player's origin every frame, whether or not an actor is held.
    this.companion.originX = this.originX;
    this.companion.originY = this.originY;
    return 0;
  }
  
  public final boolean checkLanding(int floorOffset)
  {
    // Probe point sums subY, minus vertical speed, minus 8192 (32 units in 8.8 fixed point), with
    // originY; it is then converted to a pixel row to compare with the floor level.
    int probeY = this.subY - this.verticalSpeed - 8192 + this.originY;
    
    int row = Screen.worldToPixelY(Screen.mapIndex, probeY) >> 8;
    // The ±3072 speed clamp, and the subY update below, happen only when the probe row is at or
    // below floorLevel.
    if (row >= Screen.floorLevel) {
      if (this.verticalSpeed > 3072) {
        this.verticalSpeed = 3072;
      } else if (this.verticalSpeed < -3072) {
        this.verticalSpeed = -3072;
      }
    }
    // Gravity is suspended while 0x80 is set.
    if ((this.renderFlags & 0x80) == 0)
    {
      this.verticalSpeed -= 325;
      if (row >= Screen.floorLevel) {
        this.subY -= this.verticalSpeed;
      }
    }
    if ((this.subY >= floorOffset) && (this.verticalSpeed <= 0))
    {
      if (this.state == 5) {
        return true;
      }
      // Normal ground (no 0x400), or the takeover sequence, snaps to subY 0 and reports landing.
      if (((this.renderFlags & 0x400) == 0) || ((this.renderFlags & 0x80000) != 0))
      {
        this.subY = 0;
        this.renderFlags &= 0xFFBFFFFF;
        this.verticalSpeed = 0;
        return true;
      }
      this.velocityX = (this.velocityY = 0);
      // Over terrain 3 and 4 the player does not land. subY between 0 and 8192 (exclusive) gives
      // state 4 through 0x20000000, and beyond 8192 the player dies. Both return false.
      if ((this.subY > 0) && (this.subY < 8192))
      {
        if ((this.renderFlags & 0x1000) != 0) {
          swapWithCompanion(false);
        }
        stopMovement();
        this.attackMode = 0;
        this.renderFlags |= 536870912;
        this.state = 4;
      }
      else if ((this.subY > 8192) && (this.state != 5))
      {
        startDying();
      }
    }
    return false;
  }
  
  public final void startDying()
  {
    // Any held actor is released first so it returns to its slot.
    if ((this.renderFlags & 0x1000) != 0) {
      swapWithCompanion(false);
    }
    this.attackMode = 0;
    // Clears 0x20000000 and 0x70, then 0x40000 makes stepState keep state 5.
    this.renderFlags &= 0xDFFFFF8F;
    this.anchorX = 0;
    GameController.sceneFlags |= 8;
    this.stateTimer = 64;
    this.renderFlags |= 262144;
    this.state = 5;
  }
  
  public final boolean moveWithCollision()
  {
    int blocked = 0;
    int speedX = 0;
    int speedY = 0;
    int nextX = 0;
    int nextY = 0;
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    int width = 0;
    int height = 0;
    int tileW = 0;
    // Friction of 220 per axis except while launched. Values within ±220 snap to 0, so 300 becomes
    // 80 and then 0.
    if ((this.renderFlags & 0x400000) == 0)
    {
      if (this.velocityX - 220 > 0) {
        this.velocityX -= 220;
      } else if (this.velocityX + 220 < 0) {
        this.velocityX += 220;
      } else {
        this.velocityX = 0;
      }
      if (this.velocityY - 220 > 0) {
        this.velocityY -= 220;
      } else if (this.velocityY + 220 < 0) {
        this.velocityY += 220;
      } else {
        this.velocityY = 0;
      }
    }
    // Speed caps at 2048 (8 px per frame) even while launched.
    if (this.velocityX > 2048) {
      this.velocityX = 2048;
    } else if (this.velocityX < -2048) {
      this.velocityX = (-2048);
    }
    if (this.velocityY > 2048) {
      this.velocityY = 2048;
    } else if (this.velocityY < -2048) {
      this.velocityY = (-2048);
    }
    speedX = Math.abs(this.velocityX);
    speedY = Math.abs(this.velocityY);
    this.speedMagnitude = (speedX > speedY ? speedX : speedY);
    if (this.velocityX > 1792) {
      this.renderFlags |= 2048;
    } else {
      this.renderFlags &= 0xFFFFF7FF;
    }
    nextX = this.originX + this.velocityX;
    nextY = this.originY + this.velocityY;
    left = nextX + this.vertices[0];
    top = nextY + this.vertices[1];
    right = nextX + this.vertices[2];
    bottom = nextY + this.vertices[3];
    width = Screen.mapInfo[(Screen.mapIndex * 22 + 1)];
    height = Screen.mapInfo[(Screen.mapIndex * 22 + 2)];
    tileW = Screen.mapInfo[(Screen.mapIndex * 22 + 6)];
    int tileH = Screen.mapInfo[(Screen.mapIndex * 22 + 7)];
    // Level size in 8.8: tile count times tile size, shifted by 8.
    width *= tileW;width <<= 8;
    height *= tileH;height <<= 8;
    // The box is pushed back inside by its overrun. A right edge 255 past the width moves nextX
    // back by 256.
    if (left < 0) {
      nextX -= (left - 0);
    } else if (right >= width) {
      nextX -= (right - width + 1);
    }
    if (top < 0) {
      nextY -= (top - 0);
    } else if (bottom >= height) {
      nextY -= (bottom - height + 1);
    }
    for (int n = 0; n < 16; n++)
    {
      Monster other = (Monster)GameController.actors[(1 + n)];
      // Only actors with flags 0x2 and 0x8, not kind 0x100, not in state 3, without 0x10200,
      // sharing height, and overlapping the body box at the next position are considered.
      if ((this.subY - (this.boundsHeight << 8) <= other.subY) && (this.subY >= other.subY - (other.boundsHeight << 8)) && ((other.kindFlags & 0x100) == 0) && ((other.flags & 0x2) != 0) && ((other.renderFlags & 0x8) != 0) && (other.state != 3) && ((other.renderFlags & 0x10200) == 0) && (other.originX + other.vertices[2] >= nextX + this.vertices[0]) && (other.originY + other.vertices[3] >= nextY + this.vertices[1]) && (other.originX + other.vertices[0] <= nextX + this.vertices[2]) && (other.originY + other.vertices[1] <= nextY + this.vertices[3])) {
        // Mounting requires the player to be unmounted, not in mode 3 or 5, and the actor to be on
        // layer 1. The actor must either be in mode 8 while keys are held, or be falling onto it
        // in attackMode 2.
        if (((this.renderFlags & 0x1000) == 0) && (this.state != 5) && (this.state != 3) && (((other.state == 8) && (this.state < 3) && (Screen.keyState != 0)) || (((this.renderFlags & 0x400000) != 0) && (this.verticalSpeed < 0) && (this.attackMode == 2) && (other.state != 7))) && ((other.renderFlags & 0x50000) == 0) && (other.layerIndex == 1))
        {
          stopMovement();
          this.originX = other.originX;
          this.originY = other.originY;
          GameController.spawnValues[0] = this.originX;
          GameController.spawnValues[1] = this.originY;
          GameController.spawnValues[2] = 1;
          GameController.spawnValues[3] = other.templateIndex;
          GameController.spawnValues[4] = -1;
          // The companion is rebuilt from spawnValues (x, y, 1, template, -1) plus the actor's
          // data, layerOffset, subY and health. swapWithCompanion uses that layerOffset to find
          // the actor again.
          this.companion.fillPoints(GameController.spawnValues);
          this.companion.data = other.data;
          this.companion.resetState(-65536);
          this.companion.layerOffset = other.layerOffset;
          this.companion.renderFlags |= 512;
          this.companion.subY = other.subY;
          // 528384 is 0x81000: 0x1000 marks the held actor, and 0x80000 starts state 8 on the next
          // stepState.
          this.renderFlags |= 528384;
          // 0x200 hides the taken actor from collisions until swapWithCompanion clears it.
          other.renderFlags |= 512;
          this.companion.state = 1;
          this.companion.updateAnimation();
          this.companion.health = other.health;
          this.companion.actionTimer = 160;
          if (other.slotIndex != -1) {
            GameController.slotFlags[other.slotIndex] |= 1;
          }
          blocked = 1;
        }
        else if ((other.stateBits & 0x1) != 0)
        {
          blocked = 1;
        }
      }
    }
    // Only the tile at the origin point is tested. A blocked step zeroes both velocities and keeps
    // the old position.
    if ((blocked != 0) || (Screen.tileAt(Screen.mapIndex, nextX, nextY) == 1))
    {
      this.velocityX = (this.velocityY = 0);
    }
    else
    {
      this.originX = nextX;
      this.originY = nextY;
    }
    applyTerrain(this.originX, this.originY);
    return true;
  }
  
  public final void updateCamera()
  {
    int x = this.originX + 0 + this.subX;
    // The camera aims 12 px (3072) above the origin, offset by subX and subY.
    int y = this.originY - 3072 + this.subY;
    
    Screen.scrollTo(Screen.mapIndex, x >> 8, y >> 8, false, true);
    GameController.refreshVisibleActors();
  }
  
  public final void drawShadow(Graphics g)
  {
    // The shadow uses originY without subY, so it stays on the ground during jumps, and is hidden
    // over terrain 3 and 4.
    if (((this.renderFlags & 0x1) != 0) && ((this.renderFlags & 0x400) == 0)) {
      g.drawImage(GameController.effectImages[0
      ].frames[0], Screen.viewX + Screen.cameraX + (Screen.worldToPixelX(Screen.mapIndex, this.originX) >> 8) - 8, Screen.viewY + Screen.cameraY + (Screen.worldToPixelY(Screen.mapIndex, this.originY) >> 8) - 3, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public final void paint(Graphics g)
  {
    this.posX = Screen.worldToPixelX(Screen.mapIndex, this.originX);
    this.posY = Screen.worldToPixelY(Screen.mapIndex, this.originY);
    // The held companion is painted first, so the player draws over it.
    if ((this.renderFlags & 0x1000) != 0)
    {
      this.companion.posX = Screen.worldToPixelX(Screen.mapIndex, this.companion.originX);
      this.companion.posY = Screen.worldToPixelY(Screen.mapIndex, this.companion.originY);
      this.companion.paint(g);
    }
    super.paint(g);
    if ((this.renderFlags & 0x10000000) != 0)
    {
      this.renderFlags &= 0xEFFFFFFF;
      g.drawImage(GameController.effectImages[1
      ].frames[0], Screen.cameraX + (this.posX >> 8) - 12 + Screen.viewX, Screen.cameraY + (this.posY >> 8) - 24 + Screen.viewY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public final void setLinked(boolean on)
  {
    // attackMode 1 forces 0x4 off on both sprites regardless of on.
    if (this.attackMode == 1)
    {
      this.companion.renderFlags &= 0xFFFFFFFB;
      this.renderFlags &= 0xFFFFFFFB;
      return;
    }
    if (on)
    {
      this.companion.renderFlags |= 4;
      this.renderFlags |= 4;
    }
    else
    {
      // The unlinked case toggles 0x4 rather than clearing it. Repeated calls make it stutter.
      this.companion.renderFlags ^= 4;
      this.renderFlags ^= 4;
    }
  }
  
  public final void toggleCameraShift()
  {
    // Alternate calls move subX by -768 and then +768 (3 px), so an even number of calls cancels.
    // stepState zeroes subX when hurtFrames reaches 0.
    this.renderFlags ^= 8192;
    if ((this.renderFlags & 0x2000) != 0) {
      this.subX -= 768;
    } else {
      this.subX += 768;
    }
  }
  
  public final void swapWithCompanion(boolean hop)
  {
    // Writes the companion's position, health and subY back to the actor that was taken. Clearing
    // 0x200 puts it back into collisions, and 0x40000 with state 3 follows.
    Monster ridden = (Monster)GameController.actors[this.companion.layerOffset];
    ridden.subY = this.companion.subY;
    ridden.originX = this.companion.originX;
    ridden.originY = this.companion.originY;
    ridden.health = this.companion.health;
    ridden.renderFlags &= 0xFFFFFDFF;
    ridden.renderFlags |= 262144;
    ridden.state = 3;
    if (ridden.slotIndex != -1)
    {
      // The slot loses bit 0x1, gains 0xC, and records the release position in pixels.
      GameController.slotFlags[ridden.slotIndex] &= 0xFFFFFFFE;
      GameController.slotFlags[ridden.slotIndex] |= 0xC;
      GameController.slotX[ridden.slotIndex] = ((short)(ridden.originX >> 8));
      GameController.slotY[ridden.slotIndex] = ((short)(ridden.originY >> 8));
    }
    beginFall();
    this.renderFlags |= 512;
    if (!hop)
    {
      // attackMode is set before the damage call, so the ridden actor is hit at level 4.
      this.attackMode = 1;
      this.verticalSpeed = 256;
      ridden.takeDamage(this.originX, this.originY, computeDamage(ridden, 1, 0, 0, 4 * this.attackMode, true), true, 3072, GameController.monsterStats[(ridden.templateIndex * 3 + 0)]);
    }
    else
    {
      this.attackMode = 2;
      this.verticalSpeed = 2048;
      this.velocityX = -1280;
    }
    this.renderFlags |= 4194304;
    // The player reappears at the companion's anchor: subY is raised by anchorY pixels and originX
    // is shifted by anchorX. 0x1000 is cleared last.
    this.subY = (this.companion.subY + (this.anchorY << 8));
    this.originX += (this.anchorX << 8);
    this.anchorX = (this.anchorY = 0);
    this.renderFlags &= 0xFFFFEFFF;
  }
}
