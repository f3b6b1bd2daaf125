import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Builds /data.pak and /bg.mid from the readable sources in src/main/data (see its README.txt).
 * Usage: java tools/PackBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class PackBuilder {
  /** 3x5 digit glyphs for font.png, one bit a pixel, row by row from the top. */
  static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

  public static void main(String[] args) throws Exception {
    File src = new File(args[0]), out = new File(args[1]);
    out.mkdirs();
    List<String> names = new ArrayList<>();
    List<byte[]> packs = new ArrayList<>();
    File[] dirs = src.listFiles(File::isDirectory);
    Arrays.sort(dirs);
    for (File dir : dirs) {
      names.add(dir.getName() + ".pak");
      packs.add(pack(dir));
    }
    Files.write(new File(out, "data.pak").toPath(), pack(names, packs));
    Files.write(new File(out, "bg.mid").toPath(), midi(new File(src, "bg.txt")));
  }

  /** One inner pack: every file of the folder, converted by its kind, and the images images.txt lists. */
  static byte[] pack(File dir) throws IOException {
    List<String> names = new ArrayList<>();
    List<byte[]> entries = new ArrayList<>();
    File[] files = dir.listFiles();
    Arrays.sort(files);
    for (File f : files) {
      String name = f.getName();
      List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
      if (name.equals("images.txt")) {
        for (String line : lines) {
          if (!line.isBlank() && !line.startsWith("#")) {
            String[] w = line.trim().split("\\s+");
            names.add(w[0]);
            entries.add(image(w));
          }
        }
        continue;
      }
      byte[] data;
      if (name.endsWith(".map")) {
        data = map(lines);
        name = name.substring(0, name.length() - 4);
      } else if (name.endsWith(".tab")) {
        data = table(lines);
        name = name.substring(0, name.length() - 4);
      } else {
        // scripts and index files: read by getString, which drops a leading BOM; runScript splits on CR
        data = ("\uFEFF" + String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8);
      }
      names.add(name);
      entries.add(data);
    }
    return pack(names, entries);
  }

  /** Header (total size, table size, count), the name table (length, name, CR), then the entries. */
  static byte[] pack(List<String> names, List<byte[]> entries) throws IOException {
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    DataOutputStream t = new DataOutputStream(table);
    int body = 0;
    for (int i = 0; i < names.size(); i++) {
      int length = entries.get(i).length;
      if (length > Short.MAX_VALUE) {
        throw new IOException(names.get(i) + " is over 32767 bytes");
      }
      t.writeInt(length);
      t.write(names.get(i).getBytes(StandardCharsets.US_ASCII));
      t.write(13);
      body += length;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.writeInt(12 + table.size() + body);
    d.writeInt(table.size());
    d.writeInt(names.size());
    table.writeTo(d);
    for (byte[] entry : entries) {
      d.write(entry);
    }
    return bytes.toByteArray();
  }

  /**
   * "name width height RRGGBB[,RRGGBB...] [frameWidth [mark|digits|border]]": a PNG, each frame of
   * frameWidth in the next colour of the list. mark darkens the left
   * quarter of each frame, so a mirrored frame can be told; digits draws 0 to 9 in 8-pixel cells;
   * border leaves all but a 2-pixel frame transparent.
   */
  static byte[] image(String[] w) throws IOException {
    int width = Integer.parseInt(w[1]), height = Integer.parseInt(w[2]);
    String[] colours = w[3].split(",");
    int frame = w.length > 4 ? Integer.parseInt(w[4]) : width;
    String style = w.length > 5 ? w[5] : "";
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < width; x++) {
      int rgb = 0xFF000000 | Integer.parseInt(colours[x / frame % colours.length], 16);
      for (int y = 0; y < height; y++) {
        int c = rgb;
        if (style.equals("mark") && x % frame < frame / 4) {
          c = 0xFF000000 | (rgb >> 2 & 0x3F3F3F);
        } else if (style.equals("digits")) {
          int gx = (x % 8 - 2) / 2, gy = (y - 2) / 2;
          boolean on = x % 8 >= 2 && gx < 3 && y >= 2 && gy < 5 && (DIGITS[x / 8] >> (14 - gy * 3 - gx) & 1) == 1;
          c = on ? rgb : 0;
        } else if (style.equals("border") && x > 1 && y > 1 && x < width - 2 && y < height - 2) {
          c = 0;
        }
        img.setRGB(x, y, c);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    return png.toByteArray();
  }

  /**
   * A map: "tileW tileH", the rows of tiles, then "target COL ROW SCRIPT" lines and "flags N".
   * '.' is ground (tileset frame 0), '#' a wall that blocks (frame 1), 'E' ground with the exit
   * overlay (frame 2).
   */
  static byte[] map(List<String> lines) throws IOException {
    String[] size = lines.get(0).trim().split("\\s+");
    List<String> rows = new ArrayList<>();
    List<String[]> targets = new ArrayList<>();
    int flags = 0;
    for (String line : lines.subList(1, lines.size())) {
      String[] w = line.trim().split("\\s+");
      if (w[0].equals("target")) {
        targets.add(w);
      } else if (w[0].equals("flags")) {
        flags = Integer.parseInt(w[1]);
      } else if (!line.isBlank()) {
        rows.add(line.trim());
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    int cols = rows.get(0).length();
    d.write(new byte[] {(byte) cols, (byte) rows.size(), Byte.parseByte(size[0]), Byte.parseByte(size[1])});
    for (String row : rows) {
      for (char c : row.toCharArray()) {
        d.write(c == '#' ? -2 : 1);
        d.write(c == 'E' ? 3 : 0);
      }
    }
    d.write(targets.size());
    for (String[] t : targets) {
      d.writeShort(Integer.parseInt(t[2]) * cols + Integer.parseInt(t[1]));
      d.write(t[3].length());
      d.write(t[3].getBytes(StandardCharsets.US_ASCII));
    }
    d.write(flags);
    return bytes.toByteArray();
  }

  /**
   * A table: a "format" line of field sizes (s a short, b a byte, a number that many zero bytes),
   * then one row of numbers a record; '#' starts a comment. Written as a short count, then the rows.
   */
  static byte[] table(List<String> lines) throws IOException {
    String[] format = null;
    List<String[]> rows = new ArrayList<>();
    for (String line : lines) {
      String text = line.replaceAll("#.*", "").trim();
      if (text.startsWith("format")) {
        format = text.substring(6).trim().split("\\s+");
      } else if (!text.isEmpty()) {
        rows.add(text.split("\\s+"));
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.writeShort(rows.size());
    for (String[] row : rows) {
      int column = 0;
      for (String field : format) {
        if (field.equals("s")) {
          d.writeShort(Integer.parseInt(row[column++]));
        } else if (field.equals("b")) {
          d.writeByte(Integer.parseInt(row[column++]));
        } else {
          d.write(new byte[Integer.parseInt(field)]);
        }
      }
    }
    return bytes.toByteArray();
  }

  /** A one-track MIDI file: the note numbers of bg.txt, a quarter note each. */
  static byte[] midi(File notes) throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 4);
    Track track = sequence.createTrack();
    long tick = 0;
    for (String note : Files.readString(notes.toPath()).trim().split("\\s+")) {
      int key = Integer.parseInt(note);
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 90), tick));
      track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick += 4));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MidiSystem.write(sequence, 0, bytes);
    return bytes.toByteArray();
  }
}
