package examples;

import iaik.cms.SignedData;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CadesSignatureStream;
import iaik.pdf.parameters.CadesBESParameters;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.pdf.parameters.CadesTParameters;
import iaik.pdf.parameters.PadesBESParameters;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.security.provider.IAIK;
import iaik.stubs.server.OcspServer;
import iaik.stubs.server.TimeStampServer;
import iaik.validation.ades.cpades.CAdESLevel;
import iaik.validation.ades.cpades.PAdESLevel;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Validates CAdES and PAdES signatures at the baseline levels B-B, B-T, B-LT and B-LTA
 * (iaik.validation) and prints the results. Without arguments, keys and certificates are made at
 * run time, a local time stamp authority and OCSP responder are started, and 003's classes make a
 * CAdES signature for each level, a broken one and PDFs signed at B-B, B-T and B-LTA; with
 * arguments, the given CAdES signature (content included) and signed PDF are validated against the
 * trust anchors (certificate files) in the given folder.
 * Usage: ValidationExample [signature.p7s signed.pdf trust-anchor-folder]
 */
public final class ValidationExample {

  /**
   * This order is also the order of each result map and of the printed line.
   */
  public static final String[] LEVELS = { "B-B", "B-T", "B-LT", "B-LTA" };

  private ValidationExample() {
  }

  public static void main(String[] args) throws Exception {
    IAIK.addAsProvider();
    // Only exactly three arguments (signature, PDF, trust-anchor folder) take this path; any other
    // count runs the built-in example.
    if (args.length == 3) {
      ValidationSettings settings = settings(args[2], null);
      print(args[0], validateCades(Files.readAllBytes(Paths.get(args[0])), settings), "B-LTA");
      print(args[1], validatePdf(Paths.get(args[1]), settings), "B-LTA");
      return;
    }
    try (Setup setup = new Setup(null)) {
      ValidationSettings settings = setup.settings(null);
      for (String level : LEVELS) {
        print("CAdES signature made for " + level, validateCades(setup.cades(level, "SHA-256"), settings), level);
      }
      byte[] broken = setup.cades("B-B", "SHA-256");
      // Flips the lowest bit of the first byte where "content" appears: 'c' (0x63) becomes 'b'
      // (0x62).
      broken[new String(broken, "ISO-8859-1").indexOf("content")] ^= 1;
      print("CAdES signature with changed content", validateCades(broken, settings), "B-B");
      // No B-LT PDF, since pades would make "B-LT" as a B-T signature.
      for (String level : new String[] { "B-B", "B-T", "B-LTA" }) {
        print("PDF signed for " + level, validatePdf(setup.pades(level), settings), level);
      }
    }
  }

  /**
   * Prints the result code of each level and the whole result of one.
   */
  private static void print(String title, Map<String, AdESLevelValidationResult> results, String detailed) {
    StringBuilder line = new StringBuilder("== " + title + ":");
    for (Map.Entry<String, AdESLevelValidationResult> e : results.entrySet()) {
      line.append("  ").append(e.getKey()).append(" ").append(e.getValue().getResultCode());
    }
    System.out.println(line);
    // A title not among the keys gets null here, and "null" is printed.
    System.out.print(results.get(detailed));
  }

  /**
   * @return the settings: trust anchors in the folder, validation at the given time (null: now)
   */
  public static ValidationSettings settings(String trustAnchorFolder, Date validationTime) throws Exception {
    // The PKI factory is configured once per process; later calls reuse that configuration.
    if (!PKIFactory.getInstance().isAlreadyConfigured()) {
      PKIFactory.getInstance().configure(new DefaultPKIConfiguration(null), new TransactionIdImpl("example"));
    }
    // A null validation date means validation at the current time.
    return new ValidationSettings.Builder(new DefaultPKIProfile(
        new DefaultTrustStoreProfile("example", "directory", trustAnchorFolder))).validationDate(validationTime).build();
  }

  /**
   * Validates the first signer of a CAdES signature (content included) at each level.
   */
  public static Map<String, AdESLevelValidationResult> validateCades(byte[] signature, ValidationSettings settings)
      throws Exception {
    Map<String, AdESLevelValidationResult> results = new LinkedHashMap<String, AdESLevelValidationResult>();
    for (String level : LEVELS) {
      // Parsed anew for each level, so each level's validation works on its own object; only the
      // first signer is validated.
      CadesSignature cades = new CadesSignature(signature, (byte[]) null);
      results.put(level, CAdESLevel.getLevel(cades.getSignedDataObject(), cades.getSignerInfos()[0], settings,
          level).validate());
    }
    return results;
  }

