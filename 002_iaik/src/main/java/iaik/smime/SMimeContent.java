package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Base class for S/MIME content objects.
 */
public abstract class SMimeContent implements CryptoContent 
{  
  /**
   * Set true to get debug output.
   */
  static boolean debugMode = false;    
  
  /**
   * true if we have to copy data handlers.
   */
  private static boolean handlerCopyRequired = false;
  
  /**
   * Encoded test message.
   */
  private static String encodedTestMessage = 
    "RGF0ZTogRnJpLCA2IERlYyAyMDEzIDE0OjU5OjE3ICswMTAwIChDRVQpDQpGcm9tOiB0ZXN0QG1pbWUudGVzdA0KVG86IHRlc3RAbWltZS50ZXN0DQpNZXNzYWdlLUlEOiA8MjY3OTA3MTcuMS4xMzg2MzM4MzU3NDI1LkphdmFNYWlsLmRicmF0a29AY2FtdWxvcz4NClN1YmplY3Q6IE9yaWdpbmFsIG1lc3NhZ2UNCk1JTUUtVmVyc2lvbjogMS4wDQpDb250ZW50LVR5cGU6IG11bHRpcGFydC9taXhlZDsgDQoJYm91bmRhcnk9Ii0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3Ig0KDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgZmlyc3QgYm9keSBwYXJ0LgoKDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgc2Vjb25kIGJvZHkgcGFydC4KCg0KLS0tLS0tPV9QYXJ0XzBfMTAyODQ0MzAuMTM4NjMzODM1NzM0Ny0tDQo=";
  
  static {    
    // Debug output is on only when both the global CMS debug switch and this class's own flag are
    // set.
    debugMode = DebugCMS.getDebugMode() && debugMode;     
    // The probe below runs once per class load and only for the javax mail API; under Jakarta
    // handlerCopyRequired stays false.
    if (!SMimeUtil.isJakarta()) {                  
      // Decodes the embedded test message; its content is not inspected here, only whether it can
      // be wrapped and written.
      byte[] testData = 
        Util.decodeByteArray(SMimeContent.encodedTestMessage);      
      MimeBodyPart testPart = new MimeBodyPart();
      boolean copyRequired = true;
      try {
        // Wraps a parsed message's data handler directly into another body part, the case that
        // unwrapDataHandler later guards against.
        testPart.setDataHandler(SMimeUtil.newMessage(new ByteArrayInputStream(testData)).getDataHandler());             
      } catch (Exception ex) {
        // If the test part cannot even be built, copying is not needed.
        copyRequired = false;
      } 
    
      try {
        // Only a MessagingException on write leaves copyRequired true; a successful write or an
        // IOException clears it.
        testPart.writeTo(new ByteArrayOutputStream());
        copyRequired = false;
      } catch (MessagingException ex) {        
      } catch (IOException ex) {
        copyRequired = false;
      }
      SMimeContent.handlerCopyRequired = copyRequired; 
    }
  }
 
  /**
   * Returns the given handler unchanged unless the probe found copying necessary. In that case a
   * handler whose class name contains "MimePartDataHandler" is replaced by a fresh DataHandler
   * over the same data source.
   */
  final static DataHandler unwrapDataHandler(DataHandler dataHandler) {
    DataHandler handler = dataHandler;
    if (handlerCopyRequired) {
      String classname = dataHandler.getClass().getName();
      // The class is matched by name, so any class whose name contains that substring is rebuilt
      // too.
      if ((classname != null) && (classname.indexOf("MimePartDataHandler") != -1)) {
        // create new data handler
        handler = new DataHandler(dataHandler.getDataSource());
      }
    }
    return handler;
  }
  
  /**
   * The block size for decoding or encoding this mime object.
   */ 
  int blockSize = 2048;
  
  /**
   * Current content handler; set by applyContent, or by subclasses when it is still null in
   * getContent and getInputStream.
   */
  DataHandler dataHandler;
  
  ContentType contentType;
  
  DataSource dataSource;
  
