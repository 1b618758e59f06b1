// Stand-in for an outside library class (iaik.security.random.SHA224SP80090Random): the SP 800-90A
// Hash_DRBG with SHA-224 (see SP80090Random).
package iaik.security.random;

public class SHA224SP80090Random extends SP80090Random {

  public SHA224SP80090Random() {
    super("SHA224");
  }
}
