package iaik.smime.ess.utils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is a helper class for signed receipt supoort. It stores some
 * data which is required for validating inbound signed receipts.
 * <p>
 * For every sent request for a signed receipt, a SenderAndReceiptContentDigest has
 * to be created and stored in the signed receipt digest store. The digest store
 * maps the Receipt of each entry to the SenderAndReceiptContentDigest information.
 *
 *
 * @see Receipt
 * @see ReceiptContent
 */
public class SenderAndReceiptContentDigest {


   /**
    * Debug flag.
    */
   private static boolean debugMode = false;


   static {
      // The compile-time default is false, so the AND leaves debug output off regardless of
      // DebugCMS; both flags must be true to enable it.
      debugMode = DebugCMS.getDebugMode() && debugMode;
   }


   /**
    * A table which stores the SenderAndReceiptContentDigest objects.
    */
   protected static Hashtable digestStore_ = null;

   /**
    * The receipt identifier.
    */
   protected Receipt receipt_;

   /**
    * The sender message digest value.
    */
   protected byte[] senderMessageDigest_;

   /**
    * The receipt content digest value.
    */
   protected byte[] receiptContentDigest_;



   static {
      // The store is shared by every caller in the JVM and is created once at class load; the
      // methods that use it never check it for null.
      digestStore_ = new Hashtable(10);
   }


   /**
    * Store a entry in the signed receipt digest store. The key of the store is
    * the Receipt of the SenderAndReceiptContentDigest.
    *
    * @param senderAndReceiptContentDigest the SenderAndReceiptContentDigest
    * that shall be stored.
    * @return the previous SenderAndReceiptContentDigest that was stored for
    * the Receipt of this SenderAndReceiptContentDigest.
    */
   public static SenderAndReceiptContentDigest storeEntry(SenderAndReceiptContentDigest senderAndReceiptContentDigest) {
      // Keyed by the Receipt, so storing a second entry with an equal Receipt replaces the first
      // and returns it. A null argument fails before the store is touched.
      return ((SenderAndReceiptContentDigest)digestStore_.put(senderAndReceiptContentDigest.getReceipt(), senderAndReceiptContentDigest));
   }


   /**
    * Remove a SenderAndReceiptContentDigest from the signed receipt store. Note: It is not
    * checked if this exact SenderAndReceiptContentDigest is stored in the store.
    *
    * @param senderAndReceiptContentDigest the SenderAndReceiptContentDigest that shall
    * be removed.
    * @return the stored SenderAndReceiptContentDigest for the Receipt of the given
    * SenderAndReceiptContentDigest.
    */
   public static SenderAndReceiptContentDigest removeEntry(SenderAndReceiptContentDigest senderAndReceiptContentDigest) {
      // Only the Receipt is used for the lookup, so this removes whatever entry is stored under an
      // equal Receipt, even a different object.
      return ((SenderAndReceiptContentDigest)digestStore_.remove(senderAndReceiptContentDigest.getReceipt()));
   }



   /**
    * Remove a SenderAndReceiptContentDigest from the signed receipt store by giving the
    * Receipt which shall be removed.
    *
    * @param receipt the Receipt for which the SenderAndReceiptContentDigest shall be removed.
    * @return the SenderAndReceiptContentDigest stored for this Receipt. null if no
    * SenderAndReceiptContentDigest is stored for the given Receipt.
    */
   public static SenderAndReceiptContentDigest removeEntry(Receipt receipt) {
      return ((SenderAndReceiptContentDigest)digestStore_.remove(receipt));
   }


   /**
    * Get the SenderAndReceiptContentDigest stored for the given Receipt.
    *
    * @param receipt the Receipt for which the SenderAndReceiptContentDigest shall be found.
    * @return the SenderAndReceiptContentDigest stored for the given Receipt. If no
    * SenderAndReceiptContentDigest is stored for the given Receipt, null is returned.
    */
   public static SenderAndReceiptContentDigest getEntry(Receipt receipt) {
      return ((SenderAndReceiptContentDigest)digestStore_.get(receipt));
   }


