package iaik.server.modules.cmssign;

import iaik.server.modules.keys.AlgorithmUnavailableException;
import iaik.server.modules.keys.KeyEntryID;

import java.util.List;
import java.util.Set;

/**
 * Says how a CMS signature is created: with which keys and signature algorithm, whether the
 * content is included, and which signed attributes are added.
 */
public interface CMSSignatureCreationProfile {

  /**
   * @return the IDs (KeyEntryID objects) of the keys one of which is used for signing.
   */
  public Set getKeySet();

  /**
   * @return the signed properties of the profile (a SigningTime). May be null.
   */
  public List getSignedProperties();

  /**
   * @param keyID the ID of the selected key.
   * @return the name of the signature algorithm to use with the key (e.g. "SHA256withRSA", see
   *         iaik.server.modules.algorithms.SignatureAlgorithms).
   */
  public String getSignatureAlgorithmName(KeyEntryID keyID) throws AlgorithmUnavailableException;

  /**
   * @return whether the content is included in the SignedData.
   */
  public boolean includeData();

  /**
   * @return the mime type of the content for the MimeType attribute. May be null.
   */
  public String getMimeType();

  /**
   * @return whether the signature carries the SigningCertificate(V2) and MimeType attributes.
   */
  public boolean isSecurityLayerConform();

  /**
   * @return whether the signature is made for a PDF (PAdES): a SigningCertificate(V2) attribute,
   *         no SigningTime and no MimeType.
   */
  public boolean isPAdESConform();
}
