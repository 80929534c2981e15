package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The reader's base canvas. It holds the settings that <code>Main.loadConfig</code> reads from
 * /a.ini and paints the last error over a canvas when the error log is enabled.
 */
public abstract class ErrorLog extends Canvas {

  /** Size that the canvases lay out to; the screen's own size until a.ini sets it. */
  public static short width, height;

  /** Key codes taken as the left and right soft keys. */
  public static int leftSoftKey = '1', rightSoftKey = '3';

  /** When on, the last error in message is painted over the canvas. */
  public static boolean enabled;

  /** The last error. */
  public static String message;

  /** Read from a.ini; not used by the reader. */
  public static boolean visible;

  /** Read from a.ini; not used by the reader. */
  public static byte mode;

  /**
   * Constructor: a full screen canvas, whose size seeds width and height.
   */
  protected ErrorLog() {
    setFullScreenMode(true);
    if (width <= 0) {
      width = (short) getWidth();
    }
    if (height <= 0) {
      height = (short) getHeight();
    }
  }

  /**
   * Paints the last error at the top when the error log is enabled.
   */
  protected final void paintError(Graphics g) {
    if (enabled && message != null) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);
      g.setColor(0xFF0000);
      g.fillRect(0, 0, width, font.getHeight() + 2);
      g.setColor(0xFFFFFF);
      g.drawString(message, 1, 1, Graphics.TOP | Graphics.LEFT);
    }
  }
}
