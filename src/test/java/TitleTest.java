/*
 * Checks the title menu reached through toTitle, which is game state 2 with menu state 1. The
 * tests cover cursor movement, the sound setting kept across runs, the help and about pages, and
 * the exit confirmation. Entries are picked by counting RIGHT presses from entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends GameTestSupport
{
  @Test
  public void startShowsTheTitleMenu() throws Exception
  {
    toTitle();
    assertEquals(2, Game.state);
    assertEquals(1, menu("state"));
    press(RIGHT);
    assertEquals(1, menu("selectedIndex"));
    press(LEFT);
    assertEquals(0, menu("selectedIndex"));
  }

  @Test
  public void soundSettingIsKeptAcrossRuns() throws Exception
  {
    toTitle();
    press(RIGHT);
    press(RIGHT);
    // Entry 2 toggles sound. Overwriting Sound.enabled and then calling loadSetting shows that the
    // toggled value was stored, not just held in memory.
    boolean before = Sound.enabled;
    press(FIRE);
    assertEquals(!before, Sound.isOn());
    Sound.enabled = before;
    Sound.loadSetting();
    assertEquals(!before, Sound.isOn());
    // Toggling back stores the original setting again, so later tests start from it.
    press(FIRE);
    Sound.enabled = !before;
    Sound.loadSetting();
    assertEquals(before, Sound.isOn());
  }

  @Test
  public void helpAndTwoAboutPagesCloseWithTheRightSoftKey() throws Exception
  {
    toTitle();
    for(int i = 0; i < 3; i++)
    {
      press(RIGHT);
    }
    press(FIRE);
    assertTrue((Boolean) menu("helpOpen"));
    press(RIGHT_SOFT);
    assertFalse((Boolean) menu("helpOpen"));
    // One more RIGHT after help (entry 3) reaches about. Two DOWN presses stop at page 1, since
    // there are two pages.
    press(RIGHT);
    press(FIRE);
    assertTrue((Boolean) menu("aboutOpen"));
    press(DOWN);
    press(DOWN);
    assertEquals(1, menu("aboutPage"));
    press(UP);
    assertEquals(0, menu("aboutPage"));
    press(RIGHT_SOFT);
    assertFalse((Boolean) menu("aboutOpen"));
  }

  @Test
  public void exitAsksFirst() throws Exception
  {
    toTitle();
    for(int i = 0; i < 5; i++)
    {
      press(RIGHT);
    }
    press(FIRE);
    assertTrue((Boolean) menu("exitConfirmOpen"));
    // RIGHT_SOFT cancels the dialog. FIRE reopens it and a second FIRE confirms, which clears
    // Game.running.
    press(RIGHT_SOFT);
    assertFalse((Boolean) menu("exitConfirmOpen"));
    assertTrue(Game.running);
    press(FIRE);
    press(FIRE);
    assertFalse(Game.running);
    press(RIGHT_SOFT);
  }
}
