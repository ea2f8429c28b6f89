import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An Entity2 with fight figures. stats: 0 table, 1 max HP, 2 HP, 3 max MP, 4 MP, 5 attack,
 * 6 defence, 7 critical per mille, 8 dodge per mille, 9 level, 10 experience, 11 experience for
 * the next level, 12 gold, 14 experience bonus percent, 16 rage, 17 rage maximum.
 */
public abstract class Actor extends Entity2
{
  /** Set by a critical computeDamage; the next popup shows it and clears it. */
  public static boolean critical;

  public int[] stats;

  public short[] bonus;

  public Sprite effect;

  public String popupText;

  public int attackTimer;

  private int popupValue;

  private int popupTicks;

  private boolean popupCritical;

  protected abstract int computeDamage();

  public abstract void recalcStats();

  public void reset(short spawnX)
  {
    super.reset(spawnX);
    stats[2] = stats[1];
  }

  /** Takes the attacker's damage less defence (at least 1), dies or staggers. */
  public void receiveHit(Actor attacker)
  {
    int damage = attacker.computeDamage() - stats[6];
    if(damage <= 0)
    {
      damage = 1;
    }
    changeHp(-damage);
    showPopup(-damage, null);
    if(stats[2] <= 0)
    {
      setFlag(0x80);
      setState((short) 12);
      setAnimation((short) 7, attributes[15]);
    }
    else if(attacker.getHitType() == 1 || attacker.getHitType() == 2)
    {
      setState((short) 13);
      setAnimation((short) (4 + attacker.getHitType()), attributes[15]);
    }
  }

  /** The hit type of the current frame. */
  public int getHitType()
  {
    return getMap().getHitType(attributes[7], frameState[0]);
  }

  /** Shows a number, or the text when there is one, rising over the head. */
  public void showPopup(int value, String text)
  {
    popupValue = value;
    popupText = text;
    popupTicks = 20;
    popupCritical = critical;
    critical = false;
  }

  public void changeHp(int amount)
  {
    stats[2] = Math.max(0, Math.min(stats[1], stats[2] + amount));
  }

  public void changeMp(int amount)
  {
    stats[4] = Math.max(0, Math.min(stats[3], stats[4] + amount));
  }

  /** Draws the popup above the actor's head. */
  public void drawOverlays(Graphics g)
  {
    if(popupTicks <= 0)
    {
      return;
    }
    popupTicks--;
    String text = popupText != null ? popupText : String.valueOf(popupValue);
    int x = attributes[8] - Game.world.cameraX;
    int y = attributes[9] - 60 + popupTicks;
    MathUtil.drawOutlinedText(g, text, x, y, Graphics.BOTTOM | Graphics.HCENTER, popupCritical ? 0xffff00 : 0xff4040, 0);
  }

  /** The effect animation for the current animation; kind 2 is the hit effect. */
  public int getEffectId(byte kind)
  {
    return attributes[7] + kind - 2;
  }

  public void render(Graphics g, int x, int y)
  {
    getMap().drawAnimation(g, attributes[7], frameState[0], x, y, attributes[15] == 0);
    if(effect != null && effect.draw(g, x, y, attributes[4], attributes[15] == 0))
    {
      effect = null;
    }
    drawOverlays(g);
  }

  public void save(DataOutputStream out) throws IOException
  {
    super.save(out);
    MathUtil.writeInts(stats, out);
  }

  public void load(DataInputStream in) throws IOException
  {
    super.load(in);
    stats = MathUtil.readInts(in);
  }
}
