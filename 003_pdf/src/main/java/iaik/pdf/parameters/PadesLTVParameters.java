package iaik.pdf.parameters;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.cms.CMSException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Collects validation data (certificates, CRLs, OCSP responses) for PAdES LTV signatures.
 */
public class PadesLTVParameters {

  /**
   * Global data applies to the whole document; per-signature data lives in validationData_ under a
   * SHA-1 hex key.
   */
  protected HashSet<X509Certificate> globalCerts_ = new HashSet<X509Certificate>();
  protected HashSet<X509CRL> globalCrls_ = new HashSet<X509CRL>();
  protected HashSet<OCSPResponse> globalOcspResponses_ = new HashSet<OCSPResponse>();
  protected HashMap<String, CertificateValidationData> validationData_ = new HashMap<String, CertificateValidationData>();

  /**
   * Shallow copy: the sets and map are new, but the CertificateValidationData values in the map
   * are shared, so adding to an existing entry through the clone also changes the original.
   */
  @Override
  public PadesLTVParameters clone() {
    PadesLTVParameters theClone = new PadesLTVParameters();
    theClone.globalCerts_ = (HashSet<X509Certificate>) this.globalCerts_.clone();
    theClone.globalCrls_ = (HashSet<X509CRL>) this.globalCrls_.clone();
    theClone.globalOcspResponses_ = (HashSet<OCSPResponse>) this.globalOcspResponses_.clone();
    theClone.validationData_ = (HashMap<String, CertificateValidationData>) this.validationData_.clone();

    return theClone;
  }

  /**
   * Keys every lookup in this class; all add and get paths must hash the same bytes or an entry
   * will never be found again.
   */
  protected String getEncodedSha1Hash(byte[] data) throws PdfSignatureException {
    try {
      MessageDigest md;
      try {
        // Prefers the IAIK provider and falls back to any installed SHA-1 when that provider is
        // absent.
        md = MessageDigest.getInstance("SHA1", "IAIK");
      } catch (NoSuchProviderException e) {
        md = MessageDigest.getInstance("SHA1");
      }
      byte[] digest = md.digest(data);

      // Hex text of the 20-byte digest with no separator, giving a 40-character key.
      return Util.toString(digest, "");
    } catch (NoSuchAlgorithmException e) {
      throw new PdfSignatureException("Could not add validation data - SHA1 not supported");
    }
  }

  /**
   * Merges into an existing entry for the same hash, so repeated calls add data instead of
   * replacing it.
   */
  private void addValidationDataWithHash(String hash, Certificate[] certificates, X509CRL[] crls,
      OCSPResponse[] ocspResponses) throws PdfSignatureException {
    try {
      // A certificate that cannot be converted fails the whole call, and nothing is stored for it.
      X509Certificate[] certsConverted = Util.convertCertificateChain(certificates);

      if (validationData_.containsKey(hash)) {
        CertificateValidationData validationData = validationData_.get(hash);
        validationData.addCertificates(certsConverted);
        validationData.addCrls(crls);
        validationData.addOcspResponses(ocspResponses);
      } else {
        CertificateValidationData validationData = new CertificateValidationData(certsConverted, crls, ocspResponses);
        validationData_.put(hash, validationData);
      }
    } catch (CertificateException e) {
      throw new PdfSignatureException("Certificate could not be parsed.");
    }
  }

  /**
   * Adds validation data for the signature with the given bytes.
   *
   * @param signatureBytes the raw signature bytes
   * @param certificates the certificates
   * @param crls the crls
   * @param ocspResponses the ocsp responses
   * @throws PdfSignatureException error adding certificate data
   */
  public void addValidationData(byte[] signatureBytes, Certificate[] certificates, X509CRL[] crls,
      OCSPResponse[] ocspResponses) throws PdfSignatureException {
    // A null or empty signature is silently ignored, so nothing is stored.
    if (signatureBytes == null || signatureBytes.length == 0) {
      return;
    }

    String hash = getEncodedSha1Hash(signatureBytes);
    addValidationDataWithHash(hash, certificates, crls, ocspResponses);
  }

