package iaik.security.ec.math.curve;

import iaik.security.ec.errorhandling.IllegalArithmeticalOperationException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * Short Weierstrass curve in projective coordinates, i.e. x=X/Z and y=Y/Z, satisfying Y^2*Z = X^3 + a*X*Z^2 + b*Z^3.
 */

class ProjectiveCurve extends AbstractCurve {

  /**
   * The endomorphism constant for fast subgroup checking and fast scalar multiplications on the sub group.
   */
  private PrimeFieldElement endomorphismConstant;

  /**
   * The order of the endomorphism constant for fast subgroup checking and fast scalar multiplications on the sub group.
   */
  private BigInteger endomorphismOrder;

  /**
   * Constructor for real Short Weierstrass curves.
   * 
   * @param field the underlying field
   * @param coeffA the coefficient a
   * @param coeffB the coefficient b
   * @param cofactor the cofactor h
   * @param coordinate the coordinate is representing an elliptic curve point over a real Weierstrass curve
   * @param endomorphismConstant the endomorphism constant, or <code>null</code>
   * @param endomorphismOrder the order of the endomorphism constant, or <code>null</code>
   */
  private ProjectiveCurve(AbstractPrimeField field, PrimeFieldElement coeffA, PrimeFieldElement coeffB,
      BigInteger cofactor, CoordinateState coordinate, BigInteger endomorphismConstant, BigInteger endomorphismOrder) {
    // call super constructor
    super(field, coeffA, coeffB, cofactor, coordinate, DefaultEndomorphism.INSTANCE);

    // check for the required parameters
    if (endomorphismConstant != null && endomorphismOrder != null) {
      // set up efficient curve parameters for fast subgroup checks and fast scalar multiplications in the subgroup
      this.endomorphismConstant = field.newElement(endomorphismConstant);
      this.endomorphismOrder = endomorphismOrder;
    } else { // no efficient curve
      // If either value is null neither is kept. fromEcPoint then throws and getEndomorphismOrder
      // returns null.
      this.endomorphismConstant = null;
      this.endomorphismOrder = null;
    }

  }// constructor()

  /**
   * Constructor for real Short Weierstrass curves.
   * 
   * @param field the underlying field
   * @param coeffA the coefficient a
   * @param coeffB the coefficient b
   * @param cofactor the cofactor h
   * @param coordinate the coordinate is representing an elliptic curve point over a real Weierstrass curve
   */
  ProjectiveCurve(AbstractPrimeField field, PrimeFieldElement coeffA, PrimeFieldElement coeffB, BigInteger cofactor,
      CoordinateState coordinate) {
    // call to private constructor
    this(field, coeffA, coeffB, cofactor, coordinate, null, null);
  }// constructor()

  /**
   * Constructor for real Short Weierstrass curves.
   * 
   * @param field the underlying field
   * @param coeffA the coefficient a
   * @param coeffB the coefficient b
   * @param cofactor the cofactor h
   * @param coordinate the coordinate representing an elliptic curve point over a real Weierstrass curve
   * @param endomorphismConstant the endomorphism constant for fast subgroup checking and fast scalar multiplications
   *          on the sub group
   * @param endomorphismOrder the order of the endomorphism constant for fast subgroup checking and fast scalar
   *          multiplications on the sub group
   */
  ProjectiveCurve(AbstractPrimeField field, BigInteger coeffA, BigInteger coeffB, BigInteger cofactor,
      CoordinateState coordinate, BigInteger endomorphismConstant, BigInteger endomorphismOrder) {
    // call to private constructor
    this(field, field.newElement(coeffA), field.newElement(coeffB), cofactor, coordinate, endomorphismConstant,
        endomorphismOrder);
  }// constructor()

