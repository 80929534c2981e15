/*
 * Starts the reader MIDlet in a headless MicroEmulator with memory RMS for each test, then drives
 * it through key presses, commands found on the current screen, and direct calls, checking public
 * fields and private ones read by reflection. login() and open() lead from the password prompt to
 * the book list to the reading canvas, whose byte offsets are twice the character indexes of the
 * chapter text. Timing rests on two waits: sync() lets the display's serial queue drain, and
 * idle() polls the controller's state byte until it reads -1. The first chapter's text is read
 * once into a static and shared by every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.net.garvador.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the reader in MicroEmulator, headless with memory RMS, and drives it as a user does:
 * commands on the screens it shows and keys on the reading screen.
 */
public class ReaderTest {

  /**
   * Static because JUnit makes a new instance for each test, so the resource is decoded only on
   * the first start().
   */
  private static String chapter0;

  private Main app;
  private ReaderCanvas reader;

  @Before
  public void start() throws Exception {
    // Runs before every test, so each one begins from a fresh launch at the welcome screen.
    Headless.main(new String[] { "--appclassloader", "system", "cn.net.garvador.Main" });
    app = (Main) MIDletBridge.getCurrentMIDlet();
    if (chapter0 == null) {
      chapter0 = chapterText("/0.mb");
    }
  }

  // --- the jobs ---

  @Test
  public void startUpShowsWelcomeThenPasswordPrompt() throws Exception {
    // The welcome screen is current first; waitFor then polls up to 500 × 20 ms for the password
    // prompt to replace it.
    sync();
    assertTrue(app.display.getCurrent() instanceof WelcomeScreen);
    waitFor("Please key in password");
    assertEquals(3, app.bookList.size());
    assertEquals("The Harbour", app.bookList.getString(0));
  }

  @Test
  public void wrongPasswordIsRefusedAndRightOneShowsBooks() throws Exception {
    waitFor("Please key in password");
    ((TextBox) current()).setString("999");
    // A wrong password shows the "Password Error" screen, and its OK returns to the prompt.
    command("OK");
    assertEquals("Password Error", title());
    command("OK");
    assertEquals("Please key in password", title());
    ((TextBox) current()).setString(Main.password);
    command("OK");
    assertEquals("My Books", title());
  }

  @Test
  public void openBookShowsItsText() throws Exception {
    open(0);
    assertEquals(reader, current());
    // totalLength counts bytes, two per character, so a chapter of 4000 characters gives 8000.
    assertEquals(chapter0.length() * 2, reader.totalLength);
    assertTrue(chapter0.startsWith(reader.lineText(0)));
  }

  @Test
  public void pageAndLineTurnsAndTheStopAtTheStartOfLoadedText() throws Exception {
    open(0);
    int page = reader.linesPerPage;
    action(Canvas.DOWN);
    assertEquals(page, reader.firstLine);
    action(Canvas.RIGHT);
    assertEquals(page + 1, reader.firstLine);
    action(Canvas.LEFT);
    assertEquals(page, reader.firstLine);
    action(Canvas.UP);
    assertEquals(0, reader.firstLine);
    action(Canvas.UP);
    assertEquals(0, reader.firstLine);
    assertNull(message());
    assertShownTextIsTheChapters();

    goTo("50");
    action(Canvas.UP);
    while (reader.firstLine > 0) {
      action(Canvas.UP);
    }
    action(Canvas.LEFT);
    assertEquals(0, reader.firstLine);
    assertTrue(message().startsWith("Please use the function \"Go to Character\""));
  }

