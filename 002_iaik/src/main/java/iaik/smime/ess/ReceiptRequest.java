package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;

/**
 * The receipt request attribute represents a request for a signed receipt.
 * Receipts may be requested from the message recipient by the originator of a
 * message. The receiptRequest attribute type specifies the following
 * information about the receipts that are being requested (via a
 * ReceiptRequest ASN.1 type). <br>
 * This is used for the SignerInfo's Signed Attributes.
 * 
 */
public class ReceiptRequest extends ESSAttributeValue {

  /**
   * Debug flag.
   */
  private static boolean debugMode = false;
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Class objects are cached lazily so Class.forName runs at most once per class.
   */
  static Class receiptRequestClass;
  static Class generalNamesClass;

  // register this receiptRequest:
  static {
    // Registering maps the receiptRequest OID to this class so attribute parsing creates
    // ReceiptRequest values.
    Attribute.register(ObjectID.receiptRequest,
      (receiptRequestClass != null) ? receiptRequestClass
        : (receiptRequestClass = classForName("iaik.smime.ess.ReceiptRequest")));
  }

  /**
   * The object identifier (Attribute Type) of this class.
   */
  public static final ObjectID oid = ObjectID.receiptRequest;

  /**
   * Constant for the maximum number of entries in receiptsTo.
   */
  public static final int UP_RECEIPTS_TO = 16;

  /**
   * The signedContentIdentifier field contains an identifier that uniquely
   * identifies a particular signed content (within a particular context). It is
   * used to link receipts with a given signed content.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * The receiptsFrom field contains information on who is requested to provide
   * receipts.
   */
  private ReceiptsFrom receiptsFrom;

  /**
   * This field contains a sequence of receipt recipients that is different than
   * the list of users specified in the message envelope.
   */
  private GeneralNames[] receiptsTo;

  /**
   * Default constructor.
   */
  public ReceiptRequest() {
  }

  /**
   * Creates a new receiptRequest with the given parameters.
   * 
   * @param signedContentIdentifier
   *          An identifier that uniquely identifies a particular signed
   *          content.
   * @param receiptsFrom
   *          The field contains information on who is requested to provide
   *          receipts.
   * @param receiptsTo
   *          This field contains a sequence of receipt recipients that is
   *          different than the list of users specified in the message
   *          envelope.
   * @throws IllegalArgumentException
   *           if the given content identifier or receiptsFrom are null or the
   *           receiptsTo list is null, empty or contains more than
   *           UP_RECEIPTS_TO entries.
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier,
    ReceiptsFrom receiptsFrom, GeneralNames[] receiptsTo) {
    this();

    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Missing signed content identifier!");
    }
    if (receiptsFrom == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Missing reciptsFrom!");
    }
    if ((receiptsTo == null) || (receiptsTo.length == 0)) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Empty reciptsTo list!");
    }
    // receiptsTo must hold 1 to UP_RECEIPTS_TO (16) entries; the same range is checked on decode
    // and encode.
    if (receiptsTo.length > UP_RECEIPTS_TO) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Too many entries in reciptsTo list!");
    }

    // everything ok, add parameters:
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;
    this.receiptsTo = receiptsTo;
  }

  /**
   * Creates a new receiptRequest with the given parameters.
   * 
   * @param signedContentIdentifier
   *          An identifier that uniquely identifies a particular signed
   *          content.
   * @param receiptsFrom
   *          The field contains information on who is requested to provide
   *          receipts.
   * @param receiptsToAddresses
   *          This field contains a sequence of receipt recipients as rfc822
   *          email addresses.
   * @throws IllegalArgumentException
   *           if the given content identifier or receiptsFrom are null or the
   *           receiptsTo list is null or empty or contains more than
   *           UP_RECEIPTS_TO entries or an email address is incorrectly
   *           formatted.
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier,
    ReceiptsFrom receiptsFrom, String[] receiptsToAddresses) {
    this();

    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Missing signed content identifier!");
    }
    if (receiptsFrom == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Missing reciptsFrom!");
    }
    if ((receiptsToAddresses == null) || (receiptsToAddresses.length == 0)) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Empty reciptsTo list!");
    }
    if (receiptsToAddresses.length > UP_RECEIPTS_TO) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. "
        + "Too many entries in reciptsTo list!");
    }

    // everything ok, add parameters:
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;
    // fill receiptsTo...

    this.receiptsTo = new GeneralNames[receiptsToAddresses.length];
    // Each address needs an "@"; the parsed address is wrapped as a single rfc822Name
    // GeneralNames.
    for (int i = 0; i < receiptsToAddresses.length; i++) {
      // sanity check:
      if (receiptsToAddresses[i].indexOf("@") == -1) {
        throw new IllegalArgumentException("Invalid rfc822 email address: " +
          receiptsToAddresses[i]);
      }
      receiptsTo[i] =
        new GeneralNames(new GeneralName(GeneralName.rfc822Name,
          ESSUtil.parseAddress(receiptsToAddresses[i])));
    }
  }

  /**
   * Creates a new ReceiptRequest from the given DER encoded ASN.1 type.
   * 
   * @param receiptRequest
   *          The DER encoded ReceiptRequest object.
   * @exception CodingException
   *              if the creation of the ReceiptRequest object fails, e.g., due
   *              to its invalid ASN.1 coding.
   */
  public ReceiptRequest(ASN1Object receiptRequest) throws CodingException {
    this();

    decode(receiptRequest);
  }

