/*
 * Runs the game as a full-screen canvas: a thread started on run calls step under the class lock,
 * then repaints, then sleeps so that each frame takes about 50 ms. step reads input, updates the
 * menu stack, builds a level a piece at a time while state is 3 and plays the world while it is 4.
 * paint takes the same lock, so it never draws a half-updated frame. The many static fields are
 * shared with the rest of the game. saveGame and loadGame keep one record in the store "ssrg",
 * written and read in the same order: level, hero, pet, bag and hot keys, quests.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas with the loop. States: 2 title, 3 loading, 4 play, 5 a menu or the shop
 * over play (the world waits). Updates and drawing hold the class lock, one frame at a time.
 */
public final class Game extends Canvas implements Runnable
{
  /**
   * Checked under the lock at the top of each loop pass; false ends the loop and destroys the
   * MIDlet.
   */
  public static boolean running;

  /**
   * Replaced by the world's entities when loading reaches 100.
   */
  public static Entity2[] entities = new Entity2[0];

  public static World world;

  /**
   * Set from the chosen place's argument when that place is a shop.
   */
  public static int shopId;

  /** Animation sets: 0 hero, 1 pet, 2 and 3 monsters, 4 world map places, 5 its cursor, 30 item icons. */
  public static Map[] animations = new Map[31];

  /**
   * 16 still animations of 4 frames each, built by plain.
   */
  public static Map effectImages;

  /** int[] entries whose [0] is a quest id. */
  public static Vector activeQuests = new Vector();

  /**
   * Rises by 5 each frame from 0; the level is built at 0, 25, 50, 75 and 100, about 21 frames in
   * all.
   */
  public static int loadProgress;

  public static boolean hasSave;

  /**
   * Raised elsewhere; play turns it into a notice lasting 20 frames and clears both flags. Low
   * mana wins when both are set.
   */
  public static boolean lowMana;

  public static boolean lowRage;

  /** The graphics being drawn on, for Entity2.drawBounds. */
  static Graphics graphics;

  static int state;

  /** The level that loading builds. */
  static int level;

  static String notice;

  /**
   * Counted down once per step; the notice is drawn while it is above 0.
   */
  static int noticeTicks;

  private static int shakeX, shakeY;

  private static long shakeEnd;

  private static int flashStep;

  private static long flashEnd;

  /**
   * Counts steps; only the flash phase reads it.
   */
  private static int frames;

  /**
   * The raw record from openStore, or null when reading failed, which makes loadGame fall back to
   * a new game.
   */
  private static byte[] storeData;

  private final MIDlet midlet;

  /** Frame rows, see Map: duration, event, shift, move, half width, height, reach, hit type. */
  private static final short[] HERO_ATTACK = {2, 0, 6, 0, 12, 40, 0, 0, 2, 1, 4, 0, 12, 40, 24, 1, 5, 8, 0, 0, 12, 40, 0, 0,
      6, 10, 0, 0, 12, 40, 0, 0, 1, 9, 0, 0, 12, 40, 0, 0, 2, 1, 0, 0, 12, 40, 28, 2, 3, 0, 0, 0, 12, 40, 0, 0};

  /**
   * An event such as 257 is split by Entity2.updateAnimation into type 1, code 1 (high byte, low
   * byte).
   */
  private static final short[] HERO_SKILL1 = {3, 5, 0, 0, 12, 40, 0, 0, 2, 1, 0, 0, 12, 40, 40, 1, 3, 6, 0, 0, 12, 40, 0, 0,
      3, 257, 0, 0, 12, 40, 0, 0};

  private static final short[] HERO_SKILL2 = {3, 7, 0, 0, 12, 40, 0, 0, 2, 1, 0, 0, 12, 40, 60, 2, 3, 258, 0, 0, 12, 40, 0, 0,
      3, 0, 0, 0, 12, 40, 0, 0};

  private static final short[] HERO_COMBINED = {3, 263, 0, 0, 12, 40, 0, 0, 2, 1, 0, 0, 12, 40, 120, 2, 3, 7, 0, 0, 12, 40, 0, 0,
      3, 264, 0, 0, 12, 40, 0, 0};

  private static final short[] PET_ATTACK = {3, 5, 0, 0, 10, 28, 0, 0, 2, 1, 0, 0, 10, 28, 20, 1, 3, 6, 0, 0, 10, 28, 0, 0,
      3, 257, 0, 0, 10, 28, 0, 0};

