// Stand-in for an outside library class (iaik.x509.X509Certificate): an X.509 certificate that is
// parsed and verified by the JDK's CertificateFactory ("SUN"), with Name-typed issuer and subject,
// extensions looked up by ObjectID, the DER encoding and fingerprints.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * Parses the bytes once into a JDK certificate and forwards each standard method to it.
 * toByteArray hands out that certificate's DER, and toASN1Object, getSignatureAlgorithm, writeTo
 * and the fingerprints all work from it. getSignatureAlgorithm reads the outer signatureAlgorithm
 * field, not the copy inside the TBS part. The package helpers factory, name and extnValue are
 * shared with X509CRL.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private final java.security.cert.X509Certificate cert;

  public X509Certificate(byte[] encoded) throws CertificateException {
    cert = (java.security.cert.X509Certificate) factory().generateCertificate(
        new ByteArrayInputStream(encoded));
  }

  public X509Certificate(InputStream in) throws CertificateException, IOException {
    cert = (java.security.cert.X509Certificate) factory().generateCertificate(in);
  }

  /** The JDK's own factory, named so that a factory of another provider never hands back here. */
  static CertificateFactory factory() throws CertificateException {
    try {
      return CertificateFactory.getInstance("X.509", "SUN");
    } catch (NoSuchProviderException e) {
      throw new CertificateException(e);
    }
  }

  /** The DER encoding of the given principal as a Name. */
  static Name name(javax.security.auth.x500.X500Principal principal) {
    try {
      return new Name(DerCoder.decode(principal.getEncoded()));
    } catch (CodingException e) {
      throw new IllegalArgumentException("Cannot decode name: " + e.getMessage(), e);
    }
  }

  /** The inner value of a DER-encoded extnValue OCTET STRING, as the JDK hands it out. */
  static byte[] extnValue(byte[] octetString) throws X509ExtensionInitException {
    try {
      return octetString == null ? null
          : org.bouncycastle.asn1.ASN1OctetString.getInstance(octetString).getOctets();
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Invalid extension value: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(toByteArray());
  }

  public AlgorithmID getSignatureAlgorithm() {
    try {
      return new AlgorithmID(DerCoder.decode(org.bouncycastle.asn1.x509.Certificate
          .getInstance(toByteArray()).getSignatureAlgorithm().getEncoded()));
    } catch (Exception e) {
      throw new IllegalStateException("Cannot decode signature algorithm: " + e.getMessage(), e);
    }
  }

  /** Verifies this certificate with its own public key (self-signed certificates). */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    verify(getPublicKey());
  }

  public byte[] toByteArray() {
    try {
      return cert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(toByteArray());
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return V3Extension.create(oid, extnValue(cert.getExtensionValue(oid.getID())));
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(toByteArray());
  }

  public byte[] getFingerprintSHA() {
    try {
      return getFingerprint("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public Principal getIssuerDN() {
    return name(cert.getIssuerX500Principal());
  }

  public Principal getSubjectDN() {
    return name(cert.getSubjectX500Principal());
  }

  public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }

  public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
    return cert.getSubjectX500Principal();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert.getEncoded();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    cert.verify(key, sigProvider);
  }

  /**
   * The JDK's key; a key of an algorithm the JDK cannot decode comes back as a RawPublicKey, and so
   * does an EC key (as an EcKey, which is the JDK's EC key too), as the CMS ECC providers expect.
   */
  public PublicKey getPublicKey() {
    PublicKey key = cert.getPublicKey();
    try {
      // The JDK falls back to its generic X509Key class when it has no decoder for the algorithm.
      // Such a key is rebuilt from its SubjectPublicKeyInfo as a RawPublicKey, so getAlgorithm
      // gives a name for the OIDs RawPublicKey knows.
      if (key != null && key.getClass().getName().equals("sun.security.x509.X509Key")) {
        return new RawPublicKey(key.getEncoded());
      }
      return key instanceof java.security.interfaces.ECPublicKey ? new EcKey((java.security.interfaces.ECPublicKey) key) : key;
    } catch (InvalidKeyException e) {
      // If the encoding cannot be read as a SubjectPublicKeyInfo, the key the JDK gave is returned
      // unchanged.
      return key;
    }
  }

  /** An EC public key of the JDK that is also a RawPublicKey. */
  static final class EcKey extends RawPublicKey implements java.security.interfaces.ECPublicKey {
    private final java.security.interfaces.ECPublicKey key;

    EcKey(java.security.interfaces.ECPublicKey key) throws InvalidKeyException {
      super(key.getEncoded());
      this.key = key;
    }

    public java.security.spec.ECPoint getW() {
      return key.getW();
    }

    public java.security.spec.ECParameterSpec getParams() {
      return key.getParams();
    }

    /**
     * Equality and hash code come from the wrapped JDK key, not from the bytes that RawPublicKey
     * keeps.
     */
    public boolean equals(Object o) {
      return key.equals(o);
    }

    public int hashCode() {
      return key.hashCode();
    }
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public String toString() {
    return cert.toString();
  }
}