   /**
    * Get all SenderAndReceiptContentDigest objects which currently are stored in the
    * signed receipt store.
    *
    * @return the Enumeration of SenderAndReceiptContentDigest that are stored in
    * the store.
    */
   public static Enumeration getAllEntries() {
      // The enumeration is a view over the live table and is not a snapshot.
      return digestStore_.elements();
   }


   /**
    * Clear the signed receipt store. All ramaining SenderAndReceiptContentDigest
    * objects are removed from the store.
    */
   public static void clearDigestStore() {
      digestStore_.clear();
   }


   /**
    * Validate a ReceiptContent object that has been sent/returned as response
    * for a Receipt/ReceiptRequest. For this, the SenderAndReceiptContentDigest for
    * the Receipt of the ReceiptContent object must be stored.
    * The returned SenderAndReceiptContentDigest object can be used to clear resources.
    *
    * @param receiptContent the ReceiptContent object to be validated.
    * @exception ESSException thrown if the ReceiptContent cannot be validated.
    * @exception CMSException if a problem occured during validation. See the exception
    * message for details.
    * @return the SenderAndReceiptContentDigest object of the now validated ReceiptContent.
    */
   public static SenderAndReceiptContentDigest validateReceiptContent(ReceiptContent receiptContent) throws CMSException, ESSException {
      Receipt receipt = receiptContent.getReceipt();
      // Lookup relies on Receipt equality and hashing, so the incoming Receipt must equal the one
      // stored when the request was sent.
      SenderAndReceiptContentDigest senderAndReceiptContentDigest = getEntry(receipt);

      if (senderAndReceiptContentDigest == null) {
         throw new ESSException("Cannot validate ReceiptContent: No digest values kept for this Signed Receipt!");
      }

      // let the senderAndReceiptContentDigest itself do the validation
      senderAndReceiptContentDigest.validateContent(receiptContent);

      // The entry stays in the store after a successful validation; the caller decides whether to
      // remove it.
      return senderAndReceiptContentDigest;
   }




   /**
    * Initialize the digest store using a serialized form. For initilaization
    * the signed receipt digest store is cleared before.
    *
    * @param store the InputStream which has the store serialized to
    * @exception IOException if a problem occured during deserialization.
    */
   public static void initDigestStore(InputStream store) throws IOException {
      // The store is cleared before reading, so if decoding fails partway the store holds only the
      // entries read so far.
      digestStore_.clear();

      DerInputStream derIn;
      if (! (store instanceof DerInputStream)) {
         derIn = new DerInputStream(store);
      } else {
         derIn = (DerInputStream)store;
      }
      // The serialized store is one SEQUENCE whose components are the encoded entries; derIn now
      // reads inside that SEQUENCE.
      derIn = derIn.readSequence();

      // A negative tag means no further component is available, so an empty SEQUENCE leaves the
      // store empty.
      while(derIn.nextTag() > -1) {
         storeEntry(new SenderAndReceiptContentDigest(derIn));
      }
      // read the end-of-contents octets depending on the provider version
      if (Utils.getIaikProviderVersion() >= 3.16) {
         // The end-of-contents octets are read only for provider versions 3.16 and above; on
         // earlier versions they are left unread.
         derIn.readEOC();
      }
   }



   /**
    * Write this signed receipt digest store in a serialized form to an OutputStream.
    *
    * @param store the OutputStream to which this store is written.
    * @exception IOException if a problem occured while writing the signed
    * receipt store to the OutputStream.
    */
   public static void writeDigestStore(OutputStream store) throws IOException {
      // 0x30 is the SEQUENCE tag and 0x80 selects the indefinite length form, so entries can be
      // written one at a time without knowing the total length first.
      store.write(0x30);
      store.write(0x80);
      if (! digestStore_.isEmpty()) {
         Enumeration enumeration = getAllEntries();
         while(enumeration.hasMoreElements()) {
            store.write(DerCoder.encode(((SenderAndReceiptContentDigest)enumeration.nextElement()).toASN1Object()));
         }
      }
      // These two zero bytes are the end-of-contents marker that closes the indefinite-length
      // SEQUENCE opened above.
      store.write(0);
      store.write(0);
   }




