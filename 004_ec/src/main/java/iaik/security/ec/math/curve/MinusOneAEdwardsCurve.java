package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

final class MinusOneAEdwardsCurve extends EdwardsCurve
{


  /**
   * Initialize the Curve with the given Field and D. The coefficient a of
   * the curve equation is set to p - 1 (i.e. -1).
   *
   * @param field      the Field.
   * @param D          the coefficient of the curve equation
   * @param n          a further curve parameter passed to the superclass.
   * @param coordinate the coordinate passed to the superclass.
   */
  public MinusOneAEdwardsCurve(final AbstractPrimeField field, final BigInteger D,
                            final BigInteger n, final Coordinate coordinate)
  {
    // p - 1 is -1 modulo p, which makes a = -1. The formulas below rely on this: the doubling
    // steps negate X² rather than multiply by a.
    super(field, field.getP().subtract(BigInteger.ONE), D, n, coordinate);
  } // Constructor


  /**
   * Adds two points on the Elliptic Curve in extended coordinates.
   * Prime Fields only.
   *
   * @param p the first point to add.
   * @param q the second point to add.
   * @return the resulting Point of the addition.
   */
  @Override
  public final ECPoint addPoint(final ECPoint p, final ECPoint q)
  {
    // If Q is Neutral Point return P
    if (q.isNeutralPoint())
    {
      return p;
    }
    // If P is Neutral Point return Q
    else if (p.isNeutralPoint())
    {
      // The neutral point is reused and given a copy of Q's coordinate (getCoordinate clones
      // it), so a later in-place update of either leaves the other unchanged.
      p.coordinate = q.getCoordinate();
      return p;
    }

    final EdwardsCoordinate coordP = (EdwardsCoordinate) p.coordinate;
    final EdwardsCoordinate coordQ = (EdwardsCoordinate) q.coordinate;

    final GenericFieldElement X1 = coordP.x;
    final GenericFieldElement X2 = coordQ.x;
    final GenericFieldElement Y1 = coordP.y;
    final GenericFieldElement Y2 = coordQ.y;
    final GenericFieldElement Z1 = coordP.z;
    final GenericFieldElement Z2 = coordQ.z;
    final GenericFieldElement T1 = coordP.t;
    final GenericFieldElement T2 = coordQ.t;

    // A = X1*X2
    final GenericFieldElement A = X1.multiplyOutOfPlace(X2);

    // B = Y1*Y2
    final GenericFieldElement B = Y1.multiplyOutOfPlace(Y2);

    // C = d * T1 * T2
    final GenericFieldElement C =
        T1.multiply(d).multiply(T2);

    // D = Z1 * Z2
    final GenericFieldElement D = Z1.multiply(Z2);

    // E = (Y1 + X1) * (Y2 + X2) - A - B
    final GenericFieldElement E =
        Y1.add(X1).multiply(X2.addOutOfPlace(Y2))
            .subtract(A).subtract(B);

    // F = D – C
    final GenericFieldElement F = D.subtractOutOfPlace(C);

    // G = D + C
    final GenericFieldElement G = D.add(C);


    // H = (B + A)
    final GenericFieldElement H = B.add(A);

    final GenericFieldElement X3 = E.multiplyOutOfPlace(F);
    final GenericFieldElement Y3 = G.multiplyOutOfPlace(H);
    final GenericFieldElement T3 = E.multiply(H);
    final GenericFieldElement Z3 = F.multiply(G);

    // The result overwrites P's coordinate in place and P is returned. The X3 and Y3 products run
    // out of place because E, F and G are still read after them; the T3 and Z3 products may
    // overwrite E and F, since those are last needed there.
    coordP.x = X3;
    coordP.y = Y3;
    coordP.z = Z3;
    coordP.t = T3;

    return p;
  } // addPoint


