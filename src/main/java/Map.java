import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: animations of frames over one image. Each frame is eight values: duration in
 * ticks, event (type << 8 | code, 0 for none), shift, move (pushX and pushY), body half width,
 * body height, attack reach (0 for no attack box) and hit type. A frame shows the top left part
 * of the image at its body size.
 */
public final class Map
{
  public short[] frameCounts;

  private final short[][] frames;

  private final Image image;

  public Map(Image image, short[][] frames)
  {
    this.image = image;
    this.frames = frames;
    frameCounts = new short[frames.length];
    for(int i = 0; i < frames.length; i++)
    {
      frameCounts[i] = (short) (frames[i].length / 8);
    }
  }

  private short value(int anim, int frame, int column)
  {
    return frames[anim][frame * 8 + column];
  }

  public int getFrameEvent(int anim, int frame)
  {
    return value(anim, frame, 1);
  }

  public int getFrameShift(int anim, int frame)
  {
    return value(anim, frame, 2);
  }

  public short getFramePush(int anim, int frame)
  {
    return value(anim, frame, 3);
  }

  public int getHitType(int anim, int frame)
  {
    return value(anim, frame, 7);
  }

  /**
   * The body box {x1, y1, x2, y2} of a frame standing at (x, y), or its attack box: reach beyond
   * the body on the facing side. A frame without reach gives an empty box.
   */
  public short[] getBox(int anim, int frame, int x, int y, int facing, boolean attack)
  {
    int half = value(anim, frame, 4);
    int top = y - value(anim, frame, 5);
    if(!attack)
    {
      return new short[]{(short) (x - half), (short) top, (short) (x + half), (short) y};
    }
    int reach = value(anim, frame, 6);
    if(reach == 0)
    {
      return new short[]{(short) x, (short) y, (short) x, (short) y};
    }
    switch(facing)
    {
      case 0:
        return new short[]{(short) (x - half - reach), (short) top, (short) x, (short) y};
      case 2:
        return new short[]{(short) (x - half), (short) (top - reach), (short) (x + half), (short) y};
      case 3:
        return new short[]{(short) (x - half), (short) top, (short) (x + half), (short) (y + reach)};
      default:
        return new short[]{(short) x, (short) top, (short) (x + half + reach), (short) y};
    }
  }

  public boolean isDone(int anim, short[] frameState)
  {
    int last = frameCounts[anim] - 1;
    return frameState[0] >= last && frameState[1] >= value(anim, last, 0);
  }

  /** One tick on; a finished animation starts again from its first frame. */
  public void advance(short anim, short[] frameState)
  {
    if(isDone(anim, frameState))
    {
      frameState[0] = 0;
      frameState[1] = 0;
      return;
    }
    if(++frameState[1] >= value(anim, frameState[0], 0) && frameState[0] < frameCounts[anim] - 1)
    {
      frameState[0]++;
      frameState[1] = 0;
    }
  }

  /** Draws a frame with its feet at (x, y). */
  public void drawAnimation(Graphics g, int anim, int frame, int x, int y, boolean flip)
  {
    draw(g, anim, frame, x, y, Graphics.BOTTOM | Graphics.HCENTER, flip);
  }

  /** Draws the frame of frameState centred on (x, y). */
  public void drawFrame(Graphics g, int anim, short[] frameState, int x, int y)
  {
    draw(g, anim, frameState[0], x, y, Graphics.VCENTER | Graphics.HCENTER, false);
  }

  private void draw(Graphics g, int anim, int frame, int x, int y, int anchor, boolean flip)
  {
    Game.drawRegion(g, image, 0, 0, value(anim, frame, 4) * 2, value(anim, frame, 5), x, y, anchor, flip ? 2 : 0);
  }
}
