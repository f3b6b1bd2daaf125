/*
 * Holds shared static settings for the game: screen and canvas size, layout spacing, start level,
 * key code constants and a sound switch, while paint draws nothing. playMusic and stopMusic share
 * one static player, which is built on the first playMusic call made with sound on and is kept for
 * later calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
  extends Canvas
{
  public static int backgroundColor = -460552;
  public static int screenWidth = 176;
  public static int screenHeight = 176;
  public static int canvasHeight = 205;
  public static int startLevel = 1;
  public static int margin = 20;
  public static int padding = 10;
  
  public static int lineHeight = 18;
  /**
   * The number and symbol codes equal the character codes of '0' to '9', '*' and '#', as MIDP key
   * codes do.
   */
  public static final byte KEY_NUM0 = 48;
  public static final byte KEY_NUM1 = 49;
  public static final byte KEY_NUM2 = 50;
  public static final byte KEY_NUM3 = 51;
  public static final byte KEY_NUM4 = 52;
  public static final byte KEY_NUM5 = 53;
  public static final byte KEY_NUM6 = 54;
  public static final byte KEY_NUM7 = 55;
  public static final byte KEY_NUM8 = 56;
  public static final byte KEY_NUM9 = 57;
  public static final byte KEY_STAR = 42;
  public static final byte KEY_POUND = 35;
  
  /**
   * The negative codes stand for keys that have no character.
   */
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -6;
  public static final int KEY_LEFT = -2;
  public static final int KEY_RIGHT = -5;
  public static final int KEY_SELECT = -20;
  public static final int KEY_SOFT_RIGHT = -22;
  public static final int KEY_SOFT_LEFT = -21;
  
  public static boolean soundEnabled = true;
  
  public static MusicPlayer music;
  
  public void paint(Graphics g) {}
  
  public static void playMusic()
  {
    if (soundEnabled)
    {
      // Built once and reused, so repeated calls act on the same player instead of opening a new
      // one.
      if (music == null) {
        music = new MusicPlayer("/bg.mid", "audio/midi");
      }
      music.replay(true);
    }
  }
  
  public static void stopMusic()
  {
    // A null player means music never started, so there is nothing to stop.
    if ((soundEnabled) && (music != null)) {
      music.stopPlayer();
    }
  }
}
