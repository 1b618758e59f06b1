/*
 * Builds the XAdES levels as a chain in which each level's sub-form is the level below. All levels
 * share a single XAdESValidationDriver that holds the signature and its DOM validate context.
 * getLevel creates the driver and the chain, and each level then registers its units by name
 * through registerProperties. The driver constructs a registered unit class by passing itself to
 * the unit's constructor. The nested classes read their data from the signature's qualifying
 * properties, while B-LT reuses the shared LTV units.
 */
package iaik.validation.ades.xades;

import iaik.asn1.CodingException;
import iaik.validation.ades.AdESLevel;
import iaik.validation.ades.AdESProperty;
import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.ades.AdESValidationUnit;
import iaik.validation.ades.ValidationDataSignerCertInLTV;
import iaik.validation.ades.ValidationDataTimeStampsInLTV;
import iaik.validation.ades.ValidationOfSignersCertificate;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESConstants;
import iaik.validation.utils.AdESValidationMaterial;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * A baseline level (B-B, B-T, B-LT, B-LTA) of a XAdES signature. B-B: SigningCertificateV2 (or,
 * if the settings allow V1 properties, SigningCertificate) identifying the signer's certificate,
 * SigningTime, the signer's certificate valid and, for a counter signature, a reference to the
 * countersigned signature value; B-T: a valid SignatureTimeStamp; B-LT: the validation material
 * (KeyInfo, CertificateValues, RevocationValues) suffices for the signer's and the time stamps'
 * certificates; B-LTA: a valid ArchiveTimeStamp. Each level nests the one below.
 */
public class XAdESLevel extends AdESLevel {

  /**
   * A level's index in this list selects its units in registerProperties and bounds the chain that
   * getLevel builds.
   */
  private static final List<String> LEVELS = Arrays.asList("B-B", "B-T", "B-LT", "B-LTA");

  XAdESLevel(String levelName, XAdESValidationDriver driver, XAdESLevel subForm) {
    super(levelName, driver);
    setSubForm(subForm);
  }

  /**
   * @param targetLevel one of B-B, B-T, B-LT, B-LTA
   * @throws CPXLevelValidationException if the level is not known or the signature has no XAdES
   *           qualifying properties
   */
  public static XAdESLevel getLevel(XAdESSignature signature, DOMValidateContext context,
      ValidationSettings settings, String targetLevel) throws CPXLevelValidationException {
    // For example, B-LT has index 2, so the loop builds B-B, then B-T over it, then B-LT over B-T,
    // and returns B-LT.
    int index = LEVELS.indexOf(targetLevel);
    if (index < 0) {
      throw new CPXLevelValidationException("Not known level " + targetLevel);
    }
    // signed() and unsigned() read the qualifying properties without a null check, so a signature
    // without them is refused here.
    if (signature.getQualifyingProperties() == null) {
      throw new CPXLevelValidationException("Signature has no XAdES qualifying properties");
    }
    // The archive flag is true for B-LT and B-LTA (index 2 and up).
    XAdESValidationDriver driver = new XAdESValidationDriver(settings, signature, context, index >= 2);
    XAdESLevel level = null;
    for (int i = 0; i <= index; i++) {
      level = new XAdESLevel(LEVELS.get(i), driver, level);
    }
    return level;
  }

