package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Represents the <code>SigningCertificate</code> (pre v2) signed attribute type.
 */

public class SigningCertificate extends ESSAttributeValue {

  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * The signingCertificate object identifier.
   */
  public final static ObjectID oid = ObjectID.signingCertificate;

  private ESSCertID[] certIDs;
  private PolicyInformation[] policies;
  private SecurityProvider securityProvider;

  // the original ASN.1 structure as decoded in decode()
  ASN1Object encoded;

  static Class registeredClass;

  /**
   * Register the SigningCertificate attribute value - when this class is loaded.
   */
  static {
    // Registering at class-load time lets the generic Attribute decoding map the
    // signingCertificate OID to this class. The cached Class object means the name is looked up
    // only once.
    Attribute.register(ObjectID.signingCertificate,
        registeredClass == null ? (registeredClass = classForName("iaik.smime.ess.SigningCertificate")) : registeredClass);
  }

  /**
   * Default constructor; no ESSCertIDs are set until decode() is called.
   */
  public SigningCertificate() {
  }

  /**
   * Creates a new SigningCertificate attribute.
   * @param certIDs the certIDs to set
   */
  public SigningCertificate(ESSCertID[] certIDs) {
    this();
    validateCertIDs(certIDs);
    this.certIDs = certIDs;
  }

  /**
   * Creates the SigningCertificate attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificate attribute. First certificate must be the signing certificate!
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificate(Certificate[] certificates) throws NoSuchAlgorithmException, CertificateException {
    this(certificates, true, null);
  }

  /**
   * Creates the SigningCertificate attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificate attribute. First certificate must be the signing certificate!
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificate(Certificate[] certificates, boolean addIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    this(certificates, addIssuerSerial, null);
  }

  /**
   * Creates the SigningCertificate attribute using the specified certificates. Note, that
   * the first certificate in the array has to be the signing certificate.
   * @param certificates the certificates used to create the SigningCertificate attribute. First certificate must be the signing certificate!
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @param provider the the provider encapsulating the security API or <code>null</code> to use the default provider
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificate(Certificate[] certificates, boolean addIssuerSerial, SecurityProvider provider) throws NoSuchAlgorithmException, CertificateException {
    this(certificates, null, addIssuerSerial, provider);
  }

  /**
   * Creates the SigningCertificate attribute using the specified certificates and hash algorithm.
   * @param certificates the certificates used to create the attribute. First certificate must be the signing certificate!
   * @param algorithmID the hash algorithm to be used for the ESSCertIDs, or <code>null</code>
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @param securityProvider the the provider encapsulating the security API or <code>null</code> to use the default provider
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  SigningCertificate(Certificate[] certificates, AlgorithmID algorithmID, boolean addIssuerSerial,
      SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    this();

    if (certificates == null) {
        throw new NullPointerException("Cannot create SigningCertificate from null certificates!");
    }
    // The signer certificate must be an X509Certificate because it is cast below. An empty array
    // fails here with ArrayIndexOutOfBoundsException. A null first element fails the instanceof
    // test and raises CertificateException.
    if (!(certificates[0] instanceof X509Certificate)) {
      throw new CertificateException("Cannot create SigningCertificate attribute. First cert has to be an X.509 public key certificate!");
    }

    this.securityProvider = securityProvider;

    Vector vec = new Vector();
    // The signer's ID always goes in slot 0. isSignerCertificate checks only that slot, and
    // findCertID skips it when excludeSigner is set, so this order must not change.
    vec.addElement(createCertID((X509Certificate)certificates[0], algorithmID, addIssuerSerial, this.securityProvider));
    if (certificates.length > 1) {
      // add additional ones
      for (int i=1; i<certificates.length; i++) {
        // Later entries may be X.509 or attribute certificates. Any other type makes createCertID
        // throw IllegalArgumentException.
        vec.addElement(createCertID(certificates[i], algorithmID, addIssuerSerial, this.securityProvider));
      }
    }
    this.certIDs = new ESSCertID[vec.size()];
    vec.copyInto(this.certIDs);
  }

  /**
   * Creates the SigningCertificate attribute using the specified CertificateSet. The first certificate in
   * the set has to be the signing certificate.
   * @param certificates the certificate set used to create the SigningCertificate attribute. First certificate must be the signing certificate!
   * @param addIssuerSerial add the issuerSerial field of the ESSCertID to identify the certifcate, <code>false</code> otherwise
   * @throws NoSuchAlgorithmException if the hash algorithm with the specified oid is not implemented
   * @throws CertificateException if errors occur, while processing the certificates
   */
  public SigningCertificate(CertificateSet certificates, boolean addIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    this(certificates.getCertificates(), addIssuerSerial);
  }

