import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The game's tables and the bag. */
public final class Dungeon
{
  /**
   * The level tables, one a row of columns 0 attack, 1 defence, 2 HP, 3 MP, 4 dodge, 5 critical,
   * 6 experience to the next level; each column a value at level 0 and its rise per level.
   */
  private static final short[][][] TABLES = {{{10, 3}, {5, 2}, {100, 30}, {60, 10}, {20, 2}, {30, 2}, {60, 40}}};

  /** The goods of each shop. */
  private static final byte[][] SHOPS = {{0, 1, 2, 3, 4, 5, 6, 7, 8}};

  public static Equipment hotkeyStar;

  public static Equipment hotkeyHash;

  private static final Vector bag = new Vector();

  public static short getStat(int table, int level, int column)
  {
    short[] growth = TABLES[table][column];
    return (short) (growth[0] + growth[1] * level);
  }

  public static void initHero(Hero hero)
  {
    hero.mainItem = new Item(0);
    levelUp(hero, 1);
  }

  public static void initStats(PlayerBehavior pet)
  {
    pet.item = new Item(1);
    levelUp(pet, 1);
  }

  /** Sets the level, its figures and the experience it needs, and fills HP and MP. */
  public static void levelUp(Actor actor, int level)
  {
    int[] stats = actor.stats;
    stats[9] = level;
    stats[11] = getStat(stats[0], level, 6);
    if(actor instanceof PlayerBehavior)
    {
      stats[11] = stats[11] * 7 / 10;
    }
    actor.recalcStats();
    stats[2] = stats[1];
    stats[4] = stats[3];
  }

  /** Empties the bag and the hot keys for a new game. */
  static void clear()
  {
    bag.removeAllElements();
    hotkeyStar = hotkeyHash = null;
  }

  private static Equipment find(int id)
  {
    for(int i = 0; i < bag.size(); i++)
    {
      Equipment goods = (Equipment) bag.elementAt(i);
      if(goods.id == id)
      {
        return goods;
      }
    }
    return null;
  }

  /** Puts goods in the bag, on the stack of the same id when there is one. */
  public static void addItem(Equipment goods)
  {
    Equipment stack = find(goods.id);
    if(stack == null)
    {
      bag.addElement(goods);
    }
    else
    {
      stack.count += goods.count;
    }
  }

  public static Equipment[] getItems()
  {
    Equipment[] items = new Equipment[bag.size()];
    bag.copyInto(items);
    return items;
  }

  /**
   * n 1 takes one of the stack and an empty stack leaves the bag; -1 takes the whole stack, count
   * and all (its hot keys go with it).
   */
  public static void updateItem(int id, int n)
  {
    Equipment stack = find(id);
    if(stack == null)
    {
      return;
    }
    if(n == -1)
    {
      hotkeyStar = hotkeyStar == stack ? null : hotkeyStar;
      hotkeyHash = hotkeyHash == stack ? null : hotkeyHash;
    }
    else
    {
      stack.count -= n;
    }
    if(n == -1 || stack.count <= 0)
    {
      bag.removeElement(stack);
    }
  }

  public static Equipment[] getShopItems(int shop)
  {
    Equipment[] items = new Equipment[SHOPS[shop].length];
    for(int i = 0; i < items.length; i++)
    {
      items[i] = Equipment.byId(SHOPS[shop][i]);
    }
    return items;
  }

  /** Writes the bag with its counts, then the hot keys' ids (-1 for none). */
  static void save(DataOutputStream out) throws IOException
  {
    out.writeShort(bag.size());
    for(int i = 0; i < bag.size(); i++)
    {
      Equipment goods = (Equipment) bag.elementAt(i);
      out.writeShort(goods.id);
      out.writeShort(goods.count);
    }
    out.writeShort(hotkeyStar == null ? -1 : hotkeyStar.id);
    out.writeShort(hotkeyHash == null ? -1 : hotkeyHash.id);
  }

  static void load(DataInputStream in) throws IOException
  {
    clear();
    for(int n = in.readShort(); n > 0; n--)
    {
      Equipment goods = Equipment.byId(in.readShort());
      goods.count = in.readShort();
      addItem(goods);
    }
    hotkeyStar = find(in.readShort());
    hotkeyHash = find(in.readShort());
  }
}
