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
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class CertificateChoices {
  /**
   * The trailing false keeps debug off regardless of the global debug mode.
   */
  private static boolean debug = DebugCMS.getDebugMode() && false;
  /**
   * These values follow the CHOICE tags [0] to [3]; the untagged plain certificate gets 4 so it
   * cannot clash with any tag number.
   */
  public static final int TYPE_CERTIFICATE = 4;
  public static final int TYPE_EXTENDED_CERTIFICATE = 0;
  public static final int TYPE_ATTRIBUTE_CERTIFICATE_V1 = 1;
  public static final int TYPE_ATTRIBUTE_CERTIFICATE_V2 = 2;
  public static final int TYPE_OTHER_CERTIFICATE = 3;

  /**
   * The encoded bytes of this type.
   */
  private byte[] encoded;

  /**
   * The wrapped certificate.
   */
  private Certificate certificate;

  // the type of this cert choices.
  private int type = -1;

  /**
   * Default constructor.
   */
  CertificateChoices() {
  }

  /**
   * Creates a CertificateChoices for the given certificate.
   * @param certificate the certificate to be added
   */
  public CertificateChoices(Certificate certificate) {
    this();
    if (certificate == null) {
      throw new NullPointerException("certificate must not be null!");
    }
    this.certificate = certificate;
    // set type.
    setTypeFrom(certificate);
  }

  /**
   * Creates a new CertificateChoices instance from the given encoded CertificateChoices.
   * @param choices the encoded CertificateChoices
   * @throws CMSParsingException
   */
  public CertificateChoices(byte[] choices) throws CMSParsingException {
    this();
    try {
      parse(new ByteArrayInputStream(choices));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.toString());
    }
  }

  /**
   * This constructor parses the certificate from ASN1 format.
   * @param inputStream the <code>InputStream</code> to read from
   * @throws CMSParsingException wrapped exceptions from certificate parsing
   * or parse errors if the <code>CertifacteChoices</code> ASN1 type is not known.
   * @throws IOException another parsing error.
   */
  public CertificateChoices(InputStream inputStream) throws CMSParsingException, IOException {
    this(inputStream, false);
  }

  /**
   * This constructor parses the certificate from ASN1 format.
   * @param inputStream the <code>InputStream</code> to read from
   * @param preserveBytes if the original encoding should be preserved (set to <em>true</em>)
   * or this parsed object should be encoded (set to <em>false</em>)
   * @throws CMSParsingException wrapped exceptions from certificate parsing
   * or parse errors if the <code>CertifacteChoices</code> ASN1 type is not known.
   * @throws IOException another parsing error.
   */
  CertificateChoices(InputStream inputStream, boolean preserveBytes) throws CMSParsingException, IOException {
    this();
    parseTraced(inputStream, preserveBytes);
  }

  /**
   * Parse the ASN.1 DER encoded representation of the CertificateChoices stream.
   * @param inputStream the <code>InputStream</code> to read from
   * @throws IOException another parsing error.
   * @throws CMSParsingException wrapped exceptions from certificate parsing
   * or parse errors of the <code>CertifacteChoices</code> ASN1 type is not known.
   */
  void parse(InputStream inputStream) throws IOException, CMSParsingException {
    parseTraced(inputStream, false);
  }

  /**
   * Parse the ASN.1 DER encoded representation of the CertificateChoices stream.
   * @param inputStream the <code>InputStream</code> to read from
   * @param preserveBytes if the original encoding should be preserved (set to <em>true</em>)
   * or this parsed object should be encoded (set to <em>false</em>)
   * @throws CMSParsingException wrapped exceptions from certificate parsing
   * or parse errors if the <code>CertifacteChoices</code> ASN1 type is not known.
   * @throws IOException another parsing error.
   */
  void parseTraced(InputStream inputStream, boolean preserveBytes) throws IOException, CMSParsingException {
    TracedInputStream tracedIn = null;
    DerInputStream in = (inputStream instanceof DerInputStream)
        ? (DerInputStream) inputStream : new DerInputStream(inputStream);
    // A plain X.509 certificate is an untagged SEQUENCE; every other alternative carries a
    // context-specific tag, which decides the branch.
    boolean isKnownType = !in.nextIsContextSpecific();
    try {
      if (!isKnownType) { // context specific tagged choice
        // The tagged alternatives are wrapped in a TracedInputStream so their exact bytes, tag
        // included, can be kept.
        if (preserveBytes) {
          tracedIn = new TracedInputStream(inputStream, 2048);
          in = new DerInputStream(tracedIn);
        }
        //parse external types.
        int t = in.readContextSpecific(16);
        switch (t) {
          case 0: // extended cert, not supported. (PKCS #6)
            // type is set before throwing, so the obsolete tag is recorded even though parsing
            // fails.
            type = TYPE_EXTENDED_CERTIFICATE;
            throw new CMSParsingException("PKCS#6 extended certificates " +
                "are obsolete and therefore not supported!");
          case TYPE_ATTRIBUTE_CERTIFICATE_V1: // attr cert v1.
            certificate = new AttributeCertificate(in);
            type = TYPE_ATTRIBUTE_CERTIFICATE_V1;
            break;
          case TYPE_ATTRIBUTE_CERTIFICATE_V2: // attr cert v2.
            certificate = new AttributeCertificate(in);
            type = TYPE_ATTRIBUTE_CERTIFICATE_V2;
            break;
          case TYPE_OTHER_CERTIFICATE: // other cert,
            // OtherCertificateFormat is a SEQUENCE of an OID followed by data whose meaning
            // depends on that OID.
            type = TYPE_OTHER_CERTIFICATE;
            in = in.readSequence();
            ObjectID certFormat = in.readObjectID();
            try {
              certificate = new OtherCertificate(certFormat, in);
            } catch (CodingException ex) {
              throw new CMSParsingException("Error parsing other cert: "
                  + ex.getMessage());
            }
            break;
          default:
            throw new CMSParsingException("Invalid implicit tag " + t
                + " for CertificateChoices!");
        }
        if (tracedIn != null) {
          this.encoded = tracedIn.getTracedData();
        }
      } else { // then it can be an regular X509 certificate.
        type = TYPE_CERTIFICATE;
        certificate = new X509Certificate(in);
        // For X.509 the preserved bytes come from the parsed certificate's own encoding rather
        // than from a trace of the input.
        if (preserveBytes) {
          encoded = certificate.getEncoded();
        }
      }
    } catch (CertificateException ce) {
      throw new CMSParsingException(ce.toString());
    }

  }

  /**
   * Get the encapsulated certificate
   * @return The encapsulated certificate.
   */
  public Certificate getCertificate() {
    return certificate;
  }

  /**
   * Sets the type of this choice from the given cert implementation.
   * @param cert the certificate
   */
  private void setTypeFrom(Certificate cert) {
    if (cert instanceof X509Certificate) {
      type = TYPE_CERTIFICATE;
    } else if (cert instanceof AttributeCertificate) {
      // Version 1 maps to the v1 tag; any other version is treated as v2.
      if (((AttributeCertificate) cert).getVersion() == 1) {
        type = TYPE_ATTRIBUTE_CERTIFICATE_V1;
      } else {
        type = TYPE_ATTRIBUTE_CERTIFICATE_V2;
      }
    } else if (cert instanceof OtherCertificate) {
      type = TYPE_OTHER_CERTIFICATE;
    } else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates"
          + " or iaik.x509.attr.AttributeCertificates or iaik.cms.OtherCertificates"
          + " are allowed!");
    }
  }

  /**
   * Get the type of the cms certificate choice.
   * @return A TYPE_xxx constant of this object.
   */
  public int getType() {
    return type;
  }

  /**
     * Returns the ASN.1 representation form of this object.
     * <p/>
     * ASN.1:
     * <p/>
     * <p>
     * <pre>
     *  CertificateChoices ::= CHOICE {
     *      certificate Certificate,
     *      extendedCertificate [0] IMPLICIT ExtendedCertificate,
     *             -- obsolete
     *      v1AttrCert [1] IMPLICIT AttributeCertificate,
     *      v2AttrCert [2] IMPLICIT AttributeCertificate,
     *      other [3] IMPLICIT OtherCertificateFormat
     * }
     *
     *  OtherCertificateFormat ::= SEQUENCE {
     *              otherCertFormat OBJECT IDENTIFIER, otherCertificate  ANY DEFINED BY otherCertFormat }
     *
     * </pre>
     * </p>
     * <p/>
     *
     * @return the ASN.1 structure
     * @exception CodingException if an encoding error occurs
     */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object asn1Object = null;
    // Preserved bytes take precedence over every rebuild path below.
    if (this.encoded != null) {
      asn1Object = Utils.decodeForProvider(this.encoded, null);
    }
    if (asn1Object == null) {
      if (certificate instanceof X509Certificate) {
        try {
          // The certificate's own encoding is tried first; any failure or null result falls back
          // to building the ASN.1 structure directly.
          asn1Object = Utils.decodeForProvider(((X509Certificate) certificate).getEncoded(), null);
        } catch (Exception e) //dont throw, just set null
        {
          asn1Object = null;
        }
        if (asn1Object == null) {
          asn1Object = ((X509Certificate) certificate).toASN1Object();
        }
      } else if (certificate instanceof AttributeCertificate) {
        int implicitTag;
        // The parsed type decides the tag; only when the type is neither v1 nor v2 does the
        // certificate's version choose, defaulting to 2.
        if (type == TYPE_ATTRIBUTE_CERTIFICATE_V2) {
          implicitTag = 2;
        } else if (type == TYPE_ATTRIBUTE_CERTIFICATE_V1) {
          implicitTag = 1;
        } else {
          implicitTag = 2;
          if (((AttributeCertificate) certificate).getVersion() == 1) {
            implicitTag = 1;
          }
        }
        // The true flag makes the tag IMPLICIT, as the CHOICE definition requires for [1] and [2].
        asn1Object = new CON_SPEC(implicitTag, ((AttributeCertificate) certificate).toASN1Object(), true);
      } else if (certificate instanceof OtherCertificate) {
        int implicitTag = TYPE_OTHER_CERTIFICATE;
        OtherCertificate cert = (OtherCertificate) certificate;
        // The OID is written before the certificate body so the result matches
        // OtherCertificateFormat under implicit tag [3].
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(cert.getOtherCertFormat());
        sequence.addComponent(cert.toASN1Object());
        asn1Object = new CON_SPEC(implicitTag, sequence, true);
      } else {
        throw new CodingException("Unknown certificate type: " +
            certificate.getType() + "!");
      }
    }

    return asn1Object;

  }

  /**
     * Returns the DER encoded representation of this object.
     *
     * @return the DER encoded representation as a byte array
     * @exception CodingException if an encoding error occurs
     */
  public byte[] getEncoded() throws CodingException {
    byte[] ret = encoded;
    if (ret == null) {
      ret = DerCoder.encode(toASN1Object());
    }
    return ret;
  }

  /**
   * Clears the encoded version of this  CertificateChoices.
   * The next time this object is encoded, a new encoded instance is
   * computed.
   */
  public void clearEncoded() {
    encoded = null;
  }

  /**
   * Write the DER encoded form of this <code>CertificateChoices</code> to the given stream.
   * @param out the <code>OutputStream</code> to write to
   * @throws IOException encoding error.
   */
  public void writeTo(OutputStream out) throws IOException {
    // Preserved bytes are written verbatim; otherwise X.509 certificates use their own encoding
    // and the general encoder is only the fallback.
    if (encoded != null) {
      out.write(encoded);
    } else {
      boolean doEncode = true;
      //put a fast standard encode first
      if (certificate instanceof X509Certificate) {
        try {
          out.write(((X509Certificate) certificate).getEncoded());
          doEncode = false;
        } catch (Exception e) {
          doEncode = true;
        }
      }

      if (doEncode) {
        //do a "slow" explicit encode afterwards
        try {
          DerCoder.encodeTo(this.toASN1Object(), out);
        } catch (CodingException ex) {
          throw new IOException(ex.toString());
        }
      }
    }
  }

  /**
   * Returns a string representation of this object.
   *
   * @return a more or less readable string representation
   */
  public String toString() {
    return (certificate != null ?
        certificate.toString() :
        (encoded != null ?
        Util.toString(encoded, 0, 5) + "..." :
        ""));
  }
}
