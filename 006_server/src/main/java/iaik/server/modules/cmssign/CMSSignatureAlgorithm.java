package iaik.server.modules.cmssign;

import iaik.asn1.structures.AlgorithmID;

/**
 * A signature algorithm for CMS signatures: its name and the signature and digest algorithm IDs
 * written to the SignerInfo.
 */
public class CMSSignatureAlgorithm {

  protected String name_;

  protected AlgorithmID signatureAlgorithmID_;

  protected String hashAlgorithm_;

  protected AlgorithmID hashAlgorithmID_;

  /**
   * @param name the name of the signature algorithm, e.g. "SHA256withRSA".
   * @param signatureAlgorithmID the signature algorithm ID.
   * @param hashAlgorithm the name of the hash algorithm, e.g. "SHA-256".
   * @param hashAlgorithmID the digest algorithm ID.
   */
  public CMSSignatureAlgorithm(String name, AlgorithmID signatureAlgorithmID, String hashAlgorithm,
      AlgorithmID hashAlgorithmID) {
    // Both IDs must be non-null, or their getters throw NullPointerException when they clone.
    name_ = name;
    signatureAlgorithmID_ = signatureAlgorithmID;
    hashAlgorithm_ = hashAlgorithm;
    hashAlgorithmID_ = hashAlgorithmID;
  }

  public String getName() {
    return name_;
  }

  /**
   * @return a copy of the signature algorithm ID (its parameters may be set for a signature).
   */
  public AlgorithmID getSignatureAlgorithmID() {
    // The clone keeps parameters set by one caller from reaching the shared stored ID.
    return (AlgorithmID) signatureAlgorithmID_.clone();
  }

  public String getHashAlgorithm() {
    return hashAlgorithm_;
  }

  /**
   * @return a copy of the digest algorithm ID.
   */
  public AlgorithmID getHashAlgorithmID() {
    return (AlgorithmID) hashAlgorithmID_.clone();
  }
}