  /**
   * Adds two points on the Elliptic Curve in mixed
   * extended coordinates.
   * Prime Fields only.
   *
   * @param p the first point to add.
   * @param q the second point to add.
   * @return the resulting Point of the addition.
   */
  @Override
  public final ECPoint mixedAddPoint(final ECPoint p, final ECPoint q)
  {
    // If Q is Neutral Point return P
    if (q.isNeutralPoint())
    {
      return p;
    }
    // If P is Neutral Point return Q
    else if (p.isNeutralPoint())
    {
      // The neutral case reuses P and gives it a copy of Q's coordinate, as in addPoint.
      p.coordinate = q.getCoordinate();
      return p;
    }

    final EdwardsCoordinate coordP = (EdwardsCoordinate) p.coordinate;
    final EdwardsCoordinate coordQ = (EdwardsCoordinate) q.coordinate;

    final GenericFieldElement X1 = coordP.x;
    final GenericFieldElement X2 = coordQ.x;
    final GenericFieldElement Y1 = coordP.y;
    final GenericFieldElement Y2 = coordQ.y;
    final GenericFieldElement Z1 = coordP.z;
    final GenericFieldElement T1 = coordP.t;
    final GenericFieldElement T2 = coordQ.t;

    // A = X1*X2
    final GenericFieldElement A = X1.multiplyOutOfPlace(X2);

    // B = Y1*Y2
    final GenericFieldElement B = Y1.multiplyOutOfPlace(Y2);

    // C = d * T1 * T2
    final GenericFieldElement C =
        T1.multiply(d).multiply(T2);

    // D = (X1 + Y1) * (X2 + Y2) - A - B
    final GenericFieldElement D =
        X1.add(Y1).multiply(X2.addOutOfPlace(Y2))
            .subtract(A).subtract(B);

    // E = Z1 – C
    final GenericFieldElement E = Z1.subtractOutOfPlace(C);

    // F = Z1 + C
    final GenericFieldElement F = Z1.add(C);


    // G = (B + A)
    final GenericFieldElement G = B.add(A);

    final GenericFieldElement X3 = D.multiplyOutOfPlace(E);
    final GenericFieldElement Y3 = F.multiplyOutOfPlace(G);
    final GenericFieldElement T3 = D.multiply(G);
    final GenericFieldElement Z3 = E.multiply(F);

    // Q must have Z = 1, because Z2 is never read. The result is written into P.
    coordP.x = X3;
    coordP.y = Y3;
    coordP.z = Z3;
    coordP.t = T3;

    return p;
  } // mixedAddPoint


  /**
   * Adds two points on the Elliptic Curve in scaled
   * extended coordinates.
   * Prime Fields only.
   *
   * @param p the first point to add.
   * @param q the second point to add.
   * @return the resulting Point of the addition.
   */
  @Override
  public final ECPoint scaledAddPoint(final ECPoint p, final ECPoint q)
  {
    // If Q is Neutral Point return P
    if (q.isNeutralPoint())
    {
      return p;
    }
    // If P is Neutral Point return Q
    else if (p.isNeutralPoint())
    {
      // The neutral case reuses P and gives it a copy of Q's coordinate, as in addPoint.
      p.coordinate = q.getCoordinate();
      return p;
    }

    final EdwardsCoordinate coordP = (EdwardsCoordinate) p.coordinate;
    final EdwardsCoordinate coordQ = (EdwardsCoordinate) q.coordinate;

    final GenericFieldElement X1 = coordP.x;
    final GenericFieldElement X2 = coordQ.x;
    final GenericFieldElement Y1 = coordP.y;
    final GenericFieldElement Y2 = coordQ.y;
    final GenericFieldElement T1 = coordP.t;
    final GenericFieldElement T2 = coordQ.t;

    // A = X1*X2
    final GenericFieldElement A = X1.multiplyOutOfPlace(X2);

    // B = Y1*Y2
    final GenericFieldElement B = Y1.multiplyOutOfPlace(Y2);

    // C = d * T1 * T2
    final GenericFieldElement C =
        T1.multiply(d).multiply(T2);

    // D = (X1 + Y1) * (X2 + Y2) - A - B
    final GenericFieldElement D =
        X1.add(Y1).multiply(X2.addOutOfPlace(Y2))
            .subtract(A).subtract(B);

    // E = 1 – C
    final GenericFieldElement E = one.subtractOutOfPlace(C);

    // F = 1 + C
    final GenericFieldElement F = one.addOutOfPlace(C);


    // G = (B + A)
    final GenericFieldElement G = B.add(A);

    // The scaled form assumes Z = 1 for both inputs, so Z1*Z2 is replaced by the constant one.
    final GenericFieldElement X3 = D.multiplyOutOfPlace(E);
    final GenericFieldElement Y3 = F.multiplyOutOfPlace(G);
    final GenericFieldElement T3 = D.multiply(G);
    // Z3 = 1 - C² = E * F
    final GenericFieldElement Z3 = one.subtractOutOfPlace(C.square());

    // The stored Z3 is not 1 in general, so a caller using the scaled formulas again must rescale
    // first.
    coordP.x = X3;
    coordP.y = Y3;
    coordP.z = Z3;
    coordP.t = T3;

    return p;
  } // scaledAddPoint


