// Stand-in for an outside library class: the status part of a time-stamp response (RFC 3161):
// status, optional free text and optional failure info.
package iaik.tsp;

public class PKIStatusInfo {

  private final PKIStatus status_;
  private final String statusString_;
  private final PKIFailureInfo failureInfo_;

  PKIStatusInfo(PKIStatus status, String statusString, PKIFailureInfo failureInfo) {
    status_ = status;
    statusString_ = statusString;
    failureInfo_ = failureInfo;
  }

  public PKIStatus getPKIStatus() {
    return status_;
  }

  /** The failure info, or null if the response has none. */
  public PKIFailureInfo getPKIFailureInfo() {
    return failureInfo_;
  }

  public String toString() {
    return status_ + (statusString_ == null ? "" : " (" + statusString_ + ")")
        + (failureInfo_ == null ? "" : ", " + failureInfo_);
  }
}
