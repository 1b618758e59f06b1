package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;

/**
 * Implements the RevocationInfoChoice datatype of the Cryptographic Message Syntax.
 * <pre>
 *    RevocationInfoChoice ::= CHOICE {
 *      certificateList CertificateList,
 *      other [1] OtherRevocationInfoFormat }
 *
 *   OtherRevocationInfoFormat ::= SEQUENCE {
 *      otherRevInfoFormat OBJECT IDENTIFIER,
 *      otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 *
 *   CertificateList  ::=  SIGNED{TBSCertList}
 *
 *   TBSCertList  ::=  SEQUENCE{
 *        version  Version  OPTIONAL,
 *        signature  AlgorithmIdentifier,
 *        issuer  Name,
 *        thisUpdate  Time,
 *        nextUpdate  Time OPTIONAL,
 *        revokedCertificates
 *             SEQUENCE OF SEQUENCE  {
 *                  userCertificate CertificateSerialNumber,
 *                  revocationDate  Time,
 *                  crlEntryExtensions  Extensions OPTIONAL },
 *            OPTIONAL,
 *        crlExtensions   [0]  Extensions OPTIONAL }
 * </pre>
 */
public class RevocationInfoChoice {


  /**
   * The debug flag for this class.
   */
  private static boolean debugEnabled = false;

