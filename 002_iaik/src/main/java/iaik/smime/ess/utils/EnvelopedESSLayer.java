package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.smime.EncryptedContent;

import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;

/**
 * ESSLayer that holds an EncryptedContent object. Besides the content, it keeps track of whether
 * it has been decrypted and can be expanded for a new set of recipients.
 */
public class EnvelopedESSLayer extends ESSLayer {
  /** whether the content of this layer has been decrypted. */
  private boolean decrypted;

  /**
   * Creates a new EnvelopedESSLayer containing the given {@link iaik.smime.EncryptedContent}.
   * @param encryptedContent the content to be encapsulated.
   */
  public EnvelopedESSLayer(EncryptedContent encryptedContent) {
    // layer type: enveloped
    super(encryptedContent, 1);
  }

  /**
   * Creates a new EncryptedContent from the content of this layer with the given OriginatorInfo,
   * recipientInfos, encryptionAlgorithm and keySize.
   * @param originatorInfo the optional OriginatorInfo for this layer. Can be null, if this layer does not contain
   * originatorInfo attributes that are to be communicated to the recipients.
   * @param recipientInfos the list of {@link iaik.cms.RecipientInfo}s, denoting all recipients that are to receive this content.
   * @param contentEncryptionAlgorithm the Algorithm used to encrypt this Content.
   * @param keySize the symmetric key size
   * @return the new EncryptedContent for the given recipients.
   * @exception MessagingException - if the content to be expanded cannot be accessed.
   * @exception NoSuchAlgorithmException - if the encryption algorithm is not supported.
   */
  public EncryptedContent expand(OriginatorInfo originatorInfo,
                                 RecipientInfo[] recipientInfos,
                                 AlgorithmID contentEncryptionAlgorithm,
                                 int keySize) throws MessagingException, NoSuchAlgorithmException {
    // A null list and an empty list are both rejected with NullPointerException.
    if (recipientInfos == null || recipientInfos.length == 0) {
      throw new NullPointerException("Cannot expand enveloped layer. Recipient list is empty.");
    }

    if (contentEncryptionAlgorithm == null) {
      throw new NullPointerException("Cannot expand enveloped layer. No content encryption algorithm specified.");
    }

    EncryptedContent ep = new EncryptedContent();
    ep.setOriginatorInfo(originatorInfo);

    try {
      // The new content takes its data from this layer's current content. Any failure to access it
      // is reported as a MessagingException.
      ep.setDataHandler(((EncryptedContent) content_).getDataHandler());
    } catch (Exception e) {
      throw new MessagingException("Error accessing content to be expanded: " + e.getMessage());
    }

    // Only the given recipients receive the new content; recipients of the original layer are not
    // carried over.
    ep.setRecipients(recipientInfos);
    ep.setEncryptionAlgorithm(contentEncryptionAlgorithm, keySize);

    return ep;
  }

  /**
   * Sets the decrypted status of this layer.
   * @param decrypted whether the content of this layer has been decrypted.
   */
  void setDecrypted(boolean decrypted) {
    this.decrypted = decrypted;
  }

  /**
   * Determines if this layer has been decrypted yet.
   * @return whether this layer has been decrypted.
   */
  public boolean isDecrypted() {
    return decrypted;
  }

}
