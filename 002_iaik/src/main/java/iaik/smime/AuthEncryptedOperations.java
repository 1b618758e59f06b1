package iaik.smime;

import iaik.asn1.structures.Attribute;

/**
 * Interface defining all operations for an {@code SMimeAuthEncrypted} class.
 * 
 */
interface AuthEncryptedOperations extends EncryptedOperations {

  /**
   * Set the attributes to be included into the authenticated attributes that
   * will be authenticated for the authEnvelopedData. May be {@code null}.
   * 
   * @param attributes
   *          the AuthenticatedAttributes as defined in the CMS
   *          AuthEnvelopedData or {@code null}.
   */
  public void setAuthenticatedAttributes (Attribute[] attributes);

  /**
   * Set the attributes to be included into the unauthenticated attributes that
   * will be included for the authEnvelopedData. May be {@code null}.
   * 
   * @param attributes
   *          the UnAuthenticatedAttribute as defined in the CMS
   *          AuthEnvelopedData or {@code null}.
   */
  public void setUnauthenticatedAttributes (Attribute[] attributes);

}
