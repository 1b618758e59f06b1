package iaik.ades;

/**
 * The kinds of AdES signatures a wrapper can stand for.
 */
public enum AdESSignatureType {
  /**
   * One constant per AdES format; ordinal() follows this declaration order.
   */
  CAdES, PAdES, XAdES
}
