package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.FrobeniusSexticExtensionOverQuadraticConstants;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.math.BigInteger;

/**
 * Chooses the X and Y formulas by twist type. Subclasses decide how the coordinate object is read
 * and written.
 */
abstract class AbstractFrobeniusMap implements Endomorphism {

  /** 3 as a big integer */
  private final static BigInteger BIG_3 = BigInteger.valueOf(3);

  /** The strategy handling the individual Frobenius iterations */
  private final FrobeniusStrategy strategy;


  /**
   * Helper class for the specific X and Y mappings for one iteration of the Frobenius endomorphism.
   */
  interface FrobeniusStrategy {

    /**
     * Apply "frobenius" to the X coordinate {@code exp} times using {@code constants}.
     *
     * @param oldX the original coordinate
     * @param exp the number of Frobenius applications
     *
     * @return the modified field element
     */
    ExtensionFieldElement mapX(ExtensionFieldElement oldX, int exp);


    /**
     * Apply "frobenius" to the Y coordinate {@code exp} times using {@code constants}.
     *
     * @param oldY the original coordinate
     * @param exp the number of Frobenius applications
     *
     * @return the modified field element
     */
    ExtensionFieldElement mapY(ExtensionFieldElement oldY, int exp);

  }


  /**
   * Formulas for TYPE_D twists. Only counts 1 and 2 change a coordinate.
   */
  static final class TypeDFrobenius implements FrobeniusStrategy {

    private final FrobeniusSexticExtensionOverQuadraticConstants constants;


    TypeDFrobenius(FrobeniusSexticExtensionOverQuadraticConstants constants) {
      this.constants = constants;
    }


    @Override
    public final ExtensionFieldElement mapX(ExtensionFieldElement oldX, int exp) {
      ExtensionFieldElement newX;
      switch (exp) {
        // One application conjugates first and then scales by a precomputed constant.
        case 1:
          newX = oldX.conjugate();
          newX = this.constants.multiplyWithConstant(newX, 1, 2);
          break;
        // Two applications use no conjugation, only the constant.
        case 2:
          newX = this.constants.multiplyWithConstant(oldX, 2, 2);
          break;
        default:
          // other counts leave the coordinate unchanged
          newX = oldX;
          break;
      }
      return newX;
    }


    @Override
    public final ExtensionFieldElement mapY(ExtensionFieldElement oldY, int exp) {
      ExtensionFieldElement newY;
      switch (exp) {
        case 1:
          newY = oldY.conjugate();
          newY = this.constants.multiplyWithConstant(newY, 1, 3);
          break;
        case 2:
          // For two applications Y only changes sign.
          newY = oldY.negate();
          break;
        default:
          // other counts leave the coordinate unchanged
          newY = oldY;
          break;
      }
      return newY;
    }
  }


  /**
   * Formulas for TYPE_M twists. Unlike TYPE_D, Y also has a formula for three applications.
   */
  static final class TypeMFrobenius implements FrobeniusStrategy {

    private final FrobeniusSexticExtensionOverQuadraticConstants constants;


    TypeMFrobenius(FrobeniusSexticExtensionOverQuadraticConstants constants) {
      this.constants = constants;
    }

    @Override
    public final ExtensionFieldElement mapX(ExtensionFieldElement oldX, int exp) {
      ExtensionFieldElement newX;
      switch (exp) {
        case 1:
          newX = oldX.conjugate();
          newX = this.constants.multiplyWithConstant(newX, 1, 4);
          newX = newX.multiplyByAdjointRoot();
          break;
        case 2:
          newX = this.constants.multiplyWithConstant(oldX, 2, 4);
          break;
        default:
          // other counts leave the coordinate unchanged
          newX = oldX;
          break;
      }

      return newX;
    }


