/*
 * Runs the PAdES jobs through both the PDFBox and the iText implementation of
 * PdfSignatureInstance, with each parameterized test receiving a new instance of each from
 * engines. The jobs are approval and certification signing, time stamps and revocation data, the
 * DSS and document time stamps, legacy RSA-SHA1 signatures, and failure cases. Every test works in
 * its own temporary directory, starts from a generated in.pdf, and uses one test PKI with a time
 * stamp server and an OCSP responder started before all tests. An instance is driven either as
 * initSign followed by a signing step, or as initVerify followed by queries, and closeDocument
 * ends a verify session. Revocation and TSA refusal are switched on only inside try blocks whose
 * finally restores them.
 */
package iaik.pdf.signature;

import static org.junit.jupiter.api.Assertions.*;

import examples.PdfExample;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.pdf.itext.PdfSignatureInstanceItext;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesBESParameters;
import iaik.pdf.parameters.PadesBasicParameters;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.security.provider.IAIK;
import iaik.stubs.server.OcspServer;
import iaik.stubs.server.TimeStampServer;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The PDF jobs through the PDFBox and the iText implementation, and their error paths. */
class PdfSignatureInstanceTest {

  static PdfExample.Pki pki;
  static TimeStampServer tsa;
  static OcspServer ocsp;
  /**
   * Shared with the OCSP server; putting a serial number here is expected to make the responder
   * report that certificate as revoked.
   */
  static Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();

  /**
   * JUnit gives each test method its own directory, so file names such as b.pdf or in.pdf can
   * repeat across tests without clashing.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void start() throws Exception {
    IAIK.addAsProvider();
    pki = new PdfExample.Pki();
    tsa = new TimeStampServer(pki.tsaKey, pki.tsaCert, pki.caCert);
    ocsp = new OcspServer(pki.caCert, pki.caKey, pki.caCert, revoked);
  }

  @AfterAll
  static void stop() {
    tsa.close();
    ocsp.close();
  }

  /**
   * Each call builds new instances, so state left in one engine by one parameterized run never
   * reaches the next.
   */
  static Stream<PdfSignatureInstance> engines() {
    return Stream.of(new PdfSignatureInstancePdfbox(), new PdfSignatureInstanceItext());
  }

  /**
   * Signs src into dest inside this test's temporary directory with the shared PKI, drawing a
   * visible field only when visible is true.
   */
  Path sign(PdfSignatureInstance pdf, Path src, String dest, PdfSignatureParameters params, boolean visible)
      throws Exception {
    return PdfExample.sign(pdf, src, dir.resolve(dest), pki, params, visible);
  }

  /**
   * PAdES-B parameters with SHA-256 as the digest, the base that most tests extend.
   */
  PadesBESParameters bes() {
    PadesBESParameters params = new PadesBESParameters();
    params.setDigestAlgorithm("SHA-256");
    return params;
  }

  /**
   * Creates the unsigned input document in.pdf in the temporary directory and returns its path.
   */
  Path in() throws IOException {
    return PdfExample.makePdf(dir.resolve("in.pdf"));
  }

