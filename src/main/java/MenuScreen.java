/*
 * Runs the game's menu, HUD, inventory, skill, quest and shop screens, and draws them from sprite
 * and layout tables read out of resources. loadData must run first: it fills the frame and layout
 * tables and caches every rectangle layout under its packed id. preloadImages then decodes the
 * images those layouts need. A fixed stack of screen states is changed only through pushState and
 * popState, which also set up and release each screen's shared fields. updateState handles input
 * for the top state only, while paint draws every stacked state from the bottom up and then the
 * animated cursor trail. Many fields are shared scratch values that these steps read and overwrite
 * in turn.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Decoded images indexed by image id. loadData sizes the array from the first short of ur.bin,
    * and loadImages fills entries on demand; a null entry has not been decoded yet.
    */
   private static Image[] sprites;
   /**
    * One short row per frame. A drawable frame holds image id, source x, y, width, height and an
    * optional transform at index 5. A frame whose index 0 is negative is a rectangle marker
    * instead, and loadData reads its width and height from indexes 4 and 5.
    */
   private static short[][] spriteFrames;
   /**
    * Indexed by group, page and item. Each item is a flat run of (frameId, offsetX, offsetY)
    * triples, with offsets measured from the point the group is drawn at.
    */
   private static short[][][][] layoutGroups;
   /**
    * Maps the decimal string of a packed layout id to rectangles of the form {kind, x, y, width,
    * height} in screen coordinates. Only items that contain rectangle frames get an entry.
    */
   private static Hashtable layoutCache;
   /**
    * Whole-screen rectangle in the same five-field form as the layout rectangles, so drawLayout
    * can centre a group on the screen with drawCenteredAt.
    */
   private static int[] screenBounds;
   private static int prevState;
   private static int state;
   /**
    * Screen states from bottom to top, with -1 in unused slots; stackTop is the index of the top
    * entry, or -1 when the stack is empty.
    */
   private static int[] stateStack;
   private static int stackTop;
   /**
    * Scratch rectangle shared by the paint helpers. drawTextAligned reads it for right and left
    * alignment, so it must be set before those calls.
    */
   private static int[] currentRect;
   /**
    * Rectangle list the current paint or update step works from. It is set in pushState, in paint
    * and in the draw helpers, and case 11 of updateState reads whatever the shop paint left here.
    */
   private static int[][] currentLayout;
   private static String[] mainMenuItems;
   private static boolean helpOpen;
   private static boolean aboutOpen;
   private static boolean exitConfirmOpen;
   private static boolean noSaveOpen;
   private static boolean deleteSaveOpen;
   private static int[][] menuLayout;
   private static Menu mainMenu;
   private static int selectedIndex;
   /**
    * Frame counter from 0 to 3 that paint uses for the main menu arrows; arrowOffset keeps its
    * value between the phases that set it.
    */
   private static int arrowPhase;
   private static int arrowOffset;
   private static int aboutPage;
   private static int dialogScroll;
   private static int[][] mainMenuRects;
   private static int[][] statusRects;
   private static int[][] skillRects;
   private static int[][] itemRects;
   private static int[][] equipRects;
   private static int[][] taskRects;
   private static int[][] panelRects;
   private static Menu subMenu;
   private static int subMenuIndex;
   private static Menu statusMenu;
   private static Map avatarSprite;
   private static short[] avatarFrame;
   private static boolean itemActionOpen;
   private static int[][] equipSlotRects;
   private static final String[] equipActions;
   private static Menu gridMenu;
   private static int[][] gridItems;
   private static Menu actionMenu;
   /**
    * Cell of the bag or shop grid the menu reports. scrollTop is the first of the three visible
    * rows, and cursorRowInView is the row relative to it.
    */
   private static int gridRow;
   private static int gridCol;
   private static int cursorRowInView;
   private static int scrollTop;
   private static boolean actionOpen;
   private static int actionIndex;
   private static Equipment[] bagItems;
   private static Equipment selectedItem;
   private static Map iconSprite;
   private static short[] iconFrame;
   private static String[] itemActionLabels;
   private static int tipX;
   private static int tipY;
   private static String tooltip;
   private static boolean textScrollDone;
   private static int[][] actionRects;
   private static int textScroll;
   /**
    * One flag per skill slot. A value of 1 marks the skill as active; the HUD, the skill screen
    * and the unlock checks all read it.
    */
   public static byte[] skillFlags;
   /**
    * Counts updates since the text was reset, capped at 10; reaching the cap sets textScrollDone,
    * which lets the item and quest text start scrolling.
    */
   private static int idleTicks;
   private static int selectedTaskIndex;
   private static String skillDesc;
   private static String skillName;
   /**
    * Number of skills already paid for. Entering the skill screen recounts it from skillFlags, and
    * leaving that screen resets it to zero, so the count is not added up again on each visit.
    */
   private static int skillPointsSpent;
   private static int[] skillPos;
   public static String[] taskNames;
   public static String[] taskDescs;
   private static Menu taskMenu;
   private static int[] taskVisible;
   private static int taskCount;
   private static Entity[] equipItems;
   private static int[][] shopRects;
   private static Equipment equippedItem;
   private static Menu goodsMenu;
   private static boolean notEnoughMoney;
   private static String itemName;
   private static String itemDesc;
   private static String itemExtra;
   private static int loadProgress;
   private static int[][] loadingRects;
   private static int loadingScroll;
   private static final String[] tips;
   private static String currentTip;
   private static int[][] tipRects;
   /**
    * Icon animation and scratch coordinates for HUD icons. paint and updateState reuse cursorX and
    * cursorY as a plain drawing position, not as the trail position.
    */
   private static Map cursorSprite;
   private static int cursorX;
   private static int cursorY;
   private static int lastIconId;
   private static final String[] pauseMenuItems;
   private static boolean confirmReturnOpen;
   /**
    * Flags and counters for the pause menu's slide animation. introDone becomes true once the
    * slide-out ends, and updateState then leaves the pause state.
    */
   private static boolean introSlidingIn;
   private static boolean introSlidingOut;
   private static Menu pauseMenu;
   private static int pauseSelected;
   private static boolean introDone;
   private static int slideTicks;
   private static int slideY;
   private static Hero player;
   /**
    * Modal message shared by the item, skill and shop screens. showMessage fills the fields, and
    * drawMessage renders them.
    */
   private static boolean messageOpen;
   private static String msgLine;
   private static String msgLeftBtn;
   private static String msgRightBtn;
   private static int msgTimeout;
   private static int msgTicks;
   /**
    * Characters that have digit glyph sprites; a character's index here is added to the base
    * sprite id of the chosen font in drawText.
    */
   private static final char[] digitChars;
   /**
    * For each of the eight fonts used by drawText, the advance width and the glyph height in
    * pixels.
    */
   private static final int[][] fontMetrics;
   /**
    * Cursor trail motion. lastTarget is the trail head's current position, target is where it is
    * heading, and step is a per-frame vector of length 30 toward the target.
    */
   private static int lastTargetX;
   private static int lastTargetY;
   private static int targetX;
   private static int targetY;
   private static int stepX;
   private static int stepY;
   private static int angle;
   private static int[][] trail;
   /**
    * Gates drawCursorTrail. The states that show a moving cursor set it to true, and leaving
    * states clears it.
    */
   public static boolean active;
   
   static {
      // Rectangle 0 starts at the origin and spans a 240 by 320 screen, so its centre is (120,
      // 160). loadData uses the same centre when it turns layout offsets into screen positions.
      screenBounds = new int[]{0, 0, 0, 240, 320};
      // Holds up to 15 stacked states. The -1 top index means the stack starts empty.
      stateStack = new int[15];
      stackTop = -1;
      currentRect = new int[5];
      mainMenuItems = new String[]{"新游戏", "继续游戏", "声音  开", "帮助", "关于", "退出"};
      arrowPhase = 0;
      arrowOffset = 0;
      aboutPage = 0;
      equipActions = new String[]{"卸下", "丢弃"};
      itemActionLabels = new String[]{"使用", "设为*键", "设为#键", "卖出", "丢弃"};
      tooltip = null;
      textScroll = 0;
      skillFlags = new byte[10];
      skillPointsSpent = 0;
      skillPos = new int[2];
      tips = new String[]{"【小提示】 每升3级可获得一个技能点，可用来激活新的技能。",
            "【小提示】游戏中0键召唤宠物，主角可与宠物发动强大合体技能。",
            "【小提示】 遇到强大的敌人，请努力提升等级后，再来挑战。",
            "【小提示】 多到保存点保存游戏，可使游戏更容易。"};
      pauseMenuItems = new String[]{"继续游戏", "帮助", "声音", "返回主菜单"};
      pauseMenu = new Menu();
      // A character's position in this list is its glyph index, so '0' is glyph 0 and '/' is glyph
      // 12.
      digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '+', '/'};
      // There is one row per font case in drawText, numbered 0 to 7; each row gives the advance
      // width and then the height.
      fontMetrics = new int[][]{{6, 7}, {15, 15}, {8, 10}, {4, 5}, {4, 5}, {10, 14}, {15, 14}, {16, 17}};
      // Three trail points, newest first. Each point is an {x, y} pair.
      trail = new int[3][2];
      active = false;
   }

   /**
    * Draws the scroll thumb, sprite group 327682 (group 5, page 0, item 2 under the id packing),
    * inside rect. Its y moves from the top of the rectangle down through rect height minus 26
    * pixels. For example, with 4 rows, position 2 and a height of 110, y = top + 2 * 84 / 3 = top
    * + 56. A count of 1 keeps the thumb at the top and avoids dividing by zero, and a count of
    * zero or less draws nothing.
    */
   private static final void drawScrollBar(Graphics g, int count, int position, int[] rect) {
      if (count <= 0) {
         return;
      }
      int x = rect[1];
      int y = rect[2];
      if (count != 1) {
         y += position * (rect[4] - 26) / (count - 1);
      }

      drawSpriteGroup(g, 327682, x, y);
   }

   /**
    * Reads ud.bin as nested, length-prefixed big-endian shorts: first the frame table, then the
    * group, page and item table. From ur.bin it reads only the image count, to size sprites. Any
    * exception while reading is caught and ignored, and the method goes on with whatever was
    * built. It then resets the state stack and builds layoutCache from the rectangle frames.
    */
   public static void loadData() {
      try {
         DataInputStream stream = Game.openResource("ud.bin");
         spriteFrames = new short[stream.readShort()][];

         // Each frame row is prefixed by its own length, so rows can have different sizes, for
         // example with or without the transform at index 5.
         for (int frame = 0; frame < spriteFrames.length; ++frame) {
            spriteFrames[frame] = new short[stream.readShort()];

            for (int k = 0; k < spriteFrames[frame].length; ++k) {
               spriteFrames[frame][k] = stream.readShort();
            }
         }

         layoutGroups = new short[stream.readShort()][][][];

         for (int group = 0; group < layoutGroups.length; ++group) {
            layoutGroups[group] = new short[stream.readShort()][][];

            for (int page = 0; page < layoutGroups[group].length; ++page) {
               layoutGroups[group][page] = new short[stream.readShort()][];

               for (int item = 0; item < layoutGroups[group][page].length; ++item) {
                  layoutGroups[group][page][item] = new short[stream.readShort()];

                  for (int k = 0; k < layoutGroups[group][page][item].length; ++k) {
                     layoutGroups[group][page][item][k] = stream.readShort();
                  }
               }
            }
         }

         stream.close();
         DataInputStream imageStream = Game.openResource("ur.bin");
         sprites = new Image[imageStream.readShort()];
         imageStream.close();
      } catch (Exception e) {
      }

      // The stack is emptied here, so the first pushState starts from the bottom slot.
      state = -1;
      prevState = -1;

      for (int i = stateStack.length - 1; i >= 0; --i) {
         stateStack[i] = -1;
      }

      layoutCache = new Hashtable();
      // frames with a negative image index mark layout rectangles, not drawable sprites
      Hashtable rectFrames = new Hashtable();

      // Frame ids are stored as strings so they can be looked up against the string form of the
      // first short of each triple.
      for (int frame = 0; frame < spriteFrames.length; ++frame) {
         if (spriteFrames[frame][0] < 0) {
            rectFrames.put(String.valueOf(frame), spriteFrames[frame]);
         }
      }

      if (rectFrames.size() != 0) {
         for (int group = 0; group < layoutGroups.length; ++group) {
            for (int page = 0; page < layoutGroups[group].length; ++page) {
               for (int item = 0; item < layoutGroups[group][page].length; ++item) {
                  Vector rects = new Vector();
                  // An item with fewer than three shorts still has its first frame id checked,
                  // because count never drops below 1.
                  int entries = layoutGroups[group][page][item].length / 3;
                  int count = entries == 0 ? 1 : entries;

                  for (int k = 0; k < count; ++k) {
                     String key = String.valueOf(layoutGroups[group][page][item][k * 3]);
                     if (rectFrames.containsKey(key)) {
                        short[] frame = (short[]) rectFrames.get(key);
                        short kind = frame[0];
                        short width = frame[4];
                        short height = frame[5];
                        short x = layoutGroups[group][page][item][k * 3 + 1];
                        short y = layoutGroups[group][page][item][k * 3 + 2];
                        // Layout offsets give a rectangle's centre relative to the screen centre
                        // (120, 160); this converts that to a top-left corner. For example, a
                        // frame 40 wide and 20 high at offset (-50, 30) becomes {kind, 50, 180,
                        // 40, 20}.
                        rects.addElement(new int[]{kind, x - (width >> 1) + 120, y - (height >> 1) + 160, width, height});
                     }
                  }

                  if (rects.size() != 0) {
                     // Copies the collected rectangles into an array in insertion order. Indexes
                     // into the cached layout therefore follow the order of the triples in the
                     // resource. For example, group 3, page 1, item 0 is cached under 3<<16 | 1<<8
                     // | 0 = 196864.
                     int[][] result = new int[rects.size()][5];
                     int source = 0;
                     int target = 0;
                     while (target < result.length) {
                        result[target] = (int[]) rects.elementAt(source);
                        target++;
                        source++;
                     }

                     // layout ids pack group, page and item into one int
                     layoutCache.put(String.valueOf(group << 16 | page << 8 | item), result);
                  }
               }
            }
         }
      }
   }

   /**
    * Gathers the image id of every drawable frame used by any layout whose image is not decoded
    * yet, then decodes them in one pass over ur.bin. An id may be listed more than once;
    * loadImages decodes each image once because it checks for null first. It relies on loadData
    * having filled spriteFrames, layoutGroups and sprites.
    */
   public static void preloadImages() {
      Vector missing = new Vector();

      for (int group = 0; group < layoutGroups.length; ++group) {
         short[][][] pages = layoutGroups[group];

         for (int page = 0; page < pages.length; ++page) {
            short[][] items = pages[page];

            for (int item = 0; item < items.length; ++item) {
               short[] entries = items[item];

               for (int k = 0; k < entries.length; k += 3) {
                  short frameId = entries[k];
                  short imageId;
                  // A negative image id marks a rectangle frame, which has no image to load.
                  if ((imageId = spriteFrames[frameId][0]) >= 0 && sprites[imageId] == null) {
                     missing.addElement(new int[]{imageId});
                  }
               }
            }
         }
      }

      int[] ids = new int[missing.size()];

      for (int i = 0; i < ids.length; ++i) {
         ids[i] = ((int[]) missing.elementAt(i))[0];
      }

      loadImages("ur.bin", ids);
   }

   /**
    * ur.bin holds a leading short, which loadData uses as the image count, then a record count,
    * then records of (short id, int byte length, bytes). Only records whose id is in ids and not
    * yet decoded are turned into images; every other record's bytes are skipped, so the stream
    * stays aligned on record boundaries.
    */
   private static void loadImages(String fileName, int[] ids) {
      try {
         DataInputStream stream = Game.openResource(fileName);
         stream.readShort();
         short count = stream.readShort();

         for (int i = 0; i < count; ++i) {
            short imageId = stream.readShort();
            int size = stream.readInt();
            boolean wanted = false;

            for (int k = 0; k < ids.length; ++k) {
               if (ids[k] == imageId) {
                  wanted = true;
                  break;
               }
            }

            if (wanted && sprites[imageId] == null) {
               byte[] data = new byte[size];
               stream.read(data);
               sprites[imageId] = Image.createImage(data, 0, data.length);
            } else {
               stream.skip(size);
            }
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Returns null for an id whose item had no rectangle frames, because such ids are never put in
    * layoutCache.
    */
   private static int[][] getLayout(int id) {
      return (int[][]) layoutCache.get(String.valueOf(id));
   }

   /**
    * Unpacks the id into group (bits 16 to 23), page (bits 8 to 15) and item (bits 0 to 7), then
    * draws each frame of that item. Each frame is drawn with its top-left at the anchor point plus
    * its offset, minus half the frame's size, so the offset marks the frame's centre. Rectangle
    * frames draw nothing, but their two offsets are still skipped so the triples stay aligned. For
    * example, id 131073 unpacks to group 2, page 0, item 1.
    */
   public static void drawSpriteGroup(Graphics g, int id, int x, int y) {
      short[] group = layoutGroups[id >> 16 & 255][id >> 8 & 255][id & 255];
      int length = group.length;
      int i = 0;

      while (i < length) {
         short frameId = group[i++];
         short[] frame = spriteFrames[frameId];
         if (frame[0] < 0) {
            i += 2;
            continue;
         }

         short transform;
         if (frame.length > 5) {
            transform = frame[5];
         } else {
            transform = 0;
         }

         short offsetX = group[i++];
         short offsetY = group[i++];
         // Anchor 20 is TOP|LEFT, so the computed point is the top-left corner; the transform
         // defaults to 0 when the frame row has no index 5.
         Game.drawRegion(g, sprites[frame[0]], frame[1], frame[2], frame[3], frame[4], x + offsetX - (frame[3] >> 1), y + offsetY - (frame[4] >> 1), 20, transform);
      }
   }

   /**
    * Uses the centre of rect as the group's anchor point. With screenBounds that centre is (120,
    * 160), which matches the origin loadData used for rectangle offsets.
    */
   private static void drawCenteredAt(Graphics g, int id, int[] rect) {
      drawSpriteGroup(g, id, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
   }

   private static void drawLayout(Graphics g, int id) {
      drawCenteredAt(g, id, screenBounds);
   }

   // '&' breaks a line, '$' breaks a line and switches the rest to the highlight colour
   private static int drawWrappedText(Graphics g, String text, int scroll, int[] rect, int anchor) {
      int left = rect[1];
      int top = rect[2];
      int width = rect[3];
      int height = rect[4];
      String line = null;
      int lineWidth = 0;
      int x = left;
      int y = top;
      int bottom = 0;
      int color = g.getColor();
      int start = 0;
      boolean highlight = false;

      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         lineWidth += TextRenderer.charWidth(ch);
         if (ch == '&') {
            line = text.substring(start, i);
            start = i + 1;
            lineWidth = 0;
         } else if (ch == '$') {
            highlight = true;
            line = text.substring(start, i);
            start = i + 1;
            lineWidth = 0;
         } else if (lineWidth > width) {
            i--;
            line = text.substring(start, i + 1);
            lineWidth = 0;
            start = i + 1;
         } else if (i == text.length() - 1) {
            line = text.substring(start, i + 1);
            lineWidth = 0;
         }

         if (line != null) {
            g.setClip(left, top, width, height);
            // Anchor 17 (HCENTER|TOP) moves x to the centre and then falls through to the drawing
            // call. Anchor 20 draws at the left edge. Any other anchor still counts lines and
            // height but draws nothing.
            switch (anchor) {
               case 17:
                  x = left + width / 2;
               case 20:
                  TextRenderer.drawString(g, line, x, y + scroll, anchor, color);
                  break;
               default:
                  break;
            }

            y += 15;
            bottom = y;
            line = null;
            // The colour changes only after the line that ended at '$' has been drawn, so the
            // highlight starts on the text that follows the marker.
            if (highlight) {
               color = 3353554;
            }

            // The clip is reset to the full screen after every line, which also replaces any clip
            // the caller had set before this call.
            g.setClip(0, 0, 240, 320);
         }
      }

      return bottom - top;
   }

   /**
    * Handles input for the top state only and returns 0 for every state it knows, or -1 otherwise.
    * A result of -1 from Menu.update triggers the selected entry, -2 backs out of the screen and
    * -3 restarts the text scroll. Presses are cleared after they are handled, before the next
    * check in the same branch.
    */
   public static int updateState() {
      switch (state) {
         case 0:
            return 0;
         case 1:
            // Only one overlay on the main menu takes input per update, checked in this order:
            // exit confirmation, about pages, help, delete-save confirmation, then the no-save
            // notice. The menu itself is reached only when none of them is open.
            if (exitConfirmOpen) {
               if (Input.isPressed(20608)) {
                  Input.clear();
                  Game.running = false;
               } else if (Input.isPressed(40960)) {
                  Input.clear();
                  exitConfirmOpen = false;
               }
            } else if (aboutOpen) {
               // The about screen has two pages, 0 and 1, and both ends clamp instead of wrapping.
               if (Input.isPressed(1)) {
                  Input.clear();
                  if (--aboutPage < 0) {
                     aboutPage = 0;
                  }
               }

               if (Input.isPressed(2)) {
                  Input.clear();
                  if (++aboutPage > 1) {
                     aboutPage = 1;
                  }
               }

               if (Input.isPressed(40960)) {
                  Input.clear();
                  aboutOpen = false;
               }
            } else if (helpOpen) {
               if (Input.isPressed(40960)) {
                  Input.clear();
                  helpOpen = false;
               }
            } else if (deleteSaveOpen) {
               // Confirming deletes the save, starts a fresh game, leaves the menu state and hands
               // control to game state 3. Cancelling just closes the prompt.
               if (Input.isPressed(20608)) {
                  Input.clear();
                  deleteSaveOpen = false;
                  Game.deleteSave();
                  Game.initGame(0);
                  popState();
                  Game.setState((byte) 3);
               }

               if (Input.isPressed(40960)) {
                  Input.clear();
                  deleteSaveOpen = false;
               }
            } else if (noSaveOpen) {
               if (Input.isPressed(40960)) {
                  Input.clear();
                  noSaveOpen = false;
               }
            } else {
               int action = mainMenu.update(1);
               selectedIndex = mainMenu.getSelected();
               if (action == -1) {
                  switch (selectedIndex) {
                     case 0:
                        // With a save present, a new game first asks before deleting it; without
                        // one it starts at once.
                        if (Game.hasSave) {
                           deleteSaveOpen = true;
                        } else {
                           Game.initGame(0);
                           popState();
                           Game.setState((byte) 3);
                        }
                        break;
                     case 1:
                        if (Game.hasSave) {
                           Game.openStore("ssrg", 1);
                           Game.loadGame();
                           popState();
                           Game.setState((byte) 3);
                        } else {
                           noSaveOpen = true;
                        }
                        break;
                     case 2:
                        Sound.enabled = !Sound.enabled;
                        Sound.saveSetting();
                        break;
                     case 3:
                        helpOpen = true;
                        dialogScroll = 40;
                        break;
                     case 4:
                        aboutOpen = true;
                        aboutPage = 0;
                        break;
                     case 5:
                        exitConfirmOpen = true;
                        break;
                     default:
                        break;
                  }
               }
            }

            return 0;
         case 2:
            // Closing the pause menu first plays the slide-out in drawPauseMenu; this pops back
            // only once that has set introDone.
            if (introDone) {
               Sound.resumeMusic();
               popState();
               Game.setState((byte) 4);
            } else {
               // While the return confirmation or the help dialog is open, the pause menu gets no
               // input. Confirming the return pops the pause state and switches the game to state
               // 2.
               if (confirmReturnOpen) {
                  if (Input.isPressed(20608)) {
                     Input.clear();
                     confirmReturnOpen = false;
                     popState();
                     Game.setState((byte) 2);
                  }

                  if (Input.isPressed(40960)) {
                     Input.clear();
                     confirmReturnOpen = false;
                  }

                  return 0;
               }

               if (helpOpen) {
                  if (Input.isPressed(40960)) {
                     Input.clear();
                     helpOpen = false;
                  }

                  return 0;
               }

               // active is set again on each update because opening help or the return prompt
               // clears it, which hides the cursor trail under those overlays.
               active = true;
               int action = pauseMenu.update(2);
               pauseSelected = pauseMenu.getSelected();
               switch (action) {
                  // Backing out and choosing the first entry both start the slide-out animation,
                  // not an immediate exit; the pop happens once drawPauseMenu finishes the slide.
                  case -2:
                     introSlidingOut = true;
                     break;
                  case -1:
                     switch (pauseSelected) {
                        case 0:
                           introSlidingOut = true;
                           break;
                        case 1:
                           helpOpen = true;
                           active = false;
                           break;
                        case 2:
                           if (Sound.isOn()) {
                              Sound.turnOff();
                           } else {
                              Sound.turnOn();
                              Sound.play();
                           }
                           break;
                        case 3:
                           active = false;
                           confirmReturnOpen = true;
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
            }

            return 0;
         case 3: {
            // The sub menu is one column of five entries. The cursor trail follows the selected
            // rectangle, and cursorX/cursorY are set to its centre, 3 pixels higher.
            int action = subMenu.update(1);
            subMenuIndex = subMenu.getSelected();
            setCursorTarget(mainMenuRects[subMenuIndex], true);
            cursorX = mainMenuRects[subMenuIndex][1] + mainMenuRects[subMenuIndex][3] / 2;
            cursorY = mainMenuRects[subMenuIndex][2] + mainMenuRects[subMenuIndex][4] / 2 - 3;
            switch (action) {
               case -2:
                  Sound.resumeMusic();
                  popState();
                  Game.setState((byte) 4);
                  active = false;
                  break;
               // Each entry replaces the sub menu with its screen, states 6 to 10, by popping
               // before pushing. The stack depth stays the same, and each screen returns by
               // pushing state 3 again.
               case -1:
                  switch (subMenuIndex) {
                     case 0:
                        popState();
                        pushState(6);
                        break;
                     case 1:
                        popState();
                        pushState(7);
                        break;
                     case 2:
                        popState();
                        pushState(8);
                        break;
                     case 3:
                        popState();
                        pushState(9);
                        break;
                     case 4:
                        popState();
                        pushState(10);
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }

            return 0;
         }
         case 4:
            return 0;
         case 5:
            return 0;
         case 6: {
            // The status screen has two entries, and the selected index also picks the matching
            // animation from Game.animations. The avatar's drawing point is always taken from
            // statusRects[2], whichever entry is selected.
            int action = statusMenu.update(1);
            selectedIndex = statusMenu.getSelected();
            setCursorTarget(statusRects[selectedIndex], false);
            cursorX = statusRects[2][1] + statusRects[2][3] / 2 - 6;
            cursorY = statusRects[2][2] + statusRects[2][4] / 2 + 30;
            avatarSprite = Game.animations[selectedIndex];
            if (action == -2) {
               Input.clear();
               popState();
               pushState(3);
            }

            return 0;
         }
         case 7:
            // In the equipment action prompt, actionIndex moves between its two labels and is
            // clamped rather than wrapped. Confirming always unequips the selected item, and only
            // choice 0 also passes it to Dungeon.addItem.
            if (itemActionOpen) {
               if (Input.isPressed(2)) {
                  Input.clear();
                  if (++actionIndex > 1) {
                     actionIndex = 1;
                  }
               }

               if (Input.isPressed(1)) {
                  Input.clear();
                  if (--actionIndex < 0) {
                     actionIndex = 0;
                  }
               }

               if (Input.isPressed(20608)) {
                  Input.clear();
                  Hero.instance.unequip(selectedItem.id);
                  if (actionIndex == 0) {
                     Dungeon.addItem(selectedItem);
                  }

                  itemActionOpen = false;
               }

               if (Input.isPressed(40960)) {
                  Input.clear();
                  itemActionOpen = false;
               }

               setCursorTarget(equipSlotRects[actionIndex], false);
            } else if (Input.isPressed(40960)) {
               Input.clear();
               popState();
               pushState(3);
            } else {
               if (Input.isPressed(20608)) {
                  Input.clear();
                  // An equipmentIds entry of -1 marks an empty slot, which has no item to act on.
                  if (Hero.instance.equipmentIds[selectedIndex] != -1) {
                     itemActionOpen = true;
                  }
               }

               // Each direction mask jumps straight to one fixed slot (4 to slot 1, 8 to slot 3, 1
               // to slot 0, 2 to slot 2), so slot movement does not depend on the current slot.
               if (Input.isPressed(4)) {
                  Input.clear();
                  selectedIndex = 1;
               }

               if (Input.isPressed(8)) {
                  Input.clear();
                  selectedIndex = 3;
               }

               if (Input.isPressed(1)) {
                  Input.clear();
                  selectedIndex = 0;
               }

               if (Input.isPressed(2)) {
                  Input.clear();
                  selectedIndex = 2;
               }

               setCursorTarget(equipRects[selectedIndex], false);
               // The shown name, description and extra info are refreshed only when the slot holds
               // an item. An empty slot leaves the previous strings in place, but clears
               // selectedItem.
               if (Hero.instance.equipmentIds[selectedIndex] != -1) {
                  selectedItem = Equipment.byId(Hero.instance.equipmentIds[selectedIndex]);
               } else {
                  selectedItem = null;
               }

               if (selectedItem != null) {
                  itemName = selectedItem.name;
                  itemDesc = selectedItem.description;
                  itemExtra = selectedItem.getInfo();
               }
            }

            return 0;
         case 8:
            // After about ten updates without a reset, the item tooltip starts to scroll;
            // drawItemScreen checks textScrollDone before moving it.
            if (++idleTicks > 10) {
               textScrollDone = true;
               idleTicks = 10;
            }

            // An open message takes priority over the action list and the grid, and only the 20608
            // mask closes it.
            if (messageOpen) {
               if (Input.isPressed(20608)) {
                  messageOpen = false;
               }
            } else if (actionOpen) {
               int action = actionMenu.update(2);
               actionIndex = actionMenu.getSelected();
               setCursorTarget(actionRects[actionIndex], false);
               switch (action) {
                  case -2:
                     actionOpen = false;
                     break;
                  case -1:
                     switch (actionIndex) {
                        case 0:
                           // Items whose getType is 0 are refused with a message. Otherwise the
                           // item is applied to the hero, Dungeon.updateItem is told with 1, and
                           // the grid is rebuilt from Dungeon.getItems so the change shows at
                           // once.
                           if (selectedItem.getType() == 0) {
                              showMessage("无法使用！", "确定", "");
                              messageOpen = true;
                              actionOpen = false;
                              break;
                           }

                           Hero.instance.applyEquipment(selectedItem);
                           Dungeon.updateItem(selectedItem.id, 1);
                           resetGridSelection();
                           updateGridScroll();
                           messageOpen = true;
                           actionOpen = false;
                           showMessage("使用成功！", "确定", "");
                           break;
                        case 1:
                           // Only type 3 items can be bound. Binding to the star slot clears the
                           // hash slot if it already holds the same id, so one item never sits on
                           // both hotkeys; case 2 below does the reverse.
                           if (selectedItem.getType() == 3) {
                              if (Dungeon.hotkeyHash != null && Dungeon.hotkeyHash.id == selectedItem.id) {
                                 Dungeon.hotkeyHash = null;
                              }

                              Dungeon.hotkeyStar = selectedItem;
                           } else {
                              messageOpen = true;
                              showMessage("无法设置为快捷键！", "确定", "");
                           }

                           actionOpen = false;
                           break;
                        case 2:
                           if (selectedItem.getType() == 3) {
                              if (Dungeon.hotkeyStar != null && Dungeon.hotkeyStar.id == selectedItem.id) {
                                 Dungeon.hotkeyStar = null;
                              }

                              Dungeon.hotkeyHash = selectedItem;
                           } else {
                              messageOpen = true;
                              showMessage("无法设置为快捷键！", "确定", "");
                           }

                           actionOpen = false;
                           break;
                        case 3:
                           // The sale pays half the value at key 13 for the whole stack, with
                           // integer division. For example, 3 items worth 40 give 60 gold, and 1
                           // item worth 25 gives 12.
                           Dungeon.updateItem(selectedItem.id, -1);
                           Hero.instance.addGold(selectedItem.count * selectedItem.getValue(13, 0) / 2);
                           resetGridSelection();
                           updateGridScroll();
                           actionOpen = false;
                           break;
                        case 4:
                           Dungeon.updateItem(selectedItem.id, -1);
                           resetGridSelection();
                           updateGridScroll();
                           actionOpen = false;
                           break;
                        default:
                           break;
                     }
                     break;
                  default:
                     break;
               }
            } else {
               // Grid mode. updateGridScroll first keeps the selected row inside the three-row
               // view, then the cell's id is matched against the bag; if several bag entries share
               // the id, the last one wins. A null match leaves selectedItem null, and the action
               // list then refuses to open.
               int action = gridMenu.update(0);
               selectedIndex = gridMenu.getSelected();
               gridRow = gridMenu.getRow();
               gridCol = gridMenu.getColumn();
               updateGridScroll();
               Equipment found = null;
               int length = bagItems.length;

               for (int i = 0; i < length; ++i) {
                  if (gridMenu.get(gridRow, gridCol) == bagItems[i].id) {
                     found = bagItems[i];
                  }
               }

               selectedItem = found;
               if (found != null) {
                  itemName = selectedItem.name;
                  itemDesc = selectedItem.description;
                  itemExtra = selectedItem.getInfo();
               }

               switch (action) {
                  case -3:
                     resetTextScroll();
                     break;
                  case -2:
                     popState();
                     pushState(3);
                     break;
                  case -1:
                     if (selectedItem != null) {
                        actionOpen = true;
                     }
                     break;
                  default:
                     break;
               }
            }

            return 0;
         case 9:
            if (messageOpen) {
               if (Input.isPressed(20608)) {
                  messageOpen = false;
               }

               return 0;
            }

            // The cursor target is set from the index before this update's move, so the trail
            // reaches a new slot on the following update.
            setCursorTarget(skillRects[selectedIndex], false);
            // Masks 1 and 2 step through all ten slots in order and wrap between 0 and 9.
            if (Input.isPressed(1)) {
               Input.clear();
               if (selectedIndex == 0) {
                  selectedIndex = 9;
               } else {
                  --selectedIndex;
               }

               refreshSkillInfo();
            } else if (Input.isPressed(2)) {
               Input.clear();
               if (selectedIndex == 9) {
                  selectedIndex = 0;
               } else {
                  ++selectedIndex;
               }

               refreshSkillInfo();
            } else if (Input.isPressed(4)) {
               Input.clear();
               if (selectedIndex == 0) {
                  selectedIndex = 9;
               } else if (selectedIndex == 1) {
                  selectedIndex = 1;
               } else if (selectedIndex == 4) {
                  selectedIndex = 9;
               } else if (selectedIndex == 7) {
                  selectedIndex = 2;
               } else if (selectedIndex > 7) {
                  selectedIndex -= 3;
               } else {
                  selectedIndex -= 2;
               }

               refreshSkillInfo();
            } else if (Input.isPressed(8)) {
               Input.clear();
               if (selectedIndex == 2) {
                  selectedIndex = 7;
               } else if (selectedIndex != 5 && selectedIndex != 6) {
                  if (selectedIndex != 7 && selectedIndex != 8) {
                     if (selectedIndex == 9) {
                        selectedIndex = 4;
                     } else {
                        selectedIndex += 2;
                     }
                  } else {
                     selectedIndex -= 7;
                  }
               } else {
                  selectedIndex += 3;
               }

               refreshSkillInfo();
            } else if (Input.isPressed(20608)) {
               Input.clear();
               if (skillFlags[selectedIndex] != 1) {
                  // A new skill needs three points of stats[9] per skill, counting the one being
                  // bought. With one skill already spent, stats[9] must be at least 6.
                  if (Hero.instance.stats[9] >= (skillPointsSpent + 1) * 3) {
                     int rows = Item.skillTree.length;

                     // Finds the skill's tree position from the value selectedIndex + 1. If the
                     // value appears more than once, the last match is kept.
                     for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < Item.skillTree[row].length; ++col) {
                           if (selectedIndex + 1 == Item.skillTree[row][col]) {
                              skillPos[0] = row;
                              skillPos[1] = col;
                           }
                        }
                     }

                     // a skill below the first tier needs its prerequisite from the tier above
                     boolean unlockable;
                     // The three position adjustments choose which skill in the tier above counts
                     // as the prerequisite for those cells, depending on skills 4 and 8. The
                     // prerequisite is then looked up in the same column of the previous tier.
                     if (skillPos[0] != 0) {
                        if (skillPos[0] == 3 && skillPos[1] == 1 && skillFlags[4] == 1) {
                           skillPos[1] = 2;
                        }

                        if (skillPos[0] == 2 && skillPos[1] == 2) {
                           skillPos[1] = 1;
                        }

                        if (skillPos[0] == 4 && skillFlags[8] == 1) {
                           skillPos[1] = 1;
                        }

                        unlockable = skillFlags[Item.skillTree[skillPos[0] - 1][skillPos[1]] - 1] == 1;
                     } else {
                        unlockable = true;
                     }

                     // On success the skill's Item, id selectedIndex + 2, is applied to the player
                     // and the spent count goes up. skillFlags itself is not written in this
                     // method.
                     if (unlockable) {
                        player.applyItem(new Item(selectedIndex + 2));
                        messageOpen = true;
                        showMessage("技能激活成功！", "确定", "");
                        ++skillPointsSpent;
                     } else {
                        messageOpen = true;
                        showMessage("当前技能无法激活！", "确定", "");
                     }
                  } else {
                     messageOpen = true;
                     showMessage("没有足够的技能点！", "确定", "");
                  }
               } else {
                  messageOpen = true;
                  showMessage("此技能已经激活！", "确定", "");
               }

               Input.clear();
            } else if (Input.isPressed(40960)) {
               Input.clear();
               popState();
               pushState(3);
            }

            return 0;
         case 10: {
            // Tasks are one column of rows, and the menu value is the index into taskNames and
            // taskDescs. The window follows the row one step at a time. For example, moving to row
            // 3 with scrollTop 0 gives scrollTop 1 and cursorRowInView 2.
            int action = taskMenu.update(2);
            selectedIndex = taskMenu.getRow();
            selectedTaskIndex = taskMenu.getSelectedValue();
            if (selectedIndex > scrollTop + 2) {
               ++scrollTop;
            }

            if (selectedIndex < scrollTop) {
               --scrollTop;
            }

            int visible;
            // With fewer than three tasks, only that many visible slots are refreshed, and the
            // rest keep the -1 that pushState set.
            if (taskCount >= 3) {
               visible = 3;
            } else {
               visible = taskCount;
            }

            for (int i = 0; i < visible; ++i) {
               taskVisible[i] = taskMenu.get(scrollTop + i, 0);
            }

            cursorRowInView = selectedIndex - scrollTop;
            setCursorTarget(taskRects[cursorRowInView], false);
            switch (action) {
               case -3:
                  resetTextScroll();
                  break;
               case -2:
                  popState();
                  pushState(3);
                  break;
               default:
                  break;
            }

            return 0;
         }
         case 11: {
            if (++idleTicks > 10) {
               idleTicks = 10;
               textScrollDone = true;
            }

            // While the not-enough-gold notice is shown, only the 20608 mask is handled, and it
            // closes the notice.
            if (notEnoughMoney) {
               if (Input.isPressed(20608)) {
                  Input.clear();
                  notEnoughMoney = false;
               }

               return 0;
            }

            if (messageOpen) {
               if (Input.isPressed(20608)) {
                  Input.clear();
                  // A confirmed purchase checks stats[12] against the price at key 13 and then
                  // subtracts it. For example, 100 gold and a price of 30 leave 70, and the bag
                  // gets a fresh Equipment.byId for the item. If the gold is short, the
                  // confirmation turns into the not-enough notice.
                  if (Hero.instance.stats[12] >= equippedItem.getValue(13, 0)) {
                     Hero.instance.stats[12] -= equippedItem.getValue(13, 0);
                     Dungeon.addItem(Equipment.byId(equippedItem.id));
                     messageOpen = false;
                  } else {
                     showMessage("金币不足！", "确定", "");
                     messageOpen = false;
                     notEnoughMoney = true;
                  }
               }

               if (Input.isPressed(40960)) {
                  Input.clear();
                  messageOpen = false;
               }

               return 0;
            }

            int action = goodsMenu.update(0);
            selectedIndex = goodsMenu.getSelected();
            int itemId = goodsMenu.getSelectedValue();
            // An empty cell returns -1 and clears the three text fields, so drawShopScreen shows
            // no description.
            if (itemId != -1) {
               equippedItem = Equipment.byId(itemId);
               itemName = equippedItem.name;
               itemDesc = equippedItem.description;
               itemExtra = equippedItem.getInfo();
            } else {
               itemName = null;
               itemDesc = null;
               itemExtra = null;
            }

            gridRow = goodsMenu.getRow();
            gridCol = goodsMenu.getColumn();
            if (gridRow > scrollTop + 2) {
               ++scrollTop;
            }

            if (gridRow < scrollTop) {
               --scrollTop;
            }

            for (int row = 0; row < 3; ++row) {
               for (int col = 0; col < 3; ++col) {
                  gridItems[row][col] = goodsMenu.get(scrollTop + row, col);
               }
            }

            cursorRowInView = gridRow - scrollTop;
            // currentLayout here is the shop cell layout, 327681, which pushState sets and
            // drawShopScreen sets again on each paint. Its cells are numbered row * 3 + column
            // within the visible window.
            setCursorTarget(currentLayout[cursorRowInView * 3 + gridCol], false);
            switch (action) {
               case -3:
                  resetTextScroll();
                  break;
               // Backing out closes the shop for good: the state is popped, control goes to game
               // state 4, and the world's shopOpen flag is cleared.
               case -2:
                  popState();
                  Game.setState((byte) 4);
                  Game.world.shopOpen = false;
                  active = false;
                  break;
               case -1:
                  // With no current item, the message is shown through the notEnoughMoney path, so
                  // a single 20608 press closes it without trying to buy.
                  if (equippedItem == null) {
                     showMessage("没有装备", "确定", "");
                     messageOpen = false;
                     notEnoughMoney = true;
                     break;
                  }

                  showMessage("确定购买" + itemName + "？", "确定", "取消");
                  messageOpen = true;
                  break;
               default:
                  break;
            }

            return 0;
         }
         default:
            return -1;
      }
   }

   /**
    * Paints every stacked state from the bottom up, so overlays such as the pause menu or the sub
    * menu are drawn over the HUD or screens beneath them. The cursor trail is drawn last, on top
    * of everything.
    */
   public static void paint(Graphics g) {
      for (int i = 0; i <= stackTop; ++i) {
         switch (stateStack[i]) {
            case 1: {
               Game.fillScreen(g, 0);
               currentLayout = menuLayout;
               drawLayout(g, 0);
               currentRect = currentLayout[0];
               int highlight = -1;
               // Each main menu entry has its own highlight group: ids 256 to 263 are group 0,
               // page 1, items 0 to 7. The sound entry switches between items 3 and 4 depending on
               // the sound state.
               switch (selectedIndex) {
                  case 0:
                     highlight = 256;
                     break;
                  case 1:
                     highlight = 257;
                     break;
                  case 2:
                     if (Sound.isOn()) {
                        highlight = 259;
                     } else {
                        highlight = 260;
                     }
                     break;
                  case 3:
                     highlight = 261;
                     break;
                  case 4:
                     highlight = 262;
                     break;
                  case 5:
                     highlight = 263;
                     break;
                  default:
                     break;
               }

               drawCenteredAt(g, highlight, currentRect);
               // The arrows move only on phases 0 and 2 and keep their offset on 1 and 3, so they
               // shift every other frame. The two arrows move in opposite directions.
               if (arrowPhase == 0) {
                  arrowOffset = 0;
               } else if (arrowPhase == 2) {
                  arrowOffset = -1;
               }

               currentRect = currentLayout[1];
               drawSpriteGroup(g, 1, currentRect[1] + 3 + arrowOffset, currentRect[2] + 6);
               currentRect = currentLayout[2];
               drawSpriteGroup(g, 2, currentRect[1] + 3 - arrowOffset, currentRect[2] + 6);
               if (++arrowPhase > 3) {
                  arrowPhase = 0;
               }

               MathUtil.drawOutlinedText(g, "确定", 0, 320, 36, 16777215, 0);
               if (helpOpen) {
                  drawDialog(g, "帮助", "【基本操作】&移动&  导航键或者数字键2/4/6/8&攻击&  导航中间键或者数字键5键&召唤宠物&  数字0键&其它&  左软键确认，右软键取消。&游戏中左软键调出系统菜单，&右软键调出游戏菜单。");
               }

               if (aboutOpen) {
                  drawDialog(g, "关于", "&客服电话&400-000-0000");
               }

               if (exitConfirmOpen) {
                  Game.fillScreen(g, 3025707);
                  g.setColor(16573562);
                  g.drawString("是否退出游戏？", 120, 154, 17);
                  g.drawString("确定", 0, 320, 36);
                  g.drawString("取消", 240, 320, 40);
               }

               if (noSaveOpen) {
                  Game.fillScreen(g, 3025707);
                  g.setColor(16573562);
                  g.drawString("没有有效的存档", 120, 154, 17);
                  g.drawString("返回", 240, 320, 40);
               }

               if (deleteSaveOpen) {
                  Game.fillScreen(g, 3025707);
                  g.setColor(16573562);
                  g.drawString("是否删除存档", 120, 154, 17);
                  g.drawString("确定", 0, 320, 36);
                  g.drawString("返回", 240, 320, 40);
               }
               break;
            }
            case 2:
               drawPauseMenu(g);
               break;
            case 3:
               drawLayout(g, 196608);
               drawCenteredAt(g, 196864, mainMenuRects[subMenuIndex]);
               drawLayout(g, 196865);
               break;
            case 4: {
               loadProgress = Game.loadProgress;
               currentLayout = loadingRects;
               currentRect = currentLayout[0];
               drawLayout(g, 512);
               // The bar's width is proportional to Game.loadProgress out of 100. For example, 45
               // percent of a 120-pixel rectangle reveals 54 pixels of the fill sprite through the
               // clip.
               int barWidth = loadProgress * currentRect[3] / 100;
               g.setClip(currentRect[1], currentRect[2], barWidth, currentRect[4]);
               drawCenteredAt(g, 513, currentRect);
               g.setClip(0, 0, 240, 320);
               TextRenderer.drawString(g, "载入中…", 240, 320, 40, 16777215);
               currentRect = currentLayout[1];
               g.setColor(16777215);
               int textHeight;
               // The tip scrolls up 2 pixels per frame only when it is taller than its rectangle.
               // Once it has fully passed the top, it starts again from the bottom edge.
               if ((textHeight = drawWrappedText(g, currentTip, loadingScroll, currentRect, 20)) > currentRect[4]) {
                  loadingScroll -= 2;
                  if (loadingScroll < -textHeight) {
                     loadingScroll = currentRect[4];
                  }
               }
               break;
            }
            case 5: {
               currentLayout = tipRects = getLayout(65536);
               drawLayout(g, 65536);
               currentRect = currentLayout[0];
               // Each HUD bar is drawn by clipping to the part beyond the filled width and drawing
               // the empty overlay there. For example, HP 30 of 120 in an 80-pixel bar fills 20
               // pixels, and the overlay covers the remaining 60.
               int hpWidth = currentRect[3] * player.stats[2] / player.stats[1];
               g.setClip(currentRect[1] + hpWidth, currentRect[2], currentRect[3] - hpWidth, currentRect[4]);
               drawCenteredAt(g, 65538, currentRect);
               currentRect = currentLayout[1];
               int mpWidth = currentRect[3] * player.stats[4] / player.stats[3];
               g.setClip(currentRect[1] + mpWidth, currentRect[2], currentRect[3] - mpWidth, currentRect[4]);
               drawCenteredAt(g, 65539, currentRect);
               currentRect = currentLayout[2];
               int powerWidth = currentRect[3] * player.stats[16] / 100;
               g.setClip(currentRect[1] + powerWidth, currentRect[2], currentRect[3] - powerWidth, currentRect[4]);
               drawCenteredAt(g, 65540, currentRect);
               currentRect = currentLayout[3];
               g.setClip(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
               drawCenteredAt(g, 65537, currentRect);
               g.setClip(0, 0, 240, 320);
               // The pet panel shows only when the current PlayerBehavior has flag 16 and not flag
               // 256. The rectangles come from slots 16 to 18 of the same HUD layout.
               if (!PlayerBehavior.current.hasFlag(256) && PlayerBehavior.current.hasFlag(16)) {
                  currentRect = currentLayout[16];
                  drawCenteredAt(g, 65541, currentRect);
                  currentRect = currentLayout[17];
                  int petHpWidth = currentRect[3] * PlayerBehavior.current.stats[2] / PlayerBehavior.current.stats[1];
                  g.setClip(currentRect[1] + petHpWidth, currentRect[2], currentRect[3] - petHpWidth, currentRect[4]);
                  drawCenteredAt(g, 65542, currentRect);
                  currentRect = currentLayout[18];
                  int petExpWidth = currentRect[3] * PlayerBehavior.current.stats[10] / PlayerBehavior.current.stats[11];
                  g.setClip(currentRect[1] + petExpWidth, currentRect[2], currentRect[3] - petExpWidth, currentRect[4]);
                  drawCenteredAt(g, 65543, currentRect);
                  g.setClip(0, 0, 240, 320);
               }

               if (Hero.instance.hitCount > 0) {
                  currentRect = currentLayout[14];
                  drawCenteredAt(g, 65792, currentRect);
                  currentRect = currentLayout[15];
                  drawTextAligned(g, Hero.instance.hitCount + "", currentRect, 7, 2);
               }

               // Each skill button uses its lit sprite only when the skill's flag is set and the
               // current MP covers the cost read with getValue(3, 0). Otherwise it uses the dim
               // variant, three item numbers later in group 2.
               if (skillFlags[0] == 1) {
                  int mp = Hero.instance.stats[4];
                  Entity skill = Hero.instance.equipped[0];
                  if (mp >= skill.getValue(3, 0)) {
                     drawCenteredAt(g, 131072, tipRects[6]);
                  } else {
                     drawCenteredAt(g, 131075, tipRects[6]);
                  }
               } else {
                  drawCenteredAt(g, 131075, tipRects[6]);
               }

               if (skillFlags[2] == 1) {
                  int mp = Hero.instance.stats[4];
                  Entity skill = Hero.instance.equipped[1];
                  if (mp >= skill.getValue(3, 0)) {
                     drawCenteredAt(g, 131073, tipRects[7]);
                  } else {
                     drawCenteredAt(g, 131076, tipRects[7]);
                  }
               } else {
                  drawCenteredAt(g, 131076, tipRects[7]);
               }

               // The combined skill button is lit only with skill 6 active, power stats[16] at 100
               // or more, and a pet with flag 16 present.
               if (skillFlags[6] == 1 && Hero.instance.stats[16] >= 100 && PlayerBehavior.current != null && PlayerBehavior.current.hasFlag(16)) {
                  drawCenteredAt(g, 131074, tipRects[8]);
               } else {
                  drawCenteredAt(g, 131077, tipRects[8]);
               }

               if (Dungeon.hotkeyStar != null) {
                  cursorX = tipRects[4][1] + tipRects[4][3] / 2;
                  cursorY = tipRects[4][2] + tipRects[4][4] / 2;
                  lastIconId = Dungeon.hotkeyStar.id;
                  // Hotkey icons are frame id + 12 of the icon animation, with the stack count
                  // drawn 4 pixels right of and below the icon's centre.
                  cursorSprite.drawFrame(g, lastIconId + 12, iconFrame, cursorX, cursorY);
                  drawText(g, Dungeon.hotkeyStar.count + "", cursorX + 4, cursorY + 4, 0);
               }

               if (Dungeon.hotkeyHash != null) {
                  cursorX = tipRects[5][1] + tipRects[5][3] / 2;
                  cursorY = tipRects[5][2] + tipRects[5][4] / 2;
                  lastIconId = Dungeon.hotkeyHash.id;
                  cursorSprite.drawFrame(g, lastIconId + 12, iconFrame, cursorX, cursorY);
                  drawText(g, Dungeon.hotkeyHash.count + "", cursorX + 4, cursorY + 4, 0);
               }

               for (int k = 0; k < 5; ++k) {
                  drawCenteredAt(g, k + 66048, tipRects[k + 9]);
               }

               drawCenteredAt(g, 66560, tipRects[19]);
               drawCenteredAt(g, 66561, tipRects[20]);
               break;
            }
            case 6: {
               drawLayout(g, 197120);
               currentRect = (currentLayout = panelRects)[0];
               drawPanel(g, currentRect);
               g.setColor(0);
               g.drawRect(currentRect[1] - 7, currentRect[2] - 7, currentRect[3] + 13, currentRect[4] + 13);
               g.drawRect(currentRect[1] - 6, currentRect[2] - 6, currentRect[3] + 11, currentRect[4] + 11);
               currentRect = currentLayout[1];
               MathUtil.drawOutlinedText(g, "状        态", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16573562, 0);
               drawLayout(g, 197376);
               currentRect = (currentLayout = statusRects)[selectedIndex];
               drawCenteredAt(g, 197377, currentRect);
               currentRect = currentLayout[0];
               MathUtil.drawOutlinedText(g, "主角", currentRect[1] + 3, currentRect[2] + 4, 20, 16776960, 0);
               currentRect = currentLayout[1];
               MathUtil.drawOutlinedText(g, "宠物", currentRect[1] + 2, currentRect[2] + 4, 20, 16776960, 0);
               // Entry 0 shows the hero's stats from player, and any other entry shows the current
               // PlayerBehavior's stats. Each bar blacks out the part beyond the current value
               // with fillRectColor.
               if (selectedIndex == 0) {
                  avatarSprite.drawAnimation(g, 0, avatarFrame[0], cursorX, cursorY, true);
                  avatarSprite.advance((short) 0, avatarFrame);
                  currentRect = currentLayout[3];
                  drawTextAligned(g, player.stats[2] + "/" + player.stats[1], currentRect, 0, 1);
                  currentRect = currentLayout[4];
                  int hpWidth = currentRect[3] * player.stats[2] / player.stats[1];
                  fillRectColor(g, currentRect[1] + hpWidth, currentRect[2], currentRect[3] - hpWidth, currentRect[4], 0);
                  currentRect = currentLayout[5];
                  drawTextAligned(g, player.stats[4] + "/" + player.stats[3], currentRect, 0, 1);
                  currentRect = currentLayout[6];
                  int mpWidth = currentRect[3] * player.stats[4] / player.stats[3];
                  fillRectColor(g, currentRect[1] + mpWidth, currentRect[2], currentRect[3] - mpWidth, currentRect[4], 0);
                  currentRect = currentLayout[7];
                  drawTextAligned(g, player.stats[16] + "/" + 100, currentRect, 0, 1);
                  currentRect = currentLayout[8];
                  int powerWidth = currentRect[3] * player.stats[16] / 100;
                  fillRectColor(g, currentRect[1] + powerWidth, currentRect[2], currentRect[3] - powerWidth, currentRect[4], 0);
                  currentRect = currentLayout[9];
                  drawTextAligned(g, player.stats[5] + "", currentRect, 0, 0);
                  currentRect = currentLayout[10];
                  drawTextAligned(g, player.stats[6] + "", currentRect, 0, 0);
                  currentRect = currentLayout[11];
                  drawTextAligned(g, player.stats[7] + "", currentRect, 0, 0);
                  currentRect = currentLayout[12];
                  drawTextAligned(g, player.stats[8] + "", currentRect, 0, 0);
                  currentRect = currentLayout[13];
                  drawTextAligned(g, player.stats[9] + "", currentRect, 0, 0);
                  currentRect = currentLayout[14];
                  drawTextAligned(g, player.stats[10] + "/" + player.stats[11], currentRect, 0, 1);
                  break;
               }

               avatarSprite.drawAnimation(g, 0, avatarFrame[0], cursorX + 10, cursorY - 6, true);
               avatarSprite.advance((short) 0, avatarFrame);
               g.setColor(590858);
               g.fillRect(112, 80, 85, 101);
               currentRect = currentLayout[15];
               drawCenteredAt(g, 197378, currentRect);
               // These writes change the rectangle arrays cached for layout 197378 themselves, so
               // every later getLayout(197378) returns the moved positions.
               int[][] petRects;
               (currentRect = (petRects = getLayout(197378))[0])[1] = 142;
               currentRect[2] = 116;
               drawTextAligned(g, PlayerBehavior.current.stats[2] + "/" + PlayerBehavior.current.stats[1], currentRect, 0, 0);
               (currentRect = petRects[1])[1] = 116;
               currentRect[2] = 131;
               int petHpWidth = currentRect[3] * PlayerBehavior.current.stats[2] / PlayerBehavior.current.stats[1];
               fillRectColor(g, currentRect[1] + petHpWidth, currentRect[2], currentRect[3] - petHpWidth, currentRect[4], 0);
               currentRect = currentLayout[9];
               drawTextAligned(g, PlayerBehavior.current.stats[5] + "", currentRect, 0, 0);
               currentRect = currentLayout[10];
               drawTextAligned(g, PlayerBehavior.current.stats[6] + "", currentRect, 0, 0);
               currentRect = currentLayout[11];
               drawTextAligned(g, PlayerBehavior.current.stats[7] + "", currentRect, 0, 0);
               currentRect = currentLayout[12];
               drawTextAligned(g, PlayerBehavior.current.stats[8] + "", currentRect, 0, 0);
               currentRect = currentLayout[13];
               drawTextAligned(g, PlayerBehavior.current.stats[9] + "", currentRect, 0, 0);
               currentRect = currentLayout[14];
               drawTextAligned(g, PlayerBehavior.current.stats[10] + "/" + PlayerBehavior.current.stats[11], currentRect, 0, 1);
               break;
            }
            case 7:
               drawEquipScreen(g);
               break;
            case 8:
               drawItemScreen(g);
               break;
            case 9:
               drawSkillScreen(g);
               break;
            case 10:
               drawTaskScreen(g);
               break;
            case 11:
               drawShopScreen(g);
               break;
            default:
               break;
         }
      }

      drawCursorTrail(g);
   }

   /**
    * If the state is already on the stack, the stack is cut back to it and everything above is
    * dropped without running their popState cleanup. For example, pushing 1 onto [1, 3] leaves
    * [1]. Otherwise the state is pushed on top. In both cases the state's setup below runs again.
    */
   public static void pushState(int newState) {
      boolean found = false;

      for (int i = 0; i <= stackTop; ++i) {
         if (stateStack[i] == newState) {
            found = true;
            stackTop = i;
            state = stateStack[stackTop];
            if (stackTop > 0) {
               prevState = stateStack[stackTop - 1];
            } else {
               prevState = -1;
            }
            break;
         }
      }

      if (!found) {
         prevState = state;
         state = newState;
         ++stackTop;
         stateStack[stackTop] = state;
      }

      switch (state) {
         case 0:
            return;
         case 1:
            (mainMenu = new Menu()).setSize(1, mainMenuItems.length);
            // Layout 0 holds the main menu's rectangles; paint reads them through menuLayout for
            // the highlight and the arrows.
            mainMenu.reset();
            selectedIndex = 0;
            aboutPage = 0;
            aboutOpen = false;
            helpOpen = false;
            menuLayout = getLayout(0);
            active = false;
            return;
         case 2:
            currentLayout = getLayout(262144);
            pauseMenu.setSize(pauseMenuItems.length, 1);
            helpOpen = false;
            confirmReturnOpen = false;
            // The pause menu always opens with the slide-in animation, starting from slideY 0.
            // introDone must be false here, or updateState would pop straight away.
            introSlidingIn = true;
            introSlidingOut = false;
            introDone = false;
            currentLayout = getLayout(262144);
            active = true;
            setCursorTarget(currentLayout[0], true);
            slideTicks = 0;
            slideY = 0;
            return;
         case 3:
            (subMenu = new Menu()).setSize(1, 5);
            subMenu.reset();
            subMenuIndex = 0;
            active = true;
            setCursorTarget((mainMenuRects = getLayout(196608))[0], true);
            return;
         case 4:
            loadingRects = getLayout(512);
            loadingScroll = 0;
            // A random tip is chosen each time the loading screen opens, assuming
            // MathUtil.random(4) returns an index from 0 to 3 for the four tips.
            currentTip = tips[MathUtil.random(4)];
            return;
         case 5:
            active = false;
            // The HUD takes the icon animation that paint uses for hotkey icons, and hides the
            // cursor trail.
            iconFrame = new short[2];
            cursorSprite = Game.animations[30];
            return;
         case 6:
            statusRects = getLayout(197376);
            panelRects = getLayout(197120);
            (statusMenu = new Menu()).setSize(1, 2);
            statusMenu.reset();
            active = true;
            selectedIndex = 0;
            setCursorTarget(statusRects[0], true);
            avatarSprite = Game.animations[0];
            avatarFrame = new short[2];
            return;
         case 7:
            equipRects = getLayout(197632);
            panelRects = getLayout(197120);
            equipSlotRects = getLayout(197633);
            active = true;
            selectedIndex = 0;
            iconSprite = Game.animations[30];
            iconFrame = new short[2];
            avatarFrame = new short[2];
            selectedItem = null;
            tooltip = null;
            itemActionOpen = false;
            actionIndex = 0;
            avatarSprite = Game.animations[0];
            setCursorTarget(equipRects[0], true);
            return;
         case 8:
            itemRects = getLayout(197888);
            panelRects = getLayout(197120);
            currentLayout = getLayout(197890);
            actionRects = getLayout(197890);
            iconSprite = Game.animations[30];
            iconFrame = new short[2];
            gridMenu = new Menu();
            actionMenu = new Menu();
            // The bag grid is rebuilt from Dungeon.getItems, and the 3 by 3 view starts empty,
            // with -1 meaning no item in a cell, until the first updateGridScroll.
            resetGridSelection();
            gridItems = new int[3][3];

            for (int row = 0; row < 3; ++row) {
               for (int col = 0; col < 3; ++col) {
                  gridItems[row][col] = -1;
               }
            }

            // The action list has one entry per itemActionLabels label, in the same order that
            // updateState's case 8 acts on.
            actionMenu.setSize(5, 1);
            actionMenu.reset();
            active = true;
            messageOpen = false;
            selectedIndex = 0;
            tooltip = null;
            actionOpen = false;
            setCursorTarget(itemRects[0], true);
            gridRow = 0;
            gridCol = 0;
            actionIndex = 0;
            cursorRowInView = 0;
            scrollTop = 0;
            selectedItem = null;
            textScroll = 0;
            idleTicks = 0;
            textScrollDone = false;
            return;
         case 9:
            panelRects = getLayout(197120);
            active = true;
            setCursorTarget((skillRects = getLayout(198144))[0], true);
            selectedIndex = 0;
            textScroll = 0;

            // Adds one point for each active skill. popState resets the count when the screen
            // closes, so it reflects the current flags on each visit.
            for (int i = 0; i < skillFlags.length; ++i) {
               if (skillFlags[i] == 1) {
                  ++skillPointsSpent;
               }
            }

            return;
         case 10: {
            panelRects = getLayout(197120);
            taskMenu = new Menu();
            taskCount = Game.activeQuests.size();
            taskMenu.setSize(taskCount, 1);
            int index = 0;
            Enumeration quests = Game.activeQuests.elements();

            // Quests are numbered by their position in Game.activeQuests. taskNames and taskDescs
            // are written here but not allocated, so they must already hold at least taskCount
            // entries.
            while (quests.hasMoreElements()) {
               int questId = ((int[]) quests.nextElement())[0];
               taskNames[index] = Quest.all[questId].name;
               taskDescs[index] = Quest.all[questId].description;
               taskMenu.add(index);
               index++;
            }

            taskRects = getLayout(198400);
            scrollTop = 0;
            taskVisible = new int[3];

            for (int i = 0; i < 3; ++i) {
               taskVisible[i] = -1;
            }

            setCursorTarget(taskRects[0], true);
            cursorRowInView = 0;
            // -1 means no task is selected yet, so drawTaskScreen shows no description until
            // updateState reads the menu.
            selectedIndex = -1;
            selectedTaskIndex = -1;
            active = true;
            resetTextScroll();
            return;
         }
         case 11: {
            equipItems = Dungeon.getShopItems(Game.shopId);
            (goodsMenu = new Menu()).setSize(4, 3);
            shopRects = getLayout(327680);
            currentLayout = getLayout(327681);
            iconSprite = Game.animations[30];
            iconFrame = new short[2];
            // The menu holds each shop item's type id; drawShopScreen draws those ids as icon
            // frames, and updateState looks them up with Equipment.byId.
            int length = (equipItems = Dungeon.getShopItems(Game.shopId)).length;

            for (int i = 0; i < length; ++i) {
               goodsMenu.add(equipItems[i].getTypeId());
            }

            int firstId;
            // The first item's details are shown at once. If the menu is empty, equippedItem keeps
            // whatever it held before.
            if ((firstId = goodsMenu.getSelectedValue()) != -1) {
               equippedItem = Equipment.byId(firstId);
            }

            if (equippedItem != null) {
               itemName = equippedItem.name;
               itemDesc = equippedItem.description;
               itemExtra = equippedItem.getInfo();
            }

            gridItems = new int[3][3];

            for (int row = 0; row < 3; ++row) {
               for (int col = 0; col < 3; ++col) {
                  gridItems[row][col] = -1;
               }
            }

            cursorRowInView = 0;
            selectedIndex = 0;
            gridRow = 0;
            gridCol = 0;
            scrollTop = 0;
            notEnoughMoney = false;
            messageOpen = false;
            active = true;
            textScroll = 0;
            idleTicks = 0;
            textScrollDone = false;
            break;
         }
         default:
            break;
      }
   }

   /**
    * The leaving state becomes prevState and its cleanup below runs. Popping an empty stack leaves
    * stackTop at -1 and state at -1.
    */
   public static void popState() {
      prevState = state;
      if (--stackTop >= 0) {
         state = stateStack[stackTop];
      } else {
         state = -1;
         if (stackTop < -1) {
            stackTop = -1;
         }
      }

      switch (prevState) {
         case 0:
            return;
         case 1:
            // Leaving the main menu turns the cursor trail on for whatever comes next.
            menuLayout = null;
            active = true;
            return;
         case 2:
            return;
         case 3:
            return;
         case 4:
            loadingRects = null;
            loadingScroll = 0;
            return;
         case 5:
            active = false;
            return;
         case 6:
            statusRects = null;
            panelRects = null;
            selectedIndex = 0;
            avatarSprite = null;
            avatarFrame = null;
            statusMenu = null;
            active = false;
            return;
         case 7:
            equipRects = null;
            panelRects = null;
            active = false;
            return;
         case 8:
            itemRects = null;
            panelRects = null;
            iconSprite = null;
            actionRects = null;
            return;
         case 9:
            panelRects = null;
            skillRects = null;
            selectedIndex = 0;
            textScroll = 0;
            // Resetting the spent count here balances the recount that pushState does when the
            // skill screen is entered.
            skillPointsSpent = 0;
            return;
         case 10:
            panelRects = null;
            taskRects = null;
            return;
         case 11:
            iconSprite = null;
            shopRects = null;
            break;
         default:
            break;
      }
   }

   /**
    * Fills rect with the panel background colour and puts the previous colour back afterwards,
    * through fillRectColor.
    */
   private static void drawPanel(Graphics g, int[] rect) {
      fillRectColor(g, rect[1], rect[2], rect[3], rect[4], 3155225);
   }

   private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      int oldColor = g.getColor();
      g.setColor(color);
      g.fillRect(x, y, width, height);
      g.setColor(oldColor);
   }

   /**
    * Draws a full-screen framed dialog. Its text scrolls through a 200 by 240 area starting at
    * (20, 40), anchored at the horizontal centre. Text taller than 200 moves up 2 pixels per frame
    * and restarts at 240 once its end is 22 pixels above the area. For example, 300 pixels of text
    * restarts when the scroll drops below -322.
    */
   private static void drawDialog(Graphics g, String title, String text) {
      Game.fillScreen(g, 0);
      g.setColor(16377753);
      g.drawRect(2, 2, 236, 316);
      g.setColor(10122810);
      g.drawRect(3, 3, 234, 314);
      g.setColor(16710474);
      g.drawRect(4, 4, 232, 312);
      g.setColor(3025707);
      g.fillRect(5, 5, 230, 310);
      g.setColor(16573562);
      TextRenderer.drawString(g, title, 120, 10, 17, 16573562);
      int textHeight;
      if ((textHeight = drawWrappedText(g, text, dialogScroll, new int[]{0, 20, 40, 200, 240}, 17)) > 200) {
         dialogScroll -= 2;
         if (dialogScroll < -textHeight - 10 - 12) {
            dialogScroll = 240;
         }
      }

      TextRenderer.drawString(g, "返回", 236, 316, 40, 16573562);
   }

   private static void drawEquipScreen(Graphics g) {
      drawLayout(g, 197120);
      currentRect = (currentLayout = panelRects)[0];
      drawPanel(g, currentRect);
      g.setColor(0);
      g.drawRect(currentRect[1] - 7, currentRect[2] - 7, currentRect[3] + 13, currentRect[4] + 13);
      g.drawRect(currentRect[1] - 6, currentRect[2] - 6, currentRect[3] + 11, currentRect[4] + 11);
      currentRect = currentLayout[1];
      MathUtil.drawOutlinedText(g, "装       备", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16573562, 0);
      drawLayout(g, 197632);
      // The avatar stands on the bottom centre of equipment rectangle 5, using animation 14.
      int avatarX = equipRects[5][1] + equipRects[5][3] / 2;
      int avatarY = equipRects[5][2] + equipRects[5][4];
      avatarSprite.drawAnimation(g, 14, avatarFrame[0], avatarX, avatarY, true);
      avatarSprite.advance((short) 0, avatarFrame);

      // The four slots are drawn only when filled, and an equipment id doubles as its icon frame
      // number.
      for (int i = 0; i < 4; ++i) {
         if (Hero.instance.equipmentIds[i] != -1) {
            tipX = equipRects[i][1] + equipRects[i][3] / 2;
            tipY = equipRects[i][2] + equipRects[i][4] / 2;
            iconSprite.drawFrame(g, Hero.instance.equipmentIds[i], iconFrame, tipX, tipY);
         }
      }

      if (lastIconId != -1 && selectedItem != null) {
         // Name and description take a line each, and the text after '$' is drawn in the highlight
         // colour. This tooltip scrolls 3 pixels every frame, without the idle delay the item
         // screen uses.
         tooltip = selectedItem.name + "&" + selectedItem.description + "$" + selectedItem.getInfo();
      } else {
         tooltip = null;
      }

      if (tooltip != null) {
         int textHeight = drawWrappedText(g, tooltip, textScroll, equipRects[4], 20);
         textScroll -= 3;
         if (textScroll < -textHeight) {
            textScroll = equipRects[4][4];
         }
      }

      if (itemActionOpen) {
         drawLayout(g, 197633);

         // Draws the two action buttons, with the chosen one using the highlighted sprite 197635
         // and the labels from equipActions.
         for (int i = 0; i < 2; ++i) {
            if (actionIndex == i) {
               drawCenteredAt(g, 197635, equipSlotRects[i]);
            } else {
               drawCenteredAt(g, 197634, equipSlotRects[i]);
            }

            MathUtil.drawOutlinedText(g, equipActions[i], equipSlotRects[i][1] + equipSlotRects[i][3] / 2, equipSlotRects[i][2] + 3, 17, 0, 16777215);
         }
      }
   }

   /**
    * Puts the text back at the top and restarts the idle delay, so a new selection's text waits
    * before it scrolls.
    */
   private static void resetTextScroll() {
      textScroll = 0;
      idleTicks = 0;
      textScrollDone = false;
   }

   private static void resetGridSelection() {
      // Sets a grid of 4 rows by 3 columns and adds each bag item's id in bag order. The screen
      // shows three of those rows at a time.
      gridMenu.setSize(4, 3);
      int length = (bagItems = Dungeon.getItems()).length;

      for (int i = 0; i < length; ++i) {
         gridMenu.add(bagItems[i].id);
      }
   }

   /**
    * Moves the window by at most one row to keep gridRow visible, copies the three visible rows
    * into gridItems, and aims the cursor at the cell's rectangle. For example, row 3 with
    * scrollTop 0 gives scrollTop 1, and column 2 targets rectangle (3 - 1) * 3 + 2 = 8.
    */
   private static void updateGridScroll() {
      if (gridRow > scrollTop + 2) {
         ++scrollTop;
      }

      if (gridRow < scrollTop) {
         --scrollTop;
      }

      for (int row = 0; row < 3; ++row) {
         for (int col = 0; col < 3; ++col) {
            gridItems[row][col] = gridMenu.get(scrollTop + row, col);
         }
      }

      int index = (cursorRowInView = gridRow - scrollTop) * 3 + gridCol;
      setCursorTarget(itemRects[index], false);
   }

   private static void drawItemScreen(Graphics g) {
      drawLayout(g, 197120);
      currentRect = (currentLayout = panelRects)[0];
      drawPanel(g, currentRect);
      g.setColor(0);
      g.drawRect(currentRect[1] - 7, currentRect[2] - 7, currentRect[3] + 13, currentRect[4] + 13);
      g.drawRect(currentRect[1] - 6, currentRect[2] - 6, currentRect[3] + 11, currentRect[4] + 11);
      currentRect = currentLayout[1];
      MathUtil.drawOutlinedText(g, "物       品", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16573562, 0);
      drawLayout(g, 197888);
      // itemRects 0 to 8 are the nine visible cells, 9 is the scroll track, 10 is the tooltip area
      // and 11 is the gold line.
      byte rows = (byte) gridItems.length;

      for (int row = 0; row < rows; ++row) {
         byte cols = (byte) gridItems[row].length;

         for (int col = 0; col < cols; ++col) {
            int index = row * 3 + col;
            tipX = itemRects[index][1] + itemRects[index][3] / 2;
            tipY = itemRects[index][2] + itemRects[index][4] / 2;
            if (gridItems[row][col] != -1) {
               int itemId = gridItems[row][col];
               Entity item = null;
               int length = bagItems.length;

               for (int i = 0; i < length; ++i) {
                  if (itemId == bagItems[i].id) {
                     item = bagItems[i];
                  }
               }

               iconSprite.drawFrame(g, gridItems[row][col], iconFrame, tipX, tipY);
               // A stack count is drawn only when the stack holds something other than one item.
               if (item.count != 1) {
                  MathUtil.drawOutlinedText(g, "x" + item.count, tipX + 5, tipY - 1, 17, 16776960, 223);
               }
            }
         }
      }

      // The scroll bar is always laid out for the grid's four rows, using the selected row as its
      // position.
      drawScrollBar(g, 4, gridRow, itemRects[9]);
      int selectedId;
      if ((selectedId = gridMenu.getSelectedValue()) != -1) {
         Equipment item = Equipment.byId(selectedId);
         tooltip = item.name + "&" + item.description + "$" + item.getInfo();
      } else {
         tooltip = null;
      }

      if (tooltip != null) {
         int textHeight = drawWrappedText(g, tooltip, textScroll, itemRects[10], 20);
         if (textScrollDone) {
            textScroll -= 3;
            if (textScroll < -textHeight) {
               textScroll = itemRects[10][4];
            }
         }
      }

      TextRenderer.drawString(g, "当前金币：" + Hero.instance.stats[12], itemRects[11][1] + 7, itemRects[11][2] + 2, 20, 16776960);
      if (actionOpen) {
         drawLayout(g, 197890);

         for (int i = 0; i < 5; ++i) {
            if (i == actionIndex) {
               TextRenderer.drawString(g, itemActionLabels[i], actionRects[i][1] + actionRects[i][3] / 2, actionRects[i][2] + 3, 17, 16776960);
            } else {
               TextRenderer.drawString(g, itemActionLabels[i], actionRects[i][1] + actionRects[i][3] / 2, actionRects[i][2] + 3, 17, 16777215);
            }
         }
      }

      if (messageOpen) {
         drawMessage(g);
      }
   }

   /**
    * Skill slot i is item id i + 2, the same id used to activate the skill in updateState.
    */
   private static void refreshSkillInfo() {
      skillName = Item.getName(selectedIndex + 2);
      skillDesc = Item.getDescription(selectedIndex + 2);
      textScroll = 0;
   }

   private static void drawSkillScreen(Graphics g) {
      drawLayout(g, 197120);
      currentRect = (currentLayout = panelRects)[0];
      drawPanel(g, currentRect);
      g.setColor(0);
      g.drawRect(currentRect[1] - 7, currentRect[2] - 7, currentRect[3] + 13, currentRect[4] + 13);
      g.drawRect(currentRect[1] - 6, currentRect[2] - 6, currentRect[3] + 11, currentRect[4] + 11);
      currentRect = currentLayout[1];
      MathUtil.drawOutlinedText(g, "技        能", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16573562, 0);
      drawLayout(g, 198144);

      // Active skills show their own icon, item i + 2 of page 6 in group 3, and every inactive
      // slot shares the locked icon, item 1.
      for (int i = 0; i < 10; ++i) {
         if (skillFlags[i] == 1) {
            drawCenteredAt(g, i + 198146, skillRects[i]);
         } else {
            drawCenteredAt(g, 198145, skillRects[i]);
         }
      }

      skillName = Item.getName(selectedIndex + 2);
      skillDesc = Item.getDescription(selectedIndex + 2);
      currentRect = skillRects[10];
      MathUtil.drawOutlinedText(g, skillName, currentRect[1] + currentRect[3] / 2, currentRect[2] + 4, 17, 16776960, 0);
      if (skillDesc != null) {
         int textHeight = drawWrappedText(g, skillDesc, textScroll, skillRects[11], 20);
         textScroll -= 3;
         if (textScroll < -textHeight) {
            textScroll = skillRects[11][4];
         }
      }

      // Remaining points are stats[9] divided by 3, minus the skills already paid for. For
      // example, stats[9] of 10 with 2 spent shows 1.
      int pointsLeft = Hero.instance.stats[9] / 3 - skillPointsSpent;
      TextRenderer.drawString(g, "剩余技能点:" + pointsLeft, skillRects[12][1], skillRects[12][2] + 5, 6, 16776960);
      if (messageOpen) {
         drawMessage(g);
      }
   }

   private static void drawTaskScreen(Graphics g) {
      drawLayout(g, 197120);
      currentRect = (currentLayout = panelRects)[0];
      drawPanel(g, currentRect);
      g.setColor(0);
      g.drawRect(currentRect[1] - 7, currentRect[2] - 7, currentRect[3] + 13, currentRect[4] + 13);
      g.drawRect(currentRect[1] - 6, currentRect[2] - 6, currentRect[3] + 11, currentRect[4] + 11);
      currentRect = currentLayout[1];
      MathUtil.drawOutlinedText(g, "任        务", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16573562, 0);
      drawLayout(g, 198400);
      int length = taskVisible.length;

      // All three rows are drawn, with the row under the cursor highlighted; only rows holding a
      // task get a name.
      for (int i = 0; i < length; ++i) {
         if (cursorRowInView == i) {
            drawCenteredAt(g, 198403, taskRects[i]);
         } else {
            drawCenteredAt(g, 198402, taskRects[i]);
         }

         if (taskVisible[i] != -1) {
            MathUtil.drawOutlinedText(g, taskNames[taskVisible[i]], taskRects[i][1] + taskRects[i][3] / 2, taskRects[i][2] + 4, 17, 16777215, 0);
         }
      }

      // selectedIndex here is the task menu's row, so the thumb follows the selected task across
      // all taskCount rows.
      drawScrollBar(g, taskCount, selectedIndex, taskRects[4]);
      if (selectedTaskIndex != -1) {
         int textHeight = drawWrappedText(g, taskDescs[selectedTaskIndex], textScroll, taskRects[3], 20);
         if (textScrollDone) {
            textScroll -= 3;
            if (textScroll < -textHeight) {
               textScroll = taskRects[3][4];
            }
         }
      }
   }

   private static void drawShopScreen(Graphics g) {
      drawLayout(g, 327680);
      currentRect = shopRects[0];
      drawPanel(g, currentRect);
      g.setColor(0);
      g.drawRect(currentRect[1] - 7, currentRect[2] - 7, currentRect[3] + 13, currentRect[4] + 13);
      g.drawRect(currentRect[1] - 6, currentRect[2] - 6, currentRect[3] + 11, currentRect[4] + 11);
      currentRect = shopRects[1];
      MathUtil.drawOutlinedText(g, "商       店", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16573562, 0);
      drawLayout(g, 327681);
      currentLayout = getLayout(327681);

      for (int row = 0; row < 3; ++row) {
         for (int col = 0; col < 3; ++col) {
            currentRect = currentLayout[row * 3 + col];
            if (gridItems[row][col] >= 0) {
               iconSprite.drawFrame(g, gridItems[row][col], iconFrame, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2);
            }
         }
      }

      drawScrollBar(g, 4, gridRow, currentLayout[9]);
      String info = null;
      if (itemName != null && itemDesc != null) {
         if (itemExtra != null) {
            // The "&$" pair ends the description line and then ends an empty line, so the extra
            // info starts after a blank line and in the highlight colour.
            info = itemName + "&" + itemDesc + "&$" + itemExtra;
         } else {
            info = itemName + "&" + itemDesc;
         }
      }

      if (info != null) {
         drawWrappedText(g, info, 0, currentLayout[10], 20);
      }

      // The price is always read from equippedItem, so a shop screen is drawn only after pushState
      // or updateState has set it.
      short price = equippedItem.getValue(13, 0);
      drawTextAligned(g, price + "", currentLayout[11], 0, 0);
      TextRenderer.drawString(g, "当前金币：", currentLayout[12][1], currentLayout[12][2], 20, 16776960);
      drawTextAligned(g, Hero.instance.stats[12] + "", currentLayout[13], 0, 0);
      if (messageOpen | notEnoughMoney) {
         drawMessage(g);
      }
   }

   /**
    * Draws layout id, then draws value with Game.drawNumber at the bottom-left corner of the
    * layout's third rectangle. A negative value skips the number.
    */
   public static final void drawProgressLayout(Graphics g, int id, int value) {
      drawLayout(g, id);
      int[][] rects = getLayout(id);
      if (value >= 0) {
         Game.drawNumber(g, value, rects[2][1], rects[2][2] + rects[2][4]);
      }
   }

   /**
    * Indexes 0 to 2 return those rectangles of layout id, index 3 returns rectangle 0 again, and
    * any other index returns null.
    */
   public static final int[] getRect(int id, int index) {
      int[][] rects = getLayout(id);
      switch (index) {
         case 0:
            return rects[0];
         case 1:
            return rects[1];
         case 2:
            return rects[2];
         case 3:
            return rects[0];
         default:
            return null;
      }
   }

   /**
    * The result has three slots, but only the first two are filled, with rectangles 1 and 2 of
    * layout 393984; the third stays null.
    */
   public static final int[][] getPanelRects() {
      int[][] result = new int[3][];
      int[][] rects = getLayout(393984);
      result[0] = rects[1];
      result[1] = rects[2];
      return result;
   }

   private static void drawPauseMenu(Graphics g) {
      // While sliding, the menu is clipped to a band centred near y = 200 - slideY. The band's
      // height is twice slideY minus 63, so it opens as slideY grows and closes as slideY shrinks.
      if (introSlidingIn || introSlidingOut) {
         if (introSlidingIn) {
            boolean done;
            // The slide-in adds 21 pixels per frame. On the seventh frame 7 * 21 = 147 reaches the
            // 132 limit, so slideY settles at 147 and the slide ends.
            if (++slideTicks * 21 >= 132) {
               slideY = 147;
               slideTicks = 0;
               done = true;
            } else {
               if ((slideY = slideTicks * 21) <= 19) {
                  slideY = 19;
               }

               done = false;
            }

            if (done) {
               introSlidingIn = false;
            }
         }

         if (introSlidingOut) {
            boolean done;
            // The slide-out runs the same seven frames in reverse. At the end slideY is 0 and
            // introDone is set, which tells updateState to leave the pause state.
            if (++slideTicks * 21 >= 132) {
               slideY = 0;
               slideTicks = 0;
               done = true;
            } else {
               slideY = 147 - slideTicks * 21;
               done = false;
            }

            if (done) {
               introSlidingOut = false;
               introDone = true;
            }
         }

         g.setClip(14, 200 - slideY, 211, (slideY << 1) - 63);
      }

      drawLayout(g, 262144);
      // The HUD beneath has just taken currentLayout, so the menu takes its own back.
      currentLayout = getLayout(262144);
      int textColor = 0;

      // The selected entry gets the highlighted sprite and becomes the cursor target. Entry 2's
      // label is replaced with the current sound state.
      for (int i = 0; i < pauseMenuItems.length; ++i) {
         if (i == pauseSelected) {
            setCursorTarget(currentLayout[i], false);
            currentRect = currentLayout[i];
            drawCenteredAt(g, 262146, currentRect);
         } else {
            currentRect = currentLayout[i];
            drawCenteredAt(g, 262145, currentRect);
         }

         textColor = 16777215;
         String label = pauseMenuItems[i];
         if (i == 2) {
            label = Sound.isOn() ? "声音 开" : "声音 关";
         }

         MathUtil.drawOutlinedText(g, label, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - 12) / 2, 17, 16777215, 0);
      }

      if (helpOpen) {
         drawDialog(g, "帮助", "【基本操作】&移动&  导航键或者数字键2/4/6/8&攻击&  导航中间键或者数字键5键&召唤宠物&  数字0键&其它&  左软键确认，右软键取消。&游戏中左软键调出系统菜单，&右软键调出游戏菜单。");
      }

      if (confirmReturnOpen) {
         Game.fillScreen(g, 3025707);
         g.setColor(16573562);
         TextRenderer.drawString(g, "确认返回主菜单吗？", 120, 160, 65, textColor);
         TextRenderer.drawString(g, "确定", 0, 320, 36, textColor);
         TextRenderer.drawString(g, "返回", 240, 320, 40, textColor);
      }

      // During either slide, the two groups 196609 and 196610 are drawn slideY pixels below and
      // above the centre, each clipped to its own strip, so they open and close around the menu.
      if (introSlidingIn || introSlidingOut) {
         g.setClip(14, 160 + slideY / 2, 211, 60);
         drawSpriteGroup(g, 196609, 120, 160 + slideY);
         g.setClip(14, 160 - slideY, 211, 40);
         drawSpriteGroup(g, 196610, 120, 160 - slideY);
      }
   }

   public static void setPlayer(Hero hero) {
      player = hero;
   }

   /**
    * Draws the message box from layout 393472, with the text centred and the two button labels at
    * its bottom-left and bottom-right corners. A null label is skipped. The return value is true
    * only once msgTicks passes a non-negative timeout. showMessage always sets -1, so messages
    * opened through it return false and stay until closed.
    */
   private static boolean drawMessage(Graphics g) {
      drawLayout(g, 393472);
      currentRect = getLayout(393472)[0];
      MathUtil.drawOutlinedText(g, msgLine, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 6, 17, 16777215, 0);
      if (msgLeftBtn != null) {
         MathUtil.drawOutlinedText(g, msgLeftBtn, currentRect[1], currentRect[2] + currentRect[4], 36, 16777215, 0);
      }

      if (msgRightBtn != null) {
         MathUtil.drawOutlinedText(g, msgRightBtn, currentRect[1] + currentRect[3], currentRect[2] + currentRect[4], 40, 16777215, 0);
      }

      if (msgTimeout < 0) {
         return false;
      } else if (msgTicks++ > msgTimeout) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Opens no dialog by itself: callers also set messageOpen or notEnoughMoney so the screen draws
    * the box. An empty string for a button is still drawn, because only null is skipped.
    */
   private static void showMessage(String line, String leftButton, String rightButton) {
      msgLine = line;
      msgTimeout = -1;
      msgTicks = 0;
      msgLeftBtn = leftButton;
      msgRightBtn = rightButton;
   }

   /**
    * Draws each character listed in digitChars as a glyph sprite from the chosen font. Any other
    * character is drawn with drawChar in a fixed colour. Every character moves x by the font's
    * advance width. For example, "12" in font 0 uses glyph ids 458753 and 458754, 6 pixels apart.
    * Fonts 2 and 4 share the same glyph base.
    */
   public static final void drawText(Graphics g, String text, int x, int y, int font) {
      int length = text.length();
      int drawX = x;

      for (int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         int glyph = -1;

         for (int k = 0; k < digitChars.length; ++k) {
            if (ch == digitChars[k]) {
               switch (font) {
                  case 0:
                     glyph = k + 458752;
                     break;
                  case 1:
                     glyph = k + 459008;
                     break;
                  case 2:
                     glyph = k + 590848;
                     break;
                  case 3:
                     glyph = k + 590592;
                     break;
                  case 4:
                     glyph = k + 590848;
                     break;
                  case 5:
                     glyph = k + 591104;
                     break;
                  case 6:
                     glyph = k + 591360;
                     break;
                  case 7:
                     glyph = k + 459264;
                     break;
                  default:
                     break;
               }
            }
         }

         if (glyph >= 0) {
            drawSpriteGroup(g, glyph, drawX, y);
         } else {
            g.setColor(16711680);
            g.drawChar(ch, drawX, y, 17);
         }

         drawX += fontMetrics[font][0];
      }
   }

   /**
    * Centres the text vertically by the font's height. Alignment 0 centres it across rect.
    * Alignments 1 and 2 set the left or right edge from currentRect, not rect, and every caller
    * here passes currentRect itself. For example, "120/150" in font 0 is 42 pixels wide, so in a
    * 60-pixel rectangle it starts 9 pixels in.
    */
   private static void drawTextAligned(Graphics g, String text, int[] rect, int font, int align) {
      int length = text.length();
      int y = rect[2] + (rect[4] - fontMetrics[font][1]) / 2;
      int x = rect[1] + (rect[3] - length * fontMetrics[font][0]) / 2;
      switch (align) {
         case 1:
            x = currentRect[1];
            break;
         case 2:
            x = currentRect[1] + currentRect[3] - length * fontMetrics[font][0];
            break;
         default:
            break;
      }

      drawText(g, text, x, y, font);
   }

   /**
    * The target is 5 pixels below the centre of rect, and nothing changes if the trail is already
    * aimed there. An immediate move snaps the head and every trail point to the target. Otherwise
    * a step vector of length 30 along MathUtil.angle toward the target is stored for
    * drawCursorTrail to apply.
    */
   private static void setCursorTarget(int[] rect, boolean immediate) {
      int x = rect[1] + rect[3] / 2;
      int y = rect[2] + rect[4] / 2 + 5;
      if (lastTargetX != x || lastTargetY != y) {
         if (immediate) {
            targetX = x;
            lastTargetX = x;
            targetY = y;
            lastTargetY = y;

            for (int i = 0; i < trail.length; ++i) {
               trail[i][0] = lastTargetX;
               trail[i][1] = lastTargetY;
            }

            return;
         }

         targetX = x;
         targetY = y;
         angle = MathUtil.angle(targetX - lastTargetX, targetY - lastTargetY);
         stepX = MathUtil.cos(30, angle);
         stepY = MathUtil.sin(30, angle);
      }
   }

   /**
    * Draws the three trail sprites, ids 524288 to 524290, oldest first so the newest is on top.
    * The head then moves one step toward the target, or snaps to it once within 30 pixels. Last,
    * each trail point takes the position of the one before it, so the tail lags the head by one
    * and two frames.
    */
   private static void drawCursorTrail(Graphics g) {
      if (!active) {
         return;
      }

      for (int i = trail.length - 1; i >= 0; --i) {
         drawSpriteGroup(g, i + 524288, trail[i][0], trail[i][1]);
      }

      int distance;
      if ((distance = MathUtil.distance(targetX - lastTargetX, targetY - lastTargetY)) > 0) {
         if (distance <= 30) {
            lastTargetX = targetX;
            lastTargetY = targetY;
         } else {
            lastTargetX += stepX;
            lastTargetY += stepY;
         }
      }

      for (int i = trail.length - 1; i >= 0; --i) {
         if (i - 1 >= 0) {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
         }
      }

      trail[0][0] = lastTargetX;
      trail[0][1] = lastTargetY;
   }
}
