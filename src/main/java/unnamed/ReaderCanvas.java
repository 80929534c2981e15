package unnamed;

import cn.net.garvador.Main;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The reading screen: wraps the loaded text of a chapter into lines and shows a page of them,
 * with a menu, messages, a scroll bar and a brightness bar. Positions are byte offsets in the
 * chapter, at two bytes a character.
 */
public final class ReaderCanvas extends ErrorLog {

  /** Font style, size index (0 small, 1 medium, 2 large) and spacings from a.ini. */
  public static byte fontStyle, defaultFontSize;
  public static int defaultRowSpacing, defaultTextSpacing;

  /** Default skin and scroll bar mode from a.ini. */
  public static int defaultSkin;
  public static byte defaultScrollBarMode;

  /** Draws the background picture behind the text. */
  public static boolean showBackground;

  /** Skin colour indexes; see addSkin. */
  private static final int PAGE = 0, TEXT = 1, HIT = 2, HIT_TEXT = 3, MENU = 4, MENU_TEXT = 5,
      SELECTED = 6, SELECTED_TEXT = 7, MENU_BORDER = 8, MESSAGE = 9, MESSAGE_TEXT = 10,
      MESSAGE_BORDER = 11, TRACK = 12, THUMB = 13, BRIGHTNESS = 14, LEVEL = 15, SOFT_KEYS = 16;

  private static final int MARGIN = 2, BAR = 4;

  private static Vector skins = new Vector();

  /** The text area. */
  public int viewWidth, viewHeight;

  /** First line shown, and how many lines a page holds. */
  public int firstLine, linesPerPage = 1;

  /** The chapter's length in bytes. */
  public int totalLength;

  /** Interval of automatic rolling, in ms. */
  public int scrollInterval;

  /** Current text brightness. */
  public int brightness;

  /** Receives menu labels, page turns and brightness keys. */
  public ReaderController controller;

  private Font font = Font.getDefaultFont(), small = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int rowSpacing, textSpacing, textWidth;
  private byte scrollBarMode;
  private int[] colors = new int[17];
  private int textColor;
  private Image background;

  /** Loaded text; line i starts at char starts[i]. */
  private StringBuffer text = new StringBuffer();
  private int[] starts = new int[64];
  private int lines;
  /** Position 0, the end of the page shown, and position 1, the end of the loaded text. */
  private int pagePos, endPos;
  private int highlightStart, highlightLength;

  private Object[][] menus = new Object[0][];
  private Vector keyCommands = new Vector();
  private String backLabel;
  private boolean menuShown, zeroPressed, brightnessShown;
  private int selected;

  private String message, hint;
  private boolean messageSticky;
  private int maxLevel = 1;

  private Timer timer = new Timer();
  private TimerTask rolling, messageHider;

  private ReaderCanvas() {
  }

