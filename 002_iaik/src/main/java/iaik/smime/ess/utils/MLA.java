package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.smime.CryptoContent;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeUtil;
import iaik.smime.SignedContent;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Implements the functionality to be performed by an MLA when resolving a
 * secure mail list message and creating the new signed outer layer.
 * Data needed by an MLA for resolving a secure mail list message must be
 * stored in this instance of an MLA.
 */
public class MLA {

  /** 
   * The owner (mail list identifier) of this MLA.
   */
  private EntityIdentifier owner;

  /**
   * Database containing private keys.
   */
  private KeyDatabase keyDatabase;

  /**
   * Database containing certificates.
   */
  private CertificateDatabase certificateDatabase;

  /**
   * <code>true</code> if processing should stop on an invalid signature.
   * Default value is <code>true</code>.
   */
  private boolean stopOnInvalidSignature = true;

  /**
   * The <code>SecurityLabelHandler</code> used with this MLA.
   */
  private SecurityLabelHandler securityLabelHandler;
  
  /**
   * This MLA's <code>MLReceiptPolicy</code> that will be added to
   * the MLExpansionHistory.
   */
  private MLReceiptPolicy mlReceiptPolicy;

  /**
   * Expansion parameters for an enveloped layer; stays null until setEncryptionInfo is called, and
   * building then fails with a NullPointerException whenever the layers contain an enveloped
   * layer.
   */
  private EncryptionParams encryptionParams;

  /**
   * PrintWriter for debugging. If <code>null</code>, no debug output
   * is written.
   */
  protected PrintWriter debugWriter_;

  /**
   * Used in debug messages.
   */
  protected String debugID_;


  /**
   * Creates a new MLA without owner.
   */
  public MLA() {
  }


  /**
   * Creates a new MLA.
   * @param owner The owner (mail list identifier) of this MLA.
   */
  public MLA(EntityIdentifier owner) {
    // Delegates to the no-arg constructor so any initialisation placed there also applies here;
    // the owner may still be null, which only fails later when signed attributes are created.
    this();
    this.owner = owner;
  }

  /**
   * Sets the <code>KeyDatabase</code> for this MLA to use with
   * signatures and encryption.
   * @param keyDatabase the KeyDatabase.
   */
  public void setKeyDatabase(KeyDatabase keyDatabase)
  {
    this.keyDatabase = keyDatabase;
  }

  /**
   * Gets the KeyDatabase used by this MLA.
   * @return the KeyDatabase.
   * @see #setKeyDatabase(KeyDatabase keyDatabase)
   */
  public KeyDatabase getKeyDatabase()
  {
    return keyDatabase;
  }

  /**
   * sets the <code>CertificateDatabase</code> for this MLA.
   * @param certificateDatabase the CertificateDatabase to set.
   */
  public void setCertificateDatabase(
    CertificateDatabase certificateDatabase)
  {
    this.certificateDatabase = certificateDatabase;
  }

  /**
   * gets the <code>CertificateDatabase</code>.
   * @return the CertificateDatabase.
   * @see #setCertificateDatabase(
   * CertificateDatabase certificateDatabase)
   */
  public CertificateDatabase getCertificateDatabase()
  {
    return certificateDatabase;
  }

  /**
   * Sets the SecurityLabelHandler for this MLA.
   * @param securityLabelHandler
   */
  public void setSecurityLabelHandler(
    SecurityLabelHandler securityLabelHandler)
  {
    this.securityLabelHandler = securityLabelHandler;
  }

  /**
   * Gets the SecurityLabelHandler for this MLA.
   * @return SecurityLabelHandler The SecurityLabelHandler used.
   */
  public SecurityLabelHandler getSecurityLabelHandler()
  {
    return securityLabelHandler;
  }

  /**
   * This setting decides whether processing stops on a signature
   * verification failure. It is passed to the <code>ESSLayers</code>
   * created when resolving a message.
   * Default setting is <code>true</code> (stop on signature verification
   * failure).
   * @param stopOnInvalidSignature <code>true</code> if processing should
   * be stopped when a signature verification failure occurs.
   */
  public void setStopOnInvalidSignature(boolean stopOnInvalidSignature)
  {
    this.stopOnInvalidSignature = stopOnInvalidSignature;
  }

