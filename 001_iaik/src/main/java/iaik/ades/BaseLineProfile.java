package iaik.ades;

/**
 * The baseline profile a signature complies with; the wrappers determine none yet and return null.
 */
public interface BaseLineProfile {
}
