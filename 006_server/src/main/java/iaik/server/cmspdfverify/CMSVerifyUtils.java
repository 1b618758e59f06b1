/*
 * Maps digest and signature algorithm ID pairs to signature algorithm names through a static table
 * filled once at class load, and turns a signer certificate into a CertificateValidationResult.
 * verifyCertificate gets a PKI module for the given profile, drops the first additional
 * certificate, validates the signer at the given time and hands the PKIResult, which is null if
 * validation threw, to buildResult. buildResult reads the qualified and public authority flags
 * from the certificate itself, maps the PKI outcome to one result code, and makes sure the
 * returned chain is not empty. Module creation failure is rethrown as a ConfigurationException,
 * while validation and extension failures are only logged.
 */
package iaik.server.cmspdfverify;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationStatusUnknown;
import iaik.server.modules.cmsverify.ConfigurationException;
import iaik.servertools.CertificateUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Utility methods for CMS/PDF signature verification.
 */
public final class CMSVerifyUtils
{

  /**
   * The class name.
   */
  private static final String CLASS_NAME = "UtilVerify";

  /**
   * The default table containing mappings of algorithms to their names.
   */
  static public Hashtable algorithmNamesMap_;
  
  
  /**
   * Key usage bits with only the digitalSignature bit set.
   */
  protected static final boolean[] DIGITAL_SIGNATURE_KEY_USAGE = {
        true, false, false, false,
        false, false, false, false,
        false };
  
