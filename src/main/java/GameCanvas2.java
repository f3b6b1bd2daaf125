/*
 * Runs the whole game on one canvas. A thread started in the constructor loops every frameDelay
 * milliseconds: it steps one script line, then updates and repaints according to the static
 * gameState. Real key events and the script lines 'P' and 'Q' go through the same handlers, so a
 * script can play the game by itself. Level data comes from resource packs: loadMap reads tile
 * layers and trigger records from a byte map, and a small line-based script language spawns
 * sprites, shows messages, loads maps and keeps integer variables. Bullets, explosions and hit
 * boxes live in parallel static arrays indexed by slot or sprite id, and id 0 is used for the
 * player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas2
  extends GameCanvas
  implements Runnable, MenuListener, CommandListener
{
  static final String COLON = "：";
  static final String[] HELP_TEXT = { "       \n[游戏帮助]  \n\n    这是FC时代的光辉继承，又是现代战争游戏的精工细作，无敌战车伴你纵横驰骋，面对敌人是强大的，精心构筑的重重深垒，交叉分布的火力网，只有运用高明的作战技巧，配合恰当的战术思想才能无敌不克。\n\n[按键说明]\n\n移动：\n    方向键 或 2,4,6,8\n\n左功能键：\n    游戏菜单\n\n功能5键：\n    开火\n\n*键或右软键：\n    呼叫空中救援\n\n版本号：1.0.0\n示例游戏代理发行\n发行商网站：\nhttp://www.publisher.example\n客服电话：\n000-00000000\n客服email：\nsupport@publisher.example\n\n" };
  static final String[] MENU_ITEMS = { "开始游戏", "游戏教程", "得分排行", "游戏帮助", "退出游戏" };
  static final String[] ON_OFF = { "开", "关" };
  static final String PRESS_ANY_KEY = "按任意键开始";
  static final String[] LOADING_TEXTS = { "加载中...", "加载中..", "加载中." };
  static final String CONTINUE_PROMPT = "是否继续？";
  static final String[] YES_NO = { "是  ", "否  " };
  static final String GAME_OVER_TEXT = "游戏结束！";
  static final String[] SOUND_MENU = { "退出游戏", "音效：", "返回游戏" };
  static final String EXIT_GAME_TEXT = " 退出游戏 ";
  static final String SCORE_HEADER = " 姓名            得分";
  static final String SEPARATOR = "-------------------------------";
  static final String MISSION_COMPLETE = "任务完成";
  static final String RESCUED_LABEL = "解救人质数：";
  static final String TASK_SCORE_LABEL = "本任务得分：";
  static final String NEXT_LEVEL_TEXT = "准备下一关！";
  static final String ALL_TASKS_DONE = "任务全部完成！";
  static final byte OPT_0 = 0;
  static final byte OPT_1 = 1;
  static final byte OPT_2 = 2;
  static final byte OPT_3 = 3;
  static final byte OPT_4 = 4;
  static final byte OPT_5 = 5;
  static final byte OPT_6 = 6;
  static final byte OPT_7 = 7;
  static final byte OPT_8 = 8;
  static final byte OPT_9 = 9;
  static final byte SLOT_1 = 1;
  static final byte SLOT_5 = 5;
  static final byte SLOT_7 = 7;
  static final byte SLOT_4 = 4;
  static final byte SLOT_6 = 6;
  static final byte SLOT_9 = 9;
  /**
   * Current screen, one of the STATE_ constants. run, paint and handleKeyAction read it, and the
   * game thread, key handlers and script commands all write it. The main-menu exit stores -1,
   * which no case handles.
   */
  static byte gameState;
  /**
   * State to return to when a timed message closes. showMessage stores it and closeMessage
   * restores it, falling back to STATE_PLAY when it holds STATE_MESSAGE itself.
   */
  byte returnState;
  static final byte STATE_SPLASH = 100;
  static final byte STATE_MAIN_MENU = 101;
  static final byte STATE_HELP = 102;
  
  /**
   * run's switch acts on PLAY, LOADING, PAUSED, MESSAGE, ENDING, MISSION_DONE, TIMED, SPLASH,
   * MAIN_MENU and HELP. RESUME, CONFIRM and HIGH_SCORES change only through key presses or menu
   * choices.
   */
  static final byte
    STATE_BOOT = 99,
    STATE_PLAY = 11,
    STATE_RESUME = 12,
    STATE_LOADING = 13,
    STATE_MESSAGE = 14,
    STATE_ENDING = 17,
    STATE_PAUSED = 18,
    STATE_CONFIRM = 19,
    STATE_HIGH_SCORES = 20,
    STATE_MISSION_DONE = 21,
    STATE_TIMED = 22;
  
  /**
   * Held-key flags. handleKeyAction sets them and handleKeyRelease clears them, and handleInput
   * reads them every game frame, so movement and fire repeat while a key stays down.
   */
  boolean key2Held;
  boolean key8Held;
  boolean key4Held;
  boolean key6Held;
  /**
   * True while a title screen is up; handleKeyAction ignores every key until hideTitle clears it.
   */
  boolean inputLocked;
  boolean starHeld;
  boolean poundHeld;
  boolean spareFlagA;
  boolean fireHeld;
  public static final String WAV_MIME = "audio/x-wav";
  public static final String MIDI_MIME = "audio/midi";
  static final int SPACING = 20;
  static final Font MENU_FONT = Font.getFont(0, 1, 16);
  static final int flipMask = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
  /**
   * Direction codes for sprites and bullets: 3 moves toward smaller y, 1 toward larger y, 2 toward
   * smaller x and 4 toward larger x. 5 to 8 are the diagonals their names describe.
   */
  static final byte UP = 3;
  static final byte DOWN = 1;
  static final byte LEFT = 2;
  static final byte RIGHT = 4;
  static final byte UP_LEFT = 5;
  static final byte UP_RIGHT = 6;
  static final byte DOWN_LEFT = 7;
  static final byte DOWN_RIGHT = 8;
  /**
   * The eight directions in clockwise order, starting at UP. handleDirection turns the player
   * through this ring one step per call, and paint uses a direction's position here as the frame
   * index in a multi-frame bullet strip.
   */
  static byte[] directionRing = { 3, 6, 4, 8, 1, 7, 2, 5 };
  static final int COLOR_RED = 16711680;
  static final int COLOR_ROSE = 12933414;
  static final int COLOR_WHITE = 16777215;
  static final int COLOR_YELLOW = 16776960;
  static final int COLOR_GREEN_GRAY = 7500402;
  static final int COLOR_BLACK = 0;
  static final int COLOR_OLIVE = 9175114;
  static final int COLOR_SLATE = 4803023;
  static final int COLOR_BLUE = 255;
  static int angle90 = 90;
  static int angle180 = 180;
  static int angle270 = 270;
  static int offsetA = 0;
  static int offsetB = 0;
  static int hudTileA = 16;
  static int hudTileB = 16;
  static int hudRows = 5;
  static int maxLives = 6;
  static int startSprites = 9;
  static int ammoMax = 2;
  static int hudHeight = 24;
  private Thread gameThread;
  public static int frameDelay;
  static ResourcePack mainPack;
  static ResourcePack levelPack;
  static ResourcePack commonPack;
  String blank = " ";
  Random random = new Random();
  static Image splashImage;
  static Image menuBackground;
  static Image hudBar;
  static Image uiSheet;
  static Image minimap;
  static Image fontImage;
  static Image itemImage;
  static Image minimapBorder;
  static Image tempImage;
  static Image titleLogo;
  static Image flashImage;
  static Image[] bombFrames;
  static Image[] bulletFrames;
  int menuIndex;
  int spareX;
  ItemGrid helpPanel;
  ItemGrid mainMenu;
  String pendingText;
  Command okCommand = new Command("确定", 4, 0);
  Command backCommand = new Command("返回", 2, 0);
  TextField nameField;
  /**
   * Persisted in record store ST: element 0 switches music and element 1 switches vibration.
   * saveSettings writes the whole array after each change.
   */
  static byte[] settings = new byte[2];
  int timerLimit;
  long timerStart;
  /**
   * Distance in pixels that the air-strike image has climbed from the screen bottom; it grows by
   * 10 a frame while flashActive is set.
   */
  int flashOffset = 0;
  boolean flashActive;
  /**
   * mapImage covers chunkSize by chunkSize tiles, so paint fills the background in 8-tile steps
   * before it draws the layer tiles.
   */
  int chunkSize = 8;
  /**
   * Tile image index (the layer-0 value minus 1) of the map's top-left cell. That tile is prebaked
   * into mapImage, and layer-0 cells holding it are not drawn again.
   */
  int emptyTile;
  Image mapImage;
  /**
   * Raw map bytes: four header bytes (columns, rows, tile width, tile height), then layerCount
   * bytes per cell in row order, then the trigger records and a flags byte. A cell byte's absolute
   * value is a tile number counted from 1. A negative byte marks the cell blocked, and so does a
   * zero in layer 0.
   */
  byte[] mapData;
  Image[] tiles;
  static Sprite player;
  static Vector sprites;
  /**
   * Hit boxes by sprite id, with id 0 for the player. updateSprite and moveSprite copy position
   * and size here, and updateBullets tests bullet centres against them. allocateSpriteArrays
   * replaces them with 25-entry arrays on each loadMap.
   */
  static int[] hitBoxX = new int[50];
  static int[] hitBoxY = new int[50];
  static byte[] hitBoxW = new byte[50];
  static byte[] hitBoxH = new byte[50];
  /**
   * killSprite sets this so a removed id stops catching bullets; only a fresh array from
   * allocateSpriteArrays clears it again.
   */
  static boolean[] hitDisabled = new boolean[50];
  /**
   * Bytes per map cell. Layer 0 is the ground and is drawn first; layer 1 is drawn on top when its
   * value is above 0.
   */
  byte layerCount = 2;
  /**
   * Map offset in pixels, added to world coordinates when drawing. Code reads Math.abs(scrollX)
   * and Math.abs(scrollY) as the world position of the screen's top-left corner.
   */
  int scrollX;
  int scrollY;
  String previousFile;
  /**
   * Trigger records from the map: targetIds[i] is a cell index and targetNames[i] the level script
   * that runs when the player steps onto that cell.
   */
  String[] targetNames;
  int[] targetIds;
  int mapCols;
  int mapRows;
  int tileW;
  int tileH;
  int visibleCols;
  int visibleRows;
  /**
   * Number of filled entries in cacheNames and cacheImages. loadCachedImages appends at this index
   * and clearCache sets it back to 0.
   */
  static byte cacheCount;
  static byte cacheSize = 30;
  static String[] cacheNames = new String[cacheSize];
  static Image[][] cacheImages = new Image[cacheSize][1];
  byte spareByteA;
  /**
   * Id of the sprite hit by the last contact in canMoveSprite. It is set to -1 after a kill and
   * when the player is stopped at a map edge.
   */
  int collideIndex;
  /**
   * probeTile, blockedFlag and hitFlag are side results of canMoveSprite: the last cell probed,
   * whether a tile blocked the step, and whether an enemy ran into the player.
   */
  int probeTile;
  boolean blockedFlag;
  boolean hitFlag;
  /**
   * Read cursor into mapData for readByte and readBytes; loadMap sets it to 0 before parsing.
   */
  int readPos;
  /**
   * Incremented once per pass of run. damagePlayer, showTitle and the script commands '1' and 'R'
   * reset it to 0 so their states can count frames.
   */
  int frameTick;
  int spareDF;
  /**
   * Frames that fire has been held since the last shot; any key release sets it back to 0.
   */
  int fireTicks;
  String levelName = null;
  /**
   * Cell index the player stood on at the previous move, so a trigger runs only on entering a cell
   * and not while the player stays on it.
   */
  int lastTile;
  String tileset;
  boolean spareFlagB;
  String savedLevel;
  String levelPath = new String(" ");
  /**
   * Highest sprite id handed out since loadMap. spawnSprite increments it first, so ids start at
   * 1, and updateBullets scans ids 1 up to this value.
   */
  int spriteIdCounter;
  /**
   * Selected weapon, 0 or 1, indexing shotCount and soundPlayers; startGame sets 1.
   */
  int weapon;
  /**
   * Weapon-1 shots still in flight. fireWeapon refuses to fire while it is above 0, and bullet
   * expiry, hits and kills each take 1 off.
   */
  int activeCount;
  int lives;
  int continueCredits;
  int score;
  HighScores highScores;
  int stage;
  int spareBO;
  int spareCR;
  int rescueCount;
  int strikeCount;
  int weaponLevel;
  String spareAm;
  boolean busy = false;
  /**
   * Explosion animation slots. addFlash fills them, and paint advances each one frame of
   * bombFrames per paint until the strip ends.
   */
  static byte maxExplosions = 50;
  static boolean[] explosionActive = new boolean[maxExplosions];
  static int[] explosionX = new int[maxExplosions];
  static int[] explosionY = new int[maxExplosions];
  static byte[] explosionFrame = new byte[maxExplosions];
  static MusicPlayer bombSound;
  static MusicPlayer spareSound;
  static MusicPlayer aoSound;
  static MusicPlayer[] soundPlayers = new MusicPlayer[2];
  /**
   * Bullet slots held in parallel arrays. A slot is live while effectActive is true, and
   * updateBullets moves it once per game frame.
   */
  static byte maxEffects = 50;
  static boolean[] effectActive = new boolean[maxEffects];
  static int[] effectX = new int[maxEffects];
  static int[] effectY = new int[maxEffects];
  static Image[][] effectFrames = new Image[maxEffects][];
  static byte[] effectDir = new byte[maxEffects];
  static byte[] effectSpeed = new byte[maxEffects];
  static byte[] effectLife = new byte[maxEffects];
  static int[] effectDamage = new int[maxEffects];
  static byte[] effectFlags = new byte[maxEffects];
  static boolean[] effectHoming = new boolean[maxEffects];
  /**
   * 0 marks a bullet that hits sprites with ids 1 and up; any other value marks a bullet that can
   * hit only the player.
   */
  static byte[] effectTarget = new byte[maxEffects];
  static int[] effectAge = new int[maxEffects];
  static int[] effectKind = new int[maxEffects];
  String[] bulletKeys;
  String[] bulletFiles;
  String[] bulletLabels;
  Image[][] bulletImages;
  int[] bulletDamage;
  int[] spareAE;
  byte[] frameFlagsA;
  byte[] bulletSpeed;
  byte[] bulletLifetime;
  byte[] frameFlagsB;
  /**
   * Per bullet kind. When non-zero, the bullet passes blocked tiles and explodes when its lifetime
   * runs out; when zero, a blocked tile removes it with no explosion.
   */
  byte[] solid;
  /**
   * Bullet kind fired by each weapon, indexed by weapon. shotCount[1] follows weaponLevel and
   * drops back to 1 when the player dies, and a value above 1 adds extra flashes in
   * spawnExplosion.
   */
  byte[] shotCount = new byte[2];
  /**
   * Per-type sprite tables that startGame reads from /x.s2r and /x.s2s, indexed by record order.
   */
  static String[] itemKeys;
  static String[] itemFiles;
  static String[] itemLabels;
  static int[] itemIds;
  static byte[] itemKinds;
  static int[] itemHealths;
  static int[] itemSpeeds;
  static int[] itemDelays;
  static int[] itemHeights;
  static byte[] itemWidths;
  static byte[] itemLayouts;
  static byte[] itemFramesPerAnim;
  static byte[] itemBulletKinds;
  static byte[] itemFires;
  static byte[] itemMoves;
  static byte[] itemHitOffsetsX;
  static byte[] itemHitOffsetsY;
  static byte[] itemAttackWidths;
  static byte[] itemAttackHeights;
  int spareA;
  int mapFlags;
  static byte limitA = 10;
  static byte limitB = 2;
  static byte limitC = 10;
  static byte limitD = 2;
  byte spareByteB = 0;
  int startDelay = 20;
  ItemGrid pauseMenu;
  ItemGrid messageBox;
  ItemGrid confirmMenu;
  public static final byte SCRIPT_RUN = 3;
  public static final byte SCRIPT_HELD = 4;
  public static final byte SCRIPT_DONE = 5;
  static String[] spareNames;
  String spareString;
  int spareCl;
  /**
   * How long the current message stays, in milliseconds. run adds frameDelay to messageTicks each
   * frame and closes the message once the sum reaches this.
   */
  int messageDuration;
  int messageTicks;
  static String[] messageLines;
  static String[] spareStrings;
  boolean uiEnabled = true;
  String titleText;
  /**
   * Index of the next script line; stepScript runs the line at this index and then adds 1.
   */
  private static int scriptPos;
  private static Vector scriptLines;
  public static Vector variables;
  /**
   * SCRIPT_RUN lets stepScript execute one line per frame. SCRIPT_HELD pauses the script until
   * some state change sets it back. SCRIPT_DONE means the list is finished, and it lets map
   * triggers start a new script.
   */
  public static int scriptState;
  String currentFile;
  /**
   * Set to 1 while the tutorial script plays, and paint then draws the tutorial caption over the
   * map. loadMap and resetGame set it back to 0.
   */
  int tutorialMode;

  public GameCanvas2()
  {
    setFullScreenMode(true);
    screenWidth = getWidth();
    ResourcePack.loadPack();
    try
    {
      RecordStore rs = RecordStore.openRecordStore("ST", true);
      // Record 1 holds two bytes. settings[0] switches music and settings[1] is set by
      // setVibrationEnabled and read by vibrate. The first run writes both as 1; addRecord on a new
      // store creates record 1, which saveSettings overwrites later.
      if (rs.getNumRecords() > 0) {
        settings = rs.getRecord(1);
      } else {
        settings[1] = (settings[0] = 1);
        rs.addRecord(settings, 0, settings.length);
      }
      rs.closeRecordStore();
    } catch (Exception localException1) {}
    // Menus report their choices to onMenuSelect through this shared static listener.
    ItemGrid.listener = this;
    mainPack = new ResourcePack("/ma.pak", true);
    splashImage = mainPack.getImage("/mo.i");
    startDelay = 30;
    // Starts on the splash screen. Over the first 45 frames run loads the common pack and then the
    // menu, about 4.5 seconds at the 100 ms frameDelay set next.
    gameState = STATE_SPLASH;
    frameDelay = 100;
    gameThread = new Thread(this);
    gameThread.start();
  }

  public void setVibrationEnabled(boolean enabled)
  {
    if (enabled)
    {
      settings[1] = 1;
    }
    else
    {
      settings[1] = 0;
    }
    saveSettings();
  }

  public void setMusicEnabled(boolean enabled)
  {
    if (enabled)
    {
      settings[0] = 1;
      playMusic();
    }
    else
    {
      settings[0] = 0;
      stopMusic();
    }
    saveSettings();
  }

  /**
   * Overwrites record 1, which the constructor creates on first run. Failures are ignored, so the
   * choice then lasts only for this session.
   */
  private void saveSettings()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("ST", true);
      rs.setRecord(1, settings, 0, settings.length);
      rs.closeRecordStore();
    }
    catch (Exception localException) {}
  }

  /**
   * The duration is in milliseconds, as Display.vibrate takes it; nothing happens while
   * settings[1] is 0.
   */
  private void vibrate(int duration)
  {
    if (settings[1] == 0) {
      return;
    }
    GameMidlet.display.vibrate(duration);
  }

  /**
   * Handles the name form. OK with a trimmed name of 1 to 5 characters records the score and
   * switches to the high-score screen. A longer name calls GameMidlet.showAlert and returns before
   * switching screens, leaving the form up. Back, or OK with a blank name, returns to the canvas
   * without saving.
   */
  public void commandAction(Command cmd, Displayable displayable)
  {
    if ((cmd == this.okCommand) && (this.nameField.getString().trim().length() > 0))
    {
      if (this.nameField.getString().trim().length() > 5)
      {
        GameMidlet.showAlert("注意", "姓名不能超过5个汉字！", null, AlertType.ERROR);
        return;
      }
      // The untrimmed text is stored, so spaces around the name are kept.
      this.highScores.addScore(this.nameField.getString(), score);
      showHighScores();
    }
    GameMidlet.display.setCurrent(this);
  }

  public void showHighScores()
  {
    gameState = STATE_HIGH_SCORES;
  }

  /**
   * Drops the splash image before loading the menu art, and reopens the main pack if startGame has
   * released it. The menu is a one-column ItemGrid of MENU_ITEMS, but paint shows only the caption
   * under the cursor.
   */
  public void initMenu()
  {
    if (mainPack == null) {
      mainPack = new ResourcePack("/ma.pak", true);
    }
    splashImage = null;
    System.gc();
    menuBackground = mainPack.getImage("/m.i");
    uiSheet = mainPack.getImage("/c.i");
    itemImage = commonPack.getImage("/item.png");
    titleLogo = mainPack.getImage("/cr.i");
    
    this.mainMenu = new ItemGrid(null, MENU_ITEMS, 23, 85, MENU_ITEMS.length, 1, stringWidth(MENU_ITEMS[0], MENU_FONT));
    this.mainMenu.centerX();
    this.mainMenu.show();
    this.mainMenu.alignment = 1;
    ItemGrid.cursorImage = itemImage;
    this.menuIndex = 0;
    gameState = STATE_MAIN_MENU;
  }

  /**
   * New bullet arrays clear every bullet still in flight from the previous map, and new hit-box
   * arrays re-enable every id. The hit-box arrays shrink to 25 entries, so sprite ids run from 1
   * to 24.
   */
  private void allocateSpriteArrays()
  {
    effectActive = new boolean[maxEffects];
    effectX = new int[maxEffects];
    effectY = new int[maxEffects];
    effectFrames = new Image[maxEffects][];
    effectDir = new byte[maxEffects];
    effectSpeed = new byte[maxEffects];
    effectLife = new byte[maxEffects];
    effectDamage = new int[maxEffects];
    effectFlags = new byte[maxEffects];
    effectHoming = new boolean[maxEffects];
    effectTarget = new byte[maxEffects];
    effectAge = new int[maxEffects];
    effectKind = new int[maxEffects];
    hitBoxX = new int[25];
    hitBoxY = new int[25];
    hitBoxW = new byte[25];
    hitBoxH = new byte[25];
    hitDisabled = new boolean[25];
  }

  /**
   * Runs once per game frame from updateGame. Each active slot either expires, when its age
   * reaches its lifetime, or moves one step in its direction. A moved bullet is then tested
   * against the hit boxes using its centre point.
   */
  private void updateBullets()
  {
    for (int i = 0; i < maxEffects; i++) {
      if (effectActive[i])
      {
        // Half the first frame's size turns the top-left position into the centre used for hit
        // tests and explosions.
        int halfW = effectFrames[i][0].getWidth() / 2;
        int halfH = effectFrames[i][0].getHeight() / 2;
        if (effectAge[i] >= effectLife[i])
        {
          effectActive[i] = false;
          if (solid[effectKind[i]] != 0)
          {
            this.activeCount -= 1;
            // Centres the 25 by 25 bomb frame on the bullet's centre.
            addFlash(effectX[i] + halfW - bombFrames[0].getWidth() / 2, effectY[i] + halfH - bombFrames[0].getHeight() / 2);
            spawnExplosion(effectX[i] + halfW - bombFrames[0].getWidth() / 2, effectY[i] + halfH - bombFrames[0].getHeight() / 2);
          }
        }
        else
        {
          effectAge[i] += 1;
          switch (effectDir[i])
          {
          case 1: 
            effectY[i] += effectSpeed[i];
            break;
          case 2: 
            effectX[i] -= effectSpeed[i];
            break;
          case 3: 
            effectY[i] -= effectSpeed[i];
            break;
          case 4: 
            effectX[i] += effectSpeed[i];
            break;
          case 5: 
            // Diagonals move speed - 2 on each axis, so a speed-6 bullet moves 4 and 4.
            effectY[i] -= effectSpeed[i] - 2;
            effectX[i] -= effectSpeed[i] - 2;
            break;
          case 6: 
            effectY[i] -= effectSpeed[i] - 2;
            effectX[i] += effectSpeed[i] - 2;
            break;
          case 7: 
            effectY[i] += effectSpeed[i] - 2;
            effectX[i] -= effectSpeed[i] - 2;
            break;
          case 8: 
            effectX[i] += effectSpeed[i] - 2;
            effectY[i] += effectSpeed[i] - 2;
          }
          // Only non-solid kinds test the cell under the bullet's top-left corner; the cell index
          // is row times mapCols plus column.
          if ((solid[effectKind[i]] == 0) && (!isPassable(effectX[i] / this.tileW + effectY[i] / this.tileH * this.mapCols))) {
            effectActive[i] = false;
          }
          // Player bullets scan ids 1 to spriteIdCounter, and the first box that contains the
          // bullet centre takes the hit.
          if (effectTarget[i] == 0)
          {
            for (int j = 1; j < this.spriteIdCounter + 1; j++) {
              if ((!hitDisabled[j]) && (effectX[i] + halfW > hitBoxX[j]) && (effectX[i] + halfW < hitBoxX[j] + hitBoxW[j]) && (effectY[i] + halfH > hitBoxY[j]) && (effectY[i] + halfH < hitBoxY[j] + hitBoxH[j]))
              {
                effectActive[i] = false;
                Sprite e = findSpriteById(j);
                // A sprite whose spawnDelay is 0 absorbs the bullet without damage. The return
                // ends this frame's bullet pass, so later slots stay where they are until the next
                // frame.
                if (e.spawnDelay == 0)
                {
                  if (this.weapon == 1)
                  {
                    addFlash(e.posX, e.posY);
                    this.activeCount -= 1;
                  }
                  return;
                }
                applyDamage(e, effectDamage[i]);
                break;
              }
            }
          }
          else if ((!hitDisabled[0]) && (effectX[i] + halfW > hitBoxX[0]) && (effectX[i] + halfW < hitBoxX[0] + hitBoxW[0]) && (effectY[i] + halfH > hitBoxY[0]) && (effectY[i] + halfH < hitBoxY[0] + hitBoxH[0]))
          {
            // During the first 20 frames of the player's frameCounter the bullet passes through
            // and stays active.
            if (player.frameCounter < 20L) {
              continue;
            }
            addFlash(effectX[i] + halfW - bombFrames[0].getWidth() / 2, effectY[i] + halfH - bombFrames[0].getHeight() / 2);
            effectActive[i] = false;
            damagePlayer(effectDamage[i]);
          }
        }
      }
    }
  }

  /**
   * On a kill the sprite's spawnDelay is added to score, and secondaryPath decides what follows. A
   * ".s" path runs that script and a ".wav" path plays the shared sound. A blank or one-character
   * path shows an explosion.
   */
  private void applyDamage(Sprite target, int damage)
  {
    target.health -= damage;
    if (target.health <= 0)
    {
      this.score += target.spawnDelay;
      if (target.secondaryPath != null) {
        if (target.secondaryPath.trim().length() > 1)
        {
          // Splits at the first '.': for '/boss.s' the name part is '/boss' and the remainder
          // '.s'.
          String scriptFile = getToken(target.secondaryPath, 1, ".");
          String substring = target.secondaryPath.substring(scriptFile.length(), target.secondaryPath.length());
          if (substring.compareTo(".s") == 0) {
            runScript(levelPack, target.secondaryPath);
          } else if (substring.compareTo(".wav") == 0) {
            aoSound.replay(false);
            if (this.weapon == 1) {
              addFlash(target.posX, target.posY);
            }
          }
          // Kills that take the script or sound path also free the single weapon-1 shot.
          if (this.weapon == 1) {
            this.activeCount -= 1;
          }
        }
        else
        {
          // A blank or one-character path frees the shot whatever the weapon.
          addFlash(target.posX, target.posY);
          spawnExplosion(target.posX, target.posY);
          this.activeCount -= 1;
        }
      }
      removeSpriteById(target.index);
    }
    else if (this.weapon == 1)
    {
      addFlash(target.posX, target.posY);
      this.activeCount -= 1;
    }
  }

  /**
   * Adds shotCount[weapon] - 1 extra flashes scattered around the point. With shotCount 3 that is
   * two flashes within 29 pixels either way and a 30 ms vibration. The bomb sound plays only once
   * MusicPlayer.position, which updateGame advances each game frame, exceeds a random value from 1
   * to 3.
   */
  private void spawnExplosion(int x, int y)
  {
    if (this.shotCount[this.weapon] > 1)
    {
      for (int i = 1; i < this.shotCount[this.weapon]; i++) {
        addFlash(x + this.random.nextInt() % (10 * this.shotCount[this.weapon]), y + this.random.nextInt() % (10 * this.shotCount[this.weapon]));
      }
      vibrate(this.shotCount[this.weapon] * 10);
    }
    if (MusicPlayer.position > Math.abs(this.random.nextInt() % 3) + 1) {
      bombSound.replay(false);
    }
  }

  /**
   * Health drops only once frameCounter is past 20, which gives a grace period after a reset. At 0
   * health or below, play switches to STATE_ENDING with frameTick at 0 so run can count the
   * game-over frames. The weapon-1 kind falls back to 1 and the rescue count RZ is cleared.
   */
  private void damagePlayer(int amount)
  {
    if (player.frameCounter > 20L)
    {
      player.health -= amount;
      vibrate(10);
    }
    if (player.health <= 0)
    {
      gameState = STATE_ENDING;
      this.frameTick = 0;
      this.shotCount[1] = 1;
      setVariable("RZ", 0);
      player.frameCounter = 0L;
    }
  }

  /**
   * Respawns in place. frameCounter 0 restarts the grace period and the health bar fill-in, health
   * returns to maxHealth, and the air-strike count SHA refills to 3.
   */
  private void resetPlayer()
  {
    player.frameCounter = 0L;
    player.health = player.maxHealth;
    setVariable("SHA", 3);
    gameState = STATE_PLAY;
  }

  /**
   * Opens a form whose text field takes up to 20 characters; commandAction then enforces the
   * 5-character limit.
   */
  public void showNameInput()
  {
    Form f = new Form("输入姓名");
    this.nameField = new TextField("得分排行", "", 20, 0);
    f.append(this.nameField);
    f.addCommand(this.okCommand);
    f.addCommand(this.backCommand);
    f.setCommandListener(this);
    GameMidlet.display.setCurrent(f);
  }

  /**
   * One frame of play: input, bullets and the air-strike sweep, then AI for each on-screen sprite
   * from element 1 onward, which skips the player at element 0. Exceptions from a sprite are
   * swallowed, so one bad sprite does not stop the loop.
   */
  private void updateGame()
  {
    handleInput();
    updateBullets();
    MusicPlayer.position += 1L;
    if (this.flashActive)
    {
      if (this.flashOffset < screenHeight + flashImage.getHeight())
      {
        this.flashOffset += 10;
        for (int i = 0; i < 5; i++)
        {
          // Picks a random point across the visible width, on a band that follows the strike image
          // up the screen. Both values are world coordinates, because the absolute scroll values
          // mark the view's top-left corner.
          int flashX = Math.abs(this.scrollX) + Math.abs(this.random.nextInt() % screenWidth + this.random.nextInt() % 10);
          int flashY = Math.abs(this.scrollY) + screenHeight - this.flashOffset + this.random.nextInt() % 40 + 30;
          // When the random remainder is 1, the bomb goes on the first on-screen sprite within 10
          // pixels of the band instead of on a random spot.
          if (this.random.nextInt() % 3 == 1)
          {
            for (int j = 1; j < sprites.size(); j++) {
              try
              {
                Sprite e = (Sprite)sprites.elementAt(j);
                if ((e.onScreen) && (e.posY < flashY + 10) && (e.posY > flashY - 10))
                {
                  // Kind-7 bullets with target 0 hit enemies, and they fly in the player's facing
                  // direction.
                  addBullet(0, e.posX + 3, e.posY + 3, this.bulletImages[7], player.direction, this.bulletSpeed[7], this.bulletLifetime[7], this.bulletDamage[7], 0, true, 7);
                  break;
                }
              }
              catch (Exception ex) {}
            }
          }
          else
          {
            addBullet(0, flashX, flashY, this.bulletImages[7], player.direction, this.bulletSpeed[7], this.bulletLifetime[7], this.bulletDamage[7], 0, true, 7);
          }
        }
      }
      else
      {
        this.flashActive = false;
      }
    }
    for (int i = 1; i < sprites.size(); i++) {
      try
      {
        if (isOnScreen((Sprite)sprites.elementAt(i))) {
          updateSprite((Sprite)sprites.elementAt(i));
        }
      }
      catch (Exception localException) {}
    }
  }

  /**
   * Fixed-rate loop. Each pass steps the script once, advances frameTick, works the current state,
   * and sleeps for whatever is left of frameDelay.
   */
  public void run()
  {
    while (true)
    {
      long frameStart = System.currentTimeMillis();
      stepScript();
      this.frameTick += 1;
      switch (gameState)
      {
      case STATE_PLAY: 
        updateGame();
        refreshScreen();
        break;
      case STATE_LOADING: 
      case STATE_PAUSED: 
        refreshScreen();
        break;
      case STATE_MESSAGE: 
        // frameDelay stands in for the elapsed milliseconds, so a 5000 ms message lasts 50 frames
        // at the default of 100.
        this.messageTicks += frameDelay;
        if (this.messageBox != null) {
          this.messageBox.advanceScroll();
        }
        if (this.messageTicks >= this.messageDuration) {
          closeMessage();
        }
        repaintRegion(0, 0, screenWidth, screenHeight);
        break;
      case STATE_ENDING: 
        // While lives stays above 0 after this decrement, resetPlayer respawns at once and
        // returns to state 11. From 2, the first death respawns and the second ends play. After a
        // continue (3) there are two more respawns.
        this.lives -= 1;
        if (this.lives > 0) {
          resetPlayer();
        }
        // Once lives reach 0 the state stays here and paint shows the game-over overlay until
        // frameTick passes 10. Then a continue is offered if credits remain; otherwise the game
        // resets.
        if ((this.frameTick > 10) && (this.lives <= 0))
        {
          if (this.continueCredits > 0)
          {
            this.confirmMenu = new ItemGrid(null, YES_NO, 0, 0, 2, 1, 50);
            this.confirmMenu.originY = (canvasHeight - this.confirmMenu.getHeight() - 50);
            this.confirmMenu.centerX();
            this.confirmMenu.show();
            gameState = STATE_CONFIRM;
          }
          else
          {
            resetGame();
          }
        }
        repaintRegion(0, 0, screenWidth, screenHeight);
        break;
      case STATE_MISSION_DONE: 
        // The mission summary shows for about 25 frames, with the mission's rescue count, then the
        // loading screen while the held script resumes.
        if (this.frameTick > 25)
        {
          setVariable("RZ", 0);
          gameState = STATE_LOADING;
          scriptState = SCRIPT_RUN;
        }
        refreshScreen();
        break;
      case STATE_TIMED: 
        updateGame();
        // Play goes on normally until the time limit from the script's 'R' command has passed, and
        // then the held script resumes.
        if (System.currentTimeMillis() - this.timerStart >= this.timerLimit)
        {
          gameState = STATE_PLAY;
          scriptState = SCRIPT_RUN;
        }
        refreshScreen();
        break;
      case STATE_SPLASH: 
        // Frames 10 to 45 stage the boot: the common pack loads at 10, two splash images appear at
        // 15 and 30, and the menu starts after 45.
        if (this.frameTick == 10) {
          commonPack = new ResourcePack("/co.pak", true);
        }
        if (this.frameTick == 15) {
          splashImage = mainPack.getImage("/sp.i");
        } else if (this.frameTick == 30) {
          splashImage = mainPack.getImage("/m8.i");
        } else if (this.frameTick > 45) {
          initMenu();
        }
        repaint();
        break;
      case STATE_MAIN_MENU: 
        this.mainMenu.show();
        repaint();
        serviceRepaints();
        break;
      case STATE_HELP: 
        this.helpPanel.advanceScroll();
        repaint();
      }
      try
      {
        // When a frame overruns frameDelay the argument is negative, so sleep throws; the
        // exception is swallowed and the next frame starts at once.
        Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStart));
      }
      catch (Exception ex) {}
    }
  }

  /**
   * Sums the width of each character; used to centre captions.
   */
  public static int stringWidth(String text, Font font)
  {
    int totalWidth = 0;
    for (int i = 0; i < text.length(); i++) {
      totalWidth += font.charWidth(text.charAt(i));
    }
    return totalWidth;
  }

  public static void drawImage(Graphics g, Image img, int x, int y)
  {
    if (img != null) {
      g.drawImage(img, x, y, 20);
    }
  }

  /**
   * Draws the whole image with a MIDP 2.0 transform, such as flipMask.
   */
  public static void drawImageAt(Graphics g, Image img, int x, int y, int transform)
  {
    if (img != null) {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
    }
  }

  /**
   * Draws the text six times in shadowColor, shifted one pixel left, right, up and down and along
   * one diagonal each way, then once in textColor on top. Anchor 20 and 0x10|0x4 both mean
   * TOP|LEFT.
   */
  public static void drawOutlinedString(Graphics g, String text, int x, int y, int shadowColor, int textColor)
  {
    g.setColor(shadowColor);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x, y + 1, 20);
    g.drawString(text, x - 1, y - 1, 20);
    g.drawString(text, x + 1, y + 1, 20);
    g.setColor(textColor);
    g.drawString(text, x, y, 0x10 | 0x4);
  }

  /**
   * Cuts source into frames read row by row. Each frame becomes an RGB image with alpha, in which
   * pixels equal to the inherited backgroundColor turn fully transparent. With lastFrameOnly at 0
   * or above, only that frame is returned, in a one-element array.
   */
  public static Image[] splitImageFrames(Image source, int frameWidth, int frameHeight, int lastFrameOnly)
  {
    int srcX = 0;
    int h = source.getWidth() / frameWidth;
    int v = source.getHeight() / frameHeight;
    Image[] result = new Image[h * v];
    for (int i = 0; i < h * v; i++) {
      result[i] = Image.createImage(frameWidth, frameHeight);
      // srcX goes down by frameWidth for each frame, so drawing the source at (myx, myy) shifts
      // frame i to the cell's origin. With 25-pixel frames cut from a 100-pixel-wide sheet, frame
      // 5 has srcX -125, which gives myx -25 and myy -frameHeight: row 1, column 1.
      int myx = srcX % source.getWidth();
      int myy = srcX / source.getWidth() * frameHeight;
      if ((lastFrameOnly >= 0) && (lastFrameOnly == i))
      {
        Image[] retval = new Image[1];
        retval[0] = Image.createImage(frameWidth, frameHeight);
        retval[0].getGraphics().drawImage(source, myx, myy, 20);
        int[] argb = new int[frameWidth * frameHeight];
        retval[0].getRGB(argb, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        for (int j = 0; j < argb.length; j++) {
          if (argb[j] == backgroundColor) {
            argb[j] = 0;
          }
        }
        retval[0] = Image.createRGBImage(argb, frameWidth, frameHeight, true);
        return retval;
      }
      result[i].getGraphics().drawImage(source, myx, myy, 20);
      int[] argb = new int[frameWidth * frameHeight];
      result[i].getRGB(argb, 0, frameWidth, 0, 0, frameWidth, frameHeight);
      for (int j = 0; j < argb.length; j++) {
        if (argb[j] == backgroundColor) {
          argb[j] = 0;
        }
      }
      result[i] = Image.createRGBImage(argb, frameWidth, frameHeight, true);
      srcX -= frameWidth;
    }
    System.gc();
    return result;
  }

  /**
   * Breaks text at newlines and wherever the running MENU_FONT width reaches maxWidth. A newline
   * is appended so the last line is always emitted. Newline characters themselves are dropped,
   * while the character that crossed the width starts the next line. For "ab", newline, "cd" the
   * result is "ab" and "cd".
   */
  public static String[] wrapText(String text, int maxWidth)
  {
    int begin = 0;
    int currentLineWidth = 0;
    Vector lineList = new Vector();
    text = text + '\n';
    for (int i = 0; i < text.length(); i++)
    {
      int c = MENU_FONT.charWidth(text.charAt(i));
      currentLineWidth += c;
      if ((currentLineWidth >= maxWidth) || (text.charAt(i) == '\n'))
      {
        lineList.addElement(new String(text.substring(begin, i)));
        begin = i;
        if (text.charAt(i) == '\n') {
          begin++;
        }
        currentLineWidth = 0;
      }
    }
    String[] retval = new String[lineList.size()];
    for (int i = 0; i < lineList.size(); i++) {
      retval[i] = ((String)lineList.elementAt(i));
    }
    return retval;
  }

  /**
   * Sets up a new run and starts scriptFile from the common pack; the menu uses /start.s for the
   * game and /tech.s for the tutorial. It shows the loading screen, loads the shared tables once,
   * resets the player and the counters, and runs /var.s through loadStartup. Variables such as SHA
   * can only be set after that.
   */
  public void startGame(String scriptFile)
  {
    playMusic();
    menuBackground = null;
    System.gc();
    showTitle("");
    // shared sounds, sprite tables and HUD images are loaded only on the first start
    if (bombSound == null)
    {
      bombSound = new MusicPlayer("/bomb.wav", WAV_MIME);
      aoSound = new MusicPlayer("/ao.wav", WAV_MIME);
      byte[] spriteTable = commonPack.getEntry("/x.b1t");
      // The big-endian count comes from the first two bytes, so the bytes 0 and 12 give 12 kinds.
      int spriteCount = spriteTable[0] << 8 | spriteTable[1] & 0xFF;
      this.bulletKeys = new String[spriteCount];
      this.bulletFiles = new String[spriteCount];
      this.bulletLabels = new String[spriteCount];
      this.bulletImages = new Image[spriteCount][];
      // Names come from the '|'-separated index /x.b1s. Each kind's images are cut into square
      // frames sized by the image height.
      parseIndexFile("/x.b1s", spriteCount, this.bulletKeys, this.bulletFiles, this.bulletLabels);
      for (int i = 0; i < spriteCount; i++) {
        this.bulletImages[i] = loadCachedImages(commonPack, "/" + this.bulletFiles[i], 0, 0);
      }
      ByteArrayInputStream spriteBytes = new ByteArrayInputStream(spriteTable);
      DataInputStream spriteData = new DataInputStream(spriteBytes);
      try
      {
        this.bulletDamage = new int[spriteCount];
        this.spareAE = new int[spriteCount];
        this.frameFlagsA = new byte[spriteCount];
        this.bulletSpeed = new byte[spriteCount];
        this.bulletLifetime = new byte[spriteCount];
        this.frameFlagsB = new byte[spriteCount];
        this.solid = new byte[spriteCount];
        // Skips the count. Each record after it is 29 bytes: a short that is discarded, damage, a
        // second short, five single bytes, then 18 bytes that are skipped.
        spriteData.readShort();
        for (int i = 0; i < spriteCount; i++)
        {
          spriteData.readShort();
          this.bulletDamage[i] = spriteData.readShort();
          this.spareAE[i] = spriteData.readShort();
          this.frameFlagsA[i] = spriteData.readByte();
          this.bulletSpeed[i] = spriteData.readByte();
          this.bulletLifetime[i] = spriteData.readByte();
          this.frameFlagsB[i] = spriteData.readByte();
          this.solid[i] = spriteData.readByte();
          spriteData.read(new byte[18]);
        }
        spriteBytes.close();
        spriteData.close();
      }
      catch (Exception ex) {}
      byte[] itemTable = commonPack.getEntry("/x.s2r");
      int itemCount = itemTable[0] << 8 | itemTable[1] & 0xFF;
      itemKeys = new String[itemCount];
      itemFiles = new String[itemCount];
      itemLabels = new String[itemCount];
      parseIndexFile("/x.s2s", itemCount, itemKeys, itemFiles, itemLabels);
      itemIds = new int[itemCount];
      itemKinds = new byte[itemCount];
      itemHealths = new int[itemCount];
      itemSpeeds = new int[itemCount];
      itemDelays = new int[itemCount];
      itemHeights = new int[itemCount];
      itemWidths = new byte[itemCount];
      itemLayouts = new byte[itemCount];
      itemFramesPerAnim = new byte[itemCount];
      itemBulletKinds = new byte[itemCount];
      itemFires = new byte[itemCount];
      itemMoves = new byte[itemCount];
      itemHitOffsetsX = new byte[itemCount];
      itemHitOffsetsY = new byte[itemCount];
      itemAttackWidths = new byte[itemCount];
      itemAttackHeights = new byte[itemCount];
      try
      {
        ByteArrayInputStream itemBytes = new ByteArrayInputStream(itemTable);
        DataInputStream itemData = new DataInputStream(itemBytes);
        // Each item record is 21 bytes: id, kind, health, speed, delay and height (the kind is one
        // byte, the others shorts), then ten single bytes.
        itemData.readShort();
        for (int i = 0; i < itemCount; i++)
        {
          itemIds[i] = itemData.readShort();
          itemKinds[i] = itemData.readByte();
          itemHealths[i] = itemData.readShort();
          itemSpeeds[i] = itemData.readShort();
          itemDelays[i] = itemData.readShort();
          itemHeights[i] = itemData.readShort();
          itemWidths[i] = itemData.readByte();
          itemLayouts[i] = itemData.readByte();
          itemFramesPerAnim[i] = itemData.readByte();
          itemBulletKinds[i] = itemData.readByte();
          itemFires[i] = itemData.readByte();
          itemMoves[i] = itemData.readByte();
          itemHitOffsetsX[i] = itemData.readByte();
          itemHitOffsetsY[i] = itemData.readByte();
          itemAttackWidths[i] = itemData.readByte();
          itemAttackHeights[i] = itemData.readByte();
        }
        itemData.close();
        itemBytes.close();
      }
      catch (Exception ex) {}
      // Explosion frames are cut at 25 by 25 and bullet-effect frames at 16 by 16.
      bombFrames = splitImageFrames(commonPack.getImage("/bomb.png"), 25, 25, -1);
      bulletFrames = splitImageFrames(commonPack.getImage("/blt.png"), 16, 16, -1);
      hudBar = commonPack.getImage("/bar.png");
      minimap = commonPack.getImage("/smap.png");
      minimapBorder = commonPack.getImage("/smapb.png");
      flashImage = commonPack.getImage("/sha.png");
      fontImage = commonPack.getImage("/font.png");
      for (int i = 0; i < 2; i++) {
        // Loads the fire sounds /0.wav and /1.wav, which fireWeapon picks by weapon number.
        soundPlayers[i] = new MusicPlayer("/" + i + ".wav", WAV_MIME);
      }
    }
    // The main pack is released here; initMenu reopens it when the game returns to the menu.
    mainPack = null;
    System.gc();
    // A fresh run gets two lives and three continues.
    sprites = new Vector();
    // The player is created with variant 1, which canMoveSprite uses to tell the player's own
    // moves from enemy moves.
    player = new Sprite(0, 0);
    player.variant = 1;
    this.lives = 2;
    this.continueCredits = 3;
    this.shotCount[0] = 0;
    this.shotCount[1] = 1;
    this.stage = 0;
    this.weapon = 1;
    this.scrollY = 0;
    this.scrollX = 0;
    gameState = STATE_LOADING;
    refreshScreen();
    // loadStartup must come before the setVariable call below, because it creates both the
    // variable list and the script line list that runScript fills.
    loadStartup();
    runScript(commonPack, scriptFile);
    scriptState = SCRIPT_RUN;
    setVariable("SHA", 3);
    this.fireHeld = false;
    this.spareFlagA = false;
    this.poundHeld = false;
    this.starHeld = false;
    this.inputLocked = false;
    this.key6Held = false;
    this.key4Held = false;
    this.key8Held = false;
    this.key2Held = false;
    this.score = 0;
  }

  /**
   * Reads key|file|label triples from a '|'-separated string in the common pack into the three
   * arrays, and stops after recordCount triples. For "a|a.png|A|b|b.png|B|", record 1 gets key b,
   * file b.png and label B. A field is stored only when a '|' follows it.
   */
  private void parseIndexFile(String filename, int recordCount, String[] outKeys, String[] outFiles, String[] outLabels)
  {
    String data = commonPack.getString(filename);
    int begin = 0;int stringCount = 0;
    for (int i = 0; i < data.length(); i++) {
      if (data.charAt(i) == '|')
      {
        if (stringCount % 3 == 0) {
          outKeys[(stringCount / 3)] = new String(data.substring(begin, i));
        } else if (stringCount % 3 == 1) {
          outFiles[(stringCount / 3)] = new String(data.substring(begin, i));
        } else if (stringCount % 3 == 2) {
          outLabels[(stringCount / 3)] = new String(data.substring(begin, i));
        }
        stringCount++;
        if (stringCount / 3 >= recordCount) {
          return;
        }
        begin = i + 1;
      }
    }
  }
  
  /**
   * Takes the first idle slot. When all 50 slots are busy, slot 0 is reused.
   */
  public void addFlash(int x, int y)
  {
    int slot = 0;
    for (int i = 0; i < maxExplosions; i++) {
      if (!explosionActive[i])
      {
        slot = i;
        break;
      }
    }
    explosionX[slot] = x;
    explosionY[slot] = y;
    explosionFrame[slot] = 0;
    explosionActive[slot] = true;
  }

  /**
   * Uses the same slot rule as addFlash. The bullet kind indexes solid and the bullet tables.
   * Speed and lifetime are cut to a byte.
   */
  public void addBullet(int targetKind, int startX, int startY, Image[] frames, int direction, int speed, int lifetime, int damage, int flags, boolean homing, int kind)
  {
    int slot = 0;
    for (int i = 0; i < maxEffects; i++) {
      if (!effectActive[i])
      {
        slot = i;
        break;
      }
    }
    effectActive[slot] = true;
    effectTarget[slot] = (byte)targetKind;
    effectX[slot] = startX;
    effectY[slot] = startY;
    effectFrames[slot] = frames;
    effectDir[slot] = (byte)direction;
    effectSpeed[slot] = (byte)speed;
    effectLife[slot] = (byte)lifetime;
    effectDamage[slot] = damage;
    effectFlags[slot] = (byte)flags;
    effectHoming[slot] = homing;
    // Age 0 starts the lifetime count in updateBullets.
    effectAge[slot] = 0;
    effectKind[slot] = kind;
  }

  /**
   * Fires the sprite's bulletKind from its centre, aimed at the player (target 1).
   */
  public void fireAtPlayer(Sprite e)
  {
    int k = e.bulletKind;
    addBullet(1, e.posX + (e.width - this.bulletImages[k][0].getWidth()) / 2, e.posY + (e.height - this.bulletImages[k][0].getHeight()) / 2, this.bulletImages[k], e.direction, this.bulletSpeed[k], this.bulletLifetime[k], this.bulletDamage[k], 0, true, k);
  }

  /**
   * Also empties the sprite list, so callers must re-add the player afterwards, as loadMap does.
   * The old arrays are dropped before gc so their images can be collected before the new tables
   * are made.
   */
  public static void clearCache()
  {
    sprites.removeAllElements();
    cacheNames = null;
    cacheImages = null;
    System.gc();
    cacheNames = new String[cacheSize];
    cacheImages = new Image[cacheSize][1];
    cacheCount = 0;
  }

  /**
   * Returns the frames cut from key, cutting them only on the first request; later calls with the
   * same key get the same array whatever sizes they pass. A frame size of 0 uses the image height,
   * so a 64 by 16 strip gives four 16 by 16 frames. Entries only accumulate until clearCache.
   */
  public static Image[] loadCachedImages(ResourcePack pack, String key, int frameWidth, int frameHeight)
  {
    int in_cache = -1;
    for (int i = 0; i < cacheCount; i++) {
      if (key.compareTo(cacheNames[i]) == 0)
      {
        in_cache = i;
        break;
      }
    }
    if (in_cache == -1)
    {
      cacheNames[cacheCount] = key;
      Image img = pack.getImage(key);
      if (frameWidth == 0) {
        frameWidth = img.getHeight();
      }
      if (frameHeight == 0) {
        frameHeight = img.getHeight();
      }
      cacheImages[cacheCount] = splitImageFrames(img, frameWidth, frameHeight, -1);
      cacheCount = (byte)(cacheCount + 1);
      return cacheImages[(cacheCount - 1)];
    }
    return cacheImages[in_cache];
  }

  public int parseNumber(String value)
  {
    return parseInt(value);
  }

  public String intToString(int value)
  {
    return String.valueOf(value);
  }

  /**
   * Script command 'M'. The tiles and the old level pack are dropped and collected before the new
   * pack is opened, so the old one can be freed first.
   */
  public void loadLevelFile(String levelFile)
  {
    gameState = STATE_LOADING;
    this.levelName = levelFile;
    clearTileImages();
    levelPack = null;
    System.gc();
    this.levelPath = this.levelName;
    levelPack = new ResourcePack(this.levelName, true);
  }

  /**
   * First map column under the screen's left edge: with scrollX -40 and 16-pixel tiles it is 2. A
   * tile width of 0, as before any map is loaded, gives 0.
   */
  public final int getTileStartX()
  {
    if (this.tileW <= 0) {
      return 0;
    }
    return Math.abs(this.scrollX) / this.tileW;
  }

  public final int getTileStartY()
  {
    if (this.tileH <= 0) {
      return 0;
    }
    return Math.abs(this.scrollY) / this.tileH;
  }

  /**
   * visibleCols whole tiles fit on the screen. One more is drawn to cover a partly scrolled edge,
   * except when the map's right edge lies exactly on the screen's right edge.
   */
  public final int getVisibleTilesX()
  {
    if (this.mapCols * this.tileW + this.scrollX == screenWidth) {
      return this.visibleCols;
    }
    return this.visibleCols + 1;
  }

  public final int getVisibleTilesY()
  {
    if (this.mapRows * this.tileH + this.scrollY == screenHeight) {
      return this.visibleRows;
    }
    return this.visibleRows + 1;
  }

  public final byte getTileLayer(int x, int y, int layer)
  {
    return getTileValue(this.mapCols * y + x, layer);
  }

  /**
   * Cell data starts after the 4 header bytes, with layerCount bytes per cell. The sign is
   * dropped, so a blocked cell still draws its tile.
   */
  public final byte getTileValue(int index, int layer)
  {
    return (byte)Math.abs(this.mapData[(index * this.layerCount + layer + 4)]);
  }

  /**
   * Sequential reader over mapData for loadMap. Bytes are signed, so header values must lie
   * between 0 and 127.
   */
  public byte readByte()
  {
    byte b = this.mapData[this.readPos];
    this.readPos += 1;
    return b;
  }

  public void readBytes(byte[] dest)
  {
    for (int i = 0; i < dest.length; i++)
    {
      dest[i] = this.mapData[this.readPos];
      this.readPos += 1;
    }
  }

  /**
   * Script command '3'. Holds the script while it rebuilds everything for a map: it empties the
   * sprite list and image cache, puts the player back with the id counter at 0, and clears bullets
   * and hit boxes. Then it parses mapData, loads the tileset and builds the background chunk.
   */
  public boolean loadMap(String mapFile, String tilesetFile)
  {
    scriptState = SCRIPT_HELD;
    this.scrollY = (this.scrollX = 0);
    this.tutorialMode = 0;
    this.previousFile = this.currentFile;
    this.targetNames = null;
    clearCache();
    System.gc();
    this.spriteIdCounter = 0;
    // The player goes back in as element 0 right after clearCache has emptied the list.
    sprites.addElement(player);
    player.reset();
    allocateSpriteArrays();
    this.activeCount = 0;
    this.readPos = 0;
    this.mapData = levelPack.getEntry(mapFile);
    this.mapCols = readByte();
    this.mapRows = readByte();
    this.tileW = readByte();
    this.tileH = readByte();
    // Skips the cell bytes; they stay in mapData, where getTileValue and isPassable read them in
    // place.
    this.readPos += this.mapCols * this.mapRows * this.layerCount;
    byte names_count = readByte();
    this.targetNames = new String[names_count];
    this.targetIds = new int[names_count];
    int offset = 0;
    for (int i = 0; i < names_count; i++)
    {
      // Each trigger record is a big-endian 2-byte cell index, a 1-byte length, then that many
      // bytes of script name, decoded with the platform's default encoding.
      int index_id = readByte() << 8 | readByte() & 0xFF;
      byte str_len = readByte();
      this.targetIds[offset] = index_id;
      String tmp_str = new String(this.mapData, this.readPos, str_len);
      this.readPos += str_len;
      this.targetNames[offset] = tmp_str;
      offset++;
    }
    this.mapFlags = readByte();
    loadTileset(tilesetFile);
    System.gc();
    this.mapImage = Image.createImage(this.chunkSize * this.tileW, this.chunkSize * this.tileH);
    Graphics g = this.mapImage.getGraphics();
    // The top-left cell's tile becomes the background. mapImage is filled with it once, so paint
    // can blit 8 by 8 tiles with one drawImage.
    this.emptyTile = (getTileLayer(0, 0, 0) - 1);
    for (int i = 0; i < this.chunkSize; i++) {
      for (int j = 0; j < this.chunkSize; j++) {
        drawImage(g, this.tiles[this.emptyTile], i * this.tileW, j * this.tileH);
      }
    }
    this.tileset = tilesetFile;
    // Counts the whole tiles that fit the screen; a 176-pixel width with 16-pixel tiles gives 11.
    this.visibleCols = (screenWidth / this.tileW);
    this.visibleRows = (screenHeight / this.tileH);
    scriptState = SCRIPT_RUN;
    return true;
  }

  public void clearTileImages()
  {
    this.tiles = null;
    System.gc();
  }

  /**
   * Looks in the level pack first and falls back to the common pack when that returns null. Tiles
   * are cut at tileW by tileH, so loadMap must read the header before calling this.
   */
  public void loadTileset(String tileFile)
  {
    System.gc();
    clearTileImages();
    Image img = levelPack.getImage(tileFile);
    if (img == null) {
      img = commonPack.getImage(tileFile);
    }
    this.tiles = splitImageFrames(img, this.tileW, this.tileH, -1);
    System.gc();
  }

  /**
   * Returns the position in targetIds of the first record for this cell that has a name, or -1 if
   * there is none.
   */
  public int findRecordIndex(int tileIdx)
  {
    for (int i = 0; i < this.targetIds.length; i++) {
      if ((tileIdx == this.targetIds[i]) && (this.targetNames[i] != null)) {
        return i;
      }
    }
    return -1;
  }

  public static boolean isConfirmKey(int keyCode)
  {
    if ((keyCode == KEY_SOFT_RIGHT) || (keyCode == KEY_NUM5) || (keyCode == KEY_SELECT)) {
      return true;
    }
    return false;
  }

  /**
   * Shared by real key presses and the script command 'P', and routed by gameState. In play it
   * only sets held flags or opens menus, then calls handleInput once so a tap moves at least one
   * step.
   */
  private void handleKeyAction(int keyCode)
  {
    if (this.inputLocked) {
      return;
    }
    // poundHeld is set in every state, before the state switch.
    if (keyCode == KEY_POUND) {
      this.poundHeld = true;
    }
    switch (gameState)
    {
    case STATE_PAUSED: 
      this.pauseMenu.handleKey(keyCode);
      // The left soft key closes the pause menu as well. Other keys go to the menu, which reports
      // choices to onMenuSelect.
      if (keyCode == KEY_SOFT_LEFT)
      {
        this.pauseMenu = null;
        gameState = STATE_PLAY;
      }
      break;
    case STATE_CONFIRM: 
      this.confirmMenu.handleKey(keyCode);
      refreshScreen();
      break;
    case STATE_HIGH_SCORES: 
      // Any key leaves the high-score screen.
      gameState = STATE_MAIN_MENU;
      break;
    case STATE_MESSAGE: 
      // The left soft key dismisses a message early without closeMessage. Play resumes directly
      // instead of going to returnState, and the tileset is loaded again.
      if (keyCode == KEY_SOFT_LEFT)
      {
        this.messageTicks = 0;
        this.messageBox = null;
        System.gc();
        scriptState = SCRIPT_RUN;
        loadTileset(this.tileset);
        gameState = STATE_PLAY;
      }
      break;
    case STATE_MAIN_MENU: 
      // The menu shows one item at a time, so left and right step through it like up and down.
      if (keyCode == KEY_LEFT) {
        keyCode = KEY_UP;
      }
      if (keyCode == KEY_RIGHT) {
        keyCode = KEY_DOWN;
      }
      this.mainMenu.handleKey(keyCode);
      this.menuIndex = this.mainMenu.getCursor();
      switch (keyCode)
      {
      case KEY_SOFT_RIGHT: 
      case KEY_SELECT: 
      case KEY_NUM5: 
        // Cursor positions follow MENU_ITEMS: 0 starts /start.s, 1 starts the tutorial script
        // /tech.s, 2 shows the scores, 3 builds the help panel and 4 exits.
        switch (this.menuIndex)
        {
        case 0: 
          startGame("/start.s");
          break;
        case 2: 
          showHighScores();
          break;
        case 4: 
          gameState = -1;
          GameMidlet.exitGame();
          return;
        case 1: 
          startGame("/tech.s");
          break;
        case 3: 
          // Help text is wrapped 20 pixels narrower than the screen and shown ten lines at a time,
          // in a panel that run scrolls each frame.
          String[] helpLines = wrapText(HELP_TEXT[0], screenWidth - 20);
          this.helpPanel = new ItemGrid(null, helpLines, -2, 5, 10, 1, screenWidth);
          this.helpPanel.interactive = false;
          this.helpPanel.shadowColor = COLOR_WHITE;
          this.helpPanel.bordered = false;
          this.helpPanel.clipping = true;
          gameState = STATE_HELP;
          break;
        }
        repaint();
        serviceRepaints();
      }
      refreshScreen();
      break;
    case STATE_RESUME: 
      // Any key in STATE_RESUME restarts both play and the script.
      scriptState = SCRIPT_RUN;
      gameState = STATE_PLAY;
      break;
    case STATE_PLAY: 
      switch (keyCode)
      {
      case KEY_NUM8: 
      case KEY_DOWN: 
        this.key8Held = true;
        break;
      case KEY_NUM2: 
      case KEY_UP: 
        this.key2Held = true;
        break;
      case KEY_NUM4: 
      case KEY_LEFT: 
        this.key4Held = true;
        break;
      case KEY_NUM6: 
      case KEY_RIGHT: 
        this.key6Held = true;
        break;
      case KEY_NUM5: 
      case 8: 
      case KEY_SELECT: 
        this.fireHeld = true;
        return;
      case KEY_SOFT_RIGHT: 
      case KEY_STAR: 
        // An air strike needs a charge in SHA and no strike already running; each use takes one
        // charge.
        if ((!this.flashActive) && (getVariable("SHA") > 0))
        {
          this.flashOffset = 0;
          this.flashActive = true;
          setVariable("SHA", getVariable("SHA") - 1);
        }
        break;
      case KEY_SOFT_LEFT: 
        // The captions are copied so updateSoundLabel can rewrite item 1 without changing
        // SOUND_MENU.
        String[] pauseItems = new String[SOUND_MENU.length];
        for (int i = 0; i < SOUND_MENU.length; i++) {
          pauseItems[i] = SOUND_MENU[i];
        }
        this.pauseMenu = new ItemGrid(null, pauseItems, 22, 12, SOUND_MENU.length, 1, stringWidth(SOUND_MENU[0], MENU_FONT));
        updateSoundLabel();
        this.pauseMenu.centerY();
        this.pauseMenu.centerX();
        this.pauseMenu.show();
        gameState = STATE_PAUSED;
      }
      handleInput();
      break;
    case STATE_HELP: 
      this.helpPanel.handleKey(keyCode);
      // A confirm key returns to the menu but keeps the panel; the left soft key also drops it.
      if (isConfirmKey(keyCode))
      {
        this.mainMenu.show();
        gameState = STATE_MAIN_MENU;
      }
      if (keyCode == KEY_SOFT_LEFT)
      {
        this.helpPanel = null;
        gameState = STATE_MAIN_MENU;
      }
      repaint();
    }
  }

  /**
   * Clears the held flag of the released key; the 1, 3, 7 and 9 keys each clear both flags of
   * their diagonal. fireTicks goes back to 0 on any release.
   */
  private void handleKeyRelease(int keyCode)
  {
    this.fireTicks = 0;
    switch (keyCode)
    {
    case KEY_POUND: 
      this.poundHeld = false;
      break;
    case 8: 
    case KEY_NUM5: 
    case KEY_SELECT: 
      this.fireHeld = false;
      break;
    case KEY_STAR: 
      this.starHeld = false;
      break;
    case KEY_NUM1: 
      this.key2Held = (this.key4Held = false);
      break;
    case KEY_NUM7: 
      this.key8Held = (this.key4Held = false);
      break;
    case KEY_NUM3: 
      this.key6Held = (this.key2Held = false);
      break;
    case KEY_NUM9: 
      this.key8Held = (this.key6Held = false);
      break;
    case KEY_NUM8: 
    case KEY_DOWN: 
      this.key8Held = false;
      break;
    case KEY_NUM2: 
    case KEY_UP: 
      this.key2Held = false;
      break;
    case KEY_NUM4: 
    case KEY_LEFT: 
      this.key4Held = false;
      break;
    case KEY_NUM6: 
    case KEY_RIGHT: 
      this.key6Held = false;
    }
  }

  /**
   * tutorialMode 1 is set by script command '5'. The player's keys are ignored while the script
   * drives play through 'P' and 'Q'. Only '#' (35) stops it and returns to the menu.
   */
  public void keyPressed(int keyCode)
  {
    if (this.tutorialMode == 1)
    {
      if (keyCode == KEY_POUND)
      {
        // Ending the tutorial empties the script list before resetGame returns to the menu.
        scriptState = SCRIPT_DONE;
        scriptLines.removeAllElements();
        resetGame();
      }
      return;
    }
    handleKeyAction(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    if (this.tutorialMode == 1) {
      return;
    }
    handleKeyRelease(keyCode);
  }

  /**
   * Scales baseValue by base percent, plus or minus less than variance percent, and drops the
   * sign. randomScale(50, 100, 20) gives a value from 40 to 59.
   */
  private int randomScale(int baseValue, int base, int variance)
  {
    return Math.abs(baseValue * (base + this.random.nextInt() % variance) / 100);
  }

  /**
   * Id 0 belongs to the player and is never removed through this method.
   */
  public void removeSpriteById(int spriteId)
  {
    if (spriteId != 0) {
      killSprite(spriteId);
    }
  }

  /**
   * Called through ItemGrid.listener for both the continue prompt and the pause menu, which are
   * told apart by object identity.
   */
  public void onMenuSelect(Object menu, int menuId, int selection)
  {
    if (menu == this.confirmMenu) {
      switch (selection)
      {
      case 0: 
        // Choosing yes spends one continue and restarts with 3 lives.
        this.continueCredits -= 1;
        this.lives = 3;
        resetPlayer();
        this.confirmMenu = null;
        break;
      case 1: 
        this.confirmMenu = null;
        resetGame();
        break;
      }
    } else if (menu == this.pauseMenu) {
      switch (selection)
      {
      case 0: 
        // Exit sets up the message and paints it once; resetGame then moves straight to the menu.
        showMessage(EXIT_GAME_TEXT, 5000, false);
        refreshScreen();
        resetGame();
        break;
      case 1: 
        if (settings[0] == 1) {
          setMusicEnabled(false);
        } else {
          setMusicEnabled(true);
        }
        updateSoundLabel();
        break;
      case 2: 
        this.pauseMenu = null;
        gameState = STATE_PLAY;
        break;
      }
    }
  }

  /**
   * serviceRepaints makes the call wait until the pending paint has run.
   */
  public void refreshScreen()
  {
    repaint();
    serviceRepaints();
  }

  public void repaintRegion(int x, int y, int w, int h)
  {
    repaint(x, y, w, h);
    serviceRepaints();
  }

  /**
   * Called each game frame from updateGame and after each key press, so it may run on the event
   * thread and the game thread. busy makes a second call return at once instead of moving twice.
   * Only one direction is taken per pass, in the order down, up, right, left, passed as key
   * indices 3, 1, 2 and 4.
   */
  public void handleInput()
  {
    if (this.busy) {
      return;
    }
    this.busy = true;
    if (this.key8Held) {
      handleDirection(3);
    } else if (this.key2Held) {
      handleDirection(1);
    } else if (this.key6Held) {
      handleDirection(2);
    } else if (this.key4Held) {
      handleDirection(4);
    }
    if (this.fireHeld) {
      fireWeapon();
    }
    this.busy = false;
  }

  /**
   * Weapon 0 fires every third frame while held. Weapon 1 allows one shot in flight, counted by
   * activeCount, and its bullet kind follows weaponLevel up to 3. shotCount[weapon] indexes
   * bulletImages and the bullet tables, so it must name a loaded kind.
   */
  private void fireWeapon()
  {
    this.fireTicks += 1;
    // Once weaponLevel is above 3, the last kind set stays in use.
    if ((this.weapon == 1) && (this.weaponLevel <= 3)) {
      this.shotCount[1] = (byte)this.weaponLevel;
    }
    if ((this.weapon == 0) && (this.fireTicks < 3)) {
      return;
    }
    if ((this.weapon == 1) && (this.activeCount > 0)) {
      return;
    }
    // Weapon 0 does not count shots in flight.
    if (this.weapon == 0) {
      this.activeCount = 0;
    }
    if (this.weapon == 1)
    {
      if (this.activeCount < 0) {
        this.activeCount = 0;
      }
      this.activeCount += 1;
    }
    this.fireTicks = 0;
    // The sound plays first. The bullet then starts centred on the player and flies in the
    // player's facing direction.
    soundPlayers[this.weapon].replay(false);
    addBullet(0, player.posX + (player.width - this.bulletImages[this.shotCount[this.weapon]][0].getWidth()) / 2, player.posY + (player.height - this.bulletImages[this.shotCount[this.weapon]][0].getHeight()) / 2, this.bulletImages[this.shotCount[this.weapon]], player.direction, this.bulletSpeed[this.shotCount[this.weapon]], this.bulletLifetime[this.shotCount[this.weapon]], this.bulletDamage[this.shotCount[this.weapon]], 0, true, this.shotCount[this.weapon]);
  }

  /**
   * Refreshes the sprite's hit box every frame, but steers and moves it only on even frames.
   * Returns true on odd frames and false otherwise.
   */
  public boolean updateSprite(Sprite sprite)
  {
    hitBoxX[sprite.index] = sprite.posX;
    hitBoxY[sprite.index] = sprite.posY;
    hitBoxW[sprite.index] = ((byte)sprite.width);
    hitBoxH[sprite.index] = ((byte)sprite.height);
    if (this.frameTick % 2 != 0) {
      return true;
    }
    // Offsets from the player. The checks below run in order and the last match wins, which steers
    // the sprite toward the player. For rel_x 30 and rel_y 40 the result is 5, a step toward
    // smaller x and y. For rel_x -5 and rel_y -40, direction 8 is set first and then replaced by
    // 1, heading straight toward larger y.
    int rel_x = sprite.posX - player.posX;
    int rel_y = sprite.posY - player.posY;
    int abs_rel_x = Math.abs(rel_x);int abs_rel_y = Math.abs(rel_y);
    if ((rel_x > 0) && (rel_y > 0)) {
      sprite.setDirection(5);
    }
    if ((abs_rel_x < 12) && (rel_y > 0)) {
      sprite.setDirection(3);
    }
    if ((rel_x < 0) && (rel_y > 0)) {
      sprite.setDirection(6);
    }
    if ((rel_x > 0) && (abs_rel_y < 12)) {
      sprite.setDirection(2);
    }
    if ((rel_x < 0) && (rel_y < 0)) {
      sprite.setDirection(8);
    }
    if ((abs_rel_x < 12) && (rel_y < 0)) {
      sprite.setDirection(1);
    }
    if ((rel_x > 0) && (rel_y < 0)) {
      sprite.setDirection(7);
    }
    if ((rel_x < 0) && (abs_rel_y < 12)) {
      sprite.setDirection(4);
    }
    if ((rel_x > 0) && (rel_y > 0)) {
      sprite.setDirection(5);
    }
    // A sprite with fires set shoots at the player every eighth frame.
    if ((this.frameTick % 8 == 0) && (sprite.fires != 0)) {
      fireAtPlayer(sprite);
    }
    // A blocked diagonal is tried as its two straight parts in turn, so the sprite slides along
    // walls; it ends up facing the second part.
    if (sprite.moves != 0) {
      if (canMoveSprite(sprite))
      {
        moveSprite(sprite);
      }
      else if (sprite.direction == 5)
      {
        sprite.setDirection(3);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
        sprite.setDirection(2);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
      }
      else if (sprite.direction == 6)
      {
        sprite.setDirection(3);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
        sprite.setDirection(4);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
      }
      else if (sprite.direction == 7)
      {
        sprite.setDirection(1);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
        sprite.setDirection(2);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
      }
      else if (sprite.direction == 8)
      {
        sprite.setDirection(1);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
        sprite.setDirection(4);
        if (canMoveSprite(sprite)) {
          moveSprite(sprite);
        }
      }
    }
    return false;
  }

  /**
   * Ends a message when its time runs out: it releases the script and goes back to the saved
   * state.
   */
  private void closeMessage()
  {
    this.messageTicks = 0;
    this.messageBox = null;
    scriptState = SCRIPT_RUN;
    if (gameState == this.returnState) {
      gameState = STATE_PLAY;
    } else {
      gameState = this.returnState;
    }
    refreshScreen();
  }

  // Draws the decimal digits of text from a strip of digit glyphs, each digitWidth wide.
  public void drawNumber(Graphics g, Image digits, String text, int x, int y, int digitWidth, int gap)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    for (int i = 0; i < text.length(); i++)
    {
      // A one-character String's hashCode equals its char value, so '7' gives 55 - 48 = 7.
      int digit = text.substring(i, i + 1).hashCode() - 48;
      int drawX = i * (digitWidth + gap) + x;
      // Clipping to one digit cell and shifting the strip left by digit times digitWidth shows
      // only that glyph. With digitWidth 8 and gap 1, the third digit sits at x + 18.
      g.setClip(drawX, y, digitWidth, digits.getHeight());
      g.drawImage(digits, drawX - digit * digitWidth, y, 0x10 | 0x4);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws the current gameState. The play states draw the map, sprites, bullets and explosions in
   * world space, offset by scrollX and scrollY, then the HUD, the minimap and any overlay menus on
   * top.
   */
  public void paint(Graphics g)
  {
    g.setFont(MENU_FONT);
    switch (gameState)
    {
    case STATE_HELP: 
      g.setColor(COLOR_BLACK);
      g.fillRect(0, 0, screenWidth, canvasHeight);
      this.helpPanel.paint(g);
      break;
    case STATE_HIGH_SCORES: 
      g.setColor(COLOR_BLACK);
      g.fillRect(0, 0, screenWidth, canvasHeight);
      drawOutlinedString(g, SCORE_HEADER, 10, 10, COLOR_BLACK, COLOR_YELLOW);
      drawOutlinedString(g, SEPARATOR, 0, 30, COLOR_BLACK, 65280);
      // The stored table is opened again on every paint of this screen to read the names and
      // scores.
      HighScores hs = new HighScores("X", 5, 100);
      for (int i = 0; i < 5; i++)
      {
        drawOutlinedString(g, hs.names[i], 15, 45 + i * 25, COLOR_BLACK, COLOR_WHITE);
        drawOutlinedString(g, hs.scores[i] + "", 10 + screenWidth / 3 * 2, 45 + i * 25, COLOR_BLACK, COLOR_WHITE);
      }
      break;
    case STATE_MAIN_MENU: 
      g.setColor(255, 255, 255);
      g.drawImage(menuBackground, 0, 0, 20);
      drawImage(g, titleLogo, (screenWidth - titleLogo.getWidth()) / 2, canvasHeight - titleLogo.getHeight() - 2);
      // Only the caption under the cursor is drawn, centred near y 170.
      drawOutlinedString(g, this.mainMenu.captions[this.mainMenu.getCursor()], (screenWidth - stringWidth(this.mainMenu.captions[this.mainMenu.getCursor()], MENU_FONT)) / 2, 170 + (22 - lineHeight) / 2, COLOR_BLACK, COLOR_WHITE);
      break;
    case STATE_SPLASH: 
      if (this.frameTick < 30) {
        g.setColor(COLOR_WHITE);
      } else {
        g.setColor(COLOR_BLACK);
      }
      g.fillRect(0, 0, screenWidth, canvasHeight);
      if (splashImage != null) {
        // Anchor 1 | 2 is HCENTER|VCENTER, which centres the image on the screen.
        g.drawImage(splashImage, screenWidth / 2, canvasHeight / 2, 1 | 0x2);
      }
      break;
    case STATE_LOADING: 
      g.setColor(0, 255, 0);
      // Only every other scan line is drawn in green, which gives a striped backdrop.
      for (int i = 0; i < canvasHeight / 2; i++) {
        g.drawLine(0, i * 2, screenWidth, i * 2);
      }
      g.setColor(COLOR_WHITE);
      drawImage(g, itemImage, (screenWidth - itemImage.getWidth()) / 2, (canvasHeight - itemImage.getHeight()) / 2);
      int textWidth = stringWidth(LOADING_TEXTS[(this.frameTick % 3)], MENU_FONT);
      g.drawString(LOADING_TEXTS[(this.frameTick % 3)], (screenWidth - textWidth) / 2, (canvasHeight - 20) / 2, 20);
      
      break;
    case STATE_ENDING: 
    case STATE_CONFIRM: 
    case STATE_PAUSED: 
    case STATE_TIMED: 
    case STATE_PLAY: 
      try
      {
        if ((this.mapCols != 0) && (this.mapRows != 0) && (gameState != STATE_LOADING))
        {
          g.setColor(COLOR_BLACK);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // Background pass: mapImage is one 8 by 8 tile block, stamped every chunkSize tiles
          // across the visible range.
          for (int j = getTileStartY(); j < getTileStartY() + getVisibleTilesY(); j += this.chunkSize) {
            for (int k = getTileStartX(); k < getTileStartX() + getVisibleTilesX(); k += this.chunkSize) {
              drawImage(g, this.mapImage, k * this.tileW + this.scrollX, j * this.tileH + this.scrollY);
            }
          }
          for (int j = getTileStartY(); j < getTileStartY() + getVisibleTilesY(); j++) {
            for (int k = getTileStartX(); k < getTileStartX() + getVisibleTilesX(); k++) {
              if ((j < this.mapRows) && (k < this.mapCols) && (j >= 0) && (k >= 0))
              {
                // Layer-0 tiles other than the background tile are drawn over the chunk, then
                // layer-1 tiles on top. A value v draws tiles[v - 1], so 0 draws nothing.
                if ((getTileLayer(k, j, 0) != 0) && (getTileLayer(k, j, 0) - 1 != this.emptyTile)) {
                  drawImage(g, this.tiles[(getTileLayer(k, j, 0) - 1)], k * this.tileW + this.scrollX, j * this.tileH + this.scrollY);
                }
                if (getTileLayer(k, j, 1) > 0) {
                  drawImage(g, this.tiles[(getTileLayer(k, j, 1) - 1)], k * this.tileW + this.scrollX, j * this.tileH + this.scrollY);
                }
              }
            }
          }
          // Sprites are drawn in list order, so the player at element 0 lies beneath the others.
          for (int i = 0; i < sprites.size(); i++) {
            try
            {
              Sprite e = (Sprite)sprites.elementAt(i);
              if (isOnScreen(e)) {
                e.draw(g, this.scrollX, this.scrollY);
              }
            }
            catch (Exception localException1) {}
          }
        }
        for (int j = 0; j < maxEffects; j++) {
          if (effectActive[j])
          {
            // A strip of more than one frame is indexed by the bullet direction's position in
            // directionRing.
            Image img = effectFrames[j][0];
            if (effectFrames[j].length > 1) {
              img = effectFrames[j][indexOfDirection(effectDir[j])];
            }
            drawImage(g, img, effectX[j] + this.scrollX, effectY[j] + this.scrollY);
          }
        }
        for (int j = 0; j < maxExplosions; j++) {
          if (explosionActive[j])
          {
            // Explosions advance one frame per paint, not per game frame, and free their slot
            // after the last frame.
            drawImage(g, bombFrames[explosionFrame[j]], explosionX[j] + this.scrollX, explosionY[j] + this.scrollY);
            explosionFrame[j] += 1;
            if (explosionFrame[j] >= bombFrames.length) {
              explosionActive[j] = false;
            }
          }
        }
      }
      catch (Exception h)
      {
        h.printStackTrace();
      }
      if (this.tutorialMode == 1)
      {
        drawImage(g, itemImage, -10, 10);
        
        drawOutlinedString(g, MENU_ITEMS[1], (itemImage.getWidth() - 10 - stringWidth(MENU_ITEMS[1], MENU_FONT)) / 2, 10 + (itemImage.getHeight() - lineHeight) / 2, COLOR_BLACK, COLOR_WHITE);
        
      }
      drawImage(g, hudBar, 0, canvasHeight - hudBar.getHeight());
      drawNumber(g, fontImage, this.strikeCount + "", 156, canvasHeight - 22, 8, 0);
      // Lives above 3 are shown as 0.
      int m = this.lives;
      if (m > 3) {
        m = 0;
      }
      if ((this.confirmMenu == null) && (gameState == STATE_PLAY)) {
        drawNumber(g, fontImage, m + "", 33, canvasHeight - 22, 8, 1);
      }
      drawNumber(g, fontImage, this.score + "", 80, canvasHeight - 22, 8, 1);
      drawNumber(g, fontImage, this.rescueCount + "", 130, canvasHeight - 22, 8, 1);
      // Health is shown as up to 21 bars 8 pixels apart; 50 of 100 health gives 10 bars. While
      // frameCounter is 10 or less, the bar instead shows frameCounter times 2 bars, so it fills
      // in after a reset.
      int healthBars = player.health * 21 / player.maxHealth;
      g.setColor(0, 255, 0);
      if (player.frameCounter <= 10L)
      {
        for (int j = 0; j < player.frameCounter * 2L; j++) {
          g.fillRect(j * 8 + 4, canvasHeight - 5, 7, 2);
        }
      }
      else {
        for (int j = 0; j < healthBars; j++) {
          g.fillRect(j * 8 + 4, canvasHeight - 5, 7, 2);
        }
      }
      // Minimap: each on-screen sprite is a red 2 by 2 dot at its screen position in tiles, times
      // 2, and the player is a blue dot. The minimap image is then drawn over the dots.
      int originX = screenWidth - minimap.getWidth() + 2;
      int originY = 6;
      drawImage(g, minimapBorder, originX, originY);
      g.setColor(COLOR_RED);
      for (int i = 1; i < sprites.size(); i++) {
        try
        {
          Sprite e = (Sprite)sprites.elementAt(i);
          if (isOnScreen(e))
          {
            int posX = e.posX + this.scrollX;int posY = e.posY + this.scrollY;
            g.fillRect(posX / this.tileW * 2 + originX, posY / this.tileH * 2 + originY, 2, 2);
          }
        }
        catch (Exception localException2) {}
      }
      g.setColor(COLOR_BLUE);
      g.fillRect(player.screenX / this.tileW * 2 + originX, player.screenY / this.tileH * 2 + originY, 2, 2);
      
      drawImage(g, minimap, screenWidth - minimap.getWidth() - 2, 2);
      if ((this.flashActive) && (gameState == STATE_PLAY)) {
        // The strike image climbs from the screen bottom as flashOffset grows.
        drawImage(g, flashImage, (screenWidth - flashImage.getWidth()) / 2, screenHeight - this.flashOffset);
      }
      g.setColor(0, 255, 0);
      if (((gameState == STATE_ENDING) && (this.lives <= 0)) || (this.confirmMenu != null)) {
        for (int j = 0; j < screenHeight / 2; j++) {
          g.drawLine(0, j * 2, screenWidth, j * 2);
        }
      }
      if ((gameState == STATE_ENDING) && (this.lives <= 0))
      {
        for (int j = 0; j < canvasHeight / 2; j++) {
          g.drawLine(0, j * 2, screenWidth, j * 2);
        }
        drawOutlinedString(g, GAME_OVER_TEXT, (screenWidth - stringWidth(GAME_OVER_TEXT, MENU_FONT)) / 2, screenHeight / 2, COLOR_BLACK, COLOR_WHITE);
      }
      if (this.confirmMenu != null)
      {
        drawOutlinedString(g, CONTINUE_PROMPT, (screenWidth - stringWidth(CONTINUE_PROMPT, MENU_FONT)) / 2, this.confirmMenu.originY - 30, COLOR_BLACK, COLOR_WHITE);
        
        this.confirmMenu.paint(g);
      }
      if (this.pauseMenu != null) {
        this.pauseMenu.paint(g);
      }
      break;
    case STATE_MISSION_DONE: 
      g.setColor(COLOR_BLACK);
      g.fillRect(0, 0, screenWidth, canvasHeight);
      g.setColor(COLOR_RED);
      for (int i = 0; i < canvasHeight / 2; i++) {
        g.drawLine(0, i * 2, screenWidth, i * 2);
      }
      drawOutlinedString(g, MISSION_COMPLETE, (screenWidth - stringWidth(MISSION_COMPLETE, MENU_FONT)) / 2, 10, COLOR_BLACK, COLOR_YELLOW);
      
      drawOutlinedString(g, SEPARATOR, 0, 30, COLOR_BLACK, COLOR_WHITE);
      drawOutlinedString(g, RESCUED_LABEL, 30, 60, COLOR_BLACK, 65535);
      // RZ is shown here before run clears it, about 25 frames after the summary appears.
      drawOutlinedString(g, getVariable("RZ") + "", 35 + stringWidth(RESCUED_LABEL, MENU_FONT), 60, COLOR_BLACK, 65535);
      
      drawOutlinedString(g, TASK_SCORE_LABEL, 30, 90, COLOR_BLACK, COLOR_WHITE);
      drawOutlinedString(g, this.score + "", 35 + stringWidth(TASK_SCORE_LABEL, MENU_FONT), 90, COLOR_BLACK, 65535);
      if (this.stage < 3) {
        drawOutlinedString(g, NEXT_LEVEL_TEXT, (screenWidth - stringWidth(NEXT_LEVEL_TEXT, MENU_FONT)) / 2, 150, COLOR_BLACK, COLOR_YELLOW);
      } else {
        drawOutlinedString(g, ALL_TASKS_DONE, (screenWidth - stringWidth(ALL_TASKS_DONE, MENU_FONT)) / 2, 150, COLOR_BLACK, COLOR_YELLOW);
      }
      break;
    case STATE_MESSAGE: 
      if (this.messageBox != null) {
        g.setColor(COLOR_BLACK);
        g.fillRect(0, this.messageBox.originY - 5, screenWidth, this.messageBox.getHeight());
        this.messageBox.paint(g);
      }
      break;
    }
  }

  /**
   * Position of dir in directionRing, or 0 for a value that is not in it.
   */
  public int indexOfDirection(int dir)
  {
    for (int i = 0; i < directionRing.length; i++) {
      if (dir == directionRing[i]) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Moves the player one step for a key index (3 down, 1 up, 2 right, 4 left, above 4 a diagonal)
   * and turns its facing one notch toward that key. Sprite's applyPreset and mapIndexToDirection
   * convert the index. The facing is saved first and restored after the move, so the movement
   * presets do not change it directly.
   */
  public void handleDirection(int keyDirection)
  {
    byte saveDir = player.direction;
    player.applyPreset(keyDirection);
    // Trigger check at the centre of the player's attack box. A script record on a newly entered
    // cell starts only when no script is running.
    int tileIndex = tileIndex(player.posX + player.offsetX + player.attackWidth / 2, player.posY + player.offsetY + player.attackHeight / 2);
    int recordIdx = findRecordIndex(tileIndex);
    if ((recordIdx != -1) && (this.lastTile != tileIndex) && (scriptState == SCRIPT_DONE))
    {
      runScript(levelPack, "/" + this.targetNames[recordIdx]);
      scriptState = SCRIPT_RUN;
    }
    this.lastTile = tileIndex;
    if (gameState == STATE_PLAY)
    {
      // Speed boost: while stepSize is 6, each move uses up one defaultStrength. The player drops
      // to 4 once defaultStrength is no longer above defaultDelay / 5 (20 for a defaultDelay of
      // 100), and the count stops there.
      if ((player.defaultStrength > 0) && (player.stepSize == 6)) {
        player.defaultStrength -= 1;
      }
      if (player.defaultStrength > player.defaultDelay / 5) {
        player.stepSize = 6;
      } else {
        player.stepSize = 4;
      }
    }
    if (keyDirection <= 4)
    {
      player.moveDir = keyDirection;
      if (canMoveSprite(player)) {
        moveCamera(keyDirection);
      }
    }
    else
    {
      player.moveDir = keyDirection;
      // A diagonal tries each of its turnTargets in turn, so the player still slides along one
      // axis when the other is blocked.
      for (int i = 0; i < player.turnTargets.length; i++)
      {
        player.applyPreset(player.turnTargets[i]);
        if (canMoveSprite(player)) {
          moveCamera(player.turnTargets[i]);
        }
      }
      player.setDirection(player.moveDir);
    }
    player.direction = saveDir;
    if (player.direction == Sprite.mapIndexToDirection(keyDirection)) {
      return;
    }
    // turn one step along the direction ring, whichever way is shorter
    int myIndex = 0;int targetIndex = 0;
    for (int i = 0; i < directionRing.length; i++)
    {
      if (directionRing[i] == player.direction) {
        myIndex = i;
      }
      if (directionRing[i] == Sprite.mapIndexToDirection(keyDirection)) {
        targetIndex = i;
      }
    }
    int n = 0;
    int j = myIndex;
    while (j != targetIndex)
    {
      j++;
      if (j >= directionRing.length) {
        j = 0;
      }
      n++;
    }
    int m = 0;
    j = myIndex;
    while (j != targetIndex)
    {
      j--;
      if (j < 0) {
        j = directionRing.length - 1;
      }
      m++;
    }
    // Ties go clockwise. Facing 3 (index 0) with target 1 (index 4) counts 4 steps each way and
    // turns to 6; with target 2 (index 6) going back is 2 steps, so it turns to 5.
    if (n > m)
    {
      if (myIndex - 1 >= 0) {
        myIndex--;
      } else {
        myIndex = directionRing.length - 1;
      }
    }
    else if (myIndex + 1 < directionRing.length) {
      myIndex++;
    } else {
      myIndex = 0;
    }
    player.setDirection(directionRing[myIndex]);
  }

  /**
   * Tests one stepSize step in the sprite's direction without moving it. The step fails at the
   * map's pixel edges, when any of nine points on the attack box (corners, edge midpoints and
   * centre) lies on a blocked cell, or when it touches another sprite within two tiles. Touching
   * can deal damage both ways, so a call can have side effects even when it returns false.
   */
  public boolean canMoveSprite(Sprite e)
  {
    this.probeTile = -1;
    this.blockedFlag = false;
    this.hitFlag = false;
    int next_attack_x = e.posX + e.offsetX;int next_attack_y = e.posY + e.offsetY;
    int next_x = e.posX;int next_y = e.posY;
    switch (e.direction)
    {
    case 1: 
      next_attack_y += e.stepSize;
      next_y += e.stepSize;
      break;
    case 2: 
      next_attack_x -= e.stepSize;
      next_x -= e.stepSize;
      break;
    case 3: 
      next_attack_y -= e.stepSize;
      next_y -= e.stepSize;
      break;
    case 4: 
      next_attack_x += e.stepSize;
      next_x += e.stepSize;
      break;
    case 5: 
      next_attack_y -= e.stepSize;
      next_y -= e.stepSize;
      next_attack_x -= e.stepSize;
      next_x -= e.stepSize;
      break;
    case 6: 
      next_attack_y -= e.stepSize;
      next_y -= e.stepSize;
      next_attack_x += e.stepSize;
      next_x += e.stepSize;
      break;
    case 7: 
      next_attack_x -= e.stepSize;
      next_x -= e.stepSize;
      next_attack_y += e.stepSize;
      next_y += e.stepSize;
      break;
    case 8: 
      next_attack_x += e.stepSize;
      next_x += e.stepSize;
      next_attack_y += e.stepSize;
      next_y += e.stepSize;
    }
    // The sprite's box must stay strictly inside the map: with 20 columns of 16 pixels, a 16-wide
    // sprite can reach x 303 but not 304.
    if ((next_x < 0) || (next_y < 0) || (next_x + e.width >= this.mapCols * this.tileW) || (next_y + e.height >= this.mapRows * this.tileH))
    {
      if (e.index == 0) {
        this.collideIndex = -1;
      }
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x + e.attackWidth / 2, next_attack_y)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x + e.attackWidth / 2, next_attack_y + e.attackHeight)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x, next_attack_y + e.attackHeight / 2)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x + e.attackWidth, next_attack_y + e.attackHeight / 2)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x, next_attack_y)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x + e.attackWidth, next_attack_y)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x + e.attackWidth, next_attack_y + e.attackHeight)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x, next_attack_y + e.attackHeight)))
    {
      this.blockedFlag = true;
      return false;
    }
    if (!isPassable(this.probeTile = tileIndex(next_attack_x + e.attackWidth / 2, next_attack_y + e.attackHeight / 2)))
    {
      this.blockedFlag = true;
      return false;
    }
    boolean move_allowed = true;
    for (int i = 0; i < sprites.size(); i++) {
      try
      {
        Sprite other = (Sprite)sprites.elementAt(i);
        // Sprites two or more tiles away on either axis, and the sprite itself, are skipped.
        int xx = Math.abs(other.posX - e.posX) / this.tileW;int yy = Math.abs(other.posY - e.posY) / this.tileH;
        if ((other.index == e.index) || (xx >= 2) || (yy >= 2)) {
          continue;
        }
        if (other.hitsAttack(next_attack_x, next_attack_y)) {
          move_allowed = false;
        } else if (other.hitsAttack(next_attack_x + e.attackWidth, next_attack_y)) {
          move_allowed = false;
        } else if (other.hitsAttack(next_attack_x, next_attack_y + e.attackHeight)) {
          move_allowed = false;
        } else if (other.hitsAttack(next_attack_x + e.attackWidth, next_attack_y + e.attackHeight)) {
          move_allowed = false;
        } else if (other.hitsAttack(next_attack_x + e.attackWidth / 2, next_attack_y + e.attackHeight / 2)) {
          move_allowed = false;
        }
        if (move_allowed) {
          continue;
        }
        // An enemy walking into the player (element 0) takes the player's spawnDelay as damage and
        // deals its own spawnDelay back.
        if ((e.variant != 1) && (i == 0) && (e.health > 0))
        {
          this.hitFlag = true;
          this.collideIndex = e.index;
          applyDamage(e, player.spawnDelay);
          if (e.spawnDelay != 0) {
            damagePlayer(e.spawnDelay);
          }
        }
        // When the player walks into a sprite, that sprite takes the player's spawnDelay as damage
        // and deals its own spawnDelay to the player.
        if (e.variant == 1)
        {
          this.collideIndex = ((Sprite)sprites.elementAt(i)).index;
          Sprite s = findSpriteById(this.collideIndex);
          if (s != null)
          {
            applyDamage(s, player.spawnDelay);
            if (s.spawnDelay != 0) {
              damagePlayer(s.spawnDelay);
            }
          }
        }
        return false;
      }
      catch (Exception localException) {}
    }
    return true;
  }

  /**
   * Appends the on or off word for music to pause item 1; pauseMenu must already exist.
   */
  public void updateSoundLabel()
  {
    String v = ON_OFF[0];
    if (settings[0] == 0) {
      v = ON_OFF[1];
    }
    this.pauseMenu.captions[1] = (SOUND_MENU[1] + v);
  }

  /**
   * When the random remainder modulo chance is 0, turns the sprite to one of the four straight
   * directions at random; otherwise its direction stays as it is.
   */
  public void randomTurn(Sprite e, int chance)
  {
    int n = 0;
    if (this.random.nextInt() % chance == 0) {
      n = Math.abs(this.random.nextInt() % 4) + 1;
    }
    switch (n)
    {
    case 1: 
      e.setDirection(1);
      break;
    case 2: 
      e.setDirection(2);
      break;
    case 3: 
      e.setDirection(3);
      break;
    case 4: 
      e.setDirection(4);
    }
  }

  /**
   * Only active sprites with moves set to 1 are moved. Diagonal steps are stepSize - 1 per axis,
   * so 5 and 5 for a step of 6.
   */
  public void moveSprite(Sprite sprite)
  {
    if ((!sprite.active) || (sprite.moves != 1)) {
      return;
    }
    switch (sprite.direction)
    {
    case 3: 
      sprite.posY -= sprite.stepSize;
      break;
    case 1: 
      sprite.posY += sprite.stepSize;
      break;
    case 4: 
      sprite.posX += sprite.stepSize;
      break;
    case 2: 
      sprite.posX -= sprite.stepSize;
      break;
    case 5: 
      sprite.posX -= sprite.stepSize - 1;
      sprite.posY -= sprite.stepSize - 1;
      break;
    case 6: 
      sprite.posX += sprite.stepSize - 1;
      sprite.posY -= sprite.stepSize - 1;
      break;
    case 7: 
      sprite.posX -= sprite.stepSize - 1;
      sprite.posY += sprite.stepSize - 1;
      break;
    case 8: 
      sprite.posX += sprite.stepSize - 1;
      sprite.posY += sprite.stepSize - 1;
    }
    hitBoxX[sprite.index] = sprite.posX;
    hitBoxY[sprite.index] = sprite.posY;
    hitBoxW[sprite.index] = ((byte)sprite.width);
    hitBoxH[sprite.index] = ((byte)sprite.height);
    sprite.animIndex += 1;
    if (sprite.animIndex >= sprite.framesPerAnim) {
      sprite.animIndex = 0;
    }
  }

  /**
   * A cell is blocked when its layer-0 byte is 0 or any of its layer bytes is negative. An index
   * outside mapData throws inside the try and also counts as blocked.
   */
  public boolean isPassable(int tileIndex)
  {
    try
    {
      if (this.mapData[(tileIndex * this.layerCount + 4 + 0)] == 0) {
        return false;
      }
      for (int i = 0; i < this.layerCount; i++) {
        if (this.mapData[(i + tileIndex * this.layerCount + 4)] < 0) {
          return false;
        }
      }
      return true;
    }
    catch (Exception h) {}
    return false;
  }

  /**
   * With 16-pixel tiles and 20 columns, pixel (40, 33) is row 2, column 2, so the index is 42.
   * Negative pixel values are not clamped.
   */
  public int tileIndex(int pixelX, int pixelY)
  {
    return pixelY / this.tileH * this.mapCols + pixelX / this.tileW;
  }

  /**
   * Sets onScreen true when the sprite overlaps the visible area and false otherwise.
   */
  public boolean isOnScreen(Sprite s)
  {
    if ((s.posX + s.width > Math.abs(this.scrollX)) && (s.posY + s.height > Math.abs(this.scrollY)) && (s.posX < Math.abs(this.scrollX) + screenWidth) && (s.posY < Math.abs(this.scrollY) + screenHeight))
    {
      s.onScreen = true;
      return true;
    }
    s.onScreen = false;
    return false;
  }

  /**
   * Takes key indices. Scrolling right (2) or down (3) is allowed only once the player's centre on
   * screen has reached the screen centre; left (4) or up (1) only while it is at or before the
   * centre. Any other value counts as open.
   */
  public boolean isDirectionOpen(int direction)
  {
    int player_screenX = player.screenX + player.width / 2;
    int player_screenY = player.screenY + player.height / 2;
    int pivot_x = screenWidth / 2;int pivot_y = screenHeight / 2;
    if (direction == 2)
    {
      if (player_screenX < pivot_x) {
        return false;
      }
      return true;
    }
    if (direction == 4)
    {
      if (player_screenX > pivot_x) {
        return false;
      }
      return true;
    }
    if (direction == 3)
    {
      if (player_screenY < pivot_y) {
        return false;
      }
      return true;
    }
    if (direction == 1)
    {
      if (player_screenY > pivot_y) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Returns null when the id is not in the list, because elementAt(-1) throws and the exception is
   * caught.
   */
  public Sprite findSpriteById(int spriteId)
  {
    try
    {
      int x = indexOfSprite(spriteId);
      return (Sprite)sprites.elementAt(x);
    }
    catch (Exception h) {}
    return null;
  }

  /**
   * List position of the sprite with this id, or -1 if there is none.
   */
  public int indexOfSprite(int spriteId)
  {
    try
    {
      for (int i = 0; i < sprites.size(); i++) {
        if (((Sprite)sprites.elementAt(i)).index == spriteId) {
          return i;
        }
      }
      return -1;
    }
    catch (Exception h) {}
    return -1;
  }

  /**
   * Moves the view by the given amount for a key index and returns whether it moved. Down (3) and
   * right (2) stop when the map's far edge would pass the screen edge; up (1) and left (4) stop at
   * scroll 0. For 40 rows of 16 pixels on a 208-pixel screen, down scrolls only while scrollY is
   * above -432. During a diagonal move only the vertical amount is halved, and any other index
   * counts as moved.
   */
  public boolean scrollMap(int direction, int scroll_amount)
  {
    int m = scroll_amount;
    if (player.moveDir > 4) {
      m = scroll_amount / 2;
    }
    switch (direction)
    {
    case 3: 
      if (this.scrollY - m > screenHeight - this.mapRows * this.tileH - m)
      {
        this.scrollY -= m;
        return true;
      }
      break;
    case 1: 
      if (this.scrollY < 0)
      {
        this.scrollY += m;
        return true;
      }
      break;
    case 2: 
      if (this.scrollX - scroll_amount > screenWidth - this.mapCols * this.tileW - scroll_amount)
      {
        this.scrollX -= scroll_amount;
        return true;
      }
      break;
    case 4: 
      if (this.scrollX < 0)
      {
        this.scrollX += scroll_amount;
        return true;
      }
      break;
    default: 
      return true;
    }
    return false;
  }

  /**
   * When the view may scroll and does, the player moves with it through the world; otherwise
   * moveBounded is called with the screen rectangle.
   */
  private void moveCamera(int direction)
  {
    if (isDirectionOpen(direction))
    {
      if (scrollMap(direction, player.stepSize)) {
        player.move(direction);
      } else {
        player.moveBounded(direction, 0, 0, screenWidth, screenHeight);
      }
    }
    else {
      player.moveBounded(direction, 0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Script command '0'. Scrolls the view right by cols tiles and down by rows tiles, one tile per
   * moveCamera call; cols 5 with 16-pixel tiles makes five calls. moveDir 1 keeps the vertical
   * amount from being halved, and stepSize is restored afterwards.
   */
  public void runThroughMap(int cols, int rows)
  {
    scriptState = SCRIPT_HELD;
    this.scrollY = (this.scrollX = 0);
    player.reset();
    player.moveDir = 1;
    int save_a = player.stepSize;
    player.stepSize = this.tileW;
    for (int i = 0; i < cols * this.tileW; i += player.stepSize) {
      moveCamera(2);
    }
    player.stepSize = this.tileH;
    for (int j = 0; j < rows * this.tileH; j += player.stepSize) {
      moveCamera(3);
    }
    player.stepSize = save_a;
    scriptState = SCRIPT_RUN;
  }

  /**
   * Shows up to four lines at once. The current state goes to returnState for closeMessage, and the
   * script is held until the message closes.
   */
  public void showMessage(String text, int duration, boolean clipping)
  {
    this.messageDuration = duration;
    messageLines = wrapText(text, screenWidth - 40);
    int len = messageLines.length;
    if (len >= 5) {
      len = 4;
    }
    this.messageBox = new ItemGrid(null, messageLines, 0, 34, len, 1, screenWidth - 26);
    this.messageBox.interactive = false;
    this.messageBox.clipping = clipping;
    this.messageBox.alignment = 1;
    this.messageBox.setVisible(true);
    this.messageBox.centerY();
    this.returnState = gameState;
    gameState = STATE_MESSAGE;
    scriptState = SCRIPT_HELD;
  }

  /**
   * Leaves play for the main menu. It frees the level's images, map and sprite cache, stops the
   * script and music, and opens the name form when highScores.qualifies accepts the score.
   */
  public void resetGame()
  {
    this.levelPath = " ";
    this.tileset = null;
    this.tiles = null;
    this.tempImage = null;
    this.targetNames = null;
    clearCache();
    this.mapData = null;
    this.pauseMenu = null;
    System.gc();
    this.tutorialMode = 0;
    scriptLines.removeAllElements();
    stopMusic();
    initMenu();
    this.highScores = new HighScores("X", 5, 100);
    if (this.highScores.qualifies(this.score)) {
      showNameInput();
    }
  }

  /**
   * Script command '<'. Ids count up from 1 since the last loadMap. Grid coordinates are in tiles,
   * so (4, 5) with 16-pixel tiles places the sprite at (64, 80).
   */
  public Sprite spawnSprite(int spriteType, int direction, int gridX, int gridY)
  {
    this.spriteIdCounter += 1;
    scriptState = SCRIPT_HELD;
    Sprite s = new Sprite(spriteType, this.spriteIdCounter);
    s.setDirection(direction);
    s.posX = (gridX * this.tileW);
    s.posY = (gridY * this.tileH);
    sprites.addElement(s);
    scriptState = SCRIPT_RUN;
    return s;
  }

  /**
   * Used by script command '@' and by the kill path of applyDamage. The id's hit box is disabled
   * first so no bullet hits it again, then the sprite leaves the list.
   */
  public void killSprite(int spriteId)
  {
    hitDisabled[spriteId] = true;
    this.collideIndex = -1;
    sprites.removeElementAt(indexOfSprite(spriteId));
  }

  /**
   * Script command 'H'. Shows the loading screen with input locked until hideTitle (command 'I')
   * runs.
   */
  public void showTitle(String text)
  {
    this.titleText = text;
    this.frameTick = 0;
    gameState = STATE_LOADING;
    this.inputLocked = true;
    this.uiEnabled = false;
    refreshScreen();
  }

  public void hideTitle()
  {
    gameState = STATE_PLAY;
    this.uiEnabled = true;
    this.inputLocked = false;
  }

  /**
   * Creates the variable and script lists and runs /var.s to completion within this call, before
   * the four built-in variables are added. findVariableIndex returns the first match, so if /var.s
   * already defines one of these names, that earlier entry is the one read and written.
   */
  public void loadStartup()
  {
    variables = new Vector();
    scriptLines = new Vector();
    runScript(commonPack, "/var.s");
    scriptState = SCRIPT_RUN;
    while (scriptState != SCRIPT_DONE) {
      stepScript();
    }
    addVariable("RZ", 0);
    addVariable("AL", 1);
    addVariable("YJ", 0);
    addVariable("SHA", 0);
  }

  private void addScriptLine(String line)
  {
    scriptLines.addElement(line);
  }

  private boolean runScript(ResourcePack pack, String scriptFile)
  {
    if (scriptFile == null) {
      return false;
    }
    scriptFile = scriptFile.trim();
    if (pack.indexOf(scriptFile) < 0) {
      pack = commonPack;
    }
    scriptState = SCRIPT_HELD;
    this.currentFile = scriptFile;
    String str = pack.getString(scriptFile) + '\r';
    int begin = 0;
    scriptPos = 0;
    scriptLines.removeAllElements();
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '\r')
      {
        String linestr = new String(str.substring(begin, i).trim());
        // begin stays on the carriage return, which trim then removes from the next line along
        // with any newline.
        begin = i;
        if (linestr.trim().length() > 0) {
          scriptLines.addElement(linestr);
        }
      }
    }
    System.gc();
    scriptState = SCRIPT_RUN;
    return true;
  }

  private void loadScriptTarget(String fileName)
  {
    this.savedLevel = this.levelName;
    scriptState = SCRIPT_DONE;
    runScript(levelPack, fileName);
    scriptPos = -1;
  }

  private void addVariable(String name, int value)
  {
    Variable variable = new Variable();
    variable.name = name;
    variable.value = value;
    variables.addElement(variable);
    setVariable(name, value);
  }

  /**
   * The name must exist: a name that is not found gives index -1, and elementAt then throws.
   */
  private int getVariable(String name)
  {
    Variable variable = (Variable)variables.elementAt(findVariableIndex(name));
    return variable.value;
  }

  /**
   * Change RZ, SHA and AL only through here. rescueCount, strikeCount and weaponLevel are copies
   * kept in step by this method alone, and the HUD and fireWeapon read the copies.
   */
  private void setVariable(String name, int value)
  {
    Variable variable = (Variable)variables.elementAt(findVariableIndex(name));
    variable.value = value;
    if (name.compareTo("RZ") == 0) {
      this.rescueCount = value;
    }
    if (name.compareTo("SHA") == 0) {
      this.strikeCount = value;
    }
    if (name.compareTo("AL") == 0) {
      this.weaponLevel = value;
    }
  }

  /**
   * Runs one script line, chosen by its first character. The arguments follow that character,
   * separated by commas and numbered from 1 through getArgument. Lines ending in ':' are labels
   * and do nothing, and so does any other unlisted first character, such as the block end 'a'.
   */
  public final boolean executeCommand(String line)
  {
    if (line.charAt(line.length() - 1) == ':') {
      return true;
    }
    System.out.println(line);
    Variable variable = new Variable();
    switch (line.charAt(0))
    {
    case ';': 
      scriptState = SCRIPT_DONE;
      // Marks the script done and moves scriptPos past the last line.
      scriptPos = scriptLines.size();
      break;
    case '0': 
      runThroughMap(getIntArgument(line, 1), getIntArgument(line, 2));
      break;
    case '1': 
      this.frameTick = 0;
      gameState = STATE_MISSION_DONE;
      this.stage += 1;
      // The script waits while run shows the mission summary, and run sets it running again.
      scriptState = SCRIPT_HELD;
      break;
    case '2': 
      resetGame();
      break;
    case '3': 
      loadMap(getArgument(line, 1), getArgument(line, 2));
      break;
    case '4': 
      int message_duration = getIntArgument(line, 2);
      // A zero or absent duration becomes 1000 ms, and the third argument switches clipping on.
      if (message_duration <= 0) {
        message_duration = 1000;
      }
      showMessage(getArgument(line, 1), message_duration, getBoolArgument(line, 3));
      
      break;
    case '5': 
      this.tutorialMode = getIntArgument(line, 1);
      break;
    case '6': 
      loadScriptTarget(getArgument(line, 1));
      break;
    case '7': 
      variable.name = getArgument(line, 1);
      variable.value = getIntArgument(line, 2);
      variables.addElement(variable);
      break;
    case '<': 
      // For example '<3,left,4,5' spawns type 3 facing 2 at tile (4, 5); only the first letter of
      // the direction counts.
      spawnSprite(getIntArgument(line, 1), parseDirectionName(getArgument(line, 2).toLowerCase()), getIntArgument(line, 3), getIntArgument(line, 4));
      
      break;
    case '>': 
      player.setDirection(parseDirectionName(getArgument(line, 1).toLowerCase()));
      break;
    case '@': 
      killSprite(getIntArgument(line, 1));
      break;
    case '8': 
      String[] ope = { "+", "-", "*", "/", "%" };
      String subStr = line.substring(1, line.length());
      // Assignment: '8RZ=RZ+1' with RZ at 2 stores 3. The target must exist, and the first of + -
      // * / % found anywhere after the command letter splits the right-hand side.
      variable = (Variable)variables.elementAt(findVariableIndex(getToken(subStr, 1, "=").trim()));
      int index = subStr.indexOf('=');
      int opIdx = -1;
      int endIdx = 0;
      for (int i = 0; i < ope.length; i++)
      {
        endIdx = subStr.indexOf(ope[i]);
        if (endIdx >= 0)
        {
          opIdx = i;
          break;
        }
      }
      if (opIdx >= 0)
      {
        String aStr = subStr.substring(index + 1, endIdx).trim();
        String bStr = subStr.substring(endIdx + 1, subStr.length()).trim();
        int aVal = 0;int bVal = 0;
        // An operand is read as a variable and, when that gives 0, as a number, so an unknown name
        // and a variable holding 0 both fall back to parseInt.
        aVal = getVariableValue(aStr);
        if (aVal == 0) {
          aVal = parseInt(aStr);
        }
        bVal = getVariableValue(bStr);
        if (bVal == 0) {
          bVal = parseInt(bStr);
        }
        int result = 0;
        switch (opIdx)
        {
        case 0: 
          result = aVal + bVal;
          break;
        case 1: 
          result = aVal - bVal;
          break;
        case 2: 
          result = aVal * bVal;
          break;
        case 3: 
          if (bVal != 0) {
            result = aVal / bVal;
          } else {
            System.out.println("cmd error!");
          }
          break;
        case 4: 
          result = aVal % bVal;
        }
        setVariable(variable.name, result);
      }
      else
      {
        // Without an operator, the right-hand side is a variable name if one matches and otherwise
        // a number.
        String pVal = subStr.substring(index + 1, subStr.length()).trim();
        if (findVariableIndex(pVal) >= 0) {
          setVariable(variable.name, getVariableValue(pVal));
        } else {
          setVariable(variable.name, parseInt(pVal));
        }
      }
      break;
    case '9': 
      boolean result = evaluateCondition(getArgument(line, 1));
      if (!result) {
        // A false condition skips forward to the next line that is exactly 'a': scriptPos stops on
        // it and stepScript's +1 passes over it. A true condition runs the lines in between. The
        // first 'a' always ends the block, so blocks do not nest.
        for (int i = scriptPos; (i < scriptLines.size()) && (((String)scriptLines.elementAt(i)).compareTo("a") != 0); i++) {
          scriptPos += 1;
        }
      }
      break;
    case 'M': 
      loadLevelFile(getArgument(line, 1));
      break;
    case 'P': 
      // 'P' and 'Q' feed key codes into the same handlers as real keys, which is how the tutorial
      // plays itself while tutorialMode blocks the player's keys.
      handleKeyAction(getIntArgument(line, 1));
      break;
    case 'Q': 
      handleKeyRelease(getIntArgument(line, 1));
      break;
    case 'I': 
      hideTitle();
      break;
    case 'H': 
      showTitle(getArgument(line, 1));
      break;
    case 'R': 
      this.frameTick = 0;
      this.timerLimit = getIntArgument(line, 1);
      this.timerStart = System.currentTimeMillis();
      // The game plays for the given number of milliseconds with the script held; run then returns
      // to play and resumes the script.
      gameState = STATE_TIMED;
      scriptState = SCRIPT_HELD;
    }
    return true;
  }

  /**
   * Only the first character counts: l gives 2, r gives 4, u gives 3 and anything else gives 1.
   */
  public int parseDirectionName(String dir_str)
  {
    char firstChar = dir_str.charAt(0);
    if (firstChar == 'l') {
      return 2;
    }
    if (firstChar == 'r') {
      return 4;
    }
    if (firstChar == 'u') {
      return 3;
    }
    return 1;
  }

  /**
   * Returns the opposite of a straight direction; any other value gives 1.
   */
  public int reverseDirection(int direction)
  {
    switch (direction)
    {
    case 3: 
      return 1;
    case 1: 
      return 3;
    case 4: 
      return 2;
    case 2: 
      return 4;
    }
    return 1;
  }

  /**
   * Tests a condition written as name, operator, number. Operators are single characters, searched
   * in the order < = > !, and the first one found splits the text, so not-equal is written with !
   * alone, as in 'AL!1'. The left side is a variable's value (0 if unknown) and the right side a
   * number, so 'RZ>2' is true when RZ is 3.
   */
  public final boolean evaluateCondition(String condition)
  {
    String operator = "";
    int opPos = 0;
    String[] ope = { "<", "=", ">", "!" };
    int opIdx = 0;
    opPos = 0;
    for (int i = 0; i < ope.length; i++)
    {
      opPos = condition.indexOf(ope[i]);
      if (opPos >= 0)
      {
        opIdx = i;
        break;
      }
    }
    int left = getVariableValue(condition.substring(0, opPos));
    int right = parseInt(condition.substring(opPos + 1, condition.length()));
    if (opPos < 0) {
      return false;
    }
    switch (opIdx)
    {
    case 1: 
      if (left == right) {
        return true;
      }
      return false;
    case 0: 
      if (left < right) {
        return true;
      }
      return false;
    case 2: 
      if (left > right) {
        return true;
      }
      return false;
    case 3: 
      if (left != right) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Case-insensitive search that returns the first match, or -1.
   */
  public final int findVariableIndex(String name)
  {
    for (int i = 0; i < variables.size(); i++)
    {
      Variable variable = (Variable)variables.elementAt(i);
      if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same search, but returns the value, or 0 when no name matches, so an absent name and a value
   * of 0 look alike.
   */
  public final int getVariableValue(String name)
  {
    for (int i = 0; i < variables.size(); i++)
    {
      Variable variable = (Variable)variables.elementAt(i);
      if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return variable.value;
      }
    }
    return 0;
  }

  /**
   * Drops the command character, trims, and returns the index-th comma-separated field;
   * '<3,left,4,5' with index 2 gives 'left'. A comma is appended so the last field ends like the
   * others. Fields are not trimmed, and an absent field gives null.
   */
  public final String getArgument(String line, int index)
  {
    try
    {
      String retval = new String(line.substring(1, line.length()).trim());
      return getToken(retval + ",", index, ",");
    }
    catch (Exception h) {}
    return null;
  }

  public final boolean getBoolArgument(String line, int index)
  {
    try
    {
      String str = getArgument(line, index);
      if (str.toLowerCase().compareTo("true") == 0) {
        return true;
      }
      return false;
    }
    catch (Exception localException) {}
    return false;
  }

  /**
   * A field that names a variable gives that variable's value, otherwise the parsed number. An
   * absent or unparseable field gives 0.
   */
  public final int getIntArgument(String line, int index)
  {
    try
    {
      String sss = getArgument(line, index).trim();
      int dd = 0;
      if (findVariableIndex(sss) >= 0) {
        dd = getVariableValue(sss);
      } else {
        dd = parseInt(sss);
      }
      return dd;
    }
    catch (Exception h) {}
    return 0;
  }

  /**
   * Called once per frame at the top of run. Executes the line at scriptPos and advances; an
   * exception in a line is swallowed and the script moves on. Past the last line it marks the
   * script done and empties the list.
   */
  public final void stepScript()
  {
    if (scriptState != SCRIPT_RUN) {
      return;
    }
    if (scriptPos < scriptLines.size())
    {
      try
      {
        executeCommand((String)scriptLines.elementAt(scriptPos));
      }
      catch (Exception ex) {}
      scriptPos += 1;
    }
    else
    {
      scriptState = SCRIPT_DONE;
      scriptLines.removeAllElements();
    }
  }

  /**
   * Returns the token-th field, counted from 1, of str split by sep, or null when str has too few
   * separators. getToken("/boss.s", 1, ".") gives "/boss".
   */
  public static String getToken(String str, int token, String sep)
  {
    int start = findTokenStart(str, token, sep);
    if (start == -1) {
      return null;
    }
    return new String(str.substring(start, findTokenEnd(str, token, sep)));
  }

  /**
   * Index just after the (token - 1)th separator. Returns 0 for token 1, and -1 for a token below
   * 1 or when there are too few separators.
   */
  public static int findTokenStart(String str, int token, String sep)
  {
    if (token < 1) {
      return -1;
    }
    if (token == 1) {
      return 0;
    }
    int index = 0;int i = 0;int count = 1;
    do
    {
      i = str.indexOf(sep, index);
      count++;
      if (i == -1) {
        return -1;
      }
      index = i + sep.length();
    } while (count != token);
    return index;
  }

  /**
   * Index of the token-th separator, or the string length when there are fewer separators, so the
   * last field runs to the end.
   */
  public static int findTokenEnd(String str, int token, String sep)
  {
    if (token < 1) {
      return -1;
    }
    int index = 0;int i = 0;int count = 0;
    do
    {
      i = str.indexOf(sep, index);
      count++;
      if (i == -1) {
        return str.length();
      }
      if (count == token) {
        return i;
      }
      index = i + sep.length();
    } while (count < token);
    return -1;
  }

  /**
   * Any parse failure, including a null argument, gives 0.
   */
  public static int parseInt(String text)
  {
    try
    {
      return Integer.parseInt(text);
    }
    catch (Exception h) {}
    return 0;
  }
}
