/*
 * Runs a MIDP e-book reader. The constructor gets the Display, creates the ReaderController that
 * handles the commands of every screen, and shows the welcome screen. loadConfig reads the bundled
 * /a.ini into static settings, the book names and the skins. initMenus, createBookList,
 * initPreferenceStore and initReadPositions build the reading canvas, the book list and the
 * PREFERENCE and READPOS record stores; createBookList and initReadPositions need bookNames from
 * loadConfig first. showScreen builds or reuses each screen by a numeric id, records the screen it
 * replaces and attaches the controller as listener. exitApp stops the controller before ending the
 * MIDlet.
 */
package cn.net.garvador;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ErrorLog;
import unnamed.WelcomeScreen;
import unnamed.Settings;
import unnamed.ReaderController;
import unnamed.ReaderCanvas;

/**
 * 从启动app到 结束app的一系列操作<br>
 * 
 * <br>
 * main menu: <br>
 * reading <br>
 * Manage Bookmark <br>
 * Character Search <br>
 * 
 */
public class Main extends MIDlet {

    /**
     * Listener attached to every screen showScreen builds and to the book list, so all command
     * handling runs through this one object; it is also given to readerCanvas at the end of
     * initMenus.
     */
    public ReaderController commandHandler;

    /**
     * Obtained in the constructor before anything else, because showScreen reads and sets the
     * current screen through it.
     */
    public Display display;

    /**
     * Overwritten on every showScreen call with whatever was on the display just before the
     * switch, including for ids that show nothing.
     */
    public Displayable previousScreen;

    /** reading canvas. */
    public ReaderCanvas readerCanvas = null;

    /** book list. */
    public List bookList = null;

    /**
     * Filled by loadConfig by splitting one config string on '%'; a book's index here is also its
     * index in bookList and the count of READPOS records created.
     */
    public String[] bookNames;

    /** saved for Manage Bookmark. */
    public Vector bookmarks;

    /** publisher. */
    public String publisher;

    /**
     * Prefills the text field of the search form (screen 17); it starts empty, so the first search
     * form opens blank.
     */
    public String searchText = "";

    /**
     * Chooses the preselected entry of the search form's match case choice: true selects "Y"
     * (index 0), false selects "N" (index 1).
     */
    public boolean matchCase = false;

    /**
     * Chooses the preselected searching way in screen 17: false selects index 0 (from the current
     * place), true selects index 1 (from the beginning).
     */
    public boolean searchFromBeginning = false;

    /**
     * Read from the config by loadConfig and printed in the help screen text.
     */
    public static String version;
    
    /**
     * Set by loadConfig and always even, because an odd configured value is lowered by one.
     */
    public static int rollInterval;

    /**
     * Stays null unless the config flag before it is true; showScreen(16) asks for a password only
     * when this is non-null.
     */
    public static String password;

    /**
     * Constructor of MIDlet.
     */
    public Main() {
        
        // Must come first: showScreen below calls display.getCurrent and display.setCurrent.
        display = Display.getDisplay(this);
        // The controller gets this MIDlet so it can call back into showScreen and the other public
        // members.
        commandHandler = new ReaderController(this);
        // Only the welcome screen is shown here; config loading, menus and record stores are built
        // by the other init methods, not by this constructor.
        showScreen(1, null);
    }

