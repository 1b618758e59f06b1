package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;

/**
 * This class defines the ReceiptsFrom ASN.1 syntax for recipients.
 * 
 * <pre>
 *   ReceiptsFrom ::= CHOICE {
 *    allOrFirstTier [0] AllOrFirstTier,
 *    -- allOrFirstTier: integer value
 *    --     0 (all), 1 (first)
 *    receiptList [1] SEQUENCE OF GeneralNames }
 * 
 *   AllOrFirstTier ::= INTEGER { } -- { allReceipts(0), firstTierReceipts(1) }
 * </pre>
 * 
 */
public class ReceiptsFrom {

  /**
   * Code to specify the all receipts option.
   */
  public static final int ALL_RECIPIENTS = 0;

  /**
   * Code to specify the first tier receipts option.
   */
  public static final int FIRST_TIER_RECIPIENTS = 1;

  /**
   * The allOrFirstTier option, or -1 if the receiptList option is used.
   */
  private int allOrFirstTier = -1;

  /**
   * If explicit receipt addressees are provided, their names are contained
   * here.
   */
  private GeneralNames[] receiptList;

  /**
   * Cached lazily for parsing receiptList entries.
   */
  static Class generalNamesClass;

  /**
   * The Constructor.
   */
  ReceiptsFrom() {
  }

  /**
   * The constructor based on the allOrFirstTier option.
   * 
   * @param allOrFirstTier
   *          Indicates whether receipts are requested for all, i.e., all or
   *          just the first tier (direct) recipients.
   * @throws IllegalArgumentException
   *           if the given option is not one of the allowed values, i.e. only
   *           0 or 1 are allowed values.
   */
  public ReceiptsFrom(int allOrFirstTier) throws IllegalArgumentException {
    this();

    // sanity check:
    if ((allOrFirstTier != ALL_RECIPIENTS)
        && (allOrFirstTier != FIRST_TIER_RECIPIENTS)) {

      throw new IllegalArgumentException(
          "Cannot create ReceiptsFrom. Illegal AllOrFirstTier value: " +
              allOrFirstTier);
    }

    // set parameter:
    this.allOrFirstTier = allOrFirstTier;
  }

  /**
   * The constructor based on the receiptList option using general names to
   * specify the recipients.
   * 
   * @param receiptList
   *          The names of the receipt addresses.
   * @throws IllegalArgumentException
   *           if the given parameter is null.
   */
  public ReceiptsFrom(GeneralNames[] receiptList)
      throws IllegalArgumentException {
    this();

    // sanity check:
    if (receiptList == null) {
      // Unlike the String[] constructor, an empty array is accepted here.
      throw new IllegalArgumentException(
          "Cannot create ReceiptsFrom. Missing receiptList.");
    }

    // set parameter:
    this.receiptList = receiptList;
  }

  /**
   * The constructor based on the receiptList option using an array of
   * rfc822Name format Mail addresses.
   * 
   * @param receiptList
   *          The addressess of the receipt.
   * @throws IllegalArgumentException
   *           if the given parameter is null or empty or an address contains
   *           no "@".
   */
  public ReceiptsFrom(String[] receiptList) throws IllegalArgumentException {
    this();

    // sanity check:
    if ((receiptList == null) || (receiptList.length == 0)) {
      throw new IllegalArgumentException(
          "Cannot create ReceiptsFrom. Missing receiptList.");
    }

    // set parameter:
    this.receiptList = new GeneralNames[receiptList.length];
    for (int i = 0; i < receiptList.length; i++) {
      // Only the presence of "@" is checked; unlike ReceiptRequest, the address is stored without
      // parsing.
      if (receiptList[i].indexOf("@") == -1) {
        throw new IllegalArgumentException("Invalid rfc822 email address: " +
            receiptList[i]);
      }
      this.receiptList[i] =
          new GeneralNames(new GeneralName(GeneralName.rfc822Name,
              receiptList[i]));
    }

  }

  /**
   * Creates a new ReceiptsFrom class from the given ASN.1 object.
   * 
   * @param receiptsFrom
   *          The encoding of the object.
   * @exception CodingException
   *              if the given object cannot be parsed correctly or contains
   *              illegal values.
   */
  public ReceiptsFrom(ASN1Object receiptsFrom) throws CodingException {
    this();

    decode(receiptsFrom);
  }

  /**
   * Returns an integer value indicating the option used for specifying the
   * recipients. The result can be one of:
   * <ul>
   * <li>ReceiptsFrom.ALL_RECIPIENTS (indicating that receipts where requested
   * from all receipients)</li>
   * <li>ReceiptsFrom.FIRST_TIER_RECIPIENTS (indicating that receipts were
   * requested only from the direct recipients)</li>
   * <li>-1 if the recipients where specified using a list.</li>
   * </ul>
   * 
   * @return the option code or -1 if the recipients where specified using a
   *         list.
   */
  public int getAllOrFirstTier() {
    return allOrFirstTier;
  }

  /**
   * Returns the list of recipients, using the GeneralNames data structure, or
   * null if the recipients were specified using some other option.
   * 
   * @return the recipient list or null.
   */
  public GeneralNames[] getReceiptList() {
    return receiptList;
  }

  /**
   * Returns the mail addresses present in the receipient list, or null if the
   * list is null or empty.
   * 
   * @return an array of email addresses for the recipients or null.
   */
  public String[] getRecipientAddresses () {
    if ((receiptList != null) && (receiptList.length != 0)) {
      return ESSUtil.getMailAddresses(receiptList);
    }
    return null;
  }

