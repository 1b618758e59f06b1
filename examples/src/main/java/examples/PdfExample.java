/*
 * Signs a PDF several ways and verifies the results, then makes and upgrades a CAdES signature,
 * all against keys made at run time and a local time stamp server and OCSP responder. main builds
 * a Pki first, since both servers and every signing step use its keys and certificates. One
 * PdfSignatureInstance is reused throughout: each initSign or initVerify binds it to a new file
 * before sign, certify, verify or addArchivalTimestamp runs. Files move along a chain: in.pdf
 * feeds the approval signatures, pades-bt.pdf feeds the LTV and archival step, and the finished
 * files are verified at the end.
 */
package examples;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SignedData;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.ContentTimeStamp;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CadesSignatureStream;
import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.itext.PdfSignatureInstanceItext;
import iaik.pdf.itext.TSAClientIAIK;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.pdf.parameters.CadesTParameters;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesBESParameters;
import iaik.pdf.parameters.PadesBasicParameters;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.security.provider.IAIK;
import iaik.stubs.server.OcspServer;
import iaik.stubs.server.TimeStampServer;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.itextpdf.text.Rectangle;

/**
 * Signs and verifies PDF documents through PdfSignatureEngine (iText when it is on the class
 * path, else PDFBox), and CAdES signatures: keys and certificates are made at run time, a local
 * time stamp authority and OCSP responder are started. The PDF is signed as PAdES-B (visible,
 * with signature policy), PAdES-B-T with revocation data, in the legacy forms and as
 * certification signature; then LTV data and a document time stamp are added and all is
 * verified. Usage: PdfExample [in.pdf] (without argument a one-page PDF is made with PDFBox).
 */
public final class PdfExample {

  private PdfExample() {
  }