  private static final short[] MONSTER_ATTACK = {5, 0, 0, 0, 14, 36, 0, 0, 2, 1, 0, 0, 14, 36, 18, 1, 5, 0, 0, 0, 14, 36, 0, 0};

  public Game(MIDlet midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    MenuScreen.loadData();
    MenuScreen.preloadImages();
    // Sized by the number of quests, one name and one description per quest.
    MenuScreen.taskNames = new String[Quest.all.length];
    MenuScreen.taskDescs = new String[Quest.all.length];
    Sound.loadSetting();
    try
    {
      // With false the store is not created, so a missing store throws and counts as no save.
      RecordStore store = RecordStore.openRecordStore("ssrg", false);
      hasSave = store.getNumRecords() > 0;
      store.closeRecordStore();
    }
    catch(Exception e)
    {
      hasSave = false;
    }
    animations[0] = fighter("/hero.png", 12, 40, 3, HERO_ATTACK, HERO_SKILL1, HERO_SKILL2, HERO_COMBINED);
    animations[1] = fighter("/pet.png", 10, 28, 2, PET_ATTACK, null, null, null);
    animations[2] = fighter("/monster.png", 14, 36, 2, MONSTER_ATTACK, null, null, null);
    animations[3] = fighter("/monster2.png", 14, 36, 2, MONSTER_ATTACK, null, null, null);
    animations[4] = new Map(image("/place.png"), new short[][]{frames(1, 8, 0, 12, 24), frames(1, 8, 0, 16, 32)});
    short[] cursor = frames(3, 2, 0, 8, 16);
    // Indexes 6, 14 and 22 are column 6 of each of the three frames, so every cursor frame gets a
    // value of 2 there.
    cursor[6] = cursor[14] = cursor[22] = 2;
    animations[5] = new Map(image("/cursor.png"), new short[][]{{8, 0, 0, 0, 6, 12, 2, 0}, cursor});
    // 24 icons, each a one-frame animation.
    animations[30] = plain("/icon.png", 24, 1, 8, 16);
    effectImages = plain("/effect.png", 16, 4, 16, 32);
    running = true;
    setState((byte) 2);
    Sound.play();
  }

  private static Image image(String name)
  {
    try
    {
      return Image.createImage(name);
    }
    catch(IOException e)
    {
      // A missing image becomes an unchecked error carrying its name, so construction fails.
      throw new RuntimeException(name);
    }
  }

  /** count frames of a body of that size, each lasting duration ticks and moving push. */
  private static short[] frames(int count, int duration, int push, int half, int height)
  {
    // Eight shorts per frame. The event, shift, reach and hit type columns stay 0. For example,
    // frames(1, 6, 0, 12, 40) gives {6, 0, 0, 0, 12, 40, 0, 0}.
    short[] frames = new short[count * 8];
    for(int i = 0; i < frames.length; i += 8)
    {
      frames[i] = (short) duration;
      frames[i + 3] = (short) push;
      frames[i + 4] = (short) half;
      frames[i + 5] = (short) height;
    }
    return frames;
  }

  /** A set of still animations: count animations of frameCount frames. */
  private static Map plain(String name, int count, int frameCount, int half, int height)
  {
    short[][] anims = new short[count][];
    for(int i = 0; i < count; i++)
    {
      anims[i] = frames(frameCount, 2, 0, half, height);
    }
    return new Map(image(name), anims);
  }

  /**
   * A fighter's set: 0 idle, 2 walk, 3 run, 4 backing off, 5 and 6 hit, 7 dying, 8 down, 9 down
   * for good, 10 its attack (the hero's first strike and combo window at 4, his skills at 10 to
   * 12), 13 appearing, 14 the equipment pose.
   */
  private static Map fighter(String name, int half, int height, int speed, short[] attack, short[] skill1,
      short[] skill2, short[] combined)
  {
    short[] idle = frames(2, 6, 0, half, height);
    short[] appear = frames(3, 3, 0, half, height);
    // The first frame's event becomes 7, that is type 0, code 7, fired as the appearing animation
    // starts.
    appear[1] = 7;
    // Only a fighter with skills gets the attack at slot 4; the others get a backing-off move
    // there and their attack at slot 10. Walking moves speed per frame and running moves twice
    // that. Skill slots 11 and 12 fall back to idle.
    return new Map(image(name), new short[][]{idle, idle, frames(2, 3, speed, half, height),
        frames(2, 3, speed * 2, half, height), skill1 != null ? attack : frames(3, 3, -3, half, height),
        frames(2, 3, -2, half, height), frames(2, 3, -4, half, height), frames(3, 4, -2, half, height),
        frames(2, 6, 0, half, height / 2), frames(3, 8, 0, half, height / 2), skill1 != null ? skill1 : attack,
        skill2 != null ? skill2 : idle, combined != null ? combined : idle, appear, idle});
  }

