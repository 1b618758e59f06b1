package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

/**
 * This class represents an object identifier used during processing of a
 * CMS object, which has its encoded representation stored as a cache.
 */
public class CMSObjectID extends ObjectID
{
  /**
   * archive-time-stamp OID
   */
  public static final ObjectID archiveTimestampV3
          = new ObjectID("0.4.0.1733.2.4", "archiveTimestampV3");
  
  static final ObjectID atsHashIndex
          = new ObjectID("0.4.0.1733.2.5", "ats-hash-index");
  
  static final ObjectID atsHashIndexV3
          = new ObjectID("0.4.0.19122.1.5", "ats-hash-index-v3");  
  
  private byte[] encoded;
  
  
  /**
   * Holds the given bytes as the cache without copying them; they are meant to encode the same
   * OID.
   */
  CMSObjectID(ObjectID objectID, byte[] encoded)
  {
    super(objectID.getID());
    this.encoded = encoded;
  }
  
  
  /**
   * Returns the encoded form, if available, otherwise a newly generated DER encoding.
   * @return the encoded form
   */
  public byte[] getEncoded()
  {
    // Returns the cached bytes themselves when present; otherwise it encodes afresh on every call.
    return encoded == null ? DerCoder.encode(this) : encoded;
  }

  public void clearEncoded()
	{
		encoded = null;
	}  
}