    /**
     * 初始化本软件的配置数据<br>
     * 
     * @throws Exception
     *             Exception
     */
    public final void loadConfig() throws Exception {
        // Every value below is read in one fixed sequence, so the layout of a.ini must match this
        // order exactly; reading one field too few or too many shifts all later fields.
        InputStream configin = this.getClass().getResourceAsStream("/a.ini");
        // 设置参数
        ErrorLog.enabled = Settings.readBoolean(configin);

        // A zero or negative width keeps the value ErrorLog.width already has; a positive one is
        // narrowed to short.
        int temp = Settings.readInt(configin);
        ErrorLog.width = temp <= 0 ? ErrorLog.width : (short) temp;

        // Same rule as the width: only a positive value replaces the current height.
        temp = Settings.readInt(configin);
        ErrorLog.height = temp <= 0 ? ErrorLog.height : (short) temp;

        // Zero means not set and falls back to the character code of '1'; any other value is taken
        // as the key code.
        temp = Settings.readInt(configin);
        ErrorLog.leftSoftKey = temp == 0 ? '1' : temp;

        // Zero falls back to the character code of '3', matching the '3' key that initMenus binds
        // to "Stop Searching".
        temp = Settings.readInt(configin);
        ErrorLog.rightSoftKey = temp == 0 ? '3' : temp;

        ErrorLog.visible = Settings.readBoolean(configin);

        // One raw byte, not an int read by Settings; InputStream.read returns -1 at end of stream,
        // which casts to byte -1.
        ErrorLog.mode = (byte) configin.read();

        // Odd values are rounded toward negative infinity to an even number: 7 gives 6, and -3
        // gives -3 % 2 == -1, so -3 - 1 = -4.
        temp = Settings.readInt(configin);
        rollInterval = temp % 2 == 0 ? temp : temp - 1;

        // The string that follows version is read and discarded only to keep the stream position
        // aligned for the fields after it.
        version = Settings.readString(configin);
        
        // skipped
        Settings.readString(configin);
        // Font style and default font size are single raw bytes, unlike the spacing values that
        // follow, which go through Settings.readInt.
        ReaderCanvas.fontStyle = (byte) configin.read();
        ReaderCanvas.defaultFontSize = (byte) configin.read();

        // These defaults seed the row and text spacing records written by initPreferenceStore when
        // the PREFERENCE store is first created.
        ReaderCanvas.defaultRowSpacing = Settings.readInt(configin);
        ReaderCanvas.defaultTextSpacing = Settings.readInt(configin);

        // books
        bookNames = Settings.split(Settings.readString(configin), "%");
        // Shown after "Ebooks are published on:" in the help screen.
        publisher = Settings.readString(configin);

        // skins
        int count = Settings.readInt(configin);
        // The skin count comes before the default skin index, and the default is read before any
        // skin is added.
        ReaderCanvas.defaultSkin = Settings.readInt(configin);
        // Each skin entry is a name followed by exactly 17 ints; Java evaluates array initializer
        // elements left to right, so the ints land in the array in file order.
        for (int i = 0; i < count; i++) {
            ReaderCanvas.addSkin(Settings.readString(configin),
                    new int[] { Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin), Settings.readInt(configin),
                            Settings.readInt(configin) });
        }

        // background picture
        ReaderCanvas.showBackground = Settings.readBoolean(configin);
        // password
        if (Settings.readBoolean(configin)) {
            // The password string exists in the file only when the preceding flag is true, so with
            // the flag false the next byte read is the scroll bar mode.
            password = Settings.readString(configin);
        }

