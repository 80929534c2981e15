/*
 * Turns menu choices, screen commands and keypad paging into changes on the reading canvas. It
 * runs chapter loading, text refills, jumps, preference saving and text search on one background
 * thread, which the constructor starts. UI callbacks call postTask, which stores an argument in
 * task and a task id in state. run polls state every 40 ms and hands the task to runTask, which
 * sets state back to -1 when it finishes. postTask ignores new tasks while state is not -1, and
 * several menu actions return early then, so only one task waits at a time. ChapterFile sends the
 * text it reads back through appendText. Each character takes two position units, hence the
 * halving and doubling around character counts.
 */
package unnamed;

import cn.net.garvador.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Handles the reader's menus and commands and runs loading and search tasks
 * on a background thread.
 */
public final class ReaderController implements CommandListener, Runnable {

  /**
   * Shared application object that gives access to the reader canvas, the book list, the
   * bookmarks, the display and the last search settings.
   */
  private Main app;
  /**
   * Chapter being read; null before the first load and after closeChapter. Its listener is this
   * controller, so every read arrives in appendText.
   */
  private ChapterFile chapterFile;
  /**
   * Argument of the pending task, set by postTask together with state. runTask casts it by task
   * id: an Object[] for ids 0, 3 and 4, the preferences Form for id 2, and unused for id 1.
   */
  private Object task;
  /**
   * Text collected by appendText while one search chunk is read; null outside a search.
   */
  private String searchedText;
  /**
   * searchIdle is false while a search runs and is set true to cancel it or when it ends; running
   * keeps the worker loop alive until stop.
   */
  private boolean searchIdle = true, running;
  /**
   * searchStart is where the search began or where its last match starts, and where the view
   * returns when nothing is found; searchEnd is just past the last match, where Next Search
   * resumes. chunkStart is the file offset of the first loaded text, and pageLength the length of
   * the first page of loaded lines, used as a margin when paging back.
   */
  private int searchStart, chunkStart, pageLength, searchEnd;
  /**
   * Pending task id, or -1 when idle: 0 open chapter, 1 load more text, 2 save preferences, 3 jump
   * to a position, 4 search one chunk. It is volatile because UI threads set it and the worker
   * thread polls it.
   */
  private volatile byte state = -1;

  /**
   * Constructor.
   */
  public ReaderController(Main app) {
    this.app = app;
    // running must be true before the thread starts, or run would see false and exit at once.
    running = true;
    (new Thread(this)).start();
  }