  @ParameterizedTest
  @MethodSource("engines")
  void approvalSignatures(PdfSignatureInstance pdf) throws Exception {
    PadesBESParameters params = bes();
    params.setSignatureReason("Reason");
    params.setSignatureLocation("Graz");
    params.setSignatureContactInfo("signer@example.org");
    params.addSignaturePolicyIdentifier(new SignaturePolicyIdentifier(new ObjectID("1.2.40.0.10.1.1.1"),
        AlgorithmID.sha256, new byte[32]));
    // Three incremental signatures are put on the same file: first a visible CAdES one with
    // reason, location, contact and policy, then two invisible ones whose PadesBasicParameters
    // flag selects the adbe.pkcs7.detached or the adbe.pkcs7.sha1 sub filter, as the subFilters
    // array checks.
    Path out = sign(pdf, in(), "b.pdf", params, true);
    out = sign(pdf, out, "detached.pdf", new PadesBasicParameters(true), false);
    out = sign(pdf, out, "sha1.pdf", new PadesBasicParameters(false), false);

    pdf.initVerify(out.toString(), null);
    pdf.verify();
    PdfSignatureDetails[] signatures = pdf.getSignatures();
    assertEquals(3, signatures.length);
    String[] subFilters = { "ETSI.CAdES.detached", "adbe.pkcs7.detached", "adbe.pkcs7.sha1" };
    for (int i = 0; i < 3; i++) {
      ApprovalSignature signature = (ApprovalSignature) signatures[i];
      assertEquals(subFilters[i], signature.getSubfilter());
      assertEquals(pki.signerCert, signature.getSignerCertificate());
      // Only the last signature, index 2, spans the whole file; each earlier one leaves out the
      // revisions appended after it.
      assertEquals(i == 2, signature.isWholeDocumentCoveredByByteRange());
    }
    assertNotNull(((ApprovalSignature) signatures[0]).getCMSSignature().getSignerInfos()[0]
        .getSignedAttribute(SignaturePolicyIdentifier.oid));
    // None of these three is a certification signature, so the getter must return null.
    assertNull(pdf.getCertificationSignature());
    pdf.closeDocument();
    // The file is reopened with PDFBox directly to check the dictionary entries, and that the
    // first field has a visible widget while the second has one of zero width.
    try (PDDocument document = PDDocument.load(out.toFile())) {
      assertEquals("Reason", document.getSignatureDictionaries().get(0).getReason());
      assertEquals("signer@example.org", document.getSignatureDictionaries().get(0).getContactInfo());
      assertTrue(document.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth() > 0);
      assertEquals(0, document.getSignatureFields().get(1).getWidgets().get(0).getRectangle().getWidth(), 0.1);
    }
  }

  @ParameterizedTest
  @MethodSource("engines")
  void timeStampsAndRevocationData(PdfSignatureInstance pdf) throws Exception {
    PadesBESParameters params = bes();
    params.setSignatureTimestampProperties(tsa.getUrl(), null, null);
    params.setContentTimestampProperties(tsa.getUrl(), null, null);
    params.setOcspUrl(ocsp.getUrl());
    params.setCrls(new X509CRL[] { pki.crl(pki.signerCert) });
    // The signature time stamp, the content time stamp, the OCSP response and the CRL are all
    // requested or embedded at signing, and each is read back and checked below.
    pdf.initVerify(sign(pdf, in(), "bt.pdf", params, false).toString(), null);
    ApprovalSignature signature = (ApprovalSignature) pdf.getSignatures()[0];
    signature.verifySignatureValue();
    signature.verifySignatureTimestamps();
    signature.verifySignatureTimestampImprint();
    // The signing time reported must equal the generation time in the signature time stamp token.
    assertEquals(signature.getSignatureTimeStampToken().getTSTInfo().getGenTime(), signature.getSigningTime().getTime());
    signature.getCMSSignature().getContentTimeStamps(0)[0].verifyTimeStampToken(null);
    assertEquals(CertStatus.good, signature.getOcspRevocationStatus().getCertStatus());
    // getCrlRevocationStatus must return true for the CRL embedded at signing.
    assertTrue(signature.getCrlRevocationStatus());
    pdf.closeDocument();
  }

  @ParameterizedTest
  @MethodSource("engines")
  void certification(PdfSignatureInstance pdf) throws Exception {
    LegalContentAttestation attestation = new LegalContentAttestation();
    attestation.addEntry(LegalContentAttestation.ContentType.javaScriptActions, 2);
    attestation.setAttestationString("Checked");
    // Every modification permission is tried in turn; each certifies in.pdf into a file named
    // after the permission, and the permission and attestation are then read back.
    for (CertificationSignature.ModificationPermission permission : CertificationSignature.ModificationPermission.values()) {
      Path out = dir.resolve(permission + ".pdf");
      pdf.initSign(in().toString(), null, out.toString(), pki.signerKey, pki.chain, bes());
      // certify writes the certification signature with the permission and with the attestation of
      // two JavaScript action entries and the text Checked.
      pdf.certify(permission, attestation);
      pdf.initVerify(out.toString(), null);
      pdf.verify();
      CertificationSignature certification = pdf.getCertificationSignature();
      assertEquals(permission, certification.getModificationPermission());
      assertEquals("Checked", certification.getLegalContentAttestation().getAttestationString());
      assertEquals(2, certification.getLegalContentAttestation().getEntries()
          .get(LegalContentAttestation.ContentType.javaScriptActions));
      pdf.closeDocument();
    }
  }

