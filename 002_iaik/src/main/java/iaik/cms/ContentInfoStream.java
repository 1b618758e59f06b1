package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * This class handles the ContentInfo part of the CMS format.
 * <p>
 * The ASN.1 description of this part is
 *
 * <pre>
 * <code>ContentInfo ::= SEQUENCE {
 *       contentType ContentType,
 *       content [0] EXPLICIT ANY DEFINED BY contentType }
 *
 *   ContentType ::= OBJECT IDENTIFIER
 * </code>
 * </pre>
 *
 * Objects of this class contain only the pieces of the original data which were processed immediately. Large content data will be
 * processed only when needed.
 */
public class ContentInfoStream {

  /**
   * CMS compressed data type.
   */
  static final ObjectID compressedDataType = new ObjectID("1.2.840.113549.1.9.16.1.9", "CMS compressedData");

  /**
   * CMS auth enveloped data type.
   */
  static final ObjectID authEnvelopedDataType = new ObjectID("1.2.840.113549.1.9.16.1.23", "CMS authEnvelopedData");

  /**
   * Stream factory.
   */
  private static ContentFactory contentFactory;

  /**
   * Stream names per content type.
   */
  private static final HashMap streamClassNames = new HashMap(10);

  static {
    // Any Throwable, including a missing class or a failed cast, falls back to a directly built c,
    // so this block never leaves contentFactory null.
    try {
      if (Utils.getIaikProviderVersion() >= 3.17) {
        contentFactory = (ContentFactory) Class.forName("iaik.cms.d").newInstance();
      } else {
        contentFactory = (ContentFactory) Class.forName("iaik.cms.c")
            .newInstance();
      }
    } catch  (Throwable ex) {
      contentFactory = new c();
    }
    // This table is consulted only after the factory has failed for a type. Listed types are
    // registered automatically on first use; any other type needs an earlier register call.
    streamClassNames.put(ObjectID.cms_data, "iaik.cms.DataStream");
    streamClassNames.put(ObjectID.cms_digestedData,
        "iaik.cms.DigestedDataStream");
    streamClassNames.put(ObjectID.cms_signedData,
        "iaik.cms.SignedDataStream");
    streamClassNames.put(ObjectID.cms_envelopedData,
        "iaik.cms.EnvelopedDataStream");
    streamClassNames.put(ObjectID.cms_encryptedData,
        "iaik.cms.EncryptedDataStream");
    streamClassNames.put(ObjectID.cms_authData,
        "iaik.cms.AuthenticatedDataStream");
    streamClassNames.put(compressedDataType, "iaik.cms.CompressedDataStream");
    streamClassNames.put(authEnvelopedDataType,
        "iaik.cms.AuthEnvelopedDataStream");
    streamClassNames.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }

  /**
   * Creates a ContentStream instance for a specific content type. The content type must have been registered before by calling
   * <code>register(ObjectID contentType, Class implementation)</code>. If the requested type is not available, for some content
   * types the stream implementation will be searched and registered automatically. In this case it returns the newly created
   * stream.
   *
   * @param contentType
   *          the object descripitor of the content type.
   * @return ContentStream the implementing stream.
   * @exception CMSException
   *              if no stream implementation is available for the specified content type.
   */
  public static ContentStream create(ObjectID contentType)
      throws CMSException {
    ContentStream stream = null;
    try {
      // contentStreamClass is looked up lazily and cached in the static field, so later calls skip
      // Class.forName.
      stream = (ContentStream) contentFactory.create(contentStreamClass == null ? (contentStreamClass = class$("iaik.cms.ContentStream")) : contentStreamClass,
                                                     contentType,
                                                     false);
    } catch (Exception ex) {
      // Types missing from streamClassNames end here with CMSException, naming the type.
      String classname = (String) streamClassNames.get(contentType);
      if (classname == null) {
        throw new CMSException("No implementation for "
            + contentType.getName());
      }

      // try to register the class automatically:
      try {
        Class implClazz = Class.forName(classname);
        if (implClazz == null) {
          throw new CMSException("No implementation for "
              + contentType.getName());
        }
        // The class is registered only if it implements ContentStream, so a wrong mapping is
        // rejected rather than stored in the shared factory.
        if (contentStreamClass == null ? (contentStreamClass = class$("iaik.cms.ContentStream"))
            .isAssignableFrom(implClazz) : contentStreamClass.isAssignableFrom(implClazz)) {
          register(contentType, implClazz);
        } else {
          throw new InstantiationException("Class " + implClazz
              + " is no ContentStream implementation!");
        }

        // Registration comes first, so later create calls for this type succeed in the first
        // factory call and skip the fallback.
        stream = (ContentStream) contentFactory.create(implClazz);
      } catch (ClassNotFoundException ex2) {
        throw new CMSException(ex2.toString());
      } catch (InstantiationException ex2) {
        throw new CMSException(ex2.toString());
      }
    }

    return stream;
  }

