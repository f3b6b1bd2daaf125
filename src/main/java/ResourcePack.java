/*
 * Reads a resource pack from /data.pak: a 12-byte header of three big-endian ints (total size,
 * table size, entry count), then a name table, then the entry bytes. loadPack reads the outer
 * pack's table into the static instance. An inner pack is found by name in that table, and its own
 * header and table are parsed from that point before its data block is loaded. Entries are then
 * read by name as images, UTF-8 strings, raw bytes or streams, with LZSS decoding for entries that
 * start with MAGIC_LZSS.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack
{
  /**
   * The outer pack; loadPack must set it before any inner pack is built.
   */
  static ResourcePack instance = null;
  private int fileSize;
  private int tableSize;
  private int entryCount;
  private byte[] data;
  private byte[][] entryData;
  /**
   * Start of each entry within data, as the running sum of the earlier lengths: lengths 100 and 50
   * give offsets 0 and 100.
   */
  public int[] entryOffsets;
  private short[] entryLengths;
  private static final int HEADER_SIZE = 12;
  public static final byte[] MAGIC_LZSS = { 10, 11, 12, 33 };
  public static final byte[] MAGIC_COMPRESSED = { 10, 11, 12, 46 };
  
  public static void loadPack()
  {
    instance = new ResourcePack("/data.pak", false);
  }
  
  public ResourcePack(String entryName, boolean isInnerPack)
  {
    try
    {
      int offset = 0;
      if (isInnerPack)
      {
        int index = instance.indexOf(entryName);
        // Skips the outer header and table to reach the inner pack's own header: an outer table of
        // 40 bytes and an entry offset of 300 give 12 + 40 + 300 = 352.
        offset = HEADER_SIZE + instance.tableSize + instance.entryOffsets[index];
      }
      // Always opens /data.pak; entryName only chooses the offset.
      DataInputStream in = new DataInputStream("o".getClass().getResourceAsStream("/data.pak"));
      in.skipBytes(offset);
      byte[] intData = new byte[4];
      
      in.readFully(intData);
      fileSize = readInt(intData);
      
      in.readFully(intData);
      tableSize = readInt(intData);
      
      in.readFully(intData);
      entryCount = readInt(intData);
      
      byte[] byteData = new byte[tableSize];
      in.readFully(byteData);
      entryData = new byte[entryCount][];
      entryOffsets = new int[entryCount];
      entryLengths = new short[entryCount];
      
      int entryIndex = 0;
      int lastEntryEndIndex = 0;
      int currentOffset = 0;
      int entryNameLength = 0;
      System.out.println(entryName);
      
      // each table entry: 4-byte length followed by the name, terminated by CR
      for (int i = 0; i < byteData.length; i++) {
        // An entry closes at a CR byte or at the table's last byte, and only when more than the
        // four length bytes lie since the previous entry.
        if (((byteData[i] == 13) || (i == byteData.length - 1)) && (i - lastEntryEndIndex - 4 > 0))
        {
          // The first four bytes are a big-endian length, kept as a short.
          entryLengths[entryIndex] = ((short)(byteData[lastEntryEndIndex] << 24 | byteData[(lastEntryEndIndex + 1)] << 16 | byteData[(lastEntryEndIndex + 2)] << 8 | byteData[(lastEntryEndIndex + 3)] & 0xFF));
          
          entryOffsets[entryIndex] = currentOffset;
          currentOffset += entryLengths[entryIndex];
          // The name is the bytes between the length and position i, not including byte i.
          int byteLength = i - lastEntryEndIndex - 4;
          entryData[entryIndex] = new byte[byteLength];
          for (int j = 0; j < byteLength; j++) {
            entryData[entryIndex][j] = byteData[(lastEntryEndIndex + 4 + j)];
          }
          lastEntryEndIndex = i + 1;
          entryIndex++;
        }
      }
      // Only inner packs load entry bytes; the outer pack keeps just its table for finding them.
      if (isInnerPack)
      {
        // fileSize counts the header and the table: with fileSize 1000 and tableSize 88, the data
        // block is 900 bytes.
        data = new byte[fileSize - tableSize - HEADER_SIZE];
        in.readFully(data);
      }
      in.close();
      System.gc();
    }
    catch (IOException e) {}
  }
  
  private int readInt(byte[] buffer)
  {
    // Big-endian: bytes 0, 0, 1, 2 give 258. Only the lower three bytes are masked, so the top
    // byte carries the sign.
    return buffer[0] << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
  }
  
  public Image getImage(String entryName)
  {
    Image img = null;
    int index = indexOf(entryName);
    if (index == -1) {
      return null;
    }
    try
    {
      // Decodes the image straight from the shared data. A decode error leaves null, as an unknown
      // name does.
      img = Image.createImage(data, entryOffsets[index], entryLengths[index]);
    }
    catch (Exception e) {}
    return img;
  }
  
  public String getString(String entryName)
  {
    int index = indexOf(entryName);
    // The name must exist, because -1 from indexOf would index outside the arrays.
    int offset = entryOffsets[index];
    short length = entryLengths[index];
    // count never exceeds length, since each char uses at least one byte.
    char[] buff = new char[length * 2];
    int i = 0;
    int count = 0;
    
    char ch = '\000';
    // UTF-8 decoding of one, two and three byte sequences
    while (i < length)
    {
      if ((data[(i + offset)] & 0x80) == 0)
      {
        ch = (char)data[(i + offset)];
        i++;
      }
      else if ((data[(i + offset)] & 0x20) == 0)
      {
        // Two-byte form: 0xC3 0xA9 gives (3 << 6) + 0x29 = 0xE9.
        ch = (char)((data[(i + offset)] & 0x1F) << 6);
        ch = (char)(ch + (data[(1 + i + offset)] & 0x3F));
        i += 2;
      }
      else
      {
        ch = (char)((data[(i + offset)] & 0xF) << 12);
        ch = (char)(ch + ((data[(1 + i + offset)] & 0x3F) << 6));
        ch = (char)(ch + (data[(2 + i + offset)] & 0x3F));
        i += 3;
      }
      buff[(count++)] = ch;
    }
    // The first decoded character is left out of the result.
    return new String(buff, 1, count - 1);
  }
  
  public InputStream getStream(String entryName)
  {
    try
    {
      // Returns null if the entry cannot be read.
      return new ByteArrayInputStream(getEntry(entryName));
    }
    catch (Exception e) {}
    return null;
  }
  
  public byte[] getEntry(String entryName)
  {
    int index = indexOf(entryName);
    byte[] entry = new byte[entryLengths[index]];
    // Copies the entry out, so decoding never changes the shared data.
    System.arraycopy(data, entryOffsets[index], entry, 0, entry.length);
    boolean compressed = true;
    ByteArrayInputStream bais = new ByteArrayInputStream(entry);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      // Decoding runs only when all four bytes equal MAGIC_LZSS, returning what follows them
      // decoded; any other entry comes back raw, header included.
      byte[] magic = new byte[4];
      bais.read(magic);
      for (int i = 2; i >= 0; i--) {
        if (magic[i] != MAGIC_LZSS[i]) {
          compressed = false;
        }
      }
      if ((compressed) && (magic[3] != MAGIC_LZSS[3])) {
        if (magic[3] == MAGIC_COMPRESSED[3]) {
          compressed = false;
        } else {
          compressed = false;
        }
      }
      if (compressed)
      {
        // Decoding continues from the stream after the four magic bytes.
        decompress(bais, baos, 0, 1);
        entry = baos.toByteArray();
      }
    }
    catch (Exception e) {}
    return entry;
  }
  
  public int indexOf(String name)
  {
    if (name == null) {
      return -1;
    }
    // Uses the platform default encoding, and the first matching entry wins.
    byte[] nameBuf = name.getBytes();
    for (int i = 0; i < entryOffsets.length; i++) {
      if (nameMatches(i, nameBuf)) {
        return i;
      }
    }
    return -1;
  }
  
  private boolean nameMatches(int index, byte[] nameBuf)
  {
    // The query must be one byte longer than the stored name and match it from its second byte, so
    // "/bg.png" matches a stored "bg.png".
    if (entryData[index].length != nameBuf.length - 1) {
      return false;
    }
    for (int i = 1; i < nameBuf.length; i++) {
      if (entryData[index][(i - 1)] != nameBuf[i]) {
        return false;
      }
    }
    return true;
  }
  
  // LZSS decoding with a 4096 byte window
  public final int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int limit, int off)
  {
    // n is the window size, f the longest match and threshold the amount added to a stored length.
    int n = 4096;
    int f = 18;
    int threshold = 2;
    int state = 0;
    int flags = 0;
    int total = 0;
    int len = 0;
    int b = 0;
    int q = 0;
    int r = 0;
    byte[] window = new byte[n + f - 1];
    int wIndex = 0;
    if (state == 0)
    {
      // Writing starts at window slot n - f = 4078.
      r = n - f;
      flags = 0;
    }
    for (;;)
    {
      if ((state == 2) && (q <= len))
      {
        // (b + q) & 4095 wraps the read position in the window; q runs from 0 to len, so len + 1
        // bytes are copied.
        int tmp = window[(b + q & n - 1)];
        window[(r++)] = ((byte)tmp);
        out.write((byte)tmp);
        limit++;
        r &= n - 1;
        q++;
        wIndex++;
      }
      else
      {
        // The flags carry 0xFF00 above the eight flag bits, so bit 8 drops to zero after eight
        // shifts and a new flag byte is read.
        if (((flags >>>= 1) & 0x100) == 0)
        {
          int temp;
          if ((temp = in.read()) == -1) {
            break;
          }
          flags = temp | 0xFF00;
        }
        // A set flag bit means one literal byte, copied to both the window and the output.
        if ((flags & 0x1) == 1)
        {
          int temp;
          if ((temp = in.read()) == -1) {
            break;
          }
          window[(r++)] = ((byte)temp);
          r &= n - 1;
          out.write((byte)temp);
          limit++;
          wIndex++;
          state = 1;
        }
        else
        {
          int temp;
          int temp2;
          if (((temp = in.read()) == -1) || ((temp2 = in.read()) == -1)) {
            break;
          }
          // A 12-bit position and a 4-bit length: bytes 0x34 and 0x5A give b = 0x534 and len = 10
          // + 2 = 12, so 13 bytes are copied.
          b = temp | (temp2 & 0xF0) << 4;
          len = (temp2 & 0xF) + threshold;
          q = 0;
          state = 2;
        }
      }
    }
    // Returns the number of bytes written, or -1 when none were.
    if (wIndex == 0) {
      return -1;
    }
    return wIndex;
  }
}