  /**
   * Turn pages using keypad.
   */
  public final void turnPage(int key) {
    // Position 1 follows the end of the loaded text, since appendText sets it to each read's end
    // offset; position 0 moves by the lengths of the lines stepped over.
    ReaderCanvas reader = app.readerCanvas;
    int firstLine = reader.firstLine, linesPerPage = reader.linesPerPage;
    int lineCount = reader.lineCount(), totalLength = reader.totalLength;
    if (key == Canvas.UP || key == Canvas.LEFT) {
      // Backwards by one page (Up) or one line (Left).
      if (key == Canvas.LEFT) {
        // Left steps back by the length of the last visible line, Up by the length of all visible
        // lines from firstLine.
        int pos = reader.getPosition((byte) 0)
            - reader.linesLength(firstLine + linesPerPage - 1, 1);
        reader.setPosition(pos, (byte) 0);
      } else {
        int pos = reader.getPosition((byte) 0) - reader.linesLength(firstLine, linesPerPage);
        reader.setPosition(pos, (byte) 0);
      }

      // Position 0 stays at least pageLength past chunkStart, because text before the loaded chunk
      // is not reloaded here; for example, chunkStart 4000 and pageLength 600 clamp it to 4600.
      if (reader.getPosition((byte) 0) < chunkStart + pageLength) {
        reader.setPosition(chunkStart + pageLength, (byte) 0);
        // A clamped value above pageLength means the loaded text doesn't begin at the chapter
        // start, so earlier text can only be reached by a jump.
        if (reader.getPosition((byte) 0) > pageLength) {
          reader.showMessage("Please use the function \"Go to Character\" if you want to continue to turn over pages.",
                             2000);
        }
      }
    } else if (key == Canvas.DOWN || key == Canvas.RIGHT) {
      // Forwards by one page (Down) or one line (Right).
      if (lineCount - (firstLine + linesPerPage) < linesPerPage
          && reader.getPosition((byte) 1) < totalLength) {
        // When less than a page of loaded lines is left below the view and more text is still to
        // come, only the canvas's first line moves and position 0 is left alone.
        reader.setFirstLine(firstLine + (key == Canvas.DOWN ? linesPerPage : 1));
      } else {
        // Otherwise position 0 moves forward by the length of the next line (Right) or of the next
        // page of lines (Down).
        if (key == Canvas.RIGHT) {
          int pos = reader.getPosition((byte) 0) + reader.linesLength(firstLine + linesPerPage, 1);
          reader.setPosition(pos, (byte) 0);
        } else {
          int pos = reader.getPosition((byte) 0)
              + reader.linesLength(firstLine + linesPerPage, linesPerPage);
          reader.setPosition(pos, (byte) 0);
        }

        // Clamped so position 0 never passes the chapter's end.
        if (reader.getPosition((byte) 0) > totalLength) {
          reader.setPosition(totalLength, (byte) 0);
        }
      }

      // More text is requested only while unread text remains and no task is pending.
      if (reader.getPosition((byte) 1) < totalLength && state == -1) {
        // Load more text when the end of the loaded part comes near.
        if (firstLine + linesPerPage >= lineCount - linesPerPage
            || (key == Canvas.DOWN && firstLine + linesPerPage / 2 == lineCount - lineCount / 3)
            || (key == Canvas.RIGHT && firstLine + linesPerPage / 2 >= lineCount - lineCount / 3
                && firstLine <= lineCount - lineCount / 3 + linesPerPage / 2)) {
          // For example, with lineCount 90, linesPerPage 10 and Down, firstLine 55 triggers the
          // refill because 55 + 5 equals 90 - 30.
          postTask(1, null);
        }
      }
    }
  }

  /**
   * Show status messages on the bottom.
   *
   * @param msgCode        Message code: 0 loading a chapter, 1 reloading,
   *                       2 no chapter, 3 going to a character, 4 searching.
   * @param detail         The chapter's name for 0, the searched text for 4.
   */
  public final void showStatus(int msgCode, Object detail) {
    // Codes 0, 1, 3 and 4 are shown with duration -1 and code 2 with 2000; any other code shows
    // nothing.
    ReaderCanvas reader = app.readerCanvas;
    
    switch (msgCode) {
      case 0:
          reader.showMessage("Loading\n" + detail, -1);
        return;
      
      case 2:
          reader.showMessage("No chapter for reading.", 2000);
        return;
      
      case 1:
          reader.showMessage("Loading...", -1);
        return;
      
      case 3:
          reader.showMessage("Going to character", -1);
        return;
      
      case 4:
          reader.showMessage("Press 0+3 key combination to cancel search.\nsearching\"" + detail + "\"", -1);
        return;
    }
  }

