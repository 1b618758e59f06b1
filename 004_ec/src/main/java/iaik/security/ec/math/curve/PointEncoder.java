package iaik.security.ec.math.curve;

import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.errorhandling.DecodingException;

/** 
 * Interface for methods to encode elliptic curve points to and decode them
 * from byte arrays.
 * 
 */
interface PointEncoder {
	
  /**
   * These tag bytes are shared by all encoders and taken from the public PointEncoders values.
   */
  static final byte compressedTag = PointEncoders.COMPRESSED.getEncoding();
  /**
   * As interface constants, both tags are read once, when the interface is initialized.
   */
  static final byte uncompressedTag = PointEncoders.UNCOMPRESSED.getEncoding();
	
	/**
	 * The result starts with a tag byte, followed by coordinate bytes.
	 */
	byte[] encode(final ECPoint P);

  /**
   * Decodes an elliptic curve point from a byte array.
   * 
   * @param b
   *          the input byte array
   * @param len
   *          length of the encoded point
   * @return Decoded elliptic curve point
   * @throws DecodingException
   *           if b does not contain a valid encoding of an elliptic curve point
   */
  ECPoint decode(final byte[] b, final int len)
      throws DecodingException;
}