   /**
    * Construct a SenderAndReceiptContentDigest object.
    *
    * @param receipt the receipt identifier.
    * @param senderMessageDigest the sender message digest value.
    * @param receiptContentDigest the receipt content digest value.
    * @exception IllegalArgumentException if one of the given parameters is null.
    * @see Receipt
    */
   public SenderAndReceiptContentDigest(Receipt receipt, byte[] senderMessageDigest, byte[] receiptContentDigest) {
      if (receipt == null) {
         throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. Missing receipt!");
      }
      if (senderMessageDigest == null) {
         throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. Missing sender message digest!");
      }
      if (receiptContentDigest == null) {
         throw new IllegalArgumentException("Cannot create SenderAndReceiptContentDigest. Missing receipt content digest!");
      }
      // The arrays are kept as given and are not copied, so later changes to them by the caller
      // also change this entry.
      receipt_ = receipt;
      senderMessageDigest_ = senderMessageDigest;
      receiptContentDigest_ = receiptContentDigest;
   }



   /**
    * Construct a SenderAndReceiptContentDigest information object from the given
    * SignerInfo of the signed request for a signed receipt. This constructor
    * will use the default security provider and Set Of encoding.
    *
    * @param originatorSignerInfo the SignerInfo object of the signed content that
    * requests a signed receipt.
    * @exception ESSException if the SenderAndReceiptContentDigest cannot be created.
    */
   public SenderAndReceiptContentDigest(SignerInfo originatorSignerInfo) throws ESSException {
      this(originatorSignerInfo, null, true);
   }



   /**
    * Construct a SenderAndReceiptContentDigest information object from the given
    * SignerInfo of the signed request for a signed receipt. The signed attributes
    * of the originator SignerInfo are DER encoded as Set Of before building the
    * message digest value.
    *
    * @param originatorSignerInfo the SignerInfo object of the signed content that
    * requests a signed receipt.
    * @param securityProvider the security provider used to calculate the message
    * digests. If null, the default security provider will be used.
    * @param setOfEncoding the flag passed on when creating the Set Of the
    * signed attributes.
    * @exception ESSException if the SenderAndReceiptContentDigest cannot be created.
    */
   public SenderAndReceiptContentDigest(SignerInfo originatorSignerInfo, SecurityProvider securityProvider, boolean setOfEncoding) throws ESSException {
      SecurityProvider sm = securityProvider;

      if (sm == null) {
         // When no provider is passed, the default security provider does the hashing.
         sm = SecurityProvider.getSecurityProvider();
      }

      // create the receipt identifier from the SignerInfo
      receipt_ = new Receipt(originatorSignerInfo);


      // get the message signature digest to identify the receipt
      Attribute[] signedAttributes = originatorSignerInfo.getSignedAttributes();

      if (signedAttributes == null) {
         throw new ESSException("Cannot calculate message signature digest value. Missing signed attributes in originator SignerInfo!");
      }

      try {
         // The signed attributes are hashed as a DER SET OF; setOfEncoding is passed to
         // createSetOf and so affects these bytes. The same encoding must be used here as when the
         // attributes were signed, or the digest will not match the returned MsgSigDigest.
         byte[] derEncodedSignedAttributes = DerCoder.encode(
                 ASN.createSetOf((ASN1Type[])signedAttributes, setOfEncoding));
         // Both digests use the originator's own digest algorithm, so the stored values are
         // comparable with the values in its receipt.
         senderMessageDigest_ = sm.getHash(originatorSignerInfo.getDigestAlgorithm(), derEncodedSignedAttributes);
      } catch (CodingException cex) {
         throw new ESSException("Cannot calculate sender message signarture digest value; error encoding attributes " + cex.toString());
      } catch (NoSuchAlgorithmException ne) {
         throw new ESSException("Cannot calculate sender message signarture digest value; hash algorithm not available: " + ne.toString());
      }

      // calculate the receiptContentDigest
      try {
         // The receipt content digest is the hash of the DER encoded Receipt. It is later compared
         // with the MessageDigest attribute of the signed receipt.
         receiptContentDigest_ = sm.getHash(originatorSignerInfo.getDigestAlgorithm(), DerCoder.encode(receipt_.toASN1Object()));
      } catch (NoSuchAlgorithmException ne) {
         throw new ESSException("Cannot calculate receipt content digest value: " + ne.toString());
      }
   }