  @ParameterizedTest
  @MethodSource("engines")
  void ltvDataAndDocumentTimeStamp(PdfSignatureInstance pdf) throws Exception {
    PadesBESParameters params = bes();
    params.setSignatureTimestampProperties(tsa.getUrl(), null, null);
    Path signed = sign(pdf, in(), "bt.pdf", params, false);
    pdf.initVerify(signed.toString(), null);
    // The encoded CMS signature is the key under which the DSS stores the signature's validation
    // data, and it is used again below to look that data up.
    byte[] signature = ((ApprovalSignature) pdf.getSignatures()[0]).getEncodedCmsSignature();
    OCSPResponse ocspResponse = OcspResponseUtil.createOcspResponse(pki.signerCert, pki.caCert, ocsp.getUrl());
    X509CRL crl = pki.crl();
    PadesLTVParameters ltv = new PadesLTVParameters();
    // Validation data goes to the signature, the OCSP response and the CRL, each with the CA
    // certificate that issued it, and the TSA certificate goes in as global data.
    ltv.addValidationData(signature, pki.chain, new X509CRL[] { crl }, new OCSPResponse[] { ocspResponse });
    ltv.addValidationData(ocspResponse, new X509Certificate[] { pki.caCert }, null, null);
    ltv.addValidationData(crl, new X509Certificate[] { pki.caCert }, null, null);
    ltv.addGlobalValidationData(new X509Certificate[] { pki.tsaCert }, null, null);
    Path lta = dir.resolve("lta.pdf");
    // The first round writes the DSS with this data and a document time stamp to lta.pdf.
    pdf.addArchivalTimestamp(tsa.getUrl(), null, null, ltv, lta.toString());
    // a second round on a document with DSS
    pdf.initVerify(lta.toString(), null);
    // The second round time stamps a document that already has a DSS, with empty LTV data and
    // SHA-512; the counts checked below are those of the file after both rounds.
    pdf.addArchivalTimestamp(tsa.getUrl(), null, null, new PadesLTVParameters(), dir.resolve("lta2.pdf").toString(), "SHA-512");

    pdf.initVerify(dir.resolve("lta2.pdf").toString(), null);
    pdf.verify();
    PdfSignatureDetails[] signatures = pdf.getSignatures();
    // One approval signature comes first, followed by the two document time stamps at indices 1
    // and 2.
    assertEquals(3, signatures.length);
    for (int i = 1; i < 3; i++) {
      DocumentTimestamp timeStamp = (DocumentTimestamp) signatures[i];
      assertEquals(Constants.TSPSUBFILTER, timeStamp.getSubfilter());
      timeStamp.verifyDocumentTimestamp();
      assertEquals(3, timeStamp.getLTVParams().getValidationData().size());
    }
    PadesLTVParameters dss = pdf.getDocumentSecurityStore();
    // Expected in the final DSS: the two chain certificates for the signature, and one issuer
    // certificate each for the OCSP response and the CRL.
    assertEquals(2, dss.getValidationData(signature).getCertificates().length);
    assertEquals(1, dss.getValidationData(ocspResponse).getCertificates().length);
    assertEquals(1, dss.getValidationData(crl).getCertificates().length);
    assertEquals(3, dss.getGlobalValidationData().getCertificates().length);
    assertEquals(1, dss.getGlobalValidationData().getOcspResponses().length);
    pdf.closeDocument();
  }