  /**
   * Constructor for real short Weierstrass curves based on extension fields.
   * 
   * @param field the underlying field
   * @param a the coefficient a
   * @param b the coefficient b
   * @param h the cofactor h
   * @param coordinate the coordinate representing an elliptic curve point over a short Weierstrass curve
   * @param frobeniusMap the Frobenius map
   */
  ProjectiveCurve(ExtensionField field, ExtensionFieldElement a, ExtensionFieldElement b, BigInteger h,
      CoordinateState coordinate, Endomorphism frobeniusMap) {
    // call to super constructor
    super(field, a, b, h, coordinate, frobeniusMap);

    // no efficient endomorphism
    this.endomorphismConstant = null;
    // Curves over extension fields never carry an endomorphism constant, so fromEcPoint always
    // throws on them.
    this.endomorphismOrder = null;
  }// constructor()

  /****************************************************************************/
  // Arithmetic operations and basic primitives for Short Weierstrass curves

  /**
   * {@inheritDoc}
   */
  @Override
  public final ECPoint addPoint(ECPoint thisPt, ECPoint p) {
    // get coordinate
    if (p.isNeutralPoint()) {
      return thisPt;
    }

    // A neutral thisPt takes over p's coordinate, and thisPt itself is returned, not a new point.
    if (thisPt.isNeutralPoint()) {
      // return point p with this coordinate
      thisPt.coordinate = p.getCoordinate();
      return thisPt;
    }

    // Every operation below on the elements of thisPt and p is out of place. Both points therefore
    // keep their original coordinates until the assignments at the end, and the doubling fallback
    // relies on this.
    CoordinateState thisCoord = (CoordinateState) thisPt.coordinate;
    CoordinateState pCoord = (CoordinateState) p.coordinate;

    GenericFieldElement x = thisCoord.x;
    GenericFieldElement y = thisCoord.y;
    PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) thisCoord.z;
    GenericFieldElement pX = pCoord.x;
    GenericFieldElement pY = pCoord.y;
    GenericFieldElement pZ = pCoord.z;

    // calculate u1 = Y * pZ and u2 = X * pZ
    GenericFieldElement u1 = y.multiplyOutOfPlace(pZ);
    // u1 and u2 are Y and X brought to the common denominator Z*pZ. u and v below are then the
    // differences of y and x scaled by that denominator.
    GenericFieldElement u2 = x.multiplyOutOfPlace(pZ);
    // calculate zz = pZ * Z
    GenericFieldElement zz = pZ.multiplyOutOfPlace(z);

    // calculate u = pY * Z - u1
    GenericFieldElement u = pY.multiplyOutOfPlace(z);
    u.subtract(u1);
    GenericFieldElement uSqr = u.squareOutOfPlace();

    // calculate v = Z * pX - u2
    PrimeCharacteristicFieldElement v = z.multiplyOutOfPlace(pX);
    v.subtract(u2);
    PrimeCharacteristicFieldElement vSqr = v.squareOutOfPlace();
    GenericFieldElement vCubed = v.multiplyOutOfPlace(vSqr);
    // calculate r = v^2 * u2
    PrimeCharacteristicFieldElement r = vSqr.multiply(u2);

    // calculate aux = u^2 * zz - v^3 - 2 * r
    GenericFieldElement aux = uSqr.multiply(zz);
    aux.subtract(vCubed);
    aux.subtract(r.multiplyBy2OutOfPlace());

    // calculate x3 = v * aux
    GenericFieldElement x3 = v.multiply(aux);
    // calculate y3 = (r - aux) * u - u1 * v^3
    GenericFieldElement y3 = r.subtract(aux);
    y3.multiply(u);
    y3.subtract(u1.multiply(vCubed));

    // set result correctly
    if (vCubed.isZero()) {
      // Equal x coordinates make v = 0 and so x3 = 0. Then aux = u^2*zz and y3 = -u^3*zz, which is
      // zero only when u = 0 as well. In that case the points coincide and the addition formula
      // gives nothing, so doubling is used instead.
      if (u.isZero()) {
        /*
         * Case 3: this == p -> point doubling
         */
        return doublePoint(thisPt);
      }
      /*
       * Case 4: this == -p -> result is O
       */
      return getNeutralPoint();
    }

