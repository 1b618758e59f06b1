/*
 * Builds S/MIME mails of many kinds, writes each to a .eml file in a folder and parses it back
 * before checking it. The reader therefore sees only what survived the round trip through MIME
 * text. setup fills shared static keys and certificates once (a CA plus Alice, Bob and a mail list
 * agent), and every job depends on it having run. Each job returns a one-line result string or
 * throws when an expected refusal does not happen; main hands the jobs to run from CmsExample. The
 * mail list jobs chain helpers: toList builds Alice's triple-wrapped mail, expand has the MLA
 * resolve and re-sign it, and the caller unwraps it as Bob.
 */
package examples;

import static examples.CmsExample.alg;
import static examples.CmsExample.keyPair;
import static examples.CmsExample.run;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSSignatureException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.smime.AuthEncryptedContent;
import iaik.smime.CompressedContent;
import iaik.smime.CryptoContent;
import iaik.smime.EncryptedContent;
import iaik.smime.PKCS10Content;
import iaik.smime.SMimeMailer;
import iaik.smime.SMimeUtil;
import iaik.smime.SignedContent;
import iaik.smime.TrustVerifier;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ContentReference;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.smime.ess.utils.ESSLayers;
import iaik.smime.ess.utils.EncryptedKeyStoreDatabase;
import iaik.smime.ess.utils.KeyStoreDatabase;
import iaik.smime.ess.utils.MLA;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.smime.ess.utils.SenderAndReceiptContentDigest;
import iaik.smime.ess.utils.SignedReceipt;
import iaik.x509.X509Certificate;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Makes S/MIME mails (iaik.smime, iaik.smime.ess) as a mail client does, writes each to a file
 * in the given folder and reads it back as the receiving client does, printing the results:
 * signed, encrypted, compressed, signed-and-encrypted mail, a certificate request, the standard
 * and ESS signed attributes, trust of the signer, signed receipts and a mail list agent. Keys and
 * certificates are made at run time. With a second argument, signed and encrypted mails are also
 * sent with SMimeMailer to that SMTP server (localhost only). With a display (e.g. under Xvfb), the
 * mail list agent also takes its key from an EncryptedKeyStoreDatabase, which asks for the key
 * password ("password") with the PasswordDialog.
 * <p>
 * Run: {@code java examples.SMimeExample <folder> [localhost:<smtp-port>]}
 */
public class SMimeExample {

  /**
   * The CRLF line endings belong to the text that text() compares exactly, so content read back
   * must match them byte for byte.
   */
  public static final String TEXT = "Hello S/MIME!\r\nThis is the second line.\r\n";