  @ParameterizedTest
  @MethodSource("engines")
  void rsaSha1AndChangedPdf(PdfSignatureInstance pdf) throws Exception {
    // signRsaSha1 produces an adbe.x509.rsa_sha1 signature, which carries a raw signature value
    // instead of CMS, so getCMSSignature must be null.
    Path rsa = PdfExample.signRsaSha1(in(), dir.resolve("rsa.pdf"), pki);
    pdf.initVerify(rsa.toString(), null);
    pdf.verify();
    ApprovalSignature signature = (ApprovalSignature) pdf.getSignatures()[0];
    assertEquals("adbe.x509.rsa_sha1", signature.getSubfilter());
    assertEquals(pki.signerCert, signature.verifySignatureValue());
    assertNull(signature.getCMSSignature());

    byte[] changed = Files.readAllBytes(sign(pdf, in(), "b.pdf", bes(), false));
    // Changes the third year digit of the first PDF date string in the file, for example (D:2024
    // becomes (D:2034; the test expects that byte to lie in signed data, so verify must throw.
    changed[new String(changed, "ISO-8859-1").indexOf("(D:20") + 5]++;
    // The changed bytes are verified from a stream, with no file written to disk.
    pdf.initVerify(new ByteArrayInputStream(changed), null);
    assertThrows(PdfSignatureException.class, pdf::verify);
    pdf.closeDocument();
  }

