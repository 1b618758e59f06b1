/*
 * Builds the descriptor for the 239-bit binary-field Weierstrass curve c2tnb239v1, with each
 * domain constant given in uppercase hexadecimal.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class C2tnb239v1Params {
	/**
	 * Both strings name the same descriptor: the bare name and an X9.62-prefixed alias.
	 */
	private static String[] names = { "c2tnb239v1", "X9.62 c2tnb239v1" };

	private static String auxData = null;

	private static String seed = null;

	private static String altSeed = null;

	/**
	 * Returns a new descriptor on each call. The null seed, altSeed and auxData fields, together
	 * with the two literal nulls, leave every optional argument empty.
	 */
	static CurveDescriptor create() {
		return new CurveDescriptor(names, "1.2.840.10045.3.0.11", 239,
				"800000000000000000000000000000000000000000000000001000000001",
				"32010857077C5431123A46B808906756F543423E8D27877578125778AC76",
				"790408F2EEDAF392B012EDEFB3392F30F4327C0CA3F31FC383C422AA8C16",
				"57927098FA932E7C0A96D3FD5B706EF7E5F5C156E16B7E7C86038552E91D",
				"61D8EE5077C33FECF6F1A16B268DE469C3C7744EA9A971649FC7A9616305",
				"2000000000000000000000000000000F4D42FFE1492A4993F1CAD666E447",
				4, seed, CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
				altSeed, auxData, null, null);
	}

}
