/*
 * Sets up a small PKI with a local time-stamp server once, puts the CA certificate in a trust
 * directory and a CA-signed CRL in a certificate store, and configures the validation library to
 * read both. Each test wraps a freshly made or altered CAdES, PAdES or XAdES signature as an
 * AdESSignature and compares the status and substatus from a basic or long-term validation. Tests
 * that rewrite the CRL or the library configuration rely on restore() to put back an empty CRL and
 * the default configuration, so test order does not change outcomes. The shared cadesT bytes are
 * only changed on a copy.
 */
package iaik.esi.sva.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import examples.PdfExample;
import examples.SvaExample;
import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.ades.cades.CAdESSignatureWrapper;
import iaik.ades.pades.PAdESTStamps;
import iaik.cms.SignedDataStream;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.SignatureUnmarshallingException;
import iaik.esi.sva.validation.ValidationFactory.Validation;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.parameters.CadesBESParameters;
import iaik.pdf.parameters.CadesTParameters;
import iaik.security.provider.IAIK;
import iaik.stubs.server.TimeStampServer;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Validation of CAdES, PAdES and XAdES signatures (iaik.esi.sva over iaik.ades) made at run time,
 * with the policy of iaik/sva.config; revocation information is the CA's CRL in the certificate
 * store.
 */
class SignatureValidationTest {

  static PdfExample.Pki pki;
  static TimeStampServer tsa;
  /**
   * Temporary root holding trust/ and certstore/, plus the PDF that SvaExample.pades writes and
   * the empty/ trust directory of untrustedRoot.
   */
  static Path dir;
  /**
   * CAdES-T signature over "content" with a content time stamp and a signature time stamp from
   * tsa; it is made once in setUp, so its time stamps date from the start of the run.
   */
  static byte[] cadesT;

  @BeforeAll
  static void setUp() throws Exception {
    IAIK.addAsProvider();
    pki = new PdfExample.Pki();
    // The TSA certificate is given with the CA certificate, so the single trust anchor ca.der also
    // covers time-stamp tokens.
    tsa = new TimeStampServer(pki.tsaKey, pki.tsaCert, pki.caCert);
    dir = Files.createTempDirectory("svatest");
    Files.createDirectories(dir.resolve("trust"));
    Files.write(dir.resolve("trust").resolve("ca.der"), pki.caCert.getEncoded());
    Files.createDirectories(dir.resolve("certstore"));
    // An empty CRL is written before configuring, so revocation data for CA-issued certificates
    // exists from the first test on.
    crl(null);
    SvaExample.configure(dir, dir.resolve("trust"));
    CadesTParameters params = new CadesTParameters(tsa.getUrl());
    params.setDigestAlgorithm("SHA-256");
    params.setContentTimestampProperties(tsa.getUrl(), null, null);
    cadesT = SvaExample.cades("content".getBytes(), pki.signerKey, pki.chain, params);
  }

  @AfterAll
  static void tearDown() {
    tsa.close();
  }

  @AfterEach
  void restore() throws Exception {
    // revokedSigner adds a CRL entry, the configuration tests set a null or missing configuration,
    // and untrustedRoot points trust at an empty directory; both steps undo these.
    crl(null);
    SvaExample.configure(dir, dir.resolve("trust"));
  }