  protected void registerProperties() throws CPXLevelValidationException {
    switch (LEVELS.indexOf(getLevelName())) {
      case 0:
        registerMandatory(SigningCertificateProperty.NAME);
        registerMandatory(SigningTimeProperty.NAME);
        registerMandatory(ValidationOfSignersCertificate.NAME);
        // The countersigned reference is required only when the settings mark the signature as a
        // counter signature.
        if (validationDriver_.getValidationSettings().isCounterSignature()) {
          registerMandatory(CountersignedSignatureProperty.NAME);
        }
        break;
      case 1:
        registerMandatory(SignatureTimeStamps.NAME);
        break;
      case 2:
        registerMandatory(ValidationDataSignerCertInLTV.NAME);
        // The time stamp list is filled only when SignatureTimeStamps.internValidate runs. So the
        // time stamps' LTV unit is registered only if that run kept at least one valid stamp; with
        // none, B-LT checks just the signer's certificate.
        List<AdESTimeStamp> timeStamps = ((SignatureTimeStamps) validationDriver_
            .getValidationUnit(SignatureTimeStamps.NAME)).getTimeStamps();
        if (!timeStamps.isEmpty()) {
          ValidationDataTimeStampsInLTV tsts = (ValidationDataTimeStampsInLTV) validationDriver_
              .getValidationUnit(ValidationDataTimeStampsInLTV.NAME);
          tsts.registerValidTimeStamps(timeStamps);
          // The unit is registered as the instance itself, which now holds the stamps just handed
          // to it.
          registerMandatory(tsts);
        }
        break;
      default:
        // Any other index requires an archive time stamp. For levels built by getLevel, that index
        // is 3, B-LTA.
        registerMandatory(ArchiveTimeStamps.NAME);
    }
  }

  protected boolean cryptoValidation() {
    XAdESValidationDriver driver = (XAdESValidationDriver) validationDriver_;
    try {
      // Validation uses the context given to getLevel. An XMLSignatureException is reported as a
      // failed check rather than thrown.
      return driver.signature_.validate(driver.context_);
    } catch (XMLSignatureException e) {
      return false;
    }
  }

  /**
   * Registers the KeyInfo certificates and the CertificateValues and RevocationValues.
   *
   * @return the KeyInfo certificate whose key verified the signature, else the first one
   */
  protected X509Certificate registerValidationMaterial() {
    XAdESValidationDriver driver = (XAdESValidationDriver) validationDriver_;
    AdESValidationMaterial material = driver.getValidationMaterial();
    List<X509Certificate> keyInfoCerts = new ArrayList<X509Certificate>();
    KeyInfo keyInfo = driver.signature_.getKeyInfo();
    // A signature without KeyInfo contributes no certificates. Only X509Certificate items inside
    // X509Data entries are collected; all other content is ignored.
    for (Object data : keyInfo == null ? Collections.emptyList() : keyInfo.getContent()) {
      if (data instanceof X509Data) {
        for (Object cert : ((X509Data) data).getContent()) {
          if (cert instanceof X509Certificate) {
            keyInfoCerts.add((X509Certificate) cert);
          }
        }
      }
    }
    // KeyInfo certificates are registered before the unsigned properties' values, and all of them
    // go into the same shared material.
    material.registerCertificates(keyInfoCerts);
    UnsignedSignatureProperties unsigned = driver.unsigned();
    if (unsigned != null && unsigned.getCertificateValues() != null) {
      for (Object cert : unsigned.getCertificateValues().getCertificates()) {
        // Each CertificateValues entry is cast to EncapsulatedX509Certificate and registered on
        // its own.
        material.registerCertificates(Collections.singleton(((EncapsulatedX509Certificate) cert).getX509Certificate()));
      }
    }
    if (unsigned != null && unsigned.getRevocationValues() != null) {
      List<X509CRL> crls = new ArrayList<X509CRL>();
      for (EncapsulatedCRLValue crl : unsigned.getRevocationValues().getCRLValues()) {
        crls.add(crl.getCRL());
      }
      material.registerCRLs(crls);
      List<OCSPResponse> ocsps = new ArrayList<OCSPResponse>();
      for (EncapsulatedOCSPValue ocsp : unsigned.getRevocationValues().getOCSPValues()) {
        try {
          // An OCSP value that cannot be decoded is dropped, and the remaining ones are still
          // registered.
          ocsps.add(new OCSPResponse(ocsp.getOCSPResponse()));
        } catch (CodingException e) {
          // not usable as validation material
        }
      }
      material.registerOCSPResponses(ocsps);
    }
    // The key chosen by the key selector. It is null when there is no selector result, in which
    // case no certificate matches and the fallback below applies.
    Key key = driver.signature_.getKeySelectorResult() == null ? null
        : driver.signature_.getKeySelectorResult().getKey();
    for (X509Certificate cert : keyInfoCerts) {
      if (cert.getPublicKey().equals(key)) {
        return cert;
      }
    }
    // Falls back to the first KeyInfo certificate, or returns null when KeyInfo held none.
    return keyInfoCerts.isEmpty() ? null : keyInfoCerts.get(0);
  }

