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
 * The CAdES content-timestamp signed attribute (id-aa-ets-contentTimestamp): a time stamp token
 * over the digest of the signed content, taken before signing; held as the signature time stamp
 * token attribute holds its token.
 */
public class ContentTimeStamp extends SignatureTimeStampToken {

  /**
   * The object id of the content-timestamp attribute: 1.2.840.113549.1.9.16.2.20.
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.20", "contentTimestamp");

  static {
    // Registering the class lets attribute decoding build a ContentTimeStamp for this object id.
    Attribute.register(oid, ContentTimeStamp.class);
  }

  // digest of the signed content (with digestAlgorithm_) the imprint is checked against
  private byte[] contentDigest_;

  /**
   * The algorithm of contentDigest_. Both stay null unless set by the three-argument constructor.
   */
  private AlgorithmID digestAlgorithm_;

  /**
   * Empty content time stamp, to be decoded.
   */
  protected ContentTimeStamp() {
  }

  /**
   * @param timeStampToken the time stamp token (ContentInfo of the TSA's SignedData)
   */
  public ContentTimeStamp(ASN1Object timeStampToken) {
    // The token is held the same way the signature time stamp attribute holds it.
    super(timeStampToken);
  }

  /**
   * @param timeStampToken the time stamp token
   * @param contentDigest the digest of the signed content the token's imprint must equal
   * @param digestAlgorithm the algorithm of the content digest
   */
  public ContentTimeStamp(ASN1Object timeStampToken, byte[] contentDigest, AlgorithmID digestAlgorithm) {
    this(timeStampToken);
    // Both values are stored as given. verifyTimeStampToken needs them both.
    contentDigest_ = contentDigest;
    digestAlgorithm_ = digestAlgorithm;
  }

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
      // toASN1Object gives the token's ContentInfo.
      return new TimeStampToken(toASN1Object());
    } catch (CMSException e) {
      throw new CmsCadesException("time stamp token could not be parsed.", e);
    } catch (CodingException e) {
      throw new CmsCadesException("time stamp token could not be parsed.", e);
    }
  }

  /**
   * Verifies the token's signature and checks its imprint against the content digest.
   * @param tsa_certificate the TSA certificate, or null to use the one in the token
   * @throws CmsCadesException if the token can't be parsed or the imprint does not match
   * @throws TspVerificationException if the token's signature is invalid
   */
  public void verifyTimeStampToken(X509Certificate tsa_certificate) throws CmsCadesException, TspVerificationException {
    // A decoded token, or one built without a digest, cannot be checked, so this is reported as an
    // error.
    if (contentDigest_ == null) {
      throw new CmsCadesException("Content digest to check the content time stamp against not given.");
    }
    TimeStampToken token = getTimeStampToken();
    // the content digest can only be compared with an imprint made with the same algorithm
    if (!token.getTSTInfo().getMessageImprint().getHashAlgorithm().getAlgorithm().equals(digestAlgorithm_.getAlgorithm())) {
      throw new CmsCadesException("Imprint algorithm of the content time stamp differs from the content digest algorithm.");
    }
    // The digest is compared with the imprint directly, with no hashing of content here.
    TimeStampTokenUtil.verifyTimestampNoHashing(token, tsa_certificate, contentDigest_);
  }
}
