/*
 * Models the product of two elliptic curves: a point holds a PairCoordinate with one point on each
 * component curve. Each group operation runs on both curves, and the two results are paired again.
 * Operations write the new PairCoordinate into the point passed first and return that same point,
 * so a caller that needs the input unchanged must clone it beforehand. The order is the least
 * common multiple of the two component orders, and the generator is the pair of the two
 * generators, when both exist. Encoding and decoding use a CompositePointEncoder that is made on
 * first use and then kept. Only the uncompressed form is supported, and operations built on single
 * field elements throw UnsupportedOperationException.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.common.Pair;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;

final class CompositeCurve<Curve1 extends EllipticCurve, Curve2 extends EllipticCurve> extends EllipticCurve {

    /**
     * Component curves; the first curve always owns the first half of every PairCoordinate and the
     * second curve the second half.
     */
    private final Pair<Curve1, Curve2> curves;
    /**
     * Cached encoder; it stays null until encodePoint or decodePoint first needs it.
     */
    private PointEncoder encoding = null;

    private CompositeCurve(Curve1 curve1, Curve2 curve2) {
        // No field is passed to the superclass. The order is lcm(n1, n2) = n1·n2 / gcd(n1, n2),
        // for example 24 / 2 = 12 for orders 4 and 6. The order is null if either curve lacks one,
        // and the generator is null if either curve lacks one.
        super(null,
                (curve1.getOrder() != null && curve2.getOrder() != null) ?
                     curve1.getOrder().multiply(curve2.getOrder()).divide(
                             curve1.getOrder().gcd(curve2.getOrder())) :
                                 null,
                                 (curve1.getGenerator() != null && curve2.getGenerator() != null) ?
                                      new PairCoordinate(curve1.getGenerator(), curve2.getGenerator()) :
                                          null);
        this.curves = Pair.newInstance((Curve1)curve1, (Curve2)curve2);
    }

    public static <Curve1 extends EllipticCurve, Curve2 extends EllipticCurve> CompositeCurve<Curve1, Curve2> of(
            Curve1 curve1, Curve2 curve2) {
        return new CompositeCurve<>(curve1, curve2);
    }

    @Override
    public final ECPoint addPoint(ECPoint p, ECPoint q) {
        // Adds each pair of components on its own curve and stores the new pair as p's coordinate,
        // so p itself is the result; the other operations below follow the same pattern.
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        PairCoordinate coord2 = (PairCoordinate)q.coordinate;
        ECPoint t1 = this.curves.getFirst().addPoint(coord1.pair.getFirst(), coord2.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().addPoint(coord1.pair.getSecond(), coord2.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint mixedAddPoint(ECPoint p, ECPoint q) {
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        PairCoordinate coord2 = (PairCoordinate)q.coordinate;
        ECPoint t1 = this.curves.getFirst().mixedAddPoint(coord1.pair.getFirst(), coord2.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().mixedAddPoint(coord1.pair.getSecond(), coord2.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint scaledAddPoint(ECPoint p, ECPoint q) {
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        PairCoordinate coord2 = (PairCoordinate)q.coordinate;
        ECPoint t1 = this.curves.getFirst().scaledAddPoint(coord1.pair.getFirst(), coord2.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().scaledAddPoint(coord1.pair.getSecond(), coord2.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint doublePoint(ECPoint p) {
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        ECPoint t1 = this.curves.getFirst().doublePoint(coord1.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().doublePoint(coord1.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint scaledDoublePoint(ECPoint p) {
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        ECPoint t1 = this.curves.getFirst().scaledDoublePoint(coord1.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().scaledDoublePoint(coord1.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint negatePoint(ECPoint p) {
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        ECPoint t1 = this.curves.getFirst().negatePoint(coord1.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().negatePoint(coord1.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint scalePoint(ECPoint p) {
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        ECPoint t1 = this.curves.getFirst().scalePoint(coord1.pair.getFirst());
        ECPoint t2 = this.curves.getSecond().scalePoint(coord1.pair.getSecond());
        p.coordinate = new PairCoordinate(t1, t2);
        return p;
    }

    @Override
    public final ECPoint[] scalePoints(ECPoint[] p) {
        // Splits the pairs into one array per curve so that each curve scales all its components
        // in a single call, then rebuilds every pair inside the given array. Each element must be
        // a composite point, or the cast fails.
        int numCoords = p.length;
        ECPoint[] t1 = new ECPoint[numCoords];
        ECPoint[] t2 = new ECPoint[numCoords];
        for (int i = 0; i < numCoords; ++i) {
            PairCoordinate coord1 = (PairCoordinate)p[i].coordinate;
            t1[i] = coord1.pair.getFirst();
            t2[i] = coord1.pair.getSecond();
        }
        t1 = this.curves.getFirst().scalePoints(t1);
        t2 = this.curves.getSecond().scalePoints(t2);
        for (int i = 0; i < numCoords; ++i) {
            p[i].coordinate = new PairCoordinate(t1[i], t2[i]);
        }
        return p;
    }

    @Override
    final ECPoint normalizePoint(ECPoint reference, GenericFieldElement x) {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    @Override
    public final boolean isNeutralPoint(ECPoint p) {
        // The point is neutral only when both components are.
        PairCoordinate coord1 = (PairCoordinate)p.coordinate;
        return (this.curves.getFirst().isNeutralPoint(coord1.pair.getFirst()) && this.curves.getSecond().isNeutralPoint(
                coord1.pair.getSecond()));
    }

    @Override
    final boolean isOnCurve(Coordinate c) {
        PairCoordinate coord1 = (PairCoordinate)c;
        // The coordinate lies on the curve only when each component coordinate lies on its own
        // curve.
        if (this.curves.getFirst().isOnCurve(coord1.pair.getFirst().coordinate) && this.curves.getSecond().isOnCurve(
                coord1.pair.getSecond().coordinate)) {
            return true;
        }
        return false;
    }

    @Override
    final Coordinate getNeutralCoordinate() {
        // Wraps each curve's neutral coordinate in a point of that curve; the pair is the neutral
        // element of the product.
        Coordinate coord1 = this.curves.getFirst().getNeutralCoordinate();
        Coordinate coord2 = this.curves.getSecond().getNeutralCoordinate();
        return new PairCoordinate(new ECPoint(this.curves.getFirst(), coord1),
                new ECPoint(this.curves.getSecond(), coord2));
    }

    @Override
    final Coordinate toCoordinate(java.security.spec.ECPoint specPoint) {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    /**
     * Composite points are built from per-curve coordinate arrays through createPoint instead.
     */
    @Override
    public final ECPoint newPoint(final GenericFieldElement x, final GenericFieldElement y) {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    public final ECPoint createPoint(final PrimeCharacteristicFieldElement[] x,
            final PrimeCharacteristicFieldElement[] y) {
        // Index 0 of x and y belongs to the first curve and index 1 to the second. If either
        // newPoint returns null, no composite point is made.
        final ECPoint p0 = this.curves.getFirst().newPoint(x[0], y[0]);
        final ECPoint p1 = this.curves.getSecond().newPoint(x[1], y[1]);
        if (p0 == null || p1 == null) {
            return null;
        } else {
            return new ECPoint(this, new PairCoordinate(p0, p1));
        }
    }

    @Override
    public final byte[] encodePoint(ECPoint p, PointEncoders compressed) {
        // Only the uncompressed form exists, so a request for the compressed form returns null
        // instead of bytes.
        if (compressed == PointEncoders.COMPRESSED) {
            return null;
        }
        PointEncoder encoding = this.encoding;
        if (encoding == null) {
            this.encoding = encoding = CompositePointEncoder.create(this);
        }
        // p is scaled before encoding, and the encoder scales it again.
        p = p.scalePoint();
        return encoding.encode(p);
    }

    @Override
    public final ECPoint decodePoint(byte[] encodedPoint, int bitsForType) throws DecodingException {
        // Only the tag bit in the first byte is checked here; the encoder's decode checks the
        // length.
        if ((encodedPoint[0] & PointEncoder.uncompressedTag) != 0) {
            PointEncoder encoding = this.encoding;
            if (encoding == null) {
                this.encoding = encoding = CompositePointEncoder.create(this);
            }
            return encoding.decode(encodedPoint, bitsForType);
        }
        throw new DecodingException("Invalidly encoded EC point!");
    }

    @Override
    public final ECPoint getPoint(GenericFieldElement t) {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    @Override
    public final ECPoint getPoint(GenericFieldElement t, int bitZ) {
        throw new UnsupportedOperationException("There is no implementation for this operation!");
    }

    public final Curve1 getFirstCurve() {
        return this.curves.getFirst();
    }

    public final Curve2 getSecondCurve() {
        return this.curves.getSecond();
    }

    /**
     * Returns the stored component itself rather than a copy, so changes to it show up in p.
     * Points on any other curve class are rejected.
     */
    public static ECPoint getFirstComponent(ECPoint p) {
        Class clazz = p.getCurve().getClass();
        if (clazz == CompositeCurve.class) {
            return ((PairCoordinate)p.coordinate).pair.getFirst();
        } else {
            throw new IllegalArgumentException("p does not belong to this type of curve!");
        }
    }

    public static ECPoint getSecondComponent(ECPoint p) {
        Class clazz = p.getCurve().getClass();
        if (clazz == CompositeCurve.class) {
            return ((PairCoordinate)p.coordinate).pair.getSecond();
        } else {
            throw new IllegalArgumentException("p does not belong to this type of curve!");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Two curves are equal when their ordered pairs of component curves are equal; hashCode
        // uses the same pair, so the two methods stay consistent.
        if (this == obj) {
            return true;
        } else if (obj == null || obj.getClass() != CompositeCurve.class) {
            return false;
        }
        CompositeCurve<Curve1, Curve2> other = (CompositeCurve)obj;
        return this.curves.equals(other.curves);
    }

    @Override
    public final int hashCode() {
        return this.curves.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("(").append(this.curves.getFirst().toString()).append(", ").append(
                this.curves.getSecond().toString()).append(")").toString();
    }
}
