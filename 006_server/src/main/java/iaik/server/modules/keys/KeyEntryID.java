package iaik.server.modules.keys;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Identifies a private key entry of a key module: the ID of the module holding it, the label of
 * the entry there (e.g. its key store alias) and the issuer and serial number of its certificate.
 * Key entry IDs are map keys: two IDs are equal if all four parts are.
 */
public class KeyEntryID {

  protected String moduleID_;

  protected String keyLabel_;

  protected String certificateIssuer_;

  protected BigInteger certificateSerialNumber_;

  /**
   * @param moduleID the ID of the key module holding the key.
   * @param keyLabel the label of the key entry in that module.
   * @param certificateIssuer the issuer name of the key's certificate.
   * @param certificateSerialNumber the serial number of the key's certificate.
   */
  public KeyEntryID(String moduleID, String keyLabel, String certificateIssuer,
      BigInteger certificateSerialNumber) {
    moduleID_ = moduleID;
    keyLabel_ = keyLabel;
    certificateIssuer_ = certificateIssuer;
    certificateSerialNumber_ = certificateSerialNumber;
  }

  public String getModuleID() {
    return moduleID_;
  }

  public String getKeyLabel() {
    return keyLabel_;
  }

  public String getCertificateIssuer() {
    return certificateIssuer_;
  }

  /**
   * Parts that are null equal only null parts. An instance of a subclass equals a base instance
   * with the same four parts.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof KeyEntryID)) {
      return false;
    }
    KeyEntryID other = (KeyEntryID) obj;
    return Objects.equals(moduleID_, other.moduleID_)
        && Objects.equals(keyLabel_, other.keyLabel_)
        && Objects.equals(certificateIssuer_, other.certificateIssuer_)
        && Objects.equals(certificateSerialNumber_, other.certificateSerialNumber_);
  }

  /**
   * Hashes the same four parts that equals compares, so equal IDs find the same HashMap entry.
   */
  public int hashCode() {
    return Objects.hash(moduleID_, keyLabel_, certificateIssuer_, certificateSerialNumber_);
  }

  public String toString() {
    // Used for messages only; the module ID and the key label are joined by a slash.
    return moduleID_ + "/" + keyLabel_ + " (issuer: " + certificateIssuer_ + ", serial: "
        + certificateSerialNumber_ + ")";
  }
}
