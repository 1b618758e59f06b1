package iaik.server.modules.cmssign;

import iaik.logging.TransactionId;

import java.util.List;

/**
 * Creates CMS signatures.
 */
public interface CMSSignatureCreationModule {

  /**
   * @param profile the profile: keys, signature algorithm and attributes to use.
   * @param additionalSignedProperties signed properties given with the request (a SigningTime).
   *          May be null.
   * @param transactionId the ID of the current transaction.
   * @return the signature to be written.
   */
  public CMSSignature createSignature(CMSSignatureCreationProfile profile,
      List additionalSignedProperties, TransactionId transactionId)
      throws CMSSignatureCreationException;
}
