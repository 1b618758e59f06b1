package iaik.server.modules.keys;

import java.util.List;

/**
 * Tells which keys may be selected, judged by their certificate chains.
 */
public interface CertificateFilter {

  /**
   * @param certificateChain the certificate chain of a key, the key's own certificate first.
   * @return <code>true</code> if the key may be used.
   */
  public boolean accept(List certificateChain);
}
