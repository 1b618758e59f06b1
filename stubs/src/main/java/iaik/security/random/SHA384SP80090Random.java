// Stand-in for an outside library class (iaik.security.random.SHA384SP80090Random): the SP 800-90A
// Hash_DRBG with SHA-384 (see SP80090Random).
package iaik.security.random;

public class SHA384SP80090Random extends SP80090Random {

  public SHA384SP80090Random() {
    super("SHA384");
  }
}
