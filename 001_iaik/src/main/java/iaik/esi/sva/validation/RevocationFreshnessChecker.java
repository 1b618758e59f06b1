package iaik.esi.sva.validation;

import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.PolicyConfiguration;
import iaik.pki.store.revocation.RevocationSource;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Checks the freshness of a revocation information. The grace period used for
 * verification is either the grace period applied in the properties
 * (configured depending on the type of the certificate, end-user or CA) or the
 * time span between the time of the revocation information and its next update.
 * If no grace period is configured, revocation informations without any next
 * update information are treated as outdated.
 *
 */
public final class RevocationFreshnessChecker {

  /**
   * Constructor, since the class is final the constructor is declared private.
   */
  private RevocationFreshnessChecker() {
  }

  /**
   * Checks the freshness of the provided revocation information with respect to
   * the provided validation time. Revocation informations are treated as not
   * fresh if the validation time is after their next update.
   *
   * @param revocationInformation The revocation information that has to be
   * verified. It can be either a CRL or an OCSP.
   * @param certToCheck The certificate to which the revocation information refers.
   * @param validationTime The time where the revocation information has to fall.
   * @param checkForCA Whether the CA grace period is used instead of the
   * end-user grace period.
   * @return {@code true} if the revocation information is valid.
   */
  public static boolean checkFreshness(RevocationSource revocationInformation,
          X509Certificate certToCheck,
          Date validationTime,
          boolean checkForCA) {

      // The CA grace property is used when checkForCA is set, otherwise the end-user grace
      // property.
      String propName = checkForCA ? 
              PolicyConfiguration.CA_CERT_GRACE : PolicyConfiguration.END_USER_CERT_GRACE;
      
      final Date nextUpdate = revocationInformation.getNextUpdate();
      // Get the grace period in milliseconds
      final long gracePeriod;
      // If no grace period is configured, the gap between issuance and next update is used
      // instead. For example, a CRL issued at 10:00 with next update at 16:00 gives 6 hours.
      // Without a next update as well, the information is treated as stale.
      if (ConfigurationAdapter.instance().getString(propName) == null) {
        if (nextUpdate == null) return false;
        gracePeriod = Math.abs(revocationInformation.getTime().getTime() - nextUpdate.getTime());
      } else {
        // The configured value is in hours, for example 24 becomes 86,400,000 ms.
        gracePeriod = TimeUnit.HOURS.toMillis(ConfigurationAdapter.instance().getInt(propName));
      }
      // We first check whether the revocation has to be valid at a time 
      // that is after the next update
      if (nextUpdate != null && validationTime.after(nextUpdate)) {
        return false;
      }
      // The revocation information is fresh if its time lies after the
      // validation time minus the grace period
      if (revocationInformation.getTime().getTime() > Math.abs(validationTime.getTime() - gracePeriod)) {
        return true;
      }
    return false;
  }
}
