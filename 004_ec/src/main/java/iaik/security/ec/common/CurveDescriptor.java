package iaik.security.ec.common;

import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.field.FieldTypes;

/**
 * The domain parameters of a standardized curve as hex strings, as given by the standards.
 */
final class CurveDescriptor {

  /**
   * The field is final but the array is stored as given, so its contents can still change through
   * the caller's reference.
   */
  final String[] names;
  final String oid;
  final int bitLength;
  /** The prime p or the reduction polynomial f(x). */
  final String fieldModulus;
  final String curveA;
  final String curveB;
  final String generatorX;
  final String generatorY;
  final String order;
  final int cofactor;
  /**
   * May be null, as the Brainpool descriptors pass it.
   */
  final String seed;
  final CurveTypes curveType;
  final FieldTypes fieldType;
  /** Whether the parameters are cached as the default ones for their bit length. */
  final boolean cacheByBitLength;
  /** Extra parameters of binary (Koblitz) curves, or null. */
  final String binaryAuxOne;
  final String binaryAuxTwo;
  /** Extra parameters of prime curves (endomorphism), or null. */
  final String primeAuxOne;
  final String primeAuxTwo;

  /**
   * Every value is stored unchanged: no hex string is parsed and no argument is checked here,
   * including null and length.
   */
  CurveDescriptor(final String[] names, final String oid, final int bitLength, final String fieldModulus,
      final String curveA, final String curveB, final String generatorX, final String generatorY,
      final String order, final int cofactor, final String seed, final CurveTypes curveType,
      final FieldTypes fieldType, final boolean cacheByBitLength, final String binaryAuxOne,
      final String binaryAuxTwo, final String primeAuxOne, final String primeAuxTwo) {
    this.names = names;
    this.oid = oid;
    this.bitLength = bitLength;
    this.fieldModulus = fieldModulus;
    this.curveA = curveA;
    this.curveB = curveB;
    this.generatorX = generatorX;
    this.generatorY = generatorY;
    this.order = order;
    this.cofactor = cofactor;
    this.seed = seed;
    this.curveType = curveType;
    this.fieldType = fieldType;
    this.cacheByBitLength = cacheByBitLength;
    this.binaryAuxOne = binaryAuxOne;
    this.binaryAuxTwo = binaryAuxTwo;
    this.primeAuxOne = primeAuxOne;
    this.primeAuxTwo = primeAuxTwo;
  }
}