  /**
   * This method creates a stream of type <code>ContentStream</code> for the given <code>ObjectID</code> and decodes the passed
   * <code>InputStream</code>.
   *
   * @param contentType
   *          The Object ID specifying the content type.
   * @param in
   *          The <code>InputStream</code> containing the ASN.1 encoded data.
   * @return ContentStream The new Stream object.
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSParsingException
   *              If a error occurs during ASN.1 parsing or no stream implementation is available for the content type.
   */
  public static ContentStream create(ObjectID contentType, InputStream in)
      throws IOException, CMSParsingException {
    try {
      // Only the CMSException message is kept; the exception is rethrown as a parsing error.
      ContentStream content = ContentInfoStream.create(contentType);
      content.decode(in);
      return content;
    } catch (CMSException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Registeres an implementation class for a new content type or replaces an existing content type implementation. New content
   * types can be added to this factory using this method.
   *
   * @param contentType
   *          the object descripitor of the content type.
   * @param implementation
   *          The class of an implemntation of the <code>ContentStream</code> interface.
   */
  public static void register(ObjectID contentType, Class implementation) {
    // The factory is static, so a registration affects every caller and replaces any earlier
    // implementation for the type.
    contentFactory.register(contentStreamClass == null ? (contentStreamClass = class$("iaik.cms.ContentStream")) : contentStreamClass,
                            contentType,
                            implementation);
  }

  /**
   * The object identifier of the encapsulated content type.
   */
  private ObjectID contentType;

  /**
   * The encapsulated content of this <code>ContentInfoStream</code>.
   */
  private ContentStream content;

  /**
   * The raw encoded content of this <code>ContentInfoStream</code>.
   */
  private DerInputStream encodedContent;

  /**
   * Was the Stream already decoded?
   */
  private boolean contentDecoded = false;

  /**
   * Creates new empty ContentInfoStream.
   */
  private ContentInfoStream() {
  }

  /**
   * Creates a new Stream that wraps an input stream. Only the content type and the start of the content are read from the input
   * stream.
   *
   * @param in
   *          The <code>InputStream</code> containing a ASN.1 encoded <code>ContentInfoStream</code> object.
   *
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSParsingException
   *              If a error occurs during ASN.1 parsing.
   */
  public ContentInfoStream(InputStream in) throws IOException,
      CMSParsingException {
    this();
    if (in instanceof DerInputStream) {
      decode((DerInputStream) in);
    } else {
      decode(new DerInputStream(in));
    }
  }

  /**
   * Creates an ContentInfoStream from an existing <code>ContentStream</code> object.
   *
   * @param content
   *          The content to be wrapped into this ContentInfoStream object
   */
  public ContentInfoStream(ContentStream content) {
    this();
    this.contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Decodes this stream representation from the blob pointed to by the input parameter.
   *
   * @param derInput
   *          A ASN.1 encoded blob representing an ContentInfo part.
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSParsingException
   *              If a error occurs during ASN.1 parsing.
   */
  protected void decode(DerInputStream derInput) throws IOException,
      CMSParsingException {
    // Only the OID and the start of the [0] field are read here. The content stays unread in
    // encodedContent until decodeContent, so large content is not buffered at construction time.
    DerInputStream input = derInput.readSequence();

    // content type:
    contentType = input.readObjectID();

    // content:
    encodedContent = input.readContextSpecific();
  }

  /**
   * Decodes encoded content.
   *
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSParsingException
   *              If a error occurs during ASN.1 parsing or no stream implementation is available for the content type.
   */
  private void decodeContent() throws IOException, CMSParsingException {
    // encodedContent is null when this object was built from a ContentStream; content then keeps
    // the value that was set.
    if (encodedContent != null) {
      try {
        content = ContentInfoStream.create(contentType);
      } catch (CMSException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
      // Decoding consumes encodedContent. The flag stops toASN1Object from decoding the same
      // stream a second time.
      content.decode(encodedContent);
      contentDecoded = true;
    }
  }

  /**
   * Returns a ASN.1 object for this stream. The resulting representation will be a ASN.1 SEQUENCE with the elements:
   *
   * <pre>
   * <code>ContentInfo ::= SEQUENCE {
   *      contentType ContentType,
   *                    content [0] EXPLICIT ANY DEFINED BY
   *                                contentType OPTIONAL }
   *
   *    ContentType ::= OBJECT IDENTIFIER
   * </code>
   * </pre>
   *
   * @return an ASN1Object representing this Element.
   * @exception CMSException
   *              If the stream is empty.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType == null) {
      throw new CMSException("Cannot create ASN.1 object. "
          + "At least the content type must be set!");
    }

    // If getContentInputStream already set the flag, the raw stream belongs to the caller and is
    // not decoded here.
    if (!contentDecoded) {
      try {
        decodeContent();
      } catch (IOException ex) {
        throw new CMSException(ex.getMessage());
      }
    }

    if (content != null) {
      // The SEQUENCE flag follows the content's block size; Data built with the default of -1
      // gives false.
      SEQUENCE ciSeq = new SEQUENCE(content.getBlockSize() > 0);

      ciSeq.addComponent(contentType);
      CON_SPEC collectedEncoding = new CON_SPEC(0, content.toASN1Object());
      // The [0] wrapper is always indefinite length, whatever the inner encoding.
      collectedEncoding.setIndefiniteLength(true);
      // add as component 1
      ciSeq.addComponent(collectedEncoding);
      return ciSeq;
    } else {
      throw new CMSException(
          "CMS ContentInfo with empty content not allowed!");
    }
  }

  /**
   * Writes the contents of this CMS element to a stream. The resulting representation will be a ASN.1 SEQUENCE with the elements:
   *
   * <pre>
   * <code>ContentInfo ::= SEQUENCE {
   *      contentType ContentType,
   *                    content [0] EXPLICIT ANY DEFINED BY
   * contentType
   *                                OPTIONAL }
   *
   *    ContentType ::= OBJECT IDENTIFIER
   * </code>
   * </pre>
   *
   * @param out
   *          The output stream where the encoded ASN.1 object is written to.
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSException
   *              If the stream is empty.
   */
  public void writeTo(OutputStream out) throws IOException, CMSException {
    DerCoder.encodeTo(toASN1Object(), out);
  }

  /**
   * Returns the encapsulated content stream.
   *
   * @return ContentStream.
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSParsingException
   *              If a error occurs during ASN.1 parsing.
   */
  public ContentStream getContent() throws IOException, CMSParsingException {
    // Content is decoded lazily, on the first call after construction from a stream.
    if (content != null) {
      return content;
    } else {
      decodeContent();
      return content;
    }
  }

  /**
   * Returns the encapsulated ASN.1 content encoding as an input stream.
   *
   * @return InputStream giving access to the raw encoded content.
   */
  public InputStream getContentInputStream() {
    // Setting the flag stops toASN1Object from trying to decode the stream now handed to the
    // caller.
    contentDecoded = true;
    return encodedContent;
  }

  /**
   * Returns the OID of the encapsulated content of this Stream.
   *
   * @return ObjectID of content type.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Sets the new content, discarding the old one.
   *
   * @param content
   *          The ContentStream holding the new content.
   */
  public void setContent(ContentStream content) {
    this.contentType = content.getContentType();
    this.content = content;
    this.encodedContent = null;
  }

  /**
   * Returns a String representation of this ContentInfoStream object.
   *
   * @return String the string representation of the ContentInfoStream object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a String representation of this ContentInfoStream object.
   *
   * @param verbose
   *          This flag signals how much information is desired to be outputted.
   * @return String the string representation of the ContentInfoStream object.
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();
    result.append("ContentType: " + contentType.getName() + " {\n");
    if (content == null) {
      result.append("No content!\n");
    } else {
      result.append(content.toString(verbose) + "\n}");
    }
    return result.toString();
  }

  /**
   * Cache for the ContentStream Class object, filled by class$ on first use.
   */
  static Class contentStreamClass;

  /**
   * Finds the Class specifed by the class name in the parameter string.
   *
   * @param cl
   *          String.
   * @return class the found class.
   */
  static Class class$(String cl) {
    try {
      return Class.forName(cl);
    } catch (ClassNotFoundException ex) {
      // A missing class is turned into an Error, so callers need no checked exception for it.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
