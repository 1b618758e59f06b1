package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class represents an ESS ESSCertID.
 *
 * <pre>
 * ESSCertID ::= SEQUENCE {
 *   		certHash			  Hash,
 *				issuerSerial 			IssuerSerial OPTIONAL }
 * </pre>
 */
public class ESSCertID implements ASN1Type {

  /**
   * Initialised false, so the AND below keeps debugging off whatever the global CMS debug mode
   * says.
   */
  private static boolean debug_ = false;
  static {
    debug_ = DebugCMS.getDebugMode() && debug_;
  }

  /**
   * The v1 hash is fixed to SHA-1. Callers always get a clone, so the shared default instance is
   * never handed out.
   */
  private static final AlgorithmID defaultHashAlgorithm = 
    (AlgorithmID) AlgorithmID.sha1.clone();
  
  byte[] certHash;
  ESSIssuerSerial issuerSerial;
  AlgorithmID hashAlgorithm;
  SecurityProvider securityProvider;
 
  /**
   * Package-private so that ESSCertIDv2 can supply its own algorithm. The algorithm must be set
   * before any hash is calculated.
   */
  ESSCertID(AlgorithmID hashAlgorithm) {
    if (hashAlgorithm == null) {
      throw new NullPointerException("Hash algorithm must not be null!");
    }
    
    this.hashAlgorithm = hashAlgorithm;
  }
  
  /**
   * Creates an empty ESSCertID attribute.
   */
  public ESSCertID() {
    // A fresh clone keeps per-instance changes from reaching the shared default.
    this((AlgorithmID)defaultHashAlgorithm.clone());
  }

  /**
   * Constructs a ESSCertID from the given certificate. If <code>includeIssuerSerial</code>
   * is set <code>true</code> then also an IssuerSerial object is created and added
   * to this ESSCertID. The default security provider is used to calculate the cert hash.
   * The default hash algorithm is used to calculate the certificate hash.
   *
   * @param cert the X.509 certificate for creating this ESSCertID.
   * @param includeIssuerSerial if set <code>true</code> an IssuerSerial is added.
   * @exception java.security.NoSuchAlgorithmException if the hash algorithm of this ESSCertID
   * is not supported by the default security provider.
   * @exception java.security.cert.CertificateException if an encoding error for the given
   * certificate occurs.
   */
  public ESSCertID(Certificate cert, boolean includeIssuerSerial) 
  throws NoSuchAlgorithmException, CertificateException {
    this(cert, includeIssuerSerial, null);
  }

  /**
   * Constructs a ESSCertID from the given certificate. If <code>includeIssuerSerial</code>
   * is set <code>true</code> then also an IssuerSerial object is created and added
   * to this ESSCertID. The given security provider is used to calculate the cert hash.
   * The default hash algorithm is used to calculate the certificate hash.
   *
   * @param cert the X.509 certificate for creating this ESSCertID.
   * @param includeIssuerSerial if set <code>true</code> an IssuerSerial is added.
   * @param securityProvider the SecurityProvider for creating the cert hash.  
   * @exception java.security.NoSuchAlgorithmException if the hash algorithm of this ESSCertID
   * is not supported by the given security provider.
   * @exception java.security.cert.CertificateException if an encoding error for the given
   * certificate occurs.
   */
  public ESSCertID(Certificate cert, boolean includeIssuerSerial, 
      SecurityProvider securityProvider) 
  throws NoSuchAlgorithmException, CertificateException {
    this((AlgorithmID)defaultHashAlgorithm.clone(), cert, includeIssuerSerial, 
        securityProvider);
  }

  ESSCertID(AlgorithmID hashAlgorithm, Certificate cert, 
      boolean includeIssuerSerial, SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    this(hashAlgorithm);
    // The provider is set before calculateCertHash, which reads it.
    this.securityProvider = securityProvider;
    if (cert == null) {
      throw new NullPointerException("Certificate must mot be null!");
    }
    
    // encode certificate
    byte[] encoding = cert.getEncoded();
    // now create the hash value from the certEncoding.
    calculateCertHash(encoding);
    
    // Reads the issuer and serial from the same certificate that was hashed.
    if (includeIssuerSerial) {
      // create an IssuerSerial object from the certificate.
      this.issuerSerial = new ESSIssuerSerial(cert);
    }
    
  }
  