  /**
   * Doubles a Point on the Elliptic Curve in extended coordinates.
   *
   * @param p the point to double.
   * @return the resulting Point of the doubling.
   */
  @Override
  public final ECPoint doublePoint(final ECPoint p)
  {
    // If P is Neutral Point return P
    if (p.isNeutralPoint())
    {
      return p;
    }

    final EdwardsCoordinate coord = (EdwardsCoordinate) p.coordinate;

    final GenericFieldElement X = coord.x;
    final GenericFieldElement Y = coord.y;
    final GenericFieldElement Z = coord.z;

    // A = X * X = X²
    final GenericFieldElement A = X.squareOutOfPlace();

    // B = Y * Y = Y²
    final GenericFieldElement B = Y.squareOutOfPlace();

    // C = 2 * (Z * Z) = 2*Z² = Z² + Z²
    final PrimeFieldElement C =
        field.multiplyBy2((PrimeFieldElement) Z.square());

    // D = – A
    final GenericFieldElement D = A.negateOutOfPlace();

    // E = (X + Y) * (X + Y) – (A + B)
    final GenericFieldElement E =
        X.add(Y).square().subtract(A.add(B));

    // F = D + B
    final GenericFieldElement F = D.addOutOfPlace(B);

    // F - C
    final GenericFieldElement FminusC = F.subtractOutOfPlace(C);

    // G = D – B
    final GenericFieldElement G = D.subtract(B);

    // H = E * (F - C)
    final GenericFieldElement H = E.multiplyOutOfPlace(FminusC);

    // I = (F * G)
    final GenericFieldElement I = F.multiplyOutOfPlace(G);

    // J = (E * G)
    final GenericFieldElement J = E.multiply(G);

    // K = (F * (F – C))
    final GenericFieldElement K = FminusC.multiply(F);

    // The result is written back into p's coordinate, and the input T is never read.
    coord.x = H;
    coord.y = I;
    coord.z = K;
    coord.t = J;
    return p;
  } // doublePoint


  /**
   * Doubles a Point on the Elliptic Curve in scaled
   * extended coordinates.
   *
   * @param p the point to double.
   * @return the resulting Point of the doubling.
   */
  @Override
  public final ECPoint scaledDoublePoint(final ECPoint p)
  {
    // If P is Neutral Point return P
    if (p.isNeutralPoint())
    {
      return p;
    }

    final EdwardsCoordinate coord = (EdwardsCoordinate) p.coordinate;

    final GenericFieldElement X = coord.x;
    final GenericFieldElement Y = coord.y;

    // A = X * X = X²
    final GenericFieldElement A = X.squareOutOfPlace();

    // B = Y * Y = Y²
    final GenericFieldElement B = Y.squareOutOfPlace();

    // C = -A
    final GenericFieldElement C = A.negateOutOfPlace();

    // D = (Y + X) * (Y + X) – (A + B)
    final GenericFieldElement D =
        Y.add(X).square().subtract(A.add(B));

    // E = C + B
    final GenericFieldElement E = C.addOutOfPlace(B);

    // F = C – B
    final GenericFieldElement F = C.subtract(B);

    // X3 = D * (E – 2)
    final GenericFieldElement X3 = D.multiplyOutOfPlace(E.subtractOutOfPlace(two));

    // Y3 = E*(C-B)
    final GenericFieldElement Y3 = E.multiplyOutOfPlace(F);

    // T3 = D*F
    final GenericFieldElement T3 = D.multiply(F);

    // Z3 = E*(E – 2)
    final GenericFieldElement Z3 =
        E.squareOutOfPlace().subtract(field.multiplyBy2((PrimeFieldElement) E));

    coord.x = X3;
    coord.y = Y3;
    coord.z = Z3;
    coord.t = T3;
    return p;
  } // scaledDoublePoint


