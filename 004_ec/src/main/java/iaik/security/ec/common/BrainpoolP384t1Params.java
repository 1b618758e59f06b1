/*
 * Builds the descriptor for the 384-bit prime-field Weierstrass curve named brainpoolP384t1. It
 * passes its dotted object identifier and each domain constant as an uppercase hexadecimal string.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class BrainpoolP384t1Params {
	/**
	 * The only name handed to the descriptor for this curve.
	 */
	private static String[] names = { "brainpoolP384t1" };

	/**
	 * Stays null; it is passed through as the seed argument, the same as altSeed and auxData
	 * below.
	 */
	private static String seed = null;

	private static String altSeed = null;

	private static String auxData = null;

	/**
	 * Builds a new descriptor on every call from the constants below. No seed, alternate seed or
	 * auxiliary data is supplied, because all three fields are null.
	 */
	static CurveDescriptor create() {
		return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.12", 384,
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53",
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC50",
				"7F519EADA7BDA81BD826DBA647910F8C4B9346ED8CCDC64E4B1ABD11756DCE1D2074AA263B88805CED70355A33B471EE",
				"18DE98B02DB9A306F2AFCD7235F72A819B80AB12EBD653172476FECD462AABFFC4FF191B946A5F54D8D0AA2F418808CC",
				"25AB056962D30651A114AFD2755AD336747F93475B7A1FCA3B88F2B6A208CCFE469408584DC2B2912675BF5B9E582928",
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565",
				1, seed, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD,
				false, null, null, altSeed, auxData);
	}

}