    @Override
    public final ExtensionFieldElement mapY(ExtensionFieldElement oldY, int exp) {
      ExtensionFieldElement newY;
      switch (exp) {
        case 1:
          newY = oldY.conjugate();
          newY = newY.multiplyByAdjointRoot();
          newY = this.constants.multiplyWithConstant(newY, 1, 3);
          break;
        case 2:
          newY = oldY.negate();
          break;
        // Uses the same conjugation and factors as one application, then negates.
        case 3:
          newY = oldY.conjugate();
          newY = this.constants.multiplyWithConstant(newY, 1, 3);
          newY = newY.multiplyByAdjointRoot();
          newY = newY.negate();
          break;
        default:
          // other counts leave the coordinate unchanged
          newY = oldY;
          break;
      }
      return newY;
    }
  }


  /**
   * Create a new Frobenius map helper from the given constants.
   *
   * @param params the curve parameters
   */
  AbstractFrobeniusMap(CurveParameters params) {
    // The curve's sextic field must be a SexticOverQuadraticTowerExtensionField, or this cast
    // throws ClassCastException.
    SexticOverQuadraticTowerExtensionField sexticField = (SexticOverQuadraticTowerExtensionField) params.getSexticField();
    FrobeniusSexticExtensionOverQuadraticConstants constants = sexticField.getFrobeniusConstants();
    // A twist type other than TYPE_D or TYPE_M leaves this null, and later mapX or mapY calls then
    // throw NullPointerException.
    FrobeniusStrategy strategy = null;

    switch(params.getTwistType()) {
      case TYPE_D:
        strategy = new TypeDFrobenius(constants);
        break;
      case TYPE_M:
        strategy = new TypeMFrobenius(constants);
        break;
    }

    this.strategy = strategy;
  }


  /**
   * Handle the calls to the strategy mapX operation.
   *
   * @param oldX the original coordinate
   * @param exp the number of Frobenius applications
   *
   * @return the modified field element
   */
  final ExtensionFieldElement mapX(ExtensionFieldElement oldX, int exp) {
    return this.strategy.mapX(oldX, exp);
  }


  /**
   * Handle the calls to the strategy mapY operation.
   *
   * @param oldY the original coordinate
   * @param exp the number of Frobenius applications
   *
   * @return the modified field element
   */
  final ExtensionFieldElement mapY(ExtensionFieldElement oldY, int exp) {
    return this.strategy.mapY(oldY, exp);
  }


  /**
   * Apply the Frobenius endomorphism {@code exp} times to {@code point}.
   * The coordinates of the point are modified in place.
   * The point is returned unchanged if {@code exp} is 0 or the point is the neutral point.
   */
  @Override
  public final ECPoint apply(ECPoint point, int exp) {
    // Zero applications and the neutral point both return the same object untouched.
    if (exp == 0 || point.isNeutralPoint()) {
      return point;
    } else {
      // Counts below 3, including negative ones, take the direct branch.
      if (exp >= 3) {
        // exp = remainder + digits + 2 * digits
        int remainder = exp % 3;
        int digits = exp / 3;

        // Example exp = 7: remainder 1 and digits 2 give 1 step here, then 2 steps, then 4 steps.
        // The 4 splits again into 1 + 1 + 2.
        ECPoint temp = mapPointOnce(point, remainder);
        temp = apply(temp, digits);

        // digits << 1 is 2 * digits. A value of 3 or more recurses again, so mapPointOnce only
        // ever sees counts below 3 from here.
        temp = apply(temp, (digits << 1));
        return temp;

      } else {
        // less than 3 applications of the endomorphism, map directly
        return mapPointOnce(point, exp);
      }
    }

  }


  /**
   * Apply the Frobenius endomorphism on the coordinates of {@code point} {@code exp} times and return the modified point.
   *
   * @param point the point to be mapped
   * @param exp the number of iterations to be performed
   *
   * @return the point resulting from <var>exp</var> likewise Frobenius applications
   */
  abstract ECPoint mapPointOnce(ECPoint point, int exp);

}