  /**
   * Decodes this ReceiptsFrom from its ASN.1 encoding.
   * 
   * @param encoding
   *          The encoded ReceiptsFrom object.
   * @exception CodingException
   *              if the given object cannot be parsed correctly or contains
   *              illegal values.
   */
  public void decode(ASN1Object encoding) throws CodingException {
    if (!encoding.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid ASN.1 type. Expected CON SPEC!");
    }
    CON_SPEC conSpec = (CON_SPEC) encoding;
    // detect whether the allOrFirstTier or the receiptList option was used:
    int option = encoding.getAsnType().getTag();

    // The context tag selects the CHOICE arm: 0 is an implicitly tagged INTEGER, 1 an implicitly
    // tagged SEQUENCE OF GeneralNames; any other tag is rejected.
    if (option == 0) {
      // handle AllOrFirstTier
      conSpec.forceImplicitlyTagged(ASN.INTEGER);

      // The integer is narrowed to int before the range check, so a very large encoded value may
      // wrap before being compared.
      allOrFirstTier =
          (((BigInteger) ((INTEGER) encoding.getValue()).getValue()).intValue());

      if ((allOrFirstTier != ALL_RECIPIENTS)
          && (allOrFirstTier != FIRST_TIER_RECIPIENTS)) {

        throw new CodingException("Illegal AllOrFirstTier value: " +
            allOrFirstTier);
      }

      return;
    } else if (option == 1) {
      // handle receiptList
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);

      receiptList =
          (GeneralNames[]) ASN.parseSequenceOf((ASN1Object) encoding.getValue(),
              (generalNamesClass != null) ? generalNamesClass
                  : (generalNamesClass = classForName("iaik.asn1.structures.GeneralNames")));
      return;
    } else {
      throw new CodingException("Invalid tag for ReceiptsFrom encoding: " +
          option);
    }

  }

  /**
   * Returns the ASN.1 encoding of this ReceiptsFrom object.
   * 
   * @return The ASN.1 encoding.
   * @exception CodingException
   *              if the encoding fails.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // decide: allOrfirstTier or recipientList?
    if (allOrFirstTier != -1) {
      // allOrFirstTier set (0 or 1) takes priority; -1 selects the receipt list.
      return new CON_SPEC(0, new INTEGER(allOrFirstTier), true);
    }

    // use the receipt list...
    try {
      return new CON_SPEC(1, ASN.createSequenceOf(receiptList), true);
    } catch (CodingException cdgEx) {
      throw new InternalErrorException(
          "Error building ASN.1 receiptList: " + cdgEx.toString(), cdgEx);
    }
  }

  /**
   * Compares this ReceiptsFrom object with the given object. Implements
   * equality by comparing the allOrFirstTier values or the encodings of the
   * receipt lists using the iaik.utils.CryptoUtils.equalsBlock method.
   * 
   * @param obj
   *          The object to be checked for equality.
   * @return true if the given object equals this object, false otherwise.
   * @see iaik.utils.CryptoUtils
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ReceiptsFrom)) {
      return false;
    }

    ReceiptsFrom other = (ReceiptsFrom) obj;

    // When this side uses allOrFirstTier, only those values are compared, so a list based other,
    // whose value is -1, never matches.
    if (allOrFirstTier != -1) {
      return (allOrFirstTier == other.allOrFirstTier);
    }

    if ((receiptList == null) || (other.receiptList == null)) {
      return (receiptList == null) && (other.receiptList == null);
    }

    try {
      byte[] thisEncoded = DerCoder.encode(ASN.createSequenceOf(receiptList));
      byte[] otherEncoded =
          DerCoder.encode(ASN.createSequenceOf(other.receiptList));
      return CryptoUtils.equalsBlock(thisEncoded, otherEncoded);
    } catch (CodingException cdgEx) {
      return false;
    }
  }

  /**
   * Returns the hashcode of this object, which is the allOrFirstTier value.
   * 
   * @return The allOrFirstTier value.
   */
  public int hashCode() {
    // Every list based instance hashes to -1, which keeps hashCode consistent with equals.
    return allOrFirstTier;
  }

  /**
   * Returns a string representation of this ReceiptsFrom object.
   * 
   * @return The String representation of this object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this ReceiptsFrom object.
   * 
   * @param verbose
   *          whether to return the full list of address names or the number of
   *          addresses only.
   * @return The String representation of this object.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();
    if (allOrFirstTier != -1) {
      buffer.append("allOrFirstTier: " + allOrFirstTier +
          ((allOrFirstTier == ALL_RECIPIENTS) ? " (all receipts)"
              : " (first tier recipients)"));
    } else {
      if ((receiptList == null) || (receiptList.length <= 0)) {
        buffer.append("Empty receiptList");
      } else {
        int number = receiptList.length;
        buffer.append("Request receipts from " + number +
            ((number == 1) ? " recipient" : " recipients"));
        if (verbose) {
          buffer.append(":");
          for (int i = 0; i < number; i++) {
            buffer.append("\nRecipient No " + (i + 1) + ": " + receiptList[i]);
          }
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the Class object for the specified class name.
   * 
   * @param className
   *          The name of the class.
   * @return The class object.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfEx) {
      throw new NoClassDefFoundError(cnfEx.getMessage());
    }
  }
}