  @Test
  public void readingOnLoadsMoreTextToTheEndOfTheChapter() throws Exception {
    open(0);
    int start = shownOffset(), loads = 0;
    // Position 0 is the byte offset just past the last shown line and position 1 is the end of the
    // loaded text, as assertShownTextIsTheChapters and shownOffset rely on.
    while (reader.getPosition((byte) 0) < reader.totalLength) {
      int loaded = reader.getPosition((byte) 1);
      action(Canvas.DOWN);
      assertTrue("reading on went back", shownOffset() >= start);
      start = shownOffset();
      idle();
      // A load is counted when the loaded end has grown once the controller is idle; at least
      // three are needed to reach the chapter's end.
      if (reader.getPosition((byte) 1) > loaded) {
        loads++;
      }
      assertShownTextIsTheChapters();
    }
    assertTrue(loads >= 3);
    // The last line's text lacks its closing newline, so one is added before matching the
    // chapter's end.
    assertTrue(chapter0.endsWith(reader.lineText(reader.lineCount() - 1) + "\n"));
  }

  @Test
  public void nextAndPreviousChapterStopAtTheEnds() throws Exception {
    open(0);
    // 0 then 5 goes to the previous chapter and 0 then 4 to the next; the first and last books
    // refuse with a message, and # dismisses each loading message.
    combination('5');
    assertEquals("No chapter for reading.", message());
    combination('4');
    idle();
    assertEquals(1, app.bookList.getSelectedIndex());
    assertTrue(reader.lineText(0).startsWith("Winter came early"));
    key('#');
    combination('4');
    idle();
    key('#');
    combination('4');
    assertEquals("No chapter for reading.", message());
    combination('5');
    idle();
    assertEquals(1, app.bookList.getSelectedIndex());
  }

  @Test
  public void addBookmarksUpToFifteen() throws Exception {
    open(0);
    combination('6');
    assertEquals("Add Bookmark", title());
    // The bookmark name defaults to the first 20 characters of the top shown line.
    assertEquals(reader.lineText(0).substring(0, 20), ((TextField) ((Form) current()).get(0)).getString());
    // Each round saves one bookmark, so after 15 rounds the sixteenth OK is refused with "Bookmark
    // Error" and the count stays 15.
    for (int i = 0; i < 15; i++) {
      command("OK");
      assertEquals("Manage Bookmark", title());
      command("Back");
      combination('6');
    }
    assertEquals(15, Settings.bookmarkCount());
    command("OK");
    assertEquals("Bookmark Error", title());
    command("OK");
    assertEquals("Add Bookmark", title());
    assertEquals(15, Settings.bookmarkCount());
  }

  @Test
  public void openDeleteAndDeleteAllBookmarks() throws Exception {
    open(0);
    action(Canvas.DOWN);
    action(Canvas.DOWN);
    int marked = shownOffset();
    combination('6');
    command("OK");
    command("Back");
    // The right soft key leaves the reading screen for the book list, so a bookmark made in book 0
    // is then opened from book 1.
    key(ErrorLog.rightSoftKey);
    open(1);
    menu("Manage Bookmark");
    command("Open");
    idle();
    assertEquals(marked, shownOffset());
    key('#');
    key(ErrorLog.rightSoftKey);
    assertEquals("My Books", title());
    // Preference (2,1) holds the last book's index, and a book's position is loaded with its index
    // plus one, as the exit test does with key 2 for book 1.
    assertEquals(0, ((Integer) Settings.getPreference((byte) 2, (byte) 1)).intValue());
    assertEquals(new Integer(marked), Settings.loadPosition(1)[0]);

    // Adds a second bookmark named "second", so the managed list holds two before the deletes.
    app.showScreen(7, "second");
    sync();
    command("OK");
    List list = (List) current();
    assertEquals(2, list.size());
    // Delete asks for confirmation: Cancel keeps the entry, OK removes it; after Delete All,
    // loadBookmarks gives null.
    command("Delete");
    command("Cancel");
    assertEquals(2, list.size());
    command("Delete");
    command("OK");
    assertEquals(1, list.size());
    assertEquals(1, Settings.bookmarkCount());
    command("Delete All");
    command("OK");
    assertEquals(0, list.size());
    assertEquals(0, Settings.bookmarkCount());
    assertNull(Settings.loadBookmarks());
  }

