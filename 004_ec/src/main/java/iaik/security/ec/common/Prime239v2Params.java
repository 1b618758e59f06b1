/*
 * Supplies the domain parameters of the prime239v2 curve as a CurveDescriptor, built on each call
 * to getParams from the name aliases, a dotted object identifier, hexadecimal parameter strings
 * and the Weierstrass and prime-field type tags.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * The parameters of the prime239v2 curve. 
 */
final class Prime239v2Params {

	/**
	 * Supported names for this curve.
	 */
	private static String[] names = {"prime239v2", "X9.62 prime239v2"};
	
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
		// The first two hexadecimal strings here match those of prime239v1; only the later ones
		// differ.
		return new CurveDescriptor(
				names, "1.2.840.10045.3.1.5", 239, 
				"7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFF", 
				"7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC",
				"617FAB6832576CBBFED50D99F0249C3FEE58B94BA0038C7AE84C8C832F2C", 
				"38AF09D98727705120C921BB5E9E26296A3CDCF2F35757A0EAFD87B830E7",
				"5B0125E4DBEA0EC7206DA0FC01D9B081329FB555DE6EF460237DFF8BE4BA",
				"7FFFFFFFFFFFFFFFFFFFFFFF800000CFA7E8594377D414C03821BC582063", 
				1,
				
				seed,
				CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD, 
				false, null, null, extraSeed, extraParams);
	}
}