  @ParameterizedTest
  @MethodSource("engines")
  void rsaSha1CertArray(PdfSignatureInstance pdf) throws Exception {
    Path rsa = dir.resolve("rsa-array.pdf");
    // Builds a legacy RSA-SHA1 signature by hand with PDFBox, storing the signer and CA
    // certificates as an array in the Cert entry.
    try (PDDocument document = PDDocument.load(in().toFile()); OutputStream out = Files.newOutputStream(rsa)) {
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1);
      COSArray certs = new COSArray();
      certs.add(new COSString(pki.signerCert.getEncoded()));
      certs.add(new COSString(pki.caCert.getEncoded()));
      signature.getCOSObject().setItem(COSName.getPDFName("Cert"), certs);
      // The callback reads the content that PDFBox hands it, signs it with SHA1withRSA, and
      // returns the DER-encoded OCTET STRING that is written into the signature; checked security
      // exceptions are wrapped because the callback may only throw IOException.
      document.addSignature(signature, content -> {
        try {
          Signature sha1Rsa = Signature.getInstance("SHA1withRSA");
          sha1Rsa.initSign(pki.signerKey);
          sha1Rsa.update(content.readAllBytes());
          return DerCoder.encode(new OCTET_STRING(sha1Rsa.sign()));
        } catch (GeneralSecurityException e) {
          throw new IOException(e);
        }
      });
      // The incremental save appends the signature as a new revision after the original bytes of
      // in.pdf.
      document.saveIncremental(out);
    }
    pdf.initVerify(rsa.toString(), null);
    ApprovalSignature signature = (ApprovalSignature) pdf.getSignatures()[0];
    assertEquals(pki.signerCert, signature.verifySignatureValue());
    // Both certificates of the Cert array must come back as the chain.
    assertEquals(2, signature.getCertificateChain(null).length);
    pdf.closeDocument();
  }

  @ParameterizedTest
  @MethodSource("engines")
  void sameFileOtherPath(PdfSignatureInstance pdf) throws Exception {
    Path in = in();
    byte[] original = Files.readAllBytes(in);
    // dir/./in.pdf names the input file through another path string, so initSign must detect that
    // source and destination are one file, throw, and leave the input unchanged byte for byte.
    String other = dir.resolve(".").resolve("in.pdf").toString();
    assertThrows(PdfSignatureException.class,
        () -> pdf.initSign(in.toString(), null, other, pki.signerKey, pki.chain, bes()));
    assertArrayEquals(original, Files.readAllBytes(in));
  }

  @ParameterizedTest
  @MethodSource("engines")
  void wrongPassword(PdfSignatureInstance pdf) throws Exception {
    Path encrypted = dir.resolve("encrypted.pdf");
    try (PDDocument document = PDDocument.load(in().toFile())) {
      // Encrypts with a 128-bit key, owner password owner and user password user; a wrong password
      // must fail with IOException, while the owner password opens the file.
      StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
      policy.setEncryptionKeyLength(128);
      document.protect(policy);
      document.save(encrypted.toFile());
    }
    assertThrows(IOException.class, () -> pdf.initVerify(encrypted.toString(), "wrong".getBytes()));
    pdf.initVerify(encrypted.toString(), "owner".getBytes());
    // The encrypted file was never signed, so it must report no signatures.
    assertEquals(0, pdf.getSignatures().length);
    pdf.closeDocument();
  }

  @ParameterizedTest
  @MethodSource("engines")
  void refusedTimeStampAndRevokedCertificate(PdfSignatureInstance pdf) throws Exception {
    PadesBESParameters params = bes();
    params.setSignatureTimestampProperties(tsa.getUrl(), null, null);
    tsa.setRefusing(true);
    try {
      // With the TSA refusing, signing that asks for a signature time stamp must fail with
      // IOException.
      assertThrows(IOException.class, () -> sign(pdf, in(), "refused.pdf", params, false));
    } finally {
      tsa.setRefusing(false);
    }
    // With the signer's serial listed as revoked, signing that fetches an OCSP response must fail;
    // the map is cleared afterwards so other tests see the signer as good.
    revoked.put(pki.signerCert.getSerialNumber(), new Date());
    try {
      PadesBESParameters withOcsp = bes();
      withOcsp.setOcspUrl(ocsp.getUrl());
      assertThrows(IOException.class, () -> sign(pdf, in(), "revoked.pdf", withOcsp, false));
    } finally {
      revoked.clear();
    }
  }

  @Test
  void itextWithoutPdfbox() throws Exception {
    PdfSignatureInstance pdfbox = new PdfSignatureInstancePdfbox();
    // A PDFBox run first signs in.pdf and adds a document time stamp with the chain as global DSS
    // data, which gives lta.pdf.
    pdfbox.initVerify(sign(pdfbox, in(), "b.pdf", bes(), false).toString(), null);
    PadesLTVParameters ltv = new PadesLTVParameters();
    ltv.addGlobalValidationData(pki.chain, null, null);
    pdfbox.addArchivalTimestamp(tsa.getUrl(), null, null, ltv, dir.resolve("lta.pdf").toString());
    String out = dir.resolve("signed.pdf").toString();
    // the iaik classes loaded anew by a loader to which PDFBox is missing
    try (URLClassLoader loader = new URLClassLoader(new URL[] { Paths.get("target/classes").toUri().toURL() },
        getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // PDFBox classes are refused outright so the iText path cannot reach them through the
        // parent loader.
        if (name.startsWith("org.apache.pdfbox.")) {
          throw new ClassNotFoundException(name);
        }
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          // A class already defined by this loader is reused, because defining it a second time
          // would throw LinkageError.
          return c != null ? c : name.startsWith("iaik.") ? findClass(name) : super.loadClass(name, resolve);
        }
      }
    }) {
      Class<?> itext = loader.loadClass(PdfSignatureInstanceItext.class.getName());
      Object pdf = itext.getConstructor().newInstance();
      // The methods are looked up by reflection because their classes come from the other loader,
      // and the parameter types must be that loader's own copies of PdfSignatureParameters and
      // PadesBESParameters.
      itext.getMethod("initSign", String.class, byte[].class, String.class, PrivateKey.class, Certificate[].class,
          loader.loadClass(PdfSignatureParameters.class.getName())).invoke(pdf, dir.resolve("lta.pdf").toString(), null,
          out, pki.signerKey, pki.chain, loader.loadClass(PadesBESParameters.class.getName()).getConstructor().newInstance());
      itext.getMethod("sign").invoke(pdf);
      itext.getMethod("initVerify", String.class, byte[].class).invoke(pdf, out, null);
      Object dss = itext.getMethod("getDocumentSecurityStore").invoke(pdf);
      Object global = dss.getClass().getMethod("getGlobalValidationData").invoke(dss);
      // The two chain certificates added as global data in the PDFBox round must still be in the
      // DSS after iText signs the file.
      assertEquals(2, ((Object[]) global.getClass().getMethod("getCertificates").invoke(global)).length);
    }
    pdfbox.initVerify(out, null);
    pdfbox.verify();
    // PDFBox then verifies all three: the first signature, the document time stamp and the iText
    // signature.
    assertEquals(3, pdfbox.getSignatures().length);
    pdfbox.closeDocument();
  }
}
