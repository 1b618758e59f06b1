package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class represents EncryptedContentInfo form PKCS#7/CMS.
 * The data is hold in the memory.
 * This class is similar to <code>EncryptedContentInfoStream</code>.
 * 
 * @see EncryptedContentInfoStream
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  /** 
   * The encrypted content.
   */
  private byte[] encryptedContent;
  
  
  protected EncryptedContentInfo() {
    super();
    // A non-positive block size makes toASN1Object encode the content as one definite-length OCTET
    // STRING inside a definite-length SEQUENCE, rather than the chunked, indefinite-length form
    // the stream parent defaults to.
    blockSize_ = -1;
  }

  /**
   * Creates an EncryptedContentInfo from the given content type and plaintext data.
   * 
   * @param contentType the content type
   * @param plaintext the plaintext content data; it can be null
   */
  public EncryptedContentInfo(ObjectID contentType, byte[] plaintext) {
    // The plaintext is cloned so later changes to the caller's array cannot alter the content. A
    // null plaintext leaves the content absent, so no encryptedContent field is written.
    this();
    if (plaintext != null)
      encryptedContent = (byte[])plaintext.clone();
    contentType_ = contentType;
  }

  /**
   * Creates an EncryptedContentInfo from the given content type and content encryption algorithm.
   * 
   * @param contentType the content type
   * @param contentEncryptionAlgorithm the content encryption algorithm
   */
  public EncryptedContentInfo(ObjectID contentType,
                              AlgorithmID contentEncryptionAlgorithm) 
  {
    this();
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Creates an EncryptedContentInfo from its ASN.1 encoding.
   * 
   * @param asn the ASN.1 data
   * @throws CMSParsingException if parsing fails
   */
  public EncryptedContentInfo(ASN1Object asn)
    throws CMSParsingException
  {
    // The ASN.1 and stream constructors share one rule: the mode is set from whether the optional
    // third component is present.
    this();
    decode(asn);
  }

  /**
   * Creates an EncryptedContentInfo from the given data stream.
   * 
   * @param in the input stream
   * @throws IOException on io errors
   * @throws CMSParsingException if parsing fails
   */
  public EncryptedContentInfo(InputStream in)
    throws IOException, CMSParsingException
  {
    this();
    decode(in);
  }

  /**
   * Parse the EncyptedContentInfo from its ASN.1 encoding.
   * 
   * @param asn the ASN.1 data
   * @throws CMSParsingException if parsing fails
   */
  public void decode(ASN1Object asn)
    throws CMSParsingException
  {
    if (asn == null)
      throw new CMSParsingException("Cannot decode a null object!");
    // Only a SEQUENCE of two or three components is accepted: contentType,
    // contentEncryptionAlgorithm and an optional [0] encryptedContent.
    if (!asn.isA(ASN.SEQUENCE))
      throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid ASN.1 type "+asn.getAsnType()+". Expected SEQUENCE!");
    try {      
      int count = asn.countComponents();
      if ((count < 2) || (count > 3))
        throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid number of components ("+count+")");
      ASN1Object object = asn.getComponentAt(0);
      if (!object.isA(ASN.ObjectID))
        throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentType component "+object.getAsnType()+". Expected ObjectID!");
      contentType_ = (ObjectID)object;
      object = asn.getComponentAt(1);
      if (!object.isA(ASN.SEQUENCE))
        throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentEncryptionAlgorithm component "+object.getAsnType()+". Expected ObjectID!");
      contentEncryptionAlgorithm_ = new AlgorithmID(object);
      // When the [0] component is present the content is held inline and the mode becomes
      // IMPLICIT. Without it the mode becomes EXPLICIT, meaning the ciphertext is carried
      // elsewhere.
      if (count == 3) {
        object = asn.getComponentAt(2);
        if (!object.isA(ASN.CON_SPEC))
          throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid encryptedContent component "+object.getAsnType()+". Expected ConSpec!");
        ((CON_SPEC)object).forceImplicitlyTagged(ASN.OCTET_STRING);
        // getWholeValue joins a constructed (chunked) OCTET STRING into one array, so both
        // encodings yield the same bytes.
        encryptedContent = ((OCTET_STRING)object.getValue()).getWholeValue();
        mode = IMPLICIT;
      } else mode = EXPLICIT;
    } catch (CodingException cx) {
      throw new CMSParsingException("Error parsing EncrypedContentInfo: "+cx.toString());
    } catch (IOException ex) {
      throw new CMSParsingException("Error parsing encrypted content: "+ex.toString());
    }    
  }

  /**
   * Decodes (reads) the encrypted content from the given stream.
   * 
   * @param in the stream
   * @throws IOException on io errors
   * @throws CMSParsingException if parsing fails
   */
  void decodeContent(DerInputStream in)
    throws IOException, CMSParsingException
  {
    // nextTag returns -1 once the enclosing SEQUENCE has no more components. That means the
    // optional encryptedContent is absent.
    if (in.nextTag() != -1) { // if encryptedContent is present 
      // decode encryptedContent
      if (in.readContextSpecific(4) != 0)
        throw new IOException("Error parsing encrypted content!");
      try {
        // This overrides the stream parent, which would keep only a stream. Here the whole
        // ciphertext is read into memory.
        encryptedContent = ((OCTET_STRING)DerCoder.decode(in)).getWholeValue();
      } catch (CodingException cx) {
        throw new CMSParsingException("Error parsing content: "+cx.toString());
      }
      mode = IMPLICIT;
    } else mode = EXPLICIT;
  }

  /**
   * Initialize the cipher for content encryption.
   * 
   * @param algID the id required content encryption algorithm
   * @param key the key to used for encryption
   * @param algParams the parameters required for the content encryption algorithm or null
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the key is not valid 
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invalid
   */
  public void setupCipher(AlgorithmID algID, Key key, AlgorithmParameterSpec algParams)
    throws NoSuchAlgorithmException, InvalidKeyException,
           InvalidAlgorithmParameterException 
  {
    super.setupCipher(algID, key, algParams);
    // The content held so far is plaintext. Once the cipher exists it is encrypted in place, so
    // later the field holds ciphertext. Calling setupCipher twice would encrypt the data twice.
    if ((cipher_ != null) && (encryptedContent != null)) {
      try {
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    } 
  }

  /**
   * Initialize the cipher for content encryption.
   * 
   * @param algID the id required content encryption algorithm
   * @param key the key to used for encryption
   * @param algParams the parameters required for the content encryption algorithm or null
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the key is not valid 
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invalid
   */
  public void setupCipher(AlgorithmID algID, Key key, AlgorithmParameters algParams)
    throws NoSuchAlgorithmException, InvalidKeyException,
           InvalidAlgorithmParameterException 
  {
    // The same in-place encryption as the overload above, for parameters given as
    // AlgorithmParameters.
    super.setupCipher(algID, key, algParams);
    if ((cipher_ != null) && (encryptedContent != null)) {
      try {
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    } 
  }

  /**
   * Initialize the cipher for content de-/encryption.
   * 
   * @param key the key to used for decryption
   * @param algParams the parameters required for the content encryption algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the supplied key is not valid 
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameters
   *                                            are not suitable for the specified algorithm 
   */
  public void setupCipher(Key key, AlgorithmParameterSpec algParams) 
    throws NoSuchAlgorithmException, InvalidKeyException,
           InvalidAlgorithmParameterException 
  {
    // Here the decryption cipher is applied to the parsed ciphertext, so after this call the field
    // holds plaintext for getContent. If no cipher can be built the super call throws before this
    // point.
    super.setupCipher(key, algParams);
    if (encryptedContent != null) {
      try {
        // The cast holds because the parent builds a byte-array engine whenever this object is an
        // EncryptedContentInfo.
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    } 
  }

  /**
   * Initialize the cipher for content de-/encryption.
   * 
   * @param key the key to used for decryption
   * @param algParams the parameters required for the content encryption algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm is not available
   * @throws InvalidKeyException if the supplied key is not valid 
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameters
   *                                            are not suitable for the specified algorithm 
   */
  public void setupCipher(Key key, AlgorithmParameters algParams) 
    throws NoSuchAlgorithmException, InvalidKeyException, 
           InvalidAlgorithmParameterException 
  {
    super.setupCipher(key, algParams);
    if (encryptedContent != null) {
      try {
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    } 
  }

  /**
   * Get the ASN.1 representation of this EncyptedContentInfo object.
   * 
   * @return the ASN.1 representation
   * @throws CMSException on errors
   */
  public ASN1Object toASN1Object()
    throws CMSException
  {
    if (contentEncryptionAlgorithm_ == null)
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    // The SEQUENCE uses indefinite length only when the content will be chunked. The CON_SPEC
    // below copies this choice so the outer and inner length forms match.
    SEQUENCE ecInfo = new SEQUENCE(blockSize_ > 0);
    ecInfo.addComponent(contentType_);
    ecInfo.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    // EXPLICIT mode leaves out the content field even when content is held.
    if (mode != EXPLICIT) {
      // encryptedContent
      if (encryptedContent != null) {
        OCTET_STRING ostring = null;
        if (blockSize_ > 0) {
          InputStream in = new ByteArrayInputStream(encryptedContent);
          // This splits the content into a constructed OCTET STRING of blockSize_-byte chunks. For
          // example, 5000 bytes with a block size of 2048 give chunks of 2048, 2048 and 904.
          ostring = new OCTET_STRING(in, blockSize_);
        } else {
          ostring = new OCTET_STRING(encryptedContent);
        }
        // The third argument marks the [0] tag as implicit, matching the IMPLICIT tag that decode
        // forces.
        CON_SPEC cspec = new CON_SPEC(0, ostring, true);
        cspec.setIndefiniteLength(ecInfo.indefiniteLength());
        ecInfo.addComponent(cspec);
      }
    }
    return ecInfo;
  }

  /**
   * Get the plaintext content.
   * 
   * @return the plaintext content
   */
  public byte[] getContent() {
    // What this returns depends on the call order: plaintext before encryption setup, ciphertext
    // after it, and plaintext after decryption setup. The internal array is returned without a
    // copy.
    return encryptedContent;
  }

  /**
   * Get the plaintext content as input stream.
   * 
   * @return the plaintext content or null if there is no encrypted content present 
   */
  public InputStream getInputStream() {
    byte[] content = getContent();
    if (content != null) {
      return new ByteArrayInputStream(content);
    }
    return null;
  }

  /**
   * Set the plaintext content.
   * 
   * @param in the input stream holding the plaintext data
   */
  public void setInputStream(InputStream in) {
    try {
      int available = in.available();
      // available() is only a hint for the initial buffer size. When it reports 0, the buffer
      // starts at 2048 bytes and grows as data is copied.
      ByteArrayOutputStream out = new ByteArrayOutputStream((available > 0) ? available : 2048);
      Util.copyStream(in, out, null);
      encryptedContent = out.toByteArray();
    } catch (Exception ex) {
      throw new CMSRuntimeException("Error reading data: "+ex.toString());
    }
  }

  /**
   * Set the plaintext content.
   * 
   * @param content the plaintext content
   */
  public void setContent(byte[] content) {
    // The input is cloned for the same reason as in the constructor. null clears the content.
    if (content == null)
      encryptedContent = null;
    else encryptedContent = (byte[])content.clone();
  }

  /**
   * Checks whether this EncryptedContentInfo contains encrypted content.
   * 
   * @return true if there is encrypted content present; false otherwise
   */
  public boolean hasContent() {
    return (encryptedContent != null);
  }

  /**
   * Get the DER encoding of this EncryptedContentInfo.
   * 
   * @return the DER encoded data
   * @throws CMSException on errors
   */
  public byte[] getEncoded() 
    throws CMSException
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();    
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }
  
  /**
   * Get the string representation of this object.
   * 
   * Note: the string representation does not reflect the exact ASN.1 encoding.
   * 
   * @return the string representation
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ContentType: "+contentType_.getName()+"\n");
    buffer.append("ContentEncryptionAlgorithm: "+contentEncryptionAlgorithm_+"\n");
    buffer.append("Content: ");
    if (encryptedContent != null) {
      buffer.append(encryptedContent.length+" bytes");
    }
    return buffer.toString();
  }
  
}//EncryptedContentInfo
