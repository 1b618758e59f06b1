// Stand-in for an outside library class (iaik.pki.revocation.RevocationStatus): the revocation
// status of a certificate; status code "Valid", "Invalid" (revoked) or "Unknown".
package iaik.pki.revocation;

public class RevocationStatus {

  public static final String VALID = "Valid";
  public static final String INVALID = "Invalid";
  public static final String UNKNOWN = "Unknown";

  private final String statusCode;

  public RevocationStatus(String statusCode) {
    this.statusCode = statusCode;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public String toString() {
    return statusCode;
  }
}
