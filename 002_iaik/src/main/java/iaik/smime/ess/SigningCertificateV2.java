package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Represents the <code>SigningCertificateV2</code> signed attribute type.
 */

public class SigningCertificateV2 extends SigningCertificate {

  /**
   * The signingCertificateV2 object identifier.
   */
  public final static ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2"); //$NON-NLS-1$

  /**
   * Always false because of the constant operand, whatever DebugCMS returns.
   */
  private static boolean debugMode3 = DebugCMS.getDebugMode() && false;

  static Class registeredClass2;

  /**
   * Register the SigningCertificateV2 attribute value - when this class is loaded.
   */
  static {
    // This OID is registered separately. The superclass static block has already registered the
    // version-1 OID for SigningCertificate, so both OIDs decode to their own class.
    Attribute.register(oid,
        registeredClass2 == null ? (registeredClass2 = classForName("iaik.smime.ess.SigningCertificateV2")) : registeredClass2);
  }

  /**
   * Default constructor; no ESSCertIDs are set until decode() is called.
   */
  public SigningCertificateV2() {
  }

  /**
   * Creates the SigningCertificateV2 attribute from the specified ESSCertIDs.
   * @param certIDs the certIDs to set
   */
  public SigningCertificateV2(ESSCertIDv2[] certIDs) {
    // The superclass constructor calls validateCertIDs, which this class overrides as a no-op, so
    // no version check applies. The parameter type already restricts callers to ESSCertIDv2.
    super(certIDs);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(Certificate[] certificates) throws NoSuchAlgorithmException, CertificateException {
    // The superclass chain reaches the package constructor, whose createCertID call dispatches to
    // the override below. The result is ESSCertIDv2 entries built with a null algorithm, so the
    // ESSCertIDv2 default applies.
    super(certificates);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(Certificate[] certificates, boolean addIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    super(certificates, addIssuerSerial);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @param provider the the provider encapsulating the security API or <code>null</code> to use the default provider
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(Certificate[] certificates, boolean addIssuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    super(certificates, addIssuerSerial, provider);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @param hashAlgorithm the hash algorithm used to create the ESSCertIDs to identify the certificates
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID hashAlgorithm, boolean addIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    // A null provider selects the default security provider.
    this(certificates, hashAlgorithm, addIssuerSerial, null);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @param hashAlgorithm the hash algorithm used to create the ESSCertIDs to identify the certificates
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @param provider the the provider encapsulating the security API or <code>null</code> to use the default provider
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(Certificate[] certificates, AlgorithmID hashAlgorithm, boolean addIssuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    // This goes straight to the package-private superclass constructor that takes an algorithm.
    // That constructor checks for null input and requires an X.509 first certificate.
    super(certificates, hashAlgorithm, addIssuerSerial, provider);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified CertificateSet. The first certificate in
   * the set has to be the signing certificate.
   * @param certificates the certificate set used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(CertificateSet certificates, boolean addIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    super(certificates, addIssuerSerial);
  }

  /**
   * Creates the SigningCertificateV2 attribute using the specified CertificateSet. The first certificate in
   * the set has to be the signing certificate.
   * @param certificates the certificate set used to create the SigningCertificateV2 attribute. First certificate must be the signing certificate!
   * @param hashAlgorithm the hash algorithm used to create the ESSCertIDs to identify the certificates
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificateV2(CertificateSet certificates, AlgorithmID hashAlgorithm, boolean addIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    // getCertificates is called on the set before delegating, so a null set throws
    // NullPointerException.
    this(certificates.getCertificates(), hashAlgorithm, addIssuerSerial, null);
  }

  /**
   * Creates the SigningCertificateV2 attribute. Decode the ASN.1 structure.
   * @param asn1 the SigningCertificate attribute structure
   * @throws CodingException if the SigningCertificateV2 ASN.1 structure is not correctly DER-encoded.
   */
  public SigningCertificateV2(ASN1Object asn1) throws CodingException {
    // decode runs in the superclass but calls the parseCertID override, so every entry is parsed
    // as ESSCertIDv2.
    super(asn1);
  }

  /**
   * Get the object identifier of the attribute type that this value can be assigned to.
   * @return the signingCertificateV2 object identifier
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /*
   * Override - ESSCertIDv2s can use different hash algorithms, so no version
   * check is done.
   */
  void validateCertIDs(ESSCertID[] essCertIDs) throws IllegalArgumentException {
  }

  /*
   * Override to create a ESSCertIDv2 instance
   */
  ESSCertID createCertID(Certificate cert, AlgorithmID hashAlgorithm, boolean addIssuerAndSerial, SecurityProvider provider) throws CertificateException, NoSuchAlgorithmException {
    ESSCertID essCertID = null;
    if (cert instanceof X509Certificate) {
      // A null algorithm falls back to the ESSCertIDv2 constructor without an algorithm, so that
      // class's default hash is used.
      essCertID = ((hashAlgorithm != null)
          ? new ESSCertIDv2(hashAlgorithm, (X509Certificate) cert, addIssuerAndSerial, provider)
          : new ESSCertIDv2((X509Certificate) cert, addIssuerAndSerial, provider));
    } else if (cert instanceof AttributeCertificate) {
      essCertID = ((hashAlgorithm != null)
          ? new ESSCertIDv2(hashAlgorithm, (AttributeCertificate) cert, addIssuerAndSerial, provider)
          : new ESSCertIDv2((AttributeCertificate) cert, addIssuerAndSerial, provider));
    } else {
      throw new IllegalArgumentException("Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
    }

    return essCertID;
  }

  /**
   * This replaces the superclass parser so that decoding produces ESSCertIDv2 objects.
   */
  ESSCertID parseCertID(ASN1Object asn1) throws CodingException {
          return new ESSCertIDv2(asn1);
  }

  /*
   * Get the class object associated with the class or interface with
   * the given string name (see java.lang.Class#forName).
   *
   * @param  className  the name of the desired class
   * @return the class object for the class with name className
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
