package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Reads the fields of /a.ini and keeps the preferences, read positions and bookmarks in
 * record stores.
 */
public final class Settings {

  private static final String PREFERENCE = "PREFERENCE", READPOS = "READPOS",
      BOOKMARK = "BOOKMARK";

  private Settings() {
  }

  /**
   * Reads one byte; nonzero is true.
   */
  public static boolean readBoolean(InputStream in) throws IOException {
    return new DataInputStream(in).readBoolean();
  }

  /**
   * Reads four bytes as a big-endian int.
   */
  public static int readInt(InputStream in) throws IOException {
    return new DataInputStream(in).readInt();
  }

  /**
   * Reads a two-byte big-endian length, then that many bytes of UTF-8.
   */
  public static String readString(InputStream in) throws IOException {
    return new DataInputStream(in).readUTF();
  }

  /**
   * Splits text at each separator.
   */
  public static String[] split(String text, String separator) {
    Vector parts = new Vector();
    int start = 0, end;
    while ((end = text.indexOf(separator, start)) > -1) {
      parts.addElement(text.substring(start, end));
      start = end + separator.length();
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /**
   * Four bytes, big-endian.
   */
  public static byte[] toBytes(int value) {
    return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
        (byte) value };
  }

  /**
   * Whether a record store of that name exists.
   */
  public static boolean recordStoreExists(String name) {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads preference id: type 1 is an Integer of four bytes, type 2 a Boolean of one byte.
   */
  public static Object getPreference(byte id, byte type) {
    byte[] data = getRecord(PREFERENCE, id);
    if (type == 2) {
      return new Boolean(data[0] != 0);
    }
    try {
      return new Integer(readInt(new ByteArrayInputStream(data)));
    } catch (IOException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Writes preference id: an Integer as four bytes, a Boolean as one byte.
   */
  public static void set(int id, Object value) {
    byte[] data = value instanceof Boolean
        ? new byte[] { (byte) (((Boolean) value).booleanValue() ? 1 : 0) }
        : toBytes(((Integer) value).intValue());
    setRecord(PREFERENCE, id, data);
  }

  /**
   * The read position of record recordId: { Integer position, Integer chunkOffset }.
   */
  public static Object[] loadPosition(int recordId) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(getRecord(READPOS,
          recordId)));
      return new Object[] { new Integer(in.readInt()), new Integer(in.readInt()) };
    } catch (IOException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * Saves the read position of record recordId.
   */
  public static void savePosition(int recordId, int position, int chunkOffset) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(out);
    try {
      dos.writeInt(position);
      dos.writeInt(chunkOffset);
    } catch (IOException ex) {
      throw new RuntimeException(ex.toString());
    }
    setRecord(READPOS, recordId, out.toByteArray());
  }

  /**
   * Adds a bookmark.
   */
  public static void addBookmark(String name, int book, int position, int chunkOffset) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(out);
    RecordStore store = null;
    try {
      dos.writeUTF(name);
      dos.writeInt(book);
      dos.writeInt(position);
      dos.writeInt(chunkOffset);
      byte[] data = out.toByteArray();
      store = RecordStore.openRecordStore(BOOKMARK, true);
      store.addRecord(data, 0, data.length);
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      close(store);
    }
  }

  /**
   * The bookmarks in the order they were added, each { Integer recordId, String name,
   * Integer book, Integer position, Integer chunkOffset }; null when there are none.
   */
  public static Vector loadBookmarks() {
    if (!recordStoreExists(BOOKMARK)) {
      return null;
    }
    Vector bookmarks = new Vector();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(BOOKMARK, false);
      for (int id = 1, next = store.getNextRecordID(); id < next; id++) {
        DataInputStream in;
        try {
          in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } catch (InvalidRecordIDException deleted) {
          continue;
        }
        bookmarks.addElement(new Object[] { new Integer(id), in.readUTF(),
            new Integer(in.readInt()), new Integer(in.readInt()), new Integer(in.readInt()) });
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      close(store);
    }
    return bookmarks.size() == 0 ? null : bookmarks;
  }

  /**
   * How many bookmarks there are.
   */
  public static int bookmarkCount() {
    if (!recordStoreExists(BOOKMARK)) {
      return 0;
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(BOOKMARK, false);
      return store.getNumRecords();
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      close(store);
    }
  }

  /**
   * Deletes the bookmark of that record id.
   */
  public static void deleteBookmark(int recordId) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(BOOKMARK, false);
      store.deleteRecord(recordId);
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      close(store);
    }
  }

  /**
   * Deletes every bookmark.
   */
  public static void deleteAllBookmarks() {
    try {
      if (recordStoreExists(BOOKMARK)) {
        RecordStore.deleteRecordStore(BOOKMARK);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  private static byte[] getRecord(String name, int id) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      return store.getRecord(id);
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      close(store);
    }
  }

  private static void setRecord(String name, int id, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, false);
      store.setRecord(id, data, 0, data.length);
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      close(store);
    }
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