  /**
   * The driver of a XAdES level: the signature and the context it is validated with.
   */
  static final class XAdESValidationDriver extends ValidationDriver {

    final XAdESSignature signature_;
    final DOMValidateContext context_;

    XAdESValidationDriver(ValidationSettings settings, XAdESSignature signature, DOMValidateContext context,
        boolean archiveSignature) {
      super(settings, archiveSignature);
      signature_ = signature;
      context_ = context;
    }

    /**
     * Each registered unit class needs a constructor taking the driver, which receives this driver
     * instance.
     */
    protected AdESValidationUnit createUnit(Constructor unitConstructor) throws Exception {
      return (AdESValidationUnit) unitConstructor.newInstance(this);
    }

    SignedSignatureProperties signed() {
      QualifyingProperties properties = signature_.getQualifyingProperties();
      // Null when the signature has no SignedProperties. Callers check for this, as
      // SigningCertificateProperty and SigningTimeProperty do.
      return properties.getSignedProperties() == null ? null
          : properties.getSignedProperties().getSignedSignatureProperties();
    }

    UnsignedSignatureProperties unsigned() {
      QualifyingProperties properties = signature_.getQualifyingProperties();
      // Null when there are no UnsignedProperties. SignatureTimeStamps.internLoad turns that into
      // an empty list.
      return properties.getUnsignedProperties() == null ? null
          : properties.getUnsignedProperties().getUnsignedSignatureProperties();
    }
  }

  /**
   * SigningCertificateV2, or SigningCertificate where V1 properties are allowed: one of its CertIDs
   * must carry the digest of the signer's certificate.
   */
  public static class SigningCertificateProperty extends AdESProperty {

    public static String NAME = "SigningCertificate";

    static {
      ValidationDriver.registerProperty(NAME, SigningCertificateProperty.class);
    }

    private final XAdESValidationDriver driver_;
    private SigningCertificate signingCertificate_;
    private boolean v2_;

    public SigningCertificateProperty(XAdESValidationDriver driver) {
      super(NAME);
      driver_ = driver;
    }

    /**
     * The V2 property wins when both are present; the V1 property is read only as a fallback.
     */
    protected boolean internLoad() {
      SignedSignatureProperties signed = driver_.signed();
      if (signed != null) {
        signingCertificate_ = signed.getSigningCertificateV2();
        v2_ = signingCertificate_ != null;
        if (!v2_) {
          signingCertificate_ = signed.getSigningCertificate();
        }
      }
      return signingCertificate_ != null;
    }

    protected void internValidate() {
      // As in the CAdES unit, V1 is rejected with INCOMPLETE unless the settings allow it.
      if (!v2_ && !driver_.getValidationSettings().areV1PropertiesAllowed()) {
        result_.addSubResult("SigningCertificate (V1) is not allowed, SigningCertificateV2 is required",
            AdESConstants.INCOMPLETE);
        return;
      }
      X509Certificate cert = driver_.getSignersCertificate();
      // The first CertID whose digest equals the digest of the signer's encoded certificate gives
      // VALID and ends the method. If none matches, INVALID follows.
      for (CertID certID : signingCertificate_.getCertIDs()) {
        String uri = certID.getCertDigest().getDigestMethod().getAlgorithm();
        try {
          // The JCA algorithm name is taken from the digest method URI: the part after '#' is
          // upper-cased, and a bare SHA plus digits gets a hyphen. So a fragment sha256 becomes
          // SHA-256 and sha1 becomes SHA-1. A URI without '#' is used whole, since indexOf gives
          // -1 and the substring starts at 0.
          MessageDigest md = MessageDigest.getInstance(
              uri.substring(uri.indexOf('#') + 1).toUpperCase().replaceFirst("^SHA(\\d+)$", "SHA-$1"));
          // A null signer's certificate matches no CertID. The digests are compared with
          // MessageDigest.isEqual.
          if (cert != null && MessageDigest.isEqual(md.digest(cert.getEncoded()), certID.getCertDigest().getDigestValue())) {
            result_.addSubResult(getName() + (v2_ ? "V2" : "") + " identifies the signer's certificate",
                AdESConstants.VALID);
            return;
          }
        } catch (Exception e) {
          result_.addSubResult("Cannot check the digest of a CertID: " + e.getMessage(), AdESConstants.INCOMPLETE, false);
        }
      }
      // getName() plus "V2" gives the property name used in the message, SigningCertificate or
      // SigningCertificateV2.
      result_.addSubResult(getName() + (v2_ ? "V2" : "") + " doesn't identify the signer's certificate",
          AdESConstants.INVALID);
    }
  }

