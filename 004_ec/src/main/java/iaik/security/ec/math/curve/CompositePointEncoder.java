/*
 * Turns points of a CompositeCurve into bytes, and back, in uncompressed form: a tag byte, then
 * the first curve's X, the second curve's X, the first curve's Y and the second curve's Y. The
 * width of each piece is the byte length of the one element of the matching field, fixed at
 * construction. decode accepts only input of exactly the resulting length whose tag bit is set,
 * and rebuilds the point through CompositeCurve.createPoint.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.PrimeCharacteristicField;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;

final class CompositePointEncoder<Curve1 extends EllipticCurve, Curve2 extends EllipticCurve> implements
        iaik.security.ec.math.curve.PointEncoder {

    private CompositeCurve<Curve1, Curve2> curve;
    private PrimeCharacteristicField field1;
    private PrimeCharacteristicField field2;

    /**
     * xSize is the width of first-field elements and ySize the width of second-field elements,
     * whatever the names suggest.
     */
    private final EncodingSizes sizes;

    private CompositePointEncoder(CompositeCurve<Curve1, Curve2> curve) {
        this.curve = curve;
        this.field1 = (PrimeCharacteristicField)curve.getFirstCurve().getField();
        this.field2 = (PrimeCharacteristicField)curve.getSecondCurve().getField();
        // decode cuts the input into pieces of these widths, so it matches encode only when every
        // element of a field encodes to this many bytes.
        final int xSize = this.field1.getOne().toByteArray().length;
        final int ySize = this.field2.getOne().toByteArray().length;
        this.sizes = new EncodingSizes(xSize, ySize);
    }

    public static <Curve1 extends EllipticCurve, Curve2 extends EllipticCurve> CompositePointEncoder<Curve1, Curve2> create(
            CompositeCurve<Curve1, Curve2> curve) {
        return new CompositePointEncoder<>(curve);
    }

    @Override
    public final byte[] encode(ECPoint point) {
        // The point is scaled first, because the component X and Y values are written exactly as
        // stored.
        point = point.scalePoint();
        final PairCoordinate composite = (PairCoordinate)point.coordinate;
        final ECPoint p1X = composite.pair.getFirst();
        final ECPoint p2X = composite.pair.getSecond();
        final byte[] x1 = p1X.coordinate.getX().toByteArray();
        final byte[] x2 = p2X.coordinate.getX().toByteArray();
        final byte[] y1 = p1X.coordinate.getY().toByteArray();
        final byte[] y2 = p2X.coordinate.getY().toByteArray();
        // The length is 1 plus the four element lengths; the tag is written into index 0 after the
        // copies.
        final byte[] xs = new byte[1 + x1.length + x2.length + y1.length + y2.length];
        System.arraycopy(x1, 0, xs, 1, x1.length);
        System.arraycopy(x2, 0, xs, 1 + x1.length, x2.length);
        System.arraycopy(y1, 0, xs, 1 + x1.length + x2.length, y1.length);
        System.arraycopy(y2, 0, xs, 1 + x1.length + x2.length + y1.length, y2.length);
        xs[0] = PointEncoder.uncompressedTag;
        return xs;
    }

    @Override
    public final ECPoint decode(final byte[] in, int bitsForType) throws DecodingException {
        if (in != null && in.length == this.sizes.encodedLength) {
            if ((in[0] & PointEncoder.uncompressedTag) != 0) {
                // x1 and x2 get first-field widths and y1 and y2 second-field widths. In encode's
                // order, x1 holds the first curve's X, y1 the second curve's X, x2 the first
                // curve's Y and y2 the second curve's Y.
                final byte[] x1 = new byte[this.sizes.xSize];
                final byte[] y1 = new byte[this.sizes.ySize];
                final byte[] x2 = new byte[this.sizes.xSize];
                final byte[] y2 = new byte[this.sizes.ySize];
                System.arraycopy(in, 1, x1, 0, x1.length);
                System.arraycopy(in, 1 + x1.length, y1, 0, y1.length);
                System.arraycopy(in, 1 + x1.length + y1.length, x2, 0, x2.length);
                System.arraycopy(in, 1 + x1.length + y1.length + x2.length, y2, 0, y2.length);
                // x holds both X values and y holds both Y values, with index 0 for the first
                // curve, as createPoint expects.
                final PrimeCharacteristicFieldElement[] x = new PrimeCharacteristicFieldElement[]{field1.newElement(x1),
                    field2.newElement(y1)};
                final PrimeCharacteristicFieldElement[] y = new PrimeCharacteristicFieldElement[]{field1.newElement(x2),
                    field2.newElement(y2)};
                return this.curve.createPoint(x, y);
            }
        }
        throw new DecodingException("Invalidly encoded EC point!");
    }

    static final class EncodingSizes {

        final int xSize;
        final int ySize;
        final int encodedLength;

        EncodingSizes(int xSize, int ySize) {
            this.xSize = xSize;
            this.ySize = ySize;
            // For example, widths of 32 and 48 bytes give 2·32 + 2·48 + 1 = 161 bytes.
            this.encodedLength = 2 * xSize + 2 * ySize + 1;
        }
    }

}
