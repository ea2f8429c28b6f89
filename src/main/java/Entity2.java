import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every thing in a level. attributes: [1] id, [2] flags, [3] state, [4] effect height,
 * [5] animation set (index into Game.animations), [7] animation, [8] x, [9] y, [10] to [13] the
 * moveTo target (x, y, facing, speed), [15] facing (0 left, 1 right, 2 up, 3 down), [17] stats
 * mode, [18] monster kind, [19] to [24] pet figures.
 * Flags: 8 can be hit or targeted, 16 active, 0x80 dying, 0x100 gone.
 */
public class Entity2
{
  public static Map map;

  public static boolean debug;

  public short[] attributes = new short[25];

  public short[] frameState = new short[2];

  public int stateFrames;

  public short pushX;

  public short pushY;

  /** Facing at spawn. */
  public short spawnFacing;

  /** Animation at spawn. */
  public short spawnAnimation;

  /** One-time set-up once the attributes are filled. */
  public void init()
  {
  }

  /** Back in play at x = spawnX. */
  public void reset(short spawnX)
  {
    attributes[8] = spawnX;
    setState((short) 0);
    setAnimation((short) 0, attributes[15]);
    setFlag(8 | 16);
    clearFlag(0x80 | 0x100);
  }

  /** Per frame; true when the state was handled. */
  public boolean handleAction(short state)
  {
    return false;
  }

  public void setState(short state)
  {
    attributes[3] = state;
    stateFrames = 0;
  }

  public void setFacing(short facing)
  {
    attributes[15] = facing;
  }

  /** Starts an animation from its first frame; the drawing side comes from attributes[15]. */
  public void setAnimation(short anim, short facing)
  {
    attributes[7] = anim;
    frameState[0] = 0;
    frameState[1] = 0;
  }

  public boolean isAnimationDone()
  {
    return getMap().isDone(attributes[7], frameState);
  }

  /** Fires the event of a frame as it is entered, takes its move and advances the animation. */
  public void updateAnimation()
  {
    stateFrames++;
    Map set = getMap();
    short anim = attributes[7];
    if(set.isDone(anim, frameState))
    {
      set.advance(anim, frameState);
    }
    if(frameState[1] == 0)
    {
      int event = set.getFrameEvent(anim, frameState[0]);
      if(event != 0)
      {
        onEvent((byte) (event >> 8), (byte) event);
      }
    }
    pushX = pushY = set.getFramePush(attributes[7], frameState[0]);
    set.advance(attributes[7], frameState);
  }

  protected void onEvent(byte type, byte code)
  {
  }

  public final boolean hasFlag(int flag)
  {
    return (attributes[2] & flag) != 0;
  }

  public final void setFlag(int flag)
  {
    attributes[2] |= flag;
  }

  public final void clearFlag(int flag)
  {
    attributes[2] &= ~flag;
  }

  /** Moves along a direction, kept inside the world's bounds. */
  public final void move(short dir, int dist)
  {
    switch(dir)
    {
      case 0:
        attributes[8] -= dist;
        break;
      case 1:
        attributes[8] += dist;
        break;
      case 2:
        attributes[9] -= dist;
        break;
      case 3:
        attributes[9] += dist;
        break;
    }
    World world = Game.world;
    if(world != null)
    {
      attributes[8] = (short) Math.max(world.minX, Math.min(world.maxX, attributes[8]));
      attributes[9] = (short) Math.max(world.minY, Math.min(world.maxY, attributes[9]));
    }
  }

  /** Walks to (x, y) in state 19 and takes the facing on arrival. */
  public final void moveTo(short x, short y, short facing, short speed, boolean run, Entity2 target)
  {
    attributes[10] = x;
    attributes[11] = y;
    attributes[12] = facing;
    attributes[13] = speed;
    short anim = (short) (run ? 3 : 2);
    if(attributes[3] != 19 || attributes[7] != anim)
    {
      setState((short) 19);
      setAnimation(anim, attributes[15]);
    }
  }

  /** State 19: one step toward the moveTo target, in place of the frame's own move. */
  public final void updateEntering()
  {
    pushX = pushY = 0;
    int dx = attributes[10] - attributes[8];
    int dy = attributes[11] - attributes[9];
    int speed = attributes[13];
    if(dx != 0)
    {
      setFacing((short) (dx < 0 ? 0 : 1));
      move(attributes[15], Math.min(speed, Math.abs(dx)));
    }
    else if(dy != 0)
    {
      move((short) (dy < 0 ? 2 : 3), Math.min(speed, Math.abs(dy)));
    }
    if(attributes[8] == attributes[10] && attributes[9] == attributes[11])
    {
      setFacing(attributes[12]);
      setState((short) 0);
      setAnimation((short) 0, attributes[15]);
    }
  }

  /** State 20: holds still on the current frame. */
  public final void updateStill()
  {
    pushX = pushY = 0;
    stateFrames++;
  }

  public void setPosition(short x, short y)
  {
    attributes[8] = x;
    attributes[9] = y;
  }

  public final Map getMap()
  {
    return Game.animations[attributes[5]];
  }

  /** The own body box {x1, y1, x2, y2}. */
  public final short[] getBounds()
  {
    return getMap().getBox(attributes[7], frameState[0], attributes[8], attributes[9], attributes[15], false);
  }

  public final short[] getAttackBounds()
  {
    return getMap().getBox(attributes[7], frameState[0], attributes[8], attributes[9], attributes[15], true);
  }

  /** True when the attacker's attack box meets this body. */
  public boolean canHit(Entity2 attacker)
  {
    return attacker != null && MathUtil.intersects(attacker.getAttackBounds(), getBounds());
  }

  public final boolean isAlive()
  {
    return !hasFlag(0x80) && !hasFlag(0x100);
  }

  public static int oppositeDirection(int dir)
  {
    return dir ^ 1;
  }

  /** Draws the current frame at the screen point (x, y) and plays the animation on. */
  public void render(Graphics g, int x, int y)
  {
    Map set = getMap();
    set.drawAnimation(g, attributes[7], frameState[0], x, y, attributes[15] == 0);
    set.advance(attributes[7], frameState);
    if(debug)
    {
      drawBounds();
    }
  }

  /** Outlines the body and attack boxes on the screen being drawn. */
  public final void drawBounds()
  {
    Graphics g = Game.graphics;
    short[] body = getBounds();
    short[] attack = getAttackBounds();
    int camX = Game.world.cameraX;
    g.setColor(0xff0000);
    g.drawRect(body[0] - camX, body[1], body[2] - body[0], body[3] - body[1]);
    g.setColor(0xffff00);
    g.drawRect(attack[0] - camX, attack[1], attack[2] - attack[0], attack[3] - attack[1]);
  }

  public void save(DataOutputStream out) throws IOException
  {
    MathUtil.writeShorts(attributes, out);
  }

  public void load(DataInputStream in) throws IOException
  {
    attributes = MathUtil.readShorts(in);
  }
}