  /**
   * Creates a ESSCertID from the given encoding.
   *
   * @param encoding the DER encoding of this object.
   * @exception CodingException if the given encoding is no valid ASN1Object.
   */
  public ESSCertID(ASN1Object encoding) throws CodingException {
    if (encoding == null) {
      throw new NullPointerException("ASN.1 object must mot be null!");
    }
    // Decoding sets hashAlgorithm through decodeHashAlgorithm, because this constructor skips the
    // one that takes an algorithm.
    decode(encoding);
  }
    
  /**
   * Set the security provider to use for calculating hash values.
   * If a security provider is set via this method, it is used
   * instead of the default security provider.
   * 
   * @param securityProvider the security provider to use
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }
  
  
  /**
   * Get the security provider to use for calculating hash values.
   * If no security provider is set, the default security provider
   * is used.
   * 
   * @return  the security provider or <code>null</code>
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }
  
  /**
   * Sets an IssuerSerial for this ESSCertID. An IssuerSerial object is optional.
   *
   * @param issuerSerial the IssuerSerial object.
   */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial = issuerSerial;
  }
  
  /**
   * Sets the hash value for the certificate of the signer. The given certHash
   * must be a hash value on the certificate (encoded as DER).
   * 
   * Note: You must be sure that certHash really contains a hash value of the certificate and not
   * of an other thing!
   *
   * @param certHash the certificate hash.
   */
  public void setCertHash(byte[] certHash) {
    if (certHash == null) {
      throw new IllegalArgumentException("Cert hash is not allowed to be null!");
    }

    this.certHash = certHash;
  }

  /**
   * Calculates the hash over the given data, which must be the encoded certificate of 
   * the signer. The hash is calculated with the security provider set for this
   * ESSCertID, or with the default security provider if none is set.
   *
   * @param certEncoding the encoding of the certificate must be the DER encoding of
   * cert.getEncoded().  The certificate must be the certificate of the signer.
   * @exception NoSuchAlgorithmException If the hash algorithm specified by
   *              <code>hashAlgorithm</code> is not supported by the current
   *              provider.
   */
  public void calculateCertHash(byte[] certEncoding)
      throws NoSuchAlgorithmException {
    // now create the hash value from the certEncoding.
    SecurityProvider secProv = this.securityProvider;
    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }
    // The hash algorithm set at construction or decode is used, so v2 objects hash with their own
    // algorithm.
    this.certHash = secProv.getHash(this.hashAlgorithm, certEncoding);
  }
    
  /**
   * Checks if this ESSCertID identifies the given certificate.
   *
   * @param cert the certificate to check for.
   * @return true if this ESSCertID identifies the given certificate.
   * @exception NoSuchAlgorithmException if the hash algorithm specified by
   *              <code>hashAlgorithm</code> is not supported by the current provider.
   */
  public boolean identifiesCert(Certificate cert) throws NoSuchAlgorithmException {
    try {
      // Rebuilds an ID from cert, with the issuerSerial only if this one has it, then compares. A
      // certificate that cannot be encoded counts as no match rather than an error.
      return this.equals(new ESSCertID(cert, issuerSerial != null, this.securityProvider));
    } catch (CertificateException ex) {
      return false;
    }
  }
  
  /**
   * Decodes an ESSCertID from its ASN.1 encoding.
   *
   * @param encoding an ASN.1 object holding the ASN.1 encoding of this.
   * @exception CodingException if the encoding is not valid
   */
  public void decode(ASN1Object encoding) throws CodingException {
    int numComponents = encoding.countComponents();
    if (numComponents < 1) {
      throw new CodingException(
          "Invalid number (" + numComponents + ") of components in ESSCertID!");
    }
    
    // This index moves past the optional algorithm and the hash. It is used afterwards to check
    // the total number of components.
    int componentIndex = 0;

    // decode the algorithm (if there is) - it's ok to read no algorid here.
    componentIndex += decodeHashAlgorithm(encoding);    
    
    // read cert hash (the hash algorithm is optional.).
    this.certHash = (byte[]) ((ASN1Object) encoding
        .getComponentAt(componentIndex++)).getValue();
    // Reached only if getValue yields null. Other value types already failed in the byte[] cast.
    if (this.certHash == null) {
      throw new CodingException(
          "Invalid ESSCertID encoding: Missing cert hash!");
    }
    
    // now there might be an optional IssuerSerial object.
    if (numComponents == (componentIndex + 1)) {
      this.issuerSerial = new ESSIssuerSerial(encoding.getComponentAt(componentIndex));
    } else if (numComponents != componentIndex) {
      throw new CodingException(
          "Invalid number (" + numComponents + ") of components in ESSCertID!");
    }
  }

  /**
   * Returns the ASN1Object of this ESSCertID.
   *
   * @return the ASN1Object of this ESSCertID.
   */
  public ASN1Object toASN1Object() {
    // Empty instances cannot be encoded. Set or calculate the hash first.
    if (this.certHash == null) {
      throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
    }
    
    SEQUENCE encoding = new SEQUENCE();
    try {
      // append hash algorithm.
      appendHashAlgorithm(encoding);
    } catch (CodingException ex) {
      // Wrapped because toASN1Object declares no checked exceptions.
      throw new ESSRuntimeException(
          "Error encoding hash algorithm: " + ex.toString());
    }
    
    // append cert hash.
    encoding.addComponent(new OCTET_STRING(this.certHash));
    if (this.issuerSerial != null) {
      // now the optional IssuerSerial object.
      encoding.addComponent(this.issuerSerial.toASN1Object());
    }
    
    return encoding;
  }

  /**
   * Decodes the hash algorithm of this ESSCertID. This decoder implementation
   * initializes the hash algorithm field to it's version1 default value (SHA-1).
   *
   * It returns the number of parsed components.
   */
  int decodeHashAlgorithm(ASN1Object encoding) throws CodingException {
    // Version 1 has no algorithm field on the wire, so SHA-1 is assumed and no component is
    // consumed.
    this.hashAlgorithm = (AlgorithmID) defaultHashAlgorithm.clone();
    return 0;
  }
  
  /**
   * Adds the encoded hash algorithm to the given encoding.
   * This encoder implementation DOES NOT add the hash algorithm.
   */
  ASN1Object appendHashAlgorithm(ASN1Object encoding) throws CodingException {
    // Version 1 never encodes the algorithm, because SHA-1 is implicit.
    return encoding;
  }

  /**
   * Returns the version of this ESSCertID. This is either 1 or 2.
   */
  int getVersion() {
    return 1;
  }

  /**
   * Check if this ESSCertID is equal to the given object.
   *
   * @param obj the object to compare this ESSCertID with.
   * @return true if this ESSCertID is equal to the given object.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof ESSCertID)) {
      return false;
    }

    ESSCertID other = (ESSCertID) obj;

    // Different algorithms are never equal, even if the hashes match.
    if (!this.hashAlgorithm.equals(other.hashAlgorithm)) {
      return false;
    }
    
    // check hash values.
    if (((this.certHash == null) && (other.certHash == null)) || 
        (this.certHash != null && other.certHash != null &&
            CryptoUtils.equalsBlock(this.certHash, other.certHash))) {
      
      if ((this.issuerSerial != null) && (other.issuerSerial != null)) {
        return this.issuerSerial.equals(other.issuerSerial);
        // both issuerSerial objects are null
      } else {
          return (this.issuerSerial == null && other.issuerSerial == null);
      }

    } else {
      // either hash values are not equal, or one of them is null and
      // both aren't null.
      return false;
    }
  }

  /**
   * Returns the hashCode of this object.
   *
   * @return the hashCode.
   */
  public int hashCode() {
    // Hashes only certHash, which equal objects always share. Equals also checks the algorithm and
    // issuerSerial.
    return Util.calculateHashCode(certHash);
  }
  
  /** 
   * Returns the IssuerSerial object from this ESSCertID. This
   * might be <code>null</code>.
   *
   * @return the IssuerSerial object or <code>null</code>. 
   */
  public ESSIssuerSerial getIssuerSerial() {
    return this.issuerSerial;
  }
  
  /**
   * Returns the hash algorithm used for creating the cert hash.
   *
   * @return the hash algorithm used for creating the certificate hash.
   */
  public AlgorithmID getHashAlgorithm() {
    return this.hashAlgorithm;
  }
  
  /**
   * Returns the cert hash of this ESSCertID.
   *
   * @return the cert hash of this ESSCertID.
   */
  public byte[] getCertHash() {
    return this.certHash;
  }
  
  /**
   * Returns this ESSCertID as a String.
   *
   * @return a String representing this object.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Hash algorithm: " + this.hashAlgorithm);
    buf.append("\nCertHash: " + Util.toString(this.certHash) + "\n");
    if (this.issuerSerial != null) {
      buf.append("IssuerSerial: " + this.issuerSerial);
    }
    return buf.toString();
  }
}