  @Test
  public void characterSearch() throws Exception {
    open(0);
    // An empty query isn't run; its OK leads to a screen titled "Character search".
    search("", 0);
    command("OK");
    assertEquals("Character search", title());

    // Choice index 1 is picked for the search start; a hit highlights 7 characters, the length of
    // "lantern", and 0 then 7 finds the next one.
    search("lantern", 1);
    command("OK");
    idle();
    int hit = chapter0.indexOf("lantern");
    assertHighlightShown(hit, 7);
    key('#');
    combination('7');
    idle();
    assertHighlightShown(chapter0.indexOf("lantern", hit + 1), 7);
    key('#');

    search("zebra", 1);
    command("OK");
    idle();
    // The message for a failed search is matched exactly as the program writes it.
    assertEquals("\"zebra\" can't not be searched.", message());
    key('#');

    search("zebra", 1);
    // While the canvas is held the worker can't clear it to start searching, so 0+3 comes during
    // the search.
    synchronized (reader) {
      press("OK");
      reader.keyPressed('#');
      reader.keyPressed('0');
      reader.keyPressed('3');
    }
    // The cancel message stays after the controller goes idle, and no highlight is left.
    assertEquals("Cancelling search", message());
    idle();
    assertEquals("Cancelling search", message());
    assertEquals(0, ((Integer) field(reader, "highlightLength")).intValue());
  }

  @Test
  public void goToCharacter() throws Exception {
    open(0);
    goTo("50");
    // Half of totalLength must fall inside the top shown line: from its start offset up to its
    // start plus its byte length.
    int target = reader.totalLength / 2;
    assertTrue(shownOffset() <= target);
    assertTrue(target < shownOffset() + reader.linesLength(reader.firstLine, 1));
    assertShownTextIsTheChapters();
  }

  @Test
  public void textBrightness() throws Exception {
    open(0);
    menu("Text Brightness");
    // While brightness is being set, LEFT and RIGHT change it instead of moving lines; # saves it
    // as preference (4,1) and DOWN turns pages again.
    action(Canvas.LEFT);
    action(Canvas.LEFT);
    action(Canvas.RIGHT);
    assertEquals(9, reader.brightness);
    key('#');
    assertEquals(new Integer(9), Settings.getPreference((byte) 4, (byte) 1));
    action(Canvas.DOWN);
    assertEquals(reader.linesPerPage, reader.firstLine);
  }

  @Test
  public void savePreferences() throws Exception {
    login();
    command("Preferences");
    Form form = (Form) current();
    ((TextField) form.get(1)).setString("500");
    ((ChoiceGroup) form.get(4)).setSelectedIndex(2, true);
    ((ChoiceGroup) form.get(5)).setSelectedIndex(2, true);
    ((ChoiceGroup) form.get(8)).setSelectedIndex(1, true);
    ((ChoiceGroup) form.get(9)).setSelectedIndex(1, true);
    // The five changed items give interval 500, scroll bar mode 2, fewer lines per page, no
    // background, and the colors of skin 1.
    int lines = reader.linesPerPage;
    command("OK");
    waitFor("My Books");
    assertEquals(500, reader.scrollInterval);
    assertEquals(new Integer(500), Settings.getPreference((byte) 1, (byte) 1));
    assertEquals((byte) 2, ((Byte) field(reader, "scrollBarMode")).byteValue());
    assertTrue(reader.linesPerPage < lines);
    assertFalse(ReaderCanvas.showBackground);
    assertEquals(Boolean.FALSE, Settings.getPreference((byte) 9, (byte) 2));
    assertEquals(((Object[]) ReaderCanvas.getSkins().elementAt(1))[1], field(reader, "colors"));
    assertEquals(new Integer(1), Settings.getPreference((byte) 3, (byte) 1));
  }

  @Test
  public void help() throws Exception {
    login();
    command("Help");
    String text = ((StringItem) ((Form) current()).get(0)).getText();
    // The help text is matched on a fixed version line and its closing sentence.
    assertTrue(text.contains("garvador reader v1.0"));
    assertTrue(text.endsWith("Ebooks are published on: Harbour Press"));
    command("Back");
    assertEquals("My Books", title());
  }

