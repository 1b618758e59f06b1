package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * An <code>OriginatorInfo</code> contain the originator's certificates and
 * possibly certificate revocations.
 * <p>
 * An <code>OriginatorInfo</code> is NOT immutable.
 * 
 * <DL>
 * <DT><b>Definition:</b></DT>
 * <DD>
 * 
 * <pre>
 * OriginatorInfo ::= SEQUENCE {
 *   certs [0] IMPLICIT CertificateSet OPTIONAL,
 *   crls  [1] IMPLICIT RevocationInfoChoice(s) OPTIONAL}
 * </pre>
 * 
 * </DL>
 *
 */
public class OriginatorInfo {

  /**
   * If <code>true</code>, additional debugging information will be printed to
   * the console.
   */
  private static boolean debugMode = false;

  /**
   * The originator's certificate(s)
   */
  private CertificateSet certificateSet;

  /**
   * Revocation information (CRLs) for the originators certificate(s).
   */
  private RevocationInfoChoices revocationInfoChoices;

  static {
    // The AND means debugging turns on only when both the CMS-wide flag and this class flag are
    // true; with the flag false here, it stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Create a new, empty OriginatorInfo object.
   */
  public OriginatorInfo() {
    // Both members start out non-null, so the contains and isEmpty methods can be called without
    // null checks.
    this.certificateSet = new CertificateSet();
    this.revocationInfoChoices = new RevocationInfoChoices();
  }

  /**
   * Parse an OriginatorInfo DER-encoded object from the given InputStream.
   *
   * @param source
   *          the ASN.1 object.
   *
   * @exception IOException
   *              if errors occur while reading from the source
   *
   */
  public OriginatorInfo(InputStream source) throws CMSParsingException,
      IOException {
    this();
    decode(source);
  }

  /**
   * Parse an OriginatorInfo from the given ASN1Object.
   *
   * @param source
   *          the ASN.1 object.
   *
   * @exception CMSParsingException
   *              if decoding errors occur.
   */
  public OriginatorInfo(ASN1Object source) throws CMSParsingException {
    this();
    decode(source);
  }

  /**
   * Parse an OriginatorInfo DER-encoded object from the given InputStream.
   *
   * @param source
   *          the DER-encoded object.
   *
   * @exception IOException
   *              if decoding errors occur.
   */
  public void decode(InputStream source) throws IOException,
      CMSParsingException {

    if (!(source instanceof DerInputStream)) {
      // The stream is wrapped only when needed, so an existing DerInputStream keeps its read
      // position.
      source = new DerInputStream(source);
    }

    DerInputStream derSource = (DerInputStream) source;

    DerInputStream seq = derSource.readSequence();
    int tag;
    try {
      while (seq.nextIsContextSpecific()) {
        // A field that is absent keeps the empty default set by the constructor.
        tag = seq.readContextSpecific(17);

        switch (tag) {
        case 0: // certificateSet
          certificateSet = new CertificateSet(seq);
          break;
        case 1: // revocationInfoChoices
          revocationInfoChoices = new RevocationInfoChoices(seq);
          break;
        default:
          // Tags other than 0 and 1 are rejected rather than skipped.
          throw new CMSParsingException("Invalid implicit tag " + tag + "!");
        }
      }
    } catch (CMSParsingException ex) {
      // Parse errors reach the caller as IOException, even though CMSParsingException is declared.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  } // decode


  /**
   * Parse an OriginatorInfo ASN1object.
   *
   * @param source The ASN1Object.
   *
   * @exception CMSParsingException if parsing errors occur.
   */
  public void decode(ASN1Object source) throws CMSParsingException {
    // The object is re-encoded and then parsed again by the stream decoder, so there is a single
    // parsing path.
    byte[] encodedValue = DerCoder.encode(source);
    if(encodedValue==null){
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    }

    try {
      decode(new ByteArrayInputStream(encodedValue));
    } catch (Exception ex) {
      throw new CMSParsingException(ex.getMessage());
    }

  } // decode


  /**
   * Set the certificates the originator in this <code>OriginatorInfo</code>.
   *
   * @param  certificates the new certificates of the originator.
   */
  public void setCertificates (final Certificate[] certificates) {
    certificateSet.setCertificates(certificates);
  }

  /**
   * Set the certificate set the originator in this <code>OriginatorInfo</code>.
   *
   * @param  certificateSet the new certificate set of the originator.
   */
  public void setCertificateSet(final CertificateSet certificateSet) {
    // A null is accepted here, but containsCertificates and isEmpty then throw
    // NullPointerException; toASN1Object tolerates it.
    this.certificateSet = certificateSet;
  }

  /**
   * Set the (new) revocation information.
   *
   * @param revocationInfoChoices the new RevocationInfoChoices.
   */
  public void setRevocationInfoChoices(
      final RevocationInfoChoices revocationInfoChoices) {
    // Null empties the existing choices in place instead of clearing the reference, so the field
    // never becomes null through this setter.
    if( revocationInfoChoices == null ) {
      this.revocationInfoChoices.removeAllRevocationInfos();
    } else {
      this.revocationInfoChoices = revocationInfoChoices;
    }
  }


  /**
   * Replace all crls for the originator with the specified crls.
   *
   * @param x509CRLs the new crls for the originator.
   */
  public void setCRLs(X509CRL[] x509CRLs) {
    // A null or empty array clears all revocation info, including non-CRL entries.
    if( x509CRLs == null || x509CRLs.length==0 ) {
      revocationInfoChoices.removeAllRevocationInfos();
    } else {
      revocationInfoChoices.setRevocationInfos(x509CRLs);
    }
  }

  /**
   * Get the certificate(s) for the originator.
   *
   * @return the originator's certificate(s).
   * @see CertificateSet#getCertificates
   */
  public Certificate[] getCertificates() {
    return certificateSet.getCertificates();
  }

  /**
   * Get the certificate(s) for the originator.
   *
   * @return the originator's certificate(s).
   * @see CertificateSet#getX509Certificates()
   */
  public X509Certificate[] getX509Certificates() {
    return certificateSet.getX509Certificates();
  }

  /**
   * Get the AttributeCertificates from this OriginatorInfo.
   *
   * @return an array of AttributeCertificates or <code>null</code> if no attribute
   *         certificates are contained in this certificate set.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certificateSet.getAttributeCertificates();
  }

  /**
   * Get the OtherCertificates from this OriginatorInfo.
   *
   * @return an array of OtherCertificates or <code>null</code> if no other
   *         certificates are contained in this certificate set.
   */
  public OtherCertificate[] getOtherCertificates() {
    return certificateSet.getOtherCertificates();
  }

  /**
   * Get the certificates set for the originator.
   *
   * @return the originator's certificate set.
   */
  public CertificateSet getCertificateSet() {
    return certificateSet;
  }

  /**
   * Get the certificate for the specified CertificateIdentifier.
   *
   * @param certId
   *          the CertificateIdentifier for the requested Certficate.
   * @return the originator's certificate.
   * @exception CMSException if no certificates are set or the certificate is
   *              not available.
   */
  public X509Certificate getCertificate(CertificateIdentifier certId) throws CMSException {
    // This guard is needed because setCertificateSet can store null.
    if(this.certificateSet==null) {
      throw new CMSException("Certificate not found!");
    }
    X509Certificate cert = this.certificateSet.getX509Certificate(certId);
    if(cert==null) {
      throw new CMSException("Certificate not found!");
    }
    return cert;
  }


  /**
   * Get the certificate revocation information, i.e. the contained X509CRLs.
   *<p>
   * Non-X509CRLs may be contained in this OriginatorInfo and may be
   * retrieved with {@link #getOtherRevocationInfos} or
   * {@link #getRevocationInfoChoices}.
   *
   * @return an array of X509CRLs or <code>null</code> if no X509CRLs are
   *         contained.
   */
  public X509CRL[] getCRLs() {
    return  revocationInfoChoices.getX509CRLs();
  }

  /**
   * Get revocation information other than X509CRLs.
   *
   * @return an array
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return revocationInfoChoices.getOtherRevocationInfos();
  }

  /**
   * Get the revocation information from this OriginatorInfo, i.e. the
   * RevocationInfoChoices.
   *
   * @return the RevocationInfoChoices.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices;
  }

  /**
   * Check whether this OriginatorInfo contains certificates.
   *
   * @return <code>true</code> if this certificate set contains at least one
   *         certificate; <code>false</code> otherwise.
   */
  public boolean containsCertificates() {
    return ! certificateSet.isEmpty();
  }

  /**
   * Check whether this OriginatorInfo contains revocation information.
   *
   * @return <code>true</code> if it contains at least one CRL;
   *         <code>false</code> otherwise.
   */
  public boolean containsCRLs() {
    return ! revocationInfoChoices.isEmpty();
  }

  /**
   * Check whether this OriginatorInfo is empty, i.e. it contains no
   * certificates and no crls.
   *
   * @return <code>true</code> if this OriginatorInfo is empty,
   *         <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return certificateSet.isEmpty() && revocationInfoChoices.isEmpty();
  }


  /**
   * Get the ASN.1 encoding of the <code>OriginatorInfo</code>.
   *
   * @return the ASN.1 encoding of the <code>OriginatorInfo</code>.
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    try{
      // Empty members are left out entirely, because both fields are OPTIONAL.
      if (certificateSet != null && !certificateSet.isEmpty()) {
        // true marks the tag as implicit, matching the IMPLICIT definition.
        seq.addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));
      }
      if (revocationInfoChoices != null && !revocationInfoChoices.isEmpty()) {
        seq.addComponent(new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true));
      }
    }catch(CodingException ex){
      throw new CMSException(ex.toString());
    }

    return seq;
  }

  /**
   * Write the DER-encoded ASN.1 representation of the
   * <code>OriginatorInfo</code> to the given OutputStream.
   * @param out The OutputStream.
   * @exception IOException if errors occurr in writing on the OutputStream.
   */
  public void writeTo(OutputStream out) throws IOException {

    try{
      DerCoder.encodeTo(toASN1Object(),out);
    }catch(CMSException ex){
      throw new IOException(ex.toString());
    }
  }

  /**
   * Get a string representation of this <code>OriginatorInfo</code>.
   *
   * @return a string representation of this <code>OriginatorInfo</code>.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (this.certificateSet != null) {
      buffer.append(this.certificateSet);
    }
    if(this.revocationInfoChoices != null) {
      buffer.append(this.revocationInfoChoices);
    }
    return buffer.toString();
  }
}