  /**
   * Adds validation data for the given CRL, keyed by the hash of its encoded signature value.
   *
   * @param crl the crl
   * @param certificates the certificates
   * @param crls the additional crls
   * @param ocspResponses the ocsp responses
   * @throws PdfSignatureException error adding certificate data
   */
  public void addValidationData(X509CRL crl, Certificate[] certificates, X509CRL[] crls, OCSPResponse[] ocspResponses)
      throws PdfSignatureException {
    if (crl == null) {
      return;
    }

    // The key is the SHA-1 of the DER OCTET STRING that wraps the CRL signature value, not of the
    // whole CRL.
    byte[] signature = crl.getSignature();
    OCTET_STRING o = new OCTET_STRING(signature);
    byte[] enc = DerCoder.encode(o);
    String hash = getEncodedSha1Hash(enc);
    addValidationDataWithHash(hash, certificates, crls, ocspResponses);
  }

  /**
   * Adds validation data for the given OCSP response, keyed by the hash of its encoded signature value.
   *
   * @param ocspResponse the ocsp response
   * @param certificates the certificates
   * @param crls the crls
   * @param ocspResponses the additional ocsp responses
   * @throws PdfSignatureException error adding certificate data
   */
  public void addValidationData(OCSPResponse ocspResponse, Certificate[] certificates, X509CRL[] crls,
      OCSPResponse[] ocspResponses) throws PdfSignatureException {
    if (ocspResponse == null) {
      return;
    }

    // Assumes the response body is a BasicOCSPResponse; any other type fails with
    // ClassCastException.
    byte[] signature = ((BasicOCSPResponse) ocspResponse.getResponse()).getSignature();
    // As for CRLs, the key hashes the DER-wrapped signature value rather than the full response
    // encoding.
    OCTET_STRING o = new OCTET_STRING(signature);
    byte[] enc = DerCoder.encode(o);
    String hash = getEncodedSha1Hash(enc);
    addValidationDataWithHash(hash, certificates, crls, ocspResponses);
  }

  /**
   * Adds validation data for the given time stamp token.
   *
   * @param tspToken the timestamp token
   * @param certificates the certificates
   * @param crls the crls
   * @param ocspResponses the ocsp responses
   * @throws PdfSignatureException error adding certificate data
   */
  public void addValidationData(TimeStampToken tspToken, Certificate[] certificates, X509CRL[] crls,
      OCSPResponse[] ocspResponses) throws PdfSignatureException {
    if (tspToken == null) {
      return;
    }

    try {
      // Time stamp tokens are keyed by the hash of their full encoding, matching the lookup in
      // getValidationData(TimeStampToken).
      String hash = getEncodedSha1Hash(tspToken.getEncoded());
      addValidationDataWithHash(hash, certificates, crls, ocspResponses);
    } catch (CMSException e) {
      throw new PdfSignatureException("Could not add validation data - time stamp token could not be encoded");
    }
  }

  /**
   * Adds validation data that is not bound to a specific signature.
   *
   * @param certificates the certificates
   * @param crls the crls
   * @param ocspResponses the ocsp responses
   * @throws PdfSignatureException error adding certificate data
   */
  public void addGlobalValidationData(Certificate[] certificates, X509CRL[] crls, OCSPResponse[] ocspResponses)
      throws PdfSignatureException {
    try {
      // Each category is skipped when null or empty; a certificate conversion failure happens
      // before any CRLs or responses are added.
      if (certificates != null && certificates.length != 0) {
        X509Certificate[] convertedCerts = Util.convertCertificateChain(certificates);
        globalCerts_.addAll(Arrays.asList(convertedCerts));
      }

      if (crls != null && crls.length != 0) {
        this.globalCrls_.addAll(Arrays.asList(crls));
      }

      if (ocspResponses != null && ocspResponses.length != 0) {
        this.globalOcspResponses_.addAll(Arrays.asList(ocspResponses));
      }
    } catch (CertificateException e) {
      throw new PdfSignatureException("Certificate could not be parsed.");
    }
  }

