package examples;

import iaik.ades.AdESSignature;
import iaik.ades.cades.CAdESSignatureWrapper;
import iaik.ades.pades.PAdESSignatureWrapper;
import iaik.ades.xades.XAdESSignatureWrapper;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.esi.sva.util.X509Utils;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationFactory.Validation;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CadesSignatureStream;
import iaik.pdf.cmscades.TimeStampTokenUtil;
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
import iaik.security.provider.IAIK;
import iaik.stubs.server.TimeStampServer;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Validates CAdES, PAdES and XAdES signatures with iaik.esi.sva at BASIC and LONG_TERM and prints
 * each report, and validates the signer certificate alone. The library is configured with the
 * trust-anchor folder given (also taken for the time-stamp authorities; the folder beside it named
 * certstore may hold further certificates and CRLs), the XAdES schemas shipped
 * in iaik/xsd and the policy of iaik/sva.config (or ./.svaconfig, or the file the system property
 * iaik.esi.sva.configuration.location names).
 * <p>
 * Run: {@code java examples.SvaExample [trust-anchor-folder signature.p7s|.pdf|.xml ...]}; without
 * arguments a CA, a signer and a local time-stamp authority are made, the CA goes into a trust-anchor
 * folder and its CRL into the certificate store, and a CAdES-T, a PAdES signature with DSS data and
 * a document time stamp, and a XAdES-T signature are made (CAdES/PAdES by iaik.pdf, XAdES with the
 * JDK's XML-DSig API) and validated, and a changed CAdES signature too.
 */
public final class SvaExample {

  /**
   * Namespace of every xades: element made by element(); only the parentless QualifyingProperties
   * element declares it.
   */
  static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

  private SvaExample() {
  }

  public static void main(String[] args) throws Exception {
    IAIK.addAsProvider();
    // Holds the schemas copied by configure and, in the run without arguments, the trust anchors,
    // the certificate store and every file written.
    Path dir = Files.createTempDirectory("svaexample");
    if (args.length > 0) {
      // The library must be configured before any signature is validated; the trust-anchor folder
      // is always the first argument.
      configure(dir, Paths.get(args[0]));
      for (int i = 1; i < args.length; i++) {
        try {
          byte[] file = Files.readAllBytes(Paths.get(args[i]));
          // A PDF can give several signatures and each is validated on its own; a PDF without
          // approval signatures gives an empty list and prints nothing.
          for (AdESSignature signature : wrap(args[i], file)) {
            validate(args[i], signature, null, null);
          }
        } catch (Exception e) {
          // One unreadable or unparsable file is reported under its name and the remaining files
          // are still validated.
          System.out.println("== " + args[i] + ": " + e);
        }
      }
      return;
    }
    PdfExample.Pki pki = new PdfExample.Pki();
    // configure takes the parent of this folder as certificate root, so the certstore folder must
    // sit beside it in the same dir.
    Path trust = dir.resolve("trustanchors");
    Files.createDirectories(trust);
    Files.write(trust.resolve("ca.der"), pki.caCert.getEncoded());
    Files.createDirectories(dir.resolve("certstore"));
    Files.write(dir.resolve("certstore").resolve("ca.crl"), pki.crl().getEncoded());
    // Called only after the CA certificate and CRL are written, so both folders already hold their
    // files.
    configure(dir, trust);
    System.out.println("Files in " + dir);
    try (TimeStampServer tsa = new TimeStampServer(pki.tsaKey, pki.tsaCert, pki.caCert)) {
      CadesTParameters params = new CadesTParameters(tsa.getUrl());
      params.setDigestAlgorithm("SHA-256");
      // Besides the signature time stamp requested by the constructor, a content time stamp is
      // asked from the same local TSA.
      params.setContentTimestampProperties(tsa.getUrl(), null, null);
      byte[] cades = cades("CAdES example content".getBytes(), pki.signerKey, pki.chain, params);
      Files.write(dir.resolve("cades.p7s"), cades);
      // Only this call passes a file, and validate writes only its first (BASIC) report to it.
      validate("CAdES-T", wrap(".p7s", cades).get(0), dir.resolve("cades-report.xml").toFile(), null);
      byte[] changed = cades.clone();
      // An implicit signature carries its content, so the text is found in the encoding;
      // ISO-8859-1 maps each byte to one char, so the char index is the byte index. The +1 hits
      // the 'A', which becomes 'B', and the content no longer matches what was signed.
      changed[new String(changed, "ISO-8859-1").indexOf("CAdES example") + 1]++;
      validate("Changed CAdES-T", wrap(".p7s", changed).get(0), null, null);

      // a signer whose certificate has expired an hour on, when the archive time stamp proves the
      // signature's existence while it was valid
      PrivateKey[] key = new PrivateKey[1];
      // Valid from an hour ago (3600000 ms) to half an hour on (1800000 ms); validating at now +
      // 3600000 lies half an hour past notAfter.
      long now = System.currentTimeMillis();
      X509Certificate signer = certificate(pki, "CN=Short-lived Signer", new Date(now - 3600000L),
          new Date(now + 1800000L), key);
      CadesBESParameters bes = new CadesBESParameters();
      bes.setDigestAlgorithm("SHA-256");
      // The archive time stamp is taken now, while the certificate is still within its validity.
      byte[] cadesA = archive(cades("CAdES-A content".getBytes(), key[0], new X509Certificate[] { signer, pki.caCert },
          bes), tsa.getUrl());
      validate("CAdES-A of a signer expired at the validation time (in an hour)", wrap(".p7s", cadesA).get(0), null,
          new Date(now + 3600000L));

      // Returns the file with the DSS data and document time stamp, not the first signed
      // pades.pdf.
      Path pdf = pades(dir, pki, tsa.getUrl());
      validate("PAdES", wrap(".pdf", Files.readAllBytes(pdf)).get(0), null, null);

      byte[] xades = xades(pki.signerKey, pki.signerCert, tsa.getUrl());
      Files.write(dir.resolve("xades.xml"), xades);
      validate("XAdES-T", wrap(".xml", xades).get(0), null, null);

      System.out.println("== Signer certificate alone (X509)");
      ValidationReport report = new ValidationReport("X509 validation");
      // Validates only the certificate, with no signature around it.
      ValidationFactory.getValidation(Validation.X509).validate(new ValidationData(pki.signerCert), report);
      System.out.print(report);
    }
  }

  /**
   * Sets the library configuration: trust anchors (also for time stamps), the certificate root
   * (the folder holding the trust-anchor folder: its subfolder certstore holds further certificates
   * and CRLs), base path dir and the XAdES schema, copied from the class path into dir.
   */
  public static void configure(Path dir, Path trustAnchors) throws Exception {
    // Both schemas land side by side in dir; only the path of XAdES.xsd is handed to the
    // configuration. A missing class-path resource gives null here and the copy throws.
    // REPLACE_EXISTING lets configure run twice on the same dir.
    for (String xsd : new String[] { "XAdES.xsd", "xmldsig-core-schema.xsd" }) {
      try (InputStream in = SvaExample.class.getResourceAsStream("/iaik/xsd/" + xsd)) {
        Files.copy(in, dir.resolve(xsd), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // The trust-anchor folder is given twice: for signatures and for time-stamp authorities. The
    // certificate root is the parent of its absolute path.
    ValidationFactory.setLibraryConfiguration(new LibraryConfiguration(dir.resolve("XAdES.xsd").toString(),
        trustAnchors.toAbsolutePath().getParent().toString(), trustAnchors.toString(), trustAnchors.toString(), null,
        null, dir.toString()));
    // the PKI is set up once per process; set it up anew for this certificate root
    X509Utils.configurePkiFactory("SvaExample");
  }

  /**
   * Validates the signature at BASIC and LONG_TERM, prints both reports (and the failing trace)
   * and writes the first one as XML if a file is given.
   * @param at the validation time, null for now
   * @return the LONG_TERM report
   */
  public static ValidationReport validate(String name, AdESSignature signature, File xml, Date at) throws Exception {
    ValidationReport report = null;
    // BASIC runs first, then LONG_TERM; the report left after the loop, and so returned, is the
    // LONG_TERM one.
    for (Validation validation : new Validation[] { Validation.BASIC, Validation.LONG_TERM }) {
      report = validate(signature, validation, at);
      System.out.println("== " + name + " at " + validation + ": " + report.getStatus() + "/" + report.getSubStatus());
      System.out.print(report);
      // The failing trace is printed for every status other than TOTAL_PASSED.
      if (report.getStatus() != Status.TOTAL_PASSED) {
        System.out.print("-- failing trace:\n" + report.getFailingTrace());
      }
      if (xml != null) {
        report.toXMLFile(xml);
        System.out.println("-- written as XML to " + xml);
        // Cleared so the LONG_TERM report does not overwrite the BASIC one already written.
        xml = null;
      }
    }
    return report;
  }

  /**
   * @param at the validation time, null for now
   * @return the report of the validation of the signature
   */
  public static ValidationReport validate(AdESSignature signature, Validation validation, Date at) throws Exception {
    ValidationReport report = new ValidationReport(validation + " validation");
    ValidationObject validationObject = ValidationFactory.getValidation(validation);
    // Without a time strategy the validation runs at the current time.
    if (at != null) {
      validationObject.setTimeStrategy(new SpecificTimeStrategy(at));
    }
    validationObject.validate(new ValidationData(signature), report);
    return report;
  }

  /**
   * Wraps the signatures of a file: a PDF's approval signatures (with the DSS and the document
   * time stamps), a XML signature, else an implicit CAdES signature.
   */
  public static List<AdESSignature> wrap(String name, byte[] file) throws Exception {
    List<AdESSignature> signatures = new ArrayList<AdESSignature>();
    // The type is chosen by the name's suffix alone, case-sensitively. Any name that is neither
    // .xml nor .pdf, .p7s included, is parsed as CAdES.
    if (name.endsWith(".xml")) {
      signatures.add(new XAdESSignatureWrapper(new ByteArrayInputStream(file), null));
    } else if (name.endsWith(".pdf")) {
      PdfSignatureInstance pdf = PdfSignatureEngine.getInstance();
      pdf.initVerify(new ByteArrayInputStream(file), null);
      // Document time stamps are gathered in a pass of their own, so every approval signature is
      // handed all of them, including those listed after it.
      List<DocumentTimestamp> timestamps = new ArrayList<DocumentTimestamp>();
      for (PdfSignatureDetails details : pdf.getSignatures()) {
        if (details instanceof DocumentTimestamp) {
          timestamps.add((DocumentTimestamp) details);
        }
      }
      for (PdfSignatureDetails details : pdf.getSignatures()) {
        if (details instanceof ApprovalSignature) {
          ApprovalSignature signature = (ApprovalSignature) details;
          CadesSignature cms = signature.getCMSSignature();
          // Only the first SignerInfo of each CMS signature is wrapped.
          signatures.add(new PAdESSignatureWrapper(signature, cms.getSignedDataObject(), cms.getSignerInfos()[0],
              signature.getSignerCertificate(), pdf.getDocumentSecurityStore(), timestamps));
        }
      }
    } else {
      // No detached content is given, so the signature must carry its content; only the first
      // signer is wrapped, with its certificate looked up in the SignedData.
      SignedDataStream signedData = new CadesSignature(file, (byte[]) null).getSignedDataObject();
      SignerInfo signerInfo = signedData.getSignerInfos()[0];
      signatures.add(new CAdESSignatureWrapper(signedData, signerInfo,
          signedData.getCertificate(signerInfo.getSignerIdentifier())));
    }
    return signatures;
  }

  /** @return an implicit CAdES signature of the data */
  public static byte[] cades(byte[] data, PrivateKey key, X509Certificate[] chain, CadesBESParameters params)
      throws Exception {
    // IMPLICIT embeds the data in the SignedData, so validation needs no separate content.
    CadesSignatureStream stream = new CadesSignatureStream(new ByteArrayInputStream(data), SignedData.IMPLICIT);
    stream.addSignerInfo(key, chain, params);
    return stream.getEncodedSignedDataStream().toByteArray();
  }

  /** @return the CAdES signature with an archive time stamp (ats-hash-index-v3) added */
  public static byte[] archive(byte[] cades, String tsaUrl) throws Exception {
    ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
    // The upgraded encoding reaches this stream only when encodeUpgradedSignature runs; index 0
    // below is the first signer.
    CadesSignature signature = new CadesSignature(cades, (byte[]) null, upgraded);
    signature.addArchiveTimeStamp(0, new CadesLTAParameters(tsaUrl, null, null));
    signature.encodeUpgradedSignature();
    return upgraded.toByteArray();
  }

  /**
   * Signs a one-page PDF with a signature time stamp, adds DSS data (chain and CRL) and a document
   * time stamp.
   * @return the signed PDF
   */
  public static Path pades(Path dir, PdfExample.Pki pki, String tsaUrl) throws Exception {
    PdfSignatureInstance pdf = PdfSignatureEngine.getInstance();
    PadesBESParameters params = new PadesBESParameters();
    params.setDigestAlgorithm("SHA-256");
    params.setSignatureTimestampProperties(tsaUrl, null, null);
    Path signed = dir.resolve("pades.pdf");
    pdf.initSign(PdfExample.makePdf(dir.resolve("in.pdf")).toString(), null, signed.toString(), pki.signerKey,
        pki.chain, params);
    pdf.sign();
    // The signed file is reopened to read its approval signature, whose CMS encoding keys the DSS
    // entry.
    pdf.initVerify(signed.toString(), null);
    ApprovalSignature signature = (ApprovalSignature) pdf.getSignatures()[0];
    PadesLTVParameters ltv = new PadesLTVParameters();
    ltv.addValidationData(signature.getEncodedCmsSignature(), pki.chain, new X509CRL[] { pki.crl() }, null);
    // The TSA certificate goes in as document-wide data, so the DSS also holds the certificate of
    // the time stamps.
    ltv.addGlobalValidationData(new X509Certificate[] { pki.tsaCert }, null, null);
    Path lta = dir.resolve("pades-lta.pdf");
    // The document time stamp goes into a new file; pades.pdf stays as first signed.
    pdf.addArchivalTimestamp(tsaUrl, null, null, ltv, lta.toString());
    pdf.closeDocument();
    return lta;
  }

  /**
   * Makes an enveloping XAdES signature (SignedProperties with signing time and signing
   * certificate) with the JDK's XML-DSig API; with a time-stamp authority a signature time stamp
   * over the canonical ds:SignatureValue is added (XAdES-T).
   * @return the signature document
   */
  public static byte[] xades(PrivateKey key, X509Certificate cert, String tsaUrl) throws Exception {
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Needed because elements are made with createElementNS and SignatureValue is found by
    // getElementsByTagNameNS.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().newDocument();
    Element qp = qualifyingProperties(doc, "Signature", cert);
    // SignedProperties is the first child, as qualifyingProperties appends it first.
    Element sp = (Element) qp.getFirstChild();

    DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
    List<Reference> references = new ArrayList<Reference>();
    references.add(fac.newReference("#Data", sha256));
    // The fragment must equal the Id set on SignedProperties, and the Type marks the reference as
    // pointing at XAdES signed properties.
    references.add(fac.newReference("#SignedProperties", sha256, null, "http://uri.etsi.org/01903#SignedProperties",
        null));
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    XMLSignature signature = fac.newXMLSignature(
        fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references),
        kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))),
        List.of(fac.newXMLObject(List.of(new DOMStructure(doc.createTextNode("XAdES example content"))), "Data",
            null, null), fac.newXMLObject(List.of(new DOMStructure(qp)), null, null, null)),
        "Signature", null);
    // With the empty document as parent, the ds:Signature becomes its root element.
    DOMSignContext context = new DOMSignContext(key, doc);
    context.setDefaultNamespacePrefix("ds");
    // Registers Id as an ID attribute so "#SignedProperties" can be dereferenced inside the
    // enveloped XMLObject; without it that reference cannot be resolved.
    context.setIdAttributeNS(sp, null, "Id");
    signature.sign(context);

    if (tsaUrl != null) {
      // Only present after sign(); the document holds a single signature, so item(0) is it.
      Element signatureValue = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
      List<Node> nodes = new ArrayList<Node>();
      collect(signatureValue, nodes);
      // Inclusive canonicalization over the node set of the SignatureValue subtree; the time stamp
      // is taken over the hash of these bytes.
      byte[] c14n = ((OctetStreamData) fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
          (C14NMethodParameterSpec) null).transform((NodeSetData<Node>) nodes::iterator, context))
          .getOctetStream().readAllBytes();
      // Unsigned properties are added after signing; they lie outside SignedProperties, so the
      // digest already signed is unchanged.
      Element usp = element(doc, "UnsignedSignatureProperties", element(doc, "UnsignedProperties", qp));
      element(doc, "EncapsulatedTimeStamp", element(doc, "SignatureTimeStamp", usp)).setTextContent(
          Base64.getEncoder().encodeToString(TimeStampTokenUtil.getTimeStampTokenWithHashing(c14n, tsaUrl).getEncoded()));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An identity transform that serializes the DOM into the byte array.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  /**
   * @return xades:QualifyingProperties for the signature of the given Id: SignedProperties (Id
   *         "SignedProperties") with the signing time and the signing certificate
   */
  public static Element qualifyingProperties(Document doc, String signatureId, X509Certificate cert)
      throws Exception {
    Element qp = element(doc, "QualifyingProperties", null);
    // Must name the ds:Signature Id given to newXMLSignature.
    qp.setAttribute("Target", "#" + signatureId);
    Element sp = element(doc, "SignedProperties", qp);
    sp.setAttribute("Id", "SignedProperties");
    Element ssp = element(doc, "SignedSignatureProperties", sp);
    // ISO-8601 in UTC with a trailing Z and no fraction of a second.
    element(doc, "SigningTime", ssp).setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    Element certId = element(doc, "Cert", element(doc, "SigningCertificate", ssp));
    Element digest = element(doc, "CertDigest", certId);
    ((Element) digest.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:DigestMethod"))).setAttribute(
        "Algorithm", DigestMethod.SHA256);
    digest.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:DigestValue")).setTextContent(
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
    Element issuerSerial = element(doc, "IssuerSerial", certId);
    issuerSerial.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:X509IssuerName")).setTextContent(
        cert.getIssuerDN().toString());
    issuerSerial.appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:X509SerialNumber")).setTextContent(
        cert.getSerialNumber().toString());
    return qp;
  }

  private static Element element(Document doc, String name, Element parent) {
    Element e = doc.createElementNS(XADES, "xades:" + name);
    if (parent != null) {
      parent.appendChild(e);
    } else {
      // Only the parentless element, the QualifyingProperties root, declares the prefix; its
      // descendants are in its scope.
      e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
    }
    return e;
  }

  // the element's subtree (nodes and attributes), as the signature time stamp covers it
  private static void collect(Node n, List<Node> nodes) {
    // Pre-order: the node, then its attributes, then its children; a non-element has no attribute
    // map and the attribute loop is skipped.
    nodes.add(n);
    NamedNodeMap a = n.getAttributes();
    for (int i = 0; a != null && i < a.getLength(); i++) {
      nodes.add(a.item(i));
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      collect(c, nodes);
    }
  }

  /**
   * @return a certificate of the CA for a new RSA key, valid in the given period; its private key
   *         is given back in key[0]
   */
  public static X509Certificate certificate(PdfExample.Pki pki, String subject, Date notBefore, Date notAfter,
      PrivateKey[] key) throws Exception {
    // A new 2048-bit RSA key per call; key must have at least one slot.
    KeyPair pair = CmsExample.keyPair("RSA", 2048);
    key[0] = pair.getPrivate();
    return ServerModulesExample.cert(subject, pair.getPublic(), "CN=Example CA", pki.caKey, false, notBefore, notAfter);
  }
}