  /**
   * Checks whether the given Coordinate lies on the curve.
   *
   * @param coord the Coordinate.
   * @return true, if the are on curve.
   */
  @Override
  final boolean isOnCurve(final Coordinate coord)
  {
    // The check is the projective curve -X² + Y² = Z² + d*T², with T = XY/Z assumed. The relation
    // XT = YZ is not verified.
    final EdwardsCoordinate coordinate = (EdwardsCoordinate) coord;

    final GenericFieldElement X = coordinate.x;
    final GenericFieldElement Y = coordinate.y;
    final GenericFieldElement Z = coordinate.z;
    final GenericFieldElement T = coordinate.t;

    // -X*X + Y*Y - Z*Z - d*T*T == 0
    return X.squareOutOfPlace().negate() // -X*X
        .add(Y.squareOutOfPlace()) // + Y*Y
        .subtract(Z.squareOutOfPlace()) // - Z*Z
        .subtract(d.multiplyOutOfPlace(T.squareOutOfPlace())) // - d*T*T
        .isZero(); // = 0
  } // isOnCurve


  /**
   * Recover the y-coordinate element of the point with
   * the given x-coordinate element and LSB(y).
   *
   * @param x      the x-coordinate.
   * @param lsbOfY the least significant bit of the y-coordinate.
   * @return The corresponding y-coordinate or null if there is none.
   */
  @Override
  final GenericFieldElement recoverY(final GenericFieldElement x, final int lsbOfY)
  {
    final GenericFieldElement xx = x.square(); // x²
    final GenericFieldElement u = xx.addOutOfPlace(one).negate(); // -(1 + x²)
    final GenericFieldElement v = xx.multiply(d).subtract(one); // d*x² - 1
    // check that v != 0
    if (v.isZero())
    {
      return null;
    } // if
    // calculate y = sqrt( u / v) if possible
    final GenericFieldElement y = u.divide(v);
    // Division yields null when it cannot be done; that null is passed on as "no point".
    if (y == null)
    {
      return null;
    } // if
    // A null root means (1 + x²)/(1 - d*x²) is not a square, so no point has this x-coordinate.
    GenericFieldElement y1 = y.squareRoot();
    if (y1 == null)
    {
      return null;
    }
    // check lsbOfY
    byte[] y1Bytes = y1.toByteArray();
    int y1Lsb = y1Bytes[y1Bytes.length - 1] & 1;
    if (y1Lsb != lsbOfY)
    { // we have to chose -y
      // Negation works in place on y1, so the returned object is the other root. The recovered bit
      // is read from the last byte of the big-endian encoding, and a root of zero cannot be
      // flipped.
      y1.negate();  // y1 = -y1 = q-y1
    } // if
    return y1;
  } // recoverY


  /**
   * Checks if two Curves equals each other.
   *
   * @param obj the Object to compare to.
   * @return true, if both elliptic curves are the same.
   */
  @Override
  public final boolean equals(final Object obj)
  {
    // Make sure the other is an instance of MinusOneAEdwardsCurve
    if ((obj == null) || (!(obj instanceof MinusOneAEdwardsCurve)))
    {
      return false;
    } // if
    // Only the field and d are compared. The order n and the coordinate given to the constructor
    // do not affect equality.
    final EdwardsCurve group = (EdwardsCurve) obj;
    // Compare both fields and D
    if (!group.field.equals(field) || (!group.d.equals(d)))
    {
      return false;
    } // if
    return true;
  } // equals
} // class MinusOneAEdwardsCurve
