package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Parses a message for needed <code>SignerInfo</code>s with <code>ReceiptRequest</code> 
 * attributes and creates <code>Receipt</code>s or <code>ReceiptContents</code>.
 *
 */
public class SignedReceipt
{

  // SignerInfo list.
  private SignerInfo[] signerInfos;
  // Parsed ReceiptRequest attribute.
  private ReceiptRequest receiptRequest;
  // Parsed outer ML expansion history.
  private MLExpansionHistory mlExpansionHistory;
  // Addresses to which the receipt should be sent.
  private GeneralNames[] receiptsTo;
  // The sender address of the outgoing message the receipt is part of.
  private String senderAddress;
  // Used for debug output.
  protected PrintWriter debugWriter_;

  /**
   * Creates a new <code>SignedReceipt</code> from the given <code>SignedContent</code>
   * objects representing the inner layer (signed by the originator) and the outer
   * layer (signed by the Mail List Agent if message is run through a Mail List).  
   * The result of the parsing of these SignedContent objects is a <code>SignerInfo</code> 
   * and the <code>ReceiptRequest</code> attribute. The receipt request contains
   * information to match against the message the receipt will be created for.
   * @param innerContent The <code>SignedContent</code> representing the inner
   * (originators) layer.
   * @param outerContent The <code>SignedContent</code> representing a layer
   * signed by the Mail List Agent or <code>null</code> if no such layer exits.
   * <code>null</code> means there is no indication the message has passed a mail
   * list and the ReceiptPolicy is null as well.
   * @param senderAddress The email address of the mail client at which the SignedContent
   * object has been created. This address will be taken to assemble the From:
   * field of the receipt message as well as the email address from which the
   * receipt is sent.
   * @exception SignedReceiptException if creating the receipt is not allowed 
   * (see {@link SignedReceiptException} for further constraints).
   */
  public SignedReceipt(SignedContent innerContent, 
    SignedContent outerContent, String senderAddress)
    throws SignedReceiptException
  {  
    // The sender is set before initFromContents, which derives one from the recipient name only
    // while this field is still null. The same address, wrapped as an rfc822Name, is the name that
    // is checked against the receipt list.
    this.senderAddress = senderAddress;
    initFromContents(innerContent, outerContent, 
      new GeneralNames(new GeneralName(GeneralName.rfc822Name,
      ESSUtil.parseAddress(senderAddress))), null);
  }

  /**
   * Ceates a new SignedReceipt from the given SignedContent objects representing 
   * the inner layer (signed by the originator) and the outer layer (signed by the 
   * maillist agent if message is run through a maillist).  
   * @param innerContent The SignedContent representing the inner (originators) layer.
   * @param outerContent The SignedContent representing a layer signed by the maillist
   * agent or null, if no such layer exits.
   * @param senderAddress The email address of the mail client at which the SignedContent
   * object has been created. This address will be taken to assemble the From: field of 
   * the receipt message as well as the email address from which the receipt is sent.
   * @param debugStream If not null this stream is used to write debug messages.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   */
  public SignedReceipt(SignedContent innerContent, 
    SignedContent outerContent, String senderAddress, OutputStream debugStream)
    throws SignedReceiptException
  {  
    this.senderAddress = senderAddress;
    initFromContents(innerContent, outerContent, 
      new GeneralNames(new GeneralName(GeneralName.rfc822Name,
      ESSUtil.parseAddress(senderAddress))), debugStream);
  }

  /**
   * Ceates a new SignedReceipt from the given SignedContent objects representing 
   * the inner layer (signed by the originator) and the outer layer (signed by the 
   * maillist agent if message is run through a maillist).  
   * @param innerContent The SignedContent representing the inner (originators) layer.
   * @param outerContent The SignedContent representing a layer signed by the maillist
   * agent or null, if no such layer exits.
   * @param recipientName The name of the receiving entity. It is checked against
   * the receipt list and its first mail address is used as sender address of the
   * receipt message.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   */
  public SignedReceipt(SignedContent innerContent, 
    SignedContent outerContent, GeneralNames recipientName)
    throws SignedReceiptException
  {  
    // No sender address is set here, so initFromContents uses the first mail address found in
    // recipientName as the From address of the receipt message.
    initFromContents(innerContent, outerContent, recipientName, null);
  }

