/*
 * Plays level 0 in the shared headless game to check loading, walking and running, the attack
 * chain, hits, dodges, criticals, rewards, death and respawn, skill costs and both soft-key menus.
 * The tests read Game's statics, Hero.instance and MenuScreen's private fields through menu().
 * PetTest reuses the helpers here. attributes[3] is the actor state the tests compare, with 6 the
 * attack state as Monster uses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTestSupport
{
  /** Leaves the level's monsters as dead ones are. */
  static void removeMonsters()
  {
    // Starts at 2 because World.build places the hero at 0, the pet at 1 and the monsters after
    // them.
    for(int i = 2; i < Game.entities.length; i++)
    {
      // These are the flags Monster leaves when its dying animation ends: handleAction then
      // returns at once without flag 16, and target checks need flag 8.
      Game.entities[i].clearFlag(8 | 16);
      Game.entities[i].setFlag(0x100);
    }
  }

  /** The first monster of the level, alone and right in front of the hero. */
  static Monster monsterInFront()
  {
    Hero hero = Hero.instance;
    removeMonsters();
    Monster monster = (Monster) Game.entities[2];
    monster.reset(monster.attributes[8]);
    // 30 pixels ahead on the same row is inside Monster.chase's reach of |dx| < 36 and |dy| <= 6.
    monster.setPosition((short) (hero.attributes[8] + 30), hero.attributes[9]);
    return monster;
  }

  @Test
  public void newGameReachesPlayThroughTheLoadingScreen() throws Exception
  {
    Game.deleteSave();
    toTitle();
    press(FIRE);
    // While loading, Game.state is 3 and MenuScreen's state is 4. Play is 4 and 5.
    assertEquals(3, Game.state);
    assertEquals(4, menu("state"));
    int progress = Game.loadProgress;
    frames(5);
    assertTrue(Game.loadProgress > progress);
    frames(20);
    assertEquals(4, Game.state);
    assertEquals(5, menu("state"));
    assertTrue(Game.entities[2] instanceof Monster);
    assertEquals(Game.world.spawnX, Hero.instance.attributes[8]);
  }

  @Test
  public void heroWalksInFourDirectionsAndRunsOnADoubleTap()
  {
    newGame();
    Hero hero = Hero.instance;
    int[][] moves = {{RIGHT, 1, 0}, {DOWN, 0, 1}, {LEFT, -1, 0}, {UP, 0, -1}};
    for(int i = 0; i < moves.length; i++)
    {
      int x = hero.attributes[8];
      int y = hero.attributes[9];
      Input.keyPressed(moves[i][0]);
      frames(8);
      Input.keyReleased(moves[i][0]);
      frames(3);
      assertEquals(moves[i][1], Integer.signum(hero.attributes[8] - x));
      assertEquals(moves[i][2], Integer.signum(hero.attributes[9] - y));
    }
    // A second press within Input's 300 ms double-tap window makes the hero run: state 4,
    // animation 3.
    press(RIGHT);
    Input.keyPressed(RIGHT);
    frame();
    assertEquals(4, hero.attributes[3]);
    assertEquals(3, hero.attributes[7]);
    Input.keyReleased(RIGHT);
  }

  /** Frames of an attack until the hero stands again; the highest frame of the attack reached. */
  static int attack(boolean second)
  {
    Hero hero = Hero.instance;
    press(FIRE);
    assertEquals(6, hero.attributes[3]);
    int last = 0;
    // The cap of 60 frames stops a stuck attack from looping forever. A press at frame 3 is the
    // second-strike window.
    for(int i = 0; i < 60 && hero.attributes[3] == 6; i++)
    {
      if(second && hero.frameState[0] == 3)
      {
        press(FIRE);
      }
      else
      {
        frame();
      }
      last = Math.max(last, hero.frameState[0]);
    }
    assertEquals(0, hero.attributes[3]);
    return last;
  }

  @Test
  public void aSecondPressInTheWindowChainsTheSecondStrike()
  {
    newGame();
    monsterInFront().reset((short) 400);
    Hero hero = Hero.instance;
    int frames = 0;
    attack(false);
    press(FIRE);
    // A single press never reaches frame 5 and ends in under 30 frames. With the chained press the
    // highest frame reached is 6.
    for(; hero.attributes[3] == 6; frames++)
    {
      frame();
      assertTrue(hero.frameState[0] != 5);
    }
    int withSecond = attack(true);
    assertEquals(6, withSecond);
    assertTrue(frames < 30);
  }

  @Test
  public void aHitInTheComboWindowClosesItAndTheHeroAttacksAgain()
  {
    newGame();
    Hero hero = Hero.instance;
    Monster monster = monsterInFront();
    // With 1000 HP the monster survives, and with no dodge on the hero, the monster's forced
    // attack facing left lands during the hero's attack.
    monster.stats[1] = monster.stats[2] = 1000;
    hero.stats[8] = 0;
    hero.setFacing((short) 1);
    press(FIRE);
    for(int i = 0; i < 20 && hero.frameState[0] < 2; i++)
    {
      frame();
    }
    monster.setFacing((short) 0);
    monster.setState((short) 6);
    monster.setAnimation((short) 10, (short) 0);
    for(int i = 0; i < 20 && hero.attributes[3] == 6; i++)
    {
      frame();
    }
    // The hit cuts the attack short into state 13. The hero must still stand and attack normally
    // afterwards.
    assertEquals(13, hero.attributes[3]);
    press(FIRE);
    for(int i = 0; i < 30 && hero.attributes[3] != 0; i++)
    {
      frame();
    }
    attack(false);
  }

  @Test
  public void killsGiveExperienceGoldAndLevels()
  {
    newGame();
    Hero hero = Hero.instance;
    Monster monster = monsterInFront();
    monster.stats[2] = 1;
    // Experience equal to hero.stats[11] is expected to raise the hero to level 2.
    monster.stats[10] = hero.stats[11];
    int gold = hero.stats[12];
    hero.setFacing((short) 1);
    attack(false);
    assertTrue(hero.hitCount > 0);
    assertTrue(monster.hasFlag(0x80) || monster.hasFlag(0x100));
    assertEquals(gold + monster.stats[12], hero.stats[12]);
    assertEquals(2, hero.stats[9]);
    frames(40);
    assertTrue(monster.hasFlag(0x100));
    // Monster.receiveHit clears flag 8 when paying, so hitting the dead monster again adds no
    // gold.
    attack(false);
    assertEquals(gold + monster.stats[12], hero.stats[12]);
  }

  @Test
  public void dodgesMissAndCriticalHitsDoubleTheDamage()
  {
    newGame();
    Hero hero = Hero.instance;
    Monster monster = monsterInFront();
    hero.stats[8] = 1000;
    // With dodge at 1000 the hero refuses the monster's hit and shows the dodge popup.
    assertFalse(hero.canHit(monster));
    assertEquals("闪避", hero.popupText);
    monster.stats[1] = monster.stats[2] = 1000;
    monster.stats[6] = 0;
    hero.stats[7] = 1000;
    hero.setFacing((short) 1);
    press(FIRE);
    frames(3);
    // Defence is zero and every hit is critical, so the loss is at least twice the hero's attack
    // plus five.
    assertTrue(1000 - monster.stats[2] >= 2 * (hero.stats[5] + 5));
  }

  @Test
  public void monstersHitBackAndADeadHeroReturnsWithFullHp()
  {
    newGame();
    Hero hero = Hero.instance;
    hero.setPosition((short) (Game.world.spawnX + 100), hero.attributes[9]);
    Monster monster = monsterInFront();
    hero.stats[8] = 0;
    // One HP and no dodge let the monster kill the hero, who is expected to reappear at the spawn
    // x with full HP.
    hero.stats[2] = 1;
    for(int i = 0; i < 200 && hero.attributes[8] != Game.world.spawnX; i++)
    {
      frame();
    }
    assertEquals(Game.world.spawnX, hero.attributes[8]);
    assertEquals(hero.stats[1], hero.stats[2]);
    assertTrue(hero.isAlive());
    assertTrue(monster.isAlive());
  }

  @Test
  public void aSkillWithoutEnoughManaShowsTheNotice()
  {
    newGame();
    Hero hero = Hero.instance;
    hero.applyItem(new Item(2));
    hero.stats[4] = 0;
    // Item 2 costs 20 MP on key '1'; with none the hero stays in state 0 and the notice is timed.
    press('1');
    assertEquals("魔法不足", Game.notice);
    assertTrue(Game.noticeTicks > 0);
    assertEquals(0, hero.attributes[3]);
  }

  @Test
  public void pauseMenuWaitsTheWorldAndEveryEntryWorks() throws Exception
  {
    newGame();
    Monster monster = (Monster) Game.entities[2];
    int x = monster.attributes[8];
    press(LEFT_SOFT);
    assertEquals(2, menu("state"));
    frames(20);
    // While the pause menu is open, the monster must not move.
    assertEquals(x, monster.attributes[8]);
    press(FIRE);
    frames(10);
    assertEquals(4, Game.state);
    assertEquals(5, menu("state"));
    press(LEFT_SOFT);
    frames(10);
    press(DOWN);
    press(FIRE);
    assertTrue((Boolean) menu("helpOpen"));
    press(RIGHT_SOFT);
    press(DOWN);
    boolean sound = Sound.isOn();
    press(FIRE);
    assertEquals(!sound, Sound.isOn());
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertTrue((Boolean) menu("confirmReturnOpen"));
    // Confirming the return empties MenuScreen's stack and shows the title: Game.state 2, menu
    // state 1.
    press(FIRE);
    assertEquals(2, Game.state);
    assertEquals(1, menu("state"));
    assertEquals(0, menu("stackTop"));
  }

  @Test
  public void gameMenuOpensAndBackReturnsToPlay() throws Exception
  {
    newGame();
    // The right soft key opens the game menu as Game.state 5, and pressing it again returns to
    // play with the menu inactive.
    press(RIGHT_SOFT);
    assertEquals(3, menu("state"));
    assertEquals(5, Game.state);
    press(RIGHT_SOFT);
    assertEquals(4, Game.state);
    assertEquals(5, menu("state"));
    assertFalse((Boolean) menu("active"));
  }
}