  /**
   * The SigningTime signed property.
   */
  public static class SigningTimeProperty extends AdESProperty {

    public static String NAME = "SigningTime";

    static {
      ValidationDriver.registerProperty(NAME, SigningTimeProperty.class);
    }

    private final XAdESValidationDriver driver_;

    public SigningTimeProperty(XAdESValidationDriver driver) {
      super(NAME);
      driver_ = driver;
    }

    protected boolean internLoad() {
      // Presence alone decides loading; the date is only read during validation.
      return driver_.signed() != null && driver_.signed().getSigningTime() != null;
    }

    protected void internValidate() {
      try {
        // Any RuntimeException while reading the date is treated as a parse error and gives
        // INCOMPLETE.
        result_.addSubResult("SigningTime present and set to " + driver_.signed().getSigningTime().getDate(),
            AdESConstants.VALID);
      } catch (RuntimeException e) {
        result_.addSubResult("Error while parsing SigningTime", AdESConstants.INCOMPLETE);
      }
    }
  }

  /**
   * For a counter signature: a reference of type CountersignedSignature in SignedInfo.
   */
  public static class CountersignedSignatureProperty extends AdESProperty {

    public static String NAME = "CountersignedSignature reference";

    static {
      ValidationDriver.registerProperty(NAME, CountersignedSignatureProperty.class);
    }

    private final XAdESValidationDriver driver_;

    public CountersignedSignatureProperty(XAdESValidationDriver driver) {
      super(NAME);
      driver_ = driver;
    }

    protected boolean internLoad() {
      // Loaded only when a SignedInfo reference has the CountersignedSignature type. Validation
      // then has nothing left to check and reports VALID.
      for (Object reference : driver_.signature_.getSignedInfo().getReferences()) {
        if ("http://uri.etsi.org/01903#CountersignedSignature".equals(((Reference) reference).getType())) {
          return true;
        }
      }
      return false;
    }

    protected void internValidate() {
      result_.addSubResult("The counter signature references the countersigned signature value", AdESConstants.VALID);
    }
  }

  /**
   * The signature's SignatureTimeStamps: each must cover the signature value, be generated before
   * the signer's certificate expired or was revoked, and its TSA certificate must be valid.
   */
  public static class SignatureTimeStamps extends AdESProperty {

    public static String NAME = "SignatureTimeStamp";

    static {
      ValidationDriver.registerProperty(NAME, SignatureTimeStamps.class);
    }

    /**
     * Shared with ArchiveTimeStamps, which inherits the whole validation loop. Its context is used
     * to validate each time stamp property.
     */
    final XAdESValidationDriver driver_;
    private List<XAdESTimeStamp> properties_;
    private final List<AdESTimeStamp> timeStamps_ = new ArrayList<AdESTimeStamp>();

    public SignatureTimeStamps(XAdESValidationDriver driver) {
      this(NAME, driver);
    }

    SignatureTimeStamps(String name, XAdESValidationDriver driver) {
      super(name);
      driver_ = driver;
    }

    /**
     * The only step that ArchiveTimeStamps overrides: it chooses which time stamp list the unit
     * reads.
     */
    List<XAdESTimeStamp> load(UnsignedSignatureProperties unsigned) {
      return unsigned.getSignatureTimeStamps();
    }

