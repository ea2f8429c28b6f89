/**
 * A skill: id 0 the hero's attack, 1 the pet's attack, 2 to 11 the ten skills. Values by row:
 * 0 damage, 3 MP or rage cost, 5 animation, 6 slot, 8 type (1 passive).
 */
public final class Item extends Entity
{
  /** Skill numbers (index + 1) by tier and column. */
  public static final byte[][] skillTree = {{1, 2}, {3, 4}, {5, 6, 7}, {8, 9}, {10}};

  /** Per id: damage, cost, animation, slot, type. */
  private static final short[][] VALUES = {{10, 0, 4, 0, 0}, {8, 0, 10, 0, 0}, {30, 20, 10, 0, 0},
      {0, 0, 0, 0, 1}, {50, 35, 11, 1, 0}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1},
      {120, 100, 12, 2, 0}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}, {0, 0, 0, 0, 1}};

  /** Passive effects per id as (stat, amount) pairs; a negative amount is a percent. */
  private static final short[][] EFFECTS = {{}, {}, {}, {5, 8}, {}, {6, 6}, {1, -10}, {8, 30},
      {}, {7, 40}, {3, -15}, {14, 20}};

  private static final String[] NAMES = {"攻击", "宠物攻击", "烈焰斩", "力量", "旋风斩", "铁壁", "体魄",
      "身法", "合体技", "会心", "冥想", "悟性"};

  private static final String[] DESCRIPTIONS = {"普通攻击。", "宠物的攻击。", "数字1键：挥出火焰伤害前方敌人，消耗魔法。",
      "被动：攻击+8。", "数字3键：旋转攻击四周敌人，消耗魔法。", "被动：防御+6。", "被动：生命上限+10%。",
      "被动：闪避+30。", "*键：怒气满时与宠物发动合体技，宠物随后离开。", "被动：暴击+40。", "被动：魔法上限+15%。",
      "被动：经验+20%。"};

  public Item(int id)
  {
    this.id = id;
  }

  public short getValue(int row, int col)
  {
    switch(row)
    {
      case 0:
        return VALUES[id][0];
      case 3:
        return VALUES[id][1];
      case 5:
        return VALUES[id][2];
      case 6:
        return VALUES[id][3];
      case 8:
        return VALUES[id][4];
    }
    return 0;
  }

  public short[] getEffects()
  {
    return EFFECTS[id];
  }

  public static String getName(int id)
  {
    return NAMES[id];
  }

  public static String getDescription(int id)
  {
    return DESCRIPTIONS[id];
  }
}