  MimeMessage message;
  
  CryptoContent cryptoContent;  
  
  /**
   * Header settings kept across content changes and reapplied to each new message in applyContent;
   * created on first use by the setters.
   */
  ContentHeaders headerSettings;
  
  protected SMimeContent() {
    
  }
  
  /**
   * Returns the Content-type header of the message.
   */ 
  public String getContentType() {
    // Throws NullPointerException if no content type has been assigned yet.
    return (contentType.toString());
  }
  
  /**
   * Sets the given object with the given MIME type as content.
   */
  public void setContent(Object content, String type) throws MessagingException {
    // A Part with a data handler reuses that handler and its headers; anything else, or any
    // exception on that path, falls back to wrapping the object.
    boolean finished = false;
    if (content instanceof Part) {
      // handle simple case: just assign already existing data handler...
      try {
        Part part = (Part)content;
        DataHandler dataHandler = part.getDataHandler();
        if (dataHandler != null) {
          // The part is given the supplied type when it has none, so the copied headers carry a
          // Content-Type.
          if (part.getContentType() == null) {
            // ensure that there is a content type
            part.setHeader("Content-Type", type);
          }
          // Crypto content is then detected from the handler rather than taken from the object.
          applyContent(dataHandler, true, true, true, ((Part)content).getAllHeaders());          
          finished = true;
        }
      } catch (Exception expected) {        
      }
    }
    if (!finished) {
      if (content instanceof CryptoContent) {
        // A CryptoContent must be remembered here because applyContent is told not to detect it
        // from the new handler.
        cryptoContent = (CryptoContent)content;
      } else {
        cryptoContent = null;
      }
      applyContent(new DataHandler(content, type), false, true, true, null);
    }
  }
  
  /**
   * Sets the given multipart as content.
   */
  public void setContent(Multipart content) 
    throws MessagingException 
  {
    // Only SignedContent is kept as crypto content; any other multipart clears the previous one.
    if (content instanceof SignedContent) {
      cryptoContent = (SignedContent)content;
    } else {
      cryptoContent = null;
    }
    applyContent(
      new DataHandler(content, content.getContentType()), 
      false, true, true, null);
  }
  