  // the CA's CRL in the certificate store, listing the certificate as revoked at the date given
  static void crl(X509Certificate revoked, Date... at) throws Exception {
    // The list runs from now to one day (86400000 ms) later and is signed with pki.caKey.
    X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Example CA"), new Date());
    builder.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
    if (revoked != null) {
      // Only at[0] is read, so a non-null certificate without a date throws
      // ArrayIndexOutOfBoundsException.
      builder.addCRLEntry(revoked.getSerialNumber(), at[0], CRLReason.keyCompromise);
    }
    // Each call overwrites the same ca.crl, so only the latest list is in the store.
    Files.write(dir.resolve("certstore").resolve("ca.crl"),
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey)).getEncoded());
  }

  /**
   * Treats the bytes as a .p7s file and takes the first signature found in it.
   */
  static AdESSignature cades(byte[] signature) throws Exception {
    return SvaExample.wrap(".p7s", signature).get(0);
  }

  /**
   * Plain CAdES-BES without any time stamp, chained to the CA; used for signers other than pki's
   * or for another digest.
   */
  static byte[] cades(PrivateKey key, X509Certificate cert, String digest) throws Exception {
    CadesBESParameters params = new CadesBESParameters();
    params.setDigestAlgorithm(digest);
    return SvaExample.cades("content".getBytes(), key, new X509Certificate[] { cert, pki.caCert }, params);
  }

  /**
   * Without a date, null is passed as the validation time; status and substatus are joined into
   * one string so a failure shows both, with the whole report as message.
   */
  static void assertResult(Status status, SubStatus subStatus, AdESSignature signature, Validation validation,
      Date... at) throws Exception {
    ValidationReport report = SvaExample.validate(signature, validation, at.length > 0 ? at[0] : null);
    assertEquals(status + "/" + subStatus, report.getStatus() + "/" + report.getSubStatus(), report.toString());
  }

  @Test
  void configuration() throws Exception {
    // The sha1 cut-off in this constraint is what hashAlgorithmPastPolicyDate runs into.
    assertEquals("{md5,2005-01-01};{sha1,2016-01-01}", ValidationFactory.getConfigurationMap().get("hashconstraint"));
    // Both a null configuration and one naming an absent file must give INVALID_SVA_CONFIGURATION,
    // for basic and long-term validation alike.
    ValidationFactory.setLibraryConfiguration(null);
    assertResult(Status.INDETERMINATE, SubStatus.INVALID_SVA_CONFIGURATION, cades(cadesT), Validation.BASIC);
    ValidationFactory.setLibraryConfiguration(new LibraryConfiguration(new File(dir.toFile(), "missing.config")));
    assertResult(Status.INDETERMINATE, SubStatus.INVALID_SVA_CONFIGURATION, cades(cadesT), Validation.LONG_TERM);
  }

  @Test
  void configurationFromStream() throws Exception {
    Path trust = dir.resolve("trust");
    // The same trust directory is named for signer anchors and time-stamp anchors.
    String properties = "xmlschemaloc=" + dir.resolve("XAdES.xsd") + "\ncertroot=" + dir + "\ntrustanchorloc=" + trust
        + "\ntsttrustanchorloc=" + trust + "\nbasepath=" + dir + "\n";
    ValidationFactory.setLibraryConfiguration(new LibraryConfiguration(
        new ByteArrayInputStream(properties.getBytes("ISO-8859-1"))));
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, cades(cadesT), Validation.BASIC);
  }

  @Test
  void cadesSignature() throws Exception {
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, cades(cadesT), Validation.BASIC);
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, cades(cadesT), Validation.LONG_TERM);
    byte[] changed = cadesT.clone();
    // Increments the first byte where the ASCII bytes of "content" appear, for example 'c'
    // becoming 'd', so the signed digest no longer matches the content.
    changed[new String(changed, "ISO-8859-1").indexOf("content")]++;
    assertResult(Status.TOTAL_FAILED, SubStatus.HASH_FAILURE, cades(changed), Validation.BASIC);
  }

  @Test
  void padesSignature() throws Exception {
    AdESSignature pades = SvaExample.wrap(".pdf", Files.readAllBytes(SvaExample.pades(dir, pki, tsa.getUrl()))).get(0);
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, pades, Validation.BASIC);
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, pades, Validation.LONG_TERM);
  }

  @Test
  void documentTimeStampOverChangedBytes() throws Exception {
    byte[] pdf = Files.readAllBytes(SvaExample.pades(dir, pki, tsa.getUrl()));
    String text = new String(pdf, "ISO-8859-1");
    // a digit of the time stamp dictionary's date, covered by the document time stamp only
    pdf[text.indexOf("/M(D:", text.indexOf("/DocTimeStamp")) + 5]++;
    AdESSignature pades = SvaExample.wrap(".pdf", pdf).get(0);
    TimeStamp documentTimeStamp = ((PAdESTStamps) pades.getTimeStamps()).getDocumentTimeStamps().iterator().next();
    // Only the document time stamp's own hash check is run here, not a full validation.
    assertFalse(pades.doTimeStampHashValidation(documentTimeStamp));
  }

  @Test
  void xadesSignature() throws Exception {
    byte[] xades = SvaExample.xades(pki.signerKey, pki.signerCert, tsa.getUrl());
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, SvaExample.wrap(".xml", xades).get(0), Validation.LONG_TERM);
  }

  @Test
  void xadesTimeStampWithoutTsaCertificate() throws Exception {
    String xades = new String(SvaExample.xades(pki.signerKey, pki.signerCert, tsa.getUrl()), "UTF-8");
    // start is just after the opening tag's '>' and end is the next '<', so the substring is
    // exactly the Base64 token.
    int start = xades.indexOf("EncapsulatedTimeStamp>") + "EncapsulatedTimeStamp>".length();
    int end = xades.indexOf('<', start);
    // the token as a TSA gives it when the request asks for no certificates
    byte[] token = CMSSignedData.replaceCertificatesAndCRLs(new CMSSignedData(Base64.getDecoder().decode(
        xades.substring(start, end))), null, null, null).getEncoded();
    // The XML is rebuilt with only the token replaced, everything around it left byte for byte.
    AdESSignature signature = SvaExample.wrap(".xml", (xades.substring(0, start)
        + Base64.getEncoder().encodeToString(token) + xades.substring(end)).getBytes("UTF-8")).get(0);
    TimeStamp timeStamp = signature.getTimeStamps().getSignatureTimeStamps().iterator().next();
    // With no certificates in the token, no signer certificate is found and the time stamp must
    // not count as valid.
    assertNull(timeStamp.getSignatureCertificate());
    assertFalse(timeStamp.isTimeStampValid());
  }

  @Test
  void xadesBreakingSchema() throws Exception {
    String xades = new String(SvaExample.xades(pki.signerKey, pki.signerCert, null), "UTF-8");
    // QualifyingProperties without its required Target attribute
    byte[] broken = xades.replace(" Target=\"#Signature\"", "").getBytes("UTF-8");
    // The schema violation must already stop unmarshalling, before any validation.
    assertThrows(SignatureUnmarshallingException.class, () -> SvaExample.wrap(".xml", broken));
  }

  @Test
  void certificate() throws Exception {
    // Validates the bare signer certificate through the X509 validation, without any signature;
    // only the substatus is checked.
    ValidationReport report = new ValidationReport("X509");
    ValidationFactory.getValidation(Validation.X509).validate(new ValidationData(pki.signerCert), report);
    assertEquals(SubStatus.SUCCESS, report.getSubStatus(), report.toString());
  }

  @Test
  void proofOfExistenceByArchiveTimeStamp() throws Exception {
    // validated an hour on, when the signer's certificate has expired
    PrivateKey[] key = new PrivateKey[1];
    long now = System.currentTimeMillis();
    // Valid from one hour (3600000 ms) before now to half an hour (1800000 ms) after now.
    X509Certificate cert = SvaExample.certificate(pki, "CN=Short-lived", new Date(now - 3600000L),
        new Date(now + 1800000L), key);
    AdESSignature lta = cades(SvaExample.archive(cades(key[0], cert, "SHA-256"), tsa.getUrl()));
    assertEquals(1, lta.getTimeStamps().getArchiveTimeStamps().size());
    // An hour on, the certificate's notAfter (now + 30 min) has passed: basic validation has no
    // proof of existence, while long-term validation can use the archive time stamp made while the
    // certificate was valid.
    Date later = new Date(now + 3600000L);
    assertResult(Status.INDETERMINATE, SubStatus.OUT_OF_BOUNDS_NO_POE, lta, Validation.BASIC, later);
    assertResult(Status.TOTAL_PASSED, SubStatus.SUCCESS, lta, Validation.LONG_TERM, later);
  }

  @Test
  void untrustedRoot() throws Exception {
    // A trust directory without the CA certificate leaves no anchor for the chain.
    Files.createDirectories(dir.resolve("empty"));
    SvaExample.configure(dir, dir.resolve("empty"));
    assertResult(Status.INDETERMINATE, SubStatus.NO_CERTIFICATE_CHAIN_FOUND, cades(cadesT), Validation.BASIC);
  }

  @Test
  void expiredSigner() throws Exception {
    PrivateKey[] key = new PrivateKey[1];
    long now = System.currentTimeMillis();
    // Validity ended one day ago, and the signature has no time stamp that could prove an earlier
    // existence.
    X509Certificate cert = SvaExample.certificate(pki, "CN=Expired", new Date(now - 2 * 86400000L),
        new Date(now - 86400000L), key);
    assertResult(Status.INDETERMINATE, SubStatus.OUT_OF_BOUNDS_NO_POE, cades(cades(key[0], cert, "SHA-256")),
        Validation.BASIC);
  }

  @Test
  void revokedSigner() throws Exception {
    // Revoked one hour before now. The BES signature has no time stamp, so it cannot be placed
    // before or after the revocation.
    crl(pki.signerCert, new Date(System.currentTimeMillis() - 3600000L));
    assertResult(Status.INDETERMINATE, SubStatus.REVOKED_NO_POE, cades(cades(pki.signerKey, pki.signerCert,
        "SHA-256")), Validation.BASIC);
    // the content time stamp proves the signature was made after the revocation
    assertResult(Status.TOTAL_FAILED, SubStatus.REVOKED, cades(cadesT), Validation.BASIC);
  }

  @Test
  void hashAlgorithmPastPolicyDate() throws Exception {
    // SHA-1 is past its cut-off in the hashconstraint setting, and nothing proves the signature
    // existed before it.
    assertResult(Status.INDETERMINATE, SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE,
        cades(cades(pki.signerKey, pki.signerCert, "SHA-1")), Validation.BASIC);
  }

  @Test
  void signingCertificateDigestMismatch() throws Exception {
    // The signature is wrapped with the TSA's certificate as signer certificate, which the
    // signature's signing-certificate reference does not match.
    SignedDataStream signedData = new CadesSignature(cadesT, (byte[]) null).getSignedDataObject();
    assertResult(Status.INDETERMINATE, SubStatus.NO_SIGNING_CERTIFICATE_FOUND,
        new CAdESSignatureWrapper(signedData, signedData.getSignerInfos()[0], pki.tsaCert), Validation.BASIC);
  }
}
