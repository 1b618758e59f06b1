package iaik.security.ec.math.curve;

/**
 * Interface to compress a point to a byte array and reconstruct a point from such a byte array (representation).
 */
public interface PointCompressorDecompressor extends PointEncoder {

}
