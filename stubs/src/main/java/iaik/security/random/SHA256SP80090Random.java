// Stand-in for an outside library class (iaik.security.random.SHA256SP80090Random): the SP 800-90A
// Hash_DRBG with SHA-256 (see SP80090Random).
package iaik.security.random;

public class SHA256SP80090Random extends SP80090Random {

  public SHA256SP80090Random() {
    super("SHA256");
  }
}