        // Last field read; the stream is closed right after it.
        ReaderCanvas.defaultScrollBarMode = (byte) configin.read();
        configin.close();
    }

    /**
     * 初始化主菜单和阅读.<br>
     * 
     * @throws Exception
     *             Exception
     */
    public final void initMenus() throws Exception {
        // The canvas is created first because every later call in this method configures it;
        // setFont below uses ReaderCanvas.fontStyle, which loadConfig sets.
        readerCanvas = ReaderCanvas.create(this);

        // Preference 4 is read as Integer; in every call in this class the second argument 1 goes
        // with an Integer cast and 2 with a Boolean cast.
        readerCanvas.setHint(
                "Press any key to application.",
                ((Integer) Settings.getPreference((byte) 4, (byte) 1)).intValue(), 10);
        // Each row is a menu label with the character code of its shortcut key as Integer, for
        // example '4' for Next Chapter; rows with null have no key.
        Object[][] menus = new Object[][] {
                { "Next Chapter", new Integer('4') },
                { "Previous Chapter", new Integer('5') },
                { "Add Bookmark", new Integer('6') },
                { "Manage Bookmark", null }, { "Character Search", null },
                { "Next Search", new Integer('7') },
                { "Go to Character", null }, { "Text Brightness", null },
                { "Exit", new Integer('9') }, };
        readerCanvas.setMenus(menus);
        readerCanvas.setBackLabel("Back");
        // Key '3' is bound to stopping a running search on the canvas.
        readerCanvas.addKeyCommand('3', "Stop Searching");

        // Preference 3 is the same index the Preferences form uses to select an entry among the
        // skins of ReaderCanvas.getSkins.
        readerCanvas.setSkin(((Integer) Settings.getPreference((byte) 3, (byte) 1)).intValue());

        // Passes the canvas its own current viewWidth and viewHeight back to setViewSize.
        readerCanvas.setViewSize(readerCanvas.viewWidth, readerCanvas.viewHeight);

        // Preference 1 is also the value shown in the Preferences form as the automatic rolling
        // interval in milliseconds.
        readerCanvas.scrollInterval =
                ((Integer) Settings.getPreference((byte) 1, (byte) 1)).intValue();
        // Preference 11 is read as Integer and narrowed to byte; the Preferences form treats it as
        // index 0 to 2 among vertical, horizontal and hidden.
        readerCanvas.setScrollBarMode(((Integer) Settings.getPreference((byte) 11, (byte) 1)).byteValue());

        // Font size, row spacing and text spacing come from preferences 5, 6 and 8, with the style
        // fixed from config.
        readerCanvas.setFont(((Integer) Settings.getPreference((byte) 5, (byte) 1)).intValue(),
                ReaderCanvas.fontStyle,
                ((Integer) Settings.getPreference((byte) 6, (byte) 1)).intValue(),
                ((Integer) Settings.getPreference((byte) 8, (byte) 1)).intValue());
        // Overwrites the config value read by loadConfig with the stored preference 9, so later
        // uses of showBackground follow the preference.
        ReaderCanvas.showBackground = ((Boolean) Settings.getPreference((byte) 9, (byte) 2))
                .booleanValue();
        // The controller is attached last, after the canvas has been fully configured.
        readerCanvas.controller = commandHandler;
    }

    /**
     * Builds the book list once; the order of appends keeps each list index equal to its bookNames
     * index, which showScreen(9) relies on when it selects lastReadBook. bookNames must be set by
     * loadConfig before this call, since its length drives the loop.
     */
    public final void createBookList() throws Exception {
        // IMPLICIT means selecting an entry fires the list's select command to the listener as
        // well as the explicit commands added below.
        bookList = new List("My Books", List.IMPLICIT);
        // Command priorities 0 to 4 follow the order of the commands added here.
        bookList.addCommand(new Command("Open", Command.ITEM, 0));
        bookList.addCommand(new Command("Manage Bookmark", Command.ITEM, 1));
        bookList.addCommand(new Command("Preferences", Command.ITEM, 2));
        bookList.addCommand(new Command("Help", Command.ITEM, 3));
        bookList.addCommand(new Command("Exit", Command.ITEM, 4));
        for (int ii = 0; ii < bookNames.length; ii++) {
            bookList.append(bookNames[ii], null);
        }
        bookList.setCommandListener(commandHandler);
    }

    /**
     * 初始化存放阅读设置参数的数据库.<br>
     * 
     */
    public static void initPreferenceStore() {
        // Runs only when the store does not exist yet, so stored user choices are never
        // overwritten by defaults on later starts.
        if (!Settings.recordStoreExists("PREFERENCE")) {
            try {
                RecordStore store = null;

                try {
                    // Record ids in a new RMS store start at 1 and rise by one per addRecord, so
                    // the position of each add below fixes its id.
                    store = RecordStore.openRecordStore("PREFERENCE", true);
                    // 写入预设定
                    byte[] data = null;

                    // First record, 1000; preference 1 is what initMenus uses as the scroll
                    // interval.
                    data = Settings.toBytes(1000);
                    store.addRecord(data, 0, data.length);

                    // Second record, -1; showScreen(9) treats a preference 2 value of -1 or lower
                    // as no last-read book and shows the book list.
                    data = Settings.toBytes(-1);
                    store.addRecord(data, 0, data.length);

                    // Third record, the configured default skin; initMenus passes preference 3 to
                    // setSkin.
                    data = Settings.toBytes(ReaderCanvas.defaultSkin);
                    store.addRecord(data, 0, data.length);

                    data = Settings.toBytes(10);
                    store.addRecord(data, 0, data.length);

                    // The byte default font size is widened to int before Settings.toBytes encodes
                    // it.
                    data = Settings.toBytes(ReaderCanvas.defaultFontSize);
                    store.addRecord(data, 0, data.length);

                    data = Settings.toBytes(ReaderCanvas.defaultRowSpacing);
                    store.addRecord(data, 0, data.length);

                    // Boolean entries are stored as one byte, 1 for true and 0 for false, unlike
                    // the int entries that go through Settings.toBytes.
                    data = new byte[] { 1 };
                    store.addRecord(data, 0, data.length);

                    data = Settings.toBytes(ReaderCanvas.defaultTextSpacing);
                    store.addRecord(data, 0, data.length);

                    // Ninth record, derived from the showBackground value loadConfig read from the
                    // config.
                    data = new byte[] { (byte) (ReaderCanvas.showBackground ? 1 : 0) };
                    store.addRecord(data, 0, data.length);

                    data = new byte[] { 1 };
                    store.addRecord(data, 0, data.length);

                    data = Settings.toBytes(ReaderCanvas.defaultScrollBarMode);
                    store.addRecord(data, 0, data.length);

                    // Twelfth and last record; preference 12 drives the backlight choice in the
                    // Preferences form, and 0 here matches "N".
                    data = new byte[] { 0 };
                    store.addRecord(data, 0, data.length);
                } finally {
                    // The finally block closes the store even when an addRecord fails; the
                    // RecordStoreException is then printed by the outer catch and not rethrown.
                    if (store != null) {
                        store.closeRecordStore();
                        store = null;
                    }
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates READPOS once, with one 8-byte record per book holding two ints, both 0; with record
     * ids starting at 1, book index i gets record id i + 1.
     */
    public final void initReadPositions() {
        if (!Settings.recordStoreExists("READPOS")) {
            try {
                RecordStore rs = null;
                DataOutputStream dos = null;
                try {
                    rs = RecordStore.openRecordStore("READPOS", true);

                    byte[] data = null;
                    // Each iteration uses a new buffer so every record holds exactly its own two
                    // ints, eight bytes in total.
                    for (int i = 0; i < bookNames.length; i++) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        dos = new DataOutputStream(out);
                        dos.writeInt(0);
                        dos.writeInt(0);
                        data = out.toByteArray();
                        rs.addRecord(data, 0, data.length);
                        dos.close();
                    }
                } finally {
                    // Closing here covers the stream of the last iteration when a write or
                    // addRecord throws; exceptions of any kind are printed and not rethrown.
                    if (dos != null) {
                        dos.close();
                        dos = null;
                    }
                    if (rs != null) {
                        rs.closeRecordStore();
                        rs = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 显示幕.<br>
     * 
     * @param screenId
     *            id.
     * @param data
     *            screen data.
     */
    public final void showScreen(int screenId, Object data) {
        // Any exception while building a screen is caught and printed at the end, so a failed
        // switch leaves the previous screen on the display.
        try {
            // 准备初始化画面
            previousScreen = display.getCurrent();
            // Screen ids used here: 1 welcome, 16 password check, 9 resume or book list, 2 book
            // list, 0 reading canvas, 3 preferences, 4 help, 5 go to character, 6 bookmarks, 7 add
            // bookmark, 8 message, 17 search; any other id shows nothing.
            if (screenId == 1) {
                display.setCurrent(new WelcomeScreen(this));
            } else if (screenId == 16) {
                // ask for the password before going on when it is enabled
                if (password != null
                        && ((Boolean) Settings.getPreference((byte) 10,
                                (byte) 2)).booleanValue()) {
                    // Shown only when a password came from the config and preference 10 is true;
                    // the OK and Exit commands are handled by the controller.
                    TextBox box = new TextBox("Please key in password", "", 255,
                            TextField.PASSWORD);
                    box.addCommand(new Command("OK", Command.ITEM, 0));
                    box.addCommand(new Command("Exit", Command.ITEM, 1));
                    display.setCurrent(box);
                    box.setCommandListener(commandHandler);
                } else {
                    // Without a password check this falls through to screen 9, whose nested
                    // showScreen call overwrites previousScreen again.
                    showScreen(9, null);
                }
            } else if (screenId == 9) {
                // continue the last read book or show the book list
                int lastReadBook;
                // Preference 2 holds a book index, or -1 for none as seeded by
                // initPreferenceStore; the index must be within bookList, or setSelectedIndex
                // throws and the catch below leaves the screen unchanged.
                if ((lastReadBook = ((Integer) Settings
                        .getPreference((byte) 2, (byte) 1)).intValue()) > -1) {
                    bookList.setSelectedIndex(lastReadBook, true);
                    // Preference 7 is the continue-to-read choice from the Preferences form; when
                    // false the book list is shown with the last book already selected.
                    if (((Boolean) Settings.getPreference((byte) 7, (byte) 2))
                            .booleanValue()) {
                        // The canvas is shown before the status and task are posted, so the
                        // loading status appears on the reading screen.
                        showScreen(0, null);
                        commandHandler.showStatus(0,
                                bookList.getString(bookList.getSelectedIndex()));
                        // Task 0 carries the book index first, followed by two null slots.
                        commandHandler.postTask(0,
                                new Object[] { new Integer(lastReadBook),
                                        null, null });
                    } else {
                        showScreen(2, null);
                    }
                } else {
                    showScreen(2, null);
                }
            } else if (screenId == 2) {
                // 显示书籍列表
                display.setCurrent(bookList);

            } else if (screenId == 0) {
                // 重新恢复阅读状态
                display.setCurrent(readerCanvas);

            } else if (screenId == 3) {
                // 设定阅读的相关好选项
                Form preference = new Form("Preferences");
                preference.addCommand(new Command("OK", Command.ITEM, 0));
                preference.addCommand(new Command("Back", Command.ITEM, 1));
                ChoiceGroup cgBackgroundLight = new ChoiceGroup(
                        "Background light always turned on when it's in reading status.",
                        Choice.POPUP);
                cgBackgroundLight.append("Y", null);
                cgBackgroundLight.append("N", null);

                // Each Y/N choice maps a stored boolean to an index: true selects 0 ("Y"), false
                // selects 1 ("N").
                cgBackgroundLight.setSelectedIndex(
                        ((Boolean) Settings.getPreference((byte) 12, (byte) 2))
                                .booleanValue() ? 0 : 1, true);
                preference.append(cgBackgroundLight);

                // autoscrollinterval
                TextField tfInterval = new TextField(
                        "Interval of automatic rolling screen(unit:ms)", "", 8,
                        TextField.NUMERIC);
                // The stored interval is shown as text in a NUMERIC field limited to 8 characters.
                tfInterval
                        .setString(String
                                .valueOf(((Integer) Settings.getPreference((byte) 1,
                                        (byte) 1)).intValue()));
                preference.append(tfInterval);

                ChoiceGroup cgRecord = new ChoiceGroup(
                        "Continue to read previous content when it's starting.",
                        Choice.POPUP);
                cgRecord.append("Y", null);
                cgRecord.append("N", null);

                cgRecord.setSelectedIndex(
                        ((Boolean) Settings.getPreference((byte) 7, (byte) 2))
                                .booleanValue() ? 0 : 1, true);
                preference.append(cgRecord);

                ChoiceGroup cgPassword = new ChoiceGroup(
                        "Input passward before operation.", Choice.POPUP);
                cgPassword.append("Y", null);
                cgPassword.append("N", null);

                cgPassword.setSelectedIndex(
                        ((Boolean) Settings.getPreference((byte) 10,
                                (byte) 2)).booleanValue() ? 0 : 1, true);
                preference.append(cgPassword);

                // 滚动条位置
                ChoiceGroup cgScrollBarStyle = new ChoiceGroup(
                        "Scroll bar mode.", Choice.POPUP);
                cgScrollBarStyle.append("Vertical display", null);
                cgScrollBarStyle.append("Horizontal display", null);
                cgScrollBarStyle.append("Hide", null);

                // Preference 11 is used directly as the index, so it must be 0, 1 or 2 or
                // setSelectedIndex throws and the form is not shown.
                cgScrollBarStyle
                        .setSelectedIndex(
                                ((Integer) Settings.getPreference((byte) 11,
                                        (byte) 1)).intValue(), true);
                preference.append(cgScrollBarStyle);

                // 字体大小
                ChoiceGroup cgFontSize = new ChoiceGroup(
                        "Font size in text.", Choice.POPUP);
                cgFontSize.append("Small", null);
                cgFontSize.append("Medium", null);
                cgFontSize.append("Large", null);

                // Preference 5 is used directly as an index among Small, Medium and Large.
                cgFontSize
                        .setSelectedIndex(
                                ((Integer) Settings.getPreference((byte) 5,
                                        (byte) 1)).intValue(), true);
                preference.append(cgFontSize);
                // 行距
                TextField tfLineSpace = new TextField(
                        "Text row spacing(unit:pels)", "", 4,
                        TextField.ANY);
                // Row and text spacing fields use TextField.ANY with a limit of 4 characters, so
                // their text is not restricted to digits by the field itself.
                tfLineSpace.setString(String.valueOf(((Integer) Settings.getPreference(
                        (byte) 6, (byte) 1)).intValue()));
                preference.append(tfLineSpace);
                // 间距
                TextField tfFontSpace = new TextField(
                        "Space between text(unit:pels)", "", 4,
                        TextField.ANY);
                tfFontSpace.setString(String.valueOf(((Integer) Settings.getPreference(
                        (byte) 8, (byte) 1)).intValue()));
                preference.append(tfFontSpace);
                ChoiceGroup cgImage = new ChoiceGroup(
                        "Display background picture or not?", Choice.POPUP);
                cgImage.append("Y", null);
                cgImage.append("N", null);

                cgImage.setSelectedIndex(
                        ((Boolean) Settings.getPreference((byte) 9, (byte) 2))
                                .booleanValue() ? 0 : 1, true);
                preference.append(cgImage);
                ChoiceGroup cgSkins = new ChoiceGroup("Interface skin",
                        Choice.POPUP);
                // Each skin is an Object[] whose first element is its name, added in Vector order
                // so a choice index equals the skin's index.
                Vector skins = ReaderCanvas.getSkins();
                for (int i = 0, l = skins.size(); i < l; i++) {
                    cgSkins.append(((Object[]) skins.elementAt(i))[0]
                            .toString(), null);
                }
                // Preference 3 must be below the number of skins for this selection to succeed.
                cgSkins.setSelectedIndex(
                        ((Integer) Settings.getPreference((byte) 3,
                                (byte) 1)).intValue(), true);
                preference.append(cgSkins);
                display.setCurrent(preference);
                preference.setCommandListener(commandHandler);
            } else if (screenId == 4) {
                // 系统帮助
                Form help = new Form("Help");

                // The help text lists the key mappings and ends with the version from loadConfig
                // and the publisher from the config.
                StringBuffer message = new StringBuffer();
                message.append("Up: Page up\n");
                message.append("Down: Page down\n");
                message.append("Left: Go up to last line\n");
                message.append("Right: Go down to next line\n");
                message.append("Turn over pages when you press direction key.\n");
                message
                        .append("Key left or key \"1\": Display many or confirm choice\n");
                message.append("Key right or key\"3\": hide manu or back\n");
                message
                        .append("0 key combination. For example 0+4 is next chapter.\n");
                message.append("Please check the garvador reader v").append(
                        version).append(" on website ").append(
                        "www.reader-site.example").append(
                        " for more information.\n");
                message.append("Lin Haoran Copyright 2007\n\n");

                message.append("Ebooks are published on: ").append(publisher);

                help.append(message.toString());
                help.addCommand(new Command("Back", Command.ITEM, 0));
                display.setCurrent(help);
                help.setCommandListener(commandHandler);
            } else if (screenId == 5) {
                Form goTo = new Form("Go to Character");
                // data must be an Integer[] of current position and total size; the percentage
                // uses integer division, so 2500 of 10000 gives 25.
                int currentPos = ((Integer[]) data)[0].intValue();
                int totalSize = ((Integer[]) data)[1].intValue();
                StringBuffer message = new StringBuffer();
                message.append("Character are totaly ");
                message.append(totalSize);
                message.append(", Will be go to(%)");
                // A totalSize of 0 makes the division throw ArithmeticException, which the catch
                // below prints while the previous screen stays.
                goTo.append(new TextField(message.toString(), String
                         .valueOf(currentPos * 100 / totalSize), 255,
                         TextField.NUMERIC));
                goTo.addCommand(new Command("Goto", Command.ITEM, 0));
                goTo.addCommand(new Command("Back", Command.ITEM, 1));
                display.setCurrent(goTo);
                goTo.setCommandListener(commandHandler);
            } else if (screenId == 6) {
                // 书签管理
                List bookmarkList = new List("Manage Bookmark", List.IMPLICIT);
                // Creating the commands to be used
                bookmarkList.addCommand(new Command("Delete", Command.ITEM, 0));
                bookmarkList.addCommand(new Command("Back", Command.ITEM, 1));
                bookmarkList.addCommand(new Command("Open", Command.ITEM, 2));
                bookmarkList.addCommand(new Command("Delete All", Command.ITEM, 3));
                // The loaded Vector is kept in the bookmarks field so the list index of an entry
                // matches its Vector index; a null result leaves the list empty.
                bookmarks = Settings.loadBookmarks();
                if (bookmarks != null) {
                    for (int ii = 0; ii < bookmarks.size(); ii++) {
                        // Each bookmark is an Object[] and only its second element is shown;
                        // String.valueOf turns null into the text "null".
                        bookmarkList
                                .append(String
                                        .valueOf(((Object[]) bookmarks
                                                .elementAt(ii))[1]), null);
                    }

                }
                display.setCurrent(bookmarkList);
                bookmarkList.setCommandListener(commandHandler);
            } else if (screenId == 7) {
                // The default name is cut to 20 characters first because a MIDP TextField throws
                // IllegalArgumentException when its initial text is longer than its maximum size;
                // a 25-character name keeps its first 20.
                int maxTextLength = 20;
                String defaultName = (String) data;
                if (defaultName.length() > maxTextLength) {
                    defaultName = defaultName.substring(0, maxTextLength);
                }
                TextField tf = new TextField("Name", defaultName,
                        maxTextLength, TextField.ANY);
                Form addBookmarkForm = new Form("Add Bookmark");
                addBookmarkForm.append(tf);
                addBookmarkForm.addCommand(new Command("OK", Command.ITEM, 0));
                addBookmarkForm.addCommand(new Command("Back", Command.ITEM, 1));
                display.setCurrent(addBookmarkForm);
                addBookmarkForm.setCommandListener(commandHandler);
            } else if (screenId == 8) {
                // data is an Object[] of title, body and an optional String[] of command labels;
                // each label becomes a command whose priority is its index.
                Object[] message = (Object[]) data;
                Form msgForm = new Form(String.valueOf(message[0]));
                msgForm.append(String.valueOf(message[1]));
                if (message[2] != null) {
                    String[] menus = (String[]) message[2];
                    for (int i = 0; i < menus.length; i++) {
                        msgForm
                                .addCommand(new Command(menus[i], Command.ITEM, i));
                    }
                    // The listener is set only when commands exist, so a message without commands
                    // stays on screen until another screen replaces it.
                    msgForm.setCommandListener(commandHandler);
                }
                display.setCurrent(msgForm);
            } else if (screenId == 17) {
                Form searchForm = new Form("Character search");
                searchForm.addCommand(new Command("OK", Command.ITEM, 0));
                searchForm.addCommand(new Command("Back", Command.ITEM, 1));
                searchForm.setCommandListener(commandHandler);
                // The form is prefilled from searchText, searchFromBeginning and matchCase, so it
                // reopens with the last values kept in those fields.
                TextField charSearch = new TextField("Search What", searchText,
                        255, TextField.ANY);
                searchForm.append(charSearch);
                ChoiceGroup searchChoiceGroup = new ChoiceGroup(
                        "Searching way", Choice.POPUP);

                searchChoiceGroup.append("Search from current reading place.",
                        null);
                searchChoiceGroup.append("Search from the beginning.", null);
                searchChoiceGroup
                        .setSelectedIndex(searchFromBeginning ? 1 : 0, true);
                searchForm.append(searchChoiceGroup);
                ChoiceGroup matchCaseChoiceGroup = new ChoiceGroup(
                        "Match case", Choice.POPUP);
                matchCaseChoiceGroup.append("Y", null);
                matchCaseChoiceGroup.append("N", null);
                matchCaseChoiceGroup.setSelectedIndex(matchCase ? 0 : 1, true);
                searchForm.append(matchCaseChoiceGroup);
                display.setCurrent(searchForm);
            }
            // A garbage collection is requested after every switch, including ids that show
            // nothing.
            System.gc();
        } catch (Exception ex1) {
            ex1.printStackTrace();

        }
    }

    /**
     * Empty: the constructor already shows the first screen, and the other setup methods are
     * called from elsewhere.
     */
    public void startApp() throws MIDletStateChangeException {

    }

    public void pauseApp() {

    }

    /**
     * Empty; exitApp calls it with false before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {

    }

    /**
     * 设定或是取消背光闪动.<br>
     * 
     * @param flag
     *            flag.
     */
    public final void setBacklight(boolean flag) {
        // true asks the display to flash the backlight for Integer.MAX_VALUE milliseconds; false
        // passes 0, which stops any flashing.
        if (flag) {
            display.flashBacklight(Integer.MAX_VALUE);
        } else {
            display.flashBacklight(0);
        }
    }

    /**
     * The controller is stopped before destroyApp and notifyDestroyed; if any of these throws, the
     * exception is printed and notifyDestroyed may not be reached.
     */
    public final void exitApp() {
        try {
            commandHandler.stop();
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
}