  /**
   * Returns the signed content identifier.
   * 
   * @return the signed content identifier.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }

  /**
   * Returns the receiptsFrom field.
   * 
   * @return the receiptsFrom.
   */
  public ReceiptsFrom getReceiptsFrom() {
    return receiptsFrom;
  }

  /**
   * Returns the receiptsTo list.
   * 
   * @return the receiptsTo list.
   */
  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  /**
   * Returns a string array with the email addresses from receiptsTo.
   * 
   * @return An string array with the email addresses from the receiptsTo.
   */
  public String[] getReceiptsToAddresses() {
    return ESSUtil.getMailAddresses(receiptsTo);
  }

  /**
   * Checks if the given object is syntactically equal to this receipt request.
   * 
   * @param obj
   *          the object to compare.
   * @return true if the encoding of this receipt request and the obj's
   *         encoding are syntactically equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ReceiptRequest)) {
      return false;
    }

    ReceiptRequest other = (ReceiptRequest) obj;
    try {
      byte[] thisEncoded = DerCoder.encode(toASN1Object());
      byte[] otherEncoded = DerCoder.encode(other.toASN1Object());
      // Equality compares the full DER encodings, so both objects must encode; one that cannot
      // encode is unequal, even to an object with identical fields.
      return CryptoUtils.equalsBlock(thisEncoded, otherEncoded);
    } catch (CodingException cdgEx) {
      // at least one of the objects cannot be encoded
      return false;
    }
  }

  /**
   * Returns the hash code of this receipt request. It uses only the signed
   * content identifier field.
   * 
   * @return The has code.
   */
  public int hashCode() {
    // Only the content identifier is hashed, so equal requests share a hash code; a request made
    // by the default constructor throws NullPointerException here.
    return signedContentIdentifier.hashCode();
  }

