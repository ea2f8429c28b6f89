import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game, shows it and runs its loop until Game.running turns false. */
public final class GameMIDlet extends MIDlet
{
  private Game game;

  protected void startApp()
  {
    if(game == null)
    {
      game = new Game(this);
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    Game.running = false;
  }
}
