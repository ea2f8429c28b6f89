/**
 * Key bits: 1 up ('2'), 2 down ('8'), 4 left ('4'), 8 right ('6'), 0x80 fire, 0x4000 '5', 0x100 '1',
 * 0x200 '3', 0x400 '*', 0x800 '0', 0x1000 left soft, 0x2000 clear, 0x8000 right soft. Presses
 * gather between frames and are read during the next one.
 */
public final class Input
{
  private static final int[][] KEYS = {{-1, 1}, {50, 1}, {-2, 2}, {56, 2}, {-3, 4}, {52, 4}, {-4, 8}, {54, 8},
      {-5, 0x80}, {53, 0x4000}, {49, 0x100}, {51, 0x200}, {42, 0x400}, {48, 0x800}, {-6, 0x1000},
      {-8, 0x2000}, {-7, 0x8000}};

  /** Two presses of a key this close count as a double tap. */
  private static final int DOUBLE_TAP_MS = 300;

  private static int pending;

  private static int pendingDouble;

  private static int pressed;

  private static int doubleTapped;

  private static int held;

  private static final long[] lastPress = new long[16];

  private static int bit(int keyCode)
  {
    for(int i = 0; i < KEYS.length; i++)
    {
      if(KEYS[i][0] == keyCode)
      {
        return KEYS[i][1];
      }
    }
    return 0;
  }

  static synchronized void keyPressed(int keyCode)
  {
    int bit = bit(keyCode);
    if(bit == 0)
    {
      return;
    }
    int index = Integer.numberOfTrailingZeros(bit);
    long now = System.currentTimeMillis();
    if(now - lastPress[index] < DOUBLE_TAP_MS)
    {
      pendingDouble |= bit;
    }
    lastPress[index] = now;
    pending |= bit;
    held |= bit;
  }

  static synchronized void keyReleased(int keyCode)
  {
    held &= ~bit(keyCode);
  }

  /** Starts a frame: the presses gathered since the last one become readable. */
  static synchronized void update()
  {
    pressed = pending;
    doubleTapped = pendingDouble;
    pending = pendingDouble = 0;
  }

  public static boolean isPressed(int mask)
  {
    return (pressed & mask) != 0;
  }

  public static boolean isHeld(int mask)
  {
    return (held & mask) != 0;
  }

  public static boolean isDoubleTapped(int mask)
  {
    return (doubleTapped & mask) != 0;
  }

  /** Drops this frame's presses so nothing else reads them. */
  public static void clear()
  {
    pressed = doubleTapped = 0;
  }
}