  /**
   * Makes the reading screen, its text area the configured size.
   */
  public static ReaderCanvas create(Main app) {
    ReaderCanvas canvas = new ReaderCanvas();
    canvas.viewWidth = width;
    canvas.viewHeight = height;
    try {
      canvas.background = Image.createImage("/bg.png");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return canvas;
  }

  /**
   * Adds a skin: a name and 17 0xRRGGBB colours, in this order: page background, text,
   * search-hit background, search-hit text, menu background, menu text, selected item background,
   * selected item text, menu border, message background, message text, message border, scroll
   * bar track, scroll bar thumb, brightness bar background, brightness bar level, soft-key labels.
   */
  public static void addSkin(String name, int[] values) {
    skins.addElement(new Object[] { name, values });
  }

  /**
   * The skins, each { name, values }, in addSkin order.
   */
  public static Vector getSkins() {
    return skins;
  }

  /**
   * Sets the text area and lays the text out again.
   */
  public void setViewSize(int w, int h) {
    viewWidth = w;
    viewHeight = h;
    layout();
  }

  /**
   * Sets the font (sizes 0, 1 and 2 are small, medium and large) and the pixels between rows and
   * between characters, and lays the text out again.
   */
  public void setFont(int sizeIndex, int style, int rowSpacing, int textSpacing) {
    int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    font = Font.getFont(Font.FACE_SYSTEM, style, sizes[sizeIndex]);
    this.rowSpacing = rowSpacing;
    this.textSpacing = textSpacing;
    layout();
  }

  /**
   * Uses skin index.
   */
  public void setSkin(int index) {
    colors = (int[]) ((Object[]) skins.elementAt(index))[1];
    applyBrightness(brightness);
  }

  /**
   * Scroll bar: 0 vertical, 1 horizontal, 2 hidden.
   */
  public void setScrollBarMode(byte mode) {
    scrollBarMode = mode;
    layout();
  }

  /**
   * Sets the back label, sent by the right soft key when no menu shows.
   */
  public void setBackLabel(String label) {
    backLabel = label;
  }

  /**
   * Sets the menu: each item { label, Integer key or null }.
   */
  public void setMenus(Object[][] menus) {
    this.menus = menus;
  }

  /**
   * Adds a command reached by 0 and its key only.
   */
  public void addKeyCommand(int key, String label) {
    keyCommands.addElement(new Object[] { label, new Integer(key) });
  }

  /**
   * Sets the brightness bar's hint, the current level and the highest level.
   */
  public void setHint(String hint, int level, int maxLevel) {
    this.hint = hint;
    brightness = level;
    this.maxLevel = maxLevel;
  }

  /**
   * Draws the text colour at level/maxLevel of the way from the page background to the skin's
   * text colour.
   */
  public void applyBrightness(int level) {
    int from = colors[PAGE], to = colors[TEXT], color = 0;
    for (int shift = 0; shift < 24; shift += 8) {
      int a = (from >> shift) & 0xFF, b = (to >> shift) & 0xFF;
      color |= (a + (b - a) * level / maxLevel) << shift;
    }
    textColor = color;
  }

  /**
   * Shows or hides the brightness bar.
   */
  public void showBrightness(boolean show) {
    brightnessShown = show;
    repaint();
  }

  /**
   * Sets the brightness level, applies it and repaints.
   */
  public void setBrightness(int level, int levels) {
    brightness = level;
    applyBrightness(level);
    repaint();
  }

  /**
   * Shows a message box at the bottom. It hides after ms when ms is above 0; with -1 it stays
   * until a key press.
   */
  public void showMessage(String text, int ms) {
    if (messageHider != null) {
      messageHider.cancel();
    }
    message = text;
    messageSticky = ms < 0;
    if (ms > 0) {
      final String shown = text;
      messageHider = new TimerTask() {
        public void run() {
          if (message == shown) {
            message = null;
            repaint();
          }
        }
      };
      timer.schedule(messageHider, ms);
    }
    repaint();
  }

  /**
   * Marks the search hit: length characters from charIndex, counted from the chapter's start.
   * A length of 0 clears it.
   */
  public void setHighlight(int charIndex, int length) {
    highlightStart = charIndex;
    highlightLength = length;
  }

  /**
   * Sets totalLength, the chapter's length in bytes.
   */
  public void setRange(int a, int b, int total) {
    totalLength = total;
  }

  /**
   * Repaints.
   */
  public void refresh() {
    repaint();
  }

  /**
   * Adds loaded text at the end and wraps it. Position 0 follows the end of the page shown
   * when its last line grows.
   */
  public synchronized void appendText(String s) {
    int pageEnd = lineStart(firstLine + linesPerPage);
    int from = lines > 0 ? starts[--lines] : 0;
    text.append(s);
    wrap(from);
    pagePos += (lineStart(firstLine + linesPerPage) - pageEnd) * 2;
  }

  /**
   * Drops all text.
   */
  public synchronized void clear() {
    text.setLength(0);
    lines = firstLine = pagePos = endPos = highlightLength = 0;
  }

  /**
   * Number of wrapped lines.
   */
  public synchronized int lineCount() {
    return lines;
  }

  /**
   * The text of a line, without its line break.
   */
  public synchronized String lineText(int line) {
    if (line < 0 || line >= lines) {
      return "";
    }
    String s = text.toString().substring(starts[line], lineEnd(line));
    return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * Bytes in count lines from line from, clamped to the lines there are.
   */
  public synchronized int linesLength(int from, int count) {
    int to = Math.min(from + count, lines);
    from = Math.max(from, 0);
    return to > from ? (lineEnd(to - 1) - starts[from]) * 2 : 0;
  }

  /**
   * Shows line first, within 0 .. lineCount - linesPerPage; position 0 follows it.
   */
  public synchronized void setFirstLine(int line) {
    firstLine = Math.max(0, Math.min(line, lines - linesPerPage));
    pagePos = offsetOf(lineStart(firstLine + linesPerPage));
  }

  /**
   * The view's position 0 (end of the page shown) or 1 (end of the loaded text).
   */
  public synchronized int getPosition(byte which) {
    return which == 0 ? pagePos : endPos;
  }

  /**
   * Sets position 0, moving the view so that the page shown ends at it, or position 1.
   */
  public synchronized void setPosition(int position, byte which) {
    if (which != 0) {
      endPos = position;
      return;
    }
    int end = 0;
    while (end < lines && offsetOf(lineStart(end)) < position) {
      end++;
    }
    firstLine = Math.max(0, Math.min(end - linesPerPage, lines - linesPerPage));
    pagePos = position;
  }

  /**
   * Shows first the line that holds offset rel, counted from the start of the loaded text.
   */
  public synchronized void scrollToOffset(int rel) {
    int line = 0;
    while (line + 1 < lines && starts[line + 1] <= rel / 2) {
      line++;
    }
    setFirstLine(line);
  }

  /**
   * Drops the whole lines from byte from of the loaded text that lie within count bytes,
   * keeping the same text in view.
   */
  public synchronized void removeText(int from, int count) {
    int first = 0;
    while (first < lines && starts[first] < from / 2) {
      first++;
    }
    int last = first;
    while (last < lines && (lineEnd(last) - lineStart(first)) * 2 <= count) {
      last++;
    }
    int chars = lineStart(last) - lineStart(first), removed = last - first;
    if (removed == 0) {
      return;
    }
    text.delete(lineStart(first), lineStart(last));
    for (int i = first; i + removed < lines; i++) {
      starts[i] = starts[i + removed] - chars;
    }
    lines -= removed;
    firstLine = firstLine >= last ? firstLine - removed : Math.min(firstLine, first);
  }

  protected void keyPressed(int keyCode) {
    if (message != null && messageSticky) {
      message = null;
      repaint();
      return;
    }
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException ex) {
      // not a key with a game action
    }
    if (brightnessShown) {
      int level = brightness;
      if (action == LEFT) {
        level = Math.max(1, level - 1);
      } else if (action == RIGHT) {
        level = Math.min(maxLevel, level + 1);
      } else {
        brightnessShown = false;
      }
      controller.brightnessKeyPressed(action, level, maxLevel);
    } else if (zeroPressed) {
      zeroPressed = false;
      String label = labelOfKey(keyCode);
      if (label != null) {
        controller.handleMenu(label);
      }
    } else if (keyCode == leftSoftKey) {
      if (menuShown) {
        menuShown = false;
        controller.handleMenu((String) menus[selected][0]);
      } else {
        menuShown = true;
        selected = 0;
      }
    } else if (keyCode == rightSoftKey) {
      if (menuShown) {
        menuShown = false;
      } else {
        controller.handleMenu(backLabel);
      }
    } else if (keyCode == KEY_NUM0) {
      zeroPressed = true;
    } else if (menuShown) {
      if (action == UP || action == DOWN) {
        selected = (selected + (action == UP ? menus.length - 1 : 1)) % menus.length;
      }
    } else if (action == FIRE) {
      if (rolling != null) {
        stopRolling();
      } else {
        rolling = new TimerTask() {
          public void run() {
            controller.turnPage(RIGHT);
            repaint();
          }
        };
        timer.schedule(rolling, scrollInterval, scrollInterval);
      }
    } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
      controller.turnPage(action);
    }
    repaint();
  }

