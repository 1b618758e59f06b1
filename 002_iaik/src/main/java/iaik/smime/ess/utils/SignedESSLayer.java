package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;

/**
 * By this class, a layer of a signed container is represented.
 * It contains information about the verified signatures and the contained Enhanced
 * Security Services attributes that have been detected.
 *
 * @see ESSLayer
 * @see ESSUtil
 */
public class SignedESSLayer extends ESSLayer {

   /**
    * Set by package code; stays null until verification results are supplied.
    */
   private SignerInfoVerificationResult[] signerInfoVerificationResults;
   private boolean outerLayer;
   private SignerInfo[] signerInfosWithMLExpansionHistory;
   private MLExpansionHistory mlExpansionHistory;
   private SignerInfo[] signerInfosWithReceiptRequest;
   private ReceiptRequest receiptRequest;

   

   /**
    * Create a new SignedESSLayer for the given SignedContent.
    *
    * @param signedContent the SignedContent to be represented by this ContentLayer.
    */
   public SignedESSLayer(SignedContent signedContent) {
      // The layer is always created with level 0 by this constructor.
      super(signedContent, 0);
   }


   /**
    * Get the ESSSecurityLabel of this ESSLayer. This method is delegated to
    * ESSUtil.getESSSecurityLabel().
    *
    * @return the ESSSecurityLabel of this ContentLayer if any, else null.
    * @exception CodingException if faulty encoded ESSSecurityLabel containing
    * attributes are detected.
    * @exception ESSException if conflicting ESSSecurityLabel attributes are
    * detected.
    * @see ESSUtil#getESSSecurityLabel
    */
   public ESSSecurityLabel getESSSecurityLabel() throws CodingException, ESSException {
      // A cast failure cannot occur here, since content_ was set from a SignedContent in the
      // constructor.
      return ESSUtil.getESSSecurityLabel((SignedContent)content_);
   }



   /**
    * Get the EquivalentLabels of this ESSLayer. This method is delegated to
    * ESSUtil.getEquivalentLabels().
    *
    * @return the EquivalentLabels of this ContentLayer if any, else null.
    * @exception CodingException if faulty encoded EquivalentLabels containing
    * attributes are detected.
    * @exception ESSException if conflicting EquivalentLabels attributes are
    * detected.
    * @see ESSUtil#getEquivalentLabels
    */
   public EquivalentLabels getEquivalentLabels() throws CodingException, ESSException {
      return ESSUtil.getEquivalentLabels((SignedContent)content_);
   }


   /**
    * Set the signer info verification results of this ContentLayer.
    *
    * @param signerInfoVerificationResults the SignerInfoVerificationResults
    * for the SignerInfos of the SignedContent represented by this ESSLayer.
    */
   void setSignerInfoVerificationResults(SignerInfoVerificationResult[] signerInfoVerificationResults) {
      this.signerInfoVerificationResults = signerInfoVerificationResults;
   }


   /**
    * Returns the SignerInfoVerificationResult for this ESSLayer if available.
    *
    * @return the SignerInfoVerificationResult of this ESSLayer.
    * If no result is available, an empty array is returned.
    * @see SignerInfo
    */
   public SignerInfoVerificationResult[] getSignerInfoVerificationResults() {
      if (signerInfoVerificationResults == null) {
         // A new empty array is returned on each call while no results are set, so callers never
         // receive null.
         return ( new SignerInfoVerificationResult[0]);
      } else {
         return signerInfoVerificationResults;
      }
   }


   /**
    * Returns the SignerInfoVerificationResult for the SignerInfo with the given
    * signer ID if available.
    *
    * @param signerID the signer ID to search for.
    * @return the SignerInfoVerificationResult for the SignerInfo with the given
    * signer ID if any, else null.
    */
   public SignerInfoVerificationResult getSignerInfoVerificationResults(CertificateIdentifier signerID) {
      // Returns the first result whose signer ID matches. Each stored result must have a non-null
      // signer ID, because equals is called on it.
      SignerInfoVerificationResult result = null;

      if (signerInfoVerificationResults != null) {
         for (int i = 0; i < signerInfoVerificationResults.length; i++) {
            SignerInfoVerificationResult current = signerInfoVerificationResults[i];
            if (current.getSignerID().equals(signerID)) {
               return current;
            }
         }
      }

      return result;
   }


