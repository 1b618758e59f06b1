package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

/**
 * Encodes elliptic curve points over prime fields or extension fields over
 * prime fields in compressed form: the x-coordinate, preceded by the
 * compressed tag combined with the lowest bit of the y-coordinate.
 *
 */
final class CompressedPointEncoder extends AbstractPointEncoder {

	CompressedPointEncoder(final AbstractCurve curve) {
		super(curve);
	}
	
	/* (non-Javadoc)
	 * @see iaik.security.ec.math.curve.PointEncoder#encode(iaik.security.ec.math.curve.ECPoint)
	 */
	@Override
	public final byte[] encode(final ECPoint P) {

    switch (this.field.getFieldType()) {
    case PRIME_FIELD:
    case EXTENSION_FIELD: {
    	
	    // The point is normalized so that x and y are its affine values.
	    final ECPoint P0 = P.scalePoint();
	    final Coordinate c = P0.coordinate;

	    final byte[] x = c.getX().toByteArray();
	    final byte[] b = new byte[1 + x.length];
	    System.arraycopy(x, 0, b, 1, x.length);
	    b[0] = PointEncoder.compressedTag;
	    // The tag is saved before b[0] is overwritten with the tag combined with the parity bit.
	    final byte tag = b[0];

	    final PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement) c.getY();
	    final int bit;
	    if (y instanceof PrimeFieldElement) {
	      bit = ((PrimeFieldElement) y).getBit(0);
	    } else {
	      // descend to the lowest prime field component of the extension field element
	      PrimeCharacteristicFieldElement element = y;
	      // Each step takes component 0 until a prime field element is reached.
	      while ((element = ((ExtensionFieldElement) element).getValue(0)) instanceof ExtensionFieldElement) {}
	      bit = ((PrimeFieldElement) element).getBit(0);
	    }
	    // XOR with bit 0 assumes the tag's low bit is clear, so the decoder can recover the y bit
	    // from the tag.
	    b[0] = (byte) (tag ^ bit);
	    return b;
    }

    default:
    	// Only prime and extension fields over primes have the y bit this encoding uses.
    	throw new UnsupportedOperationException("Point encoding not supported for curves over the given field!");
	    
    }
	}

}