  static {
    // The class's own flag starts false, so debugging stays off here even when the global CMS
    // debug mode is on, unless the initial value is changed.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * The revocationInfoChoice type: X509CRL (CertificateList).
   */
  public static final int TYPE_CERTIFICATE_LIST = 0;

  /**
   * The revocationInfoChoice type: other revocation info format.
   */
  public static final int TYPE_OTHER_REVOCATION_INFO_FORMAT = 1;

  /**
   * The encoded data.
   */
  byte[] encodedData;

  /**
   * The parsed CRL.
   */
  private CRL crl;

  /**
   * The type of the CRL.
   */
  private int type;


  /**
   * Creates a RevocationInfoChoice from the given CRL.
   * @param crl The CRL, must be either an iaik.x509.X509CRL or an iaik.cms.OtherRevocationInfo.
   */
  public RevocationInfoChoice(CRL crl) {
    // Only these two CRL classes are accepted because toASN1Object and writeTo can encode only
    // them.
    if (crl instanceof X509CRL) {
      type = TYPE_CERTIFICATE_LIST;
    } else if (crl instanceof OtherRevocationInfo) {
      type = TYPE_OTHER_REVOCATION_INFO_FORMAT;
    } else {
      throw new IllegalArgumentException("Only iaik.x509.X509CRLs or iaik.cms.OtherRevocationInfos are allowed!");
    }
    this.crl = crl;
  }

  /**
   * Creates a RevocationInfoChoice from the given bytes.
   * @param certChoiceBytes The bytes.
   */
  public RevocationInfoChoice(byte[] certChoiceBytes) throws CMSParsingException {
    try {
      parseBytes(certChoiceBytes);
    } catch (IOException ex) {
      throw new CMSParsingException(ex.toString());
    }
  }

  /**
   * Creates a RevocationInfoChoice read from the given InputStream.
   * @param in The InputStream.
   */
  public RevocationInfoChoice(InputStream in) throws CMSParsingException, IOException {
    this(in, false);
  }

  /**
   * Creates a RevocationInfoChoice read from the given InputStream.
   * @param in The InputStream.
   */
  public RevocationInfoChoice(InputStream in, boolean isBase) throws CMSParsingException, IOException {
    parseStream(in, isBase);
  }

  /**
   * Parse up data from an InputStream.
   * @param in InputStream containing the data.
   * @throws IOException, CMSParsingException
   */
  void parseStream(InputStream in, boolean isBase) throws IOException, CMSParsingException {
    DerInputStream derIn = null;
    TracedInputStream tracedIn = null;
    // With isBase the raw bytes are recorded, so a CertificateList can be skipped here and decoded
    // later from the copy.
    if (isBase) {
      tracedIn = new TracedInputStream(in);
      derIn = new DerInputStream(tracedIn);
    } else {
      if (in instanceof DerInputStream) {
        derIn = (DerInputStream)in;
      } else {
        derIn = new DerInputStream(in);
      }
    }
    // Only the other format carries a context tag ([1]). An untagged element is always a
    // CertificateList SEQUENCE.
    if (derIn.nextIsContextSpecific()) {
      // it must be an OtherRevocationInfoFormat
      type = TYPE_OTHER_REVOCATION_INFO_FORMAT;
      // get context specific tag (implicitly tagged SEQUENCE). It must be 1
      int tag = derIn.readContextSpecific(16);
      if (tag != 1) {
        throw new CMSParsingException("Invalid implicit tag " + tag + " for OtherRevocationInfoFormat! Must be 1");
      }
      DerInputStream subIn = derIn.readSequence();
      ObjectID otherRevInfoFormat = subIn.readObjectID();
      try {
        // An OCSP response format gets its own subclass; every other format identifier becomes a
        // generic OtherRevocationInfo.
        if (OCSPRevocationInfo.id_ri_ocsp_response.equals(otherRevInfoFormat)) {
          crl = new OCSPRevocationInfo(subIn);
        } else {
          crl = new OtherRevocationInfo(otherRevInfoFormat, subIn);
        }
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing other revocation info: " + ex.getMessage());
      }
      // The end-of-contents marker is consumed so that the outer stream is left positioned after
      // this element.
      subIn.readEOC();
    } else {
      type = TYPE_CERTIFICATE_LIST;
      if (isBase) {
        // only skip the CertificateList, its encoding is kept from the traced data
        DerInputStream subIn = derIn.readSequence();
        // Only the tag and length octets of the SEQUENCE have been read so far, so the last traced
        // byte is the first length octet.
        byte[] sequence = tracedIn.getTracedData();
        // A first length octet of 0x80 means indefinite length. The content then has to be walked
        // element by element and closed with its end-of-contents octets.
        if ((sequence[sequence.length-1] & 255) == (128)) {
          // the sequence is indefinite length encoded
          try {
            // read the three components of the CertificateList and throw them away
            Utils.readEncodedBytes(subIn);
            Utils.readEncodedBytes(subIn);
            Utils.readEncodedBytes(subIn);
          } catch (Exception ex) {
            throw new CMSParsingException("Error parsing crl: " + ex.toString());
          }
          subIn.readEOC();
        } else {
          // avoid leaving data to be read on stream and throw data away
          Util.readStream(subIn);
        }
      } else {
        try {
          // Without isBase the CRL is parsed eagerly, because no raw copy of the bytes is kept for
          // later.
          crl = new X509CRL(derIn);
        } catch (CRLException ex) {
          throw new CMSParsingException(ex.toString());
        }
      }
    }
    if (tracedIn != null) {
      // With isBase the cached encoding is exactly the bytes read for this element, so a re-encode
      // is byte-identical to the input.
      encodedData = tracedIn.getTracedData();
    }
  }

  /**
   * Parse up data from a byte array.
   * @param encoded The encoded data.
   * @throws IOException, CMSParsingException
   */
  void parseBytes(byte[] encoded) throws IOException, CMSParsingException {
    if (encoded == null) {
      throw new NullPointerException("array must not be null!");
    }
    if (encoded.length==0) {
      throw new IOException("array must not be empty!");
    }
    // Checks the class bits of the identifier octet: 0x80 under the 0xC0 mask means
    // context-specific, which only the [1] other format uses.
    boolean isOtherRevocationInfoFormat = (encoded[0] & 192) == (128);
    if (isOtherRevocationInfoFormat) {
      // it should be an OtherRevocationInfoFormat
      type = TYPE_OTHER_REVOCATION_INFO_FORMAT;
      // The other format is parsed at once, but a CertificateList stays as raw bytes until getCRL
      // is called.
      parseStream(new ByteArrayInputStream(encoded), false);
    } else {
      type = TYPE_CERTIFICATE_LIST;
    }
    // The input array itself is kept as the cached encoding, so later changes to that array by the
    // caller change this object's encoding too.
    encodedData = encoded;
  }


  /**
   * Gets the CRL, parsing it from the encoded data if necessary.
   * @return CRL the CRL.
   */
  public CRL getCRL() throws CMSParsingException {
    // Parses lazily on first use; later calls return the same CRL object.
    if (crl == null) {
      if (type == TYPE_CERTIFICATE_LIST) {
        try {
          crl = new X509CRL(encodedData);
        } catch (CRLException ex) {
          throw new CMSParsingException(ex.toString());
        }
      } else {
        try {
          parseStream(new ByteArrayInputStream(encodedData), false);
        } catch (IOException ex) {
          throw new CMSParsingException(ex.toString());
        }
      }
    }
    return crl;
  }

  /**
   * Returns if this RevocationInfoChoice contains a CertificateList or an OtherRevocationInfoFormat.
   * @return int TYPE_CERTIFICATE_LIST (= 0) if it is a CertificateList and TYPE_OTHER_REVOCATION_INFO_FORMAT (= 1) if it is an OtherRevocationInfoFormat.
   */
  public int getType() {
    return type;
  }

  /**
   * Gets the ASN1Object representation.
   * @return the ASN1Object representing this RevocationInfoChoice.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object result = null;
    // The cached encoding is preferred so that the original bytes survive a round trip.
    if (encodedData != null) {
      // try to get ASN1Object from encoded data
      result = Utils.decodeForProvider(encodedData,null);
    }
    if (result == null) {
      if (crl instanceof X509CRL) {
        // try to get ASN1Object from X509CRL
        try {
          // Failures here are ignored on purpose, so that encoding by hand below is tried next.
          result = Utils.decodeForProvider(((X509CRL)crl).getEncoded(),null);
        } catch (Exception ex) {
        }
        if (result == null) {
          // OK, we have to produce it by hand
          result = ((X509CRL)crl).toASN1Object();
        }
      } else if (crl instanceof OtherRevocationInfo) {
        OtherRevocationInfo otherRevInfo = (OtherRevocationInfo)crl;
        SEQUENCE otherCertFormat = new SEQUENCE();
        otherCertFormat.addComponent(otherRevInfo.getOtherRevInfoFormat());
        otherCertFormat.addComponent(otherRevInfo.toASN1Object());
        // Wraps the SEQUENCE in the implicit [1] tag that parseStream expects.
        result = new CON_SPEC(TYPE_OTHER_REVOCATION_INFO_FORMAT,otherCertFormat,true);
      }
    }
    return result;
  }

  /**
   * Gets a DER encoded byte array of this revocationInfoChoice.
   * @return byte[] the DER encoded byte array.
   */
  public byte[] getEncoded() throws CodingException {
    byte[] result = encodedData;
    if (result == null) {
      // Without a cache the bytes come from toASN1Object, so the result is not stored and is
      // encoded again on each call.
      result = DerCoder.encode(toASN1Object());
    }
    return result;
  }

  /**
   * Clears the cached encoded bytes of this revocationInfoChoice, parsing the CRL
   * first if it has not been parsed yet.
   */
  public void clearEncoded() throws CMSParsingException {
    if (crl == null) {
      // The CRL is parsed before the bytes are dropped; otherwise the object would have nothing
      // left to encode from.
      getCRL();
    }
    encodedData = null;
  }

  /**
   * Write the encoded data to the given OutputStream.
   * @param out The OutputStream.
   * @throws IOException If an error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    if (encodedData != null) {
      out.write(encodedData);
    } else {
      // Encoding by hand through toASN1Object is the fallback when no X509CRL encoding could be
      // written.
      boolean failed = true;
      if (crl instanceof X509CRL) {
        try {
          out.write(((X509CRL)crl).getEncoded());
          failed = false;
        } catch (Exception ex) {
        }
      }
      if (failed) {
        // we have to write the toASN1Object result
        try {
          DerCoder.encodeTo(toASN1Object(), out);
        } catch (CodingException ex) {
          throw new IOException(ex.toString());
        }
      }
    }
  }

 /**
   * Gets a string representation of this revocationInfoChoice.
   * @return the string representation of this revocationInfoChoice.
   */
  public String toString() {
    if (crl != null) {
      return crl.toString();
    } else if (encodedData != null) {
      // Without a parsed CRL, only the first five encoded bytes are shown, for a short preview.
      return Util.toString(encodedData,0,5)+"...";
    } else {
      return "";
    }
  }

}