   /**
    * Asks if all signatures of this signed layer are valid.
    *
    * @return true if all signatures of this signed layer are valid, else false.
    */
   public boolean allSignaturesValid() {
      // A layer with an empty results array counts as all valid; a layer whose results were never
      // set does not.
      boolean result = true;

      if (signerInfoVerificationResults != null) {
         // check if all signatures have a valid status
         for (int i = 0; i < signerInfoVerificationResults.length; i++) {
            // Only status 1 is treated as valid; any other status makes the layer fail.
            if (signerInfoVerificationResults[i].getVerificationStatus() != 1) {

               // at least one signature is not valid
               return false;
            }
         }
      } else {
         // no verification results available
         return false;
      }

      return result;
   }


   /**
    * Tests if this layer is the top signed layer, i.e. the outermost layer of
    * the contents.
    *
    * @return true if this signed layer is the outermost signed layer.
    */
   public boolean isOuterLayer() {
      return outerLayer;
   }


   /**
    * Set if this signed layer is the outermost layer.
    *
    * @param ol true if this layer is the outermost layer, else false.
    */
   public void setIsOuterLayer(boolean ol) {
      this.outerLayer = ol;
   }


   /**
    * The MLExpansionHistory of this signed layer as present in a MLExpansionHistory attribute.
    *
    * @return the MLExpansionHistory of this signed layer.
    * @see SignerInfo
    */
   public MLExpansionHistory getMLExpansionHistory() {
      return mlExpansionHistory;
   }


   /**
    * Get the SignerInfo objects of this signed layer which have a signed
    * ML-Expansion-History attribute.
    *
    * @return the SignerInfo objects with a signed MLExpansionHistory attribute
    * of this ESSLayer.
    * @see SignerInfo
    */
   public SignerInfo[] getSignerInfosWithMLExpansionHistory() {
      if (signerInfosWithMLExpansionHistory == null) {
         // The empty array is cached in the field, so all later calls return the same instance
         // until the setter replaces it.
         signerInfosWithMLExpansionHistory = new SignerInfo[0];
      }
      return signerInfosWithMLExpansionHistory;
   }


   /**
    * Set the signed ML-Expansion-History values for this signed layer.
    *
    * @param si the SignerInfo objects which contain a MLExpansionHistory signed attribute.
    * @param expansionHistory the MLExpansionHistory as present in a
    * MLExpansionHistory attribute.
    * @see SignerInfo#getSignedAttributeValue
    */
   void setSignerInfosWithMLExpansionHistory(SignerInfo[] si, MLExpansionHistory expansionHistory) {
      // The SignerInfo array and the history are set together so that the two stay consistent.
      this.signerInfosWithMLExpansionHistory = si;
      this.mlExpansionHistory = expansionHistory;
   }


   /**
    * The ReceiptRequest of this signed layer as present in a
    * "Signed Receipt Request" signed attribute.
    *
    * @return the ReceiptRequest of this signed layer.
    * @see SignerInfo
    */
   public ReceiptRequest getReceiptRequest() {
      return receiptRequest;
   }



   /**
    * Get the SignerInfo objects of this signed layer which have an signed
    * ReceiptRequest attribute.
    *
    * @return the SignerInfo objects with a signed ReceiptRequest attribute.
    * @see SignerInfo
    */
   public SignerInfo[] getSignerInfosWithReceiptRequest() {
      if (signerInfosWithReceiptRequest == null) {
         // The empty array is cached here in the same way as for the ML-Expansion-History
         // SignerInfos.
         signerInfosWithReceiptRequest = new SignerInfo[0];
      }
      return signerInfosWithReceiptRequest;
   }


   /**
    * Set the ReceiptRequest signed attribute values for this signed layer.
    *
    * @param si the SignerInfo objects which contain a ReceiptRequest signed attribute.
    * @param receiptRequest the ReceiptRequest of the signed attribute.
    * @see SignerInfo#getSignedAttributeValue
    */
   void setSignerInfosWithReceiptRequest(SignerInfo[] si, ReceiptRequest receiptRequest) {
      // The SignerInfo array and the ReceiptRequest are set together, as with the
      // ML-Expansion-History values.
      this.signerInfosWithReceiptRequest = si;
      this.receiptRequest = receiptRequest;
   }

}
