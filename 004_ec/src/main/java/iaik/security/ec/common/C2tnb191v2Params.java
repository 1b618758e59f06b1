/*
 * Builds the descriptor for the 191-bit binary-field Weierstrass curve c2tnb191v2, with each
 * domain constant given in uppercase hexadecimal.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class C2tnb191v2Params {
	/**
	 * Both strings name the same descriptor: the bare name and an X9.62-prefixed alias.
	 */
	private static String[] names = { "c2tnb191v2", "X9.62 c2tnb191v2" };

	private static String auxData = null;

	private static String seed = null;

	private static String altSeed = null;

	/**
	 * Returns a new descriptor on each call. The null seed, altSeed and auxData fields, together
	 * with the two literal nulls, leave every optional argument empty.
	 */
	static CurveDescriptor create() {
		return new CurveDescriptor(names, "1.2.840.10045.3.0.6", 191,
				"800000000000000000000000000000000000000000000201",
				"401028774D7777C7B7666D1366EA432071274F89FF01E718",
				"0620048D28BCBD03B6249C99182B7C8CD19700C362C46A01",
				"3809B2B7CC1B28CC5A87926AAD83FD28789E81E2C9E3BF10",
				"17434386626D14F3DBF01760D9213A3E1CF37AEC437D668A",
				"20000000000000000000000050508CB89F652824E06B8173", 4, seed,
				CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
				altSeed, auxData, null, null);
	}

}
