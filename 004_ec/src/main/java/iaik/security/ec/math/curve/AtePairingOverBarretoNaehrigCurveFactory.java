package iaik.security.ec.math.curve;

import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;

/**
 * Pairing Creator for B-N elliptic curves and ate pairings only.
 */
public final class AtePairingOverBarretoNaehrigCurveFactory
{
	/**
	 * The coordinate type used when none is requested, chosen from the ECCelerate optimization
	 * level.
	 */
	private static PrimeCurveCoordinateTypes defaultCoordinateType;


	/**
	 * Coordinate type handed to the pairing instead of the chosen one.
	 * 
	 * In case it is {@code null}, the chosen type will be used.
	 * 
	 */
	private final static PrimeCurveCoordinateTypes overrideCoordinateType;
	// to override:
	static
	{
		// Non-null, so every pairing is built with PROJECTIVE whatever type the caller asks for;
		// the curves still use ctype.
		overrideCoordinateType = PrimeCurveCoordinateTypes.PROJECTIVE;
	}
	
	static
	{
		// Evaluated once when the class loads; a later change of the optimization level has no
		// effect here.
		switch (ECCelerate.getOptimizationLevel())
		{		
		// in case of optimize for memory:
		case LIMITED_MEMORY:
		case MEMORY:
			defaultCoordinateType = PrimeCurveCoordinateTypes.JACOBIAN;
			break;

			
		// normal case:
		default:
			defaultCoordinateType = PrimeCurveCoordinateTypes.EXTENDED_JACOBIAN;
			break;
		}
	}

	/**
	 * Helper method to create a Pairing from Curve parameters.
	 * 
	 * @param coordinateType
	 *            The requested Elliptic Curve representation.
	 * @param pairingType
	 *            the requested pairing type
	 * @param curveParameters
	 *            the Elliptic Curve parameters for both elliptic curves.
	 * @return a Pairing that matches the parameters.
	 * 
	 * @throws NullPointerException
	 *             if pairingType or curveParameters was NULL.
	 */
	private static Pairing createPairing(PrimeCurveCoordinateTypes coordinateType, PairingTypes pairingType, CurveParameters curveParameters)
	{
		// coordinateType may be null and then falls back to the default type.
		if (curveParameters == null || pairingType == null)
			throw new NullPointerException("One of pairingType, parameters is null!");

		// folded if is the shortened form. This is like a switch expression for enumerations:
		PrimeCurveCoordinateTypes ctype = coordinateType != null ? 
				coordinateType == PrimeCurveCoordinateTypes.AFFINE || coordinateType == PrimeCurveCoordinateTypes.PROJECTIVE ? 
						PrimeCurveCoordinateTypes.PROJECTIVE : // case PROJECTIVE: case AFFINE:
						coordinateType == PrimeCurveCoordinateTypes.EXTENDED_JACOBIAN ?
						PrimeCurveCoordinateTypes.EXTENDED_JACOBIAN : // case EXTENDED_JACOBIAN:
						defaultCoordinateType // default:
					: defaultCoordinateType;

		// override (only for the pairing, the curves keep ctype):
		PrimeCurveCoordinateTypes pairingCoordinateType = overrideCoordinateType == null ? ctype : overrideCoordinateType;

		// create two curves, one for G_1 and one for G_2:
		AbstractCurve curve1 = G1CurveFactory.createCurve(ctype, curveParameters);
		// Both curves come from the same parameters and coordinate type, so the pairing's groups
		// stay consistent.
		AbstractCurve curve2 = G2CurveFactory.createCurve(ctype, curveParameters);

		// Any pairing type other than TYPE_2 gives a Type3Pairing.
		Pairing pairing = pairingType == PairingTypes.TYPE_2 ? new Type2Pairing(curve1, curve2, curveParameters, pairingCoordinateType)
				: new Type3Pairing(curve1, curve2, curveParameters, pairingCoordinateType);

		return pairing;
	}

