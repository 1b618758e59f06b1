// Stand-in for an outside library class: the PKIStatus of a time-stamp response (RFC 3161).
package iaik.tsp;

public class PKIStatus {

  public static final int granted = 0;
  public static final int grantedWithMods = 1;

  private static final String[] NAMES = {"granted", "grantedWithMods", "rejection", "waiting",
      "revocationWarning", "revocationNotification"};

  private final int status_;

  PKIStatus(int status) {
    status_ = status;
  }

  public int getStatus() {
    return status_;
  }

  public String toString() {
    return "PKIStatus: " + (status_ >= 0 && status_ < NAMES.length ? NAMES[status_] : "unknown (" + status_ + ")");
  }
}
