// Stand-in for an outside library class (iaik.pki.PKIProfile): the settings of one PKI module
// (trust store, fetching over authority information access, revocation checking).
package iaik.pki;

import iaik.pki.store.truststore.TrustStoreProfile;

public interface PKIProfile {

  TrustStoreProfile getTrustStoreProfile();

  /** 0: certificates of built paths are not added to the cert store. */
  int getAutoAddCertificates();

  /** Whether missing issuers and OCSP responders are looked up from the AIA extension. */
  boolean getUseAuthorityInfoAccess();

  /** Maximum age in hours of revocation information at the validation time; 0: any age. */
  int getMaxRevocationAge();

  boolean getRevocationChecking();
}