  /**
   * Handles a selected menu item of the reading screen.
   */
  public final void handleMenu(String menuItem) {
    ReaderCanvas reader = app.readerCanvas;
    // Actions that save, close, switch or reload the chapter return while a task is pending, so
    // they can't collide with a load or search in progress.
    if (menuItem.equals("Exit")) {
      if (state != -1) {
        return;
      }

      // The position is saved so the next load of this chapter without an explicit position can
      // restore it.
      saveState();
      app.exitApp();
    } else if (menuItem.equals("Back")) {
      if (state != -1) {
        return;
      }

      saveState();
      closeChapter();
      // The backlight is switched off only under the same preference that makes runTask switch it
      // on when a chapter opens.
      if (((Boolean) Settings.getPreference((byte) 12,
          (byte) 2)).booleanValue()) {
        app.setBacklight(false);
      }
      app.showScreen(2, null);
    } else if (menuItem.equals("Text Brightness")) {
      reader.showBrightness(true);
    } else if (menuItem.equals("Go to Character")) {
      Integer positionAndTotal[] = new Integer[2];
      // Both values are halved into character counts, so position 5000 in a chapter of length
      // 20000 becomes 2500 of 10000.
      positionAndTotal[0] = new Integer(reader.getPosition((byte) 0) / 2);
      positionAndTotal[1] = new Integer(chapterFile.length / 2);
      app.showScreen(5, positionAndTotal);
    } else if (menuItem.equals("Add Bookmark")) {
      if (state != -1) {
        return;
      }

      app.showScreen(7, reader.lineText(reader.firstLine));
    } else if (menuItem.equals("Manage Bookmark")) {
      app.showScreen(6, null);
    } else if (menuItem.equals("Next Chapter")) {
      if (state != -1) {
        return;
      }

      // Moves the book list selection and opens that entry as task 0 with null position values, so
      // runTask restores the saved position; past either end of the list only a message is shown.
      int index = app.bookList.getSelectedIndex() + 1;
      if (index >= app.bookList.size()) {
        showStatus(2, null);
        return;
      }

      showStatus(0, app.bookList.getString(index));
      app.bookList.setSelectedIndex(index, true);
      postTask(0, new Object[] { new Integer(index), null, null });
    } else if (menuItem.equals("Previous Chapter")) {
      if (state != -1) {
        return;
      }

      int index = app.bookList.getSelectedIndex() - 1;
      if (index < 0) {
        showStatus(2, null);
        return;
      }

      showStatus(0, app.bookList.getString(index));
      app.bookList.setSelectedIndex(index, true);
      postTask(0, new Object[] { new Integer(index), null, null });
    } else if (menuItem.equals("Character Search")) {
      app.showScreen(17, null);
    } else if (menuItem.equals("Next Search")) {
      if (state != -1) {
        return;
      }

      // Next Search resumes at searchEnd, just past the previous match, with the stored text and
      // case option; with no stored text the search form opens instead.
      if (!app.searchText.equals("")) {
        app.showScreen(0, null);
        showStatus(4, app.searchText);
        Object[] args = new Object[] { new Integer(searchEnd), 
                                         app.searchText, new Boolean(app.matchCase) };
        searchIdle = false;
        postTask(4, args);
      } else {
        app.showScreen(17, null);
      }
    } else if (menuItem.equals("Stop Searching")) {
      // Cancelling only sets searchIdle; the worker notices it when the next search chunk starts,
      // jumps back to searchStart and ends the search.
      if (searchIdle) {
        return;
      }

      reader.showMessage("Cancelling search", -1);
      searchIdle = true;
    }
  }

  /**
   * Save reading position to Settings internal.
   */
  private void saveState() {
    ReaderCanvas reader = app.readerCanvas;
    // The saved offset is the end of the loaded text minus the length of the lines from firstLine
    // on. chunkStart is stored with it, and the key is the chapter index plus one, the same key
    // runTask passes to loadPosition.
    int offset = reader.getPosition((byte) 1) - reader.linesLength(reader.firstLine, reader.lineCount());
    Settings.savePosition(app.bookList.getSelectedIndex() + 1, offset, chunkStart);
    Settings.set(2, new Integer(app.bookList.getSelectedIndex()));
  }