  public static void main(String[] args) throws Exception {
    // The IAIK provider is registered before the PKI is made and any server is started.
    IAIK.addAsProvider();
    Pki pki = new Pki();
    Path dir = Files.createTempDirectory("pdfexample");
    // Both servers sit in try-with-resources, so they stop when main ends, even after an
    // exception. The OCSP server gets the CA as issuer and as response signer, plus an empty map.
    try (TimeStampServer tsa = new TimeStampServer(pki.tsaKey, pki.tsaCert, pki.caCert);
        OcspServer ocsp = new OcspServer(pki.caCert, pki.caKey, pki.caCert, new HashMap<BigInteger, Date>())) {
      // With no argument, a fresh one-page PDF is written into the temp directory.
      Path in = args.length > 0 ? Paths.get(args[0]) : makePdf(dir.resolve("in.pdf"));
      PdfSignatureInstance pdf = PdfSignatureEngine.getInstance();
      System.out.println("Engine: " + pdf.getClass().getSimpleName() + ", files in " + dir);

      System.out.println("== OCSP and time stamp requests");
      // This response is kept and reused for the LTV data and for the CAdES archive details
      // further down.
      OCSPResponse ocspResponse = OcspResponseUtil.createOcspResponse(pki.signerCert, pki.caCert, ocsp.getUrl());
      System.out.println("OCSP status of the signer: "
          + OcspResponseUtil.getOCSPResponseCertStatus(ocspResponse, pki.signerCert, pki.caCert, null));
      // The token is requested over the bytes of "data" and checked against the same bytes, so any
      // change to either side makes verifyTimestamp fail.
      TimeStampToken token = TimeStampTokenUtil.getTimeStampTokenWithHashing("data".getBytes(), tsa.getUrl());
      TimeStampTokenUtil.verifyTimestamp(token, null, "data".getBytes());
      System.out.println("Time stamp of " + token.getTSTInfo().getGenTime() + " verified");
      // The iText TSA client is asked for a token over 20 zero bytes; only the token's length is
      // printed.
      byte[] itextToken = new TSAClientIAIK(tsa.getUrl()).getTimeStampToken(new byte[20]);
      System.out.println("TSAClientIAIK token: " + itextToken.length + " bytes");

      System.out.println("== Approval signatures");
      PadesBESParameters bes = new PadesBESParameters();
      bes.setDigestAlgorithm("SHA-256");
      setDetails(bes);
      // The policy hash is 32 bytes, the length of a SHA-256 digest, matching the
      // AlgorithmID.sha256 given with it.
      bes.addSignaturePolicyIdentifier(new SignaturePolicyIdentifier(new ObjectID("1.2.40.0.10.1.1.1"),
          AlgorithmID.sha256, new byte[32]));
      // Only this signature is visible, so sign places an appearance on page 1.
      Path pades = sign(pdf, in, dir.resolve("pades-b.pdf"), pki, bes, true);
      // Each call signs the previous output, in to pades-b to basic to basic-sha1, so
      // basic-sha1.pdf ends up with three approval signatures. The boolean of PadesBasicParameters
      // picks between the two legacy variants.
      Path basic = sign(pdf, pades, dir.resolve("basic.pdf"), pki, new PadesBasicParameters(true), false);
      sign(pdf, basic, dir.resolve("basic-sha1.pdf"), pki, new PadesBasicParameters(false), false);

      PadesBESParameters bt = new PadesBESParameters();
      bt.setDigestAlgorithm("SHA-256");
      // Signature and content time stamps both come from the local TSA, and the OCSP URL and an
      // empty CRL add revocation data to this signature.
      bt.setSignatureTimestampProperties(tsa.getUrl(), null, null);
      bt.setContentTimestampProperties(tsa.getUrl(), null, null);
      bt.setOcspUrl(ocsp.getUrl());
      bt.setCrls(new X509CRL[] { pki.crl() });
      // pades-bt.pdf is signed from the unsigned input, so it holds exactly one signature; index 0
      // in the LTV step relies on this.
      Path signed = sign(pdf, in, dir.resolve("pades-bt.pdf"), pki, bt, false);

      System.out.println("== Certification signature");
      LegalContentAttestation attestation = new LegalContentAttestation();
      attestation.addEntry(LegalContentAttestation.ContentType.javaScriptActions, 0);
      attestation.setAttestationString("No active content.");
      // The certification signature reuses the PAdES-B parameters, policy included. certify
      // replaces sign here and records the permission and the attestation.
      pdf.initSign(in.toString(), null, dir.resolve("certified.pdf").toString(), pki.signerKey, pki.chain, bes);
      pdf.certify(CertificationSignature.ModificationPermission.NoModifications, attestation);
      pdf.initVerify(dir.resolve("certified.pdf").toString(), null);
      CertificationSignature certification = pdf.getCertificationSignature();
      System.out.println("Permission " + certification.getModificationPermission() + ", attestation \""
          + certification.getLegalContentAttestation().getAttestationString() + "\"");

      System.out.println("== LTV data and document time stamp");
      pdf.initVerify(signed.toString(), null);
      // getSignatures()[0] is the single PAdES-B-T signature, and its encoded CMS signature keys
      // its validation data.
      ApprovalSignature signature = (ApprovalSignature) pdf.getSignatures()[0];
      PadesLTVParameters ltv = new PadesLTVParameters();
      ltv.addValidationData(signature.getEncodedCmsSignature(), pki.chain, new X509CRL[] { pki.crl() },
          new OCSPResponse[] { ocspResponse });
      // The TSA certificate goes into the global validation data, not the per-signature entry,
      // because it belongs to no signature's chain.
      ltv.addGlobalValidationData(new X509Certificate[] { pki.tsaCert }, null, null);
      Path lta = dir.resolve("pades-lta.pdf");
      // This writes pades-lta.pdf with the DSS and a document time stamp, leaving pades-bt.pdf
      // unchanged.
      pdf.addArchivalTimestamp(tsa.getUrl(), null, null, ltv, lta.toString());

      System.out.println("== Verification");
      // The legacy adbe.x509.rsa_sha1 file is made on the spot, so signRsaSha1 runs before its
      // file is verified.
      for (Path p : new Path[] { dir.resolve("basic-sha1.pdf"), lta, signRsaSha1(in, dir.resolve("rsa-sha1.pdf"), pki) }) {
        verify(pdf, p);
      }
      byte[] changed = Files.readAllBytes(lta);
      // a year of the first signing time (D:20..) in the signed bytes
      changed[new String(changed, "ISO-8859-1").indexOf("(D:20") + 5]++;
      // The changed bytes are verified from a stream, and pades-lta.pdf on disk stays as it was.
      pdf.initVerify(new ByteArrayInputStream(changed), null);
      try {
        // verify is expected to throw PdfSignatureException; if it returns, the change went
        // unnoticed and that is printed instead.
        pdf.verify();
        System.out.println("Changed PDF: not detected!");
      } catch (PdfSignatureException e) {
        System.out.println("Changed PDF: " + e.getMessage());
      }
      // Closed here, since the changed document was opened outside verify(), which closes its own
      // documents.
      pdf.closeDocument();

      System.out.println("== CAdES");
      cades(pki, tsa.getUrl(), ocspResponse);
    }
  }

