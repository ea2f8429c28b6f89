/** A quest: its name and description. */
public final class Quest
{
  /**
   * The constructor is private, so these three entries are the only Quest objects that can exist.
   */
  public static final Quest[] all = {new Quest("初出茅庐", "击败草原上的怪物，熟悉战斗。"),
      new Quest("深入山林", "从世界地图前往山林，击败那里更强的怪物。"),
      new Quest("整装待发", "在商店购买装备与药品，并在保存点保存进度。")};

  public final String name;

  public final String description;

  private Quest(String name, String description)
  {
    this.name = name;
    this.description = description;
  }
}