  /**
   * Handle commands here.
   */
  public final void commandAction(Command cmd, Displayable d) {
    // Branches are chosen by the screen title and the command label. Any exception, such as a
    // non-numeric entry in a number field, is printed and otherwise ignored.
    try {
      // Only Screen subclasses have titles, so commands from the canvas are skipped here.
      if (!(d instanceof Screen)) {
        return;
      }

      ReaderCanvas reader = app.readerCanvas;
      String menuItem = cmd.getLabel();
      String screenTitle = ((Screen) d).getTitle();
      // Selecting a list item goes to openSelected, which acts only on the book list and the
      // bookmark list.
      if (cmd == List.SELECT_COMMAND) {
        openSelected(d);
      } else if (screenTitle.equals("Preferences")) {
        if (menuItem.equals("OK")) {
          String[] args = new String[3];
          args[0] = "Preferences";
          args[1] = "Setting is saving...";
          app.showScreen(8, args);
          // The form itself is the task argument, and runTask reads its items by index, so the
          // item order must match the preferences form.
          postTask(2, d);
        } else if (menuItem.equals("Back")) {
          app.showScreen(2, null);
        }
      } else if (screenTitle.equals("My Books")) {
        if (menuItem.equals("Open")) {
          openSelected(d);
        } else if (menuItem.equals("Manage Bookmark")) {
          app.showScreen(6, null);
        } else if (menuItem.equals("Exit")) {
          app.exitApp();
        } else if (menuItem.equals("Help")) {
          app.showScreen(4, null);
        } else if (menuItem.equals("Preferences")) {
          app.showScreen(3, null);
        }

      } else if (screenTitle.equals("Help")) {
        if (menuItem.equals("Back")) {
          app.showScreen(2, null);
        }
      } else if (screenTitle.equals("Go to Character")) {
        if (menuItem.equals("Goto")) {
          Form f = (Form) d;
          TextField percentField = (TextField) f.get(0);
          int percent = Integer.parseInt(percentField.getString());
          app.showScreen(0, null);
          showStatus(3, null);
          // The number entered scales totalLength by 100, at a whole character; for example, 25
          // with totalLength 20000 gives 5000. An empty entry throws before the form is left, and
          // the catch below handles it.
          int pos = percent * (reader.totalLength / 2) / 100 * 2;
          // A highlight start and length of -1 make the jump highlight nothing.
          Object args[] = new Object[3];
          args[0] = new Integer(pos);
          args[1] = new Integer(-1);
          args[2] = new Integer(-1);

          postTask(3, args);
        } else if (menuItem.equals("Back")) {
          app.showScreen(0, null);
        }
      } else if (screenTitle.equals("Manage Bookmark")) {
        if (menuItem.equals("Open")) {

          List bookmarkList = (List) d;
          // With nothing selected the index is -1, so an empty list does nothing.
          if (bookmarkList.getSelectedIndex() <= -1) {
            return;
          }
          openSelected(d);
        } else if (menuItem.equals("Delete")) {
          List bList = (List) d;
          if (bList.getSelectedIndex() <= -1) {
            return;
          }
          String[] buttons = new String[2];
          buttons[0] = "OK";
          buttons[1] = "Cancel";
          // The dialog's title, Delete or Delete All, is what routes its OK or Cancel back into
          // this method.
          app.showScreen(8,
                         new Object[] {"Delete", "Sure to delete "
                         + "selected bookmarks?", buttons });
        } else if (menuItem.equals("Delete All")) {
          if (((List) d).size() <= 0) {
            return;
          }

          String buttons[] = new String[2];
          buttons[0] = "OK";
          buttons[1] = "Cancel";
          app.showScreen(8,
                         new Object[] {"Delete All", "Sure to delete all bookmarks?",
                                       buttons });
        } else if (menuItem.equals("Back")) {
          if (reader.lineCount() > 0) {
            app.showScreen(0, null);
          } else {
            app.showScreen(2, null);
          }
        }
      } else if (screenTitle.equals("Add Bookmark")) {
        if (menuItem.equals("OK")) {
          // At most 15 bookmarks. The offset is worked out as in saveState and stored with
          // chunkStart so the bookmark reopens the same chunk.
          if (Settings.bookmarkCount() < 15) {
            Form f = (Form) d;
            TextField tf = (TextField) f.get(0);
            String bName = tf.getString();
            int offset = reader.getPosition((byte) 1) - reader.linesLength(reader.firstLine, reader.lineCount());
            Settings.addBookmark(bName, app.bookList.getSelectedIndex(), offset, chunkStart);
            app.showScreen(6, null);
          } else {
            String[] buttons = new String[1];
            buttons[0] = "OK";
            app.showScreen(8, new Object[] {
                   "Bookmark Error", "You can add not more than "
                   + 15 + " bookmarks.", buttons });
          }
        } else if (menuItem.equals("Back")) {
          app.showScreen(0, null);
        }
      } else if (screenTitle.equals("Delete")) {
        if (menuItem.equals("OK")) {

          // previousScreen is the bookmark list the dialog came from. The bookmark's first element
          // is the index Settings uses, which need not equal the list row.
          List bList = (List) app.previousScreen;
          int selectedIndex = bList.getSelectedIndex();
          Object[] bm = (Object[]) app.bookmarks.elementAt(selectedIndex);
          int index = ((Integer) bm[0]).intValue();
          Settings.deleteBookmark(index);

          // The list row and the bookmarks vector entry are removed at the same index to keep them
          // aligned.
          bList.delete(selectedIndex);
          app.bookmarks.removeElementAt(selectedIndex);
        }
        // Both OK and Cancel return to the list.
        app.display.setCurrent(app.previousScreen);
      } else if (screenTitle.equals("Delete All")) {
        if (menuItem.equals("OK")) {

          List bList = (List) app.previousScreen;
          Settings.deleteAllBookmarks();
          while (bList.size() > 0) {
            bList.delete(0);
          }
          app.bookmarks = null;
        }
        app.display.setCurrent(app.previousScreen);
      } else if (screenTitle.equals("Bookmark Error")) {
        app.display.setCurrent(app.previousScreen);
      } else if (screenTitle.equals("Please key in password")) {
        if (menuItem.equals("OK")) {
          TextBox tb = (TextBox) d;
          String str = tb.getString();
          int screen = 9;
          Object[] args = null;
          // A matching password opens screen 9; a mismatch shows an error dialog whose command
          // leads to screen 16.
          if (!str.equals(Main.password)) {
            String[] s = new String[1];
            s[0] = "OK";
            screen = 8;
            args = new Object[] { "Password Error", "Wrong password.", s };
          }
          app.showScreen(screen, args);
        } else if (menuItem.equals("Exit")) {
          app.exitApp();
        }
      } else if (screenTitle.equals("Password Error")) {
        app.showScreen(16, null);
      } else if (screenTitle.equals("Character search")) {
        if (menuItem.equals("OK")) {
          Form f = (Form) d;
          TextField textToSearch = (TextField) f.get(0);
          ChoiceGroup searchWay = (ChoiceGroup) f.get(1);
          ChoiceGroup matchCaseChoice = (ChoiceGroup) f.get(2);
          String text = textToSearch.getString();
          // The first search-direction choice searches from the current position, any other from
          // the chapter start; the first case choice means match case.
          boolean fromBeginning = searchWay.getSelectedIndex() != 0;
          boolean matchCase = matchCaseChoice.getSelectedIndex() == 0;
          if (!text.equals("")) {
            app.showScreen(0, null);
            showStatus(4, text);
            // Start of the first visible line, worked out as in saveState; it is both the search
            // origin and where the view returns if nothing is found.
            searchStart = reader.getPosition((byte) 1) - reader.linesLength(reader.firstLine, reader.lineCount());
            // The text and options are kept on app so Next Search can repeat them.
            app.searchText = text;
            app.searchFromBeginning = fromBeginning;
            app.matchCase = matchCase;
            searchIdle = false;
            Object[] args = new Object[] { 
                               fromBeginning ? new Integer(0) : new Integer(searchStart),
                               text, new Boolean(matchCase) };
            postTask(4, args);
          }
        } else if (menuItem.equals("Back")) {
          app.showScreen(0, null);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Open bookmarks/books.
   */
  private void openSelected(Displayable d) {

    // Titles other than these two are ignored.
    String screenTitle = ((Screen) d).getTitle();

    if (screenTitle.equals("My Books")) {
      app.showScreen(0, null);
      int selectedItem = app.bookList.getSelectedIndex();
      showStatus(0, app.bookList.getString(selectedItem));
      // Null position values make runTask load the chapter's saved position.
      Object[] args = new Object[] { new Integer(selectedItem), null, null };
      postTask(0, args);
    } else if (screenTitle.equals("Manage Bookmark")) {
      app.showScreen(0, null);
      showStatus(1, null);
      List bList = (List) d;
      Object[] bookmark = (Object[]) app.bookmarks.elementAt(bList
                                                        .getSelectedIndex());
      // Bookmark elements 2 to 4 are the chapter index, the position and the chunk offset, passed
      // to task 0 as an explicit position.
      app.bookList.setSelectedIndex(((Integer) bookmark[2]).intValue(), true);
      Object[] args = new Object[] {bookmark[2], bookmark[3], bookmark[4] };
      postTask(0, args);
    }
  }

  /**
   * Handles tasks in a loop until stopped.
   */
  public final void run() {
    // Polls every 40 ms while idle and ignores interrupts. After stop, runTask is still called
    // once and does nothing if no task is pending.
    while (running) {
      while (running && state == -1) {
        try {
          Thread.sleep(40);
        } catch (InterruptedException ex) {
        }
      }
      runTask();
    }
  }

  /**
   * Posts a task to the <code>Runnable</code>; ignored while another task is pending.
   */
  public final void postTask(int taskId, Object arg) {
    // Only one task can wait; a call made before the worker resets state is dropped. task is
    // written before the volatile state, so the worker reads the new argument once it sees the new
    // id.
    if (state != -1) {
      return;
    }
    task = arg;
    state = (byte) taskId;
  }

  /**
   * Releases memory resources and closes the current chapter.
   */
  private void closeChapter() {
    // The canvas is cleared even with no file open. Failures are printed, and System.gc still
    // runs.
    try {
      if (chapterFile != null) {
        chapterFile.close();
        chapterFile = null;
      }
      app.readerCanvas.clear();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    System.gc();
  }

  /**
   * Executes the task custom to the state variable.
   */
  private void runTask() {
    ReaderCanvas reader = app.readerCanvas;

    // Opens a chapter: closes the current one, clears the highlight and the search positions, then
    // reads rollInterval of text from the chunk offset.
    if (state == 0) {
      try {
        closeChapter();
        reader.setHighlight(0, 0);
        searchEnd = searchStart = 0;
        if (((Boolean) Settings.getPreference((byte) 12, 
                          (byte) 2)).booleanValue()) {
          app.setBacklight(true);
        }

        Object[] arg = (Object[]) task;

        // A stored chapter index of -1 under key 2 is replaced by the chapter being opened.
        if (((Integer) Settings.getPreference((byte) 2, 
                      (byte) 1)).intValue() == -1) {
          Settings.set(2, arg[0]);
        }

        int offset = 0, newPos = 0;
        int chap = (arg[0] == null) ? ((Integer) Settings.getPreference(
          (byte) 2, (byte) 1)).intValue() : ((Integer) arg[0])
          .intValue();
        // With no explicit position and offset, the pair saved under the chapter index plus one is
        // loaded: first the position, then the chunk offset.
        if (arg[1] == null && arg[2] == null) {
          arg = Settings.loadPosition(chap + 1);
          newPos = ((Integer) arg[0]).intValue();
          offset = ((Integer) arg[1]).intValue();
        } else {
          newPos = ((Integer) arg[1]).intValue();
          offset = ((Integer) arg[2]).intValue();
        }

        // Chapter resources are named by index, so index 3 opens /3.mb.
        chapterFile = new ChapterFile("/" + chap + ".mb",
                            1024);
        reader.setRange(0, 0, chapterFile.length);
        // The listener must be set before read so the text reaches appendText.
        chapterFile.listener = this;
        chapterFile.read(offset, Main.rollInterval);
        chunkStart = offset;
        pageLength = reader.linesLength(0, reader.linesPerPage);
        // Position 0 is set pageLength past the target, the same margin turnPage clamps to. The
        // view then scrolls to the target within the chunk, so newPos 5200 with offset 4000
        // scrolls to 1200.
        reader.setPosition(newPos + pageLength, (byte) 0);
        reader.scrollToOffset(newPos - offset);
      } catch (Exception ex) {
        ex.printStackTrace();
        ErrorLog.message = ex.toString();
      }

      // Refresh and reset of state run even after a failure, so a bad file doesn't block later
      // tasks.
      reader.refresh();
      state = -1;
      return;
    }

    if (state == 1) {
      try {
        // Drops a third of rollInterval from the front of the loaded text and sets chunkStart to
        // the loaded end minus the remaining lines' length. It then reads another third starting
        // at that end.
        reader.removeText(0, Main.rollInterval / 3);
        pageLength = reader.linesLength(0, reader.linesPerPage);
        chunkStart = reader.getPosition((byte) 1) - reader.linesLength(0, reader.lineCount());
        chapterFile.read(reader.getPosition((byte) 1), Main.rollInterval / 3);
      } catch (Exception ex) {
        ex.printStackTrace();
        ErrorLog.message = ex.toString();
      }
      state = -1;
      return;
    }

    if (state == 3) {
      try {
        Object[] args = (Object[]) task;
        int offset = ((Integer) args[0]).intValue();

        // Offsets outside the chapter do nothing but refresh. With rollInterval 8000 and total
        // 20000: target 10000 reads from 6000, targets within 4000 of the end read from 12000, and
        // targets up to 4000 read from 0.
        if (offset >= 0 && offset <= reader.totalLength) {
          int newOffset = 0;
          if (offset + Main.rollInterval / 2 > reader.totalLength) {
            if (reader.totalLength > Main.rollInterval) {
              newOffset = reader.totalLength - Main.rollInterval;
            }
          } else {
            if (offset > Main.rollInterval / 2) {
              newOffset = offset - Main.rollInterval / 2;
            }
          }
          reader.clear();
          reader.setRange(0, 0, chapterFile.length);
          chapterFile.read(newOffset, Main.rollInterval);
          chunkStart = newOffset;
          pageLength = reader.linesLength(0, reader.linesPerPage);
          // A target within a page of the end shows the last page of lines instead of scrolling to
          // the target.
          if (offset + pageLength >= reader.totalLength) {
            reader.setPosition(reader.totalLength, (byte) 0);
            reader.setFirstLine(reader.lineCount()
                    - reader.linesPerPage);
          } else {
            reader.setPosition(offset + pageLength, (byte) 0);
            reader.scrollToOffset(offset - newOffset);
          }
          // Search results pass the match's character index and length here; -1 in either skips
          // the highlight.
          int highlightStart = ((Integer) args[1]).intValue();
          int highlightLength = ((Integer) args[2]).intValue();
          if (highlightStart > -1 && highlightLength > -1) {
            reader.setHighlight(highlightStart, highlightLength);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        ErrorLog.message = ex.toString();
      }
      reader.refresh();
      state = -1;
      return;
    }

    if (state == 2) {
      try {
        // Items 0 to 9 are read in order, each saved under its key and applied to the canvas. A
        // non-numeric entry throws and leaves the later items unsaved, but the screen still
        // returns.
        Form f = (Form) task;
        ChoiceGroup cg = (ChoiceGroup) f.get(0);
        Boolean backlightOn = new Boolean(cg.getSelectedIndex() == 0);
        Settings.set(12, backlightOn);
        TextField tf = (TextField) f.get(1);
        int interval = Integer.parseInt(tf.getString());
        Settings.set(1, new Integer(interval));
        reader.scrollInterval = interval;
        cg = (ChoiceGroup) f.get(2);
        boolean continueReading = cg.getSelectedIndex() == 0;
        Settings.set(7, new Boolean(continueReading));
        cg = (ChoiceGroup) f.get(3);
        boolean askPassword = cg.getSelectedIndex() == 0;
        Settings.set(10, new Boolean(askPassword));
        cg = (ChoiceGroup) f.get(4);
        byte scrollBarMode = (byte) cg.getSelectedIndex();
        Settings.set(11, new Integer(scrollBarMode));
        reader.setScrollBarMode(scrollBarMode);
        cg = (ChoiceGroup) f.get(5);
        int sizeIndex = cg.getSelectedIndex();
        tf = (TextField) f.get(6);
        int rowSpacing = Integer.parseInt(tf.getString());
        tf = (TextField) f.get(7);
        int textSpacing = Integer.parseInt(tf.getString());
        Settings.set(5, new Integer(sizeIndex));
        Settings.set(6, new Integer(rowSpacing));
        Settings.set(8, new Integer(textSpacing));
        reader.setFont(sizeIndex, Font.STYLE_PLAIN, rowSpacing, textSpacing);
        cg = (ChoiceGroup) f.get(8);
        boolean showBackground = cg.getSelectedIndex() == 0;
        Settings.set(9, new Boolean(showBackground));
        ReaderCanvas.showBackground = showBackground;
        cg = (ChoiceGroup) f.get(9);
        int skin = cg.getSelectedIndex();
        Settings.set(3, new Integer(skin));
        reader.setSkin(skin);

        // Brightness is not on the form; the canvas's current level is saved and applied again.
        Settings.set(4, new Integer(reader.brightness));
        reader.applyBrightness(reader.brightness);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      app.showScreen(2, null);
      state = -1;
      return;
    }

    // Each task 4 scans one chunk and, with no match, posts the next chunk as a new task 4, so a
    // cancel through searchIdle is seen between chunks.
    if (state == 4) {
      try {
        if (searchIdle) {
          searchedText = null;
          // state must be -1 before postTask, which would otherwise drop the jump.
          state = -1;
          Object[] args = new Object[] { new Integer(searchStart), 
                    new Integer(-1), new Integer(-1) };
          postTask(3, args);
          return;
        }
        Object[] nextSearchInfo = (Object[]) task;
        int offset = ((Integer) nextSearchInfo[0]).intValue();
        String strToBeSearched = (String) nextSearchInfo[1];
        boolean caseSensitive = ((Boolean) nextSearchInfo[2]).booleanValue();

        reader.clear();
        // appendText adds to searchedText while state is 4, so it has to be "" and not null here.
        // Using += on null would start the text with "null".
        searchedText = "";
        // The chapter file delivers the text through appendText while searching.
        chapterFile.read(offset, Main.rollInterval);
        String destStr = caseSensitive ? searchedText : 
                           searchedText.toLowerCase();
        String strToFind = caseSensitive ? strToBeSearched : 
                           strToBeSearched.toLowerCase();
        // For a search that ignores case, both strings are lowercased before indexOf.
        int pos = destStr.indexOf(strToFind);
        if (pos > -1) {
          // Offset 4000 with a match at character 100 of a 5-character string gives searchStart
          // 4200, searchEnd 4210, and a highlight at character 2100 with length 5.
          searchEnd = offset + (pos + strToBeSearched.length()) * 2;
          searchStart = offset + pos * 2;
          searchedText = null;
          state = -1;
          searchIdle = true;
          Object[] newArg = new Object[] { new Integer(searchStart),
                              new Integer(offset / 2 + pos),
                              new Integer(strToBeSearched.length())};
          postTask(3, newArg);
          return;
        }

        // The next chunk starts before this chunk's end, stepped back by the search string's
        // length, so a match split across chunks is still found. For example, 4000 characters read
        // from 0 with a 5-character string give 7990.
        int newOffset = offset + searchedText.length() * 2;
        // Reaching the chapter's end ends the search and returns the view to searchStart without a
        // highlight.
        if (newOffset >= chapterFile.length) {
          reader
            .showMessage(
              "\"" + strToBeSearched + "\"" + " can't not be searched.",
              -1);
          searchedText = null;
          state = -1;
          searchIdle = true;
          Object[] newArg = new Object[] { new Integer(searchStart), 
                              new Integer(-1), new Integer(-1)};
          postTask(3, newArg);
          return;
        }
        searchedText = null;
        state = -1;
        Object[] newArg = new Object[] { 
         new Integer(newOffset - strToBeSearched.length() * 2), strToBeSearched, 
                                     new Boolean(caseSensitive) };
        postTask(4, newArg);
      } catch (Exception ex) {
        // On failure the search ends and the view refreshes, but no jump is posted.
        ex.printStackTrace();
        searchedText = null;
        searchIdle = true;
        state = -1;
        reader.refresh();
      }
    }
  }

  /**
   * Stops this background task.
   */
  public final void stop() {
    // The worker loop ends after its current poll or task, while the chapter is closed at once on
    // the calling thread.
    running = false;
    closeChapter();
  }

  /**
   * Appends text to the displaying text, or to the searched text while searching.
   */
  public final void appendText(int endOffset, String text) {
    // While a search chunk is read, text goes to searchedText instead of the canvas, and position
    // 1 stays where it is.
    if (state == 4) {
      searchedText += text;
    } else {
      ReaderCanvas reader = app.readerCanvas;
      reader.appendText(text);
      reader.setPosition(endOffset, (byte) 1);
    }
  }

  /**
   * Handles a key on the brightness bar: for Left and Right the level is passed on to the canvas,
   * any other key stores it in the settings.
   */
  public final void brightnessKeyPressed(int action, int level, int maxLevel) {
    ReaderCanvas reader = app.readerCanvas;
    if (action == Canvas.LEFT
        || action == Canvas.RIGHT) {
      reader.setBrightness(level, maxLevel);
      return;
    }
    // Key 4 is the same key runTask saves the brightness under with the preferences.
    Settings.set(4, new Integer(level));
  }
}
