/*
 * Drives the in-game menu screens with simulated key presses and checks their effects on the hero,
 * the dungeon bag and the menu's fields, which are read through menu(...). Each test starts a new
 * game and opens one menu entry with openScreen. The navigation helpers move the cursor by
 * counting key presses. The right soft key leaves each screen, and the menu returns to state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest extends GameTestSupport
{
  /** Opens entry n of the game menu from play. */
  static void openScreen(int entry)
  {
    // The right soft key opens the game menu, and each RIGHT moves one entry, so entry 2 takes two
    // presses before FIRE opens it.
    press(RIGHT_SOFT);
    for(int i = 0; i < entry; i++)
    {
      press(RIGHT);
    }
    press(FIRE);
  }

  /**
   * Puts a new Equipment of the given id into the dungeon bag and returns it, so a test can then
   * set its count.
   */
  static Equipment bag(int id)
  {
    Equipment goods = Equipment.byId(id);
    Dungeon.addItem(goods);
    return goods;
  }

  /** On the items screen: the cell of a bag index, then an action of its list. */
  static void itemAction(int index, int action)
  {
    // Two LEFT presses move the cursor to the first bag cell, and index RIGHT presses then reach
    // the wanted cell.
    press(LEFT);
    press(LEFT);
    for(int i = 0; i < index; i++)
    {
      press(RIGHT);
    }
    press(FIRE);
    // Four UP presses put the action list's cursor at its top, so action counts DOWN presses from
    // the first action; the tests use actions 0 to 4.
    for(int i = 0; i < 4; i++)
    {
      press(UP);
    }
    for(int i = 0; i < action; i++)
    {
      press(DOWN);
    }
    press(FIRE);
  }

  @Test
  public void statusShowsHeroAndPetPages() throws Exception
  {
    newGame();
    openScreen(0);
    // State 6 is the status screen; its first page shows animations[0] and the next page shows
    // animations[1].
    assertEquals(6, menu("state"));
    assertSame(Game.animations[0], menu("avatarSprite"));
    press(RIGHT);
    assertEquals(1, menu("selectedIndex"));
    assertSame(Game.animations[1], menu("avatarSprite"));
    press(RIGHT_SOFT);
    assertEquals(3, menu("state"));
  }

  @Test
  public void itemsAreUsedSetOnKeysSoldAndThrownAway() throws Exception
  {
    newGame();
    Hero hero = Hero.instance;
    // The bag holds three of item 0 at index 0, item 4 at index 1 and item 8 at index 2; stats[2]
    // starts at 100 so the effect of using item 0 shows.
    bag(0).count = 3;
    bag(4);
    bag(8);
    hero.stats[2] = 100;
    openScreen(2);
    assertEquals(8, menu("state"));
    itemAction(0, 0);
    // Using item 0 raises stats[2] from 100 to 250 and leaves two of the three.
    assertEquals(250, hero.stats[2]);
    assertEquals(2, Dungeon.getItems()[0].count);
    assertEquals("使用成功！", menu("msgLine"));
    // FIRE dismisses the message before the next action.
    press(FIRE);
    itemAction(0, 1);
    assertSame(Dungeon.getItems()[0], Dungeon.hotkeyStar);
    // Setting the same item on the hash key clears it from the star key.
    itemAction(0, 2);
    assertSame(Dungeon.getItems()[0], Dungeon.hotkeyHash);
    assertNull(Dungeon.hotkeyStar);
    int attack = hero.stats[5];
    // Item 4 is equipped after a confirming FIRE. It leaves the bag, so three entries become two
    // and item 8 moves to index 1, and stats[5] rises by 12.
    itemAction(1, 0);
    press(FIRE);
    assertEquals(4, hero.equipmentIds[0]);
    assertEquals(attack + 12, hero.stats[5]);
    assertEquals(2, Dungeon.getItems().length);
    itemAction(1, 1);
    assertEquals("无法设置为快捷键！", menu("msgLine"));
    press(FIRE);
    itemAction(1, 0);
    assertEquals("无法使用！", menu("msgLine"));
    press(FIRE);
    int gold = hero.stats[12];
    // The two remaining units of item 0 are sold, and the expected gain is 2 * 30 / 2 = 30 gold.
    itemAction(0, 3);
    assertEquals(gold + 2 * 30 / 2, hero.stats[12]);
    // The sale removed item 0, so index 0 now holds item 8, and throwing it away empties the bag.
    itemAction(0, 4);
    assertEquals(0, Dungeon.getItems().length);
    press(RIGHT_SOFT);
    assertEquals(3, menu("state"));
  }

  @Test
  public void equipmentIsTakenOffIntoTheBagOrThrownAway() throws Exception
  {
    newGame();
    Hero hero = Hero.instance;
    int defence = hero.stats[6];
    // Equipping item 5, then 4, then 5 again raises defence by only 10, so the repeated item does
    // not stack.
    hero.applyEquipment(Equipment.byId(5));
    hero.applyEquipment(Equipment.byId(4));
    hero.applyEquipment(Equipment.byId(5));
    assertEquals(defence + 10, hero.stats[6]);
    openScreen(1);
    assertEquals(7, menu("state"));
    // LEFT selects slot 1, which holds item 5. The first FIRE opens its actions and the second
    // takes it off into the bag, which restores defence.
    press(LEFT);
    press(FIRE);
    press(FIRE);
    assertEquals(-1, hero.equipmentIds[1]);
    assertEquals(defence, hero.stats[6]);
    assertEquals(5, Dungeon.getItems()[0].id);
    // UP moves to slot 0, which holds item 4. DOWN picks the second action, which discards the
    // item, so the bag keeps only item 5.
    press(UP);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals(-1, hero.equipmentIds[0]);
    assertEquals(1, Dungeon.getItems().length);
    press(RIGHT_SOFT);
    assertEquals(3, menu("state"));
  }

  @Test
  public void skillsAreActivatedAlongTheTreeWithSkillPoints() throws Exception
  {
    newGame();
    Hero hero = Hero.instance;
    openScreen(3);
    assertEquals(9, menu("state"));
    press(FIRE);
    assertEquals("没有足够的技能点！", menu("msgLine"));
    press(FIRE);
    // Back on the game menu, levelUp(hero, 6) supplies skill points, and then three RIGHT presses
    // and FIRE reopen entry 3.
    press(RIGHT_SOFT);
    Dungeon.levelUp(hero, 6);
    for(int i = 0; i < 3; i++)
    {
      press(RIGHT);
    }
    press(FIRE);
    assertEquals(9, menu("state"));
    // The entry two rows down cannot be activated yet. The top entry activates and sets
    // equipped[0] to id 2.
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals("当前技能无法激活！", menu("msgLine"));
    press(FIRE);
    press(UP);
    press(UP);
    press(FIRE);
    assertEquals("技能激活成功！", menu("msgLine"));
    assertEquals(2, hero.equipped[0].id);
    press(FIRE);
    press(FIRE);
    assertEquals("此技能已经激活！", menu("msgLine"));
    press(FIRE);
    // The next entry down activates and adds 8 to stats[5]; one more step down runs out of points.
    press(DOWN);
    int attack = hero.stats[5];
    press(FIRE);
    assertEquals("技能激活成功！", menu("msgLine"));
    assertEquals(attack + 8, hero.stats[5]);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals("没有足够的技能点！", menu("msgLine"));
    press(FIRE);
    // Two RIGHT_SOFT presses return to play (state 4). There key '1' triggers the activated skill,
    // which takes 20 from stats[4] after stats[4] was filled up to stats[3].
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertEquals(4, Game.state);
    hero.stats[4] = hero.stats[3];
    press('1');
    assertEquals(6, hero.attributes[3]);
    assertEquals(10, hero.attributes[7]);
    assertEquals(hero.stats[3] - 20, hero.stats[4]);
  }

  @Test
  public void theStarKeyUsesItsPotion()
  {
    newGame();
    Hero hero = Hero.instance;
    Equipment potion = bag(2);
    potion.count = 2;
    // With two potions on the star key, each '*' press uses one and the first raises stats[4] from
    // 0 to 60. Using the last one clears the hotkey and removes the potion from the bag.
    Dungeon.hotkeyStar = potion;
    hero.stats[4] = 0;
    press('*');
    assertEquals(60, hero.stats[4]);
    assertEquals(1, potion.count);
    press('*');
    assertNull(Dungeon.hotkeyStar);
    assertEquals(0, Dungeon.getItems().length);
  }
}
