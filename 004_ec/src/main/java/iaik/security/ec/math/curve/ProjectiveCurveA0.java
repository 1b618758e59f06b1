package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * Short Weierstrass curve with coefficient a = 0 in projective coordinates, i.e. x=X/Z and y=Y/Z, satisfying
 * Y^2*Z = X^3 + b*Z^3.
 */

final class ProjectiveCurveA0 extends ProjectiveCurve {

  /**
   * Constructor for short Weierstrass curves with a = 0.
   * 
   * @param field the underlying field
   * @param coeffB the coefficient b
   * @param cofactor the cofactor h
   * @param coordinate the coordinate representing an elliptic curve point over the curve
   */
  ProjectiveCurveA0(AbstractPrimeField field, PrimeFieldElement coeffB, BigInteger cofactor,
      CoordinateState coordinate) {
    // The five-argument constructor sets no endomorphism, so fromEcPoint always throws on curves
    // built this way.
    super(field, field.getZero(), coeffB, cofactor, coordinate);
  }// constructor()

  /**
   * Constructor for short Weierstrass curves with a = 0 based on extension fields.
   * 
   * @param field the underlying field
   * @param coeffB the coefficient b
   * @param h the cofactor h
   * @param coordinate the coordinate representing an elliptic curve point over the curve
   * @param frobeniusMap the Frobenius map
   */
  ProjectiveCurveA0(ExtensionField field, ExtensionFieldElement coeffB, BigInteger h, CoordinateState coordinate,
      AbstractFrobeniusMap frobeniusMap) {
    // No endomorphism constant is set here either, so fromEcPoint always throws.
    super(field, field.getZero(), coeffB, h, coordinate, frobeniusMap);
  }// constructor()

  /****************************************************************************/
  // Arithmetic operations and basic primitives for curves with a = 0

  /**
   * {@inheritDoc}
   * <p>
   * Point doubling on short Weierstrass curves with a = 0.
   * </p>
   */
  @Override
  public final ECPoint doublePoint(ECPoint p) {
    // The result 2p replaces p's coordinate in place, and p itself is returned, so every alias of
    // p sees the doubled point.
    CoordinateState thisCoord = (CoordinateState) p.coordinate;

    PrimeCharacteristicFieldElement z = ((PrimeCharacteristicFieldElement) thisCoord.z);
    //check if point is neutral
    if (z.isZero()) {
      return p;
    }
    // This is ProjectiveCurve's doubling with a = 0. The slope term is just 3*X^2 and needs no
    // Z^2, which saves a squaring and a coefficient multiplication. X, Y and Z are overwritten in
    // place below, each after its last read.
    PrimeCharacteristicFieldElement x = ((PrimeCharacteristicFieldElement) thisCoord.x);
    PrimeCharacteristicFieldElement y = ((PrimeCharacteristicFieldElement) thisCoord.y);

    // A = X^2
    PrimeCharacteristicFieldElement A = x.squareOutOfPlace();
    // B = 3 * A
    PrimeCharacteristicFieldElement B = A.multiplyBy3OutOfPlace();
    // C = 2 * Z * Y
    PrimeCharacteristicFieldElement C = z.multiply(y);
    // C = 2*Y*Z now occupies Z's element, which is not read again. Y = 0 gives C = 0 and R = 0, a
    // neutral result.
    C.multiplyBy2();
    // R = C^3
    PrimeCharacteristicFieldElement R = C.multiplyOutOfPlace(C.squareOutOfPlace());
    // S = Y * C
    PrimeCharacteristicFieldElement S = y.multiply(C);
    PrimeCharacteristicFieldElement SSqr = S.squareOutOfPlace();
    // Q = (X + S)^2
    PrimeCharacteristicFieldElement Q = x.add(S);
    // X was overwritten by X + S, which is why A = X^2 was taken first. The finished Q equals
    // 2*X*S.
    Q.square();
    // Q = (X + S)^2 - A
    Q.subtract(A);
    // Q = (X + S)^2 - A - S^2
    Q.subtract(SSqr);

    // T = B^2 - 2 * Q
    PrimeCharacteristicFieldElement T = B.squareOutOfPlace();
    // Q is doubled out of place so that it stays intact for y3 = B*(Q - T) below.
    T.subtract(Q.multiplyBy2OutOfPlace());
    // x3 = T * C
    PrimeCharacteristicFieldElement x3 = T.multiplyOutOfPlace(C);
    // y3 = B * (Q - T) - 2 * S^2
    PrimeCharacteristicFieldElement y3 = Q.subtract(T);
    y3.multiply(B);
    y3.subtract(SSqr.multiplyBy2());

    // Worked check with Z = 1: C = 2Y, so x3/z3 = T/C² = (9X⁴ - 8XY²)/(4Y²) = (3X²/(2Y))² - 2X,
    // the affine doubling formula.
    thisCoord.x = x3;
    thisCoord.y = y3;
    // set z
    thisCoord.z = R;
    return p;
  }// doublePoint()

