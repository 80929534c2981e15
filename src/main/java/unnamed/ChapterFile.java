package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A chapter resource of two bytes a character (big-endian UTF-16), read in pieces that are
 * handed to the listener.
 */
public final class ChapterFile {

  /** The chapter's size in bytes. */
  public int length;

  /** Receives each piece of text that read decodes. */
  public ReaderController listener;

  private String resourceName;
  private byte[] buffer;

  /**
   * Opens the chapter resource and measures it.
   */
  public ChapterFile(String resourceName, int bufferSize) throws IOException {
    this.resourceName = resourceName;
    buffer = new byte[bufferSize];
    InputStream in = open();
    try {
      int n;
      while ((n = in.read(buffer)) > -1) {
        length += n;
      }
    } finally {
      in.close();
    }
  }

  /**
   * Reads up to count bytes from byte offset, stopping at the end of the file, and hands each
   * piece to the listener with the byte offset just after it.
   */
  public void read(int offset, int count) throws IOException {
    int end = Math.min(offset + count, length);
    InputStream in = open();
    try {
      int skipped = 0;
      while (skipped < offset) {
        long n = in.skip(offset - skipped);
        if (n <= 0) {
          throw new IOException("Can't skip to " + offset + " in " + resourceName);
        }
        skipped += (int) n;
      }
      for (int pos = offset; pos < end;) {
        int size = Math.min(buffer.length, end - pos), got = 0;
        while (got < size) {
          int n = in.read(buffer, got, size - got);
          if (n < 0) {
            throw new IOException("Unexpected end of " + resourceName);
          }
          got += n;
        }
        char[] chars = new char[size / 2];
        for (int i = 0; i < chars.length; i++) {
          chars[i] = (char) (((buffer[2 * i] & 0xFF) << 8) | (buffer[2 * i + 1] & 0xFF));
        }
        pos += size;
        listener.appendText(pos, new String(chars));
      }
    } finally {
      in.close();
    }
  }

  /**
   * Releases the buffer and the listener.
   */
  public void close() {
    buffer = null;
    listener = null;
  }

  private InputStream open() throws IOException {
    InputStream in = getClass().getResourceAsStream(resourceName);
    if (in == null) {
      throw new IOException("No chapter " + resourceName);
    }
    return in;
  }
}
