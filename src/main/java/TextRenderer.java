/*
 * Draws text in one shared small system font. It turns any anchor into a top-left position itself,
 * because MIDP's own drawString rejects VCENTER.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text in the system font, placed by any anchor, VCENTER included. */
public final class TextRenderer
{
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static int charWidth(char ch)
  {
    return font.charWidth(ch);
  }

  public static void drawString(Graphics g, String text, int x, int y, int anchor, int color)
  {
    int width = font.stringWidth(text);
    if((anchor & Graphics.HCENTER) != 0)
    {
      x -= width / 2;
    }
    else if((anchor & Graphics.RIGHT) != 0)
    {
      x -= width;
    }
    if((anchor & Graphics.VCENTER) != 0)
    {
      // Example: with a font 12 pixels high, VCENTER at y 100 draws from y 94.
      y -= font.getHeight() / 2;
    }
    else if((anchor & Graphics.BOTTOM) != 0)
    {
      y -= font.getHeight();
    }
    else if((anchor & Graphics.BASELINE) != 0)
    {
      y -= font.getBaselinePosition();
    }
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
