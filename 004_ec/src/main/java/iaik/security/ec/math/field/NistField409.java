package iaik.security.ec.math.field;

/**
 * The binary field F_2^409 with the NIST reduction polynomial.
 */
final class NistField409 extends BinaryField {

  private NistField409() {
    super(409);
  }

  static NistField409 getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistField409 INSTANCE = new NistField409();
  }

  @Override
  public final String toString() {
    return "NIST F_2^409";
  }
}
