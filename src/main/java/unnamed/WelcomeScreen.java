package unnamed;

import cn.net.garvador.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen. It runs the reader's start-up off the UI thread, then asks for the password.
 */
public final class WelcomeScreen extends ErrorLog implements Runnable {

  private Main app;

  /**
   * Constructor: shows the splash and starts the start-up.
   */
  public WelcomeScreen(Main app) {
    this.app = app;
    (new Thread(this)).start();
  }

  /**
   * Runs the start-up steps in the order that each of them needs.
   */
  public void run() {
    try {
      // The splash stays at least a second, so it can be seen.
      Thread.sleep(1000);
      app.loadConfig();
      Main.initPreferenceStore();
      app.initReadPositions();
      app.createBookList();
      app.initMenus();
    } catch (Exception ex) {
      ex.printStackTrace();
      message = ex.toString();
      repaint();
      return;
    }
    app.showScreen(16, null);
  }

  /**
   * Paints the splash.
   */
  protected void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x000000);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
    g.drawString("E-book Reader", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString("Loading...", getWidth() / 2, getHeight() / 2 + 4, Graphics.TOP | Graphics.HCENTER);
    paintError(g);
  }
}
