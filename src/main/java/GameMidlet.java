/*
 * Starts the game. The constructor records the running instance, builds the game canvas and gets
 * the Display, and startApp shows that canvas after a one-time trial check. The statics let other
 * classes reach the display, show alerts and end the app through exitGame.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet
  extends MIDlet
{
  private static boolean isMasTrialStarted = false;
  public static GameMidlet mainInstance;
  public static Display display;
  public static GameCanvas2 gameData;
  
  protected void startApp()
    throws MIDletStateChangeException
  {
    if (!isMasTrialStarted)
    {
      // The flag is set before the check, so resuming after a pause skips it. When the check
      // returns true, startApp returns without showing the game screen.
      isMasTrialStarted = true;
      if (TrialOnLaunches.expirationOnLaunches(this)) {
        return;
      }
      TrialOnLaunches.setIsCheckedExpiration();
    }
    showGameScreen();
  }
  
  public static void exitGame()
  {
    gameData = null;
    // mainInstance is cleared last, so exitGame can run only once.
    mainInstance.destroyApp(true);
    mainInstance.notifyDestroyed();
    mainInstance = null;
  }
  
  public static void showAlert(String title, String text, Image image, AlertType alertType)
  {
    // The alert replaces the current screen with its default timeout, and MIDP returns to the
    // previous screen when it is dismissed.
    display.setCurrent(new Alert(title, text, image, alertType));
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {}
  
  protected void showGameScreen()
  {
    display.setCurrent(gameData);
  }
  
  public GameMidlet()
  {
    mainInstance = this;
    gameData = new GameCanvas2();
    display = Display.getDisplay(this);
  }
}
