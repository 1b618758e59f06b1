package examples;

import static examples.CmsExample.run;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIProfile;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.server.cmspdfverify.CMSVerifyUtils;
import iaik.server.cmspdfverify.CertificateValidationResult;
import iaik.server.modules.cmssign.CMSSignatureCreationProfile;
import iaik.server.modules.cmssign.MimeType;
import iaik.server.modules.cmssign.SecurityLayerCreationModule;
import iaik.server.modules.cmsverify.CMSSecurityProvider;
import iaik.server.modules.cmsverify.SigningTime;
import iaik.server.modules.crypto.AlgorithmUnavailableException;
import iaik.server.modules.crypto.CryptoModule;
import iaik.server.modules.crypto.CryptoModuleFactory;
import iaik.server.modules.crypto.InputStreamHashEngine;
import iaik.server.modules.keys.CertificateFilter;
import iaik.server.modules.keys.DefaultCompositeKeyModuleConfiguration;
import iaik.server.modules.keys.KeyEntryID;
import iaik.server.modules.keys.KeyModule;
import iaik.server.modules.keys.KeyModuleFactory;
import iaik.server.modules.keys.UnknownKeyException;
import iaik.server.modules.xmlverify.ExtendedXMLSignatureVerificationResult;
import iaik.server.modules.xmlverify.ExtendedXMLSignatureVerificationResultImplementation;
import iaik.server.modules.xmlverify.XMLSignatureVerificationResult;
import iaik.smime.ess.SigningCertificateV2;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Does the signature server's part for the server modules (iaik.server): configures the key
 * module with a PKCS#12 key store made at run time (the crypto module installs the providers of
 * DefaultSoftwareCryptoModuleConfiguration.properties), then, for the text given on the command
 * line, hashes and verifies through the crypto module, signs through the key module, creates a
 * CMS signature, verifies it with CMSSecurityProvider as the iaik.cms security provider,
 * validates the signer certificate and validates an XML signature (XAdES and plain) with the
 * extended XML validation, printing each result.
 * <p>
 * Run: {@code java examples.ServerModulesExample <text>}
 */
public class ServerModulesExample {

  /** The password of the PKCS#12 key store. */
  public static final String PASSWORD = "secret";

  public static final Log LOG = LogFactory.getLog("ServerModulesExample");

