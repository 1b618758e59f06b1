package iaik.server.modules.xmlverify;

/**
 * The result of the verification of an XML signature.
 */
public interface XMLSignatureVerificationResult {

  /**
   * @return whether the XML signature passed the core validation (signature value and
   *         references).
   */
  public boolean isSignatureValid();
}
