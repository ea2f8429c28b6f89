import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** An effect playing an animation of a Map a number of times. */
public final class Sprite
{
  /** One-off effects at screen points, drawn by Game. */
  static final Vector spawned = new Vector();

  private final Map set;

  private final short anim;

  private final short[] frameState = new short[2];

  private int loops;

  short x;

  short y;

  public Sprite(Map set, short anim, int loops)
  {
    this.set = set;
    this.anim = anim;
    this.loops = loops;
  }

  /** Draws the effect at (x, y - height); true once it has played its loops. */
  public boolean draw(Graphics g, int x, int y, int height, boolean flip)
  {
    set.drawAnimation(g, anim, frameState[0], x, y - height, flip);
    set.advance(anim, frameState);
    if(set.isDone(anim, frameState))
    {
      loops--;
    }
    return loops <= 0;
  }

  public static void spawn(Map set, short anim, short x, short y)
  {
    Sprite sprite = new Sprite(set, anim, 1);
    sprite.x = x;
    sprite.y = y;
    spawned.addElement(sprite);
  }
}
