/*
 * Calls single game routines directly by reflection, on one launched game, rather than through
 * keys. The class-level launch waits for the menu and then calls loadStartup, after which startup
 * variables such as MS read 1. The script tests read their results back through the variable T.
 * The pack, grid and high-score tests build their own objects or feed in hand-made bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: the script's arithmetic and conditions, tokens, the resource pack and
 * its decoding, the menu grid's cursor, and the high-score ranking.
 */
public class RulesTest
{
  static Object game;

  @BeforeClass
  public static void launch() throws Exception
  {
    Handset.launch();
    game = Handset.game;
    Handset.waitForState(101);
    Handset.call(game, "loadStartup");
  }

  /**
   * Runs one line and returns T, the variable that every script test writes.
   */
  private static int run(String line)
  {
    Handset.call(game, "executeCommand", line);
    return (Integer) Handset.call(game, "getVariableValue", "T");
  }

  private static boolean holds(String condition)
  {
    return (Boolean) Handset.call(game, "evaluateCondition", condition);
  }

  @Test
  public void scriptArithmetic()
  {
    assertEquals(5, run("7T,5"));
    // '7' declares T with a value, and '8' assigns it an expression with one operator: 5 * 3 = 15,
    // then 15 - 20 = -5, then -5 + 3 = -2.
    assertEquals(15, run("8T=T*3"));
    assertEquals(-5, run("8T=T-20"));
    assertEquals(-2, run("8T=T+3"));
    assertEquals("division by zero stores 0", 0, run("8T=7/0"));
    // 17 % 7 = 3; a bare name copies that variable's value, and a bare number is taken as is.
    assertEquals(3, run("8T=17%7"));
    assertEquals("a variable copied", 1, run("8T=MS"));
    assertEquals("a literal", 9, run("8T=9"));
  }

  @Test
  public void scriptConditionsAndSkippedBlocks() throws Exception
  {
    run("7T,4");
    run("8T=4");
    assertTrue(holds("T=4"));
    assertTrue(holds("T<5"));
    assertFalse(holds("T>4"));
    // '!' compares for inequality, so T!3 holds and T!4 fails while T is 4.
    assertTrue(holds("T!3"));
    assertFalse(holds("T!4"));
    assertTrue("an unknown name reads 0", holds("nothing=0"));

    // T starts at 4: a false '9' condition skips to the 'a' line, so only T+2 runs, giving 6; a
    // true condition sets T to 1 and then 1 + 2 = 3.
    assertEquals("a false condition skips to a", 6, runLines("9T>100", "8T=1", "a", "8T=T+2"));
    assertEquals("a true one runs the block", 3, runLines("9T>0", "8T=1", "a", "8T=T+2"));
  }

  /** Hands the lines to the game's script engine and waits until it has run them. */
  @SuppressWarnings("unchecked")
  private static int runLines(String... lines) throws Exception
  {
    Vector<Object> script = (Vector<Object>) Handset.get(game, "scriptLines");
    // Waits before appending, so that the new lines are not added to a script that is still
    // running.
    Handset.waitFor("no script running", () -> Handset.getInt(game, "scriptState") == 5);
    for (String line : lines) {
      script.addElement(line);
    }
    // Position 0 and then state 3 start the run, and the engine sets scriptState to 5 when the run
    // ends.
    Handset.set(game, "scriptPos", 0);
    Handset.set(game, "scriptState", 3);
    Handset.waitFor("the script run", () -> Handset.getInt(game, "scriptState") == 5);
    return (Integer) Handset.call(game, "getVariableValue", "T");
  }

  @Test
  public void tokens()
  {
    Class<?> canvas = game.getClass();
    // getToken counts fields from 1; an empty field between two separators comes back as "", and a
    // count past the last field comes back as null.
    assertEquals("b", Handset.call(canvas, "getToken", "a,b,c", 2, ","));
    assertEquals("c", Handset.call(canvas, "getToken", "a,b,c", 3, ","));
    assertEquals("abc", Handset.call(canvas, "getToken", "abc", 1, ","));
    assertEquals("", Handset.call(canvas, "getToken", "a,,c", 2, ","));
    assertNull(Handset.call(canvas, "getToken", "a,b", 3, ","));
    assertEquals("4Hello", Handset.call(canvas, "getToken", "4Hello" + (char) 7 + "20", 1, String.valueOf((char) 7)));
  }