  // Static Initializer.
  static
  {
    // The capacity of 45 is only a starting size; more entries than that are added below, so the
    // Hashtable rehashes while it is being filled.
    algorithmNamesMap_ = new Hashtable( 45 );
    // Keys are Lists, so a lookup needs a list with the same two elements in the same order,
    // digest first, as AlgorithmID.equals judges them. For example, [sha256, rsaEncryption] yields
    // SHA256withRSA, while [rsaEncryption, sha256] finds nothing and Hashtable.get returns null.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.rsaEncryption}),
        "SHA1withRSA" );
    // Several signature identifiers can go with the same digest, so each pairing gets its own key
    // and all of them resolve to the same name; SHA-1 with RSA has four such keys.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.sha1WithRSAEncryption}),
        "SHA1withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.sha1WithRSAEncryption_}),
        "SHA1withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.rsa}), "SHA1withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha224, AlgorithmID.rsaEncryption}),
        "SHA224withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha224, AlgorithmID.rsa}), "SHA224withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha224, AlgorithmID.sha224WithRSAEncryption}), "SHA224withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha256, AlgorithmID.rsaEncryption}),
        "SHA256withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha256, AlgorithmID.rsa}), "SHA256withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha256, AlgorithmID.sha256WithRSAEncryption}), "SHA256withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha384, AlgorithmID.rsaEncryption}),
        "SHA384withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha384, AlgorithmID.rsa}), "SHA384withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha384, AlgorithmID.sha384WithRSAEncryption}), "SHA384withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha512, AlgorithmID.rsaEncryption}),
        "SHA512withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha512, AlgorithmID.rsa}), "SHA512withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha512, AlgorithmID.sha512WithRSAEncryption}), "SHA512withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_224, AlgorithmID.rsaEncryption}),
        "SHA3-224withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_224, AlgorithmID.rsa}), "SHA3-224withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_224, AlgorithmID.sha3_224WithRSAEncryption}), "SHA3-224withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_256, AlgorithmID.rsaEncryption}),
        "SHA3-256withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_256, AlgorithmID.rsa}), "SHA3-256withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_256, AlgorithmID.sha3_256WithRSAEncryption}), "SHA3-256withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_384, AlgorithmID.rsaEncryption}),
        "SHA3-384withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_384, AlgorithmID.rsa}), "SHA3-384withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_384, AlgorithmID.sha3_384WithRSAEncryption}), "SHA3-384withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_512, AlgorithmID.rsaEncryption}),
        "SHA3-512withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_512, AlgorithmID.rsa}), "SHA3-512withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_512, AlgorithmID.sha3_512WithRSAEncryption}), "SHA3-512withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md5, AlgorithmID.rsaEncryption}),
        "MD5withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md5, AlgorithmID.rsa}), "MD5withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md5, AlgorithmID.md5WithRSAEncryption}), "MD5withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md2, AlgorithmID.rsaEncryption}),
        "MD2withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md2, AlgorithmID.rsa}), "MD2withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md2, AlgorithmID.md2WithRSAEncryption}), "MD2withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd128, AlgorithmID.rsaEncryption}),
        "RIPEMD128withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd128, AlgorithmID.rsa}), "RIPEMD128withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd128,
        AlgorithmID.rsaSignatureWithRipemd128}), "RIPEMD128withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd160, AlgorithmID.rsaEncryption}),
        "RIPEMD160withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd160, AlgorithmID.rsa}), "RIPEMD160withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd160,
        AlgorithmID.rsaSignatureWithRipemd160}), "RIPEMD160withRSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.whirlpool, AlgorithmID.rsaEncryption}),
        "WHIRLPOOLwithRSA" );
    // Whirlpool is paired only with rsaEncryption and rsa, because no combined Whirlpool RSA
    // signature identifier is put in the table.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.whirlpool, AlgorithmID.rsa}), "WHIRLPOOLwithRSA" );
    
    // For RSASSA-PSS the signature element is always rsassaPss, so the digest element alone picks
    // the name, which ends in andMGF1.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.rsassaPss}),
        "SHA1withRSAandMGF1" );
    // AlgorithmID.sha gets an entry only in the PSS group, where it resolves to the same name as
    // sha1.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha, AlgorithmID.rsassaPss}),
        "SHA1withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha224, AlgorithmID.rsassaPss}),
        "SHA224withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha256, AlgorithmID.rsassaPss}),
        "SHA256withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha384, AlgorithmID.rsassaPss}),
        "SHA384withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha512, AlgorithmID.rsassaPss}),
        "SHA512withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_224, AlgorithmID.rsassaPss}),
        "SHA3-224withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_256, AlgorithmID.rsassaPss}),
        "SHA3-256withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_384, AlgorithmID.rsassaPss}),
        "SHA3-384withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_512, AlgorithmID.rsassaPss}),
        "SHA3-512withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md5, AlgorithmID.rsassaPss}),
        "MD5withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.md2, AlgorithmID.rsassaPss}),
        "MD2withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd128, AlgorithmID.rsassaPss}),
        "RIPEMD128withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd160, AlgorithmID.rsassaPss}),
        "RIPEMD160withRSAandMGF1" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.whirlpool, AlgorithmID.rsassaPss}),
        "WHIRLPOOLwithRSAandMGF1" );

    // DSA pairs exist only with SHA-1, using three different DSA identifiers that all map to
    // SHA1withDSA.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.dsaWithSHA}),
        "SHA1withDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.dsaWithSHA1}),
        "SHA1withDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.dsa_With_SHA1}),
        "SHA1withDSA" );
    // The generic ecdsa identifier is paired only with sha1, so a key such as [sha256, ecdsa] has
    // no entry; the SHA-2 and SHA-3 digests need the combined identifiers below.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.ecdsa}),
        "SHA1withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, AlgorithmID.ecdsa_With_SHA1}),
        "SHA1withECDSA" );
    // The combined ECDSA identifiers from here on come from CMSAlgorithmID rather than
    // AlgorithmID, and each already names the same digest as the first element of its key.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha224, CMSAlgorithmID.ecdsa_With_SHA224}),
        "SHA224withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha256, CMSAlgorithmID.ecdsa_With_SHA256}),
        "SHA256withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha384, CMSAlgorithmID.ecdsa_With_SHA384}),
        "SHA384withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha512, CMSAlgorithmID.ecdsa_With_SHA512}),
        "SHA512withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_224, CMSAlgorithmID.ecdsa_With_SHA3_224}),
        "SHA3-224withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_256, CMSAlgorithmID.ecdsa_With_SHA3_256}),
        "SHA3-256withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_384, CMSAlgorithmID.ecdsa_With_SHA3_384}),
        "SHA3-384withECDSA" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha3_512, CMSAlgorithmID.ecdsa_With_SHA3_512}),
        "SHA3-512withECDSA" );
    // Plain ECDSA identifiers map to names ending in Plain and exist only for RIPEMD160, SHA-1 and
    // the SHA-2 digests, not for SHA-3.
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.ripeMd160, CMSAlgorithmID.ecdsa_plain_With_RIPEMD160}),
      "RIPEMD160withECDSAPlain" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha1, CMSAlgorithmID.ecdsa_plain_With_SHA1}),
      "SHA1withECDSAPlain" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha224, CMSAlgorithmID.ecdsa_plain_With_SHA224}),
      "SHA224withECDSAPlain" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha256, CMSAlgorithmID.ecdsa_plain_With_SHA256}),
      "SHA256withECDSAPlain" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha384, CMSAlgorithmID.ecdsa_plain_With_SHA384}),
      "SHA384withECDSAPlain" );
    algorithmNamesMap_.put( Arrays.asList( new AlgorithmID[]{AlgorithmID.sha512, CMSAlgorithmID.ecdsa_plain_With_SHA512}),
      "SHA512withECDSAPlain" );
  }

  /**
   * Constructor made private to avoid instantiation. Only static methods in this class.
   */
  private CMSVerifyUtils()
  {
    super();
  }

  /**
   * Getter for the map of signature algorithm names, having a list of the digest algorithm ID and
   * the signature algorithm ID as a key, and the signature algorithm string as a value. E.g. entry:
   * {@code [sha1, rsaEncryption]} as a key and {@code SHA1withRSA} as a value.
   * 
   * @return the Map of signature algorithm names.
   */
  static public Hashtable getAlgorithmNamesMap()
  {
    // The live static table is returned, not a copy, so an entry a caller puts into it changes
    // every later lookup in the process.
    return algorithmNamesMap_;
  }

  /**
   * Verifies the certificate chain of a signer certificate. Returns validation result description
   * object.
   * 
   * @param signerCertificate
   *          the signer certificate.
   * @param additionalCertificates
   *          the additional certificates; the first entry is skipped.
   * @param time
   *          the time, sets the temporal validity of the signer certificate, against which it will
   *          be verified.
   * @param pkiProfile
   *          the PKI profile to configure verification of the certificate path.
   * @param log
   *          the log to log messages.
   * @param transactionId
   *          the transaction id.
   * @return the CertificateValidationResult object describing the verification result.
   * @see #buildResult(X509Certificate, PKIResult, Log, TransactionId)
   */
  public static CertificateValidationResult verifyCertificate( X509Certificate signerCertificate,
      X509Certificate[] additionalCertificates, Date time, PKIProfile pkiProfile, Log log,
      TransactionId transactionId )
  {
    PKIModule pkiModule_;
    PKIResult pkiResult;

    // Instantiate PKI module.
    try
    {
      // A module is requested from the factory for the given profile on every call; failure here
      // is the only case in which this method throws.
      pkiModule_ = PKIFactory.getInstance().getPKIModule( pkiProfile );
    }
    catch ( PKIException ex )
    {
      String message = "Could not instantiate PKI module.";
      // A null log is allowed everywhere in this class and simply turns off logging.
      if ( log != null )
      {
        log.error( transactionId, message, ex );
      }
      // The location tag passed here evaluates to "UtilVerify:1".
      throw new ConfigurationException( message, ex, CLASS_NAME + ":" + 1 );
    }

    // Validate.
    try
    {
      X509Certificate[] certs = null;
      // The first element is dropped and the rest passed on in order: [a, b, c] becomes [b, c], a
      // one-element array becomes an empty array, and a null or empty array leaves certs null.
      if ( additionalCertificates != null && additionalCertificates.length > 0 )
      {
        int l = additionalCertificates.length;
        certs = new X509Certificate[l - 1];
        for ( int i = 1; i < l; i++ )
        {
          certs[i - 1] = additionalCertificates[i];
        }
      }
      // Validation is done for the given time, with the signer certificate and the remaining
      // certificates as input.
      pkiResult = pkiModule_.validateCertificate( time, signerCertificate, certs, null,
          transactionId );
    }
    catch ( PKIException e )
    {
      // A failed validation does not throw; the null result makes buildResult report
      // UNTRUSTED_NO_TRUSTED_ROOT with a chain holding only the signer certificate.
      pkiResult = null;
      String message = "Error validating signer certificate.";
      if ( log != null )
      {
        log.error( transactionId, message, e );
      }
    }

    // The same result builder is public, so callers holding their own PKIResult get identical
    // mapping.
    return buildResult( signerCertificate, pkiResult, log, transactionId );
  }

  /**
   * Builds a certificate validation result from the given PKI result: the certificate chain, the
   * validation code, whether or not the certificate is qualified etc.
   * 
   * @param signerCertificate
   *          the signer certificate.
   * @param pkiResult
   *          the PKI result.
   * @param log
   *          the log where messages will be logged.
   * @param transactionId
   *          the transaction ID.
   * @return the CertificateValidationResult object describing the result.
   */
  public static CertificateValidationResult buildResult( X509Certificate signerCertificate,
      PKIResult pkiResult, Log log, TransactionId transactionId )
  {
    // The validation result.
    Integer pkiCertificateValidationResult_;

    // Signer certificate chain.
    List certChain = null;

    // Get a description of the certificates qualification.
    boolean isQualifiedCertificate;
    // The qualification flag is worked out from the certificate alone and does not depend on the
    // PKI result; an extension parsing error is logged and counted as not qualified.
    try
    {
      isQualifiedCertificate = CertificateUtils.isQualifiedCertificate( signerCertificate );
    }
    catch ( X509ExtensionException ex )
    {
      if ( log != null )
      {
        log.error( transactionId, "Could not check, if signer certificate is a qualified certificate.", ex );
      }
      isQualifiedCertificate = false;
    }

    // The public authority check follows the same pattern: a parsing error is logged and the
    // certificate is treated as not an authority certificate.
    boolean isAuthorityCertificate;
    try
    {
      isAuthorityCertificate = CertificateUtils.isPublicAuthorityCertificate( signerCertificate );
    }
    catch ( X509ExtensionException ex )
    {
      if ( log != null )
      {
        log.error( transactionId, "Could not check, if signer certificate is an public authority certificate.", ex );
      }
      isAuthorityCertificate = false;
    }

    // Get public authority identifier.
    String authorityIdentifier;
    // The authority identifier is read only for authority certificates; otherwise, or when reading
    // fails, it stays null.
    if ( isAuthorityCertificate )
    {
      try
      {
        authorityIdentifier = CertificateUtils.getPublicAuthorityID( signerCertificate );
      }
      catch ( X509ExtensionException ex )
      {
        if ( log != null )
        {
          log.error( transactionId, "Could not check, if signer certificate is an public authority certificate.", ex );
        }
        authorityIdentifier = null;
      }
    }
    else
    {
      authorityIdentifier = null;
    }

    // Validation code.
    if ( pkiResult == null )
    {
      // A missing PKI result, as produced when verifyCertificate caught a validation exception, is
      // reported as no trusted root and leaves the chain empty.
      pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
    }
    else
    {

      // The chain is taken from the validation result only when one exists; otherwise certChain
      // stays null and is replaced further down.
      ValidationResult pkiValidationResult = pkiResult.getValidationResult();
      if ( pkiValidationResult != null )
      {
        certChain = pkiResult.getValidationResult().getCertificateChain();
      }

      // A valid certificate is reported as TRUSTED without consulting key usage or the
      // construction and validation details.
      if ( pkiResult.isCertificateValid() )
      {
        pkiCertificateValidationResult_ = CertificateValidationResult.TRUSTED;
      }
      else
      { // Certificate is not valid. Check if certificates key usage is valid.
        // Invalid key usage is logged and reported with the same code as a missing trusted root,
        // so callers cannot tell the two apart by code.
        if ( pkiResult.isKeyUsageValid() == false )
        {
          if ( log != null )
          {
            log.error( transactionId, "Certificate key usage invalid", null );
          }
          pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
        }
        else
        { // Apparently key usage is valid. Get cause of not trusted certificate.
          // Only reached when the certificate is invalid but key usage is valid; the construction
          // result decides whether any path was built at all.
          ConstructionResult constructionResult = pkiResult.getConstructionResult();

          // Zero constructed chains means no path to a trust anchor was found, so the result is no
          // trusted root.
          if ( constructionResult.getChainsCount() <= 0 )
          {
            pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
          }
          else
          { // There is a construction chain for the certificate. Did it pass validation process?
            // Only a validation result reporting INVALID is cast to ValidationResultInvalid to
            // read its failure reason; any other value goes to the inconsistency branch below.
            if ( pkiValidationResult.getValidationResult().equals( "INVALID" ) )
            {
              ValidationResultInvalid resultInvalid = (ValidationResultInvalid) pkiValidationResult;
              // Reasons map as follows: REVOCATION goes through the revocation status, CHAINING
              // and EXTENSIONS give no trusted root, CERTIFICATE NOT YET VALID and CERTIFICATE
              // EXPIRED give outside validity period, and any other text is logged and gives no
              // trusted root.
              String failedReason = resultInvalid.getFailedReason();
              // Certificate is revoked, certificate status unknown or if suspended
              if ( failedReason.equals( "REVOCATION" ) )
              {
                // The code is preset to revocation status unknown; both branches below then
                // overwrite it with the final value.
                pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_REVOCATION_STATUS_UNKOWN;

                RevocationStatus revocationStatus = resultInvalid.getCertificateStatus();
                // A status code of Invalid means the certificate was revoked.
                if ( revocationStatus.getStatusCode().equals( "Invalid" ) )
                {
                  pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_REVOKED;
                }
                else
                { // Check if status is unknown
                  // Any status other than Invalid is cast to RevocationStatusUnknown; an unknown
                  // reason of CertificateOnHold gives the on hold code, and every other reason
                  // stays unknown.
                  RevocationStatusUnknown statusUnknown = (RevocationStatusUnknown) revocationStatus;
                  if ( statusUnknown.getUnknownReason().equals( "CertificateOnHold" ) )
                  {
                    pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_REVOCATION_STATUS_ON_HOLD;
                  }
                  else
                  { // Set status to unknown
                    pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_REVOCATION_STATUS_UNKOWN;
                  }
                }
              }
              else if ( failedReason.equals( "CHAINING" ) )
              { // Chaining failed
                pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
              }
              else if ( failedReason.equals( "EXTENSIONS" ) )
              { // Failed due to extensions.
                pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
              }
              else if ( failedReason.equals( "CERTIFICATE NOT YET VALID" ) )
              { // Cert is not yet valid
                // Not yet valid and expired share one code, so the result does not show on which
                // side of the validity period the time fell.
                pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_OUTSIDE_VALIDITY_PERIOD;
              }
              else if ( failedReason.equals( "CERTIFICATE EXPIRED" ) )
              { // Cert expired
                pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_OUTSIDE_VALIDITY_PERIOD;
              }
              else
              { // Unexpected failure reason
                if ( log != null )
                {
                  // The unrecognised reason text is put into the log message so new reason strings
                  // can be spotted.
                  log.error( transactionId, "Unexpected certificate invalid reason code " + failedReason, null );
                }
                pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
              } // Inner if
            }
            else
            { // Data inconsistency in revocation information.
              if ( log != null )
              {
                // Reached when the certificate is invalid, key usage is valid and a chain was
                // built, yet the validation result is not INVALID; this mismatch is logged and
                // reported as no trusted root.
                log.error( transactionId, "Revocation information inconsistency. Validation result valid but certificate not trusted", null );
              }
              pkiCertificateValidationResult_ = CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT;
            } // Outer if
          } // ChainsCount if else
        } // KeyUsageValid if else
      } // IsValid if else
    }// PKIResult null if else

    // Whatever was cause of failure, validated/untrusted or something else, passed chain must be
    // non empty and contain at least the signer certificate.
    if ( certChain == null )
    {
      // A new Vector stands in when no validation result supplied a chain, for example when
      // pkiResult was null.
      certChain = new Vector();

    }

    // An empty chain gets the signer certificate, so the returned result always holds a chain of
    // at least one certificate.
    if ( certChain.size() == 0 )
    {
      certChain.add( signerCertificate );
    }

    // The qualification flags and authority identifier are passed through unchanged, whatever
    // validation code was chosen above.
    return new DefaultCertificateValidationResult( certChain, pkiCertificateValidationResult_,
        isQualifiedCertificate, isAuthorityCertificate, authorityIdentifier );
  } 

}