  /**
   * Checks whether this MLA is configured to stop on invalid signatures.
   * @return <code>true</code> if this MLA will stop on invalid signatures;
   * <code>false</code> otherwise.
   * @see #setStopOnInvalidSignature(boolean strictSignatureVerification)
   */
  public boolean getStopOnInvalidSignature()
  {
    return stopOnInvalidSignature;
  }

  /**
   * This is this MLA's <code>MLReceiptPolicy</code>.
   * This may be <code>null<code>, or with none/insteadOf/inAddition behavior.
   * Default setting is <code>null</code> (no behavior specified).
   * @param mlReceiptPolicy This MLA's <code>MLReceiptPolicy</code>
   */
  public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy)
  {
    this.mlReceiptPolicy = mlReceiptPolicy;
  }

  /**
   * Returns this MLA's <code>MLReceiptPolicy</code>.
   * @return the <code>MLReceiptPolicy</code> of this MLA.
   */
  public MLReceiptPolicy getMLReceiptPolicy()
  {
    return mlReceiptPolicy;
  }

  /**
   * The encryption info that will be used when expanding an enveloped layer.
   * Currently does not check validity.
   * @param originatorInfo
   * @param senderKeyDeliveryMode
   * @param symmetricContentEncryptionAlgorithm
   * @param symmetricContentEncryptionKeyLength
   */
  public void setEncryptionInfo(OriginatorInfo originatorInfo,
                                RecipientInfo[] senderKeyDeliveryMode,
                                AlgorithmID symmetricContentEncryptionAlgorithm,
                                int symmetricContentEncryptionKeyLength)
  {
    // Replaces any earlier encryption info as a whole; the values are stored without validation,
    // so a bad algorithm or key length only surfaces when an enveloped layer is expanded.
    encryptionParams = new EncryptionParams(originatorInfo, senderKeyDeliveryMode,
                                            symmetricContentEncryptionAlgorithm,
                                            symmetricContentEncryptionKeyLength);
  }

  //   **********************************   parsing/resolving   **************

  /**
   * Parses the received content and returns the <tt>ESSLayers</tt>
   * that constitute the secure mail list message.
   * @param mlaMessage The received content of an MLA.
   * @return the layers representing the secure mail list message.
   * @exception ESSLayerException if the content could not be resolved
   * by this MLA.
   */
  public ESSLayers resolve(Part mlaMessage)
    throws ESSLayerException
  {
    return resolve(mlaMessage, null);
  }

  /**
   * Parses the received content and returns the <tt>ESSLayers</tt>
   * that constitute the secure mail list message.
   * @param mlaMessage The received content of an MLA.
   * @param logName used in debug messages of the returned ESSLayers
   * instance.
   * @return the layers representing the secure mail list message.
   * @exception ESSLayerException if the content could not be resolved
   */
  public ESSLayers resolve(Part mlaMessage, String logName)
    throws ESSLayerException
  {

    // A fresh ESSLayers per call receives this MLA's current databases and verification setting,
    // so configuration changes after resolve do not affect layers already returned.
    ESSLayers layers = new ESSLayers(owner);
    layers.setLogger(debugID_, logName, debugWriter_);

    layers.setKeyDatabase(keyDatabase);

    layers.setCertificateDatabase(certificateDatabase);
    // The stop-on-invalid-signature flag is handed over as strict verification, so with false,
    // resolving continues past signatures that fail to verify.
    layers.setStrictVerification(stopOnInvalidSignature);

    layers.searchLayers(mlaMessage);

    return layers;
  }


  //   **********************************   building   **********************

  /**
   * Creates a secure mail list message. This method protects the contents
   * of the specified layers.
   * The outermost signature is created using the provided
   * SignerInfo.
   * <br><br>
   * Sign the whole message.
   * {signed {m}_k}_s /
   * {signed m}_s
   * @param outermostSignerInfo the <tt>SignerInfo</tt> to use for signing
   * the outermost layer.
   * @param certificateChain the certificate chain for this MLA to include
   * in the SignedData. It should be large enough to at least include an
   * end entity certificate.
   * @param addCertificateReference flag passed to the constructor of the
   * created SignedContent.
   * @param layers for creating the SignedContent.
   * @return the SignedContent representing the secure mail list message.
   * @exception NoSuchAlgorithmException if an algorithm is not supported.
   */
  public SignedContent createSignedContent(
    SignerInfo outermostSignerInfo,
    X509Certificate[] certificateChain,
    boolean addCertificateReference,
    ESSLayers layers)
    throws NoSuchAlgorithmException, SignatureException,
           MessagingException, CodingException, ESSException
  {
    // The SignerInfo path passes null for key, time, certificate and algorithms;
    // buildSignedContent skips its key and certificate checks only because outermostSignerInfo is
    // non-null.
    SignedContent signedContent = buildSignedContent(outermostSignerInfo,
                                                     null, null, null,
                                                     certificateChain, null, null, null,
                                                     false, addCertificateReference,
                                                     layers);

    return signedContent;
  }

  /**
   * Creates a secure mail list message. This method protects the contents
   * of the specified layers.
   * The outermost signature is created using the provided key, signing time,
   * signing certificate, algorithms.
   * <br><br>
   * Sign the whole message.
   * {signed {m}_k}_s /
   * {signed m}_s
   * @param outermostPrivateKey the signature generation key used
   * for signing the outermost layer; must not be <code>null</code>.
   * @param signingTime signing time of the outermost layer signature.
   * @param signingCert signer certificate of the outermost layer signature;
   * must not be <code>null</code>.
   * @param certificateChain the certificate chain for this MLA to include
   * in the SignedData. It should be large enough to at least include an
   * end entity certificate.
   * @param digestAlgorithm the digest algorithm to use.
   * @param signatureAlgorithm the signature algorithm to use.
   * @param publicKeyCertificate if non <code>null</code>, it is referenced
   * in an SMIMEEncryptionKeyPreference attribute.
   * @param addCertificateReference whether to also add an
   * MSOEEncryptionKeyPreference attribute if a
   * <code>publicKeyCertificate</code> is given.
   * @param createSignedContentBuffered flag passed to the constructor of
   * the created SignedContent.
   * @param layers for creating the SignedContent.
   * @return the SignedContent representing the secure mail list message.
   * @exception NoSuchAlgorithmException if an algorithm is not supported.
   */
  public SignedContent createSignedContent(
      PrivateKey outermostPrivateKey,
      Date signingTime,
      X509Certificate signingCert,
      X509Certificate[] certificateChain,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      X509Certificate publicKeyCertificate,
      boolean addCertificateReference,
      boolean createSignedContentBuffered,
      ESSLayers layers)
      throws NoSuchAlgorithmException, SignatureException,
      MessagingException, CodingException, ESSException {

    // The null SignerInfo selects the key-based path, where the private key and signing
    // certificate are checked for null and signed attributes are built here.
    SignedContent signedContent = buildSignedContent(null,
                                                     outermostPrivateKey, signingTime, signingCert,
                                                     certificateChain, 
                                                     digestAlgorithm, signatureAlgorithm, 
                                                     publicKeyCertificate,
                                                     addCertificateReference, createSignedContentBuffered,
                                                     layers);

    return signedContent;
  }

  /**
   * Implements all public build methods.
   * This method protects the contents of the specified layers.
   * Either the outermostSignerInfo or (outermostPrivateKey, signingTime,
   * signingCert, digestAlgorithm, signatureAlgorithm) must be supplied.
   */

  private SignedContent buildSignedContent(
      SignerInfo outermostSignerInfo,
      PrivateKey outermostPrivateKey,
      Date signingTime,
      X509Certificate signingCert,
      X509Certificate[] certificateChain,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      X509Certificate publicKeyCertificate,
      boolean useSpecifiedSigningParams,
      boolean addCertificateReferenceAttr,
      ESSLayers layers)
      throws NoSuchAlgorithmException, SignatureException,
      MessagingException, CodingException, ESSException
  {
    // Builds the log prefix, e.g. debugID_ "mla1" with layers log name "in42" gives "mla1(in42)";
    // if only one of them is set, that one is used alone.
    String logName = debugID_;
    if (layers != null) {
      String layersLogName = layers.getLogName();
      if (layersLogName != null) {
        if (debugID_ != null) {
          logName = debugID_ + "(" + layersLogName + ")";
        } else {
          logName = layersLogName;
        }
      }
    }


    // check input
    if (outermostSignerInfo == null) {
      // These checks apply only without a SignerInfo; on that path key and certificate are
      // mandatory, while digest and signature algorithm are passed through unchecked.
      if (outermostPrivateKey == null) {
        String nullMsg = "Cannot create signature." +
                         " Missing private key of signer!";
        logDebug(nullMsg, logName, false);
        throw new NullPointerException(nullMsg);
      }
      if (signingCert == null) {
        String nullMsg = "Cannot create signature." +
                         " Missing signer certificate!";
        logDebug(nullMsg, logName, false);
        throw new NullPointerException(nullMsg);
      }
    }

    // begin resolving
    if (layers == null ||
        layers.getNumberOfLayers() == 0) {
      // Both a null layers object and an empty one count as nothing to sign and raise a
      // NullPointerException rather than producing an empty signature.
      String nullMsg = "Nothing to sign. No layers available.";
      logDebug(nullMsg, logName, false);
      throw new NullPointerException(nullMsg);
    }

    SignedContent signedContent =
        new SignedContent(addCertificateReferenceAttr);

    // the new outer signed content is not checked for S/MIME parts.
    signedContent.checkForSMimeParts(false);

    logDebug("Prepare for signing...", logName, false);

    // Check outer layer, if signed must verify all signatures
    // to sign layers below.
    logDebug("Searching for signed outer layer.", logName, false);
    SignedESSLayer oldOuterSignedLayer = null;

    // -1 means no signed outer layer; otherwise every signature in it must verify before a new
    // outer signature may cover the layers below.
    if (layers.getIndexOfOuterSignedLayer() != -1) {
      logDebug("Detected signed outer layer", logName, false);

      oldOuterSignedLayer =
          (SignedESSLayer) layers.getLayerAtIndex(
              layers.getIndexOfOuterSignedLayer());

      logDebug("Check signatures of signed outer layer", logName, false);
      // This check does not depend on stopOnInvalidSignature; any invalid signature in the old
      // outer layer aborts signing with a SignatureException.
      if (!oldOuterSignedLayer.allSignaturesValid()) {
        String errMsg =
            "Signature verfication problem: not all signatures";
        errMsg += " in signed outer layer are valid.";
        logDebug(errMsg + " Check the corresponding SignerInfoVerificationResult.",
                 logName, false);
        throw new SignatureException(errMsg);
      }
    } else {
      logDebug("No signed outer layer present.", logName, false);
    }

    // Check for enveloped layer. If present, expand it.
    logDebug("Searching for enveloped layer.", logName, false);

    // Envelope handling comes before the outer-signed case, so when an enveloped layer exists the
    // re-encrypted content is signed, not the old outer layer's data.
    if (layers.getIndexOfEnvelopedLayer() != -1) {
      logDebug("Detected enveloped layer. Trying to expand.", logName, false);
      if (encryptionParams == null) {
        throw new NullPointerException(
          "Cannot expand enveloped layer. Missing required encryption info.");
      }

      EnvelopedESSLayer oldEnvelopedLayer =
        (EnvelopedESSLayer) layers.getLayerAtIndex(
          layers.getIndexOfEnvelopedLayer());
      
      // Expansion re-encrypts for the configured recipients using the stored originator info,
      // algorithm and key length.
      EncryptedContent encryptedcontent = oldEnvelopedLayer.expand(
          encryptionParams.getOriginatorInfo(),
          encryptionParams.getRecipientInfos(),
          encryptionParams.getAlgorithm(),
          encryptionParams.getIndex());

      signedContent.setContent(encryptedcontent, encryptedcontent.getContentType());

    } else {
      logDebug("No enveloped layer included.", logName, false);
      // Without an envelope, the new signature wraps the data inside the old outer signature, so
      // the old outer SignedData is replaced rather than nested.
      if (oldOuterSignedLayer != null) {
        logDebug("Signing content of original outer layer.", logName, false);

        // sign the data of the original outer layer.
        DataHandler innerContent = oldOuterSignedLayer.getDataHandler();

        signedContent.setDataHandler(innerContent);
      } else {
        logDebug("No signed outer layer, no enveloped layer. Signing outermost layer.", logName, false);
        // no signed outerlayer, no enveloped layer -> outermost layer.
        ESSLayer outermostLayer = layers.getOutermostLayer();

        DataHandler innerContent = outermostLayer.getDataHandler();
        // If the outermost layer has no DataHandler, its content object must supply its own
        // content type; a Multipart is accepted as is, and any other type fails with an
        // ESSException.
        if (innerContent != null) {
          signedContent.setDataHandler(innerContent);
        }
        else {
          Object content;
          try
          {
            content = outermostLayer.getContent();
          }
          catch(IOException iox)
          {
            // The IOException becomes a MessagingException because this method does not declare
            // IOException; only the message text is kept.
            throw new MessagingException(
              "Error accessing content of outermost layer: " + iox.getMessage());
          }
          if (content instanceof Part) {
            Part part = (Part) content;
            signedContent.setContent(content, part.getContentType());
          } else if (content instanceof CryptoContent) {
            CryptoContent cryptoContent = (CryptoContent)content;
            signedContent.setContent(content, cryptoContent.getContentType());
          } else if (content instanceof Multipart) {
            signedContent.setContent((Multipart)content);
          }
           else {
            throw new ESSException(
                "Cannot set signed content; missing content type information!");
          }
        }
      }
    }

    // sign the content.
    signedContent.setCertificates(certificateChain);

    // new outer layer is always signed!
    logDebug("Sign new outer layer.", logName, false);
    // A supplied SignerInfo is added unchanged, so no MLExpansionHistory, signing time or
    // capability attributes are added on that path.
    if (outermostSignerInfo != null) {
      signedContent.addSigner(outermostSignerInfo);
    } else {
      Attribute[] signedAttrs;
      try {
        // createSignedAttributes receives useSpecifiedSigningParams as its MSOE flag; public
        // callers pass addCertificateReference in that position.
        signedAttrs = createSignedAttributes(
            oldOuterSignedLayer, signingTime,
            mlReceiptPolicy,
            publicKeyCertificate,
            useSpecifiedSigningParams, 
            logName);
        signedContent.addSigner(outermostPrivateKey, signingCert,
                digestAlgorithm, signatureAlgorithm, signedAttrs);
      }
      catch(CodingException cx) {
        logDebug("Attribute encoding error: " + cx.getMessage(),
                 logName, false);
        // Both exceptions are logged and rethrown unchanged so callers still see the original
        // type.
        throw cx;
      }
      catch(NoSuchAlgorithmException nsae) {
        logDebug("Error creating SignerInfo: Algorithm not supported: "
                 + nsae.toString(),
                 logName, false);
        throw nsae;
      }
    }

    logDebug("Done. Message signed.", logName, false);

    return signedContent;
  }

  /**
   * Merges the MLReceiptPolicy of an outer layer (A) with the
   * MLReceiptPolicy of this MLA (B).
   * If either policy is NONE, the result is NONE. If B is INSTEAD_OF,
   * the result is INSTEAD_OF with the recipients of B. Otherwise the
   * result is INSTEAD_OF (if A is INSTEAD_OF) or IN_ADDITION_TO with the
   * recipients of A and B.
   * If one of the policies is <code>null</code>, the other one is used.
   * @param a MLReceiptPolicy from outer layer.
   * @param b MLReceiptPolicy of this MLA.
   * @param logName log name to use.
   * @return the merged MLReceiptPolicy.
   */
  protected MLReceiptPolicy mergeMLReceiptPolicies(
    MLReceiptPolicy a,
    MLReceiptPolicy b,
    String logName)
  {
    // The result is the policy stored in this MLA's new MLData entry. For example, A inAdditionTo
    // {x} and B inAdditionTo {y, x} give inAdditionTo {x, y}.
    logDebug("Create new MLReceiptPolicy for B by merging MLReceiptPolicies from A and B.",
             logName, false);
    MLReceiptPolicy mlReceiptPolicy = null;

    MLReceiptPolicy A = null;
    MLReceiptPolicy B = null;
    
    if (b != null) {
      // Clones keep the caller's policy objects from being handed out or altered by the merge.
      B = (MLReceiptPolicy) b.clone();
    }
    if (a != null) {
      A = (MLReceiptPolicy) a.clone();
    }
    
    // With only one policy present, that one is used as is; if both are null the result is null.
    if (A == null || B == null) {
      // If a is null, this causes B to be used.
      // If b is null, this causes A to be used.
      if (A != null) {
        logDebug("New MLReceiptPolicy for B adopted from A",
                 logName, false);
        mlReceiptPolicy = A;
      } else {
        logDebug("MLReceiptPolicy for B not changed",
                 logName, false);
        mlReceiptPolicy = B;
      }
    }
    else {
      // policy values: 0 = none, 1 = insteadOf, 2 = inAdditionTo
      int a_value = A.getValue();
      int b_value = B.getValue();
      
      // A none from either side takes priority over every other combination, including B being
      // insteadOf.
      if (a_value == 0 ||
          b_value == 0) {
        // none on either side results in none.
        logDebug("MLReceiptPolicy will be NONE.",
                 logName, false);
        mlReceiptPolicy = new MLReceiptPolicy(0);
      }
      else if (b_value == 1) {
        logDebug("MLReceiptPolicy will be INSTEAD_OF.", logName, false);
        mlReceiptPolicy = new MLReceiptPolicy(1);
        mlReceiptPolicy.setRecipientList(B.getRecipientList());
      }
      else {
        // inAddition and inAddition -> inAddition. Otherwise -> insteadOf.
        int targetVal =
          a_value == 1 ?
          1 :
          2;
          
        logDebug(targetVal == 1 ?
                 "MLReceiptPolicy will be INSTEAD_OF(INSTEAD_OF(A) + IN_ADDITION_TO(B)" :
                 "MLReceiptPolicy will be IN_ADDITION_TO(IN_ADDITION_TO(A) + IN_ADDITION_TO(B)",
                 logName, false);

        mlReceiptPolicy = new MLReceiptPolicy(targetVal);
        GeneralNames[] precedingRecipients = A.getRecipientList();
        GeneralNames[] followingRecipients = B.getRecipientList();
        GeneralNames[] allRecipients = mergeGeneralNames(precedingRecipients, followingRecipients);
        mlReceiptPolicy.setRecipientList(allRecipients);
      }
    }
    
    return mlReceiptPolicy;
  }
    

  /**
   * Keeps every entry of a in order, including any duplicates within a, then appends entries of b
   * not already present according to equals. Neither array may be null.
   */
  private static GeneralNames[] mergeGeneralNames(GeneralNames[] a, GeneralNames[] b)
  {
    Vector addresses = new Vector(a.length + b.length);
    for (int i = 0; i < a.length; i++) {
      addresses.addElement(a[i]);
    }
    for (int i = 0; i < b.length; i++) {
      if (!addresses.contains(b[i])) {
        addresses.addElement(b[i]);
      }
    }
    GeneralNames[] merged = new GeneralNames[addresses.size()];
    addresses.copyInto(merged);
    return merged;
  }


  /**
   * Creates the SignedAttributes for the outer SignerInfo of the
   * secure mail list message.
   * This method copies the attributes of the <tt>ESSLayer</tt>'s
   * SignerInfo, except MessageDigest, SigningTime, SMIMECapabilities and
   * the encryption key preference attributes. It adds ML data
   * for this MLA to the MLExpansionHistory attribute. A SMIMECapabilities
   * attribute and Signing time is also included.
   * @param oldOuterLayer the signed layer to get the signed attributes for
   * adding, if available.
   * @param signingTime optional; if <code>null</code> the current time is used.
   * @param myMLReceiptPolicy this MLA's MLReceiptPolicy.
   * @param publicKeyCertificate optional
   * @param includeMSOEAttribute whether to include the MSOE-specific 
   * MSOEEncrytionKeyPreference attribute in addition to the
   * SMIMEEncryptionKeyPreference attribute.
   * @param logName log name to use.
   * @return the signed attributes to be included in SignerInfo.
   * @exception ESSException if the signed outer layer cannot be parsed.
   */
  protected Attribute[] createSignedAttributes(SignedESSLayer oldOuterLayer, 
                                             Date signingTime,
                                             MLReceiptPolicy myMLReceiptPolicy,
                                             X509Certificate publicKeyCertificate,
                                             boolean includeMSOEAttribute,
                                             String logName)
    throws ESSException, CodingException
  {
    Attributes signedAttributes = new Attributes();
    MLExpansionHistory oldMLExpansionHistory = null;

    logDebug("Create set of attributes to be included in signature.", logName, false);
    if (oldOuterLayer != null) {
      logDebug("Signed outer layer is present. Copying attributes.",
               logName, false);
      SignerInfo signerInfo = null;
      try {
        // Only the first SignerInfo of the old outer layer is used as the attribute source; any
        // parsing failure, including an empty signer array, becomes an ESSException.
        SignedContent signedContent = (SignedContent)oldOuterLayer.getContent();
        signerInfo = signedContent.getSignerInfos()[0];
      }
      catch(Exception e) {
        String errMsg = "Error parsing signed outer layer: " + e.toString();
        logDebug(errMsg, logName, false);
        throw new ESSException(errMsg);
      }

      Attribute[] oldSigAttrs = signerInfo.getSignedAttributes();

      if (oldSigAttrs != null) {

        // Copy attributes, replacing MLExpansionHistory with a merger
        // of our added MLData to the original.
        // This does not do a deep copy.

        for (int i = 0; i < oldSigAttrs.length; i++) {
          Attribute at = oldSigAttrs[i];
          ObjectID type = at.getType();
          // The old history is kept aside rather than copied so that exactly one updated
          // MLExpansionHistory attribute is written later.
          if (type.equals(ObjectID.mlExpandHistory)) {
            AttributeValue attrVal = at.getAttributeValue();
            if (attrVal != null) {
              // A value not already decoded as MLExpansionHistory is rebuilt from its ASN.1 form
              // so that MLData can be appended.
              oldMLExpansionHistory = attrVal instanceof MLExpansionHistory ?
                (MLExpansionHistory) attrVal :
                new MLExpansionHistory(attrVal.toASN1Object());
            }
          }
          else if (type.equals(ObjectID.messageDigest) ||
                   type.equals(ObjectID.signingTime) ||
                   type.equals(ObjectID.smimeCapabilities) ||
                   type.equals(ObjectID.encrypKeyPref) ||
                   type.equals(MSOEEncryptionKeyPreference.oid)) {
            // don't copy these from old attribute set.

          }
          else {
            logDebug("Copy " + type.getName() + " attribute", logName, false);
            signedAttributes.addAttribute(at);
          }
        }
      }
    }

    // Signing time is always provided.
    // if no signing time specified, use now.
    logDebug("Add SigningTime attribute.", logName, false);
    // A null signing time means now, and the same rule is applied below to the MLData expansion
    // time.
    SigningTime st = (signingTime == null) ?
      new SigningTime() : new SigningTime(signingTime);
    signedAttributes.addAttribute(new Attribute(st));

    logDebug("Add SMimeCapabilities attribute", logName, false);
    signedAttributes.addAttribute(new Attribute(
      SMimeUtil.makeSMIMECapabilitiesAttribute()));

    // The MSOE preference is only added together with the S/MIME one; without a certificate the
    // flag has no effect.
    if (publicKeyCertificate != null) {
      logDebug("Add SMIMEEncryptionKeyPreference attribute", logName, false);
      IssuerAndSerialNumber iss = new IssuerAndSerialNumber(publicKeyCertificate);
      SMIMEEncryptionKeyPreference keyPref = new SMIMEEncryptionKeyPreference(iss);
      signedAttributes.addAttribute(new Attribute(keyPref));

      if (includeMSOEAttribute) {
        logDebug("Add MSOEEncryptionKeyPreference attribute", logName, false);
        MSOEEncryptionKeyPreference msoeKeyPref = new MSOEEncryptionKeyPreference(iss);
        signedAttributes.addAttribute(new Attribute(msoeKeyPref));
      }
    }

    MLExpansionHistory newMLExpansionHistory = null;

    logDebug("Add MLExpansionHistory attribute", logName, false);
    // An owner is required because each expansion appends MLData naming this mail list; an MLA
    // without one cannot sign through this path.
    if (owner != null) {
      MLData newMLData =
        new MLData(owner,
                   (signingTime == null) ? new Date() : signingTime);

      if (oldMLExpansionHistory != null) {
        logDebug("Update MLExpansionHistory attribute from outer layer",
                 logName, false);
        MLReceiptPolicy myUpdatedMLReceiptPolicy =
          mergeMLReceiptPolicies(oldMLExpansionHistory.getLastMLData().getMLReceiptPolicy(),
                                 myMLReceiptPolicy,
                                 logName);
        newMLData.setMLReceiptPolicy(myUpdatedMLReceiptPolicy);

        // The old history object is extended in place, so the attribute just read from the old
        // layer now also holds the new entry.
        oldMLExpansionHistory.addMLData(newMLData);
        newMLExpansionHistory = oldMLExpansionHistory;
      }
      else {
        logDebug("Create new MLExpansionHistory attribute", logName, false);
        newMLData.setMLReceiptPolicy(myMLReceiptPolicy);
        // create ML expansion history.
        newMLExpansionHistory = new MLExpansionHistory(newMLData);
      }
      signedAttributes.addAttribute(new Attribute(newMLExpansionHistory));

    }
    else {
      logDebug("Error: Cannot create MLData; missing mail list identifier!",
               logName, false);
      throw new NullPointerException(
        "Cannot create MLData; missing mail list identifier!");
    }
    return signedAttributes.toArray();
  }

  //   *****************************   debugging   *********************************

  /**
   * Sets the stream to write debug output to.
   * @param debugID an ID that is used as prefix to debugging messages.
   * @param debugWriter the stream to write debug output to;
   * use <code>null</code> to switch of debugging.
   */
  public void setDebugStream(String debugID, OutputStream debugWriter)
  {
    this.debugID_ = debugID;
    if (debugWriter == null)
    {
      debugWriter_ = null;
    }
    else
    {
      // Autoflush is on so debug lines appear immediately even if the writer is never closed.
      debugWriter_ = new PrintWriter(debugWriter, true);
    }
  }

  /**
   * This method provides a String representation of this MLA.
   * @return a string representation of this MLA.
   */
  public String toString()
  {
    StringBuffer strBuf = new StringBuffer();
    if (owner != null) {
      strBuf.append("Owner: " + owner + "\n");
    }
    return strBuf.toString();
  }

  /**
   * Called if debug output is written.
   * @param message The message.
   * @param logName prefix of the message, may be <code>null</code>.
   * @param multiline If <tt>true</tt> the message will be fragmented
   * into several lines.
   */
	private void logDebug(String message, String logName, boolean multiline)
	{
		if (debugWriter_ != null) {
			if (multiline) {
				StringTokenizer st = new StringTokenizer(message, "\n");
				// A multiline message without tokens, such as an empty string, would make
				// nextToken throw; lines after the first get an extra leading space.
				String token = st.nextToken();
				debugWriter_.println((logName == null ? "" : logName + ": ") +
        	token);
				while (st.hasMoreTokens()) {
					debugWriter_.println((logName == null ? "" : logName + ": ") +
						" " + st.nextToken());
                }
			} else {
				debugWriter_.println((logName == null ? "" : logName + ": ") +
					message);
			}
		}
	}
}
