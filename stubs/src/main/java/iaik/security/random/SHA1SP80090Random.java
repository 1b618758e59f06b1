// Stand-in for an outside library class (iaik.security.random.SHA1SP80090Random): the SP 800-90A
// Hash_DRBG with SHA-1 (see SP80090Random).
package iaik.security.random;

public class SHA1SP80090Random extends SP80090Random {

  public SHA1SP80090Random() {
    super("SHA1");
  }
}
