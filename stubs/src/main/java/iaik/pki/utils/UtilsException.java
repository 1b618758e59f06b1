// Stand-in for an outside library class (iaik.pki.utils.UtilsException): thrown by the PKI utilities
// (name normalization, alternative distribution point files).
package iaik.pki.utils;

import iaik.pki.PKIException;

public class UtilsException extends PKIException {

  public UtilsException(String message, Throwable cause) {
    super(message, cause);
  }
}
