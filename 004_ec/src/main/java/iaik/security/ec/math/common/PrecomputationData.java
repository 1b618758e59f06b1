package iaik.security.ec.math.common;

/**
 * Data precomputed for a value (a field element or a curve point) to speed up multiplications with
 * it.
 */
public interface PrecomputationData {

  /** The number of precomputed entries. */
  int getDataSize();

  /** The precomputed entries. */
  Object getData();

  /** The value the data was computed for. */
  Object getOriginalValue();
}
