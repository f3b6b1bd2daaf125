/*
 * Plays one game on one launch, in name order, and each test relies on where the one before left
 * the player, the map, the mission and the screen. startGame picks the first menu item and waits
 * until the mission's script has ended. The tests then steer the game with key presses, run script
 * lines through executeCommand, and read or set fields through Handset. The last two tests start
 * new games from the menu and end them by exiting or by dying, and the name entry writes to the
 * "X" high-score store.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game started from the menu: moving, walls, firing and a kill, turrets turning to the player, the
 * mission summary and the next mission, the pause menu, death with the continue prompt, and the
 * name entry after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  static Object game;

  @BeforeClass
  public static void startGame() throws Exception
  {
    Handset.launch();
    game = Handset.game;
    Handset.waitForState(101);
    Handset.press(Handset.FIRE);
    waitForPlay();
  }

  /** Waits until the mission's script has ended and the game is in play. */
  static void waitForPlay() throws InterruptedException
  {
    // State 11 alone is not enough, because a script can still be running in it; scriptState 5
    // means no script line is pending.
    Handset.waitFor("play", () -> Handset.state() == 11 && Handset.getInt(game, "scriptState") == 5);
  }

  static Object player()
  {
    return Handset.get(game, "player");
  }

  /** Runs one script line, as the game's script engine does. */
  static void run(String line)
  {
    // As used here, '0' places the player at a column and row, '<' adds a sprite given its kind, a
    // facing letter, a column and a row, and '@' removes the sprite with that index.
    Handset.call(game, "executeCommand", line);
  }

  /** Removes every sprite but the player. */
  static void clearSprites()
  {
    // The player is element 0 of sprites, so the loop removes element 1 until only the player is
    // left; each '@' must shrink the vector, or the loop never ends.
    Vector<?> sprites = (Vector<?>) Handset.get(game, "sprites");
    while (sprites.size() > 1) {
      run("@" + Handset.getInt(sprites.elementAt(1), "index"));
    }
  }

  @Test
  public void a_playerMovesAndStopsAtAWall() throws Exception
  {
    clearSprites();
    // Column 7, row 6 on 16-pixel tiles gives posX 7 * 16 = 112 and posY 6 * 16 = 96.
    run("07,6");
    Object player = player();
    assertEquals(112, Handset.getInt(player, "posX"));
    assertEquals(96, Handset.getInt(player, "posY"));
    Handset.hold(Handset.RIGHT, 1500);
    int x = Handset.getInt(player, "posX");
    // the wall stands in column 11, from x = 176; the attack box is 1 + 14 pixels from posX
    assertTrue("walked up to the wall: " + x, x >= 150);
    // x + 15 < 176 means x is at most 160, and the check above needs at least 150, so the player
    // stopped within ten pixels of the wall.
    assertTrue("stopped at the wall: " + x, x + 15 < 176);
    // scrollX goes below zero once the view follows the player to the right.
    assertTrue("the map scrolled", Handset.getInt(game, "scrollX") < 0);
  }

  @Test
  public void b_mapEdgesAndWallsBlock()
  {
    run("00,0");
    Object player = player();
    // At column 0, row 0, direction 3 would leave the map by its top edge, while direction 1 is
    // allowed.
    Handset.call(player, "setDirection", 3);
    assertFalse("off the top of the map", (Boolean) Handset.call(game, "canMoveSprite", player));
    Handset.call(player, "setDirection", 1);
    assertTrue((Boolean) Handset.call(game, "canMoveSprite", player));
    int cols = Handset.getInt(game, "mapCols");
    // isPassable takes a tile index, row * mapCols + column: row 5 holds a wall at column 11 and
    // ground at column 10.
    assertFalse("wall", (Boolean) Handset.call(game, "isPassable", 5 * cols + 11));
    assertTrue("ground", (Boolean) Handset.call(game, "isPassable", 5 * cols + 10));
    // An index far past mapCols * mapRows lies outside the map and counts as blocked.
    assertFalse("off the map", (Boolean) Handset.call(game, "isPassable", 100 * cols * Handset.getInt(game, "mapRows")));
  }

  @Test
  public void c_shotKillsAnEnemyAndScores() throws Exception
  {
    clearSprites();
    run("02,2");
    // A sprite of kind 4 sits in the player's column, four rows below it; the kill must add
    // exactly 15 to the score read before firing.
    run("<4,u,2,6");
    int score = Handset.getInt(game, "score");
    Handset.hold(Handset.FIRE, 300);
    Handset.waitFor("the crate destroyed", () -> ((Vector<?>) Handset.get(game, "sprites")).size() == 1);
    assertEquals(score + 15, Handset.getInt(game, "score"));
  }

  @Test
  public void d_turretLevelWithThePlayerTurnsToFaceIt() throws Exception
  {
    clearSprites();
    // The player sits at column 5 of row 2; the turret at column 8 is to its right and must face
    // 2, and the one at column 2 must face 4.
    run("05,2");
    run("<2,u,8,2");
    run("<2,u,2,2");
    Vector<?> sprites = (Vector<?>) Handset.get(game, "sprites");
    // clearSprites left only the player, so the turrets are elements 1 and 2, in the order they
    // were added.
    Object right = sprites.elementAt(1), left = sprites.elementAt(2);
    Handset.waitFor("the turret on the right facing left", () -> Handset.getInt(right, "direction") == 2);
    Handset.waitFor("the turret on the left facing right", () -> Handset.getInt(left, "direction") == 4);
  }

  /**
   * Runs before d_turretLevel..., because 's' sorts before 't'.
   */
  @Test
  public void d_spriteFacingRightIsDrawnMirrored()
  {
    clearSprites();
    run("<2,l,2,2");
    Object turret = ((Vector<?>) Handset.get(game, "sprites")).lastElement();
    // 0x280028 is 0xA000A0 shifted right two bits and masked with 0x3F3F3F, which is the darkening
    // the pack's mark style applies to a frame's left quarter.
    assertEquals("left quarter dark", 0x280028, leftAndRight(turret, 2)[0]);
    assertEquals(0xA000A0, leftAndRight(turret, 2)[1]);
    // Direction 4 draws the frame mirrored, so the dark quarter moves to the right edge.
    assertEquals("mirrored: right quarter dark", 0xA000A0, leftAndRight(turret, 4)[0]);
    assertEquals(0x280028, leftAndRight(turret, 4)[1]);
  }

  /** Draws the sprite facing direction onto a blank image; returns its left and right edge colours. */
  private static int[] leftAndRight(Object sprite, int direction)
  {
    Handset.call(sprite, "setDirection", direction);
    Image image = Image.createImage(16, 16);
    Graphics g = image.getGraphics();
    Handset.call(sprite, "draw", g, -Handset.getInt(sprite, "posX"), -Handset.getInt(sprite, "posY"));
    int[] rgb = new int[16];
    // Reads row 8 of the image; pixels 1 and 14 fall inside the left quarter (0 to 3) and the
    // right quarter (12 to 15), and the mask drops the alpha byte.
    image.getRGB(rgb, 0, 16, 0, 8, 16, 1);
    return new int[] {rgb[1] & 0xFFFFFF, rgb[14] & 0xFFFFFF};
  }

  @Test
  public void e_rescueAndExitEndEachMissionThenTheGame() throws Exception
  {
    // Each of the three missions is run: a rescue, a walk into the exit, then the summary in state
    // 21; after the third mission the game returns to the menu.
    for (int mission = 1; mission <= 3; mission++) {
      assertEquals(mission, Handset.call(game, "getVariableValue", "MS"));
      clearSprites();
      run("04,9");
      // A hostage of kind 3 three rows below the player; firing near it must raise rescueCount to
      // 1.
      run("<3,d,4,12");
      Handset.hold(Handset.FIRE, 200);
      Handset.waitFor("the hostage rescued", () -> Handset.getInt(game, "rescueCount") == 1);
      // Placing the player at column 17, row 13 is followed by a wait for play, and then a step
      // RIGHT must reach state 21.
      run("017,13");
      waitForPlay();
      // keyPressed alone holds RIGHT until the summary appears; only then is the key released.
      Handset.call(game, "keyPressed", Handset.RIGHT);
      Handset.waitForState(21);
      Handset.call(game, "keyReleased", Handset.RIGHT);
      // stage still holds the finished mission's number while the summary shows.
      assertEquals(mission, Handset.getInt(game, "stage"));
      assertEquals("the summary shows the rescue", 1, Handset.call(game, "getVariableValue", "RZ"));
      if (mission < 3) {
        // Missions 1 and 2 go on into the next mission's play; after mission 3 only the menu is
        // awaited.
        waitForPlay();
      }
    }
    Handset.waitForState(101);
  }

  @Test
  public void f_pauseMenuSwitchesMusicReturnsAndExits() throws Exception
  {
    Handset.press(Handset.FIRE);
    waitForPlay();
    Handset.press(Handset.SOFT_LEFT);
    assertEquals(18, Handset.state());
    // The second pause item switches the music off, which is saved at once as byte 0 of record 1
    // in store "ST".
    Handset.press(Handset.DOWN);
    Handset.press(Handset.FIRE);
    RecordStore settings = RecordStore.openRecordStore("ST", false);
    assertEquals("music off, saved", 0, settings.getRecord(1)[0]);
    settings.closeRecordStore();
    // The third item returns to play; FIRE on the first item of the reopened pause menu goes back
    // to the main menu.
    Handset.press(Handset.DOWN);
    Handset.press(Handset.FIRE);
    assertEquals("back in play", 11, Handset.state());
    Handset.press(Handset.SOFT_LEFT);
    Handset.press(Handset.FIRE);
    assertEquals("back at the menu", 101, Handset.state());
  }

  /** Kills the player as a lethal hit does, once its grace period is over. */
  private static void die() throws Exception
  {
    Handset.waitFor("the grace period", () -> ((Number) Handset.get(player(), "frameCounter")).intValue() > 20);
    Handset.call(game, "damagePlayer", 1000);
  }

  @Test
  public void g_deathContinuePromptYesThenNoAndNameEntry() throws Exception
  {
    Handset.press(Handset.FIRE);
    waitForPlay();
    // The first death leaves one life and a respawn; the second uses up the lives and brings the
    // continue prompt in state 19.
    die();
    Handset.waitForState(11);
    assertEquals("a life lost", 1, Handset.getInt(game, "lives"));
    die();
    Handset.waitForState(19);
    // FIRE answers yes: play resumes with continueCredits at 2.
    Handset.press(Handset.FIRE);
    assertEquals("continued", 11, Handset.state());
    assertEquals(2, Handset.getInt(game, "continueCredits"));
    // Whether a death respawns the player or reaches the prompt depends on the lives a continue
    // grants, so each wait accepts either state.
    for (int i = 0; i < 3; i++) {
      die();
      Handset.waitFor("respawn or the prompt", () -> Handset.state() == 11 || Handset.state() == 19);
    }
    Handset.waitForState(19);
    // A score of 350 falls between 400 and 300, so it qualifies for the table.
    Handset.set(game, "score", 350);
    // DOWN then FIRE answers no to the prompt, which opens the name form.
    Handset.press(Handset.DOWN);
    Handset.press(Handset.FIRE);
    Handset.waitFor("the name form", () -> Handset.screen() instanceof Form);
    Form form = (Form) Handset.screen();
    TextField name = (TextField) form.get(0);
    Object ok = Handset.get(game, "okCommand");

    // Six letters are refused with an alert, and the table stays as it was.
    name.setString("ABCDEF");
    Handset.call(game, "commandAction", ok, form);
    Handset.waitFor("the too-long alert", () -> Handset.screen() instanceof Alert);
    assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores());

    // A blank name closes the form back to the game screen without adding the score.
    name.setString(" ");
    Handset.call(game, "commandAction", ok, form);
    Handset.waitFor("the game screen", () -> Handset.screen() == game);
    assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores());

    // showNameInput reopens the form; "AB" is accepted, and the table screen shows in state 20.
    Handset.call(game, "showNameInput");
    Handset.waitFor("the name form", () -> Handset.screen() instanceof Form);
    form = (Form) Handset.screen();
    ((TextField) form.get(0)).setString("AB");
    Handset.call(game, "commandAction", ok, form);
    assertEquals("the table shows", 20, Handset.state());
    // The table screen rereads the store at every paint, so leave it before reading the store here.
    Handset.press(Handset.FIRE);
    Handset.call(game, "serviceRepaints");
    // 350 enters third and pushes 100 off the end of the five rows, so its name sits at index 2.
    assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores());
    assertEquals("AB", ((String[]) Handset.get(table(), "names"))[2]);
  }

  private static Object table() throws Exception
  {
    return Handset.highScores("X", 5, 100);
  }

  private static int[] scores() throws Exception
  {
    return (int[]) Handset.get(table(), "scores");
  }
}
