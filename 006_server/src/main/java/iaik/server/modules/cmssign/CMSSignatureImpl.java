/*
 * Builds a streaming CMS SignedData signature from the key, certificate chain and algorithms fixed
 * at construction. getSignature layers output streams over the caller's stream, adds the
 * certificate chain and one SignerInfo with signed attributes, and returns the SignedData stream,
 * to which the caller writes the content. A CMSSigSecurityProvider is created afresh on each call
 * and shared by the SignedData stream, the SignerInfo and the ESS certificate IDs, so every hash
 * and signature step goes through the given crypto and key modules.
 */
package iaik.server.modules.cmssign;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.cms.ContentInfoOutputStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataOutputStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.modules.crypto.CryptoModule;
import iaik.server.modules.keys.KeyEntryID;
import iaik.server.modules.keys.KeyModule;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;

class CMSSignatureImpl implements CMSSignature {

  /** Name of the system property that disables the signer certificate check. */
  public final static String DISABLE_SIGNER_CERT_CHECK_PROPERTY = "iaik.server.modules.cmssign.DisableSignerCertificateCheck";
  
  private Log log_;
  private TransactionId transactionId_;
  private CMSSignatureCreationProfile profile_;
  private KeyEntryID keyID_;
  private List certificateChain_;
  private List properties_;    
  private CryptoModule cryptoModule_;
  private KeyModule keyModule_;
  private AlgorithmID hashAlgorithm_;
  private AlgorithmID signatureAlgorithm_;
  private Date signingTime_;
  
  CMSSignatureImpl(Log log, TransactionId transactionId_, CMSSignatureCreationProfile profile, KeyEntryID keyID, CryptoModule cryptoModule, 
      KeyModule keyModule, List certificateChain, List properties, 
      AlgorithmID hashAlgorithm, AlgorithmID signatureAlgorithm, Date signingTime) throws CMSSignatureCreationException {
        
    this.log_ = log;
    this.transactionId_ = transactionId_;
    this.profile_ = profile;
    this.keyID_ = keyID;
    this.cryptoModule_ = cryptoModule;
    this.keyModule_ = keyModule;
    this.certificateChain_ = certificateChain;
    this.properties_ = properties;
    this.hashAlgorithm_ = hashAlgorithm;
    this.signatureAlgorithm_ = signatureAlgorithm;
    // A null time defaults to the moment this object is constructed, not the moment getSignature
    // runs, so later attribute creation always has a date.
    this.signingTime_ = signingTime != null ? signingTime : new Date();
  }

  public OutputStream getSignature(OutputStream os, boolean base64) throws CMSSignatureCreationException {
    return getSignature(os, base64, null);
  }

  public OutputStream getSignature(OutputStream os, byte[] base64LineBreakChars) throws CMSSignatureCreationException {
    return getSignature(os, true, base64LineBreakChars);
  }
  
  /**
   * Bytes written to the returned stream flow through SignedData, then ContentInfo, then the
   * optional Base64 encoder and the buffer, and finally reach the caller's stream. Each wrapper is
   * applied in that order before the next layer is built on top of it.
   */
  private OutputStream getSignature(OutputStream os, boolean base64, byte[] base64LineBreakChars) throws CMSSignatureCreationException {
    OutputStream result = os;
    
    // Assemble SecurityProvider
    CMSSigSecurityProvider cmsSecurityProvider = new CMSSigSecurityProvider(cryptoModule_, keyModule_, keyID_);

    // If necessary, add buffered output stream
    if (!(result instanceof ByteArrayOutputStream) && !(result instanceof BufferedOutputStream)) {
      // A ByteArrayOutputStream already writes to memory and a BufferedOutputStream already
      // buffers, so only other streams get an extra buffer.
      result = new BufferedOutputStream(result);
    }
    
    if (base64) {
      log_.debug(transactionId_, "SignedData will be base64 encoded", null);
      // A null line-break array, as passed by the boolean overload, is handed to Base64Output
      // unchanged.
      result = new Base64Output(result, base64LineBreakChars);
    }

    ObjectID signedDataOID;
    signedDataOID = ObjectID.cms_signedData;

    // Construct the output stream for the signature data
    ContentInfoOutputStream contentInfoOutput = new ContentInfoOutputStream(signedDataOID, result);

    // Close the outer stream only when it is the base64 wrapper
    contentInfoOutput.setPassThroughClose(base64);

    boolean includeData = profile_.includeData();
    log_.debug(transactionId_, "Data will be " + (includeData ? "" : "not ") + "included", null);
    // 1: data included, 2: data not included
    int createDataCheckOption = includeData ? 1 : 2;
    
    SignedDataOutputStream signedDataOutput = new SignedDataOutput(contentInfoOutput, ObjectID.cms_data,
        createDataCheckOption, cmsSecurityProvider, log_, transactionId_);

    // Add the signer's certificate chain
    Certificate[] certificateArray = (Certificate[]) certificateChain_.toArray(new Certificate[0]);
    // The signer is taken from index 0 of the converted chain, so the list must not be empty and
    // must start with the signer certificate.
    X509Certificate[] certificateChain = null;
    try {
      certificateChain = Util.convertCertificateChain(certificateArray);
    } catch (CertificateException e) {
      final String message = "Cannot convert certificates: " + e.getMessage();
      log_.error(transactionId_, message, null);
      // The suffixes ":1", ":2" and ":3" after the class name mark which of the three steps
      // failed: certificate conversion, signed attributes or adding the SignerInfo.
      throw new CMSSignatureCreationException(message, e, getClass().getName() + ":1");
    }
    signedDataOutput.addCertificates(certificateChain);
    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certificateChain[0]);

