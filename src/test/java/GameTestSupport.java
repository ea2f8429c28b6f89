import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in the headless emulator and runs each test holding the game's lock, so
 * the game's own thread waits while a test drives the frames the loop would run.
 */
public abstract class GameTestSupport
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  private static Game game;

  private static Graphics screen;

  @Rule
  public TestRule lock = (base, description) -> new org.junit.runners.model.Statement()
  {
    public void evaluate() throws Throwable
    {
      synchronized(Game.class)
      {
        Input.clear();
        base.evaluate();
        Game.running = true;
      }
    }
  };

  @BeforeClass
  public static void start() throws Exception
  {
    if(game != null)
    {
      return;
    }
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
    for(int i = 0; i < 200 && game == null; i++)
    {
      Thread.sleep(50);
      game = (Game) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
    screen = Image.createImage(240, 320).getGraphics();
  }

  /** One frame: the updates, then the drawing. */
  static void frame()
  {
    Game.step();
    game.paint(screen);
  }

  static void frames(int count)
  {
    for(int i = 0; i < count; i++)
    {
      frame();
    }
  }

  /** A press and release of a key, read in the next frame. */
  static void press(int keyCode)
  {
    Input.keyPressed(keyCode);
    Input.keyReleased(keyCode);
    frame();
  }

  static Object menu(String field) throws Exception
  {
    Field f = MenuScreen.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Empties MenuScreen's stack and shows the title again. */
  static void toTitle()
  {
    while(MenuScreen.updateState() != -1)
    {
      MenuScreen.popState();
    }
    Game.state = 0;
    Game.setState((byte) 2);
    frame();
  }

  /** Title entry 0 through the loading screen into play in level 0. */
  static void newGame()
  {
    Game.deleteSave();
    toTitle();
    press(FIRE);
    for(int i = 0; i < 40 && Game.state != 4; i++)
    {
      frame();
    }
  }
}
