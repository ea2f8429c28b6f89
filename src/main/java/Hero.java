/*
 * Runs the player-controlled Actor: chooseAction turns input into a requested facing
 * (lastDirection) and an actionType, and handleAction applies them through a state machine.
 * handleAction also moves the hero by push values and per-frame animation shifts, and handles a
 * combo window that onEvent opens and closes as animation events fire. Equipment and items add to
 * the bonus array, and recalcStats rebuilds the stats from Dungeon.getStat at level stats[9] plus
 * those bonuses. The static anchor and PlayerBehavior.current follow the hero's position. save and
 * load write and read the same fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor
{
  /**
   * Static hero reference; action 9 in handleAction reads its attributes[9] as the y at which to
   * place PlayerBehavior.current.
   */
  public static Hero instance;

  /**
   * Shared by every Hero: [0] is an x, [1] a y and [2] a direction. It is written by setPosition
   * and advanceTick, and is saved and loaded with the hero.
   */
  public static short[] anchor = new short[3];

  /**
   * Counts frames whose shift is 6; a nonzero shift moves the hero only while this is 1 (see
   * handleAction).
   */
  private int moveCounter = 0;

  /**
   * Last horizontal facing (0 or 1), used for frame-shift movement and anchor snapshots. init
   * copies attributes[15] into it whatever that value is.
   */
  private short direction;

  private byte tickCounter = 0;

  /**
   * Item picked by selectItem; computeDamage reads its value 0 as the base damage.
   */
  private Item currentItem;

  /**
   * Chosen each call to chooseAction and read by handleAction: 0 none, 1 held direction, 2 double
   * tap, 3 to 7 use item slot 0 to 4, 9 the PlayerBehavior switch.
   */
  private byte actionType;

  /**
   * Facing requested by input this frame; handleAction applies it only when it differs from
   * attributes[15].
   */
  private byte lastDirection;

  /**
   * Last horizontal facing, 0 or 1; render mirrors the animation when it is 0.
   */
  private byte side;
  protected Item mainItem;
  private Item auxItem;

  /**
   * Indexed by an item's value 6; applyItem copies entries 0 to 2 into equipped.
   */
  private Item[] slots = new Item[6];

  /**
   * Entries 0, 1 and 2 are used by the buttons with codes 256, 512 and 0x400 in chooseAction.
   */
  protected Item[] equipped = new Item[3];

  /**
   * Only saved and loaded here, as a single byte.
   */
  private int flags;

  /**
   * Up to ten actors struck by animation event 1, kept so that event 6 can give them an effect.
   */
  private Actor[] hitEnemies;

  /**
   * Incremented per enemy struck; handleAction resets it to 0 once more than 2000 ms pass after
   * the last hit.
   */
  public int hitCount;

  private long lastHitTime;

  /**
   * True from animation event 8 until event 9; while true, the attack button can extend the combo.
   */
  protected boolean comboOpen;

  private boolean comboPressed;

  /**
   * Set by animation event 10; while set, a combo press skips ahead to the frame that carries
   * event 9.
   */
  private boolean waiting;

  /**
   * Equipment id worn in each of four slots, or -1 for an empty slot.
   */
  public int[] equipmentIds;

  @Override
  public final void setState(short action)
  {
    super.setState(action);
  }

  /**
   * Returns true for each state it handles itself, and false for states 17 and 18 and for any
   * state not listed. The movement code runs before the state switch, so a push or a frame shift
   * applies in every state.
   */
  @Override
  public final boolean handleAction(short action)
  {
    if(System.currentTimeMillis() - lastHitTime > 2000)
    {
      hitCount = 0;
    }
    if(comboOpen)
    {
      // One press counts per combo window: comboPressed blocks repeats until event 8 clears it.
      // While waiting, playback jumps to the first frame at or after the current one whose event
      // is 9.
      if(Input.isPressed(16512))
      {
        if(!comboPressed)
        {
          comboPressed = true;
          if(waiting)
          {
            // If no frame from the current one to the end has event 9, the stored frame index is
            // -1.
            int targetFrame = -1;
            Entity2.map = getMap();
            for(int frame = frameState[0]; frame < Entity2.map.frameCounts[attributes[7]]; frame++)
            {
              if(Entity2.map.getFrameEvent(attributes[7], frame) == 9)
              {
                targetFrame = frame;
                break;
              }
            }
            frameState[0] = (short) targetFrame;
            frameState[1] = 0;
          }
        }
      }
    }
    short facing;
    // Only facings 0 and 1 update direction, so while the hero faces up or down (2 or 3), frame
    // shifts keep using the last horizontal direction.
    if((facing = attributes[15]) == 0 || facing == 1)
    {
      direction = facing;
    }
    // A horizontal push applies only when the hero faces 0 or 1. A negative push moves the
    // opposite way by its magnitude, e.g. facing 0 with pushX -3 calls move with the opposite of 0
    // and 3.
    if(Math.abs(pushX) > 0 && (facing == 0 || facing == 1))
    {
      if(pushX > 0)
      {
        advanceTick();
        move(attributes[15], (int) pushX);
      }
      else if(pushX < 0)
      {
        advanceTick();
        move((short)Entity2.oppositeDirection(attributes[15]), -pushX);
      }
    }
    // A vertical push applies only when the hero faces 2 or 3, with the same sign handling as the
    // horizontal case.
    if(Math.abs(pushY) > 0 && (facing == 2 || facing == 3))
    {
      if(pushY > 0)
      {
        advanceTick();
        move(attributes[15], (int) pushY);
      }
      else if(pushY < 0)
      {
        advanceTick();
        move((short)Entity2.oppositeDirection(attributes[15]), -pushY);
      }
    }
    // Trace with a shift of 6 on every frame: on the first frame moveCounter is 0, so there is no
    // move and the counter goes to 1. On each later frame the hero moves 6, the counter is reset
    // to 0 and then raised back to 1. A nonzero shift other than 6 moves the hero only if the
    // frame before had a shift of 6.
    int shift = getMap().getFrameShift(attributes[7], frameState[0]);
    if(attributes[3] == 13)
      shift = -shift;
    if(shift != 0 && moveCounter == 1)
    {
      moveCounter = 0;
      if(shift > 0)
      {
        advanceTick();
        move(direction, shift);
      }
      else if(shift < 0)
      {
        advanceTick();
        move((short)Entity2.oppositeDirection(direction), -shift);
      }
    }
    if(shift == 6)
    {
      moveCounter++;
    }
    // State 20 skips the shared animation update; its branch calls updateStill instead.
    if (action != 20)
    {
      updateAnimation();
    }
    switch (action)
    {
      case 0:
        // In the idle state a change of facing restarts the current animation before the action is
        // applied.
        if (lastDirection != attributes[15])
        {
          setFacing((short) lastDirection);
          setAnimation((short) attributes[7], (short) side);
        }
        // Action types 3 to 7 enter state 6 even when selectItem finds no item in the chosen slot.
        switch (actionType)
        {
          case 1:
            super.setState((short) 3);
            setAnimation((short) 2, (short) side);
            break;
          case 2:
            super.setState((short) 4);
            setAnimation((short) 3, attributes[15]);
            break;
          case 3:
            setFacing((short) side);
            selectItem((byte) 0);
            super.setState((short) 6);
            break;
          case 4:
            selectItem((byte) 1);
            super.setState((short) 6);
            break;
          case 5:
            selectItem((byte) 2);
            super.setState((short) 6);
            break;
          case 6:
            selectItem((byte) 3);
            super.setState((short) 6);
            break;
          case 7:
            selectItem((byte) 4);
            super.setState((short) 6);
            break;
          case 9:
            // Hands control to PlayerBehavior.current. It gets flags 16 and 8, loses 0x100 and
            // enters state 22 with animation 13 and the hero's facing. It is placed at the anchor
            // x and the hero's y, and its health is refilled. The hero itself stays in state 0.
            PlayerBehavior.current.setFlag(16);
            PlayerBehavior.current.setFlag(8);
            PlayerBehavior.current.clearFlag(0x100);
            PlayerBehavior.current.setState((short) 22);
            PlayerBehavior.current.setFacing(attributes[15]);
            PlayerBehavior.current.setAnimation((short) 13, attributes[15]);
            PlayerBehavior.current.setPosition(anchor[0], instance.attributes[9]);
            PlayerBehavior.refillHealth();
            break;
        }
        return true;
      // When the double-tap animation ends, this goes into the held-movement state 3 with
      // animation 2.
      case 2:
        if(isAnimationDone())
        {
          super.setState((short) 3);
          setAnimation((short) 2, (short) attributes[15]);
        }
        return true;
      case 3:
        if (lastDirection != attributes[15])
        {
          setFacing((short) lastDirection);
          setAnimation((short) 2, (short) side);
        }
        // Any other action type, such as 1 while a direction is still held, leaves the hero in
        // state 3.
        switch (actionType)
        {
          case 0:
            super.setState((short) 0);
            setAnimation((short) 0, (short) attributes[15]);
            break;
          case 3:
            setFacing((short) side);
            selectItem((byte) 0);
            super.setState((short) 6);
            break;
        }
        return true;
      case 4:
        if (lastDirection != attributes[15])
        {
          setFacing((short) lastDirection);
          setAnimation((short) 3, (short) side);
        }
        if(isAnimationDone())
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        return true;
      case 5:
        if(isAnimationDone())
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        return true;
      // A change of facing during an item use cancels it at once and returns to idle.
      case 6:
        if (lastDirection != attributes[15])
        {
          setFacing((short) lastDirection);
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        if(isAnimationDone())
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        return true;
      // Entered from receiveHit when health drops to 0 or below, with flag 0x80 set. Once the
      // animation ends, the hero goes to state 18 with animation 9 while 0x80 is still set, and
      // otherwise to state 17 with animation 8.
      case 12:
        if(isAnimationDone())
        {
          if(hasFlag(0x80))
          {
            super.setState((short) 18);
            setAnimation((short) 9, (short) attributes[15]);
          }
          else
          {
            super.setState((short) 17);
            setAnimation((short) 8, (short) attributes[15]);
          }
        }
        return true;
      // Hit reaction from receiveHit; it ends only when the animation is done and stateFrames is
      // above 1.
      case 13:
        if(isAnimationDone() && stateFrames > 1)
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        return true;
      case 17:
        if(isAnimationDone())
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        break;
      // When the animation ends, this swaps flag 0x80 for 0x100 and clears 16 and 8, but leaves
      // the state at 18.
      case 18:
        if(isAnimationDone())
        {
          setFlag(0x100);
          clearFlag(0x80);
          clearFlag(16);
          clearFlag(8);
        }
        break;
      case 19:
        updateEntering();
        return true;
      case 20:
        updateStill();
        return true;
      case 22:
        return true;
      // Behaves like state 4: facing can change during the animation, and the hero returns to idle
      // when it ends.
      case 23:
        if (lastDirection != attributes[15])
        {
          setFacing((short) lastDirection);
          setAnimation((short) 3, (short) side);
        }
        if(isAnimationDone())
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        return true;
      case 24:
        if(isAnimationDone())
        {
          super.setState((short) 0);
          setAnimation((short) 0, (short) attributes[15]);
        }
        return true;
    }
    return false;
  }

  @Override
  public final void setPosition(short x, short y)
  {
    attributes[8] = x;
    attributes[9] = y;
    // The anchor x follows the new x; anchor[2] keeps its value.
    anchor[0] = attributes[8];
    // PlayerBehavior.current is kept 5 below the hero in y, and the anchor is reset to
    // this spot.
    anchor[1] = (short)(attributes[9] + 5);
    PlayerBehavior.current.setPosition(x, (short)(y + 5));
  }

  /**
   * Records a snapshot into the shared anchor once every seven calls. After a snapshot the counter
   * is set to -6 and then incremented to -5, so six more calls bring it back to 1 and the seventh
   * records again. init calls this once, leaving the counter at 1, so the first movement records
   * at once. anchor[0] is set 48 ahead of or behind x only for directions 0 and 1; for any other
   * direction it keeps its earlier value.
   */
  private void advanceTick()
  {
    if(tickCounter > 0)
    {
      anchor[2] = direction;
      if(direction == 0)
      {
        anchor[0] = (short)(attributes[8] + 48);
      }
      else if(direction == 1)
      {
        anchor[0] = (short)(attributes[8] - 48);
      }
      anchor[1] = attributes[9];
      tickCounter = -6;
    }
    tickCounter++;
  }

  /**
   * Slot 0 is mainItem, and slots 1 to 4 map to equipped[slot - 1]. For an empty slot or any other
   * value, this returns false and currentItem and the animation stay as they were. Otherwise the
   * animation id is the item's value 5.
   */
  private boolean selectItem(byte slot)
  {
    Item item = null;
    switch (slot)
    {
      case 0:
        item = mainItem;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        item = equipped[slot - 1];
        break;
    }
    if (item != null)
    {
      currentItem = item;
      setAnimation(item.getValue(5, 0), attributes[15]);
      return true;
    }
    return false;
  }

  /**
   * Adds stats[5] to a random value from randomRange around the item's value 0 ± 5. For example,
   * stats[5] 10 and item value 20 give 10 plus randomRange(15, 25). When rollChance(stats[7],
   * 1000) succeeds, critical is set and the damage is doubled with a left shift, so 30 becomes 60.
   * This needs currentItem to have been set by selectItem.
   */
  @Override
  protected final int computeDamage()
  {
    int damage = stats[5] + MathUtil.randomRange(currentItem.getValue(0, 0) - 5, currentItem.getValue(0, 0) + 5);
    if(MathUtil.rollChance(stats[7], 1000))
    {
      critical = true;
      return damage << 1;
    }
    return damage;
  }

  /**
   * Keeps only the low 8 bits, so 300 becomes 44.
   */
  public final byte toByte(short value)
  {
    return (byte) value;
  }

  /**
   * Also closes any open combo window, so no leftover state carries across a reset.
   */
  @Override
  public final void reset(short spawnX)
  {
    super.reset(spawnX);
    comboOpen = false;
    waiting = false;
  }

  public final short normalize(short value)
  {
    return value;
  }

  @Override
  public final void init()
  {
    // stats and bonus are replaced with new zeroed arrays of 18, so any earlier values are dropped
    // before the branch below fills them.
    stats = new int[18];
    bonus = new short[18];
    equipmentIds = new int[4];
    for(int i = 0; i < 4; i++)
    {
      equipmentIds[i] = -1;
    }
    // An attributes[17] of 1 takes stats from Dungeon, any other non-zero value takes the fixed values
    // below, and 0 sets only the three stats after this block.
    if(attributes[17] == 1)
    {
      Dungeon.initHero(this);
    }
    else if(attributes[17] != 0)
    {
      stats[1] = 100;
      stats[2] = 100;
      stats[3] = 100;
      stats[4] = 100;
      stats[5] = 10;
      stats[6] = 15;
      stats[8] = 10;
      stats[7] = 10;
      stats[10] = 0;
      stats[11] = 100;
    }
    // stats[12] is the value addGold adds to. stats[16] gains 10 per hit taken, is capped by
    // stats[17], and pays for the equipped[2] action.
    stats[12] = 200;
    stats[16] = 100;
    stats[17] = 100;
    setFacing(attributes[15]);
    direction = (short) attributes[15];
    advanceTick();
  }

  /**
   * Resets actionType to 0 and the requested facing to the current one on every call, so a frame
   * without input asks for nothing. When attributes[3] is 0, the else-if chain gives double taps
   * priority over presses, presses over holds, and holds over the buttons, and only the first
   * match counts.
   */
  public final void chooseAction()
  {
    actionType = 0;
    lastDirection = (byte) attributes[15];
    switch(attributes[3])
    {
      case 0:
        if(Input.isDoubleTapped(4))
        {
          lastDirection = side = 0;
          actionType = 2;
        }
        else if(Input.isDoubleTapped(8))
        {
          lastDirection = side = 1;
          actionType = 2;
        }
        else if(Input.isPressed(4))
        {
          lastDirection = side = 0;
        }
        else if(Input.isPressed(8))
        {
          lastDirection = side = 1;
        }
        else if(Input.isHeld(4))
        {
          lastDirection = side = 0;
          actionType = 1;
        }
        else if(Input.isHeld(8))
        {
          lastDirection = side = 1;
          actionType = 1;
        }
        else if(Input.isHeld(1))
        {
          lastDirection = 2;
          actionType = 1;
        }
        else if(Input.isHeld(2))
        {
          lastDirection = 3;
          actionType = 1;
        }
        else if(Input.isPressed(16512))
        {
          lastDirection = side;
          actionType = 3;
        }
        else if(Input.isPressed(2048))
        {
          // Costs half of stats[3] from stats[4]; for example, stats[3] 100 needs 50. The cost is
          // taken only if PlayerBehavior.current has flag 0x100. Low mana is flagged only when
          // stats[4] falls short, and input is cleared in both cases.
          if(stats[4] >= (stats[3] / 2))
          {
            if(PlayerBehavior.current.hasFlag(0x100))
            {
              stats[4] -= (stats[3] / 2);
              actionType = 9;
            }
          }
          else
          {
            Game.lowMana = true;
          }
          Input.clear();
        }
        else if(Input.isPressed(256))
        {
          // Unlike the 512 and 0x400 buttons, this one leaves lastDirection at the current facing.
          // An empty equipped[0] does nothing.
          if(equipped[0] != null)
          {
            if(stats[4] >= equipped[0].getValue(3, 0))
            {
              stats[4] -= equipped[0].getValue(3, 0);
              actionType = 4;
            }
            else
            {
              Game.lowMana = true;
            }
          }
        }
        else if(Input.isPressed(512))
        {
          lastDirection = side;
          if(equipped[1] != null)
          {
            if(stats[4] >= equipped[1].getValue(3, 0))
            {
              stats[4] -= equipped[1].getValue(3, 0);
              actionType = 5;
            }
            else
            {
              Game.lowMana = true;
            }
          }
        }
        else if(Input.isPressed(0x400))
        {
          lastDirection = side;
          if(equipped[2] != null)
          {
            // Paid from stats[16] rather than stats[4], and it also needs PlayerBehavior.current's
            // flag 0x10, which is then exchanged for 0x100. Low rage is flagged when either
            // condition fails.
            if(stats[16] >= equipped[2].getValue(3, 0) && PlayerBehavior.current.hasFlag(0x10))
            {
              if(PlayerBehavior.current.hasFlag(0x10))
              {
                PlayerBehavior.current.clearFlag(0x10);
                PlayerBehavior.current.setFlag(0x100);
              }
              stats[16] -= equipped[2].getValue(3, 0);
              actionType = 6;
            }
            else
            {
              Game.lowRage = true;
            }
          }
        }
        else if(Input.isPressed(0x200))
        {
          
        }
        break;
      // In state 3 each held check runs, so later ones win. Holding 4 and 2 together gives
      // lastDirection 3, while side stays 0.
      case 3:
        if(Input.isHeld(4))
        {
          lastDirection = side = 0;
          actionType = 1;
        }
        if(Input.isHeld(8))
        {
          lastDirection = side = 1;
          actionType = 1;
        }
        if(Input.isHeld(1))
        {
          lastDirection = 2;
          actionType = 1;
        }
        if(Input.isHeld(2))
        {
          lastDirection = 3;
          actionType = 1;
        }
        break;
    }
    // The 0x400 press is checked again after the switch. With attributes[3] 0 it uses hotkeyStar;
    // otherwise it uses hotkeyHash. The hotkey is dropped once its count reaches 0 or below. With
    // attributes[3] 0, the same press can also reach the equipped[2] branch above.
    if(Input.isPressed(0x400) && attributes[3] == 0)
    {
      if(Dungeon.hotkeyStar != null)
      {
        applyEquipment(Dungeon.hotkeyStar);
        Dungeon.updateItem(Dungeon.hotkeyStar.id, 1);
        if(Dungeon.hotkeyStar.count <= 0)
        {
          Dungeon.hotkeyStar = null;
        }
      }
    }
    else if(Input.isPressed(0x400) && Dungeon.hotkeyHash != null)
    {
      applyEquipment(Dungeon.hotkeyHash);
      Dungeon.updateItem(Dungeon.hotkeyHash.id, 1);
      if(Dungeon.hotkeyHash.count <= 0)
      {
        Dungeon.hotkeyHash = null;
      }
    }
  }

  /**
   * Only facings 0 and 1 change side, so turning up or down keeps the sprite's horizontal
   * mirroring.
   */
  @Override
  public final void setFacing(short facing)
  {
    if(facing == 0 || facing == 1)
    {
      side = (byte) facing;
    }
    attributes[15] = facing;
  }
  
  /**
   * The effect sprite is dropped once its draw call returns true. Overlays are drawn last, on top.
   */
  @Override
  public final void render(Graphics g, int camX, int camY)
  {
    Entity2.map = getMap();
    Entity2.map.drawAnimation(g, attributes[7], frameState[0], camX, camY, side == 0);
    if(Entity2.debug)
    {
      drawBounds();
    }
    if(effect != null)
    {
      if(effect.draw(g, camX, camY, attributes[4], attributes[15] == 0))
      {
        effect = null;
      }
    }
    drawOverlays(g);
  }

  /**
   * Items whose value 8 is 1 carry effect pairs of stat index and amount. A negative amount adds
   * that percentage of the current total. For example, with the pair (5, -20), bonus[5] 10 and
   * stats[5] 40, the code adds 20 * 50 / 100 = 10, so bonus[5] becomes 20. Other items are put
   * into slots at their value 6, and equipped is refreshed from slots 0 to 2. skillFlags is
   * indexed by type id minus 2.
   */
  public final void applyItem(Item item)
  {
    short type = item.getValue(8, 0);
    short[] attribute = item.getEffects();
    if(type == 1)
    {
      // effects are stored as (stat index, amount) pairs
      int j = attribute.length / 2;
      for(int i = 0; i < j; i++)
      {
        if(attribute[i * 2 + 1] < 0)
        {
          bonus[attribute[i * 2]] += (-attribute[i * 2 + 1]) * (bonus[attribute[i * 2]] + stats[attribute[i * 2]]) / 100;
        }
        else
        {
          bonus[attribute[i * 2]] += attribute[i * 2 + 1];
        }
        MenuScreen.skillFlags[item.getTypeId() - 2] = 1;
      }
      recalcStats();      
      return;
    }
    short slot = item.getValue(6, 0);
    slots[slot] = item;
    for(int i = 0; i < 3; i++)
    {
      equipped[i] = slots[i];
      MenuScreen.skillFlags[item.getTypeId() - 2] = 1;
    }
  }

  /**
   * Rebuilds the derived stats from the table at level stats[9] plus bonus, so it must run after
   * any bonus change. stats[1] also gets a flat 500. stats[2] is clamped to stats[1] and stats[4]
   * to stats[3], so lowering a maximum also lowers the current value.
   */
  public final void recalcStats()
  {
    short stat = Dungeon.getStat(0, stats[9], 2);
    stats[1] = stat + bonus[1] + 500;
    if(stats[2] > stats[1])
    {
      stats[2] = stats[1];
    }
    stat = Dungeon.getStat(0, stats[9], 3);
    stats[3] = stat + bonus[3];
    if(stats[4] > stats[3])
    {
      stats[4] = stats[3];
    }
    stats[5] = Dungeon.getStat(0, stats[9], 0) + bonus[5];
    stats[6] = Dungeon.getStat(0, stats[9], 1) + bonus[6];
    stats[8] = Dungeon.getStat(0, stats[9], 4) + bonus[8];
    stats[7] = Dungeon.getStat(0, stats[9], 5) + bonus[7];
    stats[13] = bonus[13];
    stats[14] = bonus[14];
  }

  /**
   * n 0 carries gameplay events from the animation and n 1 carries screen effects; any other code
   * is ignored.
   */
  @Override
  protected final void onEvent(byte n, byte c)
  {
    if(n == 0)
    {
      switch (c)
      {
        case 1:
          // The array is allocated once and then cleared on each later strike.
          if (hitEnemies == null)
          {
            hitEnemies = new Actor[10];
          }
          else
          {
            for (int i = 0; i < hitEnemies.length; i++)
            {
              hitEnemies[i] = null;
            }
          }
          int num = 0;
          for (int i = 0; i < Game.entities.length; i++)
          {
            Entity2 entity = Game.entities[i];
            // Only other Actors with flag 8 are candidates; the hero and PlayerBehavior are
            // skipped. An enemy's canHit(this) decides whether the hero's attack lands. Past ten
            // hits, enemies are still struck but not recorded.
            if(entity != null && entity.hasFlag(0x8) && entity instanceof Actor && !(entity instanceof Hero) && !(entity instanceof PlayerBehavior))
            {
              Actor enemy = ((Actor)entity);
              if(enemy.canHit(this))
              {
                if (num < hitEnemies.length)
                {
                  hitEnemies[num++] = enemy;
                }
                enemy.receiveHit(this);
                hitCount++;
                lastHitTime = System.currentTimeMillis();
              }
            }
          }
          break;
        case 2:
          break;
        case 3:
          break;
        case 4:
          break;
        case 5:
          effect = new Sprite(Game.effectImages, (short) getEffectId((byte) 2), 1);
          break;
        case 6:
          // Relies on event 1 having run first, since hitEnemies is only allocated there. Enemies
          // that have lost flag 8 since then get no effect.
          for(int i = 0; i < hitEnemies.length; i++)
          {
            Actor enemy;
            if((enemy = hitEnemies[i]) != null && enemy.hasFlag(8))
            {
              enemy.effect = new Sprite(Game.effectImages, (short) getEffectId((byte) 2), 1);
            }
          }
          break;
        case 7:
          Sprite.spawn(Game.effectImages, (short) getEffectId((byte) 2), (short) 120, (short) 1);
          break;
        // Opens a new combo window and forgets any press from the one before.
        case 8:
          comboOpen = true;
          comboPressed = false;
          waiting = false;
          break;
        case 9:
          // Without a press during the window the sequence plays out from its last frame; with
          // one, it keeps playing from where it is.
          comboOpen = false;
          if(!comboPressed)
          {
            frameState[0] = (short) (getMap().frameCounts[attributes[7]] - 1);
            frameState[1] = 0;
          }
          break;
        case 10:
          waiting = true;
          break;
      }
    }
    else if(n == 1)
    {
      // Codes 1 and 2 start a shake of strength 8 or 16; code 7 starts a flash and code 8 calls
      // startFlash with zeros.
      switch (c)
      {
        case 1:
          Game.startShake(8, 100, 0);
          break;
        case 2:
          Game.startShake(16, 100, 0);
          break;
        case 7:
          Game.startFlash(4, 1000);
          break;
        case 8:
         Game.startFlash(0, 0);
          break;
      }
    }
  }

  /**
   * Decides whether an attacking enemy strikes the hero. First a dodge roll on stats[8] per 1000
   * shows a popup and refuses the hit. Then zero-size bounds, where both corners are equal, can
   * never be hit. Otherwise the result is whether the enemy's attack bounds overlap the hero's
   * bounds.
   */
  @Override
  public final boolean canHit(Entity2 enemy)
  {
    if(enemy == null)
    {
      return false;
    }
    if(MathUtil.rollChance(stats[8], 1000))
    {
      popupText = "\u95ea\u907f";
      showPopup(0, popupText);
      return false;
    }
    short[] hitbox = getBounds();
    if(hitbox[0] == hitbox[2] && hitbox[1] == hitbox[3])
    {
      return false;
    }
    return MathUtil.intersects(enemy.getAttackBounds(), hitbox);
  }
  
  @Override
  public final void receiveHit(Actor enemy)
  {
    // Armour stats[6] is subtracted, but at least 1 damage always lands; for example, 12 - 15
    // gives 1.
    int damage = enemy.computeDamage();
    damage -= stats[6];
    if(damage <= 0)
    {
      damage = 1;
    }
    stats[16] += 10;
    if(stats[16] > stats[17])
    {
      stats[16] = stats[17];
    }
    changeHp(-damage);
    showPopup(-damage, null);
    // At 0 health or below, the hero enters state 12 with animation 7 and flag 0x80, and the combo
    // window is closed. Otherwise hit types 1 and 2 cause state 13 with animation 5 or 6. Any
    // other hit type deals damage without changing the state.
    if(stats[2] <= 0)
    {
      comboOpen = false;
      waiting = false;
      setFlag(0x80);
      super.setState((short) 12);
      setAnimation((short) 7, (short) attributes[15]);
    }
    else
    {
      switch ((short) enemy.getHitType())
      {
        case 1:
          comboOpen = false;
          waiting = false;
          super.setState((short) 13);
          setAnimation((short) 5, (short) attributes[15]);
          break;
        case 2:
          comboOpen = false;
          waiting = false;
          super.setState((short) 13);
          setAnimation((short) 6, (short) attributes[15]);
          break;
      }
    }
  }
  
  public final void addGold(int amount)
  {
    stats[12] += amount;
  }

  /**
   * Adds stats[14] percent as a bonus; for example, 50 with stats[14] 20 adds 60. The loop then
   * spends the per-level cost from the table at column 6, starting at level stats[9], and stops at
   * 40. A negative stats[0], or a current level of 40 or more, sets experience to the level-39
   * cost instead. levelUp runs only for a new level above the current one and below 40.
   */
  public final void addExperience(int amount)
  {
    stats[10] += (amount * stats[14] / 100) + amount;
    int level = -1;
    if(stats[0] < 0)
    {
      level = -1;
    }
    else
    {
      int curLevel = stats[9];
      int j;
      if((j = curLevel) < 40)
      {
        while(stats[10] >= Dungeon.getStat(stats[0], j, 6))
        {
          stats[10] -= Dungeon.getStat(stats[0], j, 6);
          if(++j >= 40)
          {
            break;
          }
        }
        level = j;
      }
    }
    if(level == -1)
    {
      stats[10] = Dungeon.getStat(stats[0], 39, 6);
    }
    if(level > stats[9] && level < 40)
    {
      Dungeon.levelUp(this, level);
      Sprite.spawn(Game.effectImages, (short) 8, (short) 120, (short) 99);
    }
  }

  /**
   * Type 3 restores health and mana. A positive value is a flat amount; a value of zero or below
   * is a percentage of the maximum, e.g. -25 with stats[1] 600 restores 150. Type 1 is worn
   * equipment. Any other type does nothing and returns false.
   */
  public final boolean applyEquipment(Equipment equipment)
  {
    short[][] values = equipment.getStats();
    byte type;
    if ((type = equipment.getType()) == 3)
    {
      if(values[2][0] > 0)
      {
        changeHp((int)values[2][0]);
      }
      else
      {
        changeHp(Math.abs(stats[1] * values[2][0] / 100));
      }
      if(values[3][0] > 0)
      {
        changeMp((int)values[3][0]);
      }
      else
      {
        changeMp(Math.abs(stats[3] * values[3][0] / 100));
      }
      return true;
    }
    else if(type == 1)
    {
      byte slot = (byte) (equipment.getType() == 1 ? equipment.getValue(10, 1) : -1);
      // equipmentIds holds the id worn in each of four slots, -1 when empty. An occupied slot is
      // unequipped first so its bonuses are removed before the new ones are added.
      if(equipmentIds[slot] == -1)
      {
        equipmentIds[slot] = equipment.id;
      }
      else
      {
        unequip(equipmentIds[slot]);
        equipmentIds[slot] = equipment.id;
      }
      short[][] attributes = equipment.getStats();
      // Each stat row maps to a bonus: row 0 to bonus[5] and row 1 to bonus[6], each only if
      // positive. Rows 4, 5, 6 and 7 map to bonus[1], bonus[3], bonus[8] and bonus[7]. Rows 2 and
      // 3 are ignored. unequip subtracts with the same mapping, so the two must be changed
      // together.
      for(int i = 0; i < 8; i++)
      {
        switch(i)
        {
          default:
            break;
          case 0:
            if(attributes[i][0] > 0)
            {
              bonus[5] += attributes[i][0];
            }
            break;
          case 1:
            if(attributes[i][0] > 0)
            {
              bonus[6] += attributes[i][0];
            }
            break;
          case 4:
            bonus[1] += attributes[i][0];
            break;
          case 5:
            bonus[3] += attributes[i][0];
            break;
          case 6:
            bonus[8] += attributes[i][0];
            break;
          case 7:
            bonus[7] += attributes[i][0];
            break;
          case 8:
            bonus[14] += attributes[i][0];
            break;
        }
      }
      recalcStats();      
      return true;
    }
    return false;
  }

  /**
   * Clears every slot that holds the id, then subtracts the bonuses exactly as applyEquipment
   * added them, and recalculates the stats.
   */
  public final boolean unequip(int id)
  {
    Equipment equipment = Equipment.byId(id);
    for(int i = 0; i < 4; i++)
    {
      if(equipmentIds[i] == id)
      {
        equipmentIds[i] = -1;
      }
    }
    short[][] attributes = equipment.getStats();
    for(int i = 0; i < 8; i++)
    {
      switch(i)
      {
        default:
          break;
        case 0:
          if(attributes[i][0] > 0)
          {
            bonus[5] -= attributes[i][0];
          }
          break;
        case 1:
          if(attributes[i][0] > 0)
          {
            bonus[6] -= attributes[i][0];
          }
          break;
        case 4:
          bonus[1] -= attributes[i][0];
          break;
        case 5:
          bonus[3] -= attributes[i][0];
          break;
        case 6:
          bonus[8] -= attributes[i][0];
          break;
        case 7:
          bonus[7] -= attributes[i][0];
          break;
        case 8:
          bonus[14] -= attributes[i][0];
          break;
      }
    }
    recalcStats();      
    return false;
  }
  
  /**
   * The layout is: the Actor data, then a flag, the length and the type ids of equipped, then the
   * length and ids of slots, skillFlags, equipmentIds, bonus, the main and aux type ids, flags and
   * anchor. -1 marks an empty entry. load reads them in this exact order.
   */
  @Override
  public final void save(DataOutputStream out) throws IOException
  {
    super.save(out);
    if(equipped == null)
    {
      out.writeBoolean(false);
    }
    else
    {
      out.writeBoolean(true);
      out.writeShort(equipped.length);
      for(int i = 0; i < equipped.length; i++)
      {
        if(equipped[i] != null)
        {
          out.writeShort((short) equipped[i].getTypeId());
        }
        else
        {
          out.writeShort(-1);
        }
      }
    }
    out.writeShort(slots.length);
    for(int i = 0; i < slots.length; i++)
    {
      if(slots[i] != null)
      {
        out.writeShort((short) slots[i].getTypeId());
      }
      else
      {
        out.writeShort(-1);
      }
    }
    MathUtil.writeBytes(MenuScreen.skillFlags, out);
    MathUtil.writeInts(equipmentIds, out);
    MathUtil.writeShorts(bonus, out);
    if(mainItem == null)
    {
      out.writeShort(-1);
    }
    else
    {
      out.writeShort((short) (mainItem.getTypeId()));
    }
    if(auxItem == null)
    {
      out.writeShort(-1);
    }
    else
    {
      out.writeShort((short) (auxItem.getTypeId()));
    }
    out.writeByte(flags);
    MathUtil.writeShorts(anchor, out);
  }
  
  @Override
  public final void load(DataInputStream in) throws IOException
  {
    super.load(in);
    // If the flag is false, equipped keeps the contents it already had.
    if(in.readBoolean())
    {
      short size = in.readShort();
      equipped = new Item[size];
      for(int i = 0; i < size; i++)
      {
        short index;
        if((index = in.readShort()) >= 0)
        {
          Item item = new Item(index);
          equipped[i] = item;
        }
        else
        {
          equipped[i] = null;
        }
      }
    }
    // slots keeps its fixed array of six, so the saved length is read into that array rather than
    // resizing it.
    short size1 = in.readShort();
    for(int i = 0; i < size1; i++)
    {
      short index;
      if((index = in.readShort()) >= 0)
      {
        Item item = new Item(index);
        slots[i] = item;
      }
      else
      {
        slots[i] = null;
      }
    }
    MenuScreen.skillFlags = MathUtil.readBytes(in);
    equipmentIds = MathUtil.readInts(in);
    bonus = MathUtil.readShorts(in);
    // size1 is reused here to hold the main and aux item type ids.
    if((size1 = in.readShort()) == -1)
    {
      mainItem = null;
    }
    else
    {
      mainItem = new Item(size1);
    }
    if((size1 = in.readShort()) == -1)
    {
      auxItem = null;
    }
    else
    {
      auxItem = new Item(size1);
    }
    flags = in.readByte();
    // Replaces the static anchor shared by all Hero instances.
    anchor = MathUtil.readShorts(in);
  }
}