    // Create the SignerInfo object
    log_.debug(transactionId_, "Creating SignerInfo", null);
    SignerInfo signerInfo = new SignerInfo(issuerAndSerialNumber, hashAlgorithm_, signatureAlgorithm_, null);

    // With this provider set, the SignerInfo computes its signature through the crypto module and
    // the key selected by keyID_.
    signerInfo.setSecurityProvider(cmsSecurityProvider);
    
    // add signed attributes
    log_.debug(transactionId_, "Creating signed attributes", null);
    try {
      Attributes signedAttributes = createSignedAttributes(certificateChain, signingTime_, profile_.getMimeType(), 
          hashAlgorithm_, profile_.isSecurityLayerConform(), profile_.isPAdESConform(), cmsSecurityProvider);
      signerInfo.setSignedAttributes(signedAttributes.toArray());
    } catch (Exception e) {
      final String message = "Error setting signed attributes: " + e.getMessage();
      log_.error(transactionId_, message, e);
      // Any exception from attribute creation, including coding, algorithm and certificate errors,
      // is wrapped here and given the ":2" code.
      throw new CMSSignedAttributeCreationException(message, e, getClass().getName() + ":2");
    }

    // add signer info to signature
    try {
      log_.debug(transactionId_, "Adding SignerInfo", null);
      signedDataOutput.addSignerInfo(signerInfo);
    } catch (Exception e) {
      final String message = "Error adding SignerInfo: " + e.getMessage();
      log_.error(transactionId_, message, e);
      throw new CMSSignatureCreationException(message, e, getClass().getName() + ":3");
    }

    return signedDataOutput;
  }
  
  /**
   * Attributes are added in a fixed order: ContentType, SigningTime, the ESS signing-certificate
   * attribute, then MimeType. Example: PAdES with SHA-256 gives ContentType and
   * SigningCertificateV2 only. Security Layer with SHA-1, a date and "text/plain" gives all four,
   * using SigningCertificate. With neither flag set, the result is ContentType plus SigningTime.
   */
  private Attributes createSignedAttributes(X509Certificate[] certChain, Date signingDate, String mimeType, AlgorithmID hashAlgorithm, boolean isSecurityLayerConform, boolean isPAdESConform, SecurityProvider securityProvider) throws CodingException, NoSuchAlgorithmException, CertificateException {
  
    boolean logDebug = log_.isDebugEnabled();
    
    Attributes  signedAttributes = new Attributes ();
    Attribute          attribute = null;
    
    if (logDebug) {
      log_.debug(transactionId_, "Creating ContentType attribute", null);
    }
    
    if (isPAdESConform) {
      // PAdES overrides Security Layer as well, so the SigningTime and MimeType attributes are
      // dropped whenever isPAdESConform is true, even if both flags are set.
      signingDate = null;
      mimeType = null;
    }
    
    ObjectID contentType = ObjectID.cms_data;
    CMSContentType cmsContentType = new CMSContentType(contentType);
    
    attribute = new Attribute(cmsContentType);
    signedAttributes.addAttribute(attribute);  

    if (signingDate != null) {
      if (logDebug) {
        log_.debug(transactionId_, "Creating SigningTime attribute: " + signingDate, null);
      }       
      SigningTime signingTime = new SigningTime(signingDate);

      attribute = new Attribute(signingTime);
      signedAttributes.addAttribute(attribute);
    }
    
    if (isSecurityLayerConform || isPAdESConform) {
      // Security Layer
      
      AttributeValue ess;
      
      // Only SHA-1 selects the version-1 attribute. Any other hash algorithm selects
      // SigningCertificateV2, which records that algorithm with the certificate ID.
      if (AlgorithmID.sha1.equals(hashAlgorithm)) {
 
        if (logDebug) {
          log_.debug(transactionId_, "Creating SigningCertificate attribute", null);
        }
    
        ESSCertID[] essCertIDs = {
          new ESSCertID (certChain[0], true, securityProvider)
        };
        
        ess =
          new SigningCertificate (essCertIDs);        
      
      } else {
  
        if (logDebug) {
          log_.debug(transactionId_, "Creating SigningCertificateV2 attribute (hash algorithm: " + hashAlgorithm.getName() +  ")", null);
        }      
      
        ESSCertIDv2[] essCertIDs = {
            new ESSCertIDv2(hashAlgorithm, certChain[0], true, securityProvider)
        };
      
        ess = 
          new SigningCertificateV2(essCertIDs);
      }
      
      attribute = new Attribute(ess);
      signedAttributes.addAttribute(attribute);
      
      // let us check for the mime type to be set...
      if (mimeType != null) {
        if (logDebug) { 
          log_.debug(transactionId_, "Creating MimeType attribute with mime type: " + mimeType, null);
        }        
        MimeType mt = new MimeType(mimeType);
            
        attribute = new Attribute (mt);
        signedAttributes.addAttribute(attribute);
      }
    }
    
    return signedAttributes;

  }

}