  /**
   * This method sets the given text content to the content.
   */
  public void setText(String text) throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain"));                     
  } 
   
  /**
   * This method sets the given data handler as new content. 
   */
  public void setDataHandler(DataHandler handler) 
    throws MessagingException
  {
    applyContent(handler, true, true, true, null);
  }
  
  /**
   * This method is the internal logic for setting the data handler. 
   * The data handler is unwrapped first and, if requested, inspected for 
   * crypto content objects. 
   * If the content type is a message type and the content is a MimeMessage,
   * that message object is used; otherwise a new message wraps the data handler.
   */
  private void applyContent(DataHandler handler, boolean setCryptoContent, boolean saveChanges, 
      boolean setHeaderSettings, Enumeration headers) 
    throws MessagingException 
  {
    // Rejected before any field changes, so a null leaves the previous content in place.
    if (handler == null) {
      throw new NullPointerException("Cannot set null content!");   
    }
    
    // Unwrapping happens before the command map is set and the crypto content is looked up, so
    // both act on the handler that is stored.
    dataHandler = SMimeContent.unwrapDataHandler(handler);
    SMimeParameters.setDataHandlerCommandMap(dataHandler);
    if (setCryptoContent) {
      cryptoContent = SMimeParameters.getCryptoContent(dataHandler);
    }
    // Cleared because it was derived from the previous content.
    dataSource = null;
    // check the type of the content
    boolean handled = false;
    
    String dataHandlerContentType = dataHandler.getContentType();
    if (dataHandlerContentType.startsWith("message")) {    
      Object content = null;
      try {
        content = dataHandler.getContent();
        if (content instanceof MimeMessage) {        
          message = (MimeMessage)content;
          handled = true;               
        }
      } catch (java.io.IOException ex) {
        throw new MessagingException(ex.getMessage());
      } finally {
        // Closes the content only when getContent returned a stream, which it does when the
        // content was not parsed into an object.
        if ((content != null) && (content instanceof InputStream)) {
          try {
            ((InputStream)content).close();
          } catch (IOException ignore) {        
          }
        }
      }
    }    
    if (!handled) {
      message = new MimeMessage((Session)null);
      message.setDataHandler(dataHandler);
    }
    
    // Original part headers are applied first, so the stored header settings and crypto headers
    // set afterwards overwrite headers of the same name.
    if (headers != null) {
      // copy original headers
      while (headers.hasMoreElements()) {
        Header header = (Header)headers.nextElement();
        message.setHeader(header.getName(), header.getValue());
      }
    }
    
    if ((headerSettings != null) && setHeaderSettings) {
      // re apply header settings
      SMimeUtil.copyHeaders(message, headerSettings.getHeaders(), false); 
    } 
    
    if (cryptoContent != null) {
      cryptoContent.setHeaders(message);
    }
    
    // saveChanges can add Message-ID and MIME-Version; for a wrapper message these are removed
    // again below, leaving only content headers.
    if (saveChanges) {
      // ensure that the headers are created correctly - e.g. message id etc
      message.saveChanges();
    }     
    
    if (!handled) {
      message.removeHeader("Message-ID");
      message.removeHeader("Mime-Version");
    }
    
    
  }
            
  public Object getContent() 
    throws IOException, MessagingException 
  {  
    Object content = null;
    if (dataHandler == null) {
      // Called for its side effect: subclasses are expected to fill dataHandler. Null is returned
      // if it stays null.
      getDataHandler();
    }
    if (dataHandler != null) {
      content = dataHandler.getContent();
    }
    return (content);
  }
  
  /**
   * Get a data handler that represents the whole mime message.
   */
  public abstract DataHandler getDataHandler() 
    throws MessagingException;
  
  public InputStream getInputStream() 
    throws IOException, MessagingException 
  {
    InputStream inputStream = null;
    if (dataHandler == null) {
      // Called for its side effect of filling dataHandler; the result is null if it stays null.
      getDataHandler();
    }
    if (dataHandler != null) {
      inputStream = dataHandler.getInputStream();
    }    
    return (inputStream);
  }  
  
  public void setContentContentTransferEncoding(String encoding) {
    if (headerSettings == null) {
      headerSettings = new ContentHeaders();
    }    
    // Work happens only when the stored encoding changed, and the cached data source is then
    // dropped so it is rebuilt.
    if (headerSettings.setContentTransferEncoding(encoding)) {     
      dataSource = null;
      if (message != null) {
        try {
          // set it directly in the message
          message.setHeader(
            "Content-Transfer-Encoding", encoding);          
          // ensure that the headers are created correctly           
          message.saveChanges();
        } catch (MessagingException ex) {
          // Wrapped in an unchecked exception because this setter declares no checked exceptions.
          throw new SMimeRuntimeException("Error setting header: "+ex.toString(), ex);
        }
      }      
    }
  }
  
  public void setContentContentHeaders(Header[] headers) {
    if (headerSettings == null) {
      headerSettings = new ContentHeaders();
    }    
    // Only on an actual change is the data source dropped and the headers pushed into the existing
    // message, replacing those of the same name.
    if (headerSettings.updateHeaders(headers)) {
      dataSource = null;
      InternetHeaders ihs = headerSettings.getHeaders();
      if ((ihs != null) && (message != null)) { 
        try {
          // set it directly in the message
          SMimeUtil.copyHeaders(message, ihs, true);          
        } catch (MessagingException ex) {
          throw new SMimeRuntimeException("Error setting header: "+ex.toString(), ex);
        }
      }
    }
  }
  
  /**
   * Sets the block size for encoding this mime content object. 
   * The default value is 2048. 
   */ 
  public void setBlockSize(int blockSize) {
    // No range check; the value is used as given.
    this.blockSize = blockSize;
  }        

}
