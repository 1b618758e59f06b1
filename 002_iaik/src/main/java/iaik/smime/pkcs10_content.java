package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * The <code>DataContentHandler</code> for the <code>PKCS10Content</code> class
 * representing the MIME type "application/pkcs10".
 */
public class pkcs10_content implements DataContentHandler
{
  private ActivationDataFlavor dataFlavor;

 /**
  * Creates a new data content handler.
  */
  public pkcs10_content ()
  {
    // The String class is looked up on the first construction and cached in the static
    // stringClass.
    dataFlavor = new ActivationDataFlavor (
      (stringClass == null) ? (stringClass = loadClass ("java.lang.String")) : stringClass,
      "application/pkcs10", "PKCS10 CertificateRequest");
  }

 /**
  * Return the <code>DataFlavor</code> objects representing the
  * <code>PKCS10Content</code> class.
  *
  * @return Always an one element <code>DataFlavor</code> array.
  */
  public DataFlavor[] getTransferDataFlavors ()
  {
    return new DataFlavor[] { dataFlavor };
  }

 /**
  * Return an object of type <code>PKCS10Content</code> if the requested
  * flavor is supported.
  *
  * @param df The requested DataFlavor.
  * @param ds The DataSource representing the data defined by the MIME type.
  * @return The requested object, or null.
  * @exception IOException If there is an error manipulating the data.
  */
  public Object getTransferData (DataFlavor df, DataSource ds)
    throws IOException
  {
    Object ret = null;
    // Any other flavor yields null rather than an exception.
    if (dataFlavor.equals (df)) ret = getContent (ds);
    return ret;
  }

 /**
  * Returns a <code>PKCS10Content</code> object for the given data source.
  *
  * @param ds The input data.
  * @return The object.
  * @exception IOException For errors occurring while preparing the object.
  */
  public Object getContent (DataSource ds) throws IOException
  {
    // A null source is rejected with an IOException.
    if (ds == null)
      throw new IOException ("Cannot get content form null dataSource!");

    return new PKCS10Content (ds);
  }

 /**
  * The object is to be written in the appropriate format according to
  * the MIME type, to the OutputStream.
  *
  * @param obj The object.
  * @param MIMEType The MIME type of the data to be written.
  * @param os Write into this stream.
  * @exception IOException For errors occurring while writing the object.
  */
  public void writeTo (Object obj, String MIMEType, OutputStream os)
    throws IOException
  {
    try
    {
      // Only PKCS10Content is accepted; any other object raises a MessagingException, which is
      // rethrown below as an IOException.
      if (obj instanceof PKCS10Content)
         ((PKCS10Content) obj).writeTo (os);
      else
         throw new MessagingException (
           "This data content handler only can process instances of PKCS10Content!");
    }
    catch (MessagingException e)
    {
       // Only the message text is kept; the MessagingException is not attached as the cause.
       throw new IOException (e.toString ());
    }
  }

 /*
  * Help method to initialize a class variable. Throws NoClassDefFoundError if
  * the class can't be found. If the class can be found, it is returned. In this
  * way, it can be assigned to a class variable.
  */
  static Class loadClass (String name)
  {
    try
    {
      return Class.forName (name);
    }
    catch (ClassNotFoundException ex)
    {
      // The checked exception becomes an error, so this call can be used inside the constructor
      // expression.
      throw new NoClassDefFoundError (ex.getMessage ());
    }
  }

  static Class stringClass;
}