  /**
   * Creates the SigningCertificate attribute. Decode the ASN.1 structure.
   * @param asn1 the SigningCertificate attribute structure
   * @throws CodingException if the SigningCertificate ASN.1 structure is not correctly DER-encoded.
   */
  public SigningCertificate(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Set the SecurityProvider to be used as security engine.
   * @param provider the SecurityProvider to be used as security engine.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;

    // A null provider is stored, but it is not pushed to the existing ESSCertIDs, which keep their
    // previous provider.
    if (this.certIDs != null && this.securityProvider != null) {
      // set the security provider to the certIDs
      for (int i=0; i<certIDs.length; i++) {
        this.certIDs[i].setSecurityProvider(securityProvider);
      }
    }
  }

  /**
   * Get the SecurityProvider used as security engine.
   * @return the SecurityProvider used as security engine
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * @param policies the policies to set
   */
  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;
    clearEncoded();
  }

  /**
   * Get the object identifier of the attribute type that this value can be assigned to.
   * @return the signingCertificate object identifier
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Get the ESSCertIDs of this SigningCertificate
   * @return the ESSCertIDs of this SigningCertificate
   */
  public ESSCertID[] getESSCertIDs() {
    return this.certIDs;
  }

  /**
   * Get the first ESSCertID of this SigningCertificate that matches the specified certificate.
   * @param cert the certificate to search for
   * @return the ESSCertID of this SigningCertificate that identifies the specified certificate,
   * or <code>null</code> if no such ESSCertID exists
   */
  public ESSCertID getESSCertID(Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null!");
    }

    return findCertID(cert, false);
  }

  /*
   * Find the matching ESSCertID in a SigningCertificate attribute.
   * @return the ESSCertID of this SigningCertificate that matches the specified certificate or
   * <code>null</code> if none matching can be found.
   */
  private ESSCertID findCertID(Certificate identCert, boolean excludeSigner) {
    ESSCertID essCertID;

    try {
      if (this.certIDs != null) {
        // With excludeSigner set, the search starts at index 1, so slot 0 (the signer) is never
        // matched. Given IDs [S, CA], a lookup for S finds nothing unless S also appears later.
        int i = (excludeSigner ? 1 : 0);
        while (i < this.certIDs.length) {
          essCertID = certIDs[i];
          // identifiesCert may fail on an unknown hash algorithm. The catch below ends the whole
          // search and reports null rather than trying the remaining IDs.
          if (essCertID.identifiesCert(identCert)) {
            return essCertID;
          }

          i++;
        }
      }
    } catch (NoSuchAlgorithmException ex) {
      // treated as not found
    }

    // not found -> return null
    return null;
  }

  /**
   * Check, if the first ESSCertID of this SigningCertificate attribute identifies the specified
   * signing certificate.
   * @param signerCert the signing certificate to test
   * @return <code>true</code>, if the first ESSCertID identifies the signing certificate or no
   * ESSCertIDs are present, <code>false</code> otherwise.
   */
  public boolean isSignerCertificate(X509Certificate signerCert) throws NoSuchAlgorithmException {
    // Only slot 0 is compared. The later entries may be CA certificates.
    if (this.certIDs != null && this.certIDs.length > 0) {
      // only the first certificate has to be identified
      // the others may be CA certs
      return this.certIDs[0].identifiesCert(signerCert);
    }

    // With no ESSCertIDs there is nothing to contradict, so any signer is accepted.
    return true;
  }

  /**
   * Check these SigningCertificate attribute, if the specified certificates are authorized to be used
   * as signing certificate chain. The not matching certificates are filtered out.
   * @param certificates the certificates to check
   * @return the authorized certificates
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certificates) {
    return filterCertificates(certificates, false);
  }

  /*
   * Filter the specified certificates and only return the ones identified by this ESSCertID structure.
   * @param chain the certificate chain to filter
   * @param excludeSigner exclude the signing certificate during filter process?
   * @return the filtered certificate chain
   */
  private Certificate[] filterCertificates(Certificate[] chain, boolean excludeSigner) {
    // With zero or one ESSCertID, nothing is filtered and the input array itself is returned, even
    // when it is null. With more IDs, the chain must be non-null or the loop throws
    // NullPointerException.
    if (this.certIDs != null && this.certIDs.length > 1) {
      Vector filteredChain = new Vector();

      for (int i=0; i<chain.length; i++) {
        // Chain order is kept. Example: with IDs [S, CA] and excludeSigner set, the chain [S, CA,
        // X] becomes [CA].
        if (findCertID(chain[i], excludeSigner) != null) {
          filteredChain.addElement(chain[i]);
        }
      }

      if (filteredChain.isEmpty()) {
        // An empty result is reported as null, not as an empty array.
        return null;
      }

      Certificate[] chainArray = new Certificate[filteredChain.size()];
      filteredChain.copyInto(chainArray);
      return chainArray;
    }

    return chain;
  }

  /**
   * Determine the PolicyInformations specified in the certifcate that are referenced by
   * the SigningCertificate attribute.
   * @param certificate the certificate containing the PolicyInformations
   * @return the referenced PolicyInformations specified in the certificate
   */
  public PolicyInformation[] getPolicyInformations(Certificate certificate) {

    Vector result = new Vector();

    CertificatePolicies certPolicies = null;
    try {
      if (certificate instanceof X509Certificate) {
        // The extension is looked up by OID and cast. A failure to initialise the extension makes
        // the whole method return null.
        certPolicies = (CertificatePolicies)((X509Certificate)certificate).getExtension(CertificatePolicies.oid);
      }
      else if (certificate instanceof AttributeCertificate) {
        certPolicies = (CertificatePolicies)((AttributeCertificate)certificate).getExtension(CertificatePolicies.oid);
      }
      else {
        // Any other certificate type is rejected instead of being treated as having no policies.
        throw new IllegalArgumentException("Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
      }
    } catch (X509ExtensionInitException ex) {
      return null;
    }

    if (certPolicies != null) {
      PolicyInformation[] certPolicyInfos = certPolicies.getPolicyInformation();

      // if no filter is set, return the complete CertPolicies
      if (this.policies == null) {
        // With no policy filter, the certificate's own array is returned directly. This may be
        // null if the extension holds no entries.
        return certPolicyInfos;
      }

      // otherwise filter out the referenced in the cert one
      if (certPolicyInfos != null) {
        for (int i=0; i<certPolicyInfos.length; i++) {
          for (int j=0; j<this.policies.length; j++) {
            // Matching is by policy identifier only; qualifiers are ignored. If two filter entries
            // share an identifier, the same certificate policy is added twice.
            if (certPolicyInfos[i].getPolicyIdentifier().equals(this.policies[j].getPolicyIdentifier())) {
              // filter pass
              result.addElement(certPolicyInfos[i]);
            }
          }
        }
      }
    }

    if (result.isEmpty()) {
      // null means none of the certificate's policies are referenced, or the certificate has no
      // CertificatePolicies extension.
      return null;
    }
    else {
      PolicyInformation[] matchedPolicies = new PolicyInformation[result.size()];
      result.copyInto(matchedPolicies);
      return matchedPolicies;
    }
  }

  /**
   * Filter all certificates' CertificatePolicies that match a listed policy in this
   * SigningCertificate aattribute.
   * @param certificates the certificates that will be filtered
   * @return the certificates that match with one of the specified policies.
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certificates) {
    if (this.policies != null && certificates != null) {
      // first filter out the not referenced due to the table of contents
      certificates = filterCertificates(certificates, false);
      if (certificates == null) {
        return null;
      }

      // next filter out the ones with not referenced policies
      Vector filterResult = new Vector();
      for (int i=0; i<certificates.length; i++) {
        // A certificate is kept only if at least one of its policies passes getPolicyInformations.
        if (getPolicyInformations(certificates[i]) != null) {
          filterResult.addElement(certificates[i]);
        }
      }

      if (filterResult.isEmpty()) {
        return null;
      }
      else {
        Certificate[] filterArray = new Certificate[filterResult.size()];
        filterResult.copyInto(filterArray);
        return filterArray;
      }
    }
    else {
      // only the table of contents is set -> return all
      return certificates;
    }
  }

  /**
   * @return the policies
   */
  public PolicyInformation[] getPolicies() {
    return this.policies;
  }

  /**
   * Count the policies of this SigningCertificate attribute.
   * @return the number of policies of this SigningCertificate attribute
   */
  public int countPolicies() {
    return (this.policies == null ? 0 : this.policies.length);
  }

  /*
   * Decode the SigningCertificate attribute from its ASN.1 representation.
   * @param signingCertificate the ASN.1 structure
   * @throws CodingException if the ASN.1 structure is not valid
   */
  public void decode(ASN1Object signingCertificate) throws CodingException {
    // first decode the CertIDs (mandatory)
    ASN1Object certIDs = signingCertificate.getComponentAt(0);
    // Component 0 is taken as the SEQUENCE of ESSCertIDs. Each is parsed through parseCertID, so a
    // subclass decides the concrete ID type.
    int numCertIDs = certIDs.countComponents();
    this.certIDs = new ESSCertID[numCertIDs];
    for (int i=0; i<numCertIDs; i++) {
        this.certIDs[i] = parseCertID(certIDs.getComponentAt(i));
    }

    // Policies are read only when exactly two components are present. Otherwise policies keeps any
    // earlier value.
    if (signingCertificate.countComponents() == 2) {
      // decode policies
      ASN1Object policies = signingCertificate.getComponentAt(1);
      int numPolicies = policies.countComponents();
      this.policies = new PolicyInformation[numPolicies];

      for (int i=0; i<numPolicies; i++) {
        this.policies[i] = new PolicyInformation(policies.getComponentAt(i));
      }
    }

    // keep the original structure
    this.encoded = signingCertificate;
  }

  /**
   * Encode the SigningCertificate attribute to its ASN.1 representation.
   * @return the SigningCertificate attribute in ASN.1 representation.
   */
  public ASN1Object toASN1Object() {
    // While a decoded structure is cached, later changes to certIDs or policies do not show up in
    // the encoding until clearEncoded runs.
    if (this.encoded != null) {
      return this.encoded;
    }

    SEQUENCE asn1 = new SEQUENCE();
    SEQUENCE certIDsSQ = new SEQUENCE();

    // the mandatory CertIDs
    if (this.certIDs != null) {
      for (int i=0; i<certIDs.length; i++) {
        certIDsSQ.addComponent(certIDs[i].toASN1Object());
      }
    }
    asn1.addComponent(certIDsSQ);

    // the policies
    if (this.policies != null) {
      SEQUENCE policiesSQ = new SEQUENCE();
      for (int i=0; i<policies.length; i++) {
        policiesSQ.addComponent(policies[i].toASN1Object());
      }
      asn1.addComponent(policiesSQ);
    }

    return asn1;
  }

  /**
   * Compares this SigningCertificate with another one. Note, the DER encodings of both are checked.
   * @param other the other SigningCertificate to check against
   * @return <code>true</code>, if both are equal, <code>false</code> otherwise.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof SigningCertificate)) {
      return false;
    }

    // Equality is byte-wise DER comparison, so the certificate hash and the provider play no part
    // beyond what each ESSCertID encodes.
    byte[] thisEncoded = DerCoder.encode(this.toASN1Object());
    byte[] otherEncoded = DerCoder.encode(((SigningCertificate)other).toASN1Object());

    return (CryptoUtils.equalsBlock(thisEncoded, otherEncoded));
  }

  /**
   * Calculates the hash code of this object.
   * @return the hash code of this object.
   */
  public int hashCode() {
    // Only the first ESSCertID feeds the hash code. Objects that differ only in later IDs or in
    // policies therefore collide.
    if (this.certIDs != null && this.certIDs.length > 0) {
      // determine the hashCode of the first certID
      return this.certIDs[0].hashCode();
    }
    else {
      return super.hashCode();
    }
  }

  /**
   * Get a string representation of this SigningCertificate attribute.
   * @return a string representation of this SigningCertificate attribute.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Signing Certificate:\n");
    if (certIDs != null) {
      for (int i=0; i<certIDs.length; i++) {
        buffer.append("certID[" + i + "]: \n" + certIDs[i]);
      }
    }
    if (policies != null) {
      for (int i=0; i<policies.length; i++) {
        buffer.append("policy[" + i + "]: \n" + policies[i] + "\n");
      }
    }

    return buffer.toString();
  }


  // internal helper methods

  /**
   * Validate the ESSCertIDs used to create the SigningCertificate attribute.
   */
  void validateCertIDs(ESSCertID[] essCertIDs) throws IllegalArgumentException {
    // check for v2 CertIDs
    if (essCertIDs != null) {
      for (int i=0; i<essCertIDs.length; i++) {
        // Only version-1 IDs are accepted here. A null element throws NullPointerException.
        // Subclasses override this check.
        if (essCertIDs[i].getVersion()!= 1) {
          throw new IllegalArgumentException("Only V1 ESSCertIDs allowed for SigningCertificate attribute");
        }
      }
    }
  }

  /**
   * Create an new CertID using the specified certificate and securityProvider.
   * @param cert the X.509 or attribute certificate to create a CertID for
   * @param hashAlgorithm the hash algorithm; not used by this implementation
   * @param addIssuerAndSerial add the issuerAndSerialNumber field of the CertID to better identify the corresponding certificate, <code>false</code> otherwise
   * @param provider the security provider to be used as security engine
   * @return the CertID as needed by the SigningCertificate attribute
   */
  ESSCertID createCertID(Certificate cert, AlgorithmID hashAlgorithm, boolean addIssuerAndSerial, SecurityProvider provider) throws CertificateException, NoSuchAlgorithmException  {
    ESSCertID essCertID = null;
    if (cert instanceof X509Certificate) {
      essCertID = new ESSCertID((X509Certificate)cert, addIssuerAndSerial, provider);
    }
    else if (cert instanceof AttributeCertificate) {
      essCertID = new ESSCertID((AttributeCertificate)cert, addIssuerAndSerial, provider);
    }
    else {
      // The hashAlgorithm argument is ignored here, so every ID built by this class uses
      // ESSCertID's own algorithm.
      throw new IllegalArgumentException("Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
    }

    return essCertID;
  }

  ESSCertID parseCertID(ASN1Object asn1) throws CodingException {
      return new ESSCertID(asn1);
  }

  /*
   * Clear the cached ASN.1 encoding after setting policies in order to ensure a
   * correct refreshing.
   */
  void clearEncoded() {
    this.encoded = null;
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
    }
    catch (ClassNotFoundException ex) {
      // A missing class is turned into an Error, so registration failure surfaces during class
      // initialisation.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
