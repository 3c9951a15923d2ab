/*
 * Static helpers for a MIDP game: integer math (clamping, wrapping, random ranges, rectangle
 * overlap), pixel-width text wrapping, resource and stream I/O, MIDI playback and a blocking crash
 * screen. Sound uses shared static state: loadSoundIndex must run first to set soundCount from
 * "/sound.dat". After that, playSound or replay go through startSound, which reuses or rebuilds
 * the single static player via stopSound and loadSound. Errors from resource loading and sound ids
 * go to reportError or showCrash. These wrap the message with splitWrapped and keep the caller
 * inside a drawing loop until a key is pressed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameUtils {
  /**
   * One shared generator for all randomInt calls.
   */
  private static Random random = new Random();
  private final static int[] easeTable = { 0, 22, 44, 66, 87, 108, 127, 146,
      164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256 };
  private final static short[] sineTable = { (short) 0, (short) 72, (short) 143,
      (short) 215, (short) 286, (short) 357, (short) 429, (short) 500,
      (short) 571, (short) 641, (short) 712, (short) 782, (short) 852,
      (short) 922, (short) 991, (short) 1061, (short) 1130, (short) 1198,
      (short) 1266, (short) 1334, (short) 1401, (short) 1468, (short) 1535,
      (short) 1601, (short) 1666, (short) 1732, (short) 1796, (short) 1860,
      (short) 1923, (short) 1986, (short) 2048, (short) 2110, (short) 2171,
      (short) 2231, (short) 2291, (short) 2350, (short) 2408, (short) 2466,
      (short) 2522, (short) 2578, (short) 2633, (short) 2688, (short) 2741,
      (short) 2794, (short) 2846, (short) 2897, (short) 2947, (short) 2996,
      (short) 3044, (short) 3092, (short) 3138, (short) 3184, (short) 3228,
      (short) 3272, (short) 3314, (short) 3356, (short) 3396, (short) 3436,
      (short) 3474, (short) 3511, (short) 3548, (short) 3583, (short) 3617,
      (short) 3650, (short) 3682, (short) 3713, (short) 3742, (short) 3771,
      (short) 3798, (short) 3824, (short) 3849, (short) 3873, (short) 3896,
      (short) 3918, (short) 3938, (short) 3957, (short) 3975, (short) 3992,
      (short) 4007, (short) 4021, (short) 4034, (short) 4046, (short) 4057,
      (short) 4066, (short) 4074, (short) 4081, (short) 4087, (short) 4091,
      (short) 4094, (short) 4096, (short) 4096 };
  /**
   * Stays -1 until loadSoundIndex runs, so every sound id is rejected by startSound before that.
   */
  private static int soundCount = -1;
  private static int currentSound = 0;
  /**
   * Volume level, scaled by 33 in applyVolume, so the default 2 becomes 66.
   */
  private static int volume = 2;
  /**
   * Remembered with currentSound so replay can restart the last clip in the same mode.
   */
  private static boolean looping = true;
  /**
   * The only player; it is null between stopSound and the next loadSound.
   */
  private static Player player = null;
  public static boolean soundEnabled = false;

  public static void fillAlpha(int[] colors, int percent, int color) {
    // Clamps to 0..100, and anything at or below 1 counts as fully transparent.
    byte alpha = (byte) (percent >= 100 ? 100 : percent <= 1 ? 0 : percent);
    // Scales the percent to 0..255, e.g. 50 gives 50*255/100 = 127. Values above 127 turn negative
    // as a byte, but the shift by 24 below still leaves just those 8 bits in the top byte.
    alpha = (byte) ((alpha * 255 / 100) & 0xff);
    // ORs the alpha into the top byte, so any alpha bits already in color are kept.
    color |= (alpha << 24);
    fill(colors, color);
  }

  public static void fill(int[] colors, int color) {
    for (int i = 0; i < colors.length; i++) {
      colors[i] = color;
    }
  }

  /**
   * Returns i limited to the inclusive range [min, max], and throws if the range is empty.
   */
  public static int clamp(int i, int min, int max) {
    if (min > max) {
      throw new IllegalArgumentException();
    }
    if (i > max) {
      return max;
    } else if (i < min) {
      return min;
    } else {
      return i;
    }
  }

  /**
   * Wraps an index that has stepped one past either end of 0..max, e.g. with max 19 the index 20
   * becomes 0 and -1 becomes 19. Only one wrap is applied, so values further out stay out of
   * range.
   */
  public static int wrapIndex(int i, int min, int max) {
    if (max < 0) {
      throw new IllegalArgumentException();
    }
    if (i > max) {
      return (i - (max + 1));
    } else if (i < 0) {
      return (i + (max + 1));
    } else {
      return i;
    }
  }

  public static int randomInt(int min, int max) {
    if (max < min) {
      throw new IllegalArgumentException();
    }
    // The modulo keeps the result inside the inclusive range, e.g. randomInt(3, 5) takes a value
    // mod 3 and adds 3, giving 3, 4 or 5.
    return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
  }

  public static String[] wrapText(String str, int width) {
    return splitWrapped(str, '|', width);
  }

  /**
   * Breaks text at '|' or newline and wherever the running pixel width of the current font reaches
   * the limit. The first pass only counts lines so the array can be sized, and the second pass
   * fills it the same way.
   */
  public static String[] splitWrapped(String source, char delimiter,
      int maxWidth) {
    int lineCount = 0;
    int lineWidth = 0;
    // Widths under 20 pixels are raised to 20.
    int limit = maxWidth < 20 ? 20 : maxWidth;
    CharWidths font = Screen.getGraphics().getFont();
    int p = 0;
    for (p = 0; p < source.length(); p++) {
      if ((source.charAt(p) == '|') || (source.charAt(p) == '\n')) {
        lineCount++;
        lineWidth = 0;
      } else {
        lineWidth += font.widthOf(source.charAt(p));
        if (lineWidth >= limit) {
          lineCount++;
          // Steps back so the character that crossed the limit is measured again as the first one
          // of the next line. With limit 20 and 6-pixel characters, "abcdefg" gives "abc", "def",
          // "g".
          p--;
          lineWidth = 0;
        }
      }
    }
    lineCount++;
    String[] lines = new String[lineCount];
    lineWidth = 0;
    int line = 0;
    int start = 0;
    for (p = 0; p < source.length(); p++) {
      if ((source.charAt(p) == '|') || (source.charAt(p) == '\n')) {
        lines[line] = source.substring(start, p);
        // The break character itself is skipped.
        start = p;
        start++;
        lineWidth = 0;
        line++;
      } else {
        lineWidth += font.widthOf(source.charAt(p));
        if (lineWidth >= limit) {
          lines[line] = source.substring(start, p);
          // In a width break nothing is dropped: the overflowing character starts the next line.
          start = p;
          p--;
          lineWidth = 0;
          line++;
        }
      }
    }
    // Whatever follows the last break, possibly empty, becomes the final line.
    lines[(lines.length - 1)] = source.substring(start);
    return lines;
  }

  public static boolean contains(short value, short[] values) {
    for (int i = 0; i < values.length; i++) {
      if (value == values[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Joins four bytes big-endian, each masked to 0..255 first so sign bits don't spread.
   */
  public static long packInt(byte b1, byte b2,
      byte b3, byte b4) {
    return (((b1 & 0xff) << 24) + ((b2 & 0xff) << 16)
        + ((b3 & 0xff) << 8) + ((b4 & 0xff)));
  }

  public static long packRgb(byte high, byte mid, byte low) {
    // Joins three bytes into 0xRRGGBB form, e.g. (1, 2, 3) gives 0x010203.
    return (((high & 0xff) << 16) + ((mid & 0xff) << 8) + ((low & 0xff)));
  }

  /**
   * Maps each character to a code: digits give 0..9, '/' 10, '+' 11, '-' 12 and '%' 15. Any other
   * character leaves 0 in its slot.
   */
  public static int[] parseDigits(String text) {
    int[] digits = new int[text.length()];
    for (int i = 0; i < digits.length; i++) {
      char c = text.charAt(i);
      switch (c) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        digits[i] = (c - 48);
        break;
      case '/':
        digits[i] = 10;
        break;
      case '+':
        digits[i] = 11;
        break;
      case '-':
        digits[i] = 12;
        break;
      case '%':
        digits[i] = 15;
      }
    }
    return digits;
  }

  public static boolean isBlank(String str) {
    if ((str == null) || ("".equals(str.trim()))) {
      return true;
    }
    return false;
  }

  public static boolean isNotBlank(String str) {
    if ((str == null) || ("".equals(str.trim()))) {
      return false;
    }
    return true;
  }

  /**
   * Inclusive overlap test of boxes (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4): boxes that only touch
   * still count. For example (0,0,10,10) and (10,10,20,20) returns true.
   */
  public static boolean intersects(int x1, int y1, int x2, int y2, int x3,
      int y3, int x4, int y4) {
    if ((x1 <= x4) && (x2 >= x3) && (y1 <= y4) && (y2 >= y3)) {
      return true;
    }
    return false;
  }

  /**
   * An interrupt is printed and ignored, so the sleep may end early.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static DataInputStream openResource(String path) {
    DataInputStream dis = null;
    // Only absolute, non-blank paths are accepted; a bad path shows the crash screen, after which
    // loading is still tried.
    if ((isBlank(path)) || (!(path.startsWith("/")))) {
      reportError("XTools.createStream(String) path error. path = " + path);
    }
    try {
      // Loads through the String class, so the absolute path resolves from the root of the
      // resources.
      dis = new DataInputStream(path.getClass().getResourceAsStream(path));
    } catch (Throwable e) {
      showCrash("XTools.createStream(String) throw exception. path = " + path,
          e);
    }
    // When opening threw, dis stays null and a second crash screen follows before null is
    // returned.
    if (dis == null) {
      reportError("XTools.createStream(String) DataInputStream = null. path = "
          + path);
    }
    return dis;
  }

  public static byte[] readResource(String path) {
    byte[] array = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream stream = openResource(path);
      // Copies through a 10 KB buffer, so the resource size does not have to be known.
      byte[] buffer = new byte[10240];
      int read = 0;
      while ((read = stream.read(buffer)) != -1)
        out.write(buffer, 0, read);
      array = out.toByteArray();
      stream.close();
      out.close();
    } catch (IOException e) {
      // After the crash screen the method returns null.
      showCrash(
          "XTools.getByteArrayFromFile(String) throw IOException. path = "
              + path, e);
    }
    return array;
  }

  public static void yieldCpu() {
    Thread.yield();
  }

  public static DataInputStream dataStream(byte[] bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  public static short[] copyShorts(short[] source) {
    short[] copy = new short[source.length];
    System.arraycopy(source, 0, copy, 0, copy.length);
    return copy;
  }

  /**
   * Clears the whole target, then copies up to count entries from source[offset] into target from
   * index 0. The copy stops at the end of source, and an offset past the end leaves target all
   * null.
   */
  public static void copyStrings(String[] source, int offset,
      String[] target, int targetOffset, int count,
      String fill) {
    for (int i = 0; i < target.length; i++) {
      target[i] = null;
    }
    if (offset < source.length) {
      if (offset + count > source.length) {
        System.arraycopy(source, offset, target,
            0, source.length - offset);
      } else {
        System.arraycopy(source, offset, target,
            0, count);
      }
    }
  }

  /**
   * Reads an int count followed by that many ints, the format writeIntArray produces.
   */
  public static int[] readIntArray(DataInputStream in)
      throws IOException {
    int[] values = new int[in.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readInt();
    }
    return values;
  }

  public static void writeIntArray(DataOutputStream out,
      int[] values) throws IOException {
    out.writeInt(values.length);
    for (int i = 0; i < values.length; i++)
      out.writeInt(values[i]);
  }

  /**
   * The count is an int even though the elements are shorts, matching writeShortArray.
   */
  public static short[] readShortArray(DataInputStream in)
      throws IOException {
    short[] values = new short[in.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = in.readShort();
    }
    return values;
  }

  public static void writeShortArray(DataOutputStream out,
      short[] values) throws IOException {
    out.writeInt(values.length);
    for (int i = 0; i < values.length; i++)
      out.writeShort(values[i]);
  }

  public static void loadSoundIndex() {
    try {
      DataInputStream stream = openResource("/sound.dat");
      // The file starts with an offset count and one offset per clip boundary, so n offsets
      // describe n-1 clips.
      soundCount = (stream.readInt() - 1);
      stream.close();
    } catch (IOException e) {
      showCrash("XTools.soundReady() throw exception", e);
    }
  }

  private static void applyVolume(int level) {
    if (player != null) {
      // The level is stored even if no volume control is found, so later plays reuse it.
      volume = level;
      VolumeControl control = null;
      Control[] controls = ((Controllable) player).getControls();
      // a player may give no control list at all (null), as the emulator's MIDI player does
      for (int i = 0; controls != null && i < controls.length; i++) {
        if ((controls[i] instanceof VolumeControl)) {
          control = (VolumeControl) controls[i];
        }
      }
      if (control != null) {
        // Levels scale by 33 onto the 0..100 range, so level 3 gives 99.
        control.setLevel(level * 33);
      }
    }
  }

  public static void replay() {
    startSound(currentSound, looping, volume);
  }

  public static void playSound(int soundId, boolean loop) {
    startSound(soundId, loop, volume);
  }

  private static void startSound(int soundId, boolean loop,
      int level) {
    // With a single clip every request plays clip 0.
    if (soundCount == 1) {
      soundId = 0;
    }
    // An id outside 0..soundCount-1 shows the crash screen, and playback is still attempted
    // afterwards.
    if ((soundId < 0) || (soundId > soundCount - 1)) {
      showCrash("XTools.playSound(int,int,int) soundID error. soundID = "
          + soundId, new IllegalArgumentException());
    }
    // The clip already playing is not restarted; only its volume changes.
    if ((currentSound == soundId) && (player != null)
        && (player.getState() == Player.STARTED)) {
      applyVolume(level);
      return;
    }
    try {
      if (currentSound != soundId) {
        // Switching clips closes the old player, so the null check below makes loadSound build a
        // new one. Replaying the same stopped clip reuses the existing player.
        stopSound();
      }
      currentSound = soundId;
      looping = loop;
      if (player == null) {
        loadSound(currentSound);
      }
      if (player == null) {
        return;
      }
      applyVolume(level);
      if (player.getState() == Player.STARTED) {
        player.stop();
      }
      if (loop) {
        // -1 loops forever and 1 plays once.
        player.setLoopCount(-1);
      } else {
        player.setLoopCount(1);
      }
      player.start();
    } catch (MediaException e) {
    }
  }

  public static void stopSound() {
    if (player == null) {
      return;
    }
    if (player.getState() == Player.STARTED) {
      try {
        player.stop();
      } catch (MediaException e) {
      }
    }
    // A prefetched player releases its resources before it is closed.
    if (player.getState() == Player.PREFETCHED) {
      player.deallocate();
    }
    player.close();
    // Clearing the field makes the next startSound load the clip again.
    player = null;
  }

  /**
   * Reads the offset table from "/sound.dat" and uses only the differences between neighbouring
   * offsets as clip lengths, with clip data following the table directly. For example, offsets {0,
   * 100, 250} with soundId 1 skip 100 bytes and then read 150.
   */
  private static void loadSound(int soundId) {
    try {
      DataInputStream stream = openResource("/sound.dat");
      int count = stream.readInt();
      int[] offsets = new int[count];
      for (int k = 0; k < count; k++) {
        offsets[k] = stream.readInt();
      }
      for (int j = 0; j < count - 1; j++) {
        int length = offsets[(j + 1)] - offsets[j];
        if (j < soundId) {
          stream.skipBytes(length);
        } else {
          byte[] data = new byte[length];
          stream.readFully(data);
          ByteArrayInputStream input = new ByteArrayInputStream(
              data);
          player = Manager.createPlayer(input, "audio/midi");
          input.close();
          // Realizing and prefetching here lets the later start begin without loading delay.
          player.realize();
          player.prefetch();
          stream.close();
          return;
        }
      }
    } catch (MediaException e) {
    } catch (IOException e) {
    }
  }

  public static void reportError(String message) {
    showCrash(message, new IllegalArgumentException());
  }

  /**
   * Blocks the calling thread: it prints the wrapped message, then redraws it every 100 ms until
   * the key with mask 4096 is pressed. The '|' separators in the buffer become line breaks through
   * splitWrapped.
   */
  public static void showCrash(String message, Throwable error) {
    String[] lines = null;
    StringBuffer buffer = new StringBuffer();
    buffer
        .append("很抱歉，游戏发生了严重错误，可将以下信息记录下来告知我们，我们会尽快为您修复问题。");
    buffer.append("|[error] ");
    buffer.append(message);
    if (error != null) {
      buffer.append("|[exception] ");
      buffer.append(error);
      buffer.append("|[message] ");
      buffer.append(error.getMessage());
      error.printStackTrace();
    }
    // Wraps 15 pixels narrower than the screen so text drawn at x = 5 stays inside.
    lines = splitWrapped(buffer.toString(), '|',
        Screen.getWidth() - 15);
    for (int i = 0; i < lines.length; i++)
      System.out.println(lines[i]);
    // keep showing the error until the return key is pressed
    boolean running = true;
    while (running) {
      Screen.prepareFrame();
      Graphics graphics;
      graphics = Screen.getGraphics();
      graphics.clear(0);
      drawCrashText(graphics, lines);
      if (Screen.isKeyPressed(4096)) {
        running = false;
      }
      Screen.flushFrame();
      // Input is polled after each frame, so a key press is seen on the following loop pass.
      Screen.pollInput();
      sleep(100L);
    }
  }

  private static void drawCrashText(Graphics graphics, String[] lines) {
    graphics.setColor(16777215);
    for (int i = 0; i < lines.length; i++) {
      // Rows are spaced by the font height plus 3 pixels, starting 5 pixels from the top.
      graphics.drawString(lines[i],
          5,
          5 + i
              * (graphics.getFont().getHeight() + 3), 20);
    }
    graphics.drawString("返回", 5, Screen.getHeight() - 5, 36);
  }
}