  /**
   * Shared by the PAdES-B parameters and, through them, the certification signature.
   */
  private static void setDetails(PdfSignatureParameters params) {
    params.setSignatureReason("Example");
    params.setSignatureLocation("Graz");
    params.setSignatureContactInfo("signer@example.org");
  }

  /**
   * Signs src to dest, visibly if asked, and prints what was made.
   * @return dest
   */
  public static Path sign(PdfSignatureInstance pdf, Path src, Path dest, Pki pki, PdfSignatureParameters params,
      boolean visible) throws Exception {
    // Binds the shared instance to src and dest with the signer key and the two-certificate chain.
    // Every later call in this method acts on that binding.
    pdf.initSign(src.toString(), null, dest.toString(), pki.signerKey, pki.chain, params);
    // The appearance is set on the engine type actually in use. For any other engine, visible is
    // ignored and the signature stays invisible.
    if (visible && pdf instanceof PdfSignatureInstanceItext) {
      ((PdfSignatureInstanceItext) pdf).getSignatureAppearance().setVisibleSignature(new Rectangle(36, 700, 236, 760),
          1, "Visible");
    } else if (visible && pdf instanceof PdfSignatureInstancePdfbox) {
      // The PDFBox designer reads src itself, and its image is a new 200 by 60 RGB image with all
      // pixels zero, so black. This matches the iText rectangle, 236-36 by 760-700 points.
      PDVisibleSigProperties properties = new PDVisibleSigProperties().signerName("Signer").signerLocation("Graz")
          .signatureReason("Example").page(1).visualSignEnabled(true)
          .setPdVisibleSignature(new PDVisibleSignDesigner(src.toString(), new BufferedImage(200, 60,
              BufferedImage.TYPE_INT_RGB), 1).xAxis(36).yAxis(36));
      // The appearance template is built from the designer before the properties reach the engine.
      properties.buildSignature();
      ((PdfSignatureInstancePdfbox) pdf).setPDVisibleSigProperties(properties);
    }
    pdf.sign();
    System.out.println(dest.getFileName() + ": " + params.getSignatureEncoding() + " signature made");
    return dest;
  }

  private static void verify(PdfSignatureInstance pdf, Path file) throws Exception {
    pdf.initVerify(file.toString(), null);
    // verify throws on the first invalid signature, so the line below prints only when every
    // signature passed.
    pdf.verify();
    System.out.println(file.getFileName() + ": all signatures valid");
    for (PdfSignatureDetails details : pdf.getSignatures()) {
      System.out.println("  " + details.getName() + " (" + details.getSubfilter() + ") of "
          + details.getSigningTime().getTime());
      if (details instanceof ApprovalSignature) {
        ApprovalSignature signature = (ApprovalSignature) details;
        // verifySignatureValue returns the signer certificate, and
        // isWholeDocumentCoveredByByteRange shows whether later revisions follow this signature.
        System.out.println("    signer " + signature.verifySignatureValue().getSubjectDN() + ", "
            + signature.getCertificateChain(null).length + " certificates, whole document covered: "
            + signature.isWholeDocumentCoveredByByteRange());
        // Time stamp and revocation checks run only where a CMS signature exists; signatures
        // without one skip this branch.
        if (signature.getCMSSignature() != null) {
          signature.verifySignatureTimestamps();
          // Index 0 selects the first signer info of the CMS signature.
          ContentTimeStamp[] contentTimeStamps = signature.getCMSSignature().getContentTimeStamps(0);
          for (ContentTimeStamp contentTimeStamp : contentTimeStamps) {
            contentTimeStamp.verifyTimeStampToken(null);
          }
          // getRevocationInformation is null when the signature carries no OCSP or CRL data; then
          // "none" is printed and no status is queried.
          System.out.println("    " + signature.getSignatureTimeStamps().length + " signature and "
              + contentTimeStamps.length + " content time stamps valid; revocation information: "
              + (signature.getRevocationInformation() == null ? "none"
                  : "OCSP status " + signature.getOcspRevocationStatus() + ", revoked by CRL: "
                      + signature.getCrlRevocationStatus()));
        }
      } else if (details instanceof DocumentTimestamp) {
        ((DocumentTimestamp) details).verifyDocumentTimestamp();
        System.out.println("    document time stamp valid, covers LTV data for "
            + ((DocumentTimestamp) details).getLTVParams().getValidationData().size() + " signature(s)");
      }
    }
    // The DSS counts cover the global data plus one VRI entry per signature with validation data;
    // for pades-lta.pdf that is the one entry added in main.
    PadesLTVParameters dss = pdf.getDocumentSecurityStore();
    System.out.println("  DSS: " + dss.getGlobalValidationData().getCertificates().length + " certificates, "
        + dss.getGlobalValidationData().getCrls().length + " CRLs, "
        + dss.getGlobalValidationData().getOcspResponses().length + " OCSP responses, "
        + dss.getValidationData().size() + " VRI entries");
    pdf.closeDocument();
  }

