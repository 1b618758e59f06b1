package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * A CMS content type held in memory; it can be decoded from its ASN.1 object.
 */
public interface Content extends ContentStream {

  /**
   * Decodes the content from the given ASN.1 object.
   *
   * @param obj the ASN.1 object representing the content
   * @exception CMSParsingException if the object cannot be parsed
   */
  public void decode(ASN1Object obj) throws CMSParsingException;

  /**
   * Returns the DER encoding of the content.
   *
   * @return the encoding
   * @exception CMSException if the content cannot be encoded
   */
  public byte[] getEncoded() throws CMSException;
}
