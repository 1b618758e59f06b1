package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.smime.ess.ReceiptContent;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * The <code>DataContentHandler</code> for the MIME type
 * "application/pkcs7-mime" representing the different types of S/MIME signed,
 * encrypted or compressed data types.
 */
public class encrypted_content implements DataContentHandler {
  private ActivationDataFlavor dataFlavor;

  /**
   * Creates a new data content handler.
   */
  public encrypted_content() {
    // The String class is looked up on the first construction and cached in the static stringClass
    // for later handlers.
    dataFlavor = new ActivationDataFlavor((stringClass == null
        ? (stringClass = loadClass("java.lang.String"))
        : stringClass), "application/pkcs7-mime",
        "application/pkcs7-mime");
  }

  /**
   * Return the <code>DataFlavor</code> objects supported by this handler.
   * 
   * @return Always an one element <code>DataFlavor</code> array.
   */
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {
      dataFlavor
    };
  }

  /**
   * Return an object which provides access to the S/MIME data if the
   * requested flavor is supported.
   * 
   * @param df
   *          The requested DataFlavor.
   * @param ds
   *          The DataSource representing the data defined by the MIME type.
   * @return The requested object, or null.
   * @exception IOException
   *              If there is an error manipulating the data.
   */
  public Object getTransferData(final DataFlavor df, final DataSource ds)
      throws IOException {
    Object ret = null;
    // Any other flavor yields null rather than an exception.
    if (dataFlavor.equals(df))
      ret = getContent(ds);
    return ret;
  }

  /**
   * Returns the S/MIME content object for the given data source, determined
   * by the content type or, if that does not tell, by the CMS content type
   * of the encoded data.
   * 
   * @param ds
   *          The input data.
   * @return The object.
   * @exception IOException
   *              For errors occurring while preparing the object or if the
   *              CMS type is not supported.
   */
  public Object getContent(final DataSource ds)
      throws IOException {
    Object ret = null;
    String contentType = ds.getContentType();
    if (contentType != null) {
      // Lowercasing makes the match case-insensitive. Substring matching accepts both MIME type
      // spellings and finds the smime-type parameter anywhere in the header.
      contentType = contentType.toLowerCase();
      if (contentType.indexOf("application/pkcs7-mime") != -1
          || contentType.indexOf("application/x-pkcs7-mime") != -1) {
        // authenveloped-data must be tested before enveloped-data. "enveloped-data" is a substring
        // of "authenveloped-data" and would otherwise match first.
        if (contentType.indexOf("signed-data") != -1)
          ret = new SignedContent(ds);
        else if (contentType.indexOf("authenveloped-data") != -1)
          ret = new AuthEncryptedContent(ds);
        else if (contentType.indexOf("enveloped-data") != -1)
          ret = new EncryptedContent(ds);
        else if (contentType.indexOf("certs-only") != -1)
          ret = new SignedContent(ds);
        else if (contentType.indexOf("signed-receipt") != -1)
          ret = new ReceiptContent(ds);
        else if (contentType.indexOf("compressed-data") != -1)
          ret = new CompressedContent(ds);
      }
    }
    // If there is no content type, or no known type matched, the CMS content type OID is read from
    // the start of the encoded data instead. Signed receipts are not recognized on this path, and
    // an unknown OID throws.
    if (ret == null) {
      // This reads from a separate stream taken from ds; the content object created afterwards
      // reads ds itself.
      final ObjectID contentType2 = new DerInputStream(ds.getInputStream())
          .readSequence().readObjectID();

      if (contentType2.equals(ObjectID.cms_signedData))
        ret = new SignedContent(ds);
      else if (contentType2.equals(ObjectID.cms_envelopedData))
        ret = new EncryptedContent(ds);
      else if (contentType2.equals(ObjectID.cms_authEnvelopedData))
        ret = new AuthEncryptedContent(ds);
      else if (contentType2.equals(CompressedContentStream.contentType))
        ret = new CompressedContent(ds);
      else
        throw new IOException("Unsupported CMS type!");
    }

    return ret;
  }

  /**
   * The object is to be written in the appropriate format according to the MIME
   * type, to the OutputStream.
   * 
   * @param obj
   *          The object.
   * @param MIMEType
   *          The MIME type of the data to be written.
   * @param os
   *          Write into this stream.
   * @exception IOException
   *              For errors occurring while writing the object.
   */
  public void writeTo(final Object obj, final String MIMEType,
      final OutputStream os) throws IOException {
    try {
      // AuthEncryptedContent is tested first, so that if it is also an EncryptedContent it is
      // still written by its own writeTo.
      if (obj instanceof AuthEncryptedContent) {
        ((AuthEncryptedContent) obj).writeTo(os);
      } else if (obj instanceof EncryptedContent) {
        ((EncryptedContent) obj).writeTo(os);
      } else if (obj instanceof SignedContent) {
        ((SignedContent) obj).writeTo(os);
      } else if (obj instanceof ReceiptContent) {
        ((ReceiptContent) obj).writeTo(os);
      } else if (obj instanceof CompressedContent) {
        ((CompressedContent) obj).writeTo(os);
      } else {
        throw new MessagingException("Cannot write this object. "
            + "It has to be an instance of iaik.smime.EncryptedContent "
            + "or iaik.smime.SignedContent " + "or iaik.smime.ess.ReceiptContent!");
      }
    } catch (final MessagingException e) {
      // The anonymous IOException subclass exposes the MessagingException through getCause, so the
      // original error is kept.
      throw new IOException(e.toString()) {
        private final MessagingException exception;
        {
          exception = e;
        }

        public Throwable getCause() {
          return exception;
        }
      };
    }
  }

  /*
   * Help method to initialize a class variable. Throws
   * NoClassDefFoundError if the class can't be found. If the class can be
   * found, it is returned. In this way, it can be assigned to a class
   * variable.
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    } catch (final ClassNotFoundException ex) {
      // The checked exception becomes an error, so this call can be used inside an expression such
      // as the flavor constructor argument.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static Class stringClass;
}
