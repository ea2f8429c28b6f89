/**
 * A monster of a level: walks to the hero, attacks the hero and the pet through its attack frame,
 * staggers when hit and dies, paying experience and gold once. attributes[18] is its kind.
 */
public final class Monster extends Actor
{
  /** Per kind: max HP, attack, defence, critical, dodge, experience, gold. */
  static final short[][] KINDS = {{60, 14, 2, 50, 30, 40, 15}, {120, 24, 6, 80, 50, 90, 30}};

  private int cooldown;

  public final void init()
  {
    short[] kind = KINDS[attributes[18]];
    stats = new int[18];
    stats[1] = stats[2] = kind[0];
    stats[5] = kind[1];
    stats[6] = kind[2];
    stats[7] = kind[3];
    stats[8] = kind[4];
    stats[10] = kind[5];
    stats[12] = kind[6];
    setFlag(8 | 16);
  }

  public final void recalcStats()
  {
  }

  protected final int computeDamage()
  {
    int damage = stats[5] + MathUtil.random(5);
    if(MathUtil.rollChance(stats[7], 1000))
    {
      critical = true;
      damage <<= 1;
    }
    return damage;
  }

  public final void receiveHit(Actor attacker)
  {
    super.receiveHit(attacker);
    if(hasFlag(0x80) && hasFlag(8))
    {
      // A dying monster is no longer a target, so its reward is paid once.
      clearFlag(8);
      Hero.instance.addExperience(stats[10]);
      Hero.instance.addGold(stats[12]);
      PlayerBehavior pet = PlayerBehavior.current;
      if(pet.hasFlag(16) && !pet.hasFlag(0x100))
      {
        pet.addExperience(stats[10]);
      }
    }
  }

  public final boolean handleAction(short state)
  {
    if(cooldown > 0)
    {
      cooldown--;
    }
    if(!hasFlag(16))
    {
      return false;
    }
    if(pushX > 0)
    {
      move(attributes[15], pushX);
    }
    else if(pushX < 0)
    {
      move((short) oppositeDirection(attributes[15]), -pushX);
    }
    updateAnimation();
    switch(state)
    {
      case 0:
      case 3:
        chase();
        return true;
      case 6:
      case 13:
      case 17:
        if(isAnimationDone())
        {
          setState((short) 0);
          setAnimation((short) 0, attributes[15]);
        }
        return true;
      case 12:
        if(isAnimationDone())
        {
          setState((short) (hasFlag(0x80) ? 18 : 17));
          setAnimation((short) (hasFlag(0x80) ? 9 : 8), attributes[15]);
        }
        return true;
      case 18:
        if(isAnimationDone())
        {
          setFlag(0x100);
          clearFlag(0x80 | 8 | 16);
        }
        return true;
    }
    return false;
  }

  /** Attacks the hero when close in front, otherwise walks toward him. */
  private void chase()
  {
    Hero hero = Hero.instance;
    if(!hero.isAlive())
    {
      if(attributes[3] != 0)
      {
        setState((short) 0);
        setAnimation((short) 0, attributes[15]);
      }
      return;
    }
    int dx = hero.attributes[8] - attributes[8];
    int dy = hero.attributes[9] - attributes[9];
    short facing = (short) (Math.abs(dy) > 6 && Math.abs(dx) < 40 ? (dy < 0 ? 2 : 3) : (dx < 0 ? 0 : 1));
    if(Math.abs(dx) < 36 && Math.abs(dy) <= 6)
    {
      setFacing((short) (dx < 0 ? 0 : 1));
      if(cooldown == 0)
      {
        cooldown = 30;
        setState((short) 6);
        setAnimation((short) 10, attributes[15]);
      }
      else if(attributes[3] != 0)
      {
        setState((short) 0);
        setAnimation((short) 0, attributes[15]);
      }
    }
    else if(attributes[3] != 3 || facing != attributes[15])
    {
      setFacing(facing);
      setState((short) 3);
      setAnimation((short) 2, facing);
    }
  }

  /** Event (0, 1): the attack frame hits the hero and the pet. */
  protected final void onEvent(byte type, byte code)
  {
    if(type == 0 && code == 1)
    {
      Entity2[] targets = {Hero.instance, PlayerBehavior.current};
      for(int i = 0; i < targets.length; i++)
      {
        Actor target = (Actor) targets[i];
        if(target.hasFlag(8) && target.isAlive() && target.canHit(this))
        {
          target.receiveHit(this);
        }
      }
    }
  }
}