  protected void hideNotify() {
    stopRolling();
  }

  private void stopRolling() {
    if (rolling != null) {
      rolling.cancel();
      rolling = null;
    }
  }

  private String labelOfKey(int keyCode) {
    for (int i = 0; i < menus.length; i++) {
      if (menus[i][1] != null && ((Integer) menus[i][1]).intValue() == keyCode) {
        return (String) menus[i][0];
      }
    }
    for (int i = 0; i < keyCommands.size(); i++) {
      Object[] command = (Object[]) keyCommands.elementAt(i);
      if (((Integer) command[1]).intValue() == keyCode) {
        return (String) command[0];
      }
    }
    return null;
  }

  /** Absolute byte offset of char index i of the loaded text. */
  private int offsetOf(int i) {
    return endPos - (text.length() - i) * 2;
  }

  private int lineStart(int line) {
    return line < lines ? starts[line] : text.length();
  }

  private int lineEnd(int line) {
    return lineStart(line + 1);
  }

  /** Wraps the text from char index from into lines. */
  private void wrap(int from) {
    while (from < text.length()) {
      if (lines == starts.length) {
        int[] grown = new int[lines * 2];
        System.arraycopy(starts, 0, grown, 0, lines);
        starts = grown;
      }
      starts[lines++] = from;
      from = nextBreak(text, from, font, textSpacing, textWidth);
    }
  }

