package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Class ContentInfo represents the ASN.1 CMS ContentInfo type. It is defined
 * as follows:
 * <p>
 *   <pre><code>
 *   ContentInfo ::= SEQUENCE {
 *       contentType  ContentType,
 *       content [0] EXPLICIT ANY DEFINED BY contentType
 *   }
 *   </code></pre>
 * </p>
 * <p>
 * An object of this class represents one of the content
 * types supported by CMS. </p><p>
 * The actual data structure representing the content
 * is defined by class {@link iaik.cms.Content Content} and its 
 * subclasses representing supported CMS content types.
 * Therefore an object of this class must contain one specific
 * content. </p>
 * <p>
 *   Usage schemes to create and digest a ContentInfo object are:
 * <ul>
 *   <li>
 *     Create a ContentInfo object containing the concrete content
 *     (i.e. a Content object):<br>
 *     {@link #ContentInfo(Content)}</li>
 *   <li>
 *     Create a ContentInfo object from the ASN.1 structure:<br>
 *     {@link #ContentInfo(ASN1Object)}, {@link #decode(DerInputStream)}</li>
 *   <li>
 *     Create the ASN.1 structure from a ContentInfo object containing the
 *     Content object representing the concrete CMS type:<br>
 *     {@link #toASN1Object()}</li>
 *   <li>
 *     Get the concrete CMS type as Content object:<br>
 *     {@link #getContent()}</li>
 * </ul></p>
 *
 * @see iaik.cms.AuthenticatedData
 * @see iaik.cms.AuthEnvelopedData
 * @see iaik.cms.CompressedData
 * @see iaik.cms.Data
 * @see iaik.cms.DigestedData
 * @see iaik.cms.EncryptedData
 * @see iaik.cms.EnvelopedData
 * @see iaik.cms.SignedData
 */
public class ContentInfo {

  /**
   * Factory for creating a Content object of a specific CMS type.
   */
  private static ContentFactory factory;
  
  /**
   * Map containing the class names of the implementations of the known CMS
   * content types.
   */
  private static final HashMap contentClassNames = new HashMap(10);
  
  static {
    try {
      // The factory class depends on the installed provider version. If loading or creating it
      // fails for any reason, the class c is used.
      if (Utils.getIaikProviderVersion() >= 3.17) {
        factory = (ContentFactory)Class.forName("iaik.cms.d").newInstance();
      }
      else {
        factory = (ContentFactory)Class.forName("iaik.cms.c").newInstance();
      }
    } catch (Throwable t) {
      // Throwable is caught so that class-loading errors, and not only exceptions, fall back to c.
      factory = new c();
    }    

    // fill the map
    contentClassNames.put(ObjectID.cms_data, "iaik.cms.Data");
    contentClassNames.put(ObjectID.cms_digestedData, "iaik.cms.DigestedData");
    contentClassNames.put(ObjectID.cms_signedData, "iaik.cms.SignedData");
    contentClassNames.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedData");
    contentClassNames.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedData");
    contentClassNames.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedData"); 
    contentClassNames.put(ContentInfoStream.authEnvelopedDataType, "iaik.cms.AuthEnvelopedData");
    contentClassNames.put(ContentInfoStream.compressedDataType, "iaik.cms.CompressedData");
    contentClassNames.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }

 
  /**
   * Creates a Content object of a specific CMS type.
   *
   * @param contentType The contentType (OID)
   *
   * @return A Content object (instance of the correct
   * CMS type).
   *
   * @exception CMSException If contentType is not a known CMS type.
   */
  public static Content create(ObjectID contentType) 
    throws CMSException {
    
    try {
      // The factory is tried first. Any exception, including one for an unknown type, falls
      // through to the lookup in the class-name map.
      return (Content)factory.create(Content.class, contentType, false);
    }
    catch (Exception ex) {
      Class contentClass;
      String className = (String)contentClassNames.get(contentType);
      // An OID with no entry in the map ends here with a CMSException naming the type.
      if (className == null) {  
        throw new CMSException("No implementation for " + contentType.getName());
      }
      try {
        contentClass = Class.forName(className);
        if (contentClass == null) {  
          throw new CMSException("No implementation for " + contentType.getName());
        }
        // A loaded class that is not a Content subtype is rejected before it is registered, so a
        // bad map entry cannot be put into the factory.
        if (!Content.class.isAssignableFrom(contentClass)) {
          throw new InstantiationException("Class " + contentClass + " is no Content implementation!");
        }
        // register it at the factory
        register(contentType, contentClass);
        return (Content)factory.create(contentClass);
      }
      catch (ClassNotFoundException e) {
        throw new CMSException(e.toString());
      }
      catch (InstantiationException e) {
        throw new CMSException(e.toString());
      }
    }
  }
  
  
  /**
   * Creates a Content object of a specific CMS type from its <code>ASN1Object</code>
   * encoding
   * and by decoding its <code>ASN1Object</code> content.
   *
   * @param contentType The contentType (OID)
   * @param contentObject The <code>ASN1Object</code> containing the CMS type.
   * 
   * @throws CMSParsingException On CMS parsing error.
   * @return A Content object (instance of the correct
   * CMS type).
   */
  public static Content create(ObjectID contentType, ASN1Object contentObject) 
    throws CMSParsingException {

    try {
      Content content = create(contentType);
      // Creation failures are reported as CMSParsingException. An exception thrown by decode
      // itself passes through unchanged.
      content.decode(contentObject);
      return content;
    }
    catch (CMSException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  
  
  /**
   * Registers a custom Content implementation class for a specific CMS type or
   * replaces the implementation class set for this CMS type with the new one.
   *
   * @param contentType The contentType (OID) the class implements.
   * @param contentClass The class implementing the CMS type. This class must be
   * a subclass of class {@link Content}.
   */
  public static void register(ObjectID contentType, Class contentClass) {
    factory.register(Content.class, contentType, contentClass);
  }
  
  
  /**
   * Specifies whether the content shall be decoded immediately when decoding
   * a ContentInfo and whether its encoding shall be kept.
   * 
   * @param flag If true, the content is decoded immediately and its encoding
   * is kept.
   */
  public static void keepEncodedContent(boolean flag) {
    // The flag is static, so it affects every ContentInfo decoded afterwards in this JVM.
    keepEncoded = flag;
  }

  
  /**
   * Flag indicating whether encoded content data is kept from ASN.1
   * decoding.
   */
  private static boolean keepEncoded = false;

  /**
   * The contentType of the CMS type of this ContentInfo object.
   */
  private ObjectID contentType;

  /**
   * The Content object with its specific CMS type.
   */   
  private Content content;

  /**
   * Encoded content, traced while decoding if keepEncoded is set.
   */
  private byte[] encodedContent;
  
  /**
   * Flag indicating whether decoding from the internal contentStream
   * has already been done.
   */   
  private boolean contentDecoded = false;
  
  /**
   * Buffered contentStream after decoding this ContentInfo from its
   * ASN.1 encoding.
   */
  private DerInputStream contentStream;
      
  
  private ContentInfo() {
  }

  
  /**
   * Create a ContentInfo object from its content.
   *
   * @param content The content CMS type for this ContentInfo.
   */
  public ContentInfo(Content content) {
    this();
    contentType = content.getContentType();
    this.content = content;
  }

  
  /**
   * Creates a ContentInfo object from its ASN.1 encoded object representation.
   *
   * @param contentInfo The ASN.1 object representing a ContentInfo.
   *
   * @exception CMSParsingException On error parsing the ContentInfo object
   * from its encoding.
   */
  public ContentInfo(ASN1Object contentInfo) throws CMSParsingException {
    this();
    // The ASN.1 object is encoded again to DER and parsed as a stream, so this constructor and the
    // stream constructor share one decoding path.
    ByteArrayInputStream bis = new ByteArrayInputStream(DerCoder.encode(contentInfo));
    try {
      decode(new DerInputStream(bis));
    } catch (IOException ex) {
      throw new CMSParsingException("Error parsing ContentInfo: " + ex.getMessage());
    }
  }


  /**
   * Creates a new ContentInfo object from its ASN.1 encoding.
   * 
   * @param contentInfo The InputStream providing the data of the encoded ContentInfo.
   * @throws IOException On error reading encoded data.
   * @throws CMSParsingException On error decoding ASN.1 object.
   */
  public ContentInfo(InputStream contentInfo) throws IOException, CMSParsingException {
    this();
    if (contentInfo instanceof DerInputStream) {
      decode((DerInputStream)contentInfo);
    }
    else {
      decode(new DerInputStream(contentInfo));
    }
  }
  
  
/**
   * Protected method. This method should never be called by the application
   * directly. Decodes the encoded ContentInfo object. Method invocation is
   * delegated by {@link #ContentInfo(InputStream)}.
   *
   * @param contentInfo The DerInputStream containing the encoded Content object.
   * @exception IOException On error reading encoded data.
   * @throws CMSParsingException On error decoding ASN.1 object.
   */
  protected void decode(DerInputStream contentInfo) throws IOException, CMSParsingException {
    DerInputStream ci = contentInfo.readSequence();
    contentType = ci.readObjectID();
    // Only the [0] content is reached here. The content is parsed later unless keepEncoded is set.
    contentStream = ci.readContextSpecific();
    // otherwise the content is decoded lazily
    if (keepEncoded) {
      decodeContent();
    }
  }

  
  
  private void decodeContent() throws IOException, CMSParsingException {
    // With no content stream, as for an object built from a Content, nothing happens and
    // contentDecoded stays false.
    if (contentStream != null) {
      try {
        content = ContentInfo.create(contentType);
      } catch (CMSException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
      if (keepEncoded) {
        // The input is traced, so the exact bytes the content was decoded from are kept for
        // getContentInputStream.
        TracedInputStream tis = new TracedInputStream(contentStream);
        content.decode(tis);
        encodedContent = tis.getTracedData();
        // This reads the end-of-contents of the explicit [0] tag after the traced content, so the
        // traced bytes exclude the closing marker.
        contentStream.readEOC();
      }
      else {    
        content.decode(contentStream);
      }
      // This is set only after decoding succeeds, so a failed attempt is tried again on the next
      // call to toASN1Object.
      contentDecoded = true;
    }
  }
  

  /**
   * ASN.1 encode the ContentInfo. This method encodes the ContentInfo
   * object with its SEQUENCE containing the CMS type ObjectIdentifier followed
   * by the content type specific information.
   *
   * @return The ASN.1 encoding of the ContentInfo.
   *
   * @exception CMSException If encoding fails.
   */
  public byte[] toByteArray() throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return bos.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }


  /**
   * ASN.1 encode the ContentInfo. This method encodes the ContentInfo
   * object with its SEQUENCE containing the CMS type ObjectIdentifier followed
   * by the content type specific information. It is delegated to
   * {@link #toByteArray()}.
   *
   * @return The ASN.1 encoding of the ContentInfo.
   *
   * @exception CMSException If encoding fails.
   */
  public byte[] getEncoded() throws CMSException {
    return toByteArray();
  }
  
  
  /**
   * Create the ASN.1 representation of this ContentInfo.
   *
   * @return The ASN.1 representation of this ContentInfo object.
   *
   * @exception CMSException On error encoding
   * the CMS type content.
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (contentType == null) {
      throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");
    }
    boolean streamContent = false;
    if (content != null) {
      // A positive block size on the content selects indefinite-length encoding for both the outer
      // SEQUENCE and the [0] tag.
      streamContent = (content.getBlockSize() > 0);
    }
    SEQUENCE contentInfo = new SEQUENCE(streamContent);

    contentInfo.addComponent(contentType);
    // Lazy decoding must happen before content is checked below. Otherwise a decoded ContentInfo
    // that was never accessed would be reported as having empty content.
    if (!contentDecoded) {
      try {
        decodeContent();
      } catch (IOException ex) {
        throw new CMSException(ex.getMessage());
      }
    }
    if (content != null) {
      CON_SPEC contSpec = new CON_SPEC(0, content.toASN1Object());
      contSpec.setIndefiniteLength(streamContent);
      contentInfo.addComponent(contSpec);
    }
    else {
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }

    return contentInfo;
  }


  /**
   * ASN.1 encode the ContentInfo and write the encoding to the output
   * stream.
   *
   * @param out The output stream to which the ASN.1 encoding is sent.
   *
   * @exception IOException On error encoding the CMS type content.
   */
  public void writeTo(OutputStream out) throws IOException, CMSException {
    DerCoder.encodeTo(toASN1Object(), out);
  }
  
  
  /**
   * Returns the Content object containing the real CMS type. The
   * Content object must be a subclass of {@link Content Content}.
   * 
   * @return The Content object containing the real CMS content type.
   * @exception CMSRuntimeException If the creation or parsing of the Content object
   * fails.
   */
  public Content getContent() throws CMSRuntimeException {
    // if content == null, decode
    if ((content == null)) {
      // Decoding is only attempted while content is null. Any error, including an IOException,
      // becomes an unchecked CMSRuntimeException.
      try {
        decodeContent();
      } catch (Exception ex) {
        throw new CMSRuntimeException("Error parsing content: " + ex.toString());
      }
    }
    
    return content;
  }
  
   
  /**
   * Returns an InputStream to read the encoded content of this ContentInfo.
   *
   * @return An InputStream for reading the content, or <code>null</code> if
   * no content is available.
   */  
  public InputStream getContentInputStream() {
    InputStream result = null;
   
    // Kept encoded bytes are preferred because they can be read any number of times. The raw
    // stream can be read only once.
    if (encodedContent != null) {
      result = new ByteArrayInputStream(encodedContent);   
    }
    else {
      if (contentStream != null) {
        // After the raw stream is handed out, the content is treated as decoded, so a later
        // toASN1Object does not try to parse the consumed stream again.
        contentDecoded = true;
        // mark the content as consumed and return the DerInputStream
        result = contentStream;
      }
    }

    return result;
  }
  

  /**
   * Returns the contentType OID of the CMS type represented by this
   * ContentInfo object.
   *
   * @return The contentType OID of the CMS type represented by this ContentInfo object.
   */
  public ObjectID getContentType() {
    return contentType;
  }
  
  
  /**
   * Sets the Content object containing the real CMS type contenType and CMS type instance.
   * 
   * @param content The Content object containing the real CMS type and
   * its corresponding CMS type instance.
   */
  public void setContent(Content content) {
    this.contentType = content.getContentType();
    this.content = content;
    this.contentStream = null;
    this.encodedContent = null;
  }
    

  /**
   * Returns a string representation of the ContentInfo and its complete
   * CMS type structure.
   *
   * @return A string representation of the ContentInfo and its complete
   * CMS type structure.
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Returns a string representation of the ContentInfo and its complete
   * CMS type structure.
   *
   * @param detailed Indicates if a detailed view should be returned.
   * @return A string representation of the ContentInfo and its complete
   * CMS type structure.
   */
  public String toString(boolean detailed) {
    StringBuffer result = new StringBuffer();
    result.append("ContentType: " + contentType.getName() + " {\n");
    if (content == null) {
      result.append("No content!\n");
    }
    else {
      result.append(content.toString(detailed) + "\n}");
    }
    return result.toString();
  }
  
}