  @Test
  public void resourcePackReadsEntriesAndDecodesLzssMagic() throws Exception
  {
    Object pack = Handset.get(game, "commonPack");
    // indexOf gives an entry's position in the name table, or -1 when the name is absent.
    assertTrue((Integer) Handset.call(pack, "indexOf", "/x.b1t") >= 0);
    assertEquals(-1, Handset.call(pack, "indexOf", "/none"));
    assertTrue(((String) Handset.call(pack, "getString", "/var.s")).startsWith("7MS,1"));
    byte[] table = (byte[]) Handset.call(pack, "getEntry", "/x.s2r");
    assertEquals("stored entries come back as stored", 5, table[0] << 8 | table[1]);
    // readInt is big-endian: 0x9C40 = 40000.
    assertEquals("a size of 40000", 40000, Handset.call(pack, "readInt", new byte[] {0, 0, (byte) 0x9C, 0x40}));

    // LZSS: a flag byte (literal, literal, copy), 'a', 'b', then 4 bytes from window position 0xFEE
    byte[] lzss = {3, 'a', 'b', (byte) 0xEE, (byte) 0xF1};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Flag bits are read from the lowest bit up; the window starts writing at 0xFEE, so the copy
    // reads "ab" and then its own output, giving 2 + 4 = 6 bytes.
    assertEquals(6, Handset.call(pack, "decompress", new ByteArrayInputStream(lzss), out, 0, 1));
    assertEquals("ababab", out.toString());

    // A second pack over the same file, whose tables are then replaced by hand with two 9-byte
    // entries, "p" and "o".
    Object copy = Handset.gameClass("ResourcePack").getConstructor(String.class, boolean.class).newInstance("/co.pak", true);
    // The two entries differ only in their fourth byte: 33 marks the sample as LZSS and decodes
    // it, while 46 makes the entry come back whole.
    byte[] lzssEntry = {10, 11, 12, 33, 3, 'a', 'b', (byte) 0xEE, (byte) 0xF1};
    byte[] other = {10, 11, 12, 46, 3, 'a', 'b', (byte) 0xEE, (byte) 0xF1};
    byte[] data = new byte[18];
    System.arraycopy(lzssEntry, 0, data, 0, 9);
    System.arraycopy(other, 0, data, 9, 9);
    Handset.set(copy, "data", data);
    Handset.set(copy, "entryData", new byte[][] {"p".getBytes(), "o".getBytes()});
    Handset.set(copy, "entryOffsets", new int[] {0, 9});
    // Lengths are shorts, which matches the pack builder's limit of 32767 bytes per entry.
    Handset.set(copy, "entryLengths", new short[] {9, 9});
    assertEquals("ababab", new String((byte[]) Handset.call(copy, "getEntry", "/p")));
    assertArrayEquals("any other magic comes back raw", other, (byte[]) Handset.call(copy, "getEntry", "/o"));
  }

  @Test
  public void gridOfThreeColumnsWrapsToItsLastRowAndPaints() throws Exception
  {
    Object grid = Handset.gameClass("ItemGrid").getConstructor(String.class, String[].class, int.class, int.class, int.class, int.class, int.class)
        .newInstance(null, new String[] {"a", "b", "c", "d", "e", "f", "g"}, 0, 0, 4, 3, 35);
    Graphics g = Image.createImage(176, 220).getGraphics();
    Handset.call(grid, "handleKey", Handset.UP);
    // Seven items in three columns fill rows a-c, d-f and g; UP from 'a' wraps to the same column
    // of the last row, index 2 * 3 + 0 = 6.
    assertEquals("up from the first row", 6, Handset.call(grid, "getCursor"));
    assertEquals(0, Handset.getInt(grid, "topRow"));
    Handset.call(grid, "handleKey", Handset.RIGHT);
    // RIGHT from 6 moves onto slot 7, which holds no item, and the paint after it runs with that
    // cursor.
    assertEquals("an unused slot", -1, Handset.call(grid, "getCursor"));
    Handset.call(grid, "paint", g);
    Handset.call(grid, "reset");
    Handset.call(grid, "handleKey", Handset.LEFT);
    // LEFT from item 0 also wraps, to the last item, 6.
    assertEquals("left from the first item", 6, Handset.call(grid, "getCursor"));
    assertEquals(0, Handset.getInt(grid, "topRow"));
    // A second paint covers alignment 1, which is a byte field.
    Handset.set(grid, "alignment", (byte) 1);
    Handset.call(grid, "paint", g);
  }

  @Test
  public void highScoresRankAndPersist() throws Exception
  {
    // A new store "T" with three rows and multiplier 100 starts at 300, 200 and 100.
    Object table = Handset.highScores("T", 3, 100);
    assertArrayEquals(new int[] {300, 200, 100}, (int[]) Handset.get(table, "scores"));
    // A score must beat the lowest row to qualify: 100 ties it and fails, while 101 passes.
    assertFalse((Boolean) Handset.call(table, "qualifies", 100));
    assertTrue((Boolean) Handset.call(table, "qualifies", 101));
    // 200 ties the second row and goes below it, which drops 100; then 1000 goes on top, which
    // drops A's 200. Rereading the store shows that both changes were saved.
    Handset.call(table, "addScore", "A", 200);
    Handset.call(table, "addScore", "B", 1000);
    Object reread = Handset.highScores("T", 3, 100);
    assertArrayEquals(new int[] {1000, 300, 200}, (int[]) Handset.get(reread, "scores"));
    assertArrayEquals("an equal score ranks below", new String[] {"B", "XXX", "XXX"}, (String[]) Handset.get(reread, "names"));
  }
}
