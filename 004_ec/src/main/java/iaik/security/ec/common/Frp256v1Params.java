/*
 * Hands out the fixed domain parameters of the FRP256v1 prime-field Weierstrass curve, building a
 * new CurveDescriptor on each call and keeping no other state.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * Domain parameters of FRP256v1 (ANSSI, JORF 2011-10-16).
 */
final class Frp256v1Params {

  /**
   * This single name is shared by every descriptor this class creates.
   */
  private static final String[] names = { "FRP256v1" };

  static CurveDescriptor createParameters() {
    // A 256-bit size and six 64-digit hex values are passed, with the integer 1 and null in the
    // slot where some SEC 2 curves pass a 40-digit hex string.
    return new CurveDescriptor(names, "1.2.250.1.223.101.256.1", 256,
        "F1FD178C0B3AD58F10126DE8CE42435B3961ADBCABC8CA6DE8FCF353D86E9C03",
        "F1FD178C0B3AD58F10126DE8CE42435B3961ADBCABC8CA6DE8FCF353D86E9C00",
        "EE353FCA5428A9300D4ABA754A44C00FDFEC0C9AE4B1A1803075ED967B7BB73F",
        "B6B3D4C356C139EB31183D4749D423958C27D2DCAF98B70164C97A2DD98F5CFF",
        "6142E0F7C8B204911F9271F0F3ECEF8C2701C307E8E4C9E183115A1554062CFB",
        "F1FD178C0B3AD58F10126DE8CE42435B53DC67E140D2BF941FFDD459C6D655E1",
        1, null, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, false, null, null, null, null);
  }
}
