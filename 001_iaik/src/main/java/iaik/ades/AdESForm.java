package iaik.ades;

/**
 * The AdES form of a signature; the wrappers determine none yet and return null.
 */
public interface AdESForm {
}