  @Test
  public void backToTheListAndContinueOnTheNextStart() throws Exception {
    open(0);
    action(Canvas.DOWN);
    action(Canvas.DOWN);
    int left = shownOffset();
    key(ErrorLog.rightSoftKey);
    assertEquals("My Books", title());
    // Leaving the reading screen empties the canvas of loaded text.
    assertEquals(0, reader.lineCount());

    // initMIDlet(true) starts a new instance in the same emulator and memory RMS, so after login
    // the reader opens at once at the saved offset.
    app.exitApp();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    app = (Main) MIDletBridge.getCurrentMIDlet();
    login();
    reader = app.readerCanvas;
    assertEquals(reader, current());
    idle();
    assertEquals(left, shownOffset());
  }

  @Test
  public void exitSavesThePositionAndEndsTheMidlet() throws Exception {
    open(1);
    action(Canvas.RIGHT);
    int left = shownOffset();
    // Counts controller threads before exit; 100 ms after 0 then 9 one has ended and the position
    // and book index are saved.
    int workers = workers();
    combination('9');
    assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    Thread.sleep(100);
    assertEquals(workers - 1, workers());
    assertEquals(new Integer(left), Settings.loadPosition(2)[0]);
    assertEquals(new Integer(1), Settings.getPreference((byte) 2, (byte) 1));
  }

  @Test
  public void fireRollsLinesAtThePreferredInterval() throws Exception {
    login();
    command("Preferences");
    ((TextField) ((Form) current()).get(1)).setString("100");
    command("OK");
    waitFor("My Books");
    open(0);
    // FIRE starts rolling a line every 100 ms and the second FIRE stops it; 1050 ms gives about 10
    // lines, and 5 to 11 allows for timing, while the 300 ms pause checks that rolling stopped.
    action(Canvas.FIRE);
    Thread.sleep(1050);
    action(Canvas.FIRE);
    int rolled = reader.firstLine;
    assertTrue("rolled " + rolled, rolled >= 5 && rolled <= 11);
    Thread.sleep(300);
    assertEquals(rolled, reader.firstLine);
  }

  // --- the rules the jobs rest on ---

  @Test
  public void settingsRecordFormatsAndSplit() throws Exception {
    // Writes a boolean, a four-byte int made by toBytes, a modified-UTF string with a non-ASCII
    // character, and a zero byte, which reads back as false.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(true);
    out.write(Settings.toBytes(-70000));
    out.writeUTF("书 a");
    out.writeByte(0);
    InputStream in = new ByteArrayInputStream(bytes.toByteArray());
    assertTrue(Settings.readBoolean(in));
    assertEquals(-70000, Settings.readInt(in));
    assertEquals("书 a", Settings.readString(in));
    assertFalse(Settings.readBoolean(in));

    // Two adjacent separators give an empty middle piece, and text with no separator comes back
    // whole.
    assertEquals(3, Settings.split("a%%b", "%").length);
    assertEquals("", Settings.split("a%%b", "%")[1]);
    assertEquals("abc", Settings.split("abc", "%")[0]);
  }

  @Test
  public void chapterFileReadsPiecesToTheEnd() throws Exception {
    open(0);
    idle();
    ChapterFile file = new ChapterFile("/0.mb", 1024);
    assertEquals(chapter0.length() * 2, file.length);
    // The listener makes pieces read by the file flow into the canvas, which clear() has emptied
    // first.
    file.listener = app.commandHandler;
    reader.clear();
    // Reading 2500 bytes from offset 1000 ends the loaded text at 3500; a length past the end
    // stops at the file's length.
    file.read(1000, 2500);
    assertEquals(3500, reader.getPosition((byte) 1));
    file.read(3500, 100000);
    assertEquals(file.length, reader.getPosition((byte) 1));
    // Byte 1000 is character 500, so the canvas holds the chapter from there on.
    assertEquals(chapter0.substring(500), text(reader));
  }

