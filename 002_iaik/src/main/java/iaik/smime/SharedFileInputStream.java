package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.SharedInputStream;

/**
 * This class implements a <CODE>javax.mail.internet.SharedInputStream</CODE>
 * extending the <CODE>BufferedInputStream</CODE>.
 * 
 */
public class SharedFileInputStream extends BufferedInputStream 
  implements SharedInputStream
{

  /**
   * The debugging flag.
   */
  private static boolean DEBUG = false;
  static {
    // Debug output can only be on when this flag is first set true and the CMS debug mode is also
    // on.
    DEBUG = DebugCMS.getDebugMode() && DEBUG;
  }

  /**
   * The file to open.
   */
  private File file;

  /**
   * The source stream.
   */
  private FileSectionInputStream source;
  
  /**
   * Flag if this stream uses a temporary file. If this is set, the file 
   * (if existing) is removed during finalization, else the file will
   * be kept.
   */
  private boolean temporary;
  
  /**
   * The current position in the stream.
   */
  private long position;

  /**
   * The start offset of the shared stream in the source file.
   */
  private long startOffset;

  /**
   * The end offset of the shared stream in the source file.
   */
  private long endOffset;

  /**
   * A list of shared streams for this stream.
   */
  private Vector sharedStreams;

  /**
   * The parent stream.
   */
  private SharedFileInputStream parent;

  /**
   * The default buffer size.
   */
  private static int defaultBufferSize = 2048;

  /**
   * Constructor: creates a <CODE>SharedFileInputStream</CODE> from the
   * given file.
   * 
   * @param file the <CODE>File</CODE> to create the input stream from.
   * @exception IOException if an I/O error occurs.
   */
  public SharedFileInputStream(File file) 
    throws IOException
  {
    this(file, defaultBufferSize);
  }

  /**
   * Constructor: creates a <CODE>SharedFileInputStream</CODE> from the
   * given file.
   * 
   * @param file the <CODE>File</CODE> to create the input stream from.
   * @param bufferSize the size of the internal buffer to use. 
   * @exception IOException if an I/O error occurs.
   */
  public SharedFileInputStream(File file, int bufferSize) 
    throws IOException
  {
    super(new FileSectionInputStream(file), bufferSize);
    // The field source points at the same stream as the inherited field in; a null source marks
    // this stream as closed.
    this.source = (FileSectionInputStream)in;
    this.position = 0L;
    this.startOffset = 0;
    // A root stream spans the whole file, from 0 to its length.
    this.endOffset = source.getLength();
    this.file = file;

    if (DEBUG){
      System.out.println("Create shared file input stream for reading from " +
                         this.file.getName());
    }
    this.sharedStreams = new Vector();
  } // SharedFileInputStream 

  private SharedFileInputStream(RandomAccessFile randomAccessFile, 
                                File file, 
                                long startOffset, 
                                long endOffset,
                                int bufferSize,
                                SharedFileInputStream parent)
    throws IOException
  {
    // Substreams share the parent's RandomAccessFile and read only the section between the two
    // offsets.
    super(new FileSectionInputStream(randomAccessFile, startOffset, endOffset), bufferSize);
    this.source = (FileSectionInputStream)in;
    this.file = file;
    // For a substream, position is absolute in the file, which is why getPosition subtracts
    // startOffset.
    this.position = startOffset;
    this.startOffset = startOffset;
    this.endOffset = source.getLength();
    this.parent = parent;
    // Registered with the root stream so that closing the root closes every substream too.
    this.parent.sharedStreams.addElement(this);
  } // SharedFileInputStream

  /**
   * Reads the next byte of data from this buffered input stream.
   * The value byte is returned as an <code>int</code> in the range
   * <code>0</code> to <code>255</code>. If no byte is available
   * because the end of the stream has been reached, the value
   * <code>-1</code> is returned. This method blocks until input data
   * is available, the end of the stream is detected, or an exception
   * is thrown.
   *
   * The <code>read</code> method of <code>BufferedInputStream</code>
   * returns the next byte of data from the underlying input stream.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  if this input stream has been closed by
   *                          invoking its {@link #close()} method,
   *                          or an I/O error occurs.
   * @see        java.io.InputStream
   */
  public synchronized int read() 
    throws IOException
  {
    if (source == null){
      throw new IOException("Cannot read from already closed stream!");
    } 
    else {
      int result =  super.read();
      if (result != -1){
        // position counts bytes handed to the caller, not bytes buffered from the file.
        position ++;
      }  

      return result;
    }  
  }

  /**
   * Reads bytes from this byte-input stream into the specified byte array,
   * starting at the given offset. This method blocks until input
   * data is available, end of file is detected, or an exception is
   * thrown.
   *
   *  The <code>read</code> method of
   * <code>BufferedInputStream</code> repeatedly reads from the
   * underlying stream to fill the buffer while the requested number
   * of bytes has not been read and bytes are available. The method
   * only returns if the specified amount of bytes could not be
   * filled or if no further bytes are available (end of stream).
   * <p>
   * 
   *
   * @param      b     the buffer into which the data is read.
   * @param      off   the start offset of the data.
   * @param      len   the maximum number of bytes read.
   * @return     the number of bytes read, or <code>-1</code> if the end of
   *             the stream is reached.
   * @exception  IOException  if this input stream has been closed by
   *                          invoking its {@link #close()} method,
   *                          or an I/O error occurs.
   * @see        java.io.InputStream#read()
   */
  public synchronized int read(byte b[], int off, int len)
    throws IOException
  {
    if (source == null){
      throw new IOException("Cannot read from already closed stream!");
    } 
    else {
      int result = super.read(b, off, len);
      if (result > 0){
        position += result;
      }  
      
      return result;
    }
  }

  /**
   * Skips n bytes of input from this buffered input stream.
   * Fewer bytes might be skipped if the end of the stream is reached.
   * The actual number of bytes skipped is returned.
   * @param n the number of bytes to be skipped.
   * @return  the number of bytes actually skipped.
   * @exception IOException  if this input stream has been closed by
   *                         invoking its {@link #close()} method,
   *                         or an I/O error occurs.
   * @see        java.io.InputStream
   */
  public synchronized long skip(long n)
    throws IOException 
  {
    if (source == null){
      throw new IOException("Cannot skip data from already closed stream!");
    } 
    else {
      long result = super.skip(n);
      if (result > 0){
        position += result;
      }  

      return result;
    }  
  }


  /**
   * Returns the number of bytes that can be read from this input
   * stream without blocking.
   * 
   * <p> The <code>available</code> method of
   * <code>BufferedInputStream</code> returns the sum of the the number
   * of bytes remaining to be read in the buffer
   * (<code>count&nbsp;- pos</code>) and the result of calling the
   * method <code>available</code> in the underlying input stream
   * </p>
   *
   * @return     the number of bytes that can be read from this input
   *             stream without blocking.
   * @exception  IOException  if this input stream has been closed by
   *                          invoking its {@link #close()} method,
   *                          or an I/O error occurs.
   */
  public synchronized int available() 
    throws IOException 
  {
    if (source == null){
      throw new IOException("Stream already closed!");
    } 
    else {
      return super.available();
    }  
  }


  /**
   * Marks the current position in this input stream. A subsequent
   * call to the <code>reset</code> method repositions this stream at
   * the last marked position so that subsequent reads re-read the same bytes.
   * <p>
   * The mark is recorded at the underlying file section stream.
   * <p>
   * The <code>readlimit</code> arguments tells this input stream to
   * allow that many bytes to be read before the mark position gets
   * invalidated.
   *
   * @param   readlimit   the maximum limit of bytes that can be read before
   *                      the mark position becomes invalid.
   */
  public synchronized void mark(int readlimit) 
  {
    if (source == null){
      throw new RuntimeException("Cannot mark position of already closed stream!");
    } 
    else {
      // The mark is kept in the file section stream at the logical position, because the
      // BufferedInputStream buffer is cleared on reset.
      source.setMark(position, readlimit);
    }  
  }


  /**
   * Repositions this stream to the position at the time the
   * <code>mark</code> method was last called on this input stream.
   * <p>
   * If the underlying file section stream cannot be reset to the mark,
   * the position of this stream is left unchanged.
   *
   * @exception  RuntimeException if this stream has already been closed.
   * @see        java.io.BufferedInputStream#mark(int)
   */
  public synchronized void reset() 
  {
    if (source == null){
      throw new RuntimeException("Cannot reset already closed stream!");
    } 
    else {
      // On success the buffer is emptied so the next read refills it from the new file position;
      // if reset fails, this stream's state is left as it is.
      if (source.resetToMark(position)){
        pos = 0;
        count = 0;
        position = source.getPosition();
      } 
    }
  }

  /**
   * Tests if this input stream supports the <code>mark</code>
   * and <code>reset</code> methods.
   *
   * @return  a <code>boolean</code> indicating if this stream type supports
   *          the <code>mark</code> and <code>reset</code> methods.
   * @see     java.io.InputStream#mark(int)
   * @see     java.io.InputStream#reset()
   */
  public boolean markSupported()
  {
    return true;
  }

  /**
   * Closes this input stream. If this stream is a parent stream, all
   * shared streams created from it are closed, too.
   *
   * @exception IOException  if an I/O error occurs on closing the stream.
   */
  public void close()
    throws IOException 
  {
    if (source != null){
      if (parent != null){
        // Removes this substream from the parent's list.
        parent.sharedStreams.removeElement(this);
        // false closes only this section, since the RandomAccessFile is still used by the parent
        // and its other substreams.
        source.closeStream(false);
      } 
      else {
        // close all shared streams for this parent
        for (Enumeration eum = ((Vector)sharedStreams.clone()).elements(); eum.hasMoreElements(); ){
          try{
            ((SharedFileInputStream)eum.nextElement()).close();
          } 
          catch (Exception ie){
            // ignore;
          }   
        }
        sharedStreams.removeAllElements();
        // Only the root closes the shared file handle.
        source.closeStream(true);
      }  

      // Marks the stream as closed; later calls to close do nothing.
      source = null;
    }
  }

  /**
   * Gets the current position in this stream. The position is the position 
   * of the next byte of data to be read. The return value is relative to 
   * the beginning of this stream.
   * 
   * @return the current position in this stream.
   */
  public synchronized long getPosition()
  {
    // Relative to this stream's own start, so a substream's first byte is position 0.
    return position - startOffset;
  }


   /**
    * Return a new <CODE>InputStream</CODE> representing a subset of the data
    * from this <CODE>InputStream</CODE>, starting at <CODE>start</CODE>
    * (inclusive) up to <CODE>end</CODE> (exclusive). The specified 
    * <CODE>start</CODE> becomes position 0 in the new stream. It can be read
    * ar reset just like any other <CODE>InputStream</CODE>. Note that the 
    * new stream may refer to the same underlying data as this stream. However,
    * there is some additional overhead in using the new stream. It may not be
    * possible to do a <CODE>reset()</CODE> operation on the returned stream.
    * 
    * @param start the start position.
    * @param end the end position or -1 for no upper bound.
    * @return the new stream representing the subset used.
    */ 
   public InputStream newStream(long start, long end)
   {
      if (source == null){
        throw new RuntimeException("Cannot create new stream from already closed stream!");
 		}
      
      if (start < 0){
         throw new IllegalArgumentException("start ("+start+") must not be negative!");
      }

      // Converts relative positions into absolute file offsets. Example: startOffset 100, start 10
      // and end 50 give the range 110 to 150.
      long absStart = startOffset + start;
      // end is not checked against endOffset or against start.
      long absEnd = (end == -1) ? endOffset : (end + startOffset);
      try {
        return new SharedFileInputStream(source.getFile(), 
                                        this.file,
                                        absStart, absEnd, buf.length,
                                        parent == null ? this : parent);
      } 
      catch (Exception ie){
        throw new RuntimeException("Error creating new shared stream: " + ie.toString());
      }   
   }  

   /**
    * Set the temporary flag for this <CODE>SharedFileInputStream</CODE>
    * indicating that the underlying file is a temporary file that will
    * be removed during finalization.
    * 
    * @param temporary <CODE>true</CODE> if this stream uses a temporary file,
    *        <CODE>false</CODE> else.
    */
   void setTemporary(boolean temporary)
   {
     this.temporary = temporary;
   }
   
   protected void finalize() 
     throws Throwable
   {
     // Only the root owns the temporary flag set by bufferStream, so only the root deletes the
     // file.
     super.finalize();
     // Closes first so the file handle is released before the delete is tried.
     close();
     if (file != null && temporary){
       if (DEBUG){
         System.out.println("FINALIZATTION, DELETING " + file.getName());
       }
       try{
         boolean b;
         if (file.exists()){
           // A failed delete, where b is false, is only reported in debug mode.
           b = file.delete();
           if (DEBUG){
             System.out.println(file.getName() + " deleted: " + b );
           }  
         }
       } 
       catch (Throwable t){
         if (DEBUG){
           System.err.println("Error deleting file: " + file.getName());
           t.printStackTrace();
         }
         // ignore
       } 
     }  
   } 

}
