package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface representing the variable content type of the CMS ContentInfo part. Classes implementing this interface are
 * responsable of parsing the values of the <i>[0] EXPLICIT</i> field of the ContentInfo structure.
 */
public interface ContentStream {

  /**
   * Returns the object identifier of the specific content type.
   *
   * @return ObjectID the object identifier of the specific content type.
   */
  public ObjectID getContentType();

  /**
   * Decodes the blob from the given InputSream that represents a ASN.1 encoded ContentStream-object.
   *
   * @param in
   *          The source InputStream.
   * @exception IOException
   *              If a IO error occurs.
   * @exception CMSParsingException
   *              If any ASN.1 parsing error occurs.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException;

  /**
   * Generates ASN.1 representation of this ContentStream typicly the corresponding structure according to the given contentType
   * OID field of the ContentInfo type. The caller can determine from the methods contentType identifier which ASN.1 structure it
   * may expect as result.
   *
   * @return ASN1Object representing this Element.
   * @exception CMSException
   *              If the stream is empty.
   */
  public ASN1Object toASN1Object() throws CMSException;

  /**
   * Returns a String representation of this ContentStream object.
   *
   * @param verbose
   *          This flag signals how much information is desired to be outputted.
   * @return String the string representation of the ContentStream object.
   */
  public String toString(boolean verbose);

  /**
   * Sets the ASN.1 data buffer size.
   *
   * @param blockSize
   *          the size of the ASN.1 buffer in bytes.
   */
  public void setBlockSize(int blockSize);

  /**
   * Returns the ASN.1 data buffer size.
   *
   * @return int the size of the buffer in bytes.
   */
  public int getBlockSize();

}
