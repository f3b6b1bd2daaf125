import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless launcher in this JVM, as a handset starts it. The
 * game's classes come from MicroEmulator's class loader, so the tests reach them by reflection.
 */
final class Handset
{
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
  static final int STAR = 42, POUND = 35;
  static MIDlet midlet;
  static Object game;

  /** Launches GameMidlet on a new, empty record store. */
  static void launch()
  {
    Headless.main(new String[] {"--rms", "memory", "GameMidlet"});
    attach();
  }

  /** Launches GameMidlet again, through a new class loader, on the same record store. */
  static void relaunch() throws Exception
  {
    Method instance = Common.class.getDeclaredMethod("getInstance");
    instance.setAccessible(true);
    ((Common) instance.invoke(null)).initMIDlet(true);
    attach();
  }

  private static void attach()
  {
    midlet = MIDletBridge.getCurrentMIDlet();
    game = get(midlet.getClass(), "gameData");
  }

  static Displayable screen()
  {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** The game's class of that name, as the running MIDlet loaded it. */
  static Class<?> gameClass(String name) throws ClassNotFoundException
  {
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  /** Reads a high-score table from the record store, as the game's HighScores does. */
  static Object highScores(String store, int count, int multiplier) throws Exception
  {
    return gameClass("HighScores").getConstructor(String.class, int.class, int.class).newInstance(store, count, multiplier);
  }

  static int state()
  {
    return ((Number) get(game, "gameState")).intValue();
  }

  static void press(int key)
  {
    call(game, "keyPressed", key);
    call(game, "keyReleased", key);
  }

  static void hold(int key, int millis) throws InterruptedException
  {
    call(game, "keyPressed", key);
    Thread.sleep(millis);
    call(game, "keyReleased", key);
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  static void waitForState(int state) throws InterruptedException
  {
    waitFor("game state " + state, () -> state() == state);
  }

  /** Reads a field of an object, or a static field when target is a class. */
  static Object get(Object target, String name)
  {
    try {
      return field(target, name).get(target instanceof Class ? null : target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static int getInt(Object target, String name)
  {
    return ((Number) get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value)
  {
    try {
      field(target, name).set(target instanceof Class ? null : target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Calls the method of that name and argument count; ints are passed for int, byte and short. */
  static Object call(Object target, String name, Object... args)
  {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          try {
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
          }
        }
      }
    }
    throw new IllegalArgumentException(name);
  }

  private static Field field(Object target, String name) throws NoSuchFieldException
  {
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
