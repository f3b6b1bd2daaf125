/*
 * Launches a separate game, starts the tutorial from the second menu item, and waits until the
 * tutorial's script has walked the player past x = 40. In tutorial mode SOFT_LEFT opens no pause
 * menu, and POUND returns to the main menu with tutorialMode back at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The tutorial: its script drives the player while the player's keys are ignored, and '#' ends it.
 */
public class TutorialTest
{
  @Test
  public void tutorialDrivesThePlayerAndPoundEndsIt() throws Exception
  {
    Handset.launch();
    Object game = Handset.game;
    Handset.waitForState(101);
    Handset.press(Handset.DOWN);
    Handset.press(Handset.FIRE);
    Handset.waitFor("the player placed", () -> Handset.state() == 11);
    Object player = Handset.get(game, "player");
    Handset.waitFor("the script walking the player", () -> Handset.getInt(player, "posX") > 40);
    assertEquals("tutorial mode", 1, Handset.getInt(game, "tutorialMode"));
    Handset.press(Handset.SOFT_LEFT);
    assertNull("keys other than # are ignored", Handset.get(game, "pauseMenu"));
    Handset.press(Handset.POUND);
    assertEquals(101, Handset.state());
    assertEquals(0, Handset.getInt(game, "tutorialMode"));
  }
}
