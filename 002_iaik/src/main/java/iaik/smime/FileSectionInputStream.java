package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Represents a random access file as {@code InputStream} with optional
 * start and end position.
 * 
 */
final class FileSectionInputStream extends InputStream {

  /*
   * The random access file containing the data.
   */
  private RandomAccessFile file;

  /*
   * Length of the file.
   */
  private long length;

  /*
   * The start position.
   */
  private long start;

  /*
   * The position up to which may be read.
   */
  private long end;

  /*
   * Current file position.
   */
  private long position;

  /*
   * Mark position.
   */
  private long markPosition;

  /*
   * Allowed mark limit.
   */
  private long markLimit;
  
  /*
   * Indicates if this stream is closed.
   */
  private boolean closed;

  /**
   * Create a new {@code FileSectionInputStream} that allows reading of the complete
   * file's content. The file is opened "read-only".
   * 
   * @param file
   *          the file to be read from.
   * @throws java.io.IOException
   *           if the file could not be opened.
   */
  public FileSectionInputStream (final File file) throws IOException {
    // Mode "r" opens the file read-only, and this stream then owns it. A maxlen of -1 lets the
    // section run to the end of the file.
    this (new RandomAccessFile (file, "r"), 0, -1);
  }

  /**
   * Create a new {@code FileSectionInputStream} that allows reading of a section of
   * a file starting at a given position and ending at a given position.
   * 
   * @param file
   *          the file to be read from.
   * @param start
   *          the start position.
   * @param maxlen
   *          the position up to which may be read; limited to the file size.
   *          Any negative value results in no limit.
   * @throws java.io.IOException
   *           if the file length could not be determined.
   */
  public FileSectionInputStream (final RandomAccessFile file, long start, long maxlen)
      throws IOException
  {
    if (file == null)
      throw new NullPointerException ("File must not be null!");

    this.length = file.length ();
    // A negative start is raised to 0, and a start past the file length is lowered to the length.
    // An out-of-range start therefore gives an empty section, not an exception.
    this.start = start < 0 ? 0 : start;

    if (this.start > this.length)
      this.start = this.length;
    
    this.position = start;
    this.markPosition = start;
    // The end is the smaller of maxlen and the file length. A negative maxlen makes end negative,
    // and it is then replaced by the length. Example: for a 100-byte file, maxlen 40 gives end 40,
    // while maxlen 200 or -1 gives end 100.
    this.end = this.length > maxlen ? maxlen : this.length;
    if (this.end < 0)
      this.end = this.length;
    
    // Until mark is called, the mark limit covers the whole section, so a reset goes back to the
    // start position.
    this.markLimit = this.end;
    this.file = file;
    this.closed = false;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized int available () throws IOException {
    // The remaining byte count is narrowed to int, the type InputStream.available returns.
    return (int) remaining ();
  }
  
  /**
   * Return the number of remaining bytes from the current file position.
   * 
   * @return the number of remaining bytes.
   * @throws java.io.IOException
   *           if the stream has already been closed.
   */
  private synchronized long remaining () throws IOException {
    long rem = 0;
    // Once closed, every read, skip and available call fails here before the file is touched.
    if (!this.closed)
      return this.end - this.position;
    else
      throw new IOException ("Stream already closed!");
  }

  /**
   * {@inheritDoc}
   */
  public synchronized int read () throws java.io.IOException {
    int ret = -1;

    if (remaining () > 0) {
      // The stream seeks before every read because getFile exposes the RandomAccessFile and
      // closeStream(false) leaves it open. Its file pointer may have moved since the last call.
      this.file.seek (this.position);
      ret = this.file.read ();
      if (ret != -1)
        this.position++;
    }
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized int read (byte[] bytes, int off, int len)
      throws IOException
  {
    int ret = -1;

    // A non-positive length reads nothing and returns 0, not -1.
    if (len <= 0) {
      ret = 0;
    } else {
      int rem = available ();
      if (rem > 0) {
        // A read never goes past end. It returns -1 only when no bytes remain in the section.
        final int avail = Math.min (rem, len);

        this.file.seek (this.position);
        ret = this.file.read (bytes, off, avail);
        this.position += ret;
      }
    }
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized long skip (long n) throws IOException {
    long ret = 0;

    // Skipping reads through a 2048-byte buffer, so it uses the same bounded read path. It stops
    // early at the section end and returns the number of bytes actually skipped.
    if (n > 0 && remaining () > 0) {
      final int blen = 2048;
      byte[] buf = new byte[blen];
      while (ret < n) {
        long r = n - ret;
        final int size = r < blen ? (int) r : blen;
        r = read (buf, 0, size);
        if (r == -1)
          break;
        ret += r;
      }
    }

    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void mark (int readlimit) {
    this.setMark (this.position, readlimit);
  }

  /**
   * Set the mark to a certain position.
   * 
   * @param position
   *          the mark position.
   * @param limit
   *          the number of bytes that the mark is valid.
   */
  synchronized void setMark (long position, long limit) {
    if (position < 0)
      throw new IllegalArgumentException ("Mark position must be >= 0");
    if (position > this.length)
      throw new IllegalArgumentException ("Mark position must be < file size");
    
    this.markPosition = position;
    // A negative limit keeps the mark valid up to the section end. Otherwise the limit counts
    // bytes from the mark position, capped at end. Example: a mark at 10 with limit 5 and end 100
    // gives a mark limit of 15.
    this.markLimit = this.end;

    if (limit >= 0)
      this.markLimit = Math.min (position + limit, this.end); 
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void reset () {
    this.resetToMark (this.position);
  }
  
  /**
   * Reset the file position to the mark position if the given position is
   * still within the mark limit.
   * 
   * @param resetPosition
   *          the position to check against the mark limit.
   * @return {@code true} if the reset was successful, {@code false} if the
   *         given position is already beyond the mark limit.
   */
  synchronized boolean resetToMark (long resetPosition) {
    boolean ok = false;
    // A reset succeeds only while the checked position has not passed the mark limit; otherwise
    // the position stays where it is.
    if (resetPosition <= this.markLimit) {
      this.position = this.markPosition;
      ok = true;
    }
    return ok;
  }

  /**
   * {@inheritDoc}
   */
  public boolean markSupported () {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public void close () throws IOException {
    this.closeStream (true);
  }

  /**
   * Close this stream, closing also the access to the file when the param is
   * {@code true}.
   * 
   * @param closeFile
   *          indicates if the access to the file should be closed too.
   * @throws IOException
   *           on input output problems.
   */
  void closeStream (boolean closeFile) throws IOException {
    // With closeFile false the RandomAccessFile stays open for other users, but this stream still
    // refuses further reads.
    if (closeFile && this.file != null)
      this.file.close ();

    this.closed = true;
  }

  /**
   * Get the file this input stream is reading.
   * 
   * @return the file.
   */
  RandomAccessFile getFile () {
    return this.file;
  }

  /**
   * Get the end position of this stream. It is the minimum of the file size
   * and the given end position.
   * 
   * @return the end position of this stream.
   */
  long getLength () {
    return this.end;
  }

  /**
   * Get the current position in the file.
   * 
   * @return the current position.
   */
  long getPosition () {
    return this.position;
  }

}
