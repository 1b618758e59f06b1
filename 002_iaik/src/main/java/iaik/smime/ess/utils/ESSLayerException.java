package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

/**
 * An exception that indicates a problem during processing of an ESSLayer.
 * 
 */
public class ESSLayerException extends ESSException {
  /**
   * A problem occurred during parsing the data representing a layer.
   */
  public static final int CONTENT_PARSING_PROBLEM = 0;

  /**
   * The key for decrypting the content encrypting key is not available.
   */
  public static final int NO_DECRYPTION_KEY = 1;

  /**
   * A problem occurred during decryption of the encrypted CEK value.
   */
  public static final int CEK_DECRYPTION_ERROR = 2;

  /**
   * A problem occured during parsing ESS attributes contained in a signed
   * layer.
   */
  public static final int ATTRIBUTE_PARSING_ERROR = 3;

  /**
   * Multiple occurances of an attribute in a signed layer were detected, but
   * the ones differ.
   */
  public static final int ATTRIBUTE_MISMATCH = 4;

  /**
   * An expansion loop of ESS mail lists was detected.
   */
  public static final int MAIL_LIST_EXPANSION_LOOP = 5;

  /**
   * An access by an one of the recipients is denied by a SecurityLabel
   * attribute.
   */
  public static final int SECURITY_LABEL = 6;

  /**
   * A ReceiptRequest attribute is not allowed in the outer layer.
   */
  public static final int RECEIPT_REQUEST_IN_OUTER_LAYER = 7;

  /**
   * The signature verification of a layer failed.
   */
  public static final int SIGNATURE_VERIFICATION_ERROR = 8;

  private int reason;
  private Exception wrappedException;
  private ESSLayer layer;

  /**
   * Creates an ESSLayerException for the specified layer.
   * 
   * @param reason
   *          the reason for this exception, this parameter should be one of
   *          predefined constants.
   * @param layer
   *          the layer for which this exception was thrown.
   */
  public ESSLayerException(int reason, ESSLayer layer) {
    // The message is only the reason text; an unknown reason code gives an empty message.
    super(ESSLayerException.getReasonMsg(reason));
    this.reason = reason;
    this.layer = layer;
  }

  /**
   * Creates an ESSLayerException.
   * 
   * @param reason
   *          the reason for this exception, this parameter should be one of
   *          predefined constants.
   * @param message
   *          a detail message for this exception.
   * @param layer
   *          the ESSLayer for which this exception was thrown.
   */
  public ESSLayerException(int reason, String message, ESSLayer layer) {
    // Reason text and detail message are joined by one space, e.g. "No decryption key. abc".
    super(ESSLayerException.getReasonMsg(reason) + " " + message);
    this.reason = reason;
    this.layer = layer;
  }

  /**
   * Creates an ESSLayerException.
   * 
   * @param reason
   *          the reason for this exception, this parameter should be one of
   *          predefined constants.
   * @param wrappedException
   *          another exception that causes this ESSLayerException.
   * @param layer
   *          the ESSLayer for which this exception was thrown.
   */
  public ESSLayerException(int reason, Exception wrappedException, ESSLayer layer) {
    // wrappedException must not be null, because its message is read while building this one.
    super(ESSLayerException.getReasonMsg(reason) + " " + wrappedException.getMessage());
    this.reason = reason;
    this.wrappedException = wrappedException;
    this.layer = layer;
  }

  /**
   * Creates an ESSLayerException.
   * 
   * @param reason
   *          the reason for this exception, this parameter should be one of
   *          predefined constants.
   * @param message
   *          a detail message for this exception.
   * @param wrappedException
   *          another exception that causes this ESSLayerException.
   * @param layer
   *          the ESSLayer for which this exception was thrown.
   */
  public ESSLayerException(int reason, String message, Exception wrappedException, ESSLayer layer) {
    // Only the caller's message is used here; the reason text is not prepended, unlike the other
    // constructors.
    super(message);
    this.reason = reason;
    this.wrappedException = wrappedException;
    this.layer = layer;
  }

  /**
   * Returns the reason for this exception.
   * 
   * @return the reason for this exception.
   */
  public int getReason() {
    return reason;
  }

  /**
   * Returns an exception that causes this exception.
   * 
   * @return an exception that causes this exception, null if none.
   */
  public Exception getWrappedException() {
    return wrappedException;
  }

  /**
   * Returns the ESSLayer for which this exception occurred.
   * 
   * @return the ESSLayer for which this exception occurred.
   */
  public ESSLayer getLayer() {
    return layer;
  }

  /**
   * Returns the String representation of the specified reason parameter.
   * 
   * @param reason
   *          one of the predefined reason codes.
   * @return the corresponding String representation.
   */
  public static String getReasonMsg(int reason) {
    // Codes outside 0 to 8 fall through to the default and return the empty string.
    String msg = "";
    switch (reason) {
    case CONTENT_PARSING_PROBLEM:
      msg = "Error parsing content.";
      break;
    case NO_DECRYPTION_KEY:
      msg = "No decryption key.";
      break;
    case CEK_DECRYPTION_ERROR:
      msg = "Error decrypting content encryption key.";
      break;
    case ATTRIBUTE_PARSING_ERROR:
      msg = "Error parsing attribute.";
      break;
    case ATTRIBUTE_MISMATCH:
      msg = "Attributes not identical as required.";
      break;
    case MAIL_LIST_EXPANSION_LOOP:
      msg = "Mail list expansion loop deteceted!";
      break;
    case SECURITY_LABEL:
      msg = "Access denied by SecurityLabel attribute.";
      break;
    case RECEIPT_REQUEST_IN_OUTER_LAYER:
      msg = "ReceipRequest attribute not allowed in outer layer.";
      break;
    case SIGNATURE_VERIFICATION_ERROR:
      msg = "Signature verification error.";
      break;
    default:
      break;
    }
    return msg;
  }
}
