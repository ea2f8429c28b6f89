import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Music on or off. The setting is kept in the record store "sset"; the music is a silent
 * placeholder, and a machine without audio simply stays silent.
 */
public final class Sound
{
  public static boolean enabled = true;

  private static Player player;

  public static boolean isOn()
  {
    return enabled;
  }

  public static void turnOn()
  {
    enabled = true;
  }

  public static void turnOff()
  {
    enabled = false;
    stop();
  }

  /** Starts the music, looping, when sound is on. */
  public static void play()
  {
    if(!enabled)
    {
      return;
    }
    try
    {
      if(player == null)
      {
        InputStream in = Sound.class.getResourceAsStream("/music.wav");
        player = Manager.createPlayer(in, "audio/x-wav");
        player.setLoopCount(-1);
      }
      player.start();
    }
    catch(Throwable e)
    {
      player = null;
    }
  }

  private static void stop()
  {
    try
    {
      if(player != null)
      {
        player.stop();
      }
    }
    catch(Throwable e)
    {
    }
  }

  public static void resumeMusic()
  {
    play();
  }

  /** Keeps the setting for the next run and lets the music follow it. */
  public static void saveSetting()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("sset", true);
      byte[] data = {(byte) (enabled ? 1 : 0)};
      if(store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, 1);
      }
      else
      {
        store.setRecord(1, data, 0, 1);
      }
      store.closeRecordStore();
    }
    catch(Exception e)
    {
    }
    if(enabled)
    {
      play();
    }
    else
    {
      stop();
    }
  }

  static void loadSetting()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("sset", true);
      if(store.getNumRecords() > 0)
      {
        enabled = store.getRecord(1)[0] == 1;
      }
      store.closeRecordStore();
    }
    catch(Exception e)
    {
    }
  }
}