  @Test
  public void canvasWrapsAndCountsLineLengths() throws Exception {
    open(0);
    idle();
    reader.clear();
    // "c" and "d\n" join into one line, giving lines "ab", "cd", "" and "ef"; "cd\n" is 3
    // characters or 6 bytes, and all 9 characters are 18.
    reader.appendText("ab\n");
    reader.appendText("c");
    reader.appendText("d\n\nef");
    assertEquals(4, reader.lineCount());
    assertEquals("cd", reader.lineText(1));
    assertEquals(6, reader.linesLength(1, 1));
    assertEquals(18, reader.linesLength(0, 99));
    reader.clear();
    StringBuffer page = new StringBuffer();
    for (int i = 0; i < 100; i++) {
      // A newline after every ninth word mixes short lines with wrapped long ones.
      page.append("word ").append(i).append(i % 9 == 0 ? "\n" : " ");
    }
    reader.appendText(page.toString());
    // Sets the loaded end to the text's byte length so offsets match the text.
    reader.setPosition(page.length() * 2, (byte) 1);
    reader.setFirstLine(10);
    String shown = reader.lineText(10);
    int bytes = reader.linesLength(0, 5);
    // After the first five lines' bytes go, firstLine drops by 5 so the same line stays on top.
    reader.removeText(0, bytes + 1);
    assertEquals(shown, reader.lineText(reader.firstLine));
    assertEquals(5, 10 - reader.firstLine);
    assertEquals(page.toString().substring(bytes / 2), text(reader));
  }

  // --- helpers ---

  private static String chapterText(String name) throws Exception {
    // readChar takes two big-endian bytes per character, matching the reader's two bytes per
    // character offset.
    DataInputStream in = new DataInputStream(ReaderTest.class.getResourceAsStream(name));
    StringBuffer text = new StringBuffer();
    while (in.available() > 0) {
      text.append(in.readChar());
    }
    return text.toString();
  }

  /** All loaded text of the canvas, lines joined. */
  private static String text(ReaderCanvas canvas) throws Exception {
    // The canvas keeps its loaded text in a private field; its string form is the lines joined.
    return field(canvas, "text").toString();
  }

  private Displayable current() {
    return app.display.getCurrent();
  }

  private String title() {
    return ((Screen) current()).getTitle();
  }

  private void login() throws Exception {
    waitFor("Please key in password");
    ((TextBox) current()).setString(Main.password);
    command("OK");
    reader = app.readerCanvas;
  }

  private void open(int book) throws Exception {
    // Logs in only once per test, since reader is set by the first login.
    if (reader == null) {
      login();
    }
    app.bookList.setSelectedIndex(book, true);
    // Shows the book list and waits for it before the Open command is given.
    app.showScreen(2, null);
    sync();
    command("Open");
    idle();
    // Loading ends on a message naming the book, which # dismisses.
    assertEquals("Loading\n" + app.bookList.getString(book), message());
    key('#');
  }

  private void goTo(String percent) throws Exception {
    menu("Go to Character");
    ((TextField) ((Form) current()).get(0)).setString(percent);
    // The form takes a percentage; # dismisses the message left after the jump.
    command("Goto");
    idle();
    key('#');
  }

  private void search(String text, int from) throws Exception {
    menu("Character Search");
    Form form = (Form) current();
    ((TextField) form.get(0)).setString(text);
    ((ChoiceGroup) form.get(1)).setSelectedIndex(from, true);
  }

  /** Shows the reading screen's menu and confirms the item. */
  private void menu(String label) throws Exception {
    // The first press opens the menu with item 0 selected; DOWN moves once per item until the
    // label matches, and the second press confirms it.
    key(ErrorLog.leftSoftKey);
    Object[][] menus = (Object[][]) field(reader, "menus");
    for (int i = 0; !menus[i][0].equals(label); i++) {
      action(Canvas.DOWN);
    }
    key(ErrorLog.leftSoftKey);
  }

  private void assertHighlightShown(int charIndex, int length) throws Exception {
    // Checks the highlight's character index and length, then that its byte offset lies within the
    // shown text.
    assertEquals(charIndex, ((Integer) field(reader, "highlightStart")).intValue());
    assertEquals(length, ((Integer) field(reader, "highlightLength")).intValue());
    assertTrue(shownOffset() <= charIndex * 2);
    assertTrue(charIndex * 2 < reader.getPosition((byte) 0));
  }