  /**
   * Validates the first approval signature of a PDF, with the document's DSS and document time
   * stamps, at each level.
   */
  public static Map<String, AdESLevelValidationResult> validatePdf(Path pdfFile, ValidationSettings settings)
      throws Exception {
    Map<String, AdESLevelValidationResult> results = new LinkedHashMap<String, AdESLevelValidationResult>();
    PdfSignatureInstance pdf = PdfSignatureEngine.getInstance();
    pdf.initVerify(pdfFile.toString(), null);
    ApprovalSignature signature = null;
    List<DocumentTimestamp> timestamps = new ArrayList<DocumentTimestamp>();
    // One pass: all document time stamps are kept, but only the first approval signature; a PDF
    // without one passes null on.
    for (PdfSignatureDetails details : pdf.getSignatures()) {
      if (details instanceof DocumentTimestamp) {
        timestamps.add((DocumentTimestamp) details);
      } else if (signature == null && details instanceof ApprovalSignature) {
        signature = (ApprovalSignature) details;
      }
    }
    PadesLTVParameters dss = pdf.getDocumentSecurityStore();
    for (String level : LEVELS) {
      results.put(level, PAdESLevel.getLevel(signature, dss, timestamps, settings, level).validate());
    }
    // Closed only after all four levels have been validated.
    pdf.closeDocument();
    return results;
  }

  /**
   * Keys and certificates made at run time (a CA, a signer and a time stamp authority whose
   * certificates name the local OCSP responder), the CA's certificate as trust anchor in a
   * temporary folder, a local time stamp authority and OCSP responder, and signatures made with
   * them.
   */
  public static final class Setup implements AutoCloseable {
    public final PrivateKey caKey;
    public final X509Certificate caCert;
    public final PrivateKey signerKey;
    public final X509Certificate signerCert;
    public final X509Certificate tsaCert;
    public final X509Certificate[] chain;
    /** serial number to revocation date; read by the OCSP responder and {@link #crl()} */
    public final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
    public final Path dir;
    public final OcspServer ocsp;
    public final TimeStampServer tsa;
    /**
     * Grows by one per issued certificate: CA t, signer t+1, TSA t+2 when started at t.
     */
    private long serial_ = System.currentTimeMillis();

    /**
     * @param signerNotAfter end of the signer certificate's validity (null: in a year); it starts
     *          a day before
     */
    public Setup(Date signerNotAfter) throws Exception {
      long now = System.currentTimeMillis();
      dir = Files.createTempDirectory("validationexample");
      KeyPair ca = PdfExample.Pki.keyPair();
      // caKey must be set before issue, which signs with it; caCert is still null, so the first
      // certificate is the self-signed CA.
      caKey = ca.getPrivate();
      caCert = issue("CN=Example CA", ca.getPublic(), null, null);
      Files.createDirectory(dir.resolve("trust"));
      Files.write(dir.resolve("trust").resolve("ca.cer"), caCert.getEncoded());
      // Started before the signer and TSA certificates, as issue writes the responder's URL into
      // them; the revoked map is shared, so later entries show up in its answers.
      ocsp = new OcspServer(caCert, caKey, caCert, revoked);
      KeyPair signer = PdfExample.Pki.keyPair();
      signerKey = signer.getPrivate();
      signerCert = issue("CN=Example Signer", signer.getPublic(),
          signerNotAfter != null ? signerNotAfter : new Date(now + 365 * 86400000L), null);
      KeyPair tsaPair = PdfExample.Pki.keyPair();
      tsaCert = issue("CN=Example TSA", tsaPair.getPublic(), null, KeyPurposeId.id_kp_timeStamping);
      chain = new X509Certificate[] { signerCert, caCert };
      // Started only after tsaCert exists, since the server signs with its key and certificate.
      tsa = new TimeStampServer(tsaPair.getPrivate(), tsaCert, caCert);
    }

