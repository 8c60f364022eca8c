import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text in a bitmap font: a strip holding the printable ASCII glyphs, space to '~', in one
 * row of equal cells. Type 1 (the menu fonts) has 6x8-pixel cells, type 2 (the help fonts) 5x7.
 */
public class TextDrawer
{
  Image font;
  int cellWidth;
  int cellHeight;

  public final void setFont(Image strip, int type) {
    this.font = strip;
    // Any type other than 1 gets the 5x7 cells.
    this.cellWidth = (type == 1 ? 6 : 5);
    this.cellHeight = (type == 1 ? 8 : 7);
  }

  /**
   * Draws the glyphs side by side, centred on x with y the top; a null text draws nothing.
   */
  public final void drawText(Graphics graphics, String text, int x, int y) {
    if (text == null) {
      return;
    }
    // Text is centred on x: "Exit" in 6-pixel cells starts 4*6/2 = 12 pixels left of x.
    int left = x - text.length() * this.cellWidth / 2;
    for (int i = 0; i < text.length(); i++) {
      int glyph = text.charAt(i) - 32;
      // Space, and characters outside the strip, are not drawn but still take up a cell.
      if ((glyph > 0) && (glyph < 95))
        graphics.drawRegion(this.font, glyph * this.cellWidth, 0, this.cellWidth, this.cellHeight, Sprite.TRANS_NONE, left + i * this.cellWidth, y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
