package iaik.ades;

import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Set;

/**
 * The CRLs and OCSP responses carried with a signature or time-stamp.
 */
public interface RevocationData {

  /**
   * @return the CRL data
   */
  public Set<X509CRL> getCrlData();

  /**
   * @return the OCSP response data
   */
  public Set<OCSPResponse> getOcspData();
}
