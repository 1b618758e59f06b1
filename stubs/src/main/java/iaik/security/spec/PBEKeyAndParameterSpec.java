// Stand-in for an outside library class (iaik.security.spec.PBEKeyAndParameterSpec): password,
// salt, iteration count and derived key length for PBKDF2 (used by the IAIK provider's "PBKDF2"
// KeyGenerator).
package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;

public class PBEKeyAndParameterSpec implements AlgorithmParameterSpec {

  private final byte[] password;
  private final byte[] salt;
  private final int iterationCount;
  private final int derivedKeyLength;

  /** @param derivedKeyLength the length of the derived key in bytes */
  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount,
      int derivedKeyLength) {
    this.password = password.clone();
    this.salt = salt.clone();
    this.iterationCount = iterationCount;
    this.derivedKeyLength = derivedKeyLength;
  }

  public byte[] getPassword() {
    return password.clone();
  }

  public byte[] getSalt() {
    return salt.clone();
  }

  public int getIterationCount() {
    return iterationCount;
  }

  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
