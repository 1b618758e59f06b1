package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLExpansionLoopException;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SecurityLabelException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Class providing a single method perform a search for signed or enveloped
 * security layers in an S/MIME message. The found data structures are
 * represented by an ESSLayer, which in turn can contain additional information
 * about the layer depending on the layer type.
 * 
 */
public class ESSLayers {
  private int numberOfLayers;
  private int indexOfOuterSignedLayer;
  private int indexOfInnerSignedLayer;
  private int indexOfEnvelopedLayer;
  private KeyDatabase keyDatabase;
  private CertificateDatabase certificateDatabase;
  private SecurityLabelHandler securityLabelHandler;
  private EntityIdentifier entityIdentifier;
  private Vector layers;
  private boolean strictVerification;
  private PrintWriter logWriter;
  private String logPrefix;
  private String logName;

  ESSLayers() {
    initialize();
  }

  ESSLayers(EntityIdentifier entityIdentifier) {
    this();
    this.entityIdentifier = entityIdentifier;
  }

  private void initialize() {
    // -1 means no layer seen yet; processLayer increments before use, so the outermost layer gets
    // depth 0.
    numberOfLayers = -1;
    indexOfOuterSignedLayer = -1;
    indexOfInnerSignedLayer = -1;
    indexOfEnvelopedLayer = -1;
    layers = new Vector();
  }

  /**
   * Returns the number of found layers. The depth of the outermost layer is
   * zero, the depth of the 2nd layer is 1 and so on.
   * 
   * @return the number of found layers.
   */
  public int getNumberOfLayers() {
    // Returns one more than the depth of the last processed layer, not the size of the layers
    // vector. For a signed layer inside an enveloped one the depths are 0 and 1, so 2 is returned.
    if (numberOfLayers == -1) {
      return 0;
    }
    return numberOfLayers + 1;
  }

  /**
   * The outermost layers, that is the layer found at depth zero.
   * 
   * @return the outermost layers, that is the layer found at depth zero.
   */
  public ESSLayer getOutermostLayer() {
    // Throws NoSuchElementException if no search has run or nothing was found.
    return (ESSLayer) layers.firstElement();
  }

  /**
   * Returns the innermost layer as detected during searching.
   * 
   * @return the innermost layer as detected during searching.
   */
  public ESSLayer getInnermostLayer() {
    return (ESSLayer) layers.lastElement();
  }

  /**
   * Returns the depth at which the outer signed layer have been detected. The
   * depth the outermost layer is zero, the depth of the 2nd layer is 1 and so
   * on.
   * 
   * @return the depth at which the outer signed layer have been detected. The
   *         depth the outermost layer is zero, the depth of the 2nd layer is 1
   *         and so on.
   */
  public int getIndexOfOuterSignedLayer() {
    return indexOfOuterSignedLayer;
  }

  /**
   * Returns the depth at which the inner signed layer have been detected. The
   * depth the outermost layer is zero, the depth of the 2nd layer is 1 and so
   * on.
   * 
   * @return the depth at which the inner signed layer have been detected. The
   *         depth the outermost layer is zero, the depth of the 2nd layer is 1
   *         and so on.
   */
  public int getIndexOfInnerSignedLayer() {
    return indexOfInnerSignedLayer;
  }

  /**
   * Returns the depth at which the enveloped layer have been detected. The
   * depth the outermost layer is zero, the depth of the 2nd layer is 1 and so
   * on.
   * 
   * @return the depth at which the enveloped layer have been detected. The
   *         depth the outermost layer is zero, the depth of the 2nd layer is 1
   *         and so on.
   */
  public int getIndexOfEnvelopedLayer() {
    return indexOfEnvelopedLayer;
  }

  /**
   * Returns the layer at the given index.
   * 
   * @param index
   *          the index of the ESSLayer to be returned.
   */
  public ESSLayer getLayerAtIndex(int index) {
    return (ESSLayer) layers.elementAt(index);
  }

  void setKeyDatabase(KeyDatabase keyDatabase) {
    this.keyDatabase = keyDatabase;
  }

  void setCertificateDatabase(CertificateDatabase certificateDatabase) {
    this.certificateDatabase = certificateDatabase;
  }

