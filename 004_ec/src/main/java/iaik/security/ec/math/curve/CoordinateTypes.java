package iaik.security.ec.math.curve;

/**
 * A coordinate system for the points of a curve.
 */
public interface CoordinateTypes {
}
