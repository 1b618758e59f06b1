// Stand-in for an outside library class (iaik.security.random.HMacSHA512SP80090Random): the SP 800-90A
// HMAC_DRBG with HMAC-SHA-512 (see SP80090Random).
package iaik.security.random;

public class HMacSHA512SP80090Random extends SP80090Random {

  public HMacSHA512SP80090Random() {
    super("HMacSHA512");
  }
}
