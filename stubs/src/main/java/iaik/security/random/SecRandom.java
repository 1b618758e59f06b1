// Stand-in for an outside library class (iaik.security.random.SecRandom): gives the library's
// default random source, a shared SP 800-90A Hash_DRBG with SHA-256.
package iaik.security.random;

import java.security.SecureRandom;

public final class SecRandom {

  private static SecureRandom defaultRandom;

  private SecRandom() {
  }

  public static synchronized SecureRandom getDefault() {
    if (defaultRandom == null) {
      defaultRandom = new SHA256SP80090Random();
    }
    return defaultRandom;
  }
}
