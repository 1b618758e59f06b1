// Stand-in for an outside library class: the answer of a time-stamp authority to an HTTP request:
// either the time-stamp response, or an error message (HTTP error or wrong content type).
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

public class TspHttpResponse {

  private final TimeStampResp response_;
  private final String errorMsg_;

  TspHttpResponse(TimeStampResp response, String errorMsg) {
    response_ = response;
    errorMsg_ = errorMsg;
  }

  public boolean isErrorResponse() {
    return errorMsg_ != null;
  }

  public String getErrorMsg() {
    return errorMsg_;
  }

  public TimeStampResp getTimeStampResp() {
    return response_;
  }
}