  private static void cades(Pki pki, String tsaUrl, OCSPResponse ocspResponse) throws Exception {
    byte[] data = "CAdES example content".getBytes();
    // IMPLICIT puts the content inside the SignedData, so the parser below gets null as detached
    // content.
    CadesSignatureStream stream = new CadesSignatureStream(new ByteArrayInputStream(data), SignedData.IMPLICIT);
    // The constructor URL is for the signature time stamp, and the call below adds a content time
    // stamp from the same TSA.
    CadesTParameters params = new CadesTParameters(tsaUrl);
    params.setDigestAlgorithm("SHA-256");
    params.setContentTimestampProperties(tsaUrl, null, null);
    stream.addSignerInfo(pki.signerKey, pki.chain, params);
    byte[] encoded = stream.getEncodedSignedDataStream().toByteArray();

    // A separate parse of the encoded bytes, so what is verified is only what was written.
    CadesSignature parsed = new CadesSignature(encoded, (byte[]) null);
    System.out.println("CAdES-T of " + parsed.verifySignatureValue(0).getSubjectDN() + " verified");
    for (SignatureTimeStamp timeStamp : parsed.getSignatureTimeStamps(0)) {
      timeStamp.verifyTimeStampToken(null);
    }
    for (ContentTimeStamp timeStamp : parsed.getContentTimeStamps(0)) {
      timeStamp.verifyTimeStampToken(null);
    }
    System.out.println("signature and content time stamps verified");

    // Each pass starts again from the same CAdES-T bytes, so every upgraded signature holds
    // exactly one archive time stamp, made with or without the v3 hash index.
    for (boolean v3 : new boolean[] { true, false }) {
      ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
      // The third argument receives the upgraded encoding once encodeUpgradedSignature runs.
      CadesSignature toUpgrade = new CadesSignature(encoded, (byte[]) null, upgraded);
      CadesLTAParameters ltaParams = new CadesLTAParameters(tsaUrl, null, null);
      ltaParams.setUseAtsHashIndexv3(v3);
      // The archive details add the TSA certificate and the kept OCSP response, with no CRLs.
      ltaParams.addArchiveDetails(new X509Certificate[] { pki.tsaCert }, null, new OCSPResponse[] { ocspResponse });
      toUpgrade.addArchiveTimeStamp(0, ltaParams);
      toUpgrade.encodeUpgradedSignature();
      CadesSignature lta = new CadesSignature(upgraded.toByteArray(), (byte[]) null);
      lta.verifySignatureValue(0);
      for (ArchiveTimeStampv3 archiveTimeStamp : lta.getArchiveTimeStamps(0)) {
        archiveTimeStamp.verifyTimeStampToken(null);
      }
      System.out.println("CAdES-A with ats-hash-index" + (v3 ? "-v3" : "") + ": "
          + lta.getArchiveTimeStamps(0).length + " archive time stamp verified");
    }
  }

