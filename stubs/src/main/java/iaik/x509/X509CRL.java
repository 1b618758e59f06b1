// Stand-in for an outside library class (iaik.x509.X509CRL): an X.509 CRL parsed and verified by
// the JDK's CertificateFactory ("SUN"), with a Name-typed issuer and extensions looked up by ObjectID.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * Parses the bytes once through the same SUN factory as X509Certificate and forwards every
 * standard CRL method to that parsed object. The added methods work through X509Certificate's
 * helpers: getIssuerDN yields a Name, and toASN1Object decodes the DER. getExtension unwraps the
 * extnValue OCTET STRING before V3Extension.create, so a missing extension gives null and an OID
 * with no registered class throws X509ExtensionInitException.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl;

  public X509CRL(byte[] encoded) throws CRLException {
    crl = parse(new ByteArrayInputStream(encoded));
  }

  public X509CRL(InputStream in) throws CRLException, IOException {
    crl = parse(in);
  }

  private static java.security.cert.X509CRL parse(InputStream in) throws CRLException {
    try {
      return (java.security.cert.X509CRL) X509Certificate.factory().generateCRL(in);
    } catch (CertificateException e) {
      throw new CRLException(e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    try {
      return DerCoder.decode(crl.getEncoded());
    } catch (CRLException e) {
      throw new CodingException("Cannot encode CRL: " + e.getMessage());
    }
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return V3Extension.create(oid, X509Certificate.extnValue(crl.getExtensionValue(oid.getID())));
  }

  public Principal getIssuerDN() {
    return X509Certificate.name(crl.getIssuerX500Principal());
  }

  public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
    return crl.getIssuerX500Principal();
  }

  public byte[] getEncoded() throws CRLException {
    return crl.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public void verify(PublicKey key, Provider sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate certificate) {
    return crl.getRevokedCertificate(certificate);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  public String toString() {
    return crl.toString();
  }
}
