package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * A signed content whose data passes through it; gives the digest of that data to its signer infos.
 */
public interface PassThroughCloseable {

  /**
   * Returns the digest of the content computed with the given algorithm.
   *
   * @param digestAlgorithm the digest algorithm
   * @return the digest of the content
   * @exception NoSuchAlgorithmException if the algorithm is not available
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm)
      throws NoSuchAlgorithmException, CMSRuntimeException;
}
