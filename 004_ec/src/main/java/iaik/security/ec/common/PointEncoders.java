package iaik.security.ec.common;

/**
 * The encodings of elliptic curve points (ANSI X9.62 / SEC 1), and the default encoding used when
 * none is given.
 */
public enum PointEncoders {
  /** The x-coordinate and the parity of y, tag 0x02 or 0x03. */
  COMPRESSED((byte) 0x02),
  /** Both coordinates, tag 0x04. */
  UNCOMPRESSED((byte) 0x04);

  /**
   * Volatile so a default set by one thread is seen by the others; it applies to every caller of
   * the class.
   */
  private static volatile PointEncoders defaultEncoder = UNCOMPRESSED;

  private final byte encoding;

  PointEncoders(final byte encoding) {
    this.encoding = encoding;
  }

  /** The tag byte of the encoding. */
  public byte getEncoding() {
    return encoding;
  }

  public static PointEncoders getDefaultPointEncoder() {
    return defaultEncoder;
  }

  public static void setDefaultPointEncoder(final PointEncoders encoder) {
    defaultEncoder = encoder;
  }
}