   /**
    * Create a new SenderAndReceiptContentDigest by DER decoding it.
    *
    * @param asn1Object the DER encoded SenderAndReceiptContentDigest
    * @exception CodingException if the given ASN.1 structure does not represent
    * a valid SenderAndReceiptContentDigest.
    */
   public SenderAndReceiptContentDigest(ASN1Object asn1Object) throws CodingException {
      decode(asn1Object);
   }


   /**
    * Decode a DER encoded SenderAndReceiptContentDigest from the given InputStream.
    *
    * @param derInputStream the InputStream containing the DER encoded SenderAndReceiptContentDigest.
    * @exception IOException if a error occured while reading from the InputStream.
    */
   public SenderAndReceiptContentDigest(InputStream derInputStream) throws IOException {
      decode(derInputStream);
   }


   /**
    * Get the Receipt identifier of this SenderAndReceiptContentDigest information.
    *
    * @return the Receipt identifier of this SenderAndReceiptContentDigest information.
    * @see Receipt
    */
   public Receipt getReceipt() {
      return receipt_;
   }


   /**
    * Get the sender MsgSigDigest value.
    *
    * @return the sender MsgSigDigest value.
    * @see MsgSigDigest
    */
   public byte[] getSenderMessageDigest() {
      return senderMessageDigest_;
   }


   /**
    * Get the receipt content digest value.
    *
    * @return the receipt content digest value.
    */
   public byte[] getReceiptContentDigest() {
      return receiptContentDigest_;
   }




   /**
    * Decode a SenderAndReceiptContentDigest from a stored DER encoded form.
    *
    * @param derInputStream the InputStream containing the DER encoded SenderAndReceiptContentDigest.
    * @exception IOException if the given InputStream does not contain a valid
    * DER encoded SenderAndReceiptContentDigest.
    */
   public void decode(InputStream derInputStream) throws IOException {
      try {
         decode(DerCoder.decode(derInputStream));
      } catch (CodingException cex) {
         throw new IOException("Error decoding SenderAndReceiptContentDigest: " + cex.toString());
      }
   }


   /**
    * Decode a SenderAndReceiptContentDigest from its ASN.1 representation.
    *
    * @param asn1 the DER decoded ASN.1 structure which represents a SenderAndReceiptContentDigest.
    * @exception CodingException if the SenderAndReceiptContentDigest cannot be decoded.
    */
   public void decode(ASN1Object asn1) throws CodingException {
      try {
         // The expected layout is SEQUENCE { Receipt, OCTET STRING, OCTET STRING } in this order,
         // matching toASN1Object.
         receipt_ = new Receipt(asn1.getComponentAt(0));
         senderMessageDigest_ = (byte [] ) asn1.getComponentAt(1).getValue();
         receiptContentDigest_ = (byte[])asn1.getComponentAt(2).getValue();
      } catch (CMSParsingException pex) {
         throw new CodingException(pex.toString());
      }
   }


   /**
    * Get the ASN.1 representation of this SenderAndReceiptContentDigest.
    *
    * @return the ASN.1 representation of this SenderAndReceiptContentDigest.
    */
   public ASN1Object toASN1Object() {
      // The component order must stay in step with decode(ASN1Object), which reads the components
      // by index.
      SEQUENCE senderAndReceiptContentDigest = new SEQUENCE();
      senderAndReceiptContentDigest.addComponent(receipt_.toASN1Object());
      senderAndReceiptContentDigest.addComponent(new OCTET_STRING(senderMessageDigest_));
      senderAndReceiptContentDigest.addComponent(new OCTET_STRING(receiptContentDigest_));

      return senderAndReceiptContentDigest;
   }