	/**
	 * Retrieves a Pairing for the given value X.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param x
	 *            The defining value X which will instantiate the field and the curve.
	 * @param curveType
	 *            the coordinate type the curve be computed in for the different curves, that are
	 *            the targets for this pairing
	 * @return a Pairing for the given value.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 * @throws NullPointerException
	 *             if pairingTypes or x was NULL.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, BigInteger x, PrimeCurveCoordinateTypes curveType)
	{
		// A null b lets the curve lookup choose the coefficient.
		return getPairing(pairingTypes, x, null, curveType);
	}

	/**
	 * Retrieves a Pairing for the given value X and curve coefficient b.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param x
	 *            The defining value X which will instantiate the field and the curve.
	 * @param b
	 *            nullable: the curve coefficient.
	 * @param curveType
	 *            the coordinate type the curve be computed in for the different curves, that are
	 *            the targets for this pairing
	 * @return a Pairing for the given parameters.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 * @throws NullPointerException
	 *             if one of the given parameters x or pairingTypes was NULL.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, BigInteger x, BigInteger b, PrimeCurveCoordinateTypes curveType)
	{
		if (x == null || pairingTypes == null)
			throw new NullPointerException("One of pairingTypes, x is null!");

		CurveParameters curveParameters;
		// A null result from the lookup means no curve exists for these inputs and is reported as
		// an invalid argument.
		if ((curveParameters = CurveFactory.getCurveXY(x, b)) == null)
			throw new IllegalArgumentException("Unable to find curve for given parameters.");

		return createPairing(curveType, pairingTypes, curveParameters);
	}

	/**
	 * Retrieves a Pairing for the given value X, the parameters C and D and a
	 * BarretoNaehrigCurveCDType.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param x
	 *            The defining value X which will instantiate the field and the curve.
	 * @param c
	 *            the defining polynomial parameter C for the Barreto-Naehrig Curve.
	 * @param d
	 *            the defining polynomial parameter D for the Barreto-Naehrig Curve.
	 * @param bType
	 *            the type, one of the given options.
	 * @param curveType
	 *            the coordinate type the curve be computed in for the different curves, that are
	 *            the targets for this pairing
	 * @return a Pairing for the given parameters.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 * @throws NullPointerException
	 *             if one of the given parameters x or pairingTypes was NULL.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, BigInteger x, BigInteger c, BigInteger d, BarretoNaehrigCurveCDType bType, PrimeCurveCoordinateTypes curveType)
	{
		if (x == null || pairingTypes == null)
			throw new NullPointerException("One of pairingTypes, x is null!");

		CurveParameters curveParameters;
		if ((curveParameters = CurveFactory.getBarretoNaehrigCurve(x, c, d, bType)) == null)
			throw new IllegalArgumentException("Unable to find curve for given parameters.");

		return createPairing(curveType, pairingTypes, curveParameters);
	}

	/**
	 * Retrieves a Pairing for the given value X using the default coordinate type.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param x
	 *            The defining value X which will instantiate the field and the curve.
	 * @return a Pairing for the given value.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, BigInteger x)
	{
		// The nulls are checked here as well, but the delegate checks them again.
		if (x == null || pairingTypes == null)
			throw new NullPointerException("One of pairingTypes, x is null!");
		else
			return getPairing(pairingTypes, x, defaultCoordinateType);
	}

	/**
	 * Retrieves a Pairing for the given {@link CurveParameters curve parameter set} name.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param name
	 *            the name of the curve parameter set.
	 * @param curveType
	 *            the coordinate type the curve be computed in for the different curves, that are
	 *            the targets for this pairing
	 * @return a Pairing for the given parameter set.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 * @throws NullPointerException
	 *             if name or pairingTypes was NULL.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, String name, PrimeCurveCoordinateTypes curveType)
	{
		// Only name and pairingTypes are checked; a null curveType gives the default type.
		if (name == null || pairingTypes == null)
			throw new NullPointerException("One of curveType, pairingTypes, name is null!");

		CurveParameters curveParameters;
		if ((curveParameters = ParameterSetRegistry.getByName(name)) == null)
			throw new IllegalArgumentException("Unable to find curve for given parameters.");

		return createPairing(curveType, pairingTypes, curveParameters);
	}

	/**
	 * Retrieves a Pairing for the given {@link CurveParameters curve parameter set} name using
	 * the default coordinate type.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * 
	 * @param name
	 *            the name of the curve parameter set.
	 * @return a Pairing for the given parameter set.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 * @throws NullPointerException
	 *             if one of the given parameters was NULL.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, String name)
	{
		if (name == null || pairingTypes == null)
			throw new NullPointerException("One of pairingTypes, name is null!");
		else
			return getPairing(pairingTypes, name, defaultCoordinateType);
	}

	/**
	 * Retrieves a Pairing for the given field size.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param bitLength
	 *            the size of the field for which the pairing will be initialized.
	 * @param curveType
	 *            the coordinate type the curve be computed in for the different curves, that are
	 *            the targets for this pairing
	 * @return a Pairing for the given field size.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, int bitLength, PrimeCurveCoordinateTypes curveType)
	{
		if (pairingTypes == null)
			throw new NullPointerException("pairingTypes is null!");
		// Zero and negative sizes are rejected before the lookup.
		if (bitLength <= 0)
			throw new IllegalArgumentException("bitLength not positive!");
		
		CurveParameters curveParameters;
		if ((curveParameters = BitLengthCurveLookup.getCurve(bitLength)) == null)
			throw new IllegalArgumentException("Unable to find curve for given parameters.");

		return createPairing(curveType, pairingTypes, curveParameters);
	}

	/**
	 * Retrieves a Pairing for the given field size using the default coordinate type.
	 * 
	 * @param pairingTypes
	 *            the type of the pairing, i.e. what two elements will be targeted.
	 * @param bitLength
	 *            the size of the field for which the pairing will be initialized.
	 * @return a Pairing for the given field size.
	 * 
	 * @throws IllegalArgumentException
	 *             if one of the parameters did not lead to a solution.
	 */
	public static Pairing getPairing(PairingTypes pairingTypes, int bitLength)
	{
		if (pairingTypes == null)
			throw new NullPointerException("pairingTypes is null!");
		if (bitLength <= 0)
			throw new IllegalArgumentException("bitLength not positive!");
		else
			return getPairing(pairingTypes, bitLength, defaultCoordinateType);

	}

	/* ********************* Non-Public Constructor - Not to be instantiated. **********************/
	/**
	 * Private Constructor. Not to be instantiated.
	 */
	private AtePairingOverBarretoNaehrigCurveFactory()
	{
	}
}