  public static Entity2 getEntity(int index)
  {
    return entities[index];
  }

  public static DataInputStream openResource(String name)
  {
    // Names are given without the leading slash.
    return new DataInputStream(Game.class.getResourceAsStream("/" + name));
  }

  public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor,
      int transform)
  {
    // Graphics.drawRegion takes the transform before the position, so the arguments are reordered
    // here.
    g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
  }

  public static void fillScreen(Graphics g, int color)
  {
    // The clip is reset first, so a clip left by earlier drawing cannot limit the fill.
    g.setClip(0, 0, 240, 320);
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }

  public static void drawNumber(Graphics g, int value, int x, int y)
  {
    TextRenderer.drawString(g, String.valueOf(value), x, y, Graphics.BOTTOM | Graphics.LEFT, 0xffffff);
  }

  public static void startShake(int amplitude, int ms, int verticalAmplitude)
  {
    shakeX = amplitude;
    shakeY = verticalAmplitude;
    shakeEnd = System.currentTimeMillis() + ms;
  }

  /** Flashes the screen every step frames for ms; (0, 0) stops it. */
  public static void startFlash(int step, int ms)
  {
    flashStep = step;
    // The duration runs from now; drawWorld flashes only while flashStep is above 0, so (0, 0)
    // stops it.
    flashEnd = System.currentTimeMillis() + ms;
  }

  /** Event 76: the world map place with that id was chosen. */
  public static void triggerEvent(int event, int value)
  {
    if(event != 76)
    {
      return;
    }
    short[] place = World.PLACES[value];
    // place[2] picks the action and place[3] is its argument: 0 travels to that level, 1 opens
    // that shop, 2 saves.
    switch(place[2])
    {
      case 0:
        travel(place[3]);
        break;
      case 1:
        shopId = place[3];
        world.shopOpen = true;
        // The shop menu goes on top and state 5 makes play wait until the menu side changes state
        // again.
        MenuScreen.pushState(11);
        state = 5;
        break;
      case 2:
        saveGame();
        break;
    }
  }

  /** Leaves play for the loading screen of a level. */
  static void travel(int target)
  {
    level = target;
    // Pops the top menu before the loading screen is pushed.
    MenuScreen.popState();
    setState((byte) 3);
  }

  static void activateQuest(int quest)
  {
    for(int i = 0; i < activeQuests.size(); i++)
    {
      if(((int[]) activeQuests.elementAt(i))[0] == quest)
      {
        // A quest already active is not added twice.
        return;
      }
    }
    activeQuests.addElement(new int[]{quest});
  }

  public static void setState(byte newState)
  {
    switch(newState)
    {
      case 2:
        // Coming from play or a menu over play, the HUD is popped before the title is pushed.
        if(state >= 4)
        {
          // the HUD
          MenuScreen.popState();
        }
        MenuScreen.pushState(1);
        break;
      case 3:
        loadProgress = 0;
        MenuScreen.pushState(4);
        break;
      case 4:
        // Only when coming from loading is the loading screen swapped for the HUD.
        if(state == 3)
        {
          MenuScreen.popState();
          MenuScreen.pushState(5);
        }
        break;
    }
    // Assigned last, so the checks above see the old state.
    state = newState;
  }

  /** Starts every piece of game state afresh, in that level. */
  public static void initGame(int startLevel)
  {
    level = startLevel;
    PlayerBehavior pet = new PlayerBehavior();
    pet.attributes = new short[]{0, 1, 0, 0, 30, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 10, 60, 20, 40, 60, 20};
    pet.spawnFacing = 1;
    pet.spawnAnimation = 13;
    PlayerBehavior.current = pet;
    pet.init();
    // The pet starts gone, so it is neither drawn nor alive until something resets it.
    pet.setFlag(0x100);
    Hero hero = new Hero();
    hero.attributes = new short[]{0, 0, 8 | 16, 0, 40, 0, 0, 0, 40, 260, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0};
    Hero.instance = hero;
    hero.init();
    MenuScreen.setPlayer(hero);
    MenuScreen.skillFlags = new byte[10];
    Dungeon.clear();
    activeQuests = new Vector();
    // A new game starts with quest 0 active.
    activeQuests.addElement(new int[]{0});
  }

  /** Reads a record of a record store for loadGame. */
  public static void openStore(String name, int record)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      storeData = store.getRecord(record);
      store.closeRecordStore();
    }
    catch(Exception e)
    {
      storeData = null;
    }
  }

  /** Puts back what saveGame wrote: the place, hero, pet, bag, hot keys and quests. */
  public static void loadGame()
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(storeData));
      // initGame with the saved level makes a fresh hero and pet for load to fill; the reads must
      // follow saveGame's writes exactly.
      initGame(in.readByte());
      Hero.instance.load(in);
      Hero.instance.setFacing(Hero.instance.attributes[15]);
      PlayerBehavior.current.load(in);
      Dungeon.load(in);
      // Drops the quest 0 that initGame added, so only the saved list remains.
      activeQuests.removeAllElements();
      for(int n = in.readShort(); n > 0; n--)
      {
        activeQuests.addElement(new int[]{in.readShort()});
      }
    }
    catch(Exception e)
    {
      // A missing or broken record, including a null storeData, starts a new game at level 0.
      initGame(0);
    }
  }

  static void saveGame()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(world.level);
      Hero.instance.save(out);
      PlayerBehavior.current.save(out);
      Dungeon.save(out);
      out.writeShort(activeQuests.size());
      for(int i = 0; i < activeQuests.size(); i++)
      {
        out.writeShort(((int[]) activeQuests.elementAt(i))[0]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("ssrg", true);
      // The first record added gets id 1, so later saves overwrite that same record.
      if(store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
      hasSave = true;
    }
    catch(Exception e)
    {
    }
  }

  public static void deleteSave()
  {
    try
    {
      RecordStore.deleteRecordStore("ssrg");
    }
    catch(Exception e)
    {
    }
    // Cleared even if the delete failed.
    hasSave = false;
  }

  /** One frame of updates. */
  static synchronized void step()
  {
    // Input is updated before the menus, so they see this frame's keys.
    frames++;
    Input.update();
    MenuScreen.updateState();
    if(state == 3)
    {
      load();
    }
    else if(state == 4)
    {
      play();
    }
    if(noticeTicks > 0)
    {
      noticeTicks--;
    }
  }

  /** Builds the level a step a frame while the progress rises. */
  private static void load()
  {
    switch(loadProgress)
    {
      case 0:
        world = new World(level);
        break;
      case 25:
      case 50:
      case 75:
        // Steps 25, 50 and 75 call build with 1, 2 and 3.
        world.build(loadProgress / 25);
        break;
      case 100:
        entities = world.entities;
        world.updateCamera();
        setState((byte) 4);
        // Returns before the increment, so progress stays at 100.
        return;
    }
    loadProgress += 5;
  }

  private static void play()
  {
    if(Input.isPressed(0x1000) || Input.isPressed(0x8000))
    {
      MenuScreen.pushState(Input.isPressed(0x1000) ? 2 : 3);
      // Cleared so the same press is not read again by the menu just opened.
      Input.clear();
      state = 5;
      return;
    }
    Hero hero = Hero.instance;
    if(world.hasHero)
    {
      hero.chooseAction();
    }
    // Loops over the array as it stood when the loop began.
    Entity2[] current = entities;
    for(int i = 0; i < current.length; i++)
    {
      current[i].handleAction(current[i].attributes[3]);
    }
    if(lowMana || lowRage)
    {
      notice = lowMana ? "魔法不足" : "怒气不足";
      noticeTicks = 20;
      lowMana = lowRage = false;
    }
    // If a handler left play or the world has no hero, the respawn, exit and camera steps are
    // skipped.
    if(state != 4 || !world.hasHero)
    {
      return;
    }
    if(hero.hasFlag(0x100))
    {
      // A dead hero comes back at the spawn point with full HP.
      hero.reset(world.spawnX);
      hero.setPosition(world.spawnX, world.spawnY);
    }
    else if(hero.attributes[8] >= world.maxX)
    {
      travel(World.MAP);
      return;
    }
    world.updateCamera();
  }

  protected void paint(Graphics g)
  {
    synchronized(Game.class)
    {
      graphics = g;
      fillScreen(g, 0);
      if(state >= 4)
      {
        drawWorld(g);
      }
      MenuScreen.paint(g);
      // The clip is reset after the menus, so the notice can be drawn anywhere on screen.
      g.setClip(0, 0, 240, 320);
      if(noticeTicks > 0)
      {
        MathUtil.drawOutlinedText(g, notice, 120, 150, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
      }
    }
  }

  private static void drawWorld(Graphics g)
  {
    long now = System.currentTimeMillis();
    // While the shake lasts, each frame is offset by a random amount within plus or minus the
    // amplitude.
    int dx = now < shakeEnd ? MathUtil.randomRange(-shakeX, shakeX) : 0;
    int dy = now < shakeEnd ? MathUtil.randomRange(-shakeY, shakeY) : 0;
    int camX = world.cameraX - dx;
    if(world.hasHero)
    {
      g.setColor(0x406080);
      g.fillRect(0, 0, 240, world.minY - 30 + dy);
      g.setColor(0x305020);
      g.fillRect(0, world.minY - 30 + dy, 240, 320);
      g.setColor(0x284018);
      // Vertical lines every 80 pixels scroll with the camera; for example, camX 130 puts them at
      // -50, 30, 110 and 190.
      for(int x = -(camX % 80); x < 240; x += 80)
      {
        g.drawLine(x, world.minY - 30 + dy, x, 320);
      }
    }
    else
    {
      fillScreen(g, 0x506030);
    }
    // Drawn by y, so nearer things cover farther ones.
    Entity2[] sorted = new Entity2[entities.length];
    System.arraycopy(entities, 0, sorted, 0, sorted.length);
    // An insertion sort, which keeps entities with equal y in their array order.
    for(int i = 1; i < sorted.length; i++)
    {
      for(int j = i; j > 0 && sorted[j - 1].attributes[9] > sorted[j].attributes[9]; j--)
      {
        Entity2 swap = sorted[j];
        sorted[j] = sorted[j - 1];
        sorted[j - 1] = swap;
      }
    }
    for(int i = 0; i < sorted.length; i++)
    {
      if(!sorted[i].hasFlag(0x100))
      {
        sorted[i].render(g, sorted[i].attributes[8] - camX, sorted[i].attributes[9] + dy);
      }
    }
    // Walks backwards, so removing a finished sprite does not skip the next one.
    for(int i = Sprite.spawned.size() - 1; i >= 0; i--)
    {
      Sprite sprite = (Sprite) Sprite.spawned.elementAt(i);
      // Spawned effects hang from their point.
      if(sprite.draw(g, sprite.x, sprite.y, -32, false))
      {
        Sprite.spawned.removeElementAt(i);
      }
    }
    // The screen is white for flashStep frames, then clear for flashStep frames; with step 2,
    // frames % 4 below 2 means white.
    if(flashStep > 0 && now < flashEnd && frames % (flashStep * 2) < flashStep)
    {
      g.setColor(0xffffff);
      g.fillRect(0, 0, 240, 320);
    }
  }

  public void run()
  {
    while(true)
    {
      long start = System.currentTimeMillis();
      // The lock is held only for the update; repainting takes it again in paint.
      synchronized(Game.class)
      {
        if(!running)
        {
          break;
        }
        step();
      }
      repaint();
      serviceRepaints();
      try
      {
        // Aims at 50 ms a frame but sleeps at least 5 ms; for example, a 20 ms step sleeps 30 ms.
        Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
      }
      catch(InterruptedException e)
      {
      }
    }
    midlet.notifyDestroyed();
  }

  protected void keyPressed(int keyCode)
  {
    Input.keyPressed(keyCode);
  }

  protected void keyRepeated(int keyCode)
  {
    // A repeat counts as a fresh press.
    Input.keyPressed(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    Input.keyReleased(keyCode);
  }
}
