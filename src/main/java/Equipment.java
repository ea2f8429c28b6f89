/**
 * Goods. Values by row (column 0): 0 attack, 1 defence, 2 HP and 3 MP a potion restores
 * (positive flat, else percent), 4 max HP, 5 max MP, 6 dodge, 7 critical, 10 type (0 not usable,
 * 1 equipment, 3 potion) with the slot in column 1, 13 price.
 */
public final class Equipment extends Entity
{
  /** Per id: type, slot, price, then rows 0 to 7. */
  private static final short[][] GOODS = {{3, 0, 30, 0, 0, 150, 0, 0, 0, 0, 0},
      {3, 0, 80, 0, 0, -50, 0, 0, 0, 0, 0}, {3, 0, 30, 0, 0, 0, 60, 0, 0, 0, 0},
      {3, 0, 80, 0, 0, 0, -50, 0, 0, 0, 0}, {1, 0, 200, 12, 0, 0, 0, 0, 0, 0, 20},
      {1, 1, 180, 0, 10, 0, 0, 60, 0, 0, 0}, {1, 2, 120, 0, 4, 0, 0, 0, 30, 0, 0},
      {1, 3, 150, 0, 0, 0, 0, 0, 0, 40, 0}, {0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0}};

  private static final String[] NAMES = {"小还丹", "大还丹", "清心散", "凝神丹", "青锋剑", "皮甲", "布冠",
      "轻靴", "兽骨"};

  private static final String[] DESCRIPTIONS = {"恢复150点生命。", "恢复50%生命。", "恢复60点魔法。",
      "恢复50%魔法。", "武器，攻击+12，暴击+20。", "衣服，防御+10，生命上限+60。", "头饰，防御+4，魔法上限+30。",
      "鞋子，闪避+40。", "怪物的骨头，可以卖钱。"};

  public final String name;

  public final String description;

  private final short[][] values = new short[14][2];

  private Equipment(int id)
  {
    this.id = id;
    name = NAMES[id];
    description = DESCRIPTIONS[id];
    short[] goods = GOODS[id];
    values[10][0] = goods[0];
    values[10][1] = goods[1];
    values[13][0] = goods[2];
    for(int row = 0; row < 8; row++)
    {
      values[row][0] = goods[row + 3];
    }
  }

  /** A new copy of the goods with that id. */
  public static Equipment byId(int id)
  {
    return new Equipment(id);
  }

  public byte getType()
  {
    return (byte) values[10][0];
  }

  public short[][] getStats()
  {
    return values;
  }

  public short getValue(int row, int col)
  {
    return values[row][col];
  }

  /** The price line shown under the description. */
  public String getInfo()
  {
    return "价格：" + values[13][0];
  }
}