  void setStrictVerification(boolean strictVerification) {
    this.strictVerification = strictVerification;
  }

  void searchLayers(Part part) throws ESSLayerException {
    // Resets all indexes and the layer list, so one instance can be reused for another part.
    initialize();
    log("Searching layers.");
    try {
      DataHandler tempDataHandler = part.getDataHandler();
      // set the S/MIME command map for the DataHandler
      SMimeParameters.setDataHandlerCommandMap(tempDataHandler);
      processLayer(tempDataHandler);
    } catch (MessagingException e) {
      log("Error parsing part content: " + e.toString());
      // The failing part itself is recorded as a layer, so getAllLayers still shows where parsing
      // stopped.
      ESSLayer layer = new ESSLayer(part);
      ESSLayerException ex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, e,
          layer);
      layer.setException(ex);
      layers.addElement(layer);
      throw ex;

    }

    // This copy is only used for its count in the log.
    int count = layers.size();
    ESSLayer[] ess = new ESSLayer[count];
    layers.copyInto(ess);

    log("Finished. Detected " + count + " layers.");

  }

  private void processLayer(DataHandler dataHandler) throws ESSLayerException {
    if (dataHandler != null) {
      // new layer found
      numberOfLayers++;
      log("Processing layer at level " + numberOfLayers);

      ESSLayer essLayer;
      Object layerContent = null;
      try {
        // Getting the content parses the S/MIME structure. If this fails, a typeless layer holding
        // only the handler is stored so the failure has a place in the list.
        layerContent = dataHandler.getContent();
      } catch (IOException e) {
        log("Error parsing part content: " + e.toString());
        essLayer = new ESSLayer();
        essLayer.setDataHandler(dataHandler);
        ESSLayerException ex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, e,
            essLayer);
        essLayer.setException(ex);
        layers.addElement(essLayer);
        throw ex;
      }

      // A wrapping Part is opened at the same depth: its own handler and content replace the outer
      // ones, and no extra layer is counted.
      if (layerContent instanceof Part) {
        Part part = (Part) layerContent;

        try {
          log("Layer is part with content type " + ((Part) layerContent).getContentType(), true);
        } catch (MessagingException e) {
          log("Layer is part; error getting content type: " + e.getMessage());
        }

        try {
          dataHandler = part.getDataHandler();
          SMimeParameters.setDataHandlerCommandMap(dataHandler);
          layerContent = part.getContent();
        } catch (Exception e) {
          log("Error parsing part content: " + e.toString());
          essLayer = new ESSLayer();
          essLayer.setDataHandler(dataHandler);
          ESSLayerException ex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM,
              e, essLayer);
          essLayer.setException(ex);
          layers.addElement(essLayer);
          throw ex;
        }
      }

      if (layerContent instanceof EncryptedContent) {
        EncryptedContent encryptedContent = (EncryptedContent) layerContent;
        EnvelopedESSLayer encryptedLayer = new EnvelopedESSLayer(encryptedContent);
        encryptedLayer.setDataHandler(dataHandler);
        layers.addElement(encryptedLayer);

        // Only the first, outermost enveloped layer is recorded.
        if (indexOfEnvelopedLayer == -1) {
          indexOfEnvelopedLayer = numberOfLayers;
        }

        log("Layer is enveloped (content type " + encryptedContent.getContentType()
            + "). Searching for decryption key");

        Key decryptionKey = null;
        RecipientInfo[] recipientInfos;
        KeyIdentifier keyIdentifier = null;
        // Without a key database no key can be found, and the layer fails with NO_DECRYPTION_KEY.
        if (keyDatabase != null) {
          recipientInfos = encryptedContent.getRecipientInfos();
          for (int i = 0; i < recipientInfos.length; i++) {
            KeyIdentifier identifiers[] = recipientInfos[i].getRecipientIdentifiers();
            if (identifiers != null) {
              for (int j = 0; j < identifiers.length; j++) {
                keyIdentifier = identifiers[j];
                try {
                  // Tries every identifier of every RecipientInfo in order and stops at the first
                  // that yields a key. Database errors are logged and skipped.
                  decryptionKey = keyDatabase.getKey(keyIdentifier);
                } catch (KeyDatabaseException e) {
                  log("Problem to fetch key from database: " + e.getMessage() + ". Trying next one.");
                }
                if (decryptionKey != null) {
                  break;
                }
              }
            }
            if (decryptionKey != null) {
              break;
            }
          }
        }

        if (decryptionKey == null) {
          log("Cannot decrypt layer; no key available.");
          ESSLayerException ex = new ESSLayerException(ESSLayerException.NO_DECRYPTION_KEY,
              encryptedLayer);
          encryptedLayer.setException(ex);
          // The enveloped layer was already added to the list before this throw, so callers still
          // see it with its exception.
          throw ex;
        }

        log("Found decryption key for recipient " + keyIdentifier);

        // decrypt content encryption key and process enclosed content
        log("Decrypting content encryption key...");
        try {
          // keyIdentifier still holds the identifier that produced the key, because both loops
          // break right after it is found.
          encryptedContent.decryptSymmetricKey(decryptionKey, keyIdentifier);
          encryptedLayer.setDecrypted(true);
        } catch (Exception e) {
          log("Error decrypting content encryption key: " + e.toString());
          ESSLayerException ex = new ESSLayerException(ESSLayerException.CEK_DECRYPTION_ERROR, e,
              encryptedLayer);
          encryptedLayer.setException(ex);
          throw ex;

        }
        // Any failure in the inner layers, including their own ESSLayerException, is wrapped again
        // as a parsing problem on this enveloped layer.
        try {
          processLayer(encryptedContent.getDataHandler());
        } catch (Exception e) {
          log("Error parsing content: " + e.toString());
          ESSLayerException ex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, e,
              encryptedLayer);
          encryptedLayer.setException(ex);
          throw ex;
        }
      } else if (layerContent instanceof SignedContent) {
        SignedContent signedContent = (SignedContent) layerContent;
        // The handler must be set before the content is read, because reading the content is where
        // a SecurityLabel denial is raised.
        signedContent.setSecurityLabelHandler(securityLabelHandler);
        essLayer = new SignedESSLayer(signedContent);
        essLayer.setDataHandler(dataHandler);
        SignedESSLayer signedESSLayer = (SignedESSLayer) essLayer;
        layers.addElement(signedESSLayer);
        layerContent = null;

        log("Layer is signed (content type " + signedContent.getContentType() + ").", true);
        log("Getting layer content");
        try {
          dataHandler = signedContent.getDataHandler();
          SMimeParameters.setDataHandlerCommandMap(dataHandler);
          // The inner content is read before verification so the later outer-layer test can check
          // whether it is encrypted.
          layerContent = dataHandler.getContent();
        } catch (SecurityLabelException e) {
          log("Detected content access restriction by SecurityLabel attribute.");
          ESSLayerException ex = new ESSLayerException(ESSLayerException.SECURITY_LABEL, e,
              signedESSLayer);
          essLayer.setException(ex);
          throw ex;
        } catch (Exception e) {
          log("Error parsing content of signed layer: " + e.toString());
          ESSLayerException ex = new ESSLayerException(ESSLayerException.CONTENT_PARSING_PROBLEM, e,
              signedESSLayer);
          essLayer.setException(ex);
          throw ex;
        }

        log("Verifying signatures...");

        SignerInfoVerificationResult[] signerInfoVerificationResults = null;
        try {
          // In strict mode the first failed signature aborts. The results are still null in that
          // case, so the layer is given null results.
          signerInfoVerificationResults = verifySignatures(signedContent, strictVerification);
        } catch (CMSSignatureException e) {
          signedESSLayer.setSignerInfoVerificationResults(signerInfoVerificationResults);
          ESSLayerException ex = new ESSLayerException(ESSLayerException.SIGNATURE_VERIFICATION_ERROR, e, 
              signedESSLayer);
          signedESSLayer.setException(ex);
          throw ex;
        }
        signedESSLayer.setSignerInfoVerificationResults(signerInfoVerificationResults);

        // A layer with no SignerInfos skips all attribute checks but is still descended into.
        if (signerInfoVerificationResults.length > 0) {
          // search (first) signer info with MLExpansionHistory

          if (indexOfOuterSignedLayer == -1) {
            // Only the first signed layer carrying an MLExpansionHistory becomes the outer signed
            // layer; deeper layers are not searched for it again.
            log("No signed outer layer so far. Search for MLExpansionHistory attribute");
            SignerInfo[] signerInfosWithMLExpansionHistory;
            MLExpansionHistory mLExpansionHistory = null;
            try {
              // The true argument makes differing copies of the attribute raise ESSException,
              // which is reported as ATTRIBUTE_MISMATCH.
              signerInfosWithMLExpansionHistory = ESSUtil.getSignerInfosWithAttribute(
                  signedContent, iaik.smime.ess.MLExpansionHistory.oid, true);
            } catch (CodingException e) {
              log("Error parsing MLExpansionHistory attribute: " + e.toString());
              ESSLayerException ex = new ESSLayerException(
                  ESSLayerException.ATTRIBUTE_PARSING_ERROR, "Error parsing MLExpansionHistory attribute: "
                      + e.toString(), e, signedESSLayer);
              essLayer.setException(ex);
              throw ex;
            } catch (ESSException e) {
              log("Error: There are MLExpansionHistory attributes in the SignedData layer that are not identical.");
              ESSLayerException ex = new ESSLayerException(
                  ESSLayerException.ATTRIBUTE_MISMATCH,
                  "There are MLExpansionHistory attributes in the SignedData layer that are not identical.",
                  signedESSLayer);
              essLayer.setException(ex);
              throw ex;
            }

            if (signerInfosWithMLExpansionHistory.length > 0) {
              log("Detected MLExpansionHistory attriute.");
              try {
                mLExpansionHistory = (MLExpansionHistory) signerInfosWithMLExpansionHistory[0]
                    .getSignedAttributeValue(MLExpansionHistory.oid);
              } catch (CMSException e) {
                log("Error getting MLExpansionHistory attribute: " + e.toString());
              }
              ((SignedESSLayer) essLayer).setSignerInfosWithMLExpansionHistory(
                  signerInfosWithMLExpansionHistory, mLExpansionHistory);
              ((SignedESSLayer) essLayer).setIsOuterLayer(true);
              indexOfOuterSignedLayer = numberOfLayers;

              if (entityIdentifier != null) {
                // ever existed this (as a IssuerAndSerialNumber)
                // inside a mail list expansion history-entry?
                log("Check for mail list expansion loop...");
                // If reading the attribute failed above, mLExpansionHistory is null and this call
                // throws NullPointerException.
                MLData[] mL_data_list = mLExpansionHistory.getMLDataList();
                for (int i = 0; i < mL_data_list.length; i++) {
                  // Finding our own entity among earlier expanders means the message has looped
                  // through this mail list.
                  if (mL_data_list[i].getMailListIdentifier().equals(entityIdentifier)) {
                    log("Error: Detected mail list expandion loop for " + entityIdentifier);
                    ESSLayerException ex = new ESSLayerException(
                        ESSLayerException.MAIL_LIST_EXPANSION_LOOP, new MLExpansionLoopException(
                            entityIdentifier), signedESSLayer);
                    essLayer.setException(ex);
                    throw ex;
                  }
                }

              }
            } else {
              log("No MLExpansionHistory found.");
            }

          }

          // A signed layer directly wrapping encrypted content counts as outer even without an
          // MLExpansionHistory, but the outer index is not set.
          if ((indexOfOuterSignedLayer == -1) && (!(((SignedESSLayer) essLayer).isOuterLayer()))) {
            // If we have not detected an outer signed layer so far, and this
            // is not an outer
            // signed layer, and the inner layer is an EncryptedContent, then
            // this is taken as an outer layer
            if (layerContent instanceof EncryptedContent) {
              ((SignedESSLayer) essLayer).setIsOuterLayer(true);
            }
          }

          log("Search for ReceiptRequest attribute");
          SignerInfo[] signerInfosWithReceiptRequest;
          iaik.smime.ess.ReceiptRequest receiptRequest = null;
          try {
            signerInfosWithReceiptRequest = ESSUtil.getSignerInfosWithAttribute(
                signedContent, iaik.smime.ess.ReceiptRequest.oid, true);
          } catch (CodingException e) {
            log("Error parsing ReceiptRequest attribute: " + e.toString());
            ESSLayerException ex = new ESSLayerException(ESSLayerException.ATTRIBUTE_PARSING_ERROR,
                "Error parsing ReceiptRequest attribute: " + e.toString(), e, signedESSLayer);
            essLayer.setException(ex);
            throw ex;
          } catch (ESSException e) {
            log("Error: There are ReceiptRequest attributes in the SignedData layer that are not identical.");
            ESSLayerException ex = new ESSLayerException(
                ESSLayerException.ATTRIBUTE_MISMATCH,
                "There are ReceiptRequest attributes in the SignedData layer that are not identical.",
                signedESSLayer);
            essLayer.setException(ex);
            throw ex;
          }

          if (signerInfosWithReceiptRequest.length > 0) {
            log("Detected ReceiptRequest attribute.");
            try {
              receiptRequest = (ReceiptRequest) signerInfosWithReceiptRequest[0]
                  .getSignedAttributeValue(ReceiptRequest.oid);
            } catch (CMSException e) {
              log("Error getting ReceiptRequest attribute: " + e.toString());
            }
            ((SignedESSLayer) essLayer).setSignerInfosWithReceiptRequest(
                signerInfosWithReceiptRequest, receiptRequest);
            // Recorded before the outer-layer check, so the index is also set when the request is
            // then rejected.
            indexOfInnerSignedLayer = numberOfLayers;
            if (((SignedESSLayer) essLayer).isOuterLayer()) {
              log("Error: ReceiptRequest attribute not allowed in outer signed layer.");
              ESSLayerException ex = new ESSLayerException(
                  ESSLayerException.RECEIPT_REQUEST_IN_OUTER_LAYER,
                  "ReceiptRequest attribute not allowed in outer signed layer", signedESSLayer);
              essLayer.setException(ex);
              throw ex;
            }

          } else {
            log("No ReceiptRequest attribute found.");
          }
        }

        // dataHandler now points to the signed content, so recursion continues into the signed
        // payload.
        processLayer(dataHandler);
      } else {
        log("Layer is neither signed nor encrypted.");
        essLayer = new ESSLayer(layerContent);
        essLayer.setDataHandler(dataHandler);
        layers.addElement(essLayer);
        if (layerContent instanceof Message) {
          // Nested message
          log("Content is a Nested Message");
          // The same handler is processed again, and getContent on it gives back the Message. That
          // Message is a Part, so its own content becomes the next layer.
          processLayer(dataHandler);
        }
      }
    }
  }

  /**
   * Returns all detected layers.
   * 
   * @return all detected layers.
   */
  public ESSLayer[] getAllLayers() {
    ESSLayer[] ess = new ESSLayer[layers.size()];
    layers.copyInto(ess);
    return ess;
  }

  private SignerInfoVerificationResult[] verifySignatures(SignedContent signedContent,
      boolean strict) throws CMSSignatureException {
    // Zero SignerInfos yields an empty array, never null, so the caller can test its length.
    SignerInfoVerificationResult[] signerInfoVerificationResults = new SignerInfoVerificationResult[0];
    SignerInfo[] signerInfos = signedContent.getSignerInfos();
    int numberOfSignerInfos = signerInfos.length;
    CertificateIdentifier certificateIdentifier;

    if (numberOfSignerInfos == 0) {
      log("No SignerInfos included.");
    } else {
      signerInfoVerificationResults = new SignerInfoVerificationResult[numberOfSignerInfos];
      for (int i = 0; i < signerInfos.length; i++) {
        certificateIdentifier = signerInfos[i].getSignerIdentifier();

        log("Verifying signature of signer:\n" + certificateIdentifier, true);

        SignerInfoVerificationResult verificationResult = new SignerInfoVerificationResult(
            certificateIdentifier);
        X509Certificate certificate = null;
        try {
          certificate = signedContent.getCertificate(certificateIdentifier);
        } catch (CMSException e) {
          // A missing embedded certificate falls back to the database. If that also fails,
          // certificate stays null and verification of this signer is skipped.
          if (certificateDatabase != null) {
            log("Certificate not included in SignedData object; trying to fetch it from certificate database");
            try {
              certificate = certificateDatabase.getCertificate(certificateIdentifier);
            } catch (CertificateDatabaseException certX) {
              log("Problem to fetch certificate from database: " + certX.getMessage());
            }
          }
        }

        if (certificate == null) {
          log("Cannot verify signature. Certificate not available for signer\n:"
              + certificateIdentifier);

          CertificateNotFoundException e = new CertificateNotFoundException(
              "Certificate not available!", certificateIdentifier);
          verificationResult.setSignatureException(e);
          signerInfoVerificationResults[i] = verificationResult;
          if (strict) {
            throw e;
          }
          continue;
        }
        try {
          signedContent.verify(certificate);
          log("Signature successfully verified.");
          // status 1: signature verified
          verificationResult.setVerificationStatus(1);
        } catch (CMSSignatureException e) {
          log("Signature verification failed: " + e.toString());
          verificationResult.setSignatureException(e);
          Exception se = e.getWrappedException();

          // Unsupported algorithms and decoding errors keep the default status; only other
          // failures are marked as status 2.
          if (!((se instanceof NoSuchAlgorithmException) || (se instanceof CodingException))) {
            // status 2: signature verification error
            verificationResult.setVerificationStatus(2);
          }

          if (strict) {
            throw e;
          }
        }
        signerInfoVerificationResults[i] = verificationResult;
      } // for

    }
    return signerInfoVerificationResults;
  }

  void setLogger(String logPrefix, String logName, PrintWriter logWriter) {
    this.logName = logName;
    // With no prefix the log name is used as prefix. With a prefix but no log name, the old prefix
    // is kept.
    if (logPrefix == null) {
      this.logPrefix = logName;
    } else if (logName != null) {
      this.logPrefix = logPrefix + "(" + logName + ")";
    }
    this.logWriter = logWriter;

  }

  String getLogName() {
    return logName;
  }

  /**
   * Assembles a String representation of all found layers. This is similar to
   * toString() of ESSMessageInfo but contains only information about the ESS
   * security layers.
   * 
   * @return a String representation of the layers.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    if (entityIdentifier != null) {
      buffer.append("Owner: " + entityIdentifier + "\n");
    }

    int numberOfLayers = getNumberOfLayers();
    buffer.append("Contains " + numberOfLayers + " layer");

    if (numberOfLayers != 1) {
      buffer.append("s");
    }

    int numberOfSingedLayers = countLayersOfType(ESSLayer.SIGNED_DATA);
    int numberOfEncryptedLayers = countLayersOfType(ESSLayer.ENVELOPED_DATA);

    buffer.append("( " + numberOfSingedLayers + " signed, " + numberOfEncryptedLayers
        + " encrypted)");
    return buffer.toString();
  }

  private void log(String message) {
    log(message, false);
  }

  private void log(String message, boolean multiline) {
    if (logWriter != null) {
      if (multiline) {
        StringTokenizer st = new StringTokenizer(message, "\n");
        // Assumes a non-empty message: a message made only of newlines makes nextToken throw.
        // Later lines get an extra leading space.
        String firstToken = st.nextToken();
        logWriter.println(((logPrefix == null) ? "" : logPrefix + ": ") + firstToken);
        while (st.hasMoreTokens()) {
          logWriter.println(((logPrefix == null) ? "" : logPrefix + ": ") + " " + st.nextToken());
        }
      } else {
        logWriter.println(((logPrefix == null) ? "" : logPrefix + ": ") + message);
      }
    }
  }

  /**
   * Layers still holding type -1, such as failed or plain content layers, match neither count.
   */
  private int countLayersOfType(int type) {
    int k = 0;
    ESSLayer[] allLayers = getAllLayers();
    for (int i = 0; i < allLayers.length; i++) {
      if (allLayers[i].getType() == type) {
        k++;
      }

    }
    return k;
  }

}