  /**
   * {@inheritDoc}
   * <p>
   * Doubling of a scaled point on short Weierstrass curves with a = 0.
   * </p>
   */
  @Override
  public final ECPoint scaledDoublePoint(ECPoint p) {
    //check if point isn't neutral
    if (p.isNeutralPoint()) {
      return p;
    }

    CoordinateState thisCoord = (CoordinateState) p.coordinate;

    // p must be scaled (Z = 1), and Z is never read. C = 2*Y^2 and R = 8*Y^3 are doublePoint's S
    // and R with Z = 1.
    PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) thisCoord.x;
    PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement) thisCoord.y;

    // A = X^2
    PrimeCharacteristicFieldElement A = x.squareOutOfPlace();
    // B = 3 * A
    PrimeCharacteristicFieldElement B = A.multiplyBy3OutOfPlace();
    // C = 2 * Y^2
    PrimeCharacteristicFieldElement ySqr = y.squareOutOfPlace();
    PrimeCharacteristicFieldElement C = ySqr.multiplyBy2OutOfPlace();
    // R = 4 * Y * C = 8 * Y^3
    PrimeCharacteristicFieldElement R = y.multiplyByPowerOf2OutOfPlace(2);
    R.multiply(C);
    // C² is saved before Q is formed, because it serves both the Q correction and the final 2*C²
    // term.
    PrimeCharacteristicFieldElement CSqr = C.squareOutOfPlace();
    // Q = (X + C)^2
    PrimeCharacteristicFieldElement Q = x.add(C);
    // X was overwritten by X + C, so A had to be saved. The finished Q equals 2*X*C.
    Q.square();
    // Q = (X + C)^2 - A
    Q.subtract(A);
    // Q = (X + C)^2 - A - C^2
    Q.subtract(CSqr);

    // T = B^2 - 2 * Q
    PrimeCharacteristicFieldElement T = B.squareOutOfPlace();
    // Doubling out of place keeps Q for y3 = B*(Q - T).
    T.subtract(Q.multiplyBy2OutOfPlace());
    // x3 = 2 * Y * T
    PrimeCharacteristicFieldElement x3 = y.multiply(T);
    // Y is overwritten in place here, after R and ySqr have been derived from it.
    x3.multiplyBy2();
    // y3 = B * (Q - T) - 2 * C^2
    PrimeCharacteristicFieldElement y3 = Q.subtract(T);
    y3.multiply(B);
    y3.subtract(CSqr.multiplyBy2());

    // Worked check: x3/R = 2YT/(8Y³) = T/(4Y²), which is the same affine x that doublePoint
    // yields.
    thisCoord.x = x3;
    thisCoord.y = y3;
    // set z
    thisCoord.z = R;
    return p;
  }// scaledDoublePoint()

  /****************************************************************************/
  // Check points on curve

  /**
   * {@inheritDoc}
   */
  @Override
  final boolean isOnCurve(Coordinate coordinate) {
    CoordinateState coordinateState = (CoordinateState) coordinate;

    GenericFieldElement z = coordinateState.z;

    // check if point is a neutral one
    if (z.isZero()) {
      // Neutral points are accepted without checking X and Y.
      return true;
    }

    // X, Y and Z are only read here, because each product starts from an out-of-place square. The
    // equation is y² = x³ + b with x = X/Z and y = Y/Z, multiplied by Z³.
    GenericFieldElement x = coordinateState.x;
    GenericFieldElement y = coordinateState.y;

    // compute Y^2 * Z
    GenericFieldElement result = y.squareOutOfPlace().multiply(z);

    // compute Z^3
    PrimeCharacteristicFieldElement zCubed = (PrimeCharacteristicFieldElement) z.squareOutOfPlace().multiply(z);

    // compute X^3
    GenericFieldElement xCubed = x.squareOutOfPlace().multiply(x);

    // check if equation Y^2*Z = X^3 + b*Z^3 is fulfilled
    PrimeCharacteristicFieldElement rhs = elementOps.multiply(zCubed, coeffB);
    rhs.add(xCubed);
    return result.equals(rhs);
  }// isValidCoordinate()

}