  /** The signer's key and certificate, for the XML signatures the example makes itself. */
  public static PrivateKey signerKey;
  public static X509Certificate signerCert;

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.out.println("usage: java examples.ServerModulesExample <text>");
      return;
    }
    String text = String.join(" ", args);
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    Path dir = Files.createTempDirectory("server-modules");
    X509Certificate[] chain = setUp(dir);
    TransactionId tid = new TransactionIdImpl("example");
    CryptoModule crypto = CryptoModuleFactory.getInstance(tid);
    KeyModule keys = KeyModuleFactory.getInstance(tid);
    PublicKey publicKey = chain[0].getPublicKey();

    run("1 crypto module", () -> {
      byte[] hash = crypto.hash(data, "SHA-256");
      InputStreamHashEngine engine = crypto.getInputStreamHashEngine(new ByteArrayInputStream(data), "SHA-256");
      // The engine hashes what is read through its stream, so the stream is read to the end before
      // getHash; the comparison with the one-shot hash depends on it.
      engine.getInputStream().readAllBytes();
      String r = "SHA-256 " + HexFormat.of().formatHex(hash, 0, 8) + "..., stream hash equal: "
          + Arrays.equals(hash, engine.getHash());
      try {
        crypto.hash(data, "NO-SUCH-HASH");
      } catch (AlgorithmUnavailableException ex) {
        r += ", unknown algorithm: " + ex.getClass().getSimpleName();
      }
      return r;
    });
    run("2 key module", () -> {
      // Accepts only a collection of two certificates, which is what the "signer" entry stored by
      // setUp holds (signer and CA certificate).
      CertificateFilter filter = c -> c.size() == 2;
      KeyEntryID id = keys.selectPrivateKeyEntryID(keys.getPrivateKeyEntryIDs(), filter);
      byte[] sig = keys.createSignatureValue(data, id, "SHA256withRSA");
      // createRawSignatureValue takes the DER-encoded DigestInfo of the hash rather than the data,
      // and verifyRawSignatureValue checks against the same bytes.
      byte[] digestInfo = new DigestInfo(AlgorithmID.sha256, crypto.hash(data, "SHA-256")).toByteArray();
      byte[] raw = keys.createRawSignatureValue(digestInfo, id, "SHA-256", "RSA");
      String r = "keys " + keys.getPrivateKeyEntryIDs() + ", filter selects " + id.getKeyLabel()
          + "; crypto module verifies signature value: "
          + crypto.verifySignatureValue(data, sig, publicKey, "SHA256withRSA")
          + ", raw signature value: " + crypto.verifyRawSignatureValue(digestInfo, raw, publicKey, "RSA");
      try {
        // The module ID is reused and only the label and names are made up, so the request reaches
        // the key module and fails with UnknownKeyException.
        keys.createSignatureValue(data, new KeyEntryID(id.getModuleID(), "nobody", "CN=nobody", BigInteger.ONE), "SHA256withRSA");
      } catch (UnknownKeyException ex) {
        r += ", unknown key: " + ex.getClass().getSimpleName();
      }
      return r;
    });
    for (String algorithm : new String[] {"SHA256withRSA", "SHA256withRSAandMGF1"}) {
      // A one-element array, because the lambdas can only capture effectively final locals; step 4
      // reads what step 3 stored, and finds null if step 3 failed.
      byte[][] signature = new byte[1][];
      run("3 CMS signature " + algorithm, () -> {
        signature[0] = sign(data, algorithm, tid);
        return signature[0].length + " bytes";
      });
      run("4 CMS verification " + algorithm, () -> verify(signature[0], data, crypto));
    }
    run("5 signer certificate", () -> validationCode(CMSVerifyUtils.verifyCertificate(chain[0], chain,
        new Date(), pkiProfile(dir.resolve("trust")), LOG, tid)));
    for (boolean xades : new boolean[] {true, false}) {
      run("6 extended XML validation " + (xades ? "XAdES" : "no XAdES properties"), () -> {
        ExtendedXMLSignatureVerificationResult r = validateXML(xmlSignature(text, xades), "B-B",
            pkiProfile(dir.resolve("trust")), tid);
        AdESLevelValidationResult form = r.getAdESFormVerificationResult().getLevelValidationResult();
        return "signature valid: " + r.isSignatureValid() + ", signature validation: "
            + r.getExtendedValidationReport().getStatus() + ", form " + form.getLevelName() + " "
            + form.getResultCode();
      });
    }
  }

  /**
   * Makes a CA and a signer certificate, stores the signer's key and chain in dir/signer.p12, the
   * CA certificate in the trust store folder dir/trust, and configures the key module with the
   * key store.
   *
   * @return the signer certificate and the CA certificate.
   */
  public static X509Certificate[] setUp(Path dir) throws Exception {
    KeyPair ca = CmsExample.keyPair("RSA", 2048), signer = CmsExample.keyPair("RSA", 2048);
    long now = System.currentTimeMillis();
    // The start is set 60000 ms back, so the certificates are already valid when used at once. The
    // end is 365 * 86400000 ms = 31536000000 ms; the L suffix keeps this from overflowing int.
    Date from = new Date(now - 60000), to = new Date(now + 365 * 86400000L);
    X509Certificate caCert = cert("CN=Example CA", ca.getPublic(), "CN=Example CA", ca.getPrivate(), true, from, to);
    X509Certificate signerCert = cert("CN=Example Signer", signer.getPublic(), "CN=Example CA", ca.getPrivate(), false,
        from, to);
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // A key store must be loaded before entries can be set; null, null makes it empty.
    p12.load(null, null);
    // The chain is ordered signer first, then its issuer.
    p12.setKeyEntry("signer", signer.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {signerCert, caCert});
    try (OutputStream out = Files.newOutputStream(dir.resolve("signer.p12"))) {
      p12.store(out, PASSWORD.toCharArray());
    }
    Files.createDirectories(dir.resolve("trust"));
    Files.write(dir.resolve("trust").resolve("ca.cer"), caCert.getEncoded());
    Map<String, String> config = new HashMap<>();
    config.put(DefaultCompositeKeyModuleConfiguration.KEY_STORE, dir.resolve("signer.p12").toString());
    config.put(DefaultCompositeKeyModuleConfiguration.KEY_STORE_PASSWORD, PASSWORD);
    // Must run before KeyModuleFactory.getInstance, which main calls only after setUp.
    KeyModuleFactory.setConfiguration(new DefaultCompositeKeyModuleConfiguration(config));
    // the signature validation library (iaik.esi.sva) used by the extended XML validation
    ValidationFactory.setLibraryConfiguration(new LibraryConfiguration(null, null, dir.resolve("trust").toString(),
        null, null, null, dir.toString()));
    // xmlSignature reads these static fields, so it only works after setUp.
    signerKey = signer.getPrivate();
    ServerModulesExample.signerCert = signerCert;
    return new X509Certificate[] {signerCert, caCert};
  }

  /**
   * @return a certificate of a CA or of a signer (key usage for signing), valid from notBefore to
   *         notAfter
   */
  static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca,
      Date notBefore, Date notAfter) throws Exception {
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(System.nanoTime()), notBefore, notAfter, new X500Name(subject), key);
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
        : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    // The certificate is built with Bouncy Castle and re-parsed from its encoding into the iaik
    // X509Certificate type.
    return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded());
  }

  /** The PKI profile whose trust store is the given folder of certificates; no revocation checks. */
  public static PKIProfile pkiProfile(Path trustFolder) {
    DefaultPKIProfile profile = new DefaultPKIProfile(new DefaultTrustStoreProfile("trust", "directory",
        trustFolder.toString()));
    profile.setRevocationChecking(false);
    return profile;
  }

  /**
   * Creates a CMS signature with content, signing time, signing certificate and mime type, with
   * the keys of the key module and the given signature algorithm.
   */
  public static byte[] sign(byte[] data, String algorithm, TransactionId tid) throws Exception {
    SecurityLayerCreationModule module = new SecurityLayerCreationModule(LOG, tid);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (OutputStream content = module.createSignature(new Profile(algorithm, tid),
        Collections.singletonList(new SigningTime(new Date())), tid).getSignature(out, false)) {
      content.write(data);
    }
    // The signature in out is only complete once the content stream has been closed by the try
    // block.
    return out.toByteArray();
  }

  /** Verifies the CMS signature through the crypto module and tells its signed attributes. */
  public static String verify(byte[] signature, byte[] data, CryptoModule crypto) throws Exception {
    SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(signature), new CMSSecurityProvider(crypto));
    // The content is read to the end before verify, because the stream is what feeds the digest
    // being checked; it is also compared with the original data.
    if (!Arrays.equals(data, sd.getInputStream().readAllBytes())) {
      throw new IllegalStateException("content differs");
    }
    // Index 0 is the first signer. Profile signs with every key of the key module, and setUp
    // stores one.
    X509Certificate signer = sd.verify(0);
    SignerInfo si = sd.getSignerInfos()[0];
    StringBuilder r = new StringBuilder("signed by " + signer.getSubjectDN().getName() + " (" + si.getSignatureAlgorithm().getName() + "), attributes:");
    for (ObjectID oid : new ObjectID[] {ObjectID.contentType, ObjectID.signingTime, SigningCertificateV2.oid, MimeType.oid}) {
      // Only the names of the attributes that are present are appended.
      r.append(si.getSignedAttribute(oid) != null ? " " + oid.getName() : "");
    }
    return r.append(", mime type ").append(si.getSignedAttributeValue(MimeType.oid)).toString();
  }

  /**
   * Makes an enveloped XML signature over a document holding the text, with the signer's key;
   * with xades, a XAdES one (SigningTime and SigningCertificate signed properties).
   */
  public static Document xmlSignature(String text, boolean xades) throws Exception {
    X509Certificate cert = signerCert;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().newDocument();
    Element root = (Element) doc.appendChild(doc.createElementNS(null, "Document"));
    root.setTextContent(text);
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
    DigestMethod sha256 = f.newDigestMethod(DigestMethod.SHA256, null);
    List<Reference> refs = new ArrayList<>();
    // An empty URI references the whole document; the enveloped transform leaves the signature
    // itself out of the digest.
    refs.add(f.newReference("", sha256, List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
        null, null));
    List<XMLObject> objects = new ArrayList<>();
    Element props = null;
    if (xades) {
      Element qp = SvaExample.qualifyingProperties(doc, "sig", cert);
      // The first child of the qualifying properties is the element that the "#SignedProperties"
      // reference points to.
      props = (Element) qp.getFirstChild();
      objects.add(f.newXMLObject(List.of(new DOMStructure(qp)), null, null, null));
      refs.add(f.newReference("#SignedProperties", sha256, null, "http://uri.etsi.org/01903#SignedProperties", null));
    }
    KeyInfoFactory kif = f.getKeyInfoFactory();
    XMLSignature sig = f.newXMLSignature(f.newSignedInfo(
        f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), refs),
        kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))), objects, "sig", null);
    // Passing root as the parent appends the signature inside the signed document, which makes it
    // enveloped.
    DOMSignContext context = new DOMSignContext(signerKey, root);
    if (props != null) {
      // Id attributes of a DOM built in code are not known as IDs, so without this the
      // "#SignedProperties" reference cannot be resolved when signing.
      context.setIdAttributeNS(props, null, "Id");
    }
    sig.sign(context);
    return doc;
  }

  /**
   * The server's part of the extended XML validation: the signature read as XAdESSignature and
   * validated (core validation), then extended by the module's XMLExtendedSignatureValidator; a
   * signature without XAdES properties gets its no-AdES reports. The validator is package-private
   * (the server's XML module sits in its package), so it is reached by reflection here.
   */
  public static ExtendedXMLSignatureVerificationResult validateXML(Document doc, String level, PKIProfile profile,
      TransactionId tid) throws Exception {
    Element sigElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext context = new DOMValidateContext(new iaik.xml.crypto.utils.KeySelectorImpl(), sigElement);
    // The cast holds because the factory comes from XSecProvider.
    XAdESSignature sig = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider())
        .unmarshalXMLSignature(context);
    // Core validation runs first; its outcome is captured once and handed to the validator as an
    // XMLSignatureVerificationResult.
    boolean valid = sig.validate(context);
    XMLSignatureVerificationResult xmlResult = () -> valid;
    Class<?> validator = Class.forName("iaik.server.modules.xmlverify.XMLExtendedSignatureValidator");
    try {
      // Without qualifying properties only the no-AdES reports are made, and the extended
      // validation is not run.
      if (sig.getQualifyingProperties() == null) {
        ExtendedXMLSignatureVerificationResult result = new ExtendedXMLSignatureVerificationResultImplementation(
            xmlResult, null, null);
        method(validator, "createNoAdESReports").invoke(null, result, level);
        return result;
      }
      return (ExtendedXMLSignatureVerificationResult) method(validator, "validateSignature").invoke(null, sig,
          new Date(), level, profile, context, xmlResult, doc, tid);
    } catch (InvocationTargetException ex) {
      // Unwraps the reflective wrapper, so callers see the validator's own exception.
      throw (Exception) ex.getTargetException();
    }
  }

  static Method method(Class<?> c, String name) {
    // getMethods lists only public methods. The first method with the name is taken, and overloads
    // are not told apart.
    for (Method m : c.getMethods()) {
      if (m.getName().equals(name)) {
        // The declaring class is package-private, so its public methods cannot be invoked from
        // here without this.
        m.setAccessible(true);
        return m;
      }
    }
    throw new IllegalArgumentException(name);
  }

  /** The name of the validation code of the result, e.g. TRUSTED. */
  public static String validationCode(CertificateValidationResult result) throws Exception {
    // Looks up the public field whose value equals the result code, to print its name; f.get(null)
    // reads the fields as static.
    for (Field f : CertificateValidationResult.class.getFields()) {
      if (f.get(null).equals(result.getValidationResult())) {
        return f.getName() + ", chain of " + result.getCertificateChain().size();
      }
    }
    // If no field matches, the raw code is printed.
    return String.valueOf(result.getValidationResult());
  }

  /** A profile that signs with all keys of the key module, includes the content and its mime type. */
  public static class Profile implements CMSSignatureCreationProfile {
    private final String algorithm;
    private final Set keys;

    public Profile(String algorithm, TransactionId tid) {
      this.algorithm = algorithm;
      // The key set is fetched once, when the profile is made.
      this.keys = KeyModuleFactory.getInstance(tid).getPrivateKeyEntryIDs();
    }

    public Set getKeySet() {
      return keys;
    }

    public List getSignedProperties() {
      return null;
    }

    public String getSignatureAlgorithmName(KeyEntryID keyID) {
      return algorithm;
    }

    public boolean includeData() {
      return true;
    }

    public String getMimeType() {
      return "text/plain";
    }

    public boolean isSecurityLayerConform() {
      return true;
    }

    public boolean isPAdESConform() {
      return false;
    }
  }
}