    /**
     * A certificate of the CA (self-signed if no CA certificate exists yet), valid from a day ago.
     */
    private X509Certificate issue(String subject, PublicKey key, Date notAfter, KeyPurposeId extendedKeyUsage)
        throws Exception {
      long now = System.currentTimeMillis();
      // The issuer name is always the CA's. Validity starts a day ago (86400000 ms) and runs two
      // years (63,072,000,000 ms) unless notAfter is given.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Example CA"),
          BigInteger.valueOf(serial_++), new Date(now - 86400000L),
          notAfter != null ? notAfter : new Date(now + 2 * 365 * 86400000L), new X500Name(subject), key);
      // caCert is null only on the constructor's first call, the CA itself.
      if (caCert == null) {
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
      } else {
        // A certificate given an extended key usage (the TSA) gets digitalSignature alone; others
        // also get nonRepudiation.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(
            extendedKeyUsage != null ? KeyUsage.digitalSignature : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // Reads ocsp, which the constructor sets before any non-CA certificate is issued.
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
            new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier,
                ocsp.getUrl()))));
      }
      if (extendedKeyUsage != null) {
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(extendedKeyUsage));
      }
      return new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded());
    }

    /**
     * @return a CRL of the CA listing the revoked certificates
     */
    public X509CRL crl() throws Exception {
      long now = System.currentTimeMillis();
      // thisUpdate a second ago, nextUpdate a day on; the entries are the revocations known when
      // this is called, none if the map is empty.
      X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Example CA"), new Date(now - 1000L));
      builder.setNextUpdate(new Date(now + 86400000L));
      for (Map.Entry<BigInteger, Date> e : revoked.entrySet()) {
        builder.addCRLEntry(e.getKey(), e.getValue(), org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
      }
      return new X509CRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded());
    }

    /**
     * @return settings with the CA as trust anchor, validation at the given time (null: now)
     */
    public ValidationSettings settings(Date validationTime) throws Exception {
      return ValidationExample.settings(dir.resolve("trust").toString(), validationTime);
    }

    /**
     * Makes a CAdES signature (content included) that has what the level needs: B-B the signed
     * attributes, B-T a signature time stamp, B-LT also the TSA certificate and the CA's CRL in
     * the SignedData, B-LTA those added with an archive time stamp.
     *
     * @param digestAlgorithm e.g. SHA-256 (SHA-1 gives the V1 signing-certificate attribute)
     */
    public byte[] cades(String level, String digestAlgorithm) throws Exception {
      CadesSignatureStream stream = new CadesSignatureStream(new ByteArrayInputStream(
          "CAdES example content".getBytes("US-ASCII")), SignedData.IMPLICIT);
      // Every level but B-B gets a signature time stamp; CadesTParameters can stand here as a
      // CadesBESParameters.
      CadesBESParameters params = level.equals("B-B") ? new CadesBESParameters() : new CadesTParameters(tsa.getUrl());
      params.setDigestAlgorithm(digestAlgorithm);
      stream.addSignerInfo(signerKey, chain, params);
      // Only B-LT puts the TSA certificate and the CRL into the SignedData; B-LTA adds them as
      // archive details instead.
      if (level.equals("B-LT")) {
        stream.getSignedDataObject().addCertificates(new X509Certificate[] { tsaCert });
        stream.getSignedDataObject().addCRLs(new X509CRL[] { crl() });
      }
      byte[] encoded = stream.getEncodedSignedDataStream().toByteArray();
      if (!level.equals("B-LTA")) {
        return encoded;
      }
      ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
      CadesSignature signature = new CadesSignature(encoded, (byte[]) null, upgraded);
      CadesLTAParameters ltaParams = new CadesLTAParameters(tsa.getUrl(), null, null);
      // The TSA certificate and a CRL made now go in with the archive time stamp of the first
      // signer (index 0).
      ltaParams.addArchiveDetails(new X509Certificate[] { tsaCert }, new X509CRL[] { crl() }, null);
      signature.addArchiveTimeStamp(0, ltaParams);
      signature.encodeUpgradedSignature();
      return upgraded.toByteArray();
    }

    /**
     * Makes a PDF signed as PAdES-B-B, -B-T (with signature time stamp) or -B-LTA (B-T, then the
     * TSA certificate and the CA's CRL in the DSS and a document time stamp).
     */
    public Path pades(String level) throws Exception {
      Path in = PdfExample.makePdf(dir.resolve("in.pdf"));
      Path signed = dir.resolve("pades-" + level + ".pdf");
      PadesBESParameters params = new PadesBESParameters();
      params.setDigestAlgorithm("SHA-256");
      // B-LT is signed as B-T here too.
      if (!level.equals("B-B")) {
        params.setSignatureTimestampProperties(tsa.getUrl(), null, null);
      }
      PdfSignatureInstance pdf = PdfSignatureEngine.getInstance();
      pdf.initSign(in.toString(), null, signed.toString(), signerKey, chain, params);
      pdf.sign();
      if (!level.equals("B-LTA")) {
        return signed;
      }
      pdf.initVerify(signed.toString(), null);
      PadesLTVParameters ltv = new PadesLTVParameters();
      ltv.addValidationData(((ApprovalSignature) pdf.getSignatures()[0]).getEncodedCmsSignature(), chain,
          new X509CRL[] { crl() }, null);
      // Document-wide validation data: the signer, CA and TSA certificates and a CRL made now.
      ltv.addGlobalValidationData(new X509Certificate[] { signerCert, caCert, tsaCert }, new X509CRL[] { crl() }, null);
      // The document time stamp goes into its own file; the B-T file stays as signed.
      Path lta = dir.resolve("pades-" + level + "-dts.pdf");
      pdf.addArchivalTimestamp(tsa.getUrl(), null, null, ltv, lta.toString());
      pdf.closeDocument();
      return lta;
    }

    public void close() {
      tsa.close();
      ocsp.close();
    }
  }
}