  /** The byte offset of the first line shown, as the reader saves it. */
  private int shownOffset() {
    // Loaded end minus the bytes of every line from the top one on: with 3500 loaded and 1200
    // bytes from firstLine, the top line starts at 2300.
    return reader.getPosition((byte) 1) - reader.linesLength(reader.firstLine, reader.lineCount());
  }

  private void assertShownTextIsTheChapters() {
    // Each shown line must match the chapter at the running character offset, which grows by half
    // its byte length; after the page, doubled, it must equal the shown end.
    int offset = shownOffset() / 2;
    for (int line = reader.firstLine; line < reader.firstLine + reader.linesPerPage; line++) {
      String text = reader.lineText(line);
      assertTrue(text, chapter0.startsWith(text, offset));
      offset += reader.linesLength(line, 1) / 2;
    }
    assertEquals(offset * 2, reader.getPosition((byte) 0));
  }

  /** Threads in a controller's task loop. */
  private static int workers() {
    int count = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (int i = 0; i < stack.length; i++) {
        // The break counts each thread once, however many frames of the controller its stack
        // holds.
        if (stack[i].getClassName().equals(ReaderController.class.getName())) {
          count++;
          break;
        }
      }
    }
    return count;
  }

  private void combination(char key) throws Exception {
    key('0');
    key(key);
  }

  private void action(int gameAction) throws Exception {
    // The canvas maps the game action to the key code it expects.
    key(reader.getKeyCode(gameAction));
  }

  private void key(int keyCode) throws Exception {
    // Press and release go through the emulator's display, then sync lets the handlers run.
    DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    sync();
  }

  private void command(String label) throws Exception {
    press(label);
    sync();
  }

  /** Gives the command with that label to the screen shown, without waiting for the display. */
  private void press(String label) throws Exception {
    Displayable shown = current();
    // The command list is read by reflection with access enabled.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    // press does no sync, so a caller can hold the canvas lock while the command's work is queued.
    Vector all = (Vector) commands.invoke(shown);
    for (int i = 0; i < all.size(); i++) {
      Command command = (Command) all.elementAt(i);
      if (command.getLabel().equals(label)) {
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(command, shown);
        return;
      }
    }
    // A missing label fails the test, naming the current screen's title.
    throw new AssertionError("no command " + label + " on " + title());
  }

  /**
   * Waits until the display has handled every event queued so far, twice, since a screen that
   * an event sets current is shown by an event queued behind it.
   */
  private void sync() throws Exception {
    serially();
    serially();
  }

  private void serially() throws Exception {
    final Object done = new Object();
    final boolean[] ran = new boolean[1];
    // ran is checked while holding done, so the runnable, which needs the same lock, can only
    // notify after wait has released it; 2000 ms bounds a stuck queue.
    synchronized (done) {
      app.display.callSerially(new Runnable() {
        public void run() {
          synchronized (done) {
            ran[0] = true;
            done.notifyAll();
          }
        }
      });
      if (!ran[0]) {
        done.wait(2000);
      }
    }
  }

  /** Waits until the controller has no task left. */
  private void idle() throws Exception {
    // Polls up to 500 × 20 ms, about 10 seconds, for state -1, then syncs so screens set by the
    // last task are shown.
    for (int i = 0; i < 500 && ((Byte) field(app.commandHandler, "state")).byteValue() != -1; i++) {
      Thread.sleep(20);
    }
    sync();
  }

  private void waitFor(String title) throws Exception {
    // Polls up to about 10 seconds; the closing assert makes a timeout fail with both titles.
    for (int i = 0; i < 500 && !(current() instanceof Screen && title.equals(title())); i++) {
      Thread.sleep(20);
    }
    assertEquals(title, title());
  }

  private String message() throws Exception {
    return (String) field(reader, "message");
  }

  /** A private field of the program's own, read as the screen shows it. */
  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField looks only in the owner's exact runtime class, not its superclasses.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
