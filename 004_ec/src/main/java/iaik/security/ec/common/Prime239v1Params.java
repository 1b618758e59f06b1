/*
 * Supplies the domain parameters of the prime239v1 curve as a CurveDescriptor, built on each call
 * to getParams from the name aliases, a dotted object identifier, hexadecimal parameter strings
 * and the Weierstrass and prime-field type tags.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * The parameters of the prime239v1 curve. 
 */
final class Prime239v1Params {

	/**
	 * Supported names for this curve.
	 */
	private static String[] names = {"prime239v1", "X9.62 prime239v1"};
	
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
		// The two null arguments after false are passed as literals, apart from the null fields
		// above.
		return new CurveDescriptor(
				names, "1.2.840.10045.3.1.4", 239, 
				"7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFF", 
				"7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC",
				"6B016C3BDCF18941D0D654921475CA71A9DB2FB27D1D37796185C2942C0A", 
				"0FFA963CDCA8816CCC33B8642BEDF905C3D358573D3F27FBBD3B3CB9AAAF",
				"7DEBE8E4E90A5DAE6E4054CA530BA04654B36818CE226B39FCCB7B02F1AE",
				"7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF9E5E9A9F5D9071FBD1522688909D0B", 
				1,
				
				seed,
				CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, 
				false, null, null, extraSeed, extraParams);
	}
}