  /**
   * Makes a one-page PDF with PDFBox.
   * @param file where to write it
   * @return file
   */
  public static Path makePdf(Path file) throws IOException {
    // try-with-resources closes the document after save, and the inner block closes the content
    // stream before save runs.
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage();
      document.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(document, page)) {
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 14);
        // Offsets are in points from the lower-left corner: 72 points (one inch) in, 600 up on
        // PDFBox's default page.
        content.newLineAtOffset(72, 600);
        content.showText("A document to be signed.");
        content.endText();
      }
      document.save(file.toFile());
    }
    return file;
  }

  /**
   * Signs a PDF with a legacy adbe.x509.rsa_sha1 signature (made with PDFBox directly, as no
   * PdfSignatureInstance makes them): an RSA signature with SHA-1 over the byte ranges, the
   * signer certificate in the Cert entry.
   * @return dest
   */
  public static Path signRsaSha1(Path src, Path dest, Pki pki) throws IOException, GeneralSecurityException {
    try (PDDocument document = PDDocument.load(src.toFile()); OutputStream out = Files.newOutputStream(dest)) {
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1);
      signature.setSignDate(Calendar.getInstance());
      // The signer certificate goes as a DER string into the Cert entry of the signature
      // dictionary, the place this subfilter uses for it.
      signature.getCOSObject().setItem(COSName.getPDFName("Cert"), new COSString(pki.signerCert.getEncoded()));
      // PDFBox calls this with a stream of the byte ranges, meaning the file minus the Contents
      // gap. The returned DER OCTET STRING of the raw RSA signature is written into that gap.
      document.addSignature(signature, content -> {
        try {
          Signature rsa = Signature.getInstance("SHA1withRSA");
          rsa.initSign(pki.signerKey);
          rsa.update(content.readAllBytes());
          return DerCoder.encode(new OCTET_STRING(rsa.sign()));
        } catch (GeneralSecurityException e) {
          // The interface lets only IOException out, so signature errors are wrapped.
          throw new IOException(e);
        }
      });
      // An incremental save keeps the earlier revisions and their signatures intact, and it is the
      // step that runs the callback above.
      document.saveIncremental(out);
    }
    return dest;
  }

  /**
   * Keys and certificates made at run time: a CA (also the OCSP responder), a signer and a time
   * stamp authority.
   */
  public static final class Pki {
    public final PrivateKey caKey;
    public final X509Certificate caCert;
    public final PrivateKey signerKey;
    public final X509Certificate signerCert;
    public final PrivateKey tsaKey;
    public final X509Certificate tsaCert;
    /** signer certificate and CA certificate */
    public final X509Certificate[] chain;
    /**
     * Starts at the current time in milliseconds and rises by one for each certificate, so the
     * three certificates get consecutive serials.
     */
    private long serial_ = System.currentTimeMillis();

    /**
     * caKey is assigned before the first issue call because issue signs every certificate with it,
     * the CA's own included.
     */
    public Pki() throws Exception {
      KeyPair ca = keyPair();
      caKey = ca.getPrivate();
      // The issuer name is always "CN=Example CA", so with the CA's own subject and key this
      // certificate is self-signed.
      caCert = issue("CN=Example CA", ca.getPublic(), true, null);
      KeyPair signer = keyPair();
      signerKey = signer.getPrivate();
      signerCert = issue("CN=Example Signer", signer.getPublic(), false, null);
      KeyPair tsa = keyPair();
      tsaKey = tsa.getPrivate();
      // Only the TSA certificate gets the critical time-stamping extended key usage.
      tsaCert = issue("CN=Example TSA", tsa.getPublic(), false, KeyPurposeId.id_kp_timeStamping);
      chain = new X509Certificate[] { signerCert, caCert };
    }

    /**
     * @return a new RSA key pair (also for {@link ValidationExample.Setup})
     */
    static KeyPair keyPair() throws GeneralSecurityException {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    }

    /**
     * @return a certificate issued by the CA (self-signed for the CA itself)
     */
    public X509Certificate issue(String subject, PublicKey key, boolean ca, KeyPurposeId extendedKeyUsage)
        throws Exception {
      long now = System.currentTimeMillis();
      // Valid from one hour before now to 365 days after. In milliseconds that is 365 × 86,400,000
      // = 31,536,000,000, long arithmetic because of the L suffix.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Example CA"),
          BigInteger.valueOf(serial_++), new Date(now - 3600000L), new Date(now + 365 * 86400000L),
          new X500Name(subject), key);
      if (ca) {
        // Critical basic constraints with cA true, set only for the CA certificate.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
      }
      if (extendedKeyUsage != null) {
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(extendedKeyUsage));
      }
      // The BouncyCastle holder is re-read from its encoding as an IAIK X509Certificate.
      return new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded());
    }

    /**
     * @return a CRL of the CA listing the given certificates as revoked
     */
    public X509CRL crl(X509Certificate... revoked) throws Exception {
      long now = System.currentTimeMillis();
      // thisUpdate is one minute back and nextUpdate one day ahead, so the CRL is current when it
      // is made.
      X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Example CA"), new Date(now - 60000L));
      builder.setNextUpdate(new Date(now + 86400000L));
      for (X509Certificate cert : revoked) {
        builder.addCRLEntry(cert.getSerialNumber(), new Date(now - 60000L), CRLReason.keyCompromise);
      }
      return new X509CRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded());
    }
  }
}
