/*
 * Decodes compressed points of a Weierstrass curve over a prime, binary or quadratic extension
 * field. The constructor accepts the curve only for those field kinds. decode reads the
 * x-coordinate from the bytes after a tag byte and asks the curve for the y that matches the tag's
 * lowest bit.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;

/**
 * General encoding class for a specific curve.
 */
abstract class AbstractPointEncoder implements PointCompressorDecompressor {

  final AbstractWeierstrassCurve curve;

  final GenericField field;


  /**
   * Create an instance for the given curve.
   *
   * @param curve the curve whose points are encoded
   */
  AbstractPointEncoder(AbstractWeierstrassCurve curve) {
    switch (curve.getField().getFieldType()) {
      case PRIME_FIELD:
      case BINARY_FIELD:
        this.curve = curve;
        this.field = curve.getField();
        break;
      // An extension field of any degree other than 2 skips the break below and reaches the
      // default branch, so it is rejected as well.
      case EXTENSION_FIELD:
        ExtensionField fieldAsExtended = (ExtensionField) curve.getField();
        // only quadratic extensions are supported
        if (fieldAsExtended.getDegreeOverBaseField() == 2) {
          this.curve = curve;
          this.field = curve.getField();
          break;
        }
      default: // fall through
        throw new UnsupportedOperationException("Point encoding is currently not supported for this type of field!");
    }
  }


  @Override
  public final ECPoint decode(byte[] encoded, int fieldBytes) throws DecodingException {
    if (encoded == null || encoded.length == 0 || (encoded[0] & compressedTag) == 0) {
      throw new DecodingException("Invalid encoded EC point!");
    } else {
      // The lowest bit of the tag byte is what findYWithBit uses to choose the y-coordinate.
      int parity = encoded[0] & 1;

      // Copies the fieldBytes - 1 bytes that follow the tag byte; with fieldBytes 33, for example,
      // bytes 1 to 32 are taken.
      byte[] temp = new byte[fieldBytes - 1];
      System.arraycopy(encoded, 1, temp, 0, temp.length);

      GenericFieldElement curveX = this.field.newElement(temp);

      GenericFieldElement curveY = this.curve.findYWithBit(curveX, parity);

      // A null y means the curve found no point with this x.
      if (curveY == null) {
        throw new DecodingException("x is not a valid x-coordinate on " + this.curve + "!");
      }

      return this.curve.newPoint(curveX, curveY);
    }
  }


}
