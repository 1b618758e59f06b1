// Stand-in for an outside library class (iaik.xml.crypto.xades.timestamp.TimeStampToken): an RFC
// 3161 time-stamp token of a XAdES time stamp, parsed and its CMS signature checked by
// BouncyCastle's TimeStampToken; it gives the time, the TSA certificate, and checks the imprint.
package iaik.xml.crypto.xades.timestamp;

import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class TimeStampToken {
  private final org.bouncycastle.tsp.TimeStampToken token;

  /** Parses the DER encoded token (a CMS SignedData over a TSTInfo). */
  public TimeStampToken(byte[] encoded) {
    try {
      token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoded));
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid time-stamp token: " + e.getMessage(), e);
    }
  }

  public Date getTime() { return token.getTimeStampInfo().getGenTime(); }

  /** The signer's certificate as included in the token, or null if it is not included. */
  @SuppressWarnings("unchecked")
  public X509Certificate getTSACertificate() {
    Collection<X509CertificateHolder> c = token.getCertificates().getMatches(token.getSID());
    try {
      return c.isEmpty() ? null : new X509Certificate(c.iterator().next().getEncoded());
    } catch (Exception e) {
      return null;
    }
  }

  /** True if the token's signature verifies with the key of the given (signer's) certificate. */
  public boolean validateSignature(X509Certificate certificate) throws TimeStampTokenException {
    try {
      X509CertificateHolder h = new X509CertificateHolder(certificate.getEncoded());
      return token.getSID().match(h) && token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(h));
    } catch (Exception e) {
      throw new TimeStampTokenException("Cannot verify the time-stamp token: " + e.getMessage(), e);
    }
  }

  /** True if the message imprint is the digest (by the imprint's algorithm) of the data. */
  public boolean verifyImprint(byte[] data) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId());
    return MessageDigest.isEqual(md.digest(data), token.getTimeStampInfo().getMessageImprintDigest());
  }
}
