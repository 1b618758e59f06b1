package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class wraps arbitrary binary data of a specific application. The type of the vadid data is unkonwn.
 * <p>
 * This Class supports the CMS type <i>id-data</i>.
 * <p>
 * The corresponding ASN.1 representation is:
 *
 * <pre>
 * <code>id-data OBJECT IDENTIFIER ::= { iso(1) member-body(2) US(840)
 *            rsadsi(113549) pkcs(1) pkcs7(7) 1 }
 *
 * Data ::= OCTET STRING
 * </code>
 * </pre>
 *
 * A Data instance always wraps its data in memory. Therefore when decoding with a Data instance you must be aware that the whole
 * data must fit in memory. To avoid this you can use a {@link DataStream} instead.
 */
public class Data extends DataStream implements Content {

  /**
   * The data this Data object wraps.
   */
  private byte[] data;

  /**
   * Create a new empty Data.
   */
  protected Data() {
    // -1 overrides the DataStream default of 2048, so toASN1Object emits one unsplit OCTET STRING
    // unless a block size is given.
    blockSize_ = -1;
  }

  /**
   * Create a new Data object from an existing value.
   *
   * @param data
   *          the new value
   */
  public Data(byte[] data) {
    this();
    this.data = data;
  }

  /**
   * Create a new Data object from an existing data and set the block size to encode the data.
   *
   * @param data
   *          the new value
   * @param blockSize
   *          the buffer size to be used when generting the ASN.1 OCTET STRING Structure.
   */
  public Data(byte[] data, int blockSize) {
    this();
    this.data = data;
    this.blockSize_ = blockSize;
  }

  /**
   * Create a new Data object from an existing ASN.1 value.
   *
   * @param in
   *          the new value
   * @exception CMSParsingException
   *              If any ASN.1 parsing error occurs
   */
  public Data(ASN1Object in) throws CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Create a new Data object from an existing ASN.1 Repr.
   *
   * @param in
   *          the new value
   * @exception IOException
   *              If a IO error occurs
   * @exception CMSParsingException
   *              If any ASN.1 parsing error occurs
   */
  public Data(InputStream in) throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Decodes this Stream from the supplied input stream.
   *
   * @param in
   *          the input stream holding the encoded Data or ContentInfo
   * @exception IOException
   *              If a IO error occurs
   * @exception CMSParsingException
   *              If any ASN.1 parsing error occurs
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    DerInputStream input;

    if (in instanceof DerInputStream) {
      input = (DerInputStream) in;
    } else {
      input = new DerInputStream(in);
    }

    // SEQUENCE tag: the data is wrapped into a ContentInfo
    if (input.nextTag() == 16) {
      input = input.readSequence();

      // first comes an oid
      int objectID = input.nextTag();
      // Tag 6 is OBJECT IDENTIFIER.
      if (objectID != 6) {
        throw new CMSParsingException(
            "First ContentInfo component must be content type OID!");
      }

      if (!input.readObjectID().equals(ObjectID.cms_data)) {
        throw new CMSParsingException("Content type not Data!");
      }

      if (!input.nextIsContextSpecific()) {
        throw new CMSParsingException(
            "Second ContentInfo component must be context specfic");
      }
      input = input.readContextSpecific();
    } // else it must be the plain OCTET STRING
    try {
      decodeOctetString(DerCoder.decode(input));
      // The end-of-contents is read only on provider 3.18 or later.
      if (Utils.getIaikProviderVersion() >= 3.18) {
        // read explicitely the EOfC!
        input.readEOC();
      }
    } catch (CodingException ex) {
      throw new CMSParsingException("Content parsing error: "
          + ex.toString());
    }
  }

  /**
   * Decodes this Stream from the passed ASN.1 object.
   *
   * @param in
   *          the ASN.1 Data or ContentInfo object
   * @exception CMSParsingException
   *              If any parsing error occurs
   */
  public void decode(ASN1Object in) throws CMSParsingException {
    if (in == null) {
      throw new CMSParsingException("Cannot parse a null object!");
    }
    ASN1Object input = in;
    if (input.isA(ASN.SEQUENCE)) {
      try {
        int numComponents = input.countComponents();
        // Exactly two components are required, so a ContentInfo whose optional content is absent
        // is rejected.
        if (numComponents != 2) {
          throw new CMSParsingException(
              "ContentInfo must contain two components!");
        }

        // first comes an oid
        ASN1Object oidObject = input.getComponentAt(0);
        if (!oidObject.isA(ASN.ObjectID)) {
          throw new CMSParsingException(
              "First ContentInfo component must be content type OID!");
        }

        if (!oidObject.equals(ObjectID.cms_data)) {
          throw new CMSParsingException("Content type not Data!");
        }

        oidObject = input.getComponentAt(1);
        // the second component is a context specific
        if (!oidObject.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException(
              "Second ContentInfo component must be context specfic");
        }

        // The CON_SPEC value is the explicitly tagged inner object, which must be the OCTET
        // STRING.
        input = (ASN1Object) oidObject.getValue();
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing Data object: "
            + ex.toString());
      }
    } // else it must be the plain OCTET STRING
    decodeOctetString(input);
  }

  /**
   * Tries to decode the OCTET STRING from the passed Object into this Data object.
   *
   * @param in
   *          The object to be parsed
   * @exception CMSParsingException
   *              If any parsing error occurs
   */
  private void decodeOctetString(ASN1Object in) throws CMSParsingException {
    if (in == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }
    if (!in.isA(ASN.OCTET_STRING)) {
      throw new CMSParsingException(
          "Encapsulated content must be an OCTET STRING!");
    }
    try {
      // getWholeValue collects a constructed string into one array, so the whole content is held
      // in memory.
      data = ((OCTET_STRING) in).getWholeValue();
    } catch (Exception ex) {
      throw new CMSParsingException("Error decoding octet string: "
          + ex.toString());
    }
  }

  /**
   * Returns the data of this stream.
   *
   * @return byte[] The wrapped Data.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Returns the wrapped data as a stream.
   *
   * @return InputStream reading the in-memory data, or the underlying stream if there is none.
   */
  public InputStream getInputStream() {
    // In-memory data takes precedence over the inherited stream.
    if (data != null) {
      return new ByteArrayInputStream(data);
    } else {
      return inputStream_;
    }
  }

  /**
   * Returns ASN1Object representation of the data.
   *
   * @return ASN1Object the data as an ASN.1 Data type
   * @exception CMSException
   *              If the representation cannot be created.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // A positive block size splits the encoding into segments of that many bytes.
    if (blockSize_ > 0) {
      return new OCTET_STRING(data, blockSize_);
    } else {
      return new OCTET_STRING(data);
    }
  }

  /**
   * Returns the DER encoded data as a byte array.
   *
   * @return byte[] the DER encoded data
   * @exception CMSException
   *              If the raw data can not be encoded.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  } // getEncoded()

  /**
   * Returns a String representation of this Data object.
   *
   * @param verbose
   *          This flag signals how much information is desired to be outputted.
   * @return String the string representation of the Data object.
   */
  public String toString(boolean verbose) {
    StringBuffer result = new StringBuffer();
    if (data != null) {
      result.append("Content: " + data.length + " bytes");
      if (verbose) {
        // Verbose output shows at most the first 15 bytes.
        result.append(": " + Util.toString(data, 0, 15));
        if (data.length > 15) {
          result.append("...");
        }
      }
    } else {
      result.append("No content!");
    }
    return result.toString();
  }
}
