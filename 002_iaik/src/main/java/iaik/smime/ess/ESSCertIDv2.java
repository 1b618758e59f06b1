package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class represents an ESS ESSCertIDv2.
 * 
 * <pre>
 * ESSCertIDv2 ::= SEQUENCE {
 *    hashAlgorithm           AlgorithmIdentifier DEFAULT {algorithm id-sha256},
 *    certHash                 Hash,
 *    issuerSerial             IssuerSerial OPTIONAL }
 * </pre>
 */
public class ESSCertIDv2 extends ESSCertID {

	/**
	 * Shadows the v1 default. The v2 methods in this class see SHA-256, while the inherited v1
	 * code keeps SHA-1.
	 */
	private static final AlgorithmID defaultHashAlgorithm = 
	  (AlgorithmID) AlgorithmID.sha256.clone();

	/**
	 * Creates an empty ESSCertIDv2 attribute.
	 */
	public ESSCertIDv2() {
	  // Uses the constructor that takes an algorithm, so SHA-1 from the no-argument v1 constructor
	  // is never used.
	  super((AlgorithmID) defaultHashAlgorithm.clone());
	}
  
  /**
   * Constructs a ESSCertIDv2 from the given certificate. If
   * <code>includeIssuerSerial</code> is set <code>true</code> then also an
   * IssuerSerial object is created and added to this ESSCertIDv2. The default
   * hash algorithm is used to calculate the certificate hash. The default
   * security provider is used to calculate the cert hash.
   * 
   * @param cert
   *          the X.509 certificate for creating this ESSCertIDv2.
   * @param includeIssuerSerial
   *          if set <code>true</code> an IssuerSerial is added.
   * @exception java.security.NoSuchAlgorithmException
   *              if the default hash algorithm of this ESSCertIDv2 is not
   *              supported by the default security provider.
   * @exception java.security.cert.CertificateException
   *              if an encoding error for the given certificate occurs.
   */
  public ESSCertIDv2(Certificate cert, boolean includeIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException {
    this(cert, includeIssuerSerial, null);
  }

  /**
   * Constructs a ESSCertIDv2 from the given certificate. If
   * <code>includeIssuerSerial</code> is set <code>true</code> then also an
   * IssuerSerial object is created and added to this ESSCertIDv2.
   * 
   * @param hashAlgorithm
   *          the hash algorithm used to calculate the certificate hash.
   * @param cert
   *          the X.509 certificate for creating this ESSCertIDv2.
   * @param includeIssuerSerial
   *          if set <code>true</code> an IssuerSerial is added.
   * @exception java.security.NoSuchAlgorithmException
   *              if the hash algorithm of this ESSCertIDv2 is not supported by
   *              the provider.
   * @exception java.security.cert.CertificateException
   *              if an encoding error for the given certificate occurs.
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate cert,
      boolean includeIssuerSerial) throws NoSuchAlgorithmException,
      CertificateException {
    this(hashAlgorithm, cert, includeIssuerSerial, null);
  }

  /**
   * Constructs a ESSCertIDv2 from the given certificate. If
   * <code>includeIssuerSerial</code> is set <code>true</code> then also an
   * IssuerSerial object is created and added to this ESSCertIDv2. The given
   * security provider is used to calculate the cert hash. The default hash
   * algorithm is used to calculate the certificate hash.
   * 
   * @param cert
   *          the X.509 certificate for creating this ESSCertIDv2.
   * @param includeIssuerSerial
   *          if set <code>true</code> an IssuerSerial is added.
   * @param provider
   *          the SecurityProvider for creating the cert hash.
   * @exception java.security.NoSuchAlgorithmException
   *              if the default hash algorithm of this ESSCertIDv2 is not
   *              supported by the given security provider.
   * @exception java.security.cert.CertificateException
   *              if an encoding error for the given certificate occurs.
   */
  public ESSCertIDv2(Certificate cert, boolean includeIssuerSerial,
      SecurityProvider provider) throws NoSuchAlgorithmException,
      CertificateException {
    this((AlgorithmID) defaultHashAlgorithm.clone(), cert, includeIssuerSerial,
        provider);
  }

  /**
   * Constructs a ESSCertIDv2 from the given certificate. If
   * <code>includeIssuerSerial</code> is set <code>true</code> then also an
   * IssuerSerial object is created and added to this ESSCertIDv2. The given
   * security provider is used to calculate the cert hash.
   * 
   * @param hashAlgorithm
   *          the hash algorithm used to calculate the certificate hash.
   * @param cert
   *          the X.509 certificate for creating this ESSCertIDv2.
   * @param includeIssuerSerial
   *          if set <code>true</code> an IssuerSerial is added.
   * @param securityProvider
   *          the SecurityProvider for creating the cert hash.
   * @exception java.security.NoSuchAlgorithmException
   *              if the hash algorithm of this ESSCertIDv2 is not supported by
   *              the given security provider.
   * @exception java.security.cert.CertificateException
   *              if an encoding error for the given certificate occurs.
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate cert,
      boolean includeIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException {
    super(hashAlgorithm, cert, includeIssuerSerial, securityProvider);
  }

  /**
   * Checks if this ESSCertIDv2 identifies the given certificate.
   * 
   * @param cert
   *          the certificate to check for.
   * @return true if this ESSCertIDv2 identifies the given certificate.
   * @exception NoSuchAlgorithmException
   *              if the hash algorithm specified by <code>hashAlgorithm</code>
   *              is not supported by the current provider.
   */
  public boolean identifiesCert(Certificate cert)
      throws NoSuchAlgorithmException {
    try {
      // Rebuilds with this object's algorithm, not the default, so IDs with an explicit algorithm
      // check against the same hash.
      return this.equals(new ESSCertIDv2(this.hashAlgorithm, cert,
          issuerSerial != null, this.securityProvider));
    } catch (CertificateException ex) {
      return false;
    }
  }

  /**
   * Creates a ESSCertIDv2 from the given encoding.
   * 
   * @param encoding
   *          the DER encoding of this object.
   * @exception CodingException
   *              if the given encoding is no valid ASN.1 encoding.
   */
  public ESSCertIDv2(ASN1Object encoding) throws CodingException {
    super(encoding);
  }

  /**
   * Decodes the hash algorithm of this ESSCertIDv2.
   */
  int decodeHashAlgorithm(ASN1Object encoding) throws CodingException {
    // it's ok to read no algorid here.
    // We must check here as the first component might be the hashAlgorithm or
    // the certHash.
    int numRead = 0;

    // The first component is a SEQUENCE only if it is an AlgorithmIdentifier. certHash is an OCTET
    // STRING, so the two can be told apart.
    ASN1Object hashAlgEncoding = encoding.getComponentAt(0);
    if (hashAlgEncoding.isA(ASN.SEQUENCE)) {
      this.hashAlgorithm = new AlgorithmID(hashAlgEncoding);
      numRead++;
    } else {
      // An absent algorithm means the SHA-256 DEFAULT, and no component is consumed.
      this.hashAlgorithm = (AlgorithmID) defaultHashAlgorithm.clone();
    }
    return numRead;
  }

  /**
   * Adds the encoded hash algorithm to the given encoding. The hash algorithm
   * is only added if it differs from the SHA-256 default.
   */
  ASN1Object appendHashAlgorithm(ASN1Object encoding) throws CodingException {
    // DER leaves out DEFAULT values, so SHA-256 is not written. Equality here depends on
    // AlgorithmID.equals, including its parameters.
    if (!this.hashAlgorithm.equals(defaultHashAlgorithm)) {
      encoding.addComponent(this.hashAlgorithm.toASN1Object());
    }
    return encoding;
  }

  /**
   * Returns the version of this ESSCertIDv2. This is either 1 or 2.
   */
  int getVersion() {
    return 2;
  }

}
