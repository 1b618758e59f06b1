package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Placeholder for an OtherRecipientInfo of an unrecognised type. It keeps the raw value for
 * re-encoding but cannot encrypt, decrypt or match recipients.
 */
public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {

  private ObjectID type;
  private ASN1Object value;

  public UnknownOtherRecipientInfoValue(ObjectID type) {
    this.type = type;
  }

  public ObjectID getType() {
    return type;
  }


  public void decode(ASN1Object encoding) {
    value = encoding;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  /**
   * Does nothing, because no key encryption is defined for an unknown type.
   */
  public void encryptKey(SecretKey contentEncryptionKey) throws
      CMSException {
  }

  /**
   * Always returns null, so callers must treat this recipient info as unusable.
   */
  public SecretKey decryptKey(Key keyDecryptionKey, KeyIdentifier keyIdentifier,
                              String providerName) {
    return null;
  }

  /**
   * The encrypted content-encryption key of an unknown RecipientInfo is not
   * available; always returns null.
   * @param keyIdentifier the key identifier.
   * @return null.
   */
  public byte[] getEncryptedKey(KeyIdentifier keyIdentifier) throws CMSException {
    return null;
  }

  /**
   * Recipients of an unknown RecipientInfo cannot be identified; always
   * returns an empty array.
   * @return an empty array.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[0];
  }


  public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier) {
    return false;
  }

  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("Unknown OtherRecipientInfo:\n");
    // Throws NullPointerException if decode has not been called yet.
    s.append(value.toString());
    s.append("\n");
    return s.toString();
  }
}
