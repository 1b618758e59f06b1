// Stand-in for an outside library class (iaik.pki.KeyUsageParam): key usage bits a certificate must
// carry; STRICT: every given bit must be set, otherwise one of them is enough.
package iaik.pki;

public class KeyUsageParam {

  public static final int STRICT = 1;

  private final boolean[] keyUsage;
  private final int mode;

  public KeyUsageParam(boolean[] keyUsage, int mode) {
    this.keyUsage = keyUsage.clone();
    this.mode = mode;
  }

  boolean matches(boolean[] certUsage) {
    if (certUsage == null) {
      return false;
    }
    boolean any = false, all = true;
    for (int i = 0; i < keyUsage.length; i++) {
      if (keyUsage[i]) {
        boolean set = i < certUsage.length && certUsage[i];
        any |= set;
        all &= set;
      }
    }
    return mode == STRICT ? all : any;
  }
}
