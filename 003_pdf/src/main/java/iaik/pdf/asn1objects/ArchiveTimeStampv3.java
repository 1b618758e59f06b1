package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

/**
 * The CAdES archive-time-stamp-v3 unsigned attribute: a time stamp token over the signature, its
 * signed and unsigned attributes, certificates and revocation values, listed by the
 * ats-hash-index attribute in the token's own unsigned attributes; held as the signature time
 * stamp token attribute holds its token.
 */
public class ArchiveTimeStampv3 extends SignatureTimeStampToken {

  /**
   * The object id of the archive-time-stamp-v3 attribute: 0.4.0.1733.2.4.
   */
  public static final ObjectID oid = new ObjectID("0.4.0.1733.2.4", "archive-time-stamp-v3");

  /**
   * The default algorithm of the archive time stamp imprint.
   */
  public static final AlgorithmID DEFAULTHASHALGORITHM = (AlgorithmID) AlgorithmID.sha256.clone();

  static {
    // Lets Attribute decode archive-time-stamp-v3 values into this class once the class is loaded.
    Attribute.register(oid, ArchiveTimeStampv3.class);
  }

  // the archive time stamp imprint as computed from the signature
  private byte[] imprint_;

  /**
   * Empty archive time stamp, to be decoded.
   */
  protected ArchiveTimeStampv3() {
  }

  /**
   * @param timeStampToken the time stamp token (ContentInfo of the TSA's SignedData)
   */
  public ArchiveTimeStampv3(ASN1Object timeStampToken) {
    // No imprint is set here; a token built this way, or decoded, cannot pass
    // verifyTimeStampToken.
    super(timeStampToken);
  }

  /**
   * @param timeStampToken the time stamp token
   * @param imprint the archive time stamp imprint computed from the signature, which the token's
   *          imprint must equal
   */
  public ArchiveTimeStampv3(ASN1Object timeStampToken, byte[] imprint) {
    this(timeStampToken);
    imprint_ = imprint;
  }

  /**
   * Overridden so the attribute is encoded with the archive-time-stamp-v3 OID, not the signature
   * time stamp's.
   */
  @Override
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * @return the time stamp token
   * @throws CmsCadesException if the token can't be parsed
   */
  public TimeStampToken getTimeStampToken() throws CmsCadesException {
    try {
      // Parses the held ASN.1 anew on each call. CMS and coding errors both become a
      // CmsCadesException that keeps the cause.
      return new TimeStampToken(toASN1Object());
    } catch (CMSException e) {
      throw new CmsCadesException("time stamp token could not be parsed.", e);
    } catch (CodingException e) {
      throw new CmsCadesException("time stamp token could not be parsed.", e);
    }
  }

  /**
   * Verifies the token's signature and checks its imprint against the imprint computed from the
   * signature.
   * @param tsa_certificate the TSA certificate, or null to use the one in the token
   * @throws CmsCadesException if the token can't be parsed or the imprint does not match
   * @throws TspVerificationException if the token's signature is invalid
   */
  public void verifyTimeStampToken(X509Certificate tsa_certificate) throws CmsCadesException, TspVerificationException {
    // The imprint must be supplied, because the verification below computes no hash of its own.
    if (imprint_ == null) {
      throw new CmsCadesException("Archive time stamp imprint to check against not given.");
    }
    // The token's imprint is checked against imprint_ as given, without hashing it again.
    TimeStampTokenUtil.verifyTimestampNoHashing(getTimeStampToken(), tsa_certificate, imprint_);
  }
}
