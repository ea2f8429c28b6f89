/*
 * Tests the pet by driving the shared headless game frame by frame from a new game, then reading
 * flags and stats on PlayerBehavior.current and Hero.instance. Flag 0x100 on the pet means it is
 * away. Key '0' brings it back for half of hero.stats[3], taken from hero.stats[4].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PetTest extends GameTestSupport
{
  static PlayerBehavior summon()
  {
    newGame();
    press('0');
    frames(12);
    return PlayerBehavior.current;
  }

  @Test
  public void keyZeroSummonsThePetForHalfTheMana()
  {
    newGame();
    Hero hero = Hero.instance;
    PlayerBehavior pet = PlayerBehavior.current;
    assertTrue(pet.hasFlag(0x100));
    int mana = hero.stats[4];
    press('0');
    assertFalse(pet.hasFlag(0x100));
    assertEquals(22, pet.attributes[3]);
    assertEquals(13, pet.attributes[7]);
    // The first summon costs half of hero.stats[3], rounded down.
    assertEquals(mana - hero.stats[3] / 2, hero.stats[4]);
    // A second press while the pet is already out costs nothing more.
    press('0');
    assertEquals(mana - hero.stats[3] / 2, hero.stats[4]);
    // With no mana the summon is refused, the notice is set and the pet stays away.
    hero.stats[4] = 0;
    pet.setFlag(0x100);
    press('0');
    assertEquals("魔法不足", Game.notice);
    assertTrue(pet.hasFlag(0x100));
  }

  @Test
  public void thePetFightsTheNearestMonsterAndLevelsUp()
  {
    PlayerBehavior pet = summon();
    Monster monster = PlayTest.monsterInFront();
    // With zero attack and defence the monster cannot hurt the pet. Monster.receiveHit pays the
    // 1000 experience to a present pet, which should be enough for a level.
    monster.stats[6] = 0;
    monster.stats[5] = 0;
    monster.stats[10] = 1000;
    int level = pet.stats[9];
    for(int i = 0; i < 2000 && monster.isAlive(); i++)
    {
      frame();
    }
    assertFalse(monster.isAlive());
    assertTrue(pet.stats[9] > level);
  }

  @Test
  public void withNoMonsterLeftThePetFollowsTheHero()
  {
    PlayerBehavior pet = summon();
    PlayTest.removeMonsters();
    Hero hero = Hero.instance;
    Input.keyPressed(RIGHT);
    frames(30);
    Input.keyReleased(RIGHT);
    frames(80);
    assertEquals(Hero.anchor[0], pet.attributes[8]);
    assertEquals(hero.attributes[9], pet.attributes[9]);
    assertTrue(pet.attributes[8] < hero.attributes[8]);
  }

  @Test
  public void thePetDiesAndCanBeSummonedAgain()
  {
    PlayerBehavior pet = summon();
    Monster monster = PlayTest.monsterInFront();
    monster.setPosition((short) (pet.attributes[8] + 20), pet.attributes[9]);
    Hero.instance.setPosition((short) 300, (short) 300);
    monster.setPosition((short) (pet.attributes[8] + 20), pet.attributes[9]);
    pet.stats[2] = 1;
    pet.stats[8] = 0;
    for(int i = 0; i < 300 && !pet.hasFlag(0x100); i++)
    {
      // Keeping the hero on the monster's spot makes it attack where it stands, and its attack
      // event also targets the pet, which has one HP and no dodge.
      Hero.instance.setPosition(monster.attributes[8], monster.attributes[9]);
      frame();
    }
    assertTrue(pet.hasFlag(0x100));
    assertFalse(pet.hasFlag(16));
    Hero.instance.stats[4] = Hero.instance.stats[3];
    press('0');
    assertFalse(pet.hasFlag(0x100));
    assertEquals(pet.stats[1], pet.stats[2]);
  }

  @Test
  public void theCombinedSkillNeedsThePetAndFullRageAndSendsThePetAway()
  {
    PlayerBehavior pet = summon();
    Hero hero = Hero.instance;
    hero.applyItem(new Item(8));
    // Half rage is refused with a notice. Full rage starts state 6 with animation 12, sends the
    // pet away and empties stats[16].
    hero.stats[16] = 50;
    press('*');
    assertEquals("怒气不足", Game.notice);
    hero.stats[16] = 100;
    press('*');
    assertEquals(6, hero.attributes[3]);
    assertEquals(12, hero.attributes[7]);
    assertTrue(pet.hasFlag(0x100));
    assertEquals(0, hero.stats[16]);
  }
}
