package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

/**
 * Decides on the ESSSecurityLabel of a signed message before its content is handed out
 * (RFC 2634, 3.1.1); set on a SignedContent or on a MLA.
 */
public interface SecurityLabelHandler {

  /**
   * Processes the security label of the given signer infos.
   *
   * @param label the security label all signer infos carry, or null if they carry none
   * @param signerInfos the signer infos of the message
   * @exception SecurityLabelException if the label does not allow access to the content
   */
  public void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos)
      throws SecurityLabelException;
}
