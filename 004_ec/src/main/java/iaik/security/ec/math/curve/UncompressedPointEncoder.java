/*
 * Encodes a point as a tag byte followed by the bytes of x and then y, taken after scalePoint.
 * Decoding reverses this. It splits the bytes after the tag into two equal halves, turns each half
 * into an element of the curve's field, and builds the point through the curve.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;

/**
 * This class provides methods to encode/decode elliptic curve points in
 * uncompressed form<br>
 * 
 * <pre>
 *  uncompressedTag | x | y
 * </pre>
 * 
 */
final class UncompressedPointEncoder implements PointEncoder {

  private final EllipticCurve	         curve;
  private final GenericField field;
  
  UncompressedPointEncoder(final AbstractWeierstrassCurve curve) {
    this.curve = curve;
    this.field = curve.getField();
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointEncoder#encode(iaik.security.ec.math.curve.ECPoint)
	 */
  @Override
  public final byte[] encode(final ECPoint P) {
  	
    final ECPoint P0 = P.scalePoint();
    final Coordinate c = P0.coordinate;
    final byte[] x = c.getX().toByteArray();
    final byte[] y = c.getY().toByteArray();

    final byte[] b = new byte[1 + x.length + y.length];
    System.arraycopy(x, 0, b, 1, x.length);
    System.arraycopy(y, 0, b, 1 + x.length, y.length);
    b[0] = uncompressedTag;

    return b;
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointEncoder#decode(byte[], int)
	 */
  @Override
  public final ECPoint decode(final byte[] b, final int len)
      throws DecodingException {

    // Rejects null input, zero length, and an even len, because len - 1 must split into two equal
    // halves. It also rejects a first byte that has no bit in common with uncompressedTag.
    if (b == null || len == 0 || 
    		((len - 1) & 1) != 0 ||
        (b[0] & uncompressedTag) == 0) {
      throw new DecodingException("Invalidly encoded EC point!");
    }
    // For example, len = 65 gives l = 32, so x comes from b[1..32] and y from b[33..64].
    final int l = (len - 1) >> 1;

    final byte[] xb = new byte[l];
    final byte[] yb = new byte[l];
    System.arraycopy(b, 1, xb, 0, xb.length);
    System.arraycopy(b, 1 + xb.length, yb, 0, yb.length);
    final GenericFieldElement x = field.newElement(xb);
    final GenericFieldElement y = field.newElement(yb);
    return curve.newPoint(x, y);
  }

}