    protected boolean internLoad() {
      UnsignedSignatureProperties unsigned = driver_.unsigned();
      // With no unsigned properties the list is empty, and the unit counts as absent.
      properties_ = unsigned == null ? Collections.<XAdESTimeStamp>emptyList() : load(unsigned);
      return !properties_.isEmpty();
    }

    protected void internValidate() throws CPXLevelValidationException {
      for (int i = 0; i < properties_.size(); i++) {
        final XAdESTimeStamp property = properties_.get(i);
        String name = "TimeStamp " + (i + 1);
        final TimeStampToken token;
        try {
          token = property.getTimeStampToken();
          // A stamp is INVALID if its token is missing, if the token's signature does not verify
          // with its own TSA certificate, or if the property fails validation against the
          // signature's context.
          if (token == null || !token.validateSignature(token.getTSACertificate()) || !property.validate(driver_.context_)) {
            result_.addSubResult(name + " is cryptographically invalid or got wrong imprint", AdESConstants.INVALID, false);
            continue;
          }
        } catch (Exception e) {
          // Any exception from the token or its checks is reported as INVALID with its message,
          // and the next stamp is tried.
          result_.addSubResult(name + " cannot be verified: " + e.getMessage(), AdESConstants.INVALID, false);
          continue;
        }
        // The generation-time rule applies only when the unit's name is SignatureTimeStamp.
        // ArchiveTimeStamps is built with its own name, so it skips this rule.
        if (NAME.equals(getName()) && !AdESValidationUtils.verifySignatureTimeStampGenTime(token.getTime(),
            driver_.getSignersCertificate(), driver_.getPkiResults(), result_, i)) {
          continue;
        }
        LevelPKIResultWrapper pkiResult;
        try {
          pkiResult = AdESValidationUtils.validateCertificate(token.getTSACertificate(), driver_.getValidationMaterial(),
              driver_.getPkiResults(), driver_.getValidationSettings(), driver_.isArchiveSignature());
        } catch (CPXLevelValidationException e) {
          result_.addSubResult("Certificate of " + name + ": " + e.getMessage(), AdESConstants.INVALID, false);
          continue;
        }
        // The TSA certificate's result is stored before the validity test, so invalid results are
        // recorded too.
        driver_.getPkiResults().putTimeStampCertResult(token.getTSACertificate(), pkiResult);
        if (!pkiResult.isCertificateValid()) {
          result_.addSubResult("Certificate of " + name + " is invalid: " + pkiResult, AdESConstants.INVALID, false);
          continue;
        }
        // The kept stamp exposes the token's time, its TSA certificate and, as the time stamp
        // object, the XAdES property itself. ValidationDataTimeStampsInLTV later reads its signing
        // certificate.
        timeStamps_.add(new AdESTimeStamp() {
          public Date getGenTime() {
            return token.getTime();
          }

          public X509Certificate getSigningCertificate() {
            return token.getTSACertificate();
          }

          public Object getTimeStamp() {
            return property;
          }
        });
        result_.addSubResult(name + " (" + token.getTime() + ") is valid", AdESConstants.VALID, false);
      }
      // If no stamp is valid, the whole unit becomes INCOMPLETE, even when sub-results were
      // recorded.
      if (timeStamps_.isEmpty()) {
        result_.setResultCode(AdESConstants.INCOMPLETE);
      }
    }

    public List<AdESTimeStamp> getTimeStamps() {
      return Collections.unmodifiableList(timeStamps_);
    }
  }

  /**
   * The signature's ArchiveTimeStamps, checked as the signature time stamps but for the time rule.
   */
  public static class ArchiveTimeStamps extends SignatureTimeStamps {

    public static String NAME = "ArchiveTimeStamp";

    static {
      ValidationDriver.registerProperty(NAME, ArchiveTimeStamps.class);
    }

    public ArchiveTimeStamps(XAdESValidationDriver driver) {
      super(NAME, driver);
    }

    /**
     * Reads the archive time stamps instead of the signature time stamps; everything else is the
     * inherited validation.
     */
    List<XAdESTimeStamp> load(UnsignedSignatureProperties unsigned) {
      return unsigned.getArchiveTimeStamps();
    }
  }
}
