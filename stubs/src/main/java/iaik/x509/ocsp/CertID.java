// Stand-in for an outside library class (iaik.x509.ocsp.CertID): identifies a certificate in OCSP
// (RFC 6960 4.1.1) by the hashes of its issuer's name and key and its serial number.
package iaik.x509.ocsp;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {

  final org.bouncycastle.asn1.ocsp.CertID certID;

  public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey,
      BigInteger serialNumber) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance(hashAlgorithm.getAlgorithm().getID());
    byte[] nameHash = digest.digest(DerCoder.encode(issuerName.toASN1Object()));
    byte[] keyHash = digest.digest(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded())
        .getPublicKeyData().getBytes());
    certID = new org.bouncycastle.asn1.ocsp.CertID(
        AlgorithmIdentifier.getInstance(DerCoder.encode(hashAlgorithm.toASN1Object())),
        new DEROctetString(nameHash), new DEROctetString(keyHash), new ASN1Integer(serialNumber));
  }

  CertID(org.bouncycastle.asn1.ocsp.CertID certID) {
    this.certID = certID;
  }

  /** Equal if hash algorithm (parameters aside), both hashes and the serial number are. */
  public boolean equals(Object obj) {
    if (!(obj instanceof CertID)) {
      return false;
    }
    org.bouncycastle.asn1.ocsp.CertID other = ((CertID) obj).certID;
    return certID.getHashAlgorithm().getAlgorithm().equals(other.getHashAlgorithm().getAlgorithm())
        && certID.getIssuerNameHash().equals(other.getIssuerNameHash())
        && certID.getIssuerKeyHash().equals(other.getIssuerKeyHash())
        && certID.getSerialNumber().equals(other.getSerialNumber());
  }

  public int hashCode() {
    return Arrays.hashCode(certID.getIssuerKeyHash().getOctets()) ^ certID.getSerialNumber().hashCode();
  }
}
