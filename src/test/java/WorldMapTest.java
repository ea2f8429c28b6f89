/*
 * Exercises the world map, reached by walking off the far end of the first level, and its places:
 * a fighting place, the shop and the save point. It also covers the Continue and New Game paths
 * that depend on a save. Game.entities holds one entity per entry of World.PLACES, followed by an
 * ItemSelector cursor. choosePlace steers that cursor by comparing the coordinates in
 * attributes[8] and [9]. Level changes take several frames, so waitForPlay steps frames until
 * Game.state is 4 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest extends GameTestSupport
{
  static void waitForPlay()
  {
    // Gives up after 40 frames, so a stuck transition fails an assertion instead of hanging.
    for(int i = 0; i < 40 && Game.state != 4; i++)
    {
      frame();
    }
  }

  /** A new game, walked out at the first level's far end. */
  static void toWorldMap()
  {
    newGame();
    // Monsters are removed and the hero is placed 10 units short of maxX at its current
    // attributes[9], so ten frames of holding RIGHT walk it out without a fight.
    PlayTest.removeMonsters();
    Hero.instance.setPosition((short) (Game.world.maxX - 10), Hero.instance.attributes[9]);
    Input.keyPressed(RIGHT);
    frames(10);
    Input.keyReleased(RIGHT);
    waitForPlay();
  }

  /** Moves the world map's cursor to a place and confirms it. */
  static void choosePlace(int place)
  {
    // The cursor entity sits right after the place entities. It moves along x first, then along y,
    // with at most 60 presses each.
    ItemSelector selector = (ItemSelector) Game.entities[World.PLACES.length];
    Entity2 target = Game.entities[place];
    for(int i = 0; i < 60 && selector.attributes[8] != target.attributes[8]; i++)
    {
      press(selector.attributes[8] < target.attributes[8] ? RIGHT : LEFT);
    }
    for(int i = 0; i < 60 && selector.attributes[9] != target.attributes[9]; i++)
    {
      press(selector.attributes[9] < target.attributes[9] ? DOWN : UP);
    }
    // A place's attributes[7] is 1 while the cursor is on it; the first test sees it drop to 0
    // after moving away.
    assertEquals(1, target.attributes[7]);
    press(FIRE);
    frames(10);
  }

  @Test
  public void walkingOutAtTheFarEndReachesTheWorldMap()
  {
    toWorldMap();
    assertEquals(World.MAP, Game.world.level);
    assertTrue(Game.entities[World.PLACES.length] instanceof ItemSelector);
    assertEquals(1, Game.entities[0].attributes[7]);
    for(int i = 0; i < 6; i++)
    {
      press(RIGHT);
    }
    assertEquals(0, Game.entities[0].attributes[7]);
  }

  @Test
  public void aFightingPlaceTravelsThereAndMakesItsQuestActive()
  {
    toWorldMap();
    choosePlace(1);
    waitForPlay();
    assertEquals(1, Game.world.level);
    // Travelling puts the hero at the level's spawnX and adds the place's quest, which gives three
    // active quests.
    assertEquals(Game.world.spawnX, Hero.instance.attributes[8]);
    assertEquals(3, Game.activeQuests.size());
  }

  @Test
  public void theShopSellsForGold() throws Exception
  {
    toWorldMap();
    Hero hero = Hero.instance;
    // With 40 gold, one purchase leaves 10, so the item costs 30. The second purchase is refused,
    // and the count stays at 1.
    hero.stats[12] = 40;
    choosePlace(2);
    assertEquals(11, menu("state"));
    assertTrue(Game.world.shopOpen);
    press(FIRE);
    assertEquals("确定购买小还丹？", menu("msgLine"));
    press(FIRE);
    assertEquals(10, hero.stats[12]);
    assertEquals(0, Dungeon.getItems()[0].id);
    press(FIRE);
    press(FIRE);
    assertEquals("金币不足！", menu("msgLine"));
    press(FIRE);
    assertEquals(10, hero.stats[12]);
    assertEquals(1, Dungeon.getItems()[0].count);
    press(RIGHT_SOFT);
    assertEquals(4, Game.state);
    assertFalse(Game.world.shopOpen);
  }

  @Test
  public void theSavePointSavesAndContinueBringsItAllBack() throws Exception
  {
    toWorldMap();
    Hero hero = Hero.instance;
    hero.stats[12] = 777;
    // Gold, an applied skill item, a hotkeyed stack of four potions and stats[9] of the current
    // player behaviour are all set before saving. Each can then be checked after Continue builds a
    // new Hero.
    hero.applyItem(new Item(2));
    Equipment potion = Equipment.byId(1);
    potion.count = 4;
    Dungeon.addItem(potion);
    Dungeon.hotkeyStar = potion;
    PlayerBehavior.current.stats[9] = 5;
    choosePlace(3);
    assertTrue(Game.hasSave);
    toTitle();
    // Continue is entry 1 of the title menu.
    press(RIGHT);
    press(FIRE);
    waitForPlay();
    assertEquals(World.MAP, Game.world.level);
    assertTrue(Hero.instance != hero);
    assertEquals(777, Hero.instance.stats[12]);
    assertEquals(2, Hero.instance.equipped[0].id);
    assertEquals(1, MenuScreen.skillFlags[0]);
    assertEquals(4, Dungeon.hotkeyStar.count);
    assertEquals(Dungeon.getItems()[0], Dungeon.hotkeyStar);
    assertEquals(5, PlayerBehavior.current.stats[9]);
    assertEquals(2, Game.activeQuests.size());
  }

  @Test
  public void continueWithoutASaveSaysSoAndNewGameAsksToDeleteOne() throws Exception
  {
    // With no save, Continue opens a notice. After saving, New Game (entry 0) asks to delete the
    // save, and FIRE confirms it and starts level 0 with no star hotkey.
    Game.deleteSave();
    toTitle();
    press(RIGHT);
    press(FIRE);
    assertTrue((Boolean) menu("noSaveOpen"));
    press(RIGHT_SOFT);
    toWorldMap();
    choosePlace(3);
    toTitle();
    press(FIRE);
    assertTrue((Boolean) menu("deleteSaveOpen"));
    press(FIRE);
    assertFalse(Game.hasSave);
    waitForPlay();
    assertEquals(0, Game.world.level);
    assertNull(Dungeon.hotkeyStar);
  }

  @Test
  public void theTasksScreenListsTheActiveQuests() throws Exception
  {
    toWorldMap();
    // On the world map the tasks screen (entry 4) lists two quests, Quest.all[0] and then
    // Quest.all[2].
    ScreensTest.openScreen(4);
    assertEquals(10, menu("state"));
    assertEquals(2, menu("taskCount"));
    assertEquals(Quest.all[0].name, MenuScreen.taskNames[0]);
    assertEquals(Quest.all[2].description, MenuScreen.taskDescs[1]);
    press(DOWN);
    assertEquals(1, menu("selectedTaskIndex"));
    press(RIGHT_SOFT);
    assertEquals(3, menu("state"));
  }
}
