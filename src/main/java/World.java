/** The current level: its entities, bounds, camera and the hero's spawn point. */
public final class World
{
  /** The world map's level. */
  static final int MAP = 2;

  /**
   * Per level: kind (0 fight, 1 world map), width, spawn x, spawn y, the quest it makes active
   * when first entered (-1 none), then its monsters as (kind, x, y).
   */
  static final short[][] LEVELS = {{0, 480, 40, 260, -1, 0, 220, 240, 0, 320, 280, 0, 430, 250},
      {0, 640, 40, 260, 1, 0, 220, 250, 1, 340, 280, 0, 450, 240, 1, 580, 270},
      {1, 240, 0, 0, 2}};

  /** World map places: x, y, what it is (0 fight level, 1 shop, 2 save point) and which. */
  static final short[][] PLACES = {{60, 120, 0, 0}, {180, 120, 0, 1}, {60, 240, 1, 0}, {180, 240, 2, 0}};

  public final int level;

  public boolean shopOpen;

  public Entity2[] entities = new Entity2[0];

  public final boolean hasHero;

  public final int minX, maxX, minY, maxY;

  public final short spawnX, spawnY;

  public int cameraX;

  World(int level)
  {
    this.level = level;
    short[] row = LEVELS[level];
    hasHero = row[0] == 0;
    minX = hasHero ? 12 : 0;
    maxX = row[1] - minX;
    minY = hasHero ? 210 : 0;
    maxY = hasHero ? 300 : 320;
    spawnX = row[2];
    spawnY = row[3];
    ItemSelector.clearRegistry();
  }

  /** Builds the level in steps 1 to 3 of the loading screen. */
  void build(int step)
  {
    short[] row = LEVELS[level];
    switch(step)
    {
      case 1:
        if(hasHero)
        {
          int monsters = (row.length - 5) / 3;
          entities = new Entity2[monsters + 2];
          entities[0] = Hero.instance;
          entities[1] = PlayerBehavior.current;
          for(int i = 0; i < monsters; i++)
          {
            Monster monster = new Monster();
            monster.attributes[18] = row[5 + i * 3];
            monster.attributes[5] = (short) (2 + monster.attributes[18]);
            monster.setPosition(row[6 + i * 3], row[7 + i * 3]);
            monster.init();
            entities[i + 2] = monster;
          }
        }
        else
        {
          entities = new Entity2[PLACES.length + 1];
          for(int i = 0; i < PLACES.length; i++)
          {
            Entity2 place = new Entity2();
            place.attributes[1] = (short) i;
            place.attributes[5] = 4;
            place.attributes[15] = 1;
            place.setFlag(16);
            place.setPosition(PLACES[i][0], PLACES[i][1]);
            ItemSelector.register(place);
            entities[i] = place;
          }
        }
        break;
      case 2:
        if(hasHero)
        {
          Hero hero = Hero.instance;
          hero.setState((short) 0);
          hero.setAnimation((short) 0, hero.attributes[15]);
          hero.setPosition(spawnX, spawnY);
        }
        else
        {
          ItemSelector selector = new ItemSelector();
          selector.attributes[5] = 5;
          selector.attributes[15] = 1;
          selector.init();
          selector.select(ItemSelector.get(0));
          entities[PLACES.length] = selector;
        }
        break;
      case 3:
        if(row[4] >= 0)
        {
          Game.activateQuest(row[4]);
        }
        break;
    }
  }

  /** Keeps the hero in the middle of the screen, inside the level. */
  void updateCamera()
  {
    if(hasHero)
    {
      cameraX = Math.max(0, Math.min(LEVELS[level][1] - 240, Hero.instance.attributes[8] - 120));
    }
  }
}