  /**
   * Decodes this ReceiptRequest from its ASN.1 encoding.
   * 
   * @param object
   *          The ASN1 object to decode from.
   */
  public void decode(ASN1Object object) throws CodingException {
    // check for correct ASN.1 type:
    ASN asnType = object.getAsnType();
    // The encoding must be a SEQUENCE of exactly three components, in the order identifier,
    // receiptsFrom, receiptsTo.
    if (!asnType.equals(ASN.SEQUENCE)) {
      throw new CodingException("Invalid ReceiptRequest encoding: " + asnType +
        ". Expected SEQUENCE!");
    }

    // here follows the receiptRequest...
    if (object.countComponents() != 3) {
      throw new CodingException(
        "Invalid ReceiptRequest encoding. Invalid " +
          "number of components: " + object.countComponents());
    }

    // 1. get the signed content identifier:
    this.signedContentIdentifier =
      new ContentIdentifier((ASN1Object) object.getComponentAt(0));
    // A constructor never returns null, so these checks never fire; a bad component fails inside
    // the constructor call instead.
    if (signedContentIdentifier == null) {
      throw new CodingException("Missing signed content identifier!");
    }

    // 2. get receiptsFrom:
    this.receiptsFrom =
      new ReceiptsFrom((ASN1Object) object.getComponentAt(1));
    if (receiptsFrom == null) {
      throw new CodingException("Missing receiptsFrom!");
    }

    // 3. get receiptsTo:
    this.receiptsTo = (GeneralNames[]) ASN.parseSequenceOf(
        (ASN1Object) object.getComponentAt(2),
        (generalNamesClass != null) ? generalNamesClass
          : (generalNamesClass = classForName("iaik.asn1.structures.GeneralNames")));
    // The same 1 to 16 range as in the constructors is enforced on decoded input.
    if ((receiptsTo == null) || (receiptsTo.length == 0)) {
      throw new CodingException("Empty reciptsTo list!");
    }
    if (receiptsTo.length > UP_RECEIPTS_TO) {
      throw new CodingException("Too many entries in reciptsTo list!");
    }

  }

  /**
   * Returns the ASN.1 encoding of this ReceiptRequest attribute.
   * 
   * @return The DER encoded ASN.1 type <tt>ReceiptRequest</tt>.
   * @exception CodingException
   *              if the creation of the ASN.1 encoded ReceiptRequest attribute
   *              fails.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // check if we have all required fields:
    // 1. signedContentIdentifier
    if (this.signedContentIdentifier == null) {
      throw new CodingException("Missing signed content identifier!");
    }
    // 2. receiptsFrom:
    if (this.receiptsFrom == null) {
      throw new CodingException("Missing receiptsFrom!");
    }
    // 3. receiptsTo:
    if ((receiptsTo == null) || (receiptsTo.length == 0)) {
      throw new CodingException("Empty reciptsTo list!");
    }
    if (receiptsTo.length > UP_RECEIPTS_TO) {
      throw new CodingException("Too many entries in reciptsTo list!");
    }

    // build encoding:
    SEQUENCE receiptRequest = new SEQUENCE();

    // 1. signedContentIdentifier:
    receiptRequest.addComponent(signedContentIdentifier.toASN1Object());

    // 2. receiptsFrom:
    receiptRequest.addComponent(receiptsFrom.toASN1Object());

    // 3. receiptsTo:
    receiptRequest.addComponent(ASN.createSequenceOf(receiptsTo));

    // done!
    return receiptRequest;
  }

  /**
   * Returns the object identifier of this ESSAttributeValue.
   * 
   * @return The oid.
   */
  public ObjectID getAttributeType() {
    return ReceiptRequest.oid;
  }

  /**
   * Returns a string representation of this ReceiptRequest instance.
   * 
   * @return The string representation.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of this ReceiptRequest instance. The flag
   * 'verbose' specifies whether to include the whole receipt list or just the
   * number of entries in the receipt list.
   * 
   * @param verbose
   *          Whether to include the whole receipt lists or just the number of
   *          their entries.
   * @return The string representation.
   */
  public String toString(boolean verbose) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    // receiptsFrom is dereferenced without a check, so a default constructed request throws here.
    buffer.append(receiptsFrom.toString(verbose) + "\n");
    if ((receiptsTo == null) || (receiptsTo.length <= 0)) {
      buffer.append("Empty receiptsTo list");
    } else {
      int number = receiptsTo.length;
      buffer.append("Receipts should be sent to " + number +
        ((number == 1) ? " user" : " users"));
      if (verbose) {
        buffer.append(":");
        for (int i = 0; i < number; i++) {
          buffer.append("\nUser No " + (i + 1) + ": " + receiptsTo[i]);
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
      // A missing class is turned into an Error, which is not a checked exception.
      throw new NoClassDefFoundError(cnfEx.getMessage());
    }
  }

}
