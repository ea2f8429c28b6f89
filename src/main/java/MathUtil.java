/*
 * Stateless helpers shared by the game code. One Random backs every roll, the geometry works in
 * whole pixels and degrees with y pointing down, and each stream helper writes an array as a short
 * length followed by its elements, which the matching read method takes back in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** Random rolls, distances, angles, boxes, outlined text and array streams. */
public final class MathUtil
{
  private static final Random random = new Random();

  /** 0 to n - 1. */
  public static int random(int n)
  {
    // The unsigned shift clears the sign bit, so the remainder is never negative; n must be
    // positive, because zero would divide by zero.
    return (random.nextInt() >>> 1) % n;
  }

  /** a to b, both included. */
  public static int randomRange(int a, int b)
  {
    return a + random(b - a + 1);
  }

  public static boolean chance(int percent)
  {
    // Only rolls 0 to percent - 1 pass, so 0 never succeeds and 100 always does.
    return random(100) < percent;
  }

  /** A roll of n in per (per mille with 1000). */
  public static boolean rollChance(int n, int per)
  {
    // Example: Monster's critical of 50 with per 1000 passes on rolls 0 to 49, five percent of the
    // time.
    return random(per) < n;
  }

  public static int distance(Entity2 a, Entity2 b)
  {
    return distance(a.attributes[8] - b.attributes[8], a.attributes[9] - b.attributes[9]);
  }

  public static int distance(int dx, int dy)
  {
    // Squaring in double keeps large offsets from overflowing int; the root is truncated, so (1,
    // 1) gives 1 and (3, 4) gives 5.
    return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
  }

  /** The angle of (dx, dy) in degrees, 0 to 359, with y pointing down. */
  public static int angle(int dx, int dy)
  {
    int degrees = (int) Math.toDegrees(Math.atan2(dy, dx));
    // atan2 gives -180 to 180, so (0, -1), straight up on screen, comes out as -90 and becomes
    // 270.
    return degrees < 0 ? degrees + 360 : degrees;
  }

  public static int cos(int r, int angle)
  {
    return (int) Math.round(r * Math.cos(Math.toRadians(angle)));
  }

  public static int sin(int r, int angle)
  {
    return (int) Math.round(r * Math.sin(Math.toRadians(angle)));
  }

  /** Boxes are {x1, y1, x2, y2}; an empty box meets nothing. */
  public static boolean intersects(short[] a, short[] b)
  {
    // The comparisons are strict, so boxes that only share an edge do not meet.
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline)
  {
    TextRenderer.drawString(g, text, x - 1, y, anchor, outline);
    TextRenderer.drawString(g, text, x + 1, y, anchor, outline);
    TextRenderer.drawString(g, text, x, y - 1, anchor, outline);
    TextRenderer.drawString(g, text, x, y + 1, anchor, outline);
    TextRenderer.drawString(g, text, x, y, anchor, color);
  }

  public static void writeShorts(short[] values, DataOutputStream out) throws IOException
  {
    // The count is written as a short, so an array must have at most 32767 entries to be read back
    // by readShorts.
    out.writeShort(values.length);
    for(int i = 0; i < values.length; i++)
    {
      out.writeShort(values[i]);
    }
  }

  public static short[] readShorts(DataInputStream in) throws IOException
  {
    short[] values = new short[in.readShort()];
    for(int i = 0; i < values.length; i++)
    {
      values[i] = in.readShort();
    }
    return values;
  }

  public static void writeInts(int[] values, DataOutputStream out) throws IOException
  {
    out.writeShort(values.length);
    for(int i = 0; i < values.length; i++)
    {
      out.writeInt(values[i]);
    }
  }

  public static int[] readInts(DataInputStream in) throws IOException
  {
    int[] values = new int[in.readShort()];
    for(int i = 0; i < values.length; i++)
    {
      values[i] = in.readInt();
    }
    return values;
  }

  public static void writeBytes(byte[] values, DataOutputStream out) throws IOException
  {
    out.writeShort(values.length);
    out.write(values);
  }

  public static byte[] readBytes(DataInputStream in) throws IOException
  {
    byte[] values = new byte[in.readShort()];
    in.readFully(values);
    return values;
  }
}
