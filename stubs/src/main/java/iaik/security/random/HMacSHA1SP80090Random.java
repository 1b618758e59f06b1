// Stand-in for an outside library class (iaik.security.random.HMacSHA1SP80090Random): the SP 800-90A
// HMAC_DRBG with HMAC-SHA-1 (see SP80090Random).
package iaik.security.random;

public class HMacSHA1SP80090Random extends SP80090Random {

  public HMacSHA1SP80090Random() {
    super("HMacSHA1");
  }
}
