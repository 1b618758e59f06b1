/*
 * Builds the descriptor for the 384-bit prime-field Weierstrass curve named brainpoolP384r1. It
 * passes its dotted object identifier and each domain constant as an uppercase hexadecimal string.
 */
package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

final class BrainpoolP384r1Params {
	/**
	 * The only name handed to the descriptor for this curve.
	 */
	private static String[] names = { "brainpoolP384r1" };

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
		return new CurveDescriptor(names, "1.3.36.3.3.2.8.1.1.11", 384,
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53",
				"7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA5814A503AD4EB04A8C7DD22CE2826",
				"04A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB4390295DBC9943AB78696FA504C11",
				"1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03436D646AAEF87B2E247D4AF1E",
				"8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646217791811142820341263C5315",
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565",
				1, seed, CurveTypes.WEIERSTRASS, FieldTypes.PRIME_FIELD,
				false, null, null, altSeed, auxData);
	}

}