  /** A CA, the sender Alice, the recipient Bob and a mail list agent; keys and certificates. */
  public static KeyPair caKeys, aliceKeys, bobKeys, mlaKeys;
  /**
   * Filled once by setup and shared by all jobs; they stay null until setup has run.
   */
  public static X509Certificate caCert, aliceCert, bobCert, mlaCert;
  public static Session session;
  /**
   * Folder for every written mail, set by main from the first argument.
   */
  public static File dir;

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.out.println("usage: java examples.SMimeExample <folder> [localhost:<smtp-port>]");
      return;
    }
    dir = new File(args[0]);
    dir.mkdirs();
    // Runs before any job, because every job reads the static keys and certificates.
    setup();
    run("1  signed, multipart/signed", () -> signed(false));
    run("1  signed, opaque", () -> signed(true));
    run("1  certs-only", () -> certsOnly());
    run("1  changed body", () -> changedBody());
    run("2  encrypted (AES-256-CBC)", () -> encrypted(new EncryptedContent(), AlgorithmID.aes256_CBC, 256));
    run("2  auth-encrypted (AES-128-GCM)", () -> encrypted(new AuthEncryptedContent(), AlgorithmID.aes128_GCM, 128));
    run("2  compressed (zlib)", () -> compressed());
    run("2  wrong recipient key", () -> wrongKey());
    run("3  signed and encrypted", () -> signedAndEncrypted());
    run("4  certificate request", () -> certificateRequest());
    // The SMTP jobs run only when a server is given as second argument.
    if (args.length > 1) {
      run("5  SMTP, signed", () -> smtp(args[1], SMimeMailer.SIGNED));
      run("5  SMTP, encrypted", () -> smtp(args[1], SMimeMailer.ENCRYPTED));
    }
    run("6  standard attributes", () -> standardAttributes());
    run("7  trust and e-mail", () -> trust());
    run("8  ESS attributes", () -> essAttributes());
    run("8  security label refused", () -> securityLabelRefused());
    run("9  signed receipt", () -> receipt(false));
    run("9  receipt for another message", () -> receipt(true));
    run("10 mail list agent", () -> mailList(false));
    run("10 mail list loop", () -> mailList(true));
    // Only with a display, because EncryptedKeyStoreDatabase asks for the password in a dialog.
    if (!GraphicsEnvironment.isHeadless()) {
      run("10 mail list agent, key from EncryptedKeyStoreDatabase", () -> encryptedKeyStore());
      System.exit(0); // the dialog's window thread would keep running
    }
  }

  /** Makes the keys and the certificates (CA, Alice, Bob, MLA). */
  public static synchronized void setup() throws Exception {
    // A second call returns at once. The method is synchronized, so parallel callers cannot
    // generate the keys twice.
    if (caKeys != null) {
      return;
    }
    // The CMS security provider is fetched before any key or certificate is made.
    SecurityProvider.getSecurityProvider();
    session = Session.getDefaultInstance(new Properties());
    caKeys = keyPair("RSA", 2048);
    aliceKeys = keyPair("RSA", 2048);
    bobKeys = keyPair("RSA", 2048);
    mlaKeys = keyPair("RSA", 2048);
    // The CA certificate goes through cert() like the others, so caKeys must be assigned first.
    // With subject equal to the issuer name and signed by its own key, it is self-signed.
    caCert = cert("CN=S/MIME Example CA", null, caKeys.getPublic());
    aliceCert = cert("CN=Alice", "alice@example.com", aliceKeys.getPublic());
    bobCert = cert("CN=Bob", "bob@example.com", bobKeys.getPublic());
    mlaCert = cert("CN=Mail List", "list@example.com", mlaKeys.getPublic());
  }

  static X509Certificate cert(String subject, String email, PublicKey key) throws Exception {
    // Every certificate is issued under the CA's name and signed with the CA private key.
    return CmsExample.cert(subject, email, key, "CN=S/MIME Example CA", caKeys.getPrivate());
  }

  /** A new mail from Alice to Bob. */
  public static MimeMessage message(String subject) throws Exception {
    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress("alice@example.com"));
    msg.setRecipients(MimeMessage.RecipientType.TO, "bob@example.com");
    msg.setSentDate(new Date());
    msg.setSubject(subject);
    return msg;
  }

  /** A new mail from Alice to Bob with the S/MIME content. */
  public static MimeMessage message(String subject, CryptoContent content) throws Exception {
    MimeMessage msg = message(subject);
    // The content is set first and then setHeaders adds the S/MIME headers the content asks for to
    // the message.
    msg.setContent(content, content.getContentType());
    content.setHeaders(msg);
    return msg;
  }

  /** Writes the mail to the file and parses it back from there. */
  public static MimeMessage writeAndRead(MimeMessage msg, String file) throws Exception {
    // saveChanges refreshes the MIME headers before writing, so the file carries a consistent
    // Content-Type and Message-ID.
    msg.saveChanges();
    File f = new File(dir, file);
    try (OutputStream out = new FileOutputStream(f)) {
      msg.writeTo(out);
    }
    try (InputStream in = new FileInputStream(f)) {
      // The returned message is parsed from the file, so callers see exactly the bytes a receiving
      // client would.
      return new MimeMessage(session, in);
    }
  }

  /** A SignedContent with the text, signed by Alice (certificates Alice and CA). */
  public static SignedContent signedText(boolean opaque, Attribute[] attributes) throws Exception {
    // true gives opaque application/pkcs7-mime, and false gives multipart/signed with the text
    // readable outside the signature.
    SignedContent sc = new SignedContent(opaque);
    sc.setText(TEXT);
    sc.setCertificates(new Certificate[] {aliceCert, caCert});
    // null keeps the default signer setup. Otherwise the signer uses SHA-256 with RSA and exactly
    // the given signed attributes.
    if (attributes == null) {
      sc.addSigner(aliceKeys.getPrivate(), aliceCert);
    } else {
      sc.addSigner(aliceKeys.getPrivate(), aliceCert, alg(AlgorithmID.sha256), alg(AlgorithmID.rsaEncryption), attributes);
    }
    return sc;
  }

  static String verified(SignedContent sc) throws Exception {
    // verify returns the signer certificate and throws when the signature does not match, as
    // changedBody relies on.
    X509Certificate signer = sc.verify();
    return "signature of " + signer.getSubjectDN().getName() + " verified";
  }

  static String text(Object content) throws Exception {
    // Any difference, even in line endings, throws, so a job that returns has its text back
    // unchanged.
    if (!TEXT.equals(content)) {
      throw new IllegalStateException("content differs: " + content);
    }
    return "text back";
  }

  /** Job 1: multipart/signed or opaque signed mail. */
  public static String signed(boolean opaque) throws Exception {
    SignedContent sc = signedText(opaque, null);
    String file = opaque ? "signed-opaque.eml" : "signed.eml";
    SignedContent back = (SignedContent) writeAndRead(message("signed", sc), file).getContent();
    // split(";")[0] keeps the media type and drops parameters such as protocol and boundary.
    return file + ": " + back.getContentType().split(";")[0] + ", " + verified(back) + ", " + text(back.getContent());
  }

  /** Job 1: a certs-only mail carries certificates only. */
  public static String certsOnly() throws Exception {
    // CERTS_ONLY makes a signed content with no signers, used only to carry the two certificates.
    SignedContent sc = new SignedContent(true, SignedContent.CERTS_ONLY);
    sc.setCertificates(new Certificate[] {aliceCert, caCert});
    SignedContent back = (SignedContent) writeAndRead(message("certificates", sc), "certs-only.eml").getContent();
    return "certs-only.eml: " + back.getSMimeType() + ", " + back.getCertificates().length + " certificates";
  }

  /** Job 1: a body changed on the way fails verification. */
  public static String changedBody() throws Exception {
    // Writes signed.eml first; that file is what gets changed below.
    signed(false);
    // ISO-8859-1 maps each byte to one char and back, so only the replaced words differ from the
    // file.
    String mail = new String(Files.readAllBytes(new File(dir, "signed.eml").toPath()), StandardCharsets.ISO_8859_1);
    MimeMessage changed = new MimeMessage(session, new ByteArrayInputStream(
        mail.replace("second line", "SECOND line").getBytes(StandardCharsets.ISO_8859_1)));
    try {
      verified((SignedContent) changed.getContent());
      // Reached only if verification passed; this exception is not caught here and fails the job.
      throw new IllegalStateException("changed body verified");
    } catch (CMSSignatureException ex) {
      return "refused: " + ex.getMessage();
    }
  }

  /** An EncryptedContent (or AuthEncryptedContent) of the text for Bob. */
  public static EncryptedContent encryptedText(EncryptedContent ec, AlgorithmID contentAlg, int keyLength) throws Exception {
    ec.setText(TEXT);
    ec.addRecipient(bobCert, alg(AlgorithmID.rsaEncryption));
    // The key length goes with the content algorithm: 256 with AES-256, 128 with AES-128.
    ec.setEncryptionAlgorithm(alg(contentAlg), keyLength);
    return ec;
  }

  /** Job 2: encrypted or authenticated-encrypted mail, decrypted by Bob. */
  public static String encrypted(EncryptedContent ec, AlgorithmID contentAlg, int keyLength) throws Exception {
    encryptedText(ec, contentAlg, keyLength);
    // The class of the content object picks the file name, auth-encrypted.eml or encrypted.eml.
    String file = (ec instanceof AuthEncryptedContent ? "auth-" : "") + "encrypted.eml";
    EncryptedContent back = (EncryptedContent) writeAndRead(message("encrypted", ec), file).getContent();
    // The symmetric key must be recovered with Bob's key before getContent can return the
    // plaintext.
    back.decryptSymmetricKey(bobKeys.getPrivate(), bobCert);
    return file + ": " + back.getClass().getSimpleName() + " decrypted, " + text(back.getContent());
  }

  /** Job 2: compressed mail. */
  public static String compressed() throws Exception {
    CompressedContent cc = new CompressedContent();
    cc.setText(TEXT);
    cc.setCompressionAlgorithm(alg(CMSAlgorithmID.zlib_compress));
    CompressedContent back = (CompressedContent) writeAndRead(message("compressed", cc), "compressed.eml").getContent();
    return "compressed.eml: decompressed, " + text(back.getContent());
  }

  /** Job 2: Alice's key does not decrypt the mail to Bob. */
  public static String wrongKey() throws Exception {
    EncryptedContent ec = encryptedText(new EncryptedContent(), AlgorithmID.aes128_CBC, 128);
    EncryptedContent back =
        (EncryptedContent) writeAndRead(message("encrypted", ec), "encrypted-wrong-key.eml").getContent();
    try {
      // Alice's private key is tried on recipient entry 0, which holds the key wrapped for Bob.
      // Any exception from this call or from getContent counts as the refusal.
      back.decryptSymmetricKey(aliceKeys.getPrivate(), 0);
      back.getContent();
    } catch (Exception ex) {
      return "refused: " + ex;
    }
    // Reached only if Alice's key decrypted Bob's mail.
    throw new IllegalStateException("decrypted with the wrong key");
  }

  /** Job 3: signed (multipart/signed), then encrypted; Bob decrypts and verifies. */
  public static String signedAndEncrypted() throws Exception {
    SignedContent sc = signedText(false, null);
    EncryptedContent ec = new EncryptedContent();
    // The whole multipart/signed content becomes the plaintext, so the signature is only visible
    // after decryption.
    ec.setContent(sc, sc.getContentType());
    ec.addRecipient(bobCert, alg(AlgorithmID.rsaEncryption));
    // The content key is also wrapped for Alice, so the sender can read her own copy.
    ec.addRecipient(aliceCert, alg(AlgorithmID.rsaEncryption));
    ec.setEncryptionAlgorithm(alg(AlgorithmID.aes256_CBC), 256);
    EncryptedContent back =
        (EncryptedContent) writeAndRead(message("signed and encrypted", ec), "signed-encrypted.eml").getContent();
    // Bob picks his recipient entry by certificate.
    back.decryptSymmetricKey(bobKeys.getPrivate(), bobCert);
    SignedContent inner = (SignedContent) back.getContent();
    return "signed-encrypted.eml: decrypted, " + verified(inner) + ", " + text(inner.getContent());
  }

  /** Job 4: a certificate request (made with BouncyCastle) sent as application/pkcs10. */
  public static String certificateRequest() throws Exception {
    PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Alice"),
        aliceKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(aliceKeys.getPrivate()));
    MimeMessage msg = message("certificate request");
    PKCS10Content pc = new PKCS10Content();
    // The BouncyCastle request goes over as DER into the IAIK CertificateRequest carried by the
    // mail.
    pc.setCertRequest(new CertificateRequest(new ByteArrayInputStream(csr.getEncoded())));
    msg.setContent(pc, pc.getContentType());
    pc.setHeaders(msg);
    PKCS10Content back = (PKCS10Content) writeAndRead(msg, "request.eml").getContent();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    back.getCertRequest().writeTo(out);
    // The request read back is re-encoded and parsed with BouncyCastle again, so its signature is
    // checked with the public key the request carries.
    PKCS10CertificationRequest req = new PKCS10CertificationRequest(out.toByteArray());
    boolean ok = req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo()));
    return "request.eml: request of " + req.getSubject() + ", signature " + (ok ? "valid" : "INVALID");
  }

  /** Job 5: sends a signed or encrypted mail from Alice to Bob with SMimeMailer. */
  public static String smtp(String server, int mode) throws Exception {
    // server is the host:port string given as second argument to main.
    SMimeMailer mailer = new SMimeMailer(server, mode);
    if (mode == SMimeMailer.SIGNED) {
      // In signed mode Alice signs with SHA-256 and RSA and sends her certificate with the CA
      // certificate.
      mailer.setFrom("Alice", "alice@example.com", new X509Certificate[] {aliceCert, caCert}, aliceCert, null, null,
          aliceKeys.getPrivate(), alg(AlgorithmID.sha256), alg(AlgorithmID.rsaEncryption));
      mailer.addTo("Bob", "bob@example.com");
    } else {
      mailer.setFrom("Alice", "alice@example.com");
      // In encrypted mode Bob's certificate supplies the key the content key is wrapped for, and
      // the content is AES-128-CBC.
      mailer.addTo("Bob", "bob@example.com", bobCert, alg(AlgorithmID.rsaEncryption));
      mailer.setEncryption(alg(AlgorithmID.aes128_CBC), 128);
    }
    mailer.setText(TEXT);
    return "sent to " + server + ": " + mailer.sendMail();
  }

  /** Job 6: content type, signing time, S/MIME capabilities and encryption key preferences. */
  public static String standardAttributes() throws Exception {
    // The attributes are created for Alice's certificate and SHA-256, with
    // IssuerAndSerialNumber(aliceCert) as the encryption key preference and cms_data as the
    // content type.
    Attribute[] attrs = SMimeUtil.createStandardAttributes(new X509Certificate[] {aliceCert}, alg(AlgorithmID.sha256),
        new IssuerAndSerialNumber(aliceCert), true, ObjectID.cms_data);
    SignedContent sc = signedText(false, attrs);
    SignedContent back = (SignedContent) writeAndRead(message("standard attributes", sc), "attributes.eml").getContent();
    String v = verified(back);
    // Index 0 is Alice, the only signer.
    SignerInfo si = back.getSignerInfos()[0];
    SMIMECapabilities caps = (SMIMECapabilities) si.getSignedAttributeValue(SMIMECapabilities.oid);
    SMIMEEncryptionKeyPreference pref = (SMIMEEncryptionKeyPreference) si.getSignedAttributeValue(SMIMEEncryptionKeyPreference.oid);
    // The preference counts as Alice's only if its key identifier names her certificate's issuer
    // and serial.
    boolean alice = ((IssuerAndSerialNumber) pref.getKeyIdentifier()).identifiesCert(aliceCert);
    return v + "; " + si.getSignedAttributes().length + " signed attributes; capabilities: " + caps
        + "; encryption key preference: " + (alice ? "Alice's certificate" : "OTHER");
  }

  /** Job 7: the chain Alice-CA is trusted with the CA as trust anchor; the e-mail address matches. */
  public static String trust() throws Exception {
    TrustVerifier tv = new TrustVerifier();
    tv.addTrustedCertificate(caCert);
    // The chain is checked up to the CA added as trust anchor just before.
    boolean chain = tv.verifyChain(new X509Certificate[] {aliceCert, caCert});
    // Mallory's certificate uses Alice's key but names itself as issuer and is signed by that key,
    // so it does not chain to the trusted CA.
    X509Certificate mallory = CmsExample.cert("CN=Mallory", "mallory@example.com", aliceKeys.getPublic(), "CN=Mallory",
        aliceKeys.getPrivate());
    boolean self = tv.verifyChain(new X509Certificate[] {mallory});
    // The second call checks Bob's address against Alice's certificate; both results are printed,
    // not asserted.
    boolean email = tv.checkEMail("alice@example.com", aliceCert);
    boolean other = tv.checkEMail("bob@example.com", aliceCert);
    return "chain Alice-CA trusted: " + chain + "; self-signed Mallory trusted: " + self
        + "; alice@example.com in Alice's certificate: " + email + "; bob@example.com: " + other;
  }

  /** The ESS attributes of job 8, with a receipt request for the sender. */
  static Attribute[] essAttributes(ContentIdentifier id) throws Exception {
    ReceiptRequest rr = new ReceiptRequest(id, new ReceiptsFrom(ReceiptsFrom.ALL_RECIPIENTS),
        new String[] {"alice@example.com"});
    ContentHints hints = new ContentHints(ObjectID.cms_data);
    hints.setContentDescription("greeting");
    // Two private-arc policy identifiers: the label is CONFIDENTIAL with a privacy mark, and the
    // equivalent label is RESTRICTED.
    ESSSecurityLabel label = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.99999.1"));
    label.setSecurityClassification(ESSSecurityLabel.CONFIDENTIAL);
    label.setPrivacyMarkString("example only");
    ESSSecurityLabel equivalent = new ESSSecurityLabel(new ObjectID("1.3.6.1.4.1.99999.2"));
    equivalent.setSecurityClassification(ESSSecurityLabel.RESTRICTED);
    Certificate[] chain = {aliceCert, caCert};
    // The same identifier also appears in the content reference. The expansion history names the
    // MLA certificate and the current time, and both signing certificate attributes cover Alice
    // and the CA.
    return new Attribute[] {
      new Attribute(new iaik.cms.attributes.CMSContentType(ObjectID.cms_data)),
      new Attribute(new iaik.cms.attributes.SigningTime()),
      new Attribute(rr), new Attribute(id), new Attribute(hints),
      new Attribute(new ContentReference(ObjectID.cms_data, id, new byte[] {1, 2, 3})),
      new Attribute(label), new Attribute(new EquivalentLabels(new ESSSecurityLabel[] {equivalent})),
      new Attribute(new MLExpansionHistory(new MLData(new EntityIdentifier(new IssuerAndSerialNumber(mlaCert)), new Date()))),
      new Attribute(new SigningCertificate(chain)), new Attribute(new SigningCertificateV2(chain))};
  }

  /** Accepts security labels up to a classification. */
  public static class LabelHandler implements SecurityLabelHandler {
    /**
     * Highest classification let through; set once at construction.
     */
    final int maxClassification;

    public LabelHandler(int maxClassification) {
      this.maxClassification = maxClassification;
    }

    public void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos) throws SecurityLabelException {
      // A missing label passes. Otherwise the classifications compare numerically, so with
      // UNCLASSIFIED as the limit a CONFIDENTIAL label throws, and with CONFIDENTIAL it passes.
      if (label != null && label.getSecurityClassification() > maxClassification) {
        throw new SecurityLabelException("classification " + label.getSecurityClassificationName() + " not allowed");
      }
    }
  }

  static SignedContent essMail(String file) throws Exception {
    // Opaque signing, with a content identifier derived from Alice's public key.
    SignedContent sc = signedText(true, essAttributes(new ContentIdentifier(aliceKeys.getPublic())));
    return (SignedContent) writeAndRead(message("ESS attributes", sc), file).getContent();
  }

  /** Job 8: every ESS attribute read back from the signed mail; the label passes the handler. */
  public static String essAttributes() throws Exception {
    SignedContent back = essMail("ess.eml");
    // The handler is set before getContent, because the label check runs when the content is
    // taken, as securityLabelRefused shows.
    back.setSecurityLabelHandler(new LabelHandler(ESSSecurityLabel.CONFIDENTIAL));
    String t = text(back.getContent());
    SignerInfo si = back.getSignerInfos()[0];
    StringBuilder sb = new StringBuilder(verified(back)).append(", ").append(t).append("; attributes:");
    // Lists the name of every signed attribute the mail read back carries.
    for (Attribute a : si.getSignedAttributes()) {
      sb.append(' ').append(a.getType().getName());
    }
    ESSSecurityLabel label = (ESSSecurityLabel) si.getSignedAttributeValue(ESSSecurityLabel.oid);
    ReceiptRequest rr = (ReceiptRequest) si.getSignedAttributeValue(ReceiptRequest.oid);
    return sb.append("; label ").append(label.getSecurityClassificationName()).append(" \"")
        .append(label.getPrivacyMarkString()).append("\"; receipts to ").append(rr.getReceiptsTo()[0]).toString();
  }

  /** Job 8: a handler that allows less refuses the content. */
  public static String securityLabelRefused() throws Exception {
    SignedContent back = essMail("ess-refused.eml");
    back.setSecurityLabelHandler(new LabelHandler(ESSSecurityLabel.UNCLASSIFIED));
    try {
      // The handler throws here, so no content is handed out.
      back.getContent();
      throw new IllegalStateException("content handed out");
    } catch (SecurityLabelException ex) {
      return "refused: " + ex.getMessage();
    }
  }

  /** Alice's signed mail asking for a receipt, and the digests she keeps of it for the receipt. */
  static MimeMessage receiptRequestMail(String file, SenderAndReceiptContentDigest[] kept) throws Exception {
    ContentIdentifier id = new ContentIdentifier(aliceKeys.getPublic());
    Attribute[] attrs = {new Attribute(new iaik.cms.attributes.CMSContentType(ObjectID.cms_data)),
      new Attribute(new iaik.cms.attributes.SigningTime()), new Attribute(id),
      new Attribute(new ReceiptRequest(id, new ReceiptsFrom(ReceiptsFrom.ALL_RECIPIENTS), new String[] {"alice@example.com"}))};
    SignedContent sc = signedText(false, attrs);
    MimeMessage sent = writeAndRead(message("please confirm", sc), file);
    // The digests come from the signer info of the mail as read back, which is what Bob will
    // receipt. They go to the caller through kept[0].
    kept[0] = new SenderAndReceiptContentDigest(((SignedContent) sent.getContent()).getSignerInfos()[0]);
    // Each stored entry is what validateReceiptContent checks a receipt against later.
    SenderAndReceiptContentDigest.storeEntry(kept[0]);
    return sent;
  }

  /**
   * Job 9: Bob returns a signed receipt for Alice's mail; Alice validates it against the digests she
   * kept (all kept, or only those of another mail she sent).
   */
  public static String receipt(boolean otherMessage) throws Exception {
    // Two separate one-slot arrays; cloning the empty array gives keptOther its own slot.
    SenderAndReceiptContentDigest[] kept = new SenderAndReceiptContentDigest[1], keptOther = kept.clone();
    MimeMessage received = receiptRequestMail("receipt-request.eml", kept);
    // A second request mail, so keptOther holds digests that do not belong to the mail Bob
    // answers.
    receiptRequestMail("receipt-request-2.eml", keptOther);
    SignedReceipt sr = new SignedReceipt(received, "bob@example.com");
    // Bob signs the receipt with SHA-256 and RSA and includes his certificate and the CA's.
    MimeMessage receiptMsg = sr.createReceiptMessage(bobKeys.getPrivate(), new X509Certificate[] {bobCert, caCert},
        bobCert, alg(AlgorithmID.sha256), alg(AlgorithmID.rsaEncryption), null, false, session, "Receipt");
    ReceiptContent rc = (ReceiptContent) writeAndRead(receiptMsg, "receipt.eml").getContent();
    String v = "receipt.eml: receipt signed by " + rc.verify().getSubjectDN().getName();
    if (otherMessage) {
      try {
        // Validating against the other mail's digests must throw an ESSException; returning
        // normally fails the job.
        keptOther[0].validate(rc);
        throw new IllegalStateException("receipt validated");
      } catch (iaik.smime.ess.ESSException ex) {
        return v + "; against the other mail's digests refused: " + ex.getMessage();
      }
    }
    // Checks the receipt against the stored entries, where storeEntry put both request mails.
    SenderAndReceiptContentDigest.validateReceiptContent(rc);
    return v + "; validated against the kept digests";
  }

  /** The mail list agent: its key in a KeyStoreDatabase; it re-encrypts for Bob. */
  static MLA mla() throws Exception {
    KeyStoreDatabase keys = new KeyStoreDatabase();
    // The MLA's key and chain are stored under the alias "mla"; the same database also serves as
    // certificate database below.
    keys.addKey(mlaKeys.getPrivate(), new Certificate[] {mlaCert, caCert}, "mla");
    MLA mla = new MLA(new EntityIdentifier(new IssuerAndSerialNumber(mlaCert)));
    mla.setKeyDatabase(keys);
    mla.setCertificateDatabase(keys);
    // Expanded mails are re-encrypted for Bob only, with AES-256-CBC and RSA key transport.
    mla.setEncryptionInfo(null, new RecipientInfo[] {new KeyTransRecipientInfo(bobCert, alg(AlgorithmID.rsaEncryption))},
        alg(AlgorithmID.aes256_CBC), 256);
    return mla;
  }

  /** Alice's triple-wrapped mail to the list: signed, encrypted for the list, signed. */
  static MimeMessage toList(String file) throws Exception {
    SignedContent inner = signedText(false, null);
    EncryptedContent ec = new EncryptedContent();
    ec.setContent(inner, inner.getContentType());
    // The middle layer is encrypted for the MLA alone, so Bob cannot open this mail before it is
    // expanded.
    ec.addRecipient(mlaCert, alg(AlgorithmID.rsaEncryption));
    ec.setEncryptionAlgorithm(alg(AlgorithmID.aes256_CBC), 256);
    SignedContent outer = new SignedContent(false);
    outer.setContent(ec, ec.getContentType());
    outer.setCertificates(new Certificate[] {aliceCert, caCert});
    // The outer signature covers the encrypted content, so the MLA can check the sender before
    // decrypting.
    outer.addSigner(aliceKeys.getPrivate(), aliceCert);
    MimeMessage msg = message("to the list");
    msg.setContent(outer, outer.getContentType());
    return writeAndRead(msg, file);
  }

  /**
   * Job 10: the MLA expands Alice's mail for Bob, who decrypts it and verifies both signatures; a
   * mail the MLA expanded before is refused (mail list loop).
   */
  public static String mailList(boolean loop) throws Exception {
    // A fresh MLA on each call, so nothing is left over between jobs.
    MLA mla = mla();
    MimeMessage expanded = expand(mla, toList("to-list.eml"), "from-list.eml");
    if (loop) {
      try {
        // Expanding an already expanded mail must throw ESSLayerException; returning normally
        // fails the job.
        expand(mla, expanded, "from-list-2.eml");
        throw new IllegalStateException("loop not found");
      } catch (iaik.smime.ess.utils.ESSLayerException ex) {
        // Line breaks in the message are replaced so the result stays on one line.
        return "refused: " + ex.getMessage().replace('\n', ' ');
      }
    }
    // The outer layer is now the MLA's signature, and inside it the content encrypted for Bob.
    SignedContent mlaSigned = (SignedContent) expanded.getContent();
    String v = "list signature of " + mlaSigned.verify().getSubjectDN().getName() + " verified";
    EncryptedContent forBob = (EncryptedContent) mlaSigned.getContent();
    forBob.decryptSymmetricKey(bobKeys.getPrivate(), bobCert);
    SignedContent alices = (SignedContent) forBob.getContent();
    return "from-list.eml: " + v + "; Bob decrypted, " + verified(alices) + ", " + text(alices.getContent());
  }

  /** The MLA resolves the received mail and signs the expanded one. */
  static MimeMessage expand(MLA mla, MimeMessage received, String file) throws Exception {
    // resolve works through the layers of the received mail with the MLA's key and certificate
    // databases.
    ESSLayers layers = mla.resolve(received);
    // The MLA signs the resolved layers with SHA-256 and RSA and its own chain, and the result
    // becomes the new outer signed content.
    SignedContent sc = mla.createSignedContent(mlaKeys.getPrivate(), new Date(), mlaCert,
        new X509Certificate[] {mlaCert, caCert}, alg(AlgorithmID.sha256), alg(AlgorithmID.rsaEncryption), null,
        false, false, layers);
    MimeMessage msg = new MimeMessage(session);
    // The expanded mail goes from the list address to Bob.
    msg.setFrom(new InternetAddress("list@example.com"));
    msg.setRecipients(MimeMessage.RecipientType.TO, "bob@example.com");
    msg.setSubject("to the list");
    msg.setContent(sc, sc.getContentType());
    return writeAndRead(msg, file);
  }

  /** Job 10: the MLA's key in a PKCS#12 key store, unlocked with the password typed in the dialog. */
  public static String encryptedKeyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // load(null, null) makes an empty PKCS#12 key store in memory.
    ks.load(null, null);
    ks.setKeyEntry("mla", mlaKeys.getPrivate(), "password".toCharArray(), new Certificate[] {mlaCert, caCert});
    EncryptedKeyStoreDatabase db = new EncryptedKeyStoreDatabase();
    // The key password is also the database password here.
    db.init(ks, "password".toCharArray());
    MLA mla = mla();
    // Only the key database is replaced; the certificate database stays the plain KeyStoreDatabase
    // set in mla().
    mla.setKeyDatabase(db);
    System.out.println("   (type the key password \"password\" into the dialog)");
    // The dialog shows up during this expand, when the MLA reaches for its key.
    SignedContent sc = (SignedContent) expand(mla, toList("to-list-3.eml"), "from-list-3.eml").getContent();
    return "from-list-3.eml: list signature of " + sc.verify().getSubjectDN().getName() + " verified";
  }
}
