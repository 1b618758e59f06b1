package iaik.server.modules.cmsverify;

import java.util.Date;

/**
 * The signing time as a signed property: given with a signature creation request, it becomes the
 * signature's SigningTime attribute.
 */
public class SigningTime {

  /**
   * Stored as given, not copied; null is not rejected.
   */
  protected Date signingTime_;

  public SigningTime(Date signingTime) {
    signingTime_ = signingTime;
  }

  public Date getSigningTime() {
    return signingTime_;
  }
}
