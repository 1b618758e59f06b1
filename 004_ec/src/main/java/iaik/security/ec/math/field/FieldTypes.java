package iaik.security.ec.math.field;

/**
 * The kinds of finite fields the library works with.
 */
public enum FieldTypes {
  /** A prime field GF(p). */
  PRIME_FIELD,
  /** A binary field GF(2^m). */
  BINARY_FIELD,
  /** An extension field GF(p^k). */
  EXTENSION_FIELD
}
