/*
 * Supplies the domain parameters of the prime192v3 curve as a CurveDescriptor, built on each call
 * to getParams from the name aliases, a dotted object identifier, hexadecimal parameter strings
 * and the Weierstrass and prime-field type tags.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * The parameters of the prime192v3 curve. 
 */
final class Prime192v3Params {

	/**
	 * Supported names for this curve.
	 */
	private static String[] names = {"prime192v3", "X9.62 prime192v3"};
	
	/**
	 * All three stay null, so the descriptor gets no seed and no extra seed or parameters.
	 */
	private static String 
		seed = null, 
		extraSeed = null, 
		extraParams = null;
	
	/**
	 * Returns a new descriptor on each call; nothing is cached between calls.
	 */
	static CurveDescriptor getParams() {
		return new CurveDescriptor(
				names, "1.2.840.10045.3.1.3", 192, 
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF", 
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC",
				"22123DC2395A05CAA7423DAECCC94760A7D462256BD56916", 
				"7D29778100C65A1DA1783716588DCE2B8B4AEE8E228F1896",
				"38A90F22637337334B49DCB66A6DC8F9978ACA7648A943B0",
				"FFFFFFFFFFFFFFFFFFFFFFFF7A62D031C83F4294F640EC13",
				1,
				
				seed,
				CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, 
				false, null, null, extraSeed, extraParams);
	}
}
