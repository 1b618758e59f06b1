/*
 * Builds the descriptor for the 191-bit binary-field Weierstrass curve c2tnb191v3, with each
 * domain constant given in uppercase hexadecimal.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class C2tnb191v3Params {
	/**
	 * Both strings name the same descriptor: the bare name and an X9.62-prefixed alias.
	 */
	private static String[] names = { "c2tnb191v3", "X9.62 c2tnb191v3" };

	private static String auxData = null;

	private static String seed = null;

	private static String altSeed = null;

	/**
	 * Returns a new descriptor on each call. The null seed, altSeed and auxData fields, together
	 * with the two literal nulls, leave every optional argument empty, and the first hex string
	 * precedes the labelled constants.
	 */
	static CurveDescriptor create() {
		return new CurveDescriptor(names, "1.2.840.10045.3.0.7", 191,
				"800000000000000000000000000000000000000000000201",
				// a
				"6C01074756099122221056911C77D77E77A777E7E7E77FCB",
				// b
				"71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8",
				// Gx
				"375D4CE24FDE434489DE8746E71786015009E66E38A926DD",
				// Gy
				"545A39176196575D985999366E6AD34CE0A77CD7127B06BE",
				// order
				"155555555555555555555555610C0B196812BFB6288A3EA3", 6, seed,
				CurveTypes.WEIERSTRASS, FieldTypes.BINARY_FIELD, false,
				altSeed, auxData, null, null);
	}

}
