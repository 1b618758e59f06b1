package iaik.ades.cades;

import iaik.ades.RevocationData;
import iaik.ades.util.AdESUtil;
import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.cms.OCSPRevocationInfo;
import iaik.cms.RevocationInfoChoices;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A simple container for CAdES revocation info.
 * OCSP basic responses found in the revocation info are wrapped in
 * OCSPResponse objects.
 *
 */
public class CAdESRevocationData implements RevocationData {

  /**
   * CRLs are keyed by a string and OCSP responses by request, so later duplicates with the same
   * key replace earlier ones.
   */
  private Map<String, X509CRL> crlMap;
  private Map<ReqCert, OCSPResponse> ocspMap;

  protected CAdESRevocationData() {
    crlMap = new HashMap<String, X509CRL>();
    ocspMap = new HashMap<ReqCert, OCSPResponse>();
  }

  /**
   * Creates an instance of the revocation data from the revocation information
   * provided in CMS revocation info choices structure.
   *
   * @param ric
   * @throws iaik.cms.CMSParsingException if the revocation info cannot be parsed
   */
  public CAdESRevocationData(RevocationInfoChoices ric) throws CMSParsingException {
    crlMap = AdESUtil.buildCRLRevocationData(Arrays.asList(ric.getX509CRLs()));
    Set<OCSPResponse> temp = new HashSet<OCSPResponse>();
    // Each OCSP basic response is wrapped on its own; one that cannot be encoded is dropped and
    // the others are kept.
    for(OCSPRevocationInfo oris : ric.getOCSPRevocationInfos()) {
      try {
        temp.add(new OCSPResponse(oris.getBasicResponse()));
      } catch (CodingException ex) {
        // ignore
      }
    }
    ocspMap = AdESUtil.buildOCSPRevocationData(temp);
  }

  /**
   * Creates a revocation data instance encapsulating the provided revocation data.
   *
   * @param crls the CRLs
   * @param ocsps the OCSP responses
   */
  public CAdESRevocationData(X509CRL[] crls, OCSPResponse[] ocsps){
    // The no-argument constructor runs first so both maps exist even before they are rebuilt
    // below.
    this();
    // A null array is treated as empty, so no null reaches Arrays.asList.
    if(crls == null) {
      crls = new X509CRL[0];
    }

    if(ocsps == null) {
      ocsps = new OCSPResponse[0];
    }

    crlMap = AdESUtil.buildCRLRevocationData(Arrays.asList(crls));
    ocspMap = AdESUtil.buildOCSPRevocationData(Arrays.asList(ocsps));
  }

  /**
   * @return the CRL data
   */
  public Set<X509CRL> getCrlData() {
    // A fresh set is returned each time, so changing it has no effect on the stored maps.
    return new HashSet<X509CRL>(crlMap.values());
  }

  /**
   * @return the OCSP response data
   */
  public Set<OCSPResponse> getOcspData() {
    return new HashSet<OCSPResponse>(ocspMap.values());
  }

}
