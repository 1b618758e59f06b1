/*
 * Builds the descriptor for the 191-bit binary-field Weierstrass curve c2tnb191v1, with each
 * domain constant given in uppercase hexadecimal.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class C2tnb191v1Params {
	/**
	 * Both strings name the same descriptor: the bare name and an X9.62-prefixed alias.
	 */
	private static String[] names = { "c2tnb191v1", "X9.62 c2tnb191v1" };

	private static String auxData = null;

	private static String seed = null;

	private static String altSeed = null;

	/**
	 * Returns a new descriptor on each call. The null seed, altSeed and auxData fields, together
	 * with the two literal nulls, leave every optional argument empty.
	 */
	static CurveDescriptor create() {
		return new CurveDescriptor(names, "1.2.840.10045.3.0.5", 191,
				"800000000000000000000000000000000000000000000201",
				"2866537B676752636A68F56554E12640276B649EF7526267",
				"2E45EF571F00786F67B0081B9495A3D95462F5DE0AA185EC",
				"36B3DAF8A23206F9C4F299D7B21A9C369137F2C84AE1AA0D",
				"765BE73433B3F95E332932E70EA245CA2418EA0EF98018FB",
				"40000000000000000000000004A20E90C39067C893BBB9A5", 2, seed,
				CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
				altSeed, auxData, null, null);
	}

}
