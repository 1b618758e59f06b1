// Stand-in for an outside library class: the status part of a time-stamp response (RFC 3161):
// status and optional failure info.
package iaik.tsp;

public class PKIStatusInfo {

  private final PKIStatus status_;
  private final PKIFailureInfo failureInfo_;

  PKIStatusInfo(PKIStatus status, PKIFailureInfo failureInfo) {
    status_ = status;
    failureInfo_ = failureInfo;
  }

  public PKIStatus getPKIStatus() {
    return status_;
  }

  /** The failure info, or null if the response has none. */
  public PKIFailureInfo getPKIFailureInfo() {
    return failureInfo_;
  }
}
