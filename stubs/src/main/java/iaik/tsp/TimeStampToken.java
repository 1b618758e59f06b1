// Stand-in for an outside library class: an RFC 3161 time-stamp token, a CMS SignedData over a
// TSTInfo. The structure is kept in this project's own iaik.cms.SignedData (so that unsigned
// attributes can be added and the token encoded again); the TSTInfo is parsed and the signature,
// signing-certificate attribute and TSA certificate are checked by BouncyCastle's tsp package over
// the encoding the token was read from.
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class TimeStampToken {

  private static final String ID_CT_TSTINFO = "1.2.840.113549.1.9.16.1.4";

  private final byte[] encoded_;
  private final SignedData signedData_;
  private final TSTInfo tstInfo_;

  /** Parses a token given as ContentInfo (or bare SignedData) whose content is a TSTInfo. */
  public TimeStampToken(ASN1Object token) throws CMSParsingException, CodingException {
    encoded_ = DerCoder.encode(token);
    signedData_ = new SignedData(token);
    if (!ID_CT_TSTINFO.equals(signedData_.getEncapsulatedContentType().getID())) {
      throw new CMSParsingException("Not a time-stamp token: content type is "
          + signedData_.getEncapsulatedContentType().getID());
    }
    if (signedData_.getSignerInfos().length != 1 || signedData_.getContent() == null) {
      throw new CMSParsingException("Not a time-stamp token: needs one signer and the TSTInfo");
    }
    tstInfo_ = new TSTInfo(signedData_.getContent());
  }

  public TSTInfo getTSTInfo() {
    return tstInfo_;
  }

  public SignedData getSignedData() {
    return signedData_;
  }

  public SignerInfo getSignerInfo() {
    return signedData_.getSignerInfos()[0];
  }

  /** The digest algorithm the TSA signed the TSTInfo with. */
  public AlgorithmID getHashAlgorithm() {
    return getSignerInfo().getDigestAlgorithm();
  }

  /** The TSA certificate included in the token, or null if it is not included. */
  public X509Certificate getSigningCertificate() {
    try {
      return signedData_.getCertificate(getSignerInfo().getSignerIdentifier());
    } catch (CMSException e) {
      return null;
    }
  }

  /** Verifies the token with the TSA certificate included in it. */
  public void verifyTimeStampToken() throws TspVerificationException, CertificateNotFoundException {
    X509Certificate cert = getSigningCertificate();
    if (cert == null) {
      throw new CertificateNotFoundException("TSA certificate not included in time-stamp token",
          getSignerInfo().getSignerIdentifier());
    }
    verifyTimeStampToken(cert);
  }

  /**
   * Verifies the signature over the TSTInfo with the given TSA certificate (or, if null, the one
   * included), that the token's signing-certificate attribute names that certificate, and that the
   * certificate is a TSA certificate valid at the time of stamping.
   */
  public void verifyTimeStampToken(X509Certificate tsaCertificate) throws TspVerificationException {
    X509Certificate cert = tsaCertificate != null ? tsaCertificate : getSigningCertificate();
    if (cert == null) {
      throw new TspVerificationException("No TSA certificate to verify the time-stamp token");
    }
    try {
      new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoded_))
          .validate(new JcaSimpleSignerInfoVerifierBuilder().build(toJdk(cert)));
    } catch (Exception e) {
      throw new TspVerificationException("Time-stamp token does not verify: " + e.getMessage());
    }
  }

  /** Whether the token's signing-certificate attribute (ESSCertID or ESSCertIDv2) names cert. */
  public boolean isSigningCertificate(X509Certificate cert) throws CertificateException {
    if (cert == null) {
      return false;
    }
    try {
      AttributeTable attrs = new CMSSignedData(encoded_).getSignerInfos().getSigners().iterator().next()
          .getSignedAttributes();
      org.bouncycastle.asn1.cms.Attribute v2 = attrs == null ? null
          : attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
      org.bouncycastle.asn1.cms.Attribute v1 = attrs == null ? null
          : attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
      AlgorithmIdentifier hashAlg;
      byte[] hash;
      IssuerSerial issuerSerial;
      if (v2 != null) {
        ESSCertIDv2 id = SigningCertificateV2.getInstance(first(v2)).getCerts()[0];
        hashAlg = id.getHashAlgorithm();
        hash = id.getCertHash();
        issuerSerial = id.getIssuerSerial();
      } else if (v1 != null) {
        ESSCertID id = SigningCertificate.getInstance(first(v1)).getCerts()[0];
        hashAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
        hash = id.getCertHash();
        issuerSerial = id.getIssuerSerial();
      } else {
        return false;
      }
      DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build().get(hashAlg);
      digest.getOutputStream().write(cert.getEncoded());
      return Arrays.equals(hash, digest.getDigest())
          && (issuerSerial == null || issuerSerial.getSerial().getValue().equals(cert.getSerialNumber()));
    } catch (Exception e) {
      if (e instanceof CertificateException) {
        throw (CertificateException) e;
      }
      throw new CertificateException("Cannot check the signing certificate: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    return new ContentInfo(signedData_).toASN1Object();
  }

  public byte[] getEncoded() throws CMSException {
    return new ContentInfo(signedData_).getEncoded();
  }

  private static ASN1Encodable first(org.bouncycastle.asn1.cms.Attribute attr) {
    return attr.getAttrValues().getObjectAt(0);
  }

  private static java.security.cert.X509Certificate toJdk(X509Certificate cert) throws Exception {
    return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
  }
}
