// Stand-in for an outside library class (iaik.security.random.AES192SP80090Random): the SP 800-90A
// CTR_DRBG with AES-192 (see SP80090Random).
package iaik.security.random;

public class AES192SP80090Random extends SP80090Random {

  public AES192SP80090Random() {
    super("AES192");
  }
}