   /**
    * Write this SenderAndReceiptContentDigest in a DER encoded form to an OutputStream.
    *
    * @param out the OutputStream to which this SenderAndReceiptContentDigest shall be written.
    * @exception IOException if a problem occured while writing to the OutputStream.
    * @exception CMSException if the data is corrupted and cannot be DER encoded.
    */
   public void writeTo(OutputStream out) throws CMSException, IOException {
      DerCoder.encodeTo(toASN1Object(), out);
   }



   /**
    * Validate a receiptContent object for this SenderAndReceiptContentDigest.
    *
    * @param receiptContent the ReceiptContent object to be validated for this
    * SenderAndReceiptContentDigest.
    * @exception ESSException thrown if the ReceiptContent cannot be validated.
    * Note that a successful validation does not mean that the receipt is always
    * valid. This requires further validation of the signed receipt (SignerInfo)
    * itself.
    * @exception CMSException if a problem occured during validation. See the exception
    * message for details.
    */
   public void validate(ReceiptContent receiptContent) throws CMSException, ESSException {
      // Unlike the static validateReceiptContent, this method first checks that the ReceiptContent
      // belongs to this entry.
      if (receipt_.equals(receiptContent.getReceipt())) {
         validateContent(receiptContent);
      } else {
         throw new ESSException("Validation error: Receipts do not match!");
      }
   }


   /**
    * This method contains the actual validataion code.
    *
    * @param receiptContent the ReceiptContent object to be validated for this
    * SenderAndReceiptContentDigest.
    * @exception ESSException thrown if the ReceiptContent cannot be validated.
    * @exception CMSException if a problem occured during validation. See the exception
    * message for details.
    */
   private void validateContent(ReceiptContent receiptContent) throws CMSException, ESSException {
      // we validate the first SignerInfo
      validateSignerInfo(receiptContent.getSignerInfos()[0]);
   }



   /**
    * This method validates the MsgSigDigest and MessageDigest signed attributes
    * of the receipt content.
    *
    * @param receiptSignerInfo the SignerInfo object of the signed receipt
    * message.
    * @exception ESSException thrown if the MsgSigDigest and MessageDigest signed attributes
    * values do not match the corresponding stored digest values.
    * @exception CMSException a problem occured while getting signed attribute values.
    * See the exception message for details.
    */
   private void validateSignerInfo(SignerInfo receiptSignerInfo) throws CMSException, ESSException {
      // The MsgSigDigest must be present and must equal the digest of the original signed
      // attributes.
      MsgSigDigest msgSigDigestAttr = (MsgSigDigest)receiptSignerInfo.getSignedAttributeValue(MsgSigDigest.oid);

      if (msgSigDigestAttr == null) {
         throw new ESSException("Validation Error: No MsgSigDigest attribute in Receipt SignerInfo!");
      }

      // If either array is null or the lengths differ, the comparison counts as a mismatch.
      if (! CryptoUtils.equalsBlock(senderMessageDigest_, msgSigDigestAttr.getDigest())) {
         throw new ESSException("Validation Error: MsgSigDigest value does not match to sender signature digest value!");
      }

      // The MessageDigest attribute of the receipt signer must equal the hash of the Receipt that
      // was computed when the request was sent.
      CMSMessageDigest messageDigestAttr = (CMSMessageDigest)receiptSignerInfo.getSignedAttributeValue(CMSMessageDigest.oid);

      if (messageDigestAttr == null) {
         throw new ESSException("Validation Error: No MessageDigest attribute in Receipt SignerInfo!");
      }

      if (! CryptoUtils.equalsBlock(receiptContentDigest_, messageDigestAttr.getDigest())) {
         throw new ESSException("Validation Error: MessageDigest attribute value does not match to receipt content digest value!");
      }
   }


   /**
    * Get a String representation of this SenderAndReceiptContentDigest object.
    *
    * @return a String representation of this SenderAndReceiptContentDigest object.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();

      buffer.append("Receipt: " + receipt_ + "\n");
      buffer.append("senderMessageDigest: " + Util.toString(senderMessageDigest_) + "\n");
      buffer.append("receiptContentDigest: " + Util.toString(receiptContentDigest_));

      return buffer.toString();
   }

}
