package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

/**
 * Exceptions of this class are thrown by the <code>SignedReceipt</code> 
 * class when it is not allowed to create a signed receipt. This depends
 * on a number of constraints that especially arise out of a
 * <code>ReceiptRequest</code> attribute and an <code>MLExpansionHistory</code>
 * attribute. The circumstances preventing a receipt creation
 * are signalled by an ESS exception of the subclass <code>SignedReceiptException</code>.
 *
 */
public class SignedReceiptException extends ESSException
{

  /**
   * Signals that the message does not contain a <code>ReceiptRequest</code>
   * attribute at all. The <code>getReason</code> method will return this 
   * value in this case.
   */
  static public final int NO_RECEIPT_REQUEST = 0;

  /**
   * Signals that the <code>ReceiptRequest</code> attribute contains a receipt
   * list that does not include the receiver of this message. The
   * <code>getReason</code> method will return this value in this case.
   */
  static public final int NOT_IN_RECEIPTS_FROM_LIST = 1;

  /**
   * Signals that the <code>ReceiptPolicy</code> of the mailing list has the
   * value none, so no <code>Receipt</code> is to be sent. The
   * <code>getReason</code> method will return this value in this case.
   */
  static public final int ML_RECEIPT_POLICY_VALUE_NONE = 2;

  /**
   * Signals that the <code>ReceiptRequest</code> requests <code>Receipt</code>s
   * only from first tier recipients. If the receiver of this message is not a first
   * tier recipient the <code>getReason</code> method will 
   * return this value in this case.
   */
  static public final int NOT_A_FIRST_TIER_RECIPIENT = 3;

  /**
   * Signals that there were more than one signer infos to choose a
   * <code>ReceiptRequest</code> from but these requests are not identical with
   * respect to all parameters. 
   * If so the <code>getReason</code> method will 
   * return this value in this case.
   */
  static public final int RECEIPT_REQUEST_ATTRIBUTES_MISMATCH = 4;

  /**
   * Signals that there was an error while parsing the required attributes
   * for a receipt creation.
   */
  static public final int ATTRIBUTE_PARSING_ERROR = 5;

  // reason flag
  protected int reason_;
  
  /**
   * Creates a new <code>SignedReceiptException</code> without any reason and message.
   */
  public SignedReceiptException() {
    // reason_ stays 0, so getReason reports the same value as NO_RECEIPT_REQUEST.
    super();
  }

  /**
   * Creates a new <code>SignedReceiptException</code> with the specified message 
   * but without any reason specified.
   */
  public SignedReceiptException(String msg) {
    // reason_ stays 0, so getReason reports the same value as NO_RECEIPT_REQUEST.
    super(msg);
  }


  /**
   * Creates a new <code>SignedReceiptException</code> with the specified
   * reason flag. 
   * @param reason The reason for preventing to create a signed receipt. 
   * The reason should be one of the predefined reason flags.
   * @see #getReason()
   */
  public SignedReceiptException(int reason) {
    // The message comes from getReasonMsg, so a reason outside 0..5 gives an empty message while
    // getReason still returns that value.
    super(getReasonMsg(reason));
    reason_ = reason;
  }

  /**
   * Creates a new <code>SignedReceiptException</code> with the specified
   * reason number and an additional message specifying the exception.
   * @param reason The id of the reason described in this signed receipt exception.
   * @param message The human readable description of the error.
   * @see #getReason()
   */
  public SignedReceiptException(int reason, String message) {
    // The given message replaces the standard text for the reason, and getReasonMsg can still
    // supply that text.
    super(message);
    reason_ = reason;
    
  }

  /**
   * Returns the reason why this exception has occurred.
   * @return The reason id of the current exception.
   */
  public int getReason() {
    return reason_;
  }

  /**
   * Gets a human readable message for the stated reason id.
   * @return Gets a human readable message for the stated reason, or an
   * empty string for an unknown reason.
   */
  public static String getReasonMsg(int reason) {
    // The result starts empty, so an unknown reason yields "" rather than null.
    String experiencedError = "";
    switch (reason) {
    
      case NO_RECEIPT_REQUEST :
        experiencedError += "No signed receipt requested by the sender.";
        break;

      case NOT_IN_RECEIPTS_FROM_LIST :
        experiencedError += "No signed receipt requested from this recipient (not in receiptsFrom list).";
        break;

      case ML_RECEIPT_POLICY_VALUE_NONE :
        experiencedError += "Mail list receipt policy directs to not send a receipt (MLReceiptPolicy value of none).";
        break;

      case NOT_A_FIRST_TIER_RECIPIENT :
        experiencedError += "Receipts only requested from first tier recipients.";
        break;

      case RECEIPT_REQUEST_ATTRIBUTES_MISMATCH :
        experiencedError += "There are ReceiptRequest attributes in the SignedData layer that are not identical.";
        break;

      case ATTRIBUTE_PARSING_ERROR :
        experiencedError += "Error parsing required attribute.";
        break;

      default :
        break;
        
    }
    return experiencedError;
  }
}
