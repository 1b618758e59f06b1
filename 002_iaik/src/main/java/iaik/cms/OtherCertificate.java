package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * Class that holds and parses an opaque other certificate.
 */
public class OtherCertificate extends Certificate implements ASN1Type {

  /**
   * The other certificate format for this OtherCertificate;
   */
  ObjectID otherCertFormat;

  /**
   * The other certificate.
   */
  ASN1 asn1Value;

  /**
   * Creates a new other certificate object with the given value.
   * 
   * @param otherCertFormat
   *          the certificate format identifier.
   * @param otherCert
   *          the other certificate encoding as ASN1Object.
   * @throws CodingException
   *           if the object is malformed.
   * @throws NullPointerException
   *           if otherCert is <code>null</code>.
   */
  public OtherCertificate(final ObjectID otherCertFormat, final ASN1Object otherCert)
      throws CodingException {
    // The format's short name becomes the Certificate type string, so a null format throws before
    // the null check below.
    super(otherCertFormat.getShortName());

    this.otherCertFormat = otherCertFormat;
    if (otherCert == null) {
      throw new NullPointerException("OtherCert must not be null!");
    }
    // The value is kept as opaque ASN.1 and is not interpreted.
    asn1Value = new ASN1(otherCert);
  }

  /**
   * Creates a new other certificate object with the given value.
   * 
   * @param otherCertFormat
   *          the certificate format identifier.
   * @param otherCert
   *          the other certificate in its DER encoding.
   * @throws CodingException
   *           if the object is malformed.
   * @throws NullPointerException
   *           if otherCert is <code>null</code>.
   */
  public OtherCertificate(final ObjectID otherCertFormat, final byte[] otherCert)
      throws CodingException {
    super(otherCertFormat.getShortName());

    this.otherCertFormat = otherCertFormat;
    if (otherCert == null) {
      throw new NullPointerException("OtherCert encoding must " + "not be null!");
    }
    // The encoding is wrapped without checking its structure here.
    asn1Value = new ASN1(otherCert);
  }

  /**
   * Creates a new other certificate object with the given value.
   * 
   * @param otherCertFormat
   *          the certificate format identifier.
   * @param otherCert
   *          the other certificate in its DER encoded InputStream.
   * @throws CodingException
   *           if the object is malformed.
   * @throws NullPointerException
   *           if otherCert is <code>null</code>.
   */
  public OtherCertificate(final ObjectID otherCertFormat, final InputStream otherCert)
      throws CodingException {
    super(otherCertFormat.getShortName());

    this.otherCertFormat = otherCertFormat;
    if (otherCert == null) {
      throw new NullPointerException("OtherCert encoding must " + "not be null!");
    }
    try {
      this.asn1Value = new ASN1(otherCert);
    } catch (IOException ex) {
      // Stream read errors are reported as CodingException so that all three constructors throw
      // the same checked exception.
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Get the certificate format identifier.
   * 
   * @return the ObjectID that identifies the other certificate format.
   */
  public ObjectID getOtherCertFormat() {
    return otherCertFormat;
  }

  /**
   * decode the given other certificate.
   * 
   * @param source
   *          the DER encoded source.
   * @throws CodingException
   *           if the object is malformed.
   */
  public void decode(final ASN1Object source) throws CodingException {
    // Only the value is replaced; otherCertFormat and the type name stay as they were set at
    // construction.
    asn1Value = new ASN1(source);

  }

  /**
   * Get the ASN.1 representation of the other certificate.
   */
  public ASN1Object toASN1Object() {
    return asn1Value.toASN1Object();
  }

  /**
   * Get the encoded form of this OtherCertificate. Is returning the DER-encoded ASN.1 representation of this
   * OtherCertificate.
   * 
   * @return the DER-encoded ASN.1 representation of this <code>OtherCertificate</code>.
   */
  public byte[] getEncoded() throws CertificateEncodingException {
    // The bytes come from the stored ASN.1 value, so the certificate format identifier is not part
    // of them.
    return asn1Value.toByteArray();
  }

  /**
   * Verification of an other certificate is not supported and cannot be done since there is no public key retrieval
   * possible for OtherCertificates.
   * 
   * @param key
   *          ignored.
   * 
   * @throws RuntimeException
   *           since this method is not implemented.
   */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {

    // There is no key to check against, so verification always fails instead of passing silently.
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Verification of an other certificate is not supported and cannot be done since there is no public key retrieval
   * possible for OtherCertificates.
   * 
   * @param key
   *          ignored.
   * @param sigProvider
   *          ignored.
   * 
   * @throws RuntimeException
   *           since this method is not implemented.
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    throw new RuntimeException("Method not supported!");

  }

  /**
   * A publick key cannot be extracted from an other certificate.
   * 
   * @return <code>null</code>.
   */
  public PublicKey getPublicKey() {
    // Callers must handle null, because certificate sets can contain these alongside X.509
    // certificates.
    return null;

  }

  /**
   * Get the string representation of this OtherCertificate.
   */
  public String toString() {
    return asn1Value.toString();
  }
}