    // calculate z3 = v^3 * zz
    GenericFieldElement z3 = vCubed.multiply(zz);

    // thisPt is overwritten only here, after the special cases. An early return above therefore
    // sees thisPt unchanged.
    thisCoord.x = x3;
    thisCoord.y = y3;
    thisCoord.z = z3;

    return thisPt;
  }// addPoint()

  /**
   * {@inheritDoc}
   */
  @Override
  public final ECPoint mixedAddPoint(ECPoint thisPt, ECPoint p) {
    // get coordinate
    if (p.isNeutralPoint()) {
      return thisPt;
    }

    if (thisPt.isNeutralPoint()) {
      // return point p with this coordinate
      thisPt.coordinate = p.getCoordinate();
      return thisPt;
    }

    // p must be scaled (Z = 1). Its Z is never read, so u = pY*Z - Y and v = pX*Z - X are only
    // correct under that condition.
    CoordinateState thisCoord = (CoordinateState) thisPt.coordinate;
    CoordinateState pCoord = (CoordinateState) p.coordinate;

    GenericFieldElement x = thisCoord.x;
    GenericFieldElement y = thisCoord.y;
    GenericFieldElement z = thisCoord.z;
    PrimeCharacteristicFieldElement pX = (PrimeCharacteristicFieldElement) pCoord.x;
    GenericFieldElement pY = pCoord.y;

    // calculate u = pY * Z - Y
    GenericFieldElement u = pY.multiplyOutOfPlace(z);
    u.subtract(y);
    GenericFieldElement uSqr = u.squareOutOfPlace();

    // calculate v = pX * Z - X
    PrimeCharacteristicFieldElement v = pX.multiplyOutOfPlace(z);
    v.subtract(x);
    PrimeCharacteristicFieldElement vSqr = v.squareOutOfPlace();
    GenericFieldElement vCubed = v.multiplyOutOfPlace(vSqr);
    // calculate r = v^2 * X
    PrimeCharacteristicFieldElement r = vSqr.multiply(x);

    // calculate aux = u^2 * Z - v^3 - 2 * r
    GenericFieldElement aux = uSqr.multiply(z).subtract(vCubed);
    aux.subtract(r.multiplyBy2OutOfPlace());

    // calculate x3 = v * aux
    GenericFieldElement x3 = v.multiply(aux);
    // calculate y3 = (r - aux) * u - Y * v^3
    GenericFieldElement y3 = r.subtract(aux);
    y3.multiply(u);
    // This multiplies thisPt's own Y in place. From here on thisPt no longer holds its original
    // coordinates.
    y3.subtract(y.multiply(vCubed));

    // set result correctly
    if (vCubed.isZero()) {
      // thisPt's Y has already been overwritten, so the doubling works on a copy of p. That copy
      // equals thisPt in this case and is scaled, as scaledDoublePoint needs.
      if (u.isZero()) {
        /*
         * Case 3: this == p -> point doubling
         */
        return scaledDoublePoint(p.clone());
      }
      /*
       * Case 4: this == -p -> result is O
       */
      return getNeutralPoint();
    }

    // calculate z3 = v^3 * Z
    GenericFieldElement z3 = vCubed.multiply(z);

    thisCoord.x = x3;
    thisCoord.y = y3;
    thisCoord.z = z3;

    return thisPt;
  }// mixedAddPoint()

  /**
   * {@inheritDoc}
   */
  @Override
  public final ECPoint mixedSubtractPoint(ECPoint thisPt, ECPoint p) {
    // get coordinate
    if (p.isNeutralPoint()) {
      return thisPt;
    }

    if (thisPt.isNeutralPoint()) {
      // return point -p with this coordinate
      // note: p is a scaled point, so is -p
      thisPt.coordinate = negatePoint(p.clone()).coordinate;
      return thisPt;
    }

    CoordinateState thisCoord = (CoordinateState) thisPt.coordinate;
    CoordinateState pCoord = (CoordinateState) p.coordinate;

    GenericFieldElement x = thisCoord.x;
    GenericFieldElement y = thisCoord.y;
    GenericFieldElement z = thisCoord.z;
    PrimeCharacteristicFieldElement pX = (PrimeCharacteristicFieldElement) pCoord.x;
    GenericFieldElement pY = pCoord.y;

    // calculate u = -pY * Z - Y
    GenericFieldElement u = pY.multiplyOutOfPlace(z).negate();
    u.subtract(y);
    GenericFieldElement uSqr = u.squareOutOfPlace();

    // calculate v = pX * Z - X
    PrimeCharacteristicFieldElement v = pX.multiplyOutOfPlace(z);
    v.subtract(x);
    PrimeCharacteristicFieldElement vSqr = v.squareOutOfPlace();
    GenericFieldElement vCubed = v.multiplyOutOfPlace(vSqr);
    // calculate r = v^2 * X
    PrimeCharacteristicFieldElement r = vSqr.multiply(x);

    // calculate aux = u^2 * Z - v^3 - 2 * r
    GenericFieldElement aux = uSqr.multiply(z).subtract(vCubed);
    aux.subtract(r.multiplyBy2OutOfPlace());

    // calculate x3 = v * aux
    GenericFieldElement x3 = v.multiply(aux);
    // calculate y3 = (r - aux) * u - Y * v^3
    GenericFieldElement y3 = r.subtract(aux);
    y3.multiply(u);
    y3.subtract(y.multiply(vCubed));

    // set result correctly
    if (vCubed.isZero()) {
      // The result is 2*(-p). A negated clone of p is doubled because thisPt's Y was already
      // overwritten in place.
      if (u.isZero()) {
        /*
         * Case 3: this == -p -> point doubling
         */
        return scaledDoublePoint(negatePoint(p.clone()));
      }
      /*
       * Case 4: this == p -> result is O
       */
      return getNeutralPoint();
    }

    // calculate z3 = v^3 * Z
    GenericFieldElement z3 = vCubed.multiply(z);

    thisCoord.x = x3;
    thisCoord.y = y3;
    thisCoord.z = z3;

    return thisPt;
  }// mixedSubtractPoint()

  /**
   * {@inheritDoc}
   * <p>
   * Addition of two scaled points on Short Weierstrass curves.
   * </p>
   */
  @Override
  public final ECPoint scaledAddPoint(ECPoint thisPt, ECPoint p) {
    // get coordinate
    if (p.isNeutralPoint()) {
      return thisPt;
    }

    if (thisPt.isNeutralPoint()) {
      // return point p
      thisPt.coordinate = p.getCoordinate();
      return thisPt;
    }

    // Both points must be scaled (Z = 1). Z is never read, and comparing x and y directly detects
    // equal or opposite points only under that condition.
    CoordinateState thisCoord = (CoordinateState) thisPt.coordinate;
    CoordinateState pCoord = (CoordinateState) p.coordinate;

    GenericFieldElement x = thisCoord.x;
    GenericFieldElement y = thisCoord.y;

    // Equal points would give u = v = 0 and an all-zero result from the formula below, so they are
    // handled before it.
    if (x.equals(pCoord.x)) {
      if (y.equals(pCoord.y)) {
        // double this
        return scaledDoublePoint(thisPt);
      }
      // point is inverse of this
      return thisPt.setNeutralPoint();
    }

    PrimeCharacteristicFieldElement pX = (PrimeCharacteristicFieldElement) pCoord.x;
    GenericFieldElement pY = pCoord.y;

    // calculate u = pY - Y
    GenericFieldElement u = pY.subtractOutOfPlace(y);
    GenericFieldElement uSqr = u.squareOutOfPlace();
    // calculate v = pX - X
    PrimeCharacteristicFieldElement v = pX.subtractOutOfPlace(x);
    // calculate v^2
    PrimeCharacteristicFieldElement vSqr = v.squareOutOfPlace();
    // calculate v * vSqr
    PrimeCharacteristicFieldElement vCubed = v.multiplyOutOfPlace(vSqr);
    // calculate v^2 * X
    PrimeCharacteristicFieldElement vSqrX = vSqr.multiply(x);
    // aux = u^2 - vCubed - 2 * vSqrX
    GenericFieldElement aux = uSqr.subtract(vCubed);
    aux.subtract(vSqrX.multiplyBy2OutOfPlace());

    // calculate x3 = v * aux
    PrimeCharacteristicFieldElement x3 = v.multiply(aux);
    // calculate y3 = (vSqrX - aux) * u - vCubed * Y
    GenericFieldElement y3 = vSqrX.subtract(aux);
    y3.multiply(u);
    y3.subtract(y.multiply(vCubed));

    // The result is unscaled with Z = v^3, since both inputs had Z = 1. vCubed is not modified
    // after it is computed, so the element is stored directly.
    thisCoord.x = x3;
    thisCoord.y = y3;
    // calculate z3 = vCubed
    thisCoord.z = vCubed;

    return thisPt;
  }// scaledAddPoint()

  /**
   * {@inheritDoc}
   * <p>
   * Point doubling on Short Weierstrass curves.
   * </p>
   */
  @Override
  public ECPoint doublePoint(ECPoint thisPt) {
    // get coordinate
    CoordinateState thisCoord = (CoordinateState) thisPt.coordinate;

    PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) thisCoord.z;

    if (z.isZero()) {
      return thisPt;
    }
    // Several steps below work in place on thisPt's own X, Y and Z. Each value must be read before
    // it is overwritten, and thisPt is the result.
    PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) thisCoord.x;
    PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement) thisCoord.y;

    // calculate X^2
    PrimeCharacteristicFieldElement xSqr = x.squareOutOfPlace();

    // calculate w = 3 * xSqr + a * Z^2
    PrimeCharacteristicFieldElement zSqr = z.squareOutOfPlace();
    // Z^2 is taken first because Z is overwritten in place when s is formed.
    PrimeCharacteristicFieldElement w = elementOps.multiply(zSqr, coeffA);

    w.add(xSqr.multiplyBy3OutOfPlace());
    // calculate s = 2 * Y * Z
    PrimeCharacteristicFieldElement s = z.multiply(y);
    // s = 2*Y*Z now occupies Z's element. A point with Y = 0 gives s = 0 and so r = 0, so its
    // double comes out as the neutral point.
    s.multiplyBy2();
    // calculate r = s^3
    PrimeCharacteristicFieldElement r = s.multiplyOutOfPlace(s.squareOutOfPlace());

    // calculate theta = Y*s
    PrimeCharacteristicFieldElement theta = y.multiply(s);
    // calculate S = (X+Y*s)
    PrimeCharacteristicFieldElement S = x.add(theta);
    // calculate Q = theta^2
    PrimeCharacteristicFieldElement q = theta.square();

    // S = (X+Y*s)^2 - X^2
    S.square();
    // S = 2*X*theta = 4*X*Y^2*Z, obtained with a squaring instead of a multiplication. X was
    // overwritten by X + theta, which is why xSqr was saved beforehand.
    S.subtract(xSqr);
    // S = (X+Y*s)^2 - X^2 - Q
    S.subtract(q);

    // calculate t = w^2
    PrimeCharacteristicFieldElement t = w.squareOutOfPlace();
    // t = w^2 - 2S
    t.subtract(S.multiplyBy2OutOfPlace());

    // calculate x3 = t * s
    PrimeCharacteristicFieldElement x3 = s.multiply(t);
    // calculate y3 = w*(S-t)-2Q
    PrimeCharacteristicFieldElement y3 = S.subtract(t);
    y3.multiply(w);
    // q is doubled in place; this is its last use.
    y3.subtract(q.multiplyBy2());

    thisCoord.x = x3;
    thisCoord.y = y3;
    // calculate z3 = r
    thisCoord.z = r;

    return thisPt;
  }// doublePoint()

  /**
   * {@inheritDoc}
   * <p>
   * Doubling of a scaled point on Short Weierstrass curves.
   * </p>
   */
  @Override
  public ECPoint scaledDoublePoint(ECPoint thisPt) {
    if (thisPt.isNeutralPoint()) {
      return thisPt;
    }

    CoordinateState thisCoord = (CoordinateState) thisPt.coordinate;

    // thisPt must be scaled (Z = 1), and Z is never read. These are doublePoint's formulas with Z
    // = 1, where its s is 2*Y and its theta is 2*Y^2 (s here).
    PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) thisCoord.x;
    PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement) thisCoord.y;

    // calculate X^2
    PrimeCharacteristicFieldElement xSqr = x.squareOutOfPlace();
    // calculate w = 3 * X^2 + a
    PrimeCharacteristicFieldElement w = xSqr.multiplyBy3OutOfPlace();
    w = elementOps.add(w, coeffA);

    // calculate s = 2 * Y^2
    PrimeCharacteristicFieldElement yY = y.squareOutOfPlace();
    PrimeCharacteristicFieldElement s = yY.multiplyBy2();
    // calculate r = 4 * Y * s = 8 * Y^3
    PrimeCharacteristicFieldElement r = y.multiplyByPowerOf2OutOfPlace(2);
    // r is built from Y out of place before Y itself is overwritten by the x3 product. Y = 0 gives
    // r = 0, i.e. a neutral result.
    r.multiply(s);
    // calculate C = X + s
    PrimeCharacteristicFieldElement C = x.add(s);
    PrimeCharacteristicFieldElement q = s.square();
    // C = (X + s)^2 - X^2
    C.square();
    // C = 2*X*s. X was overwritten by X + s, so xSqr had to be kept.
    C.subtract(xSqr);
    // C = (X + s)^2 - X^2 - s^2
    C.subtract(q);

    // calculate t = w^2 - 2 * C
    PrimeCharacteristicFieldElement t = w.squareOutOfPlace();
    t.subtract(C.multiplyBy2OutOfPlace());

    // calculate x3 = 2 * Y * t
    PrimeCharacteristicFieldElement x3 = y.multiply(t).multiplyBy2();

    // calculate y3 = w * (C - t) - 2 * s^2
    PrimeCharacteristicFieldElement y3 = C.subtract(t);
    y3.multiply(w);
    y3.subtract(q.multiplyBy2());

    thisCoord.x = x3;
    thisCoord.y = y3;
    // calculate z3 = r
    thisCoord.z = r;

    return thisPt;
  }// scaledDoublePoint()

  /**
   * {@inheritDoc}
   * <p>
   * Negates a point on short Weierstrass curves.
   * </p>
   */
  @Override
  public ECPoint negatePoint(ECPoint thisPt) {
    // Y is negated in place and the same object is returned. Callers that must keep the input pass
    // a clone. The neutral (0:1:0) becomes (0:-1:0), still neutral because only Z is tested.
    CoordinateState coordinate = (CoordinateState) thisPt.coordinate;

    // negate point
    coordinate.y.negate();
    return thisPt;
  }// negatePoint()

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isNeutralPoint(ECPoint p) {
    CoordinateState coordinate = (CoordinateState) p.coordinate;
    // Any coordinate with Z = 0 counts as neutral, whatever X and Y hold.
    return coordinate.z.isZero();
  }// isNeutralPoint()
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final ECPoint fromEcPoint(ECPoint p) {
    if (endomorphismConstant == null) {
      throw new IllegalArithmeticalOperationException("No efficient endomorphism on this curve!");
    }
    // p is mapped in place and returned; only X is scaled.
    CoordinateState coordinate = (CoordinateState) p.coordinate;

    // (X:Y:Z) -> (ßX:Y:Z)
    coordinate.x.multiply(endomorphismConstant);
    return p;
  }// fromEcPoint()

  /**
   * {@inheritDoc}
   */
  @Override
  public final BigInteger getCofactor() {
    // Null when no endomorphism was configured.
    return endomorphismOrder;
  }// getCofactor()

  /****************************************************************************/
  // Class specific methods

  /**
   * {@inheritDoc}
   */
  @Override
  public ECPoint scalePoint(ECPoint p) {
    // Z = 0 has no inverse, so the neutral point is returned unscaled.
    if (p.isNeutralPoint()) {
      return p;
    }

    CoordinateState coordinate = (CoordinateState) p.coordinate;
    GenericFieldElement invertedZ = coordinate.z.invert();
    return normalizePoint(p, invertedZ);
  }// scalePoint()

  /**
   * {@inheritDoc}
   */
  @Override
  final ECPoint normalizePoint(ECPoint p, GenericFieldElement invertedZ) {
    // invertedZ must be the inverse of p's Z. For example, over the field of 7 elements, (6:4:2)
    // with invertedZ = 4 becomes (3:2:1), since 6*4 = 24 = 3 and 4*4 = 16 = 2 mod 7.
    CoordinateState coordinate = (CoordinateState) p.coordinate;
    // scale x and y
    coordinate.x.multiply(invertedZ);
    coordinate.y.multiply(invertedZ);
    // set z = 1
    coordinate.z = getPrimeField().getOne();
    return p;
  }// normalizePoint()

  /**
   * {@inheritDoc}
   */
  @Override
  boolean isOnCurve(Coordinate coordinate) {
    CoordinateState coordinateState = (CoordinateState) coordinate;
    PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) coordinateState.z;
    // Z = 0 is accepted as neutral without checking X and Y.
    if (z.isZero()) {
      // neutral point
      return true;
    }

    PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) coordinateState.x;
    GenericFieldElement y = coordinateState.y;
    // compute Y^2 * Z
    GenericFieldElement lhs = y.squareOutOfPlace().multiply(z);

    // compute Z^2
    PrimeCharacteristicFieldElement zSqr = z.squareOutOfPlace();

    // compute X^2
    GenericFieldElement xCubed = x.squareOutOfPlace();

    // check if equation Y^2*Z = X^3 + a*X*Z^2 + b*Z^3 is fulfilled
    // compute (a*X + b*Z) * Z^2
    GenericFieldElement rhs = elementOps.multiplyOutOfPlace(x, coeffA);
    rhs.add(elementOps.multiplyOutOfPlace(z, coeffB));
    rhs.multiply(zSqr);

    // compute X^3
    xCubed.multiply(x);
    // xCubed held only X^2 until the multiplication above. Now rhs = X^3 + a*X*Z^2 + b*Z^3.
    rhs.add(xCubed);

    return lhs.equals(rhs);
  }// isOnCurve()

  /****************************************************************************/
  // Overwritten Object methods

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder("proj. ");
    builder.append(super.toString());
    return builder.toString();
  }// toString()

  /****************************************************************************/
  // abstract methods from abstract class

  /**
   * {@inheritDoc}
   */
  @Override
  final Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
    return new CoordinateState(x, y);
  }// createCoordinate() 

  /**
   * {@inheritDoc}
   */
  @Override
  final Coordinate getNeutralCoordinate() {
    // (0:1:0) is neutral because Z = 0, and it satisfies Y^2*Z = X^3 + a*X*Z^2 + b*Z^3 as 0 = 0.
    return new CoordinateState(getPrimeField().getZero(), getPrimeField().getOne(), getPrimeField().getZero());
  }// getNeutralCoordinate()
}