  /**
   * Ceates a new SignedReceipt from the given SignedContent objects representing 
   * the inner layer (signed by the originator) and the outer layer (signed by the 
   * maillist agent if message is run through a maillist).  
   * @param innerContent The SignedContent representing the inner (originators) layer.
   * @param outerContent The SignedContent representing a layer signed by the maillist
   * agent or null, if no such layer exits.
   * @param recipientName The name of the receiving entity. It is checked against
   * the receipt list and its first mail address is used as sender address of the
   * receipt message.
   * @param debugStream If not null this stream will be used to write debug messages into.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   */
  public SignedReceipt(SignedContent innerContent, 
    SignedContent outerContent, GeneralNames recipientName, OutputStream debugStream)
    throws SignedReceiptException
  {  
    initFromContents(innerContent, outerContent, recipientName, debugStream);
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>ESSLayer</code>s
   * representing the layers starting from the inner signed layer up to the
   * (optional) outer signed layer in case of a message that has passed a 
   * Mail List Agent.
   * @param layers The <code>ESSLayers</code> object, e.g. created by an
   * <code>MLA</code>.
   * @param senderAddress The email address of the mail client at which the SignedContent
   * object has been created. This address will be taken to assemble the From: field of 
   * the receipt message as well as the email address from which the receipt is sent.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error reading a signed layer
   * of the given ESSLayers object.
   */
  public SignedReceipt(ESSLayers layers, String senderAddress)
    throws SignedReceiptException, ESSLayerException
  {
    this.senderAddress = senderAddress;
    parseLayers(layers, 
      new GeneralNames(new GeneralName(GeneralName.rfc822Name,
      ESSUtil.parseAddress(senderAddress))), null);
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>ESSLayers</code>s
   * representing the layers starting from the inner signed layer up to the
   * (optional) outer signed layer in case of a message that has passed a 
   * Mail List Agent.
   * @param layers The <code>ESSLayers</code> object, e.g. created by an
   * <code>MLA</code>.
   * @param senderAddress The email address of the mail client at which the SignedContent
   * object has been created. This address will be taken to assemble the From: field of 
   * the receipt message as well as the email address from which the receipt is sent.
   * @param stream If not <code>null</code> this stream is used to write debug messages.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error reading a signed layer
   * of the given ESSLayers object.
   */
  public SignedReceipt(ESSLayers layers, String senderAddress, OutputStream stream)
    throws SignedReceiptException, ESSLayerException
  {
    this.senderAddress = senderAddress;
    parseLayers(layers, 
      new GeneralNames(new GeneralName(GeneralName.rfc822Name,
      ESSUtil.parseAddress(senderAddress))), stream);
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>ESSLayers</code>s
   * representing the layers starting from the inner signed layer up to the
   * (optional) outer signed layer in case of a message that has passed a 
   * Mail List Agent.
   * @param layers The <code>ESSLayers</code> object, e.g. created by an
   * <code>MLA</code>.
   * @param recipientName The name of the receiving entity. It is checked against
   * the receipt list and its first mail address is used as sender address of the
   * receipt message.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error reading a signed layer
   * of the given ESSLayers object.
   */
  public SignedReceipt(ESSLayers layers, GeneralNames recipientName)
    throws SignedReceiptException, ESSLayerException
  {
    parseLayers(layers, recipientName, null);
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>ESSLayers</code>s
   * representing the layers starting from the inner signed layer up to the
   * (optional) outer signed layer in case of a message that has passed a 
   * Mail List Agent.
   * @param layers The <code>ESSLayers</code> object, e.g. created by an
   * <code>MLA</code>.
   * @param recipientName The name of the receiving entity. It is checked against
   * the receipt list and its first mail address is used as sender address of the
   * receipt message.
   * @param stream If not <code>null</code> this stream is used to write debug messages.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error reading a signed layer
   * of the given ESSLayers object.
   */
  public SignedReceipt(ESSLayers layers, GeneralNames recipientName, OutputStream stream)
    throws SignedReceiptException, ESSLayerException
  {
    parseLayers(layers, recipientName, stream);
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>Part</code> 
   * of an incoming mail message. An <code>MLA</code> is used to resolve its layers.
   * @param part The received message part.
   * @param senderAddress The email address from which the receipt is sent; it is
   * also checked against the receipt list.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error resolving or reading the
   * layers of the given part.
   */
  public SignedReceipt(Part part, String senderAddress)
    throws SignedReceiptException, ESSLayerException
  {
    this.senderAddress = senderAddress;
    parsePart(part, new GeneralNames(new GeneralName(GeneralName.rfc822Name,
      ESSUtil.parseAddress(senderAddress))), null);
  
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>Part</code> 
   * of an incoming mail message. An <code>MLA</code> is used to resolve its layers.
   * @param part The received message part.
   * @param senderAddress The email address from which the receipt is sent; it is
   * also checked against the receipt list.
   * @param stream If not <code>null</code> this stream is used to write debug messages.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error resolving or reading the
   * layers of the given part.
   */
  public SignedReceipt(Part part, String senderAddress, OutputStream stream)
    throws SignedReceiptException, ESSLayerException
  {
    this.senderAddress = senderAddress;
    parsePart(part, new GeneralNames(new GeneralName(GeneralName.rfc822Name,
      ESSUtil.parseAddress(senderAddress))), stream);
  }

  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>Part</code> 
   * of an incoming mail message. An <code>MLA</code> is used to resolve its layers.
   * @param part The received message part.
   * @param recipientName The name of the recipient of the ReceiptRequest.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error resolving or reading the
   * layers of the given part.
   */
  public SignedReceipt(Part part, GeneralNames recipientName)
    throws SignedReceiptException, ESSLayerException
  {
    parsePart(part, recipientName, null);
  }


  /**
   * Creates a new <code>SignedReceipt</code> object from the given <code>Part</code> 
   * of an incoming mail message. An <code>MLA</code> is used to resolve its layers.
   * @param part The received message part.
   * @param recipientName The name of the recipient of the ReceiptRequest.
   * @param stream If not <code>null</code> this stream is used to write debug messages.
   * @exception SignedReceiptException If creating the receipt is not allowed according to 
   * the stated constraints.
   * @exception ESSLayerException If there is an error resolving or reading the
   * layers of the given part.
   */
  public SignedReceipt(Part part, GeneralNames recipientName, OutputStream stream)
    throws SignedReceiptException, ESSLayerException
  {
    parsePart(part, recipientName, stream);
  }
  
  
  /**
   * Resolves the received part into layers with a new MLA that writes its debug output to the same
   * stream, then continues exactly as the ESSLayers constructors do.
   */
  private void parsePart(Part part, GeneralNames recipientName, OutputStream stream)
    throws SignedReceiptException, ESSLayerException
  {
    // The debug writer is set here first. parseLayers and initFromContents only set it while it is
    // still null, so they keep this one.
    setDebugStream(stream);
    MLA localMLA = new MLA();
    localMLA.setDebugStream(null, stream);
    debugLog("Parsing layers...");
    parseLayers(localMLA.resolve(part, null), recipientName, stream);
  
  }

  /**
   * Finds the inner signed layer and the optional outer signed layer. A null layers object, or one
   * without an inner signed layer, throws NullPointerException rather than SignedReceiptException.
   */
  private void parseLayers(ESSLayers layers, GeneralNames recipientName, OutputStream stream)
    throws SignedReceiptException, ESSLayerException
  {
    if (debugWriter_ == null)
      setDebugStream(stream);

    if (layers == null) {
      String message = "Cannot create SignedReceipt from null message.";
      debugLog(message);
      throw new NullPointerException(message);
    }
    int indexInner = layers.getIndexOfInnerSignedLayer();
    if (indexInner == -1) {
      String message = "Cannot create SignedReceipt from null signed layer.";
      debugLog(message);
      throw new NullPointerException(message);
    }
    
    // This holds the layer being read when an IOException occurs, so the ESSLayerException can
    // name the layer that failed.
    SignedESSLayer layer = null;
    
    SignedContent innerContent = null, outerContent = null;
    try {
      layer = (SignedESSLayer)layers.getLayerAtIndex(indexInner);
      innerContent = (SignedContent)layer.getContent();
      int indexOuter = layers.getIndexOfOuterSignedLayer();
      if (indexOuter != -1) {
        layer = (SignedESSLayer)layers.getLayerAtIndex(indexOuter);
        outerContent = (SignedContent)layer.getContent();
      }
    } catch (IOException ex) {
    
      // innerContent is still null only when reading the inner layer failed. That tells which of
      // the two layers caused the IOException.
      String type = null;
      if (innerContent == null)
        type = "Error parsing signed inner layer: ";
      else
        type = "Error parsing signed outer layer: ";
        
      String message = type + ex.toString();
      debugLog("Cannot create SignedReceipt! " + message);
      throw new ESSLayerException(0,
        message, ex, layer);
        
    }
    initFromContents(innerContent, outerContent, recipientName, stream);
  }

  /**
   * Checks run in this order, and each one may throw. Decoding the outer history comes first, then
   * the presence of a receipt request, then mail list policy none, then the receipt list, then the
   * first-tier rule. receiptsTo is computed only when all of them pass.
   */
  private void initFromContents(SignedContent innerContent, 
    SignedContent outerContent, GeneralNames recipientName, OutputStream debugStream)
    throws SignedReceiptException
  {
    if (debugWriter_ == null)
      setDebugStream(debugStream);

    // The constructors taking a String have already set the sender. Only the GeneralNames
    // constructors reach this lookup.
    if (senderAddress == null) {
      String[] pieces = ESSUtil.getMailAddresses(recipientName);
      // When the lookup returns null the sender stays unset, and buildReceiptMessage later refuses
      // to build a message.
      if (pieces != null) 
        senderAddress = pieces[0];
    }

    if (outerContent != null) {

      // A CodingException while decoding the history aborts with ATTRIBUTE_PARSING_ERROR. An
      // ESSException is ignored, and the message is then treated as if it carried no expansion
      // history.
      try {
        AttributeValue mlExpHistory = ESSUtil.getAttributeValue(
         outerContent, MLExpansionHistory.oid, false);
        // The value may already be a decoded MLExpansionHistory. Otherwise it is decoded again
        // from its ASN.1 form.
        if (mlExpHistory != null)
          mlExpansionHistory = (mlExpHistory instanceof MLExpansionHistory) ? 
            (MLExpansionHistory)mlExpHistory :
            new MLExpansionHistory(mlExpHistory.toASN1Object());
      } catch (CodingException ex) {
      
        String message = "Error parsing MLExpansionHistory attribute " +
          "of outer layer: " + ex.toString();
        debugLog(message);
        throw new SignedReceiptException(SignedReceiptException.ATTRIBUTE_PARSING_ERROR,
          message);
        
      } catch (ESSException ex) {
        // do nothing so ex is ignored.
      }

    }

    
    try {
      // Only signer infos that carry a ReceiptRequest are kept, and these are the ones
      // createReceipt and createReceiptContent use later. An ESSException from this lookup is
      // reported as RECEIPT_REQUEST_ATTRIBUTES_MISMATCH.
      signerInfos = ESSUtil.getSignerInfosWithAttribute(innerContent, 
        ReceiptRequest.oid, true);
      if (signerInfos.length == 0) {
        debugLog("No receipt requested!");
        throw new SignedReceiptException(SignedReceiptException.NO_RECEIPT_REQUEST);
      }
      // The request is read from the first matching signer info only.
      Attribute rrAtt = signerInfos[0].getSignedAttribute(ReceiptRequest.oid);
      if (rrAtt != null) {
        AttributeValue value = rrAtt.getAttributeValue();
        if (value != null)
          receiptRequest = (value instanceof ReceiptRequest) 
            ? (ReceiptRequest)value : 
            new ReceiptRequest(value.toASN1Object());
      }
    } catch (CodingException ex) {
      String message = "Error parsing ReceiptRequest attribute : " + ex.toString();
      debugLog(message);
      throw new SignedReceiptException(SignedReceiptException.ATTRIBUTE_PARSING_ERROR,
        message);
    } catch (ESSException ex) {
      SignedReceiptException exception = 
        new SignedReceiptException(SignedReceiptException.RECEIPT_REQUEST_ATTRIBUTES_MISMATCH);
      debugLog(exception.getMessage());
      throw exception;
    }
    
    // This catches a first signer info whose ReceiptRequest attribute is missing or has no value.
    if (receiptRequest == null) {
      debugLog("Cannot create SignedReceipt. No receipt request found!");
      throw new SignedReceiptException(SignedReceiptException.NO_RECEIPT_REQUEST);
    }

    MLReceiptPolicy mlReceiptPolicy = null;
    if (mlExpansionHistory != null) {
      debugLog("MLExpansionHistory attribute present in outer layer.");
      // Only the last MLData entry of the history decides the receipt policy.
      MLData mlData = mlExpansionHistory.getLastMLData();
      if (mlData == null)
        debugLog("No MLData in MLExpansionHistory attribute.");
      else {
        mlReceiptPolicy = mlData.getMLReceiptPolicy();
        // Policy value 0 (none) stops creation before receiptsFrom is examined. It therefore takes
        // precedence over NOT_IN_RECEIPTS_FROM_LIST and NOT_A_FIRST_TIER_RECIPIENT.
        if (mlReceiptPolicy == null)
          debugLog("No MLReceiptPolicy in MLData.");
        else if (mlReceiptPolicy.getValue() == 0) { // policy value none
          debugLog("MLReceiptPolicy value is NONE");
          throw new SignedReceiptException(
            SignedReceiptException.ML_RECEIPT_POLICY_VALUE_NONE);
        }
      }
    } else 
      debugLog("No MLExpansionHistory attribute in outer layer.");
    
    ReceiptsFrom receiptsFrom = receiptRequest.getReceiptsFrom();
    GeneralNames[] entityList = receiptsFrom.getReceiptList();
    // A null or empty receipt list places no restriction on who may answer. Otherwise
    // recipientName must match one entry according to ESSUtil.compareGeneralNames.
    if (entityList != null && entityList.length > 0) {
      // use receiptList
      debugLog("ReceitsFrom is a receipt list.");
      boolean listed = false;
      for (int j=0; j<entityList.length; j++) {
        if (ESSUtil.compareGeneralNames(entityList[j], recipientName)) {
          debugLog("Name of recipient included in receiptList; signed receipt may be created.");
          listed = true;
          break;
        }
      }
      if (!listed) {
        debugLog("Name of recipient not included in receiptList; no signed receipt will be created.");
        throw new SignedReceiptException(SignedReceiptException.NOT_IN_RECEIPTS_FROM_LIST);
      }
    }
    
    // Value 0 accepts any recipient. Value 1 rejects any message whose outer layer carries an
    // expansion history. Any other value passes without a check.
    int allOrFirstTier = receiptsFrom.getAllOrFirstTier();

    if (allOrFirstTier == 0) { // all recipients
      debugLog("AllOrFirstTier value is allRecipients; signed receipt may be created.");
    } else if (allOrFirstTier == 1) { // first tier recipients only
      debugLog("AllOrFirstTier value is firstTierRecipients.");
      if (mlExpansionHistory != null) {
        debugLog("Not a first tier recipient; no signed receipt will be created.");
        throw new SignedReceiptException(SignedReceiptException.NOT_A_FIRST_TIER_RECIPIENT);
      }
    }
    // receiptsTo is normalised to an empty array, so the merge below and the getters need no null
    // test.
    receiptsTo = receiptRequest.getReceiptsTo();
    if (receiptsTo == null)
      receiptsTo = new GeneralNames[0];
  
    if (mlReceiptPolicy != null) {
  
      // The policy list is normalised to an empty array for the same reason.
      GeneralNames[] receiptsToList = mlReceiptPolicy.getRecipientList();
      if (receiptsToList == null)
        receiptsToList = new GeneralNames[0];

      // In the inAdditionTo case, policy entries not already present (compared by
      // GeneralNames.equals) are appended in policy order after the requested ones. For example,
      // receiptsTo {A, B} and policy list {B, C} give {A, B, C}. Entries repeated inside the
      // policy list itself are each appended.
      if (mlReceiptPolicy.getValue() == 2) { // policy value inAdditionTo
        debugLog("MLReceiptPolicy value is IN_ADDITION_TO; expand receiptTo list");
        if (receiptsToList.length > 0) {
          Vector toBeAdded = new Vector();
          for (int i=0; i<receiptsToList.length; i++) {
            GeneralNames listEntry = receiptsToList[i];
            boolean included = false;
            for (int j=0; j<receiptsTo.length; j++) {
              if (listEntry.equals(receiptsTo[j])) {
                included = true;
                break;
              }
            }
            if (!included)
              toBeAdded.addElement(listEntry);
          }
          int additionalEntriesSize = toBeAdded.size();
          if (additionalEntriesSize > 0) {
            GeneralNames[] newArray = 
              new GeneralNames[receiptsTo.length + additionalEntriesSize];
            System.arraycopy(receiptsTo, 0, newArray, 0, receiptsTo.length);
            int nextIndex = receiptsTo.length;
            Enumeration addList = toBeAdded.elements();
            while (addList.hasMoreElements()) {
              GeneralNames addItem = (GeneralNames)addList.nextElement();
              newArray[nextIndex++] = addItem;
            }
            receiptsTo = newArray;
          }
        } else  // the mail list policy has no recipients to add
          debugLog("mlReceiptsTo is empty; nothing to expand");
      } else if (mlReceiptPolicy.getValue() == 1) { // policy value insteadOf
        // In the insteadOf case, the requested list is replaced entirely, even by an empty policy
        // list. A policy that is present but has another value leaves receiptsTo as requested.
        debugLog("MLReceiptPolicy value is INSTEAD_OF; receiptTo list will be adopted from MLReceiptPolicy");
        receiptsTo = receiptsToList;
      }
    }
  
    // An empty list is only logged here. Building the receipt message is what fails on it later.
    if (receiptsTo.length == 0)
      debugLog("Warning: Receipt may be created but receiptsTo list is empty!");
  
  }

  /**
   * Gets the <code>ReceiptRequest</code> object present in the
   * inner signed layer.
   * @return The receipt request of the SignedReceipt.
   */
  public ReceiptRequest getReceiptRequest() {
    return receiptRequest;
  }

  /**
   * Gets the MLExpansionHistory present in the outer signed layer. This operation
   * may return null indicating that the message has not been transmitted through
   * a mailing list.
   * @return The MLExpansionHistory present in the outer signed layer or null,
   * if no such history is present.
   */
  public MLExpansionHistory getMLExpansionHistory() {
    return mlExpansionHistory;
  }

  /**
   * Returns the array of <I>GeneralNames</I> objects containing the addresses where 
   * the <code>Receipt</code> or <code>ReceiptContent</code> has to be sent.
   * @return An array of <I>GeneralNames</I> objects identifying the recipients
   * of the <code>Receipt</code> or <code>ReceiptContent</code>.
   */
  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  /**
   * Returns the array of receipt mail addresses (as <I>String</I>) 
   * present in the receiptTo field.
   * @return An array of Strings representing the addresses where the 
   * <code>Receipt</code> or <code>ReceiptContent</code> has to be sent.
   */
  public String[] getReceiptsToAddresses() {
    return ESSUtil.getMailAddresses(receiptsTo);
  }

  /**
   * Returns a comma-separated list of the addresses present in 
   * <code>getReceiptsToAddresses()</code>.
   * @return A comma-separated list of addresses to which
   * the receipt has to be sent, or <code>null</code> if there are none.
   */
  public String getReceiptsToAddressList() {
    // Returns null when there are no addresses. For example, {"a", "b", "c"} gives "a,b,c" with no
    // spaces.
    String addressList = null;
    String[] addresses = ESSUtil.getMailAddresses(receiptsTo);
    if (addresses.length > 0)
      addressList = addresses[0];
    for (int i=1; i<addresses.length; i++)
      addressList = addressList.concat("," + addresses[i]);
    return addressList;
  }

  /**
   * Returns the array of <code>SignerInfo</code>s that are going to be
   * subject of the receipt.
   * @return The array of <code>SignerInfos</code> of the originators of 
   * this receipt.
   */
  public SignerInfo[] getOriginatorSignerInfos() {
    return signerInfos;
  }

  /**
   * Creates a new <code>Receipt</code> object for the first parsed
   * <code>SignerInfo</code>. If there is more than one SignerInfo present in the
   * message the first one is taken.
   * @return The Receipt object built according to the parsed request.
   * @exception ESSException If any error occurs.
   */
  public Receipt createReceipt() throws ESSException {

    // Only the first signer info is used. The others stay available through
    // getOriginatorSignerInfos.
    if ((signerInfos == null) || (signerInfos.length == 0)) 
      throw new ESSException("Cannot create Receipt. Missing originator SignerInfo!");

    return new Receipt(signerInfos[0]);
  }

  /**
   * Creates a new <code>ReceiptContent</code> object for the first parsed
   * <code>SignerInfo</code>. If there is more than one SignerInfo present in the
   * message the first one is taken.
   * @return The ReceiptContent object built according to the parsed request.
   * @exception ESSException If any error occurs.
   */
  public ReceiptContent createReceiptContent() throws ESSException {

    if ((signerInfos == null) || (signerInfos.length == 0)) 
      throw new ESSException("Cannot create ReceiptContent. Missing originator SignerInfo!");

    return new ReceiptContent(signerInfos[0]);
  }

  /**
   * Creates a new <code>MimeMessage</code> containing a smime signed
   * <code>ReceiptContent</code>object built according to the parsed 
   * <code>ReceiptRequest</code>. The message is sent from the sender address
   * known to this object to the receiptsTo addresses.
   * @param smimeSigner A SignerInfo instance which was configured with the 
   * signer's private key and set properly
   * @param receiptCertificates An Array of X509Certificates containing the certificate 
   * chain of one of the signers private keys, which will be included into the 
   * smime signed <code>ReceiptContent</code> object.
   * @param session The JavaMail session to be used to create the MimeMessage.
   * @param subject The subject text for the message.
   * @return The <code>MimeMessage</code> with ReceiptContent object, built according 
   * to the parsed request.
   * @exception MessagingException If an error occurs while setting the MimeMessage 
   * attributes, or if the sender address or the recipients are missing.
   * @exception ESSException If any other error occurs.
   */
  public MimeMessage createReceiptMessage(SignerInfo smimeSigner, 
    X509Certificate[] receiptCertificates, Session session, String subject)
    throws MessagingException, ESSException {

    // This throws ESSException when no originator signer info was found.
    ReceiptContent receiptContent = createReceiptContent();
    // add certs
    receiptContent.setCertificates(receiptCertificates);
    // A NoSuchAlgorithmException from the signer setup is rethrown as ESSException, so callers
    // only handle the two declared exception types.
    try {
      receiptContent.setSigner(smimeSigner);
    } catch (NoSuchAlgorithmException ex) {
      throw new ESSException("Error setting SignerInfo: " + ex.toString());
    }
  
    return buildReceiptMessage(receiptContent, session, subject);
  }

  /**
   * Creates a new <code>MimeMessage</code> containing a smime signed
   * <code>ReceiptContent</code>object built according to the parsed 
   * <code>ReceiptRequest</code>. The message is sent from the sender address
   * known to this object to the receiptsTo addresses.
   * @param signerPrivateKey The signer's private key.
   * @param receiptCertificates An Array of X509Certificates containing the certificate 
   * chain of one of the signers private keys, which will be included into the 
   * smime signed <code>ReceiptContent</code> object.
   * @param signerCertificate The X509 certificate of the signer.
   * @param digestAlgorithm The AlgorithmID object containing the digest algorithm.
   * @param signatureAlgorithm The AlgorithmID object containing the signature algorithm.
   * @param timeStampCertificate An additional certificate passed on to the signer setup.
   * @param addSignatureTimestamp A flag passed on to the signer setup.
   * @param session The JavaMail session to be used to create the MimeMessage.
   * @param subject The subject text for the message.
   * @return The <code>MimeMessage</code> with ReceiptContent object, built according 
   * to the parsed request.
   * @exception MessagingException If an error occurs while setting the MimeMessage 
   * attributes, or if the sender address or the recipients are missing.
   * @exception ESSException If any other error occurs.
   */
  public MimeMessage createReceiptMessage(PrivateKey signerPrivateKey, X509Certificate[] receiptCertificates, 
    X509Certificate signerCertificate, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, 
    X509Certificate timeStampCertificate, boolean addSignatureTimestamp, Session session, String subject)
    throws MessagingException, ESSException {

    ReceiptContent receiptContent = createReceiptContent();
    // add certs
    receiptContent.setCertificates(receiptCertificates);
    // A NoSuchAlgorithmException from the signer setup is rethrown as ESSException, as in the
    // other overload.
    try {
      receiptContent.setSigner(signerPrivateKey, signerCertificate, 
        digestAlgorithm, signatureAlgorithm, timeStampCertificate, addSignatureTimestamp);
    } catch (NoSuchAlgorithmException ex) {
      throw new ESSException("Error setting SignerInfo: " + ex.toString());
    }
  
    return buildReceiptMessage(receiptContent, session, subject);
  }

  // Creates a <code>MimeMessage</code> object addressed to the receiptsTo
  // addresses, sent from the sender address and carrying the given
  // receipt content.
  private MimeMessage buildReceiptMessage(ReceiptContent receiptContent, 
    Session session, String subject) throws MessagingException {

    // The sender and the recipients are checked before anything is built. A missing sender or an
    // empty receiptsTo list ends in MessagingException rather than in an unaddressed message.
    if (senderAddress == null) 
      throw new MessagingException("Cannot create message; missing sender address!");

    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(senderAddress));
    // Every receipt address becomes a To recipient. An address that InternetAddress cannot parse
    // throws AddressException, which is a MessagingException.
    String[] recStr = ESSUtil.getMailAddresses(receiptsTo);

    if (recStr.length == 0)
      throw new MessagingException("Cannot create message; no recipients!");
    InternetAddress[] recips = new InternetAddress[recStr.length];
    for (int i=0; i<recStr.length; i++)
      recips[i] = new InternetAddress(recStr[i]);
    msg.setRecipients(MimeMessage.RecipientType.TO, recips);
    msg.setSentDate(new Date());
    msg.setSubject(subject);
    
    // The content is set before receiptContent adds its own headers to msg. saveChanges runs last
    // so the message headers reflect the final content.
    msg.setContent(receiptContent, receiptContent.getContentType());
    receiptContent.setHeaders(msg);
    msg.saveChanges();
    return msg;
  }


  // Convenience method for initializing the debug stream
  private void setDebugStream(OutputStream debugStream) {
    // A null stream turns debug output off. The PrintWriter flushes on every println, so each
    // message is written at once.
    if (debugStream == null)
      debugWriter_ = null;
    else
      debugWriter_ = new PrintWriter(debugStream, true);
  }

  // Convenience method for printing debugging messages
  private void debugLog(String msg) {
    if (debugWriter_ != null)
      debugWriter_.println(msg);
  }

}
