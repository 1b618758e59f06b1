package iaik.cms;

/**
 * A MacEngine that additionally handles additional authenticated data and
 * allows to set a MAC for verification.
 */
public interface MacAADEngine extends MacEngine {

  /**
   * Set the additional authenticated data.
   * 
   * @param authData the additional authenticated data.
   */
  public void setAdditionalAuthData(byte[] authData);

  /**
   * Return the last set additional (authenticated, but not encrypted data).
   * 
   * @return byte array containing this additional authenticated data.
   */
  public byte[] getAdditionalAuthData();

  /**
   * set the Message Authentication Code for verification.
   * 
   * @param mac the MAC to verify.
   */
  public void setMac(byte[] mac);

}
