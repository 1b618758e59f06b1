package iaik.ades;

import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Set;

/**
 * Simple implementation of the revocation data for CRL and OCSP holders.
 */
public class RevocationDataImpl implements RevocationData {

  /**
   * Both sets are held by reference, so changes by the caller show through the getters.
   */
  private Set<X509CRL> crlData;
  private Set<OCSPResponse> ocspData;

  /**
   * Null sets are accepted and handed back unchanged by the getters.
   */
  public RevocationDataImpl(Set<X509CRL> crl, Set<OCSPResponse> ocsp){
    this.crlData = crl;
    this.ocspData = ocsp;
  }


  public Set<X509CRL> getCrlData() {
    return this.crlData;
  }


  public Set<OCSPResponse> getOcspData() {
    return this.ocspData;
  }
}
