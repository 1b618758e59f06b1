// Stand-in for an outside library class (iaik.pki.DefaultPKIProfile): a PKI profile over a trust
// store profile; AIA use and revocation checking on, no revocation age limit, no auto-adding.
package iaik.pki;

import iaik.pki.store.truststore.TrustStoreProfile;

public class DefaultPKIProfile implements PKIProfile {

  private final TrustStoreProfile trustStoreProfile;
  private int autoAddCertificates;
  private boolean useAuthorityInfoAccess = true;
  private int maxRevocationAge;
  private boolean revocationChecking = true;

  public DefaultPKIProfile(TrustStoreProfile trustStoreProfile) {
    this.trustStoreProfile = trustStoreProfile;
  }

  public TrustStoreProfile getTrustStoreProfile() {
    return trustStoreProfile;
  }

  public void setAutoAddCertificates(int autoAddCertificates) {
    this.autoAddCertificates = autoAddCertificates;
  }

  public int getAutoAddCertificates() {
    return autoAddCertificates;
  }

  public void setUseAuthorityInfoAccess(boolean useAuthorityInfoAccess) {
    this.useAuthorityInfoAccess = useAuthorityInfoAccess;
  }

  public boolean getUseAuthorityInfoAccess() {
    return useAuthorityInfoAccess;
  }

  public void setMaxRevocationAge(int hours) {
    this.maxRevocationAge = hours;
  }

  public int getMaxRevocationAge() {
    return maxRevocationAge;
  }

  public void setRevocationChecking(boolean revocationChecking) {
    this.revocationChecking = revocationChecking;
  }

  public boolean getRevocationChecking() {
    return revocationChecking;
  }
}