  /** The char index after the line of s that starts at start and fits in w pixels. */
  private static int nextBreak(StringBuffer s, int start, Font f, int spacing, int w) {
    int i = start, x = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '\n') {
        return i + 1;
      }
      x += f.charWidth(c) + spacing;
      if (x > w && i > start) {
        return i;
      }
      i++;
    }
    return i;
  }

  /** Recounts the text area and wraps the text again, keeping the first line's text in view. */
  private synchronized void layout() {
    int lineHeight = font.getHeight() + rowSpacing;
    textWidth = viewWidth - 2 * MARGIN - (scrollBarMode == 0 ? BAR : 0);
    int textHeight = viewHeight - small.getHeight() - 2 * MARGIN - (scrollBarMode == 1 ? BAR : 0);
    linesPerPage = Math.max(1, (textHeight + rowSpacing) / lineHeight);
    int shown = lineStart(firstLine);
    lines = 0;
    wrap(0);
    scrollToOffset(shown * 2);
  }

  protected synchronized void paint(Graphics g) {
    g.setColor(colors[PAGE]);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (showBackground && background != null) {
      g.drawImage(background, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    g.setFont(font);
    int lineHeight = font.getHeight() + rowSpacing, firstChar = offsetOf(0) / 2;
    for (int line = firstLine; line < Math.min(firstLine + linesPerPage, lines); line++) {
      int x = MARGIN, y = MARGIN + (line - firstLine) * lineHeight;
      for (int i = starts[line]; i < lineEnd(line); i++) {
        char c = text.charAt(i);
        if (c == '\n') {
          break;
        }
        int w = font.charWidth(c);
        int at = firstChar + i - highlightStart;
        if (at >= 0 && at < highlightLength) {
          g.setColor(colors[HIT]);
          g.fillRect(x, y, w + textSpacing, font.getHeight());
          g.setColor(colors[HIT_TEXT]);
        } else {
          g.setColor(textColor);
        }
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        x += w + textSpacing;
      }
    }
    int bottom = viewHeight - small.getHeight();
    if (scrollBarMode < 2 && totalLength > 0) {
      boolean vertical = scrollBarMode == 0;
      int length = vertical ? bottom : viewWidth;
      int thumb = (int) ((long) Math.min(pagePos, totalLength) * (length - 8) / totalLength);
      g.setColor(colors[TRACK]);
      if (vertical) {
        g.fillRect(viewWidth - BAR, 0, BAR, length);
        g.setColor(colors[THUMB]);
        g.fillRect(viewWidth - BAR, thumb, BAR, 8);
      } else {
        g.fillRect(0, bottom - BAR, length, BAR);
        g.setColor(colors[THUMB]);
        g.fillRect(thumb, bottom - BAR, 8, BAR);
      }
    }
    g.setFont(small);
    g.setColor(colors[SOFT_KEYS]);
    g.drawString(menuShown ? "Select" : "Menu", MARGIN, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(menuShown ? "Cancel" : backLabel, viewWidth - MARGIN, viewHeight,
        Graphics.BOTTOM | Graphics.RIGHT);
    int itemHeight = small.getHeight() + 2;
    if (menuShown) {
      int h = menus.length * itemHeight, y = bottom - h, w = viewWidth * 2 / 3;
      g.setColor(colors[MENU]);
      g.fillRect(0, y, w, h);
      for (int i = 0; i < menus.length; i++) {
        if (i == selected) {
          g.setColor(colors[SELECTED]);
          g.fillRect(0, y + i * itemHeight, w, itemHeight);
        }
        g.setColor(colors[i == selected ? SELECTED_TEXT : MENU_TEXT]);
        g.drawString((String) menus[i][0], MARGIN, y + i * itemHeight + 1, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(colors[MENU_BORDER]);
      g.drawRect(0, y, w - 1, h - 1);
    }
    if (brightnessShown) {
      paintBox(g, hint, bottom, colors[BRIGHTNESS], colors[MESSAGE_TEXT], colors[MESSAGE_BORDER]);
      g.setColor(colors[LEVEL]);
      g.fillRect(MARGIN * 2, bottom - itemHeight, (viewWidth - MARGIN * 4) * brightness / maxLevel,
          itemHeight - MARGIN);
    } else if (message != null) {
      paintBox(g, message, bottom, colors[MESSAGE], colors[MESSAGE_TEXT], colors[MESSAGE_BORDER]);
    }
    paintError(g);
  }

  /** A box of wrapped text whose bottom is at bottom; the brightness bar leaves a row free. */
  private void paintBox(Graphics g, String s, int bottom, int fill, int color, int border) {
    StringBuffer box = new StringBuffer(s);
    Vector rows = new Vector();
    for (int i = 0; i < box.length();) {
      int next = nextBreak(box, i, small, 0, viewWidth - MARGIN * 4);
      rows.addElement(s.substring(i, next).trim());
      i = next;
    }
    int itemHeight = small.getHeight() + 2;
    int h = (rows.size() + (brightnessShown ? 1 : 0)) * itemHeight + MARGIN, y = bottom - h;
    g.setColor(fill);
    g.fillRect(0, y, viewWidth, h);
    g.setColor(border);
    g.drawRect(0, y, viewWidth - 1, h - 1);
    g.setColor(color);
    for (int i = 0; i < rows.size(); i++) {
      g.drawString((String) rows.elementAt(i), MARGIN * 2, y + MARGIN + i * itemHeight,
          Graphics.TOP | Graphics.LEFT);
    }
  }
}
