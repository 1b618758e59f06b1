// Stand-in for an outside library class (iaik.security.random.AES256SP80090Random): the SP 800-90A
// CTR_DRBG with AES-256 (see SP80090Random).
package iaik.security.random;

public class AES256SP80090Random extends SP80090Random {

  public AES256SP80090Random() {
    super("AES256");
  }
}
