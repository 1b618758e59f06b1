// Stand-in for an outside library class (iaik.x509.attr.Holder): the holder of an attribute
// certificate (RFC 5755 4.2.2), matched against a public-key certificate.
package iaik.x509.attr;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.ObjectDigestInfo;

public class Holder {

  private final org.bouncycastle.asn1.x509.Holder holder;

  Holder(org.bouncycastle.asn1.x509.Holder holder) {
    this.holder = holder;
  }

  /**
   * Whether the given certificate is the holder's: each of baseCertificateID (issuer and serial
   * number), entityName (subject) and objectDigestInfo (digest of the key or certificate) that is
   * present must match it.
   */
  public boolean identifiesCert(X509Certificate cert)
      throws NoSuchAlgorithmException, CertificateEncodingException {
    IssuerSerial base = holder.getBaseCertificateID();
    if (base != null && (!base.getSerial().hasValue(cert.getSerialNumber())
        || !contains(base.getIssuer(), cert.getIssuerX500Principal()))) {
      return false;
    }
    if (holder.getEntityName() != null
        && !contains(holder.getEntityName(), cert.getSubjectX500Principal())) {
      return false;
    }
    ObjectDigestInfo digestInfo = holder.getObjectDigestInfo();
    if (digestInfo != null) {
      byte[] object = digestInfo.getDigestedObjectType().getValue().intValue() == ObjectDigestInfo.publicKey
          ? cert.getPublicKey().getEncoded() : cert.getEncoded();
      byte[] digest = MessageDigest.getInstance(digestInfo.getDigestAlgorithm().getAlgorithm().getId())
          .digest(object);
      if (!MessageDigest.isEqual(digest, digestInfo.getObjectDigest().getBytes())) {
        return false;
      }
    }
    return base != null || holder.getEntityName() != null || digestInfo != null;
  }

  private static boolean contains(GeneralNames names, X500Principal name) {
    X500Name x500Name = X500Name.getInstance(name.getEncoded());
    for (GeneralName generalName : names.getNames()) {
      if (generalName.getTagNo() == GeneralName.directoryName
          && x500Name.equals(X500Name.getInstance(generalName.getName()))) {
        return true;
      }
    }
    return false;
  }
}
