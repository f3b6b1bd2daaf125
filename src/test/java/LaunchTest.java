/*
 * Drives one launched game through its startup and main menu in a fixed order: JUnit sorts the
 * tests by name, and each test starts in the state the one before it left, so none of them can run
 * alone or in another order. The class-level launch starts the MIDlet once on an empty in-memory
 * record store. The tests press keys through Handset and read the game's fields by reflection. The
 * last test starts the MIDlet again on the same store and expects the trial check to show its
 * alert in place of the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One handset: the trial check, the splash, the main menu with help and the high-score table,
 * exit, then a later launch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest
{
  /**
   * The game canvas that the launch attached to, shared by every test in the class.
   */
  static Object game;

  @BeforeClass
  public static void launch()
  {
    Handset.launch();
    game = Handset.game;
  }

  @Test
  public void a_firstLaunchPassesTrialShowsSplashThenMainMenu() throws Exception
  {
    // Once the canvas is current, state 100 is checked at once, before the splash gives way to the
    // main menu in state 101.
    Handset.waitFor("the game screen", () -> Handset.screen() == game);
    assertEquals(100, Handset.state());
    Handset.waitForState(101);
  }

  @Test
  public void b_menuCursorMovesAndWraps()
  {
    Object menu = Handset.get(game, "mainMenu");
    Handset.press(Handset.DOWN);
    // In this menu both DOWN and RIGHT move the cursor one item forward, so the LEFT and UP after
    // them bring it back to 0.
    assertEquals(1, Handset.getInt(game, "menuIndex"));
    Handset.press(Handset.RIGHT);
    assertEquals(2, Handset.getInt(game, "menuIndex"));
    Handset.press(Handset.LEFT);
    Handset.press(Handset.UP);
    assertEquals(0, Handset.call(menu, "getCursor"));
    // With five items, wrapping up from index 0 lands on index 4.
    Handset.press(Handset.UP);
    assertEquals("up from the top goes to the last item", 4, Handset.call(menu, "getCursor"));
    Handset.press(Handset.DOWN);
    assertEquals("down from the last goes to the top", 0, Handset.call(menu, "getCursor"));
  }

  @Test
  public void c_helpOpensAndConfirmReturns()
  {
    // Item 3 opens help in state 102; its panel is not interactive, so FIRE simply closes it back
    // to the menu.
    pick(3);
    assertEquals(102, Handset.state());
    assertFalse(((Boolean) Handset.get(Handset.get(game, "helpPanel"), "interactive")).booleanValue());
    Handset.press(Handset.FIRE);
    assertEquals(101, Handset.state());
  }

  @Test
  public void d_highScoreTableShowsSeededScores() throws Exception
  {
    // Item 2 shows the high-score table in state 20, and DOWN leaves it at once.
    pick(2);
    assertEquals(20, Handset.state());
    Handset.press(Handset.DOWN);
    assertEquals(101, Handset.state());
    // The table screen rereads the store at every paint; read it here once that paint is done.
    Handset.call(game, "serviceRepaints");
    // Store "X" with five rows and multiplier 100, which the game fills with 500 down to 100 in
    // steps of 100.
    Object table = Handset.highScores("X", 5, 100);
    assertArrayEquals(new int[] {500, 400, 300, 200, 100}, (int[]) Handset.get(table, "scores"));
  }

  @Test
  public void f_exitFromMenuEndsTheMidlet() throws Exception
  {
    // Item 4 is exit, which sets state -1 and clears the MIDlet's static mainInstance.
    Handset.waitForState(101);
    pick(4);
    assertEquals(-1, Handset.state());
    assertNull(Handset.get(Handset.midlet.getClass(), "mainInstance"));
  }

  @Test
  public void g_laterLaunchShowsTrialMessageAndNoGame() throws Exception
  {
    // A new class loader on the same record store, so the launch that the trial check counted
    // earlier is still stored.
    Handset.relaunch();
    Handset.waitFor("the trial alert", () -> Handset.screen() instanceof Alert);
    Class<?> settings = Handset.gameClass("com.brabetix.billing.midp.MasUrl");
    assertEquals(Handset.get(settings, "DISPLAY_MESSAGE"), ((Alert) Handset.screen()).getString());
    // The trial alert is shown with Alert.FOREVER, so it must still be current after 300 ms, with
    // no game screen replacing it.
    Thread.sleep(300);
    assertTrue(Handset.screen() instanceof Alert);
  }

  /** Moves the menu cursor to item and confirms it. */
  private static void pick(int item)
  {
    // The cursor wraps, so repeated DOWN reaches any of the five items.
    while (Handset.getInt(game, "menuIndex") != item) {
      Handset.press(Handset.DOWN);
    }
    Handset.press(Handset.FIRE);
  }
}
