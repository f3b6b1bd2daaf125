/*
 * A game object built from a row of GameCanvas2's item tables, with a world position (posX, posY),
 * a screen position (screenX, screenY) and a direction from 1 to 8. move and moveBounded step the
 * sprite, advance its walk frame and publish its hit box into GameCanvas2's shared arrays at slot
 * index. draw picks an image from renderMode, layoutType, direction and whether the sprite moved
 * since the last draw. queueAction starts an action under a cooldown, and for a few frames after
 * it draw adds the nudge that setDirection chose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  int hitPoints = 300;
  /**
   * Starts at maxHealth, taken from the item table.
   */
  int health;
  int maxHealth;
  int speed = 100;
  int defaultSpeed = 100;
  int defaultStrength = 100;
  int defaultDelay = 100;
  int spawnDelay;
  int flags;
  int gravity = 70;
  int spawnX;
  int bulletKind;
  boolean onScreen = false;
  public static final byte STATE_IDLE = 1;
  public static final byte STATE_WALK = 101;
  public static final byte STATE_ATTACK = 102;
  public static final byte DIR_NONE = 0;
  public static final byte DIR_UP = 1;
  public static final byte DIR_DOWN = 2;
  public static final byte FACE_FRONT = 0;
  public static final byte FACE_BACK = 1;
  public static final byte MODE_NORMAL = 0;
  public static final byte MODE_ALT = 1;
  public static final byte MODE_SPECIAL = 3;
  int variant;
  int cooldownTicks;
  int cooldownLimit;
  
  int offsetY;
  int offsetX;
  int screenX;
  int screenY;
  int moveDir;
  int layoutType;
  long animTick;
  boolean active;
  /**
   * Two cardinal directions that applyPreset records for a diagonal preset.
   */
  byte[] turnTargets = new byte[2];
  
  /**
   * Above 4, vertical steps are halved in move and moveBounded.
   */
  int slowLevel;
  int speedCounter;
  int moves;
  Image[] frames;
  static Image[] sharedFrames;
  int hitOffsetX;
  int hitOffsetY;
  int attackWidth;
  int attackHeight;
  /**
   * Counts drawn frames. queueAction resets it so the nudge in draw starts again, and move
   * advances animIndex only on even values.
   */
  long drawTick;
  int lastDrawX;
  int lastDrawY;
  int frameIndex;
  /**
   * The nudge chosen by setDirection, applied for a few drawn frames after queueAction.
   */
  byte frameOffsetX;
  byte frameOffsetY;
  boolean visible;
  
  /**
   * Copies only the place, hit boxes, step, direction and variant; the frames and item stats are
   * not copied.
   */
  public Sprite(Sprite sprite)
  {
    variant = sprite.variant;
    posX = sprite.posX;
    posY = sprite.posY;
    hitOffsetX = sprite.hitOffsetX;
    hitOffsetY = sprite.hitOffsetY;
    attackWidth = sprite.attackWidth;
    attackHeight = sprite.attackHeight;
    stepSize = sprite.stepSize;
    direction = sprite.direction;
  }
  
  public Sprite(int primaryType, int index)
  {
    // Reads every stat from GameCanvas2's item tables at primaryType, which must be a valid index
    // into each of them.
    maxHealth = GameCanvas2.itemHealths[primaryType];
    health = maxHealth;
    spawnDelay = GameCanvas2.itemDelays[primaryType];
    width = GameCanvas2.itemWidths[primaryType];
    height = GameCanvas2.itemHeights[primaryType];
    layoutType = GameCanvas2.itemLayouts[primaryType];
    framesPerAnim = GameCanvas2.itemFramesPerAnim[primaryType];
    renderMode = GameCanvas2.itemKinds[primaryType];
    // The slot in GameCanvas2's hit box arrays that saveState writes.
    this.index = index;
    stepSize = GameCanvas2.itemSpeeds[primaryType];
    bulletKind = GameCanvas2.itemBulletKinds[primaryType];
    fires = GameCanvas2.itemFires[primaryType];
    moves = GameCanvas2.itemMoves[primaryType];
    hitOffsetX = GameCanvas2.itemHitOffsetsX[primaryType];
    hitOffsetY = GameCanvas2.itemHitOffsetsY[primaryType];
    attackWidth = GameCanvas2.itemAttackWidths[primaryType];
    attackHeight = GameCanvas2.itemAttackHeights[primaryType];
    framesPath = ("/" + GameCanvas2.itemFiles[primaryType]);
    secondaryPath = ("/" + GameCanvas2.itemLabels[primaryType]);
    // Loads the frames from the common pack through GameCanvas2.loadCachedImages, using the item's
    // width and height.
    frames = GameCanvas2.loadCachedImages(GameCanvas2.commonPack, framesPath, width, height);
    reset();
  }
  
  public void reset()
  {
    screenX = 0;
    screenY = 0;
    posY = 0;
    posX = 0;
    direction = 1;
    active = true;
    visible = true;
  }
  
  public void queueAction(byte action, int cooldown)
  {
    // Ignored while an action is pending or while cooldownTicks is below cooldownLimit. Both start
    // at 0, so the first call is accepted.
    if ((pendingAction != 0) || (cooldownTicks < cooldownLimit)) {
      return;
    }
    pendingAction = action;
    cooldownLimit = cooldown;
    cooldownTicks = 0;
    // Turns on the nudge in draw from its first frame.
    animating = 1;
    drawTick = 0L;
  }
  
  public byte pendingAction = 0;
  String name;
  int stepSize;
  int fires;
  int index;
  byte direction;
  int framesPerAnim;
  int renderMode;
  String framesPath;
  String secondaryPath;
  int width;
  int height;
  int posX;
  int posY;
  /**
   * Set to 1 by queueAction; draw applies the nudge while it is 1.
   */
  public int animating = 0;
  int animIndex;
  long frameCounter;
  
  public void draw(Graphics g, int mapX, int mapY) {
    frameCounter += 1L;
    // variant 1 skips every third frame during its first 20 frames
    if ((frameCounter > 20L) || (variant != 1) || (frameCounter % 3L != 0L))
    {

      drawTick += 1L;
      // The map offsets shift the world position onto the screen.
      int x = posX + mapX;
      int y = posY + mapY;
      int yOffset = 0;
      int xOffset = 0;
      // The nudge lasts 2 drawn frames, or 5 for variant 1.
      if ((animating == 1) && (drawTick <= 2L) && (variant != 1))
      {
        xOffset = frameOffsetX;
        yOffset = frameOffsetY;
      }
      if ((animating == 1) && (drawTick <= 5L) && (variant == 1))
      {
        xOffset = frameOffsetX;
        yOffset = frameOffsetY;
      }
      int toggle = 0;
      // Alternates between 0 and 1 only while the sprite has moved since the last draw, which
      // gives a two-step walk; a still sprite keeps toggle at 0.
      if ((lastDrawX != posX) || (lastDrawY != posY)) {
        toggle = (int)(drawTick % 2L);
      }
      // Render modes other than 0, 1 and 2 draw nothing.
      switch (renderMode)
      {
      case 0: 
        // Diagonals 5 and 6 reuse row 3, and 7 and 8 reuse row 1.
        byte directionIndex = direction;
        
        switch (directionIndex)
        {
        case 5: 
        case 6: 
          directionIndex = 3;
          
          break;
        case 7: 
        case 8: 
          directionIndex = 1;
          
          break;
        }
        // Each direction has a row of framesPerAnim frames: direction 2 with 3 frames per row and
        // animIndex 1 gives frame 4. Larger values are clamped to the last frame.
        frameIndex = ((directionIndex - 1) * framesPerAnim + animIndex);
        if (frameIndex >= frames.length) {
          frameIndex = (frames.length - 1);
        }
        GameCanvas2.drawImage(g, frames[frameIndex], x + xOffset, y + yOffset);
        
        break;
      case 1: 
        int imageIndex = 0;
        int flipMask = 0;
        
        // Layout 8 has two sets of five images, picked by toggle. Directions 4, 6 and 8 mirror the
        // images of 2, 5 and 7 with GameCanvas2.flipMask. For example, direction 3 with toggle 1
        // gives image 7.
        switch (layoutType)
        {
        case 8: 
          switch (direction)
          {
          case 1: 
            imageIndex = toggle * 5;
            
            break;
          case 2: 
            imageIndex = (1 + toggle * 5);
            
            break;
          case 3: 
            imageIndex = (2 + toggle * 5);
            
            break;
          case 4: 
            imageIndex = (1 + toggle * 5);
            flipMask = GameCanvas2.flipMask;
            
            break;
          case 5: 
            imageIndex = (4 + toggle * 5);
            
            break;
          case 6: 
            imageIndex = (4 + toggle * 5);
            flipMask = GameCanvas2.flipMask;
            
            break;
          case 7: 
            imageIndex = (3 + toggle * 5);
            
            break;
          case 8: 
            imageIndex = (3 + toggle * 5);
            flipMask = GameCanvas2.flipMask;
            
            break;
          }
          GameCanvas2.drawImageAt(g, frames[(imageIndex)], x + xOffset, y + yOffset, flipMask);
          lastDrawX = posX;
          lastDrawY = posY;
          
          // These cases return early, so lastDrawX and lastDrawY are updated before each return.
          return;
        case 4: 
          // Layout 4: directions 1 and 3 walk by mirroring one image, while 2 and 4 alternate
          // images 1 and 2, with 4 mirrored.
          switch (direction)
          {
          case 1: 
            imageIndex = 0;
            if (toggle != 0) {
              flipMask = GameCanvas2.flipMask;
            } else {
              flipMask = 0;
            }
            break;
          case 2: 
            imageIndex = 1 + toggle;
            
            break;
          case 3: 
            imageIndex = 3;
            if (toggle != 0) {
              flipMask = GameCanvas2.flipMask;
            } else {
              flipMask = 0;
            }
            break;
          case 4: 
            imageIndex = (1 + toggle);
            flipMask = GameCanvas2.flipMask;
          }
          GameCanvas2.drawImageAt(g, frames[imageIndex], x + xOffset, y + yOffset, flipMask);
          
          lastDrawX = posX;
          lastDrawY = posY;
          return;
        }
        // Other layouts draw nothing but still record the position.
        lastDrawX = posX;
        lastDrawY = posY;
        return;
      case 2: 
        imageIndex = 0;
        
        // Mode 2 has one image per direction, drawn one pixel lower when animTick is odd.
        switch (direction)
        {
        case 1: 
          imageIndex = 4;
          
          break;
        case 2: 
          imageIndex = 6;
          
          break;
        case 3: 
          imageIndex = 0;
          
          break;
        case 4: 
          imageIndex = 2;
          
          break;
        case 5: 
          imageIndex = 7;
          
          break;
        case 6: 
          imageIndex = 1;
          
          break;
        case 7: 
          imageIndex = 5;
          
          break;
        case 8: 
          imageIndex = 3;
        }
        GameCanvas2.drawImage(g, frames[imageIndex], x + xOffset, y + yOffset + (int)(animTick % 2L));
        
        break;
      }
      // Recorded after drawing, so the next call's toggle can see whether the sprite moved.
      lastDrawX = posX;
      lastDrawY = posY;
    }
  }
  
  /**
   * Keeps the place on the screen: cases 1 and 3 move screenY within minY and maxY, 2 and 4 move
   * screenX within minX and maxX. The bound is tested before stepping, so it can be passed by one
   * step.
   */
  public void moveBounded(int direction, int minX, int minY, int maxX, int maxY)
  {
    // Only vertical steps are halved above slowLevel 4: a stepSize of 5 gives 2 up or down but 5
    // sideways.
    int speed = stepSize;
    if (slowLevel > 4) {
      speed /= 2;
    }
    switch (direction)
    {
    case 1: 
      if (screenY > minY)
      {
        screenY -= speed;
        // move shifts posX or posY by the same step, so the screen and world positions change
        // together.
        move(direction);
      }
      break;
    case 2: 
      if (screenX < maxX)
      {
        screenX += stepSize;
        move(direction);
      }
      break;
    case 3: 
      if (screenY < maxY)
      {
        screenY += speed;
        move(direction);
      }
      break;
    case 4: 
      if (screenX > minX)
      {
        screenX -= stepSize;
        move(direction);
      }
      break;
    }
  }
  
  public void move(int direction)
  {
    animTick += 1L;
    // animIndex advances only on an even drawTick and wraps at framesPerAnim.
    if (drawTick % 2L == 0L) {
      animIndex += 1;
    }
    if (animIndex >= framesPerAnim) {
      animIndex = 0;
    }
    int speed = stepSize;
    if (slowLevel > 4) {
      speed /= 2;
    }
    // 1 is up (y falls) and 3 is down, 2 is right and 4 is left; other values only animate and
    // save.
    switch (direction)
    {
    case 1: 
      posY -= speed;
      
      break;
    case 2: 
      posX += stepSize;
      
      break;
    case 3: 
      posY += speed;
      
      break;
    case 4: 
      posX -= stepSize;
    }
    // Publishes the new hit box after every move.
    saveState();
  }
  
  private void saveState()
  {
    GameCanvas2.hitBoxX[index] = posX;
    GameCanvas2.hitBoxY[index] = posY;
    // Width and height are stored as bytes, so only values up to 127 come through unchanged.
    GameCanvas2.hitBoxW[index] = ((byte)width);
    GameCanvas2.hitBoxH[index] = ((byte)height);
  }
  
  public boolean hitsAttack(int x, int y)
  {
    // The attack box starts at the hit offsets and includes its edges; an inactive sprite never
    // hits.
    if ((!active) || (x < posX + hitOffsetX) || (y < posY + hitOffsetY) || (x > posX + hitOffsetX + attackWidth) || (y > posY + hitOffsetY + attackHeight)) {
      return false;
    }
    return true;
  }
  
  public boolean containsPoint(int x, int y)
  {
    // Edges count: with posX 10 and width 16, every x from 10 to 26 is inside.
    if ((!active) || (x < posX) || (y < posY) || (x > posX + width) || (y > posY + height)) {
      return false;
    }
    return true;
  }
  
  public void setDirection(int direction)
  {
    // The offsets are cleared first, so a value outside 1 to 8 leaves no nudge and keeps the old
    // direction.
    frameOffsetY = 0;
    frameOffsetX = 0;
    switch (direction)
    {
    case 1: 
      this.direction = 1;
      // Variant 1 nudges 3 pixels toward the facing side; other variants nudge 4 pixels away from
      // it.
      if (variant == 1) {
        frameOffsetY = -3;
      } else {
        frameOffsetY = 4;
      }
      break;
    case 2: 
      this.direction = 2;
      if (variant == 1) {
        frameOffsetX = 3;
      } else {
        frameOffsetX = -4;
      }
      break;
    case 3: 
      this.direction = 3;
      if (variant == 1) {
        frameOffsetY = 3;
      } else {
        frameOffsetY = -4;
      }
      break;
    case 4: 
      this.direction = 4;
      if (variant == 1) {
        frameOffsetX = -3;
      } else {
        frameOffsetX = 4;
      }
      break;
    case 5: 
      this.direction = 5;
      
      // Diagonals nudge 2 pixels on each axis, whatever the variant.
      frameOffsetX = 2;
      frameOffsetY = 2;
      
      break;
    case 6: 
      this.direction = 6;
      
      frameOffsetX = -2;
      frameOffsetY = 2;
      
      break;
    case 7: 
      this.direction = 7;
      
      frameOffsetX = 2;
      frameOffsetY = -2;
      
      break;
    case 8: 
      this.direction = 8;
      
      frameOffsetX = -2;
      frameOffsetY = -2;
    }
  }
  
  public void applyPreset(int index)
  {
    // Uses the same mapping as mapIndexToDirection. Diagonal presets also fill turnTargets (preset
    // 5 faces 8 with targets 1 and 4), while cardinal presets leave turnTargets as they were.
    switch (index)
    {
    case 1: 
      setDirection(3);
      
      break;
    case 2: 
      setDirection(4);
      
      break;
    case 3: 
      setDirection(1);
      
      break;
    case 4: 
      setDirection(2);
      
      break;
    case 5: 
      setDirection(8);
      
      turnTargets[0] = 1;
      turnTargets[1] = 4;
      
      break;
    case 6: 
      setDirection(7);
      
      turnTargets[0] = 1;
      turnTargets[1] = 2;
      
      break;
    case 7: 
      setDirection(6);
      
      turnTargets[0] = 3;
      turnTargets[1] = 4;
      
      break;
    case 8: 
      setDirection(5);
      
      turnTargets[0] = 3;
      turnTargets[1] = 2;
    }
  }
  
  /**
   * Uses the same index-to-direction mapping as applyPreset; an unknown index gives 1.
   */
  public static byte mapIndexToDirection(int index)
  {
    switch (index)
    {
    case 1: 
      return 3;
    case 2: 
      return 4;
    case 3: 
      return 1;
    case 4: 
      return 2;
    case 5: 
      return 8;
    case 6: 
      return 7;
    case 7: 
      return 6;
    case 8: 
      return 5;
    }
    return 1;
  }
}