  /**
   * Returns the validation data stored for the signature with the given bytes.
   *
   * @param signatureEncoding the signature bytes
   * @return the certificate validation data
   * @throws PdfSignatureException error getting certificate validation data
   */
  public CertificateValidationData getValidationData(byte[] signatureEncoding) throws PdfSignatureException {
    if (signatureEncoding == null || signatureEncoding.length == 0) {
      // Null or empty input yields a new empty container, not null; an unknown hash, however,
      // yields null.
      return new CertificateValidationData(null, null, null);
    }

    String hash = getEncodedSha1Hash(signatureEncoding);
    return getValidationDataEntry(hash);
  }

  /**
   * Returns the validation data stored under the hash of the given CRL's encoded signature value.
   *
   * @param crl the crl
   * @return the certificate validation data
   * @throws PdfSignatureException error getting certificate validation data
   */
  public CertificateValidationData getValidationData(X509CRL crl) throws PdfSignatureException {
    if (crl == null) {
      return new CertificateValidationData(null, null, null);
    }

    // Hashes the DER OCTET STRING wrapping the signature value, as addValidationData(X509CRL, ...)
    // does.
    String hash = getEncodedSha1Hash(DerCoder.encode(new OCTET_STRING(crl.getSignature())));
    return getValidationDataEntry(hash);
  }

  /**
   * Returns the validation data stored under the hash of the given OCSP response's encoded signature
   * value.
   *
   * @param ocspResponse the ocsp response
   * @return the certificate validation data
   * @throws PdfSignatureException error getting certificate validation data
   */
  public CertificateValidationData getValidationData(OCSPResponse ocspResponse) throws PdfSignatureException {
    if (ocspResponse == null) {
      return new CertificateValidationData(null, null, null);
    }

    // Hashes the DER OCTET STRING wrapping the signature value, as addValidationData(OCSPResponse,
    // ...) does.
    byte[] signature = ((BasicOCSPResponse) ocspResponse.getResponse()).getSignature();
    String hash = getEncodedSha1Hash(DerCoder.encode(new OCTET_STRING(signature)));
    return getValidationDataEntry(hash);
  }

  /**
   * Returns the validation data stored for the given time stamp token.
   *
   * @param tspToken the timestamp token
   * @return the certificate validation data
   * @throws PdfSignatureException error getting certificate validation data
   */
  public CertificateValidationData getValidationData(TimeStampToken tspToken) throws PdfSignatureException {
    if (tspToken == null) {
      return new CertificateValidationData(null, null, null);
    }

    try {
      String hash = getEncodedSha1Hash(tspToken.getEncoded());
      return getValidationDataEntry(hash);
    } catch (CMSException e) {
      throw new PdfSignatureException("Could not get validation data - time stamp token could not be encoded.");
    }
  }

  /**
   * Returns all signature-specific validation data, keyed by hash.
   *
   * @return the validation data
   */
  public Map<String, CertificateValidationData> getValidationData() {
    // Returns the live map; changes made by callers affect the stored entries.
    return validationData_;
  }

  /**
   * Returns the validation data that is not bound to a specific signature.
   *
   * @return the global validation data
   */
  public CertificateValidationData getGlobalValidationData() {
    // Built from fresh array copies, so adding to the returned object does not change the global
    // sets.
    return new CertificateValidationData(globalCerts_.toArray(new X509Certificate[0]),
        globalCrls_.toArray(new X509CRL[0]), globalOcspResponses_.toArray(new OCSPResponse[0]));
  }

  /**
   * Tries the exact key first, then its lower-case form, so a key stored in lower-case hex is
   * still found when the given key is upper case; returns null if neither matches.
   */
  private CertificateValidationData getValidationDataEntry(String key) {
    CertificateValidationData result = validationData_.get(key);

    if (result == null) {
      result = validationData_.get(key.toLowerCase());
    }

    return result;
  }
}
