/*
 * Runs CMS round trips over one payload with iaik.cms. main takes a file's bytes, or else the
 * UTF-8 bytes of the joined arguments, and calls setup to make the shared static keys, self-signed
 * certificates and CRL once. It then hands each job to run. Each job builds a content type,
 * encodes it, decodes it again and checks the content or its signature, MAC or digest. Any job
 * method needs setup first because they all read the static keys. alg, check and verifyAll are
 * shared by the jobs.
 */
package examples;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.*;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.cms.ecc.ECCelerateProvider;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes and reads back each CMS content type (iaik.cms) once, in memory, streaming and
 * write-through, for the data of a file or a text given on the command line; keys and
 * certificates are made at run time.
 * <p>
 * Run: {@code java examples.CmsExample <file-or-text>}
 */
public class CmsExample {

  /** An RSA signer/recipient, an EC signer/recipient and an X9.42 DH (ESDH) recipient known by a key id. */
  public static KeyPair rsa, ec, dh;
  /**
   * Both certificates are self-signed CA certificates made by setup; they stay null until setup
   * has run.
   */
  public static X509Certificate rsaCert, ecCert;
  /**
   * Issued in the RSA signer's name and signed with its key, listing serial 99 as revoked; only
   * the in-memory SignedData job carries it.
   */
  public static X509CRL crl;

  public static void main(String[] args) throws Exception {
    // With no arguments, only the usage line is printed.
    if (args.length == 0) {
      System.out.println("usage: java examples.CmsExample <file-or-text>");
      return;
    }
    String arg = String.join(" ", args); // exec:java splits a text at its spaces
    Path p = Path.of(arg);
    // The joined text is first tried as a path; if no regular file is there, the text's own UTF-8
    // bytes become the content.
    byte[] data = Files.isRegularFile(p) ? Files.readAllBytes(p) : arg.getBytes(StandardCharsets.UTF_8);
    // Must come before every job, since each one reads the static keys and certificates.
    setup();
    System.out.println("content: " + data.length + " bytes");
    run("1+2 SignedData (RSA, RSA-PSS, ECDSA; in memory)", () -> signedData(data, false));
    run("1+2 SignedData (explicit, in memory)", () -> signedData(data, true));
    run("1+2 SignedDataStream / SignedDataOutputStream", () -> signedDataStream(data));
    run("2   changed content", () -> verifyChanged(data));
    run("3   SignedDataInOutStream + SDSEncodeListener", () -> addSigner(data));
    run("4   CounterSignature", () -> counterSign(data));
    run("5   EnvelopedData (KTRI RSA, RSA-OAEP, KARI ECDH, ESDH, KEK, PWRI)", () -> envelopedData(data));
    run("5   EnvelopedDataStream / EnvelopedDataOutputStream", () -> envelopedDataStream(data));
    // Each AEAD algorithm gets its own run, so one that fails only fails its own line.
    for (AlgorithmID alg : new AlgorithmID[] {AlgorithmID.aes128_GCM, AlgorithmID.aes128_CCM, AlgorithmID.chacha20Poly1305}) {
      run("6   AuthEnvelopedData " + alg.getName(), () -> authEnvelopedData(data, alg));
    }
    run("6   AuthEnvelopedDataStream / AuthEnvelopedDataOutputStream", () -> authEnvelopedDataStream(data));
    run("6   changed ciphertext", () -> authEnvelopedChanged(data));
    run("7   AuthenticatedData", () -> authenticatedData(data));
    run("7   AuthenticatedDataStream / AuthenticatedDataOutputStream", () -> authenticatedDataStream(data));
    run("8   EncryptedData", () -> encryptedData(data));
    run("9   DigestedData", () -> digestedData(data));
    run("10  CompressedData", () -> compressedData(data));
    run("11  ContentInfo", () -> contentInfo(data));
    run("12  SecurityProviders", () -> securityProviders(data));
  }

  /**
   * Lets a job throw checked exceptions and return a one-line summary.
   */
  interface Job {
    String call() throws Exception;
  }

  /**
   * Catches Exception, so a failing job prints FAILED and main goes on with the next one; Errors
   * are not caught.
   */
  static void run(String name, Job job) {
    try {
      System.out.println(name + ": " + job.call());
    } catch (Exception ex) {
      System.out.println(name + ": FAILED " + ex);
    }
  }

  /** Makes the keys, the self-signed certificates and a CRL. */
  public static synchronized void setup() throws Exception {
    // rsa serves as the done flag: once it is set, later calls return at once. Being synchronized,
    // two callers cannot both generate keys.
    if (rsa != null) {
      return;
    }
    SecurityProvider.getSecurityProvider();
    rsa = keyPair("RSA", 2048);
    ec = keyPair("EC", 256);
    // Asks the JCA for ESDH from the provider registered as "IAIK"; getInstance throws
    // NoSuchProviderException if that name is not registered.
    KeyPairGenerator g = KeyPairGenerator.getInstance("ESDH", "IAIK");
    g.initialize(2048);
    dh = g.generateKeyPair();
    // Subject and issuer are the same and each certificate is signed with its own private key, so
    // both are self-signed.
    rsaCert = cert("CN=RSA signer", null, rsa.getPublic(), "CN=RSA signer", rsa.getPrivate());
    ecCert = cert("CN=EC signer", null, ec.getPublic(), "CN=EC signer", ec.getPrivate());
    // Built with Bouncy Castle with thisUpdate now and one entry for serial 99 with reason code 0.
    // The signed DER is then parsed into an iaik X509CRL so that iaik.cms can carry it.
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=RSA signer"), new Date());
    b.addCRLEntry(BigInteger.valueOf(99), new Date(), 0);
    crl = new X509CRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rsa.getPrivate())).getEncoded());
  }

  /**
   * Uses whichever installed provider comes first for the algorithm.
   */
  static KeyPair keyPair(String alg, int size) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
    g.initialize(size);
    return g.generateKeyPair();
  }

  /** A certificate signed with the issuer's RSA or EC key: with the e-mail address, or else a CA's. */
  static X509Certificate cert(String subject, String email, PublicKey key, String issuer, PrivateKey issuerKey)
      throws Exception {
    long now = System.currentTimeMillis();
    // Because + binds tighter than &, the serial is (now + subject.hashCode()) & 0xffffff, which
    // lies in 0..16777215. For example, a sum of 0x123456789 gives 0x456789. Validity starts 60000
    // ms before now and ends 86400000 ms (one day) after.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(now + subject.hashCode() & 0xffffffL), new Date(now - 60000), new Date(now + 86400000L),
        new X500Name(subject), key);
    // cert always adds a subject key identifier, which signers() needs for its SubjectKeyID
    // signer.
    b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
    // Without an e-mail, the certificate gets a critical CA basic constraint and no alternative
    // name. With one, it gets an rfc822 subject alternative name and no basic constraints.
    if (email == null) {
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    } else {
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
    }
    // Only an issuer key whose algorithm is "RSA" gets SHA256withRSA; every other key, EC
    // included, gets SHA256withECDSA.
    String sigAlg = issuerKey.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
    return new X509Certificate(b.build(new JcaContentSignerBuilder(sigAlg).build(issuerKey)).getEncoded());
  }

  static AlgorithmID alg(AlgorithmID a) {
    // Returns a copy, so a caller can change its AlgorithmID (as at 859) without touching the
    // shared constant.
    return (AlgorithmID)a.clone();
  }

  static String check(byte[] expected, byte[] got) {
    // A mismatch throws, so the job ends as FAILED in run; a match returns the byte count, e.g.
    // "12 bytes back".
    if (!Arrays.equals(expected, got)) {
      throw new IllegalStateException("content differs");
    }
    return got.length + " bytes back";
  }

  /** The three signers of job 1: RSA PKCS#1 v1.5, RSA-PSS and ECDSA, each with signed attributes. */
  public static SignerInfo[] signers() throws Exception {
    // Signers 0 and 1 both sign with the RSA key, identified by issuer and serial and by subject
    // key id. Signer 2 is EC. Other jobs pick signers by index, so the order matters.
    SignerInfo[] s = {
      new SignerInfo(new IssuerAndSerialNumber(rsaCert), alg(AlgorithmID.sha256), alg(AlgorithmID.rsaEncryption), rsa.getPrivate()),
      new SignerInfo(new SubjectKeyID(rsaCert), alg(AlgorithmID.sha256), alg(AlgorithmID.rsassaPss), rsa.getPrivate()),
      new SignerInfo(new IssuerAndSerialNumber(ecCert), alg(AlgorithmID.sha256), alg(AlgorithmID.ecdsa_With_SHA256), ec.getPrivate())};
    for (SignerInfo si : s) {
      // Each signer carries a signing time, so each has signed attributes.
      si.setSignedAttributes(new Attribute[] {new Attribute(new SigningTime())});
    }
    return s;
  }

  /** Verifies every signer; returns the subjects of the signer certificates. */
  public static String verifyAll(SignedDataStream sd) throws Exception {
    StringBuilder sb = new StringBuilder();
    // verify(i) returns the signer's certificate, which it finds among the certificates carried,
    // and throws on a failed check (see 806). The in-memory jobs pass SignedData here too.
    for (int i = 0; i < sd.getSignerInfos().length; i++) {
      sb.append(i == 0 ? "" : ", ").append(sd.verify(i).getSubjectDN().getName()).append(" ok");
    }
    return sb.toString();
  }

  /** Job 1 and 2, in memory: implicit or explicit (detached) content, certificates and a CRL. */
  public static String signedData(byte[] data, boolean explicit) throws Exception {
    // EXPLICIT leaves the content out of the encoding, so the reader must supply it.
    SignedData sd = new SignedData(data, explicit ? SignedData.EXPLICIT : SignedData.IMPLICIT);
    sd.setCertificates(new Certificate[] {rsaCert, ecCert});
    sd.setCRLs(new X509CRL[] {crl});
    for (SignerInfo si : signers()) {
      sd.addSignerInfo(si);
    }
    byte[] enc = sd.getEncoded();
    // In the explicit case, the reader is built from the content and SHA-256 before decode parses
    // the encoding, so it has both. In the implicit case, the content comes out of the encoding
    // itself.
    SignedData back = explicit ? new SignedData(data, new AlgorithmID[] {alg(AlgorithmID.sha256)}) : new SignedData(new ByteArrayInputStream(enc));
    if (explicit) {
      back.decode(new ByteArrayInputStream(enc));
    }
    // CRLs is 1 here, from the CRL set at 756.
    return verifyAll(back) + "; CRLs " + back.getCRLs().length + "; " + check(data, back.getContent());
  }

  /** Job 1 and 2, streaming and write-through: SignedDataOutputStream made, SignedDataStream read. */
  public static String signedDataStream(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SignedDataOutputStream sdos = new SignedDataOutputStream(out, SignedDataOutputStream.IMPLICIT);
    sdos.setCertificates(new Certificate[] {rsaCert, ecCert});
    for (SignerInfo si : signers()) {
      sdos.addSignerInfo(si);
    }
    // In write-through mode the content is written between setting up the signers and close, and
    // close completes the SignedData in out.
    sdos.write(data);
    sdos.close();
    SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The content stream is read to its end before verifyAll, so the whole content has passed
    // through before any signature is checked.
    String r = check(data, sds.getInputStream().readAllBytes());
    String result = "write-through: " + verifyAll(sds) + "; " + r;
    // explicit SignedDataStream, content given separately when reading
    sds = new SignedDataStream(new ByteArrayInputStream(data), SignedDataStream.EXPLICIT);
    sds.setCertificates(new Certificate[] {ecCert});
    sds.addSignerInfo(signers()[2]);
    // The content is read through once before writeTo encodes the signer. As it is EXPLICIT, the
    // content does not appear in out.
    sds.getInputStream().readAllBytes();
    out.reset();
    sds.writeTo(out, 1024);
    sds = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The detached content is handed back with setInputStream and read through before verifying.
    sds.setInputStream(new ByteArrayInputStream(data));
    sds.getInputStream().readAllBytes();
    return result + "; streaming explicit: " + verifyAll(sds);
  }

  /** Job 2: a changed content is reported. */
  public static String verifyChanged(byte[] data) throws Exception {
    SignedData sd = new SignedData(data, SignedData.EXPLICIT);
    sd.setCertificates(new Certificate[] {rsaCert});
    sd.addSignerInfo(signers()[0]);
    byte[] enc = sd.getEncoded();
    // ISO-8859-1 maps each byte to one char and back, so the original bytes are kept and one byte
    // is appended. Empty content becomes the one byte "!".
    byte[] changed = (new String(data, StandardCharsets.ISO_8859_1) + "!").getBytes(StandardCharsets.ISO_8859_1);
    SignedData back = new SignedData(changed, new AlgorithmID[] {alg(AlgorithmID.sha256)});
    back.decode(new ByteArrayInputStream(enc));
    try {
      back.verify(0);
      // This IllegalStateException is not a CMSSignatureException, so it escapes the catch and run
      // reports FAILED.
      throw new IllegalStateException("changed content verified");
    } catch (CMSSignatureException ex) {
      return "refused: " + ex.getClass().getSimpleName() + " " + ex.getMessage();
    }
  }

  /** Job 3: a received SignedData gets one more signer while it is streamed through. */
  public static String addSigner(byte[] data) throws Exception {
    SignedData sd = new SignedData(data, SignedData.IMPLICIT);
    sd.setCertificates(new Certificate[] {rsaCert});
    sd.addSignerInfo(signers()[0]);
    // Reads the encoded SignedData and writes it out again through writeTo.
    SignedDataInOutStream io = new SignedDataInOutStream(new ByteArrayInputStream(sd.getEncoded()), null,
        (AlgorithmID[])null, (SecurityProvider)null);
    // During writeTo, the listener adds the SHA-256 digest algorithm, the EC certificate and the
    // EC signer, so the output has two signers.
    DefaultSDSEncodeListener listener = new DefaultSDSEncodeListener();
    listener.setDigestAlgorithms(new AlgorithmID[] {alg(AlgorithmID.sha256)});
    listener.setCertificates(new Certificate[] {ecCert});
    listener.setSignerInfos(new SignerInfo[] {signers()[2]});
    io.setSDSEncodeListener(listener);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    io.writeTo(out);
    SignedData back = new SignedData(new ByteArrayInputStream(out.toByteArray()));
    return back.getSignerInfos().length + " signers: " + verifyAll(back) + "; " + check(data, back.getContent());
  }

  /** Job 4: the EC signer countersigns the RSA signer; the countersignature is verified. */
  public static String counterSign(byte[] data) throws Exception {
    SignedData sd = new SignedData(data, SignedData.IMPLICIT);
    sd.setCertificates(new Certificate[] {rsaCert, ecCert});
    sd.addSignerInfo(signers()[0]);
    // The countersignature is added to a SignerInfo decoded from the encoding, and re-encoding
    // received carries the new unsigned attribute.
    SignedData received = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
    SignerInfo si = received.getSignerInfos()[0];
    CounterSignature cs = new CounterSignature(new IssuerAndSerialNumber(ecCert), alg(AlgorithmID.sha256),
        alg(AlgorithmID.ecdsa_With_SHA256), ec.getPrivate());
    // Signs the signature of the RSA signer. As an unsigned attribute it leaves that signer's own
    // signature valid, which verifyAll checks again at 847.
    cs.counterSign(si);
    si.addUnsignedAttribute(new Attribute(cs));
    SignedData back = new SignedData(new ByteArrayInputStream(received.getEncoded()));
    SignerInfo bsi = back.getSignerInfos()[0];
    CounterSignature bcs = (CounterSignature)bsi.getUnsignedAttributeValue(ObjectID.countersignature);
    // The countersigner's certificate is found by its identifier among the certificates carried;
    // ecCert was included at 832.
    X509Certificate signer = back.getCertificate(bcs.getSignerIdentifier());
    if (!bcs.verify(signer.getPublicKey(), bsi)) {
      throw new IllegalStateException("countersignature does not verify");
    }
    return verifyAll(back) + "; countersignature by " + signer.getSubjectDN().getName() + " ok";
  }

  /** The recipients of job 5 and the key (or password) each one decrypts with. */
  static RecipientInfo[] recipients(SecretKey kek, char[] password) throws Exception {
    // ECDH key agreement wraps the content key with AES-128 key wrap under a 128-bit
    // key-encryption key.
    KeyAgreeRecipientInfo ecdh = new KeyAgreeRecipientInfo(alg(AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme),
        alg(CMSAlgorithmID.cms_aes128_wrap), 128);
    ecdh.setSecurityProvider(new ECCelerateProvider()); // ECDH through 004's provider
    ecdh.addRecipient(ecCert, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
    KeyAgreeRecipientInfo esdh = new KeyAgreeRecipientInfo(alg(AlgorithmID.esdhKeyAgreement), alg(CMSAlgorithmID.cms_aes128_wrap), 128);
    // The ESDH recipient is named by a key id, not a certificate. dhId builds the same "esdh-1"
    // identifier again at 880, so decryption can find it.
    esdh.addRecipient(dhId(), dh.getPublic());
    AlgorithmID pwriKek = alg(CMSAlgorithmID.pwri_kek);
    // The password recipient's key-encryption algorithm takes AES-128-CBC as its inner cipher
    // parameter.
    pwriKek.setParameter(alg(AlgorithmID.aes128_CBC).toASN1Object());
    byte[] salt = new byte[16];
    // The order fixes the index used by cek: 0 RSA PKCS#1, 1 RSA-OAEP, 2 ECDH, 3 ESDH, 4 KEK and 5
    // password.
    return new RecipientInfo[] {
      new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)),
      new KeyTransRecipientInfo(rsaCert, Utils.createOaepAlgorithmID(alg(AlgorithmID.sha256))),
      ecdh, esdh,
      new KEKRecipientInfo(new KEKIdentifier("kek-1".getBytes()), alg(CMSAlgorithmID.cms_aes128_wrap), kek),
      new PasswordRecipientInfo(password, alg(AlgorithmID.pbkdf2), new PBEParameterSpec(salt, 2000), pwriKek, null)};
  }

  static RecipientKeyIdentifier dhId() {
    return new RecipientKeyIdentifier(new SubjectKeyID("esdh-1".getBytes()));
  }

  /** Decrypts the content encryption key for recipient i with its own key. */
  static SecretKey cek(RecipientInfo[] ris, int i, SecretKey kek, char[] password) throws Exception {
    // Must follow the order in recipients(); every index above 4 takes the password branch.
    switch (i) {
      case 0: case 1: return ris[i].decryptKey(rsa.getPrivate(), null, "AES");
      case 2:
        ((KeyAgreeRecipientInfo)ris[i]).setSecurityProvider(new ECCelerateProvider());
        return ris[i].decryptKey(ec.getPrivate(), new IssuerAndSerialNumber(ecCert), "AES");
      case 3: return ris[i].decryptKey(dh.getPrivate(), dhId(), "AES");
      case 4: return ris[i].decryptKey(kek, null, "AES");
      default: return ((PasswordRecipientInfo)ris[i]).decryptKey(password);
    }
  }

  /** Job 5, in memory: one content, six recipients, each one decrypts. */
  public static String envelopedData(byte[] data) throws Exception {
    SecretKey kek = KeyGenerator.getInstance("AES").generateKey();
    char[] password = "top secret".toCharArray();
    EnvelopedData ed = new EnvelopedData(data, alg(AlgorithmID.aes128_CBC));
    ed.setRecipientInfos(recipients(kek, password));
    byte[] enc = ed.getEncoded();
    StringBuilder sb = new StringBuilder();
    // The loop count matches the six recipients. Each pass decodes a fresh EnvelopedData, so every
    // recipient decrypts on its own.
    for (int i = 0; i < 6; i++) {
      EnvelopedData back = new EnvelopedData(new ByteArrayInputStream(enc));
      back.setupCipher(cek(back.getRecipientInfos(), i, kek, password));
      check(data, back.getContent());
      sb.append(i == 0 ? "" : ", ").append(back.getRecipientInfos()[i].getClass().getSimpleName()).append(" ok");
    }
    return sb.toString();
  }

  /** Job 5, write-through and streaming: EnvelopedDataOutputStream made, EnvelopedDataStream read. */
  public static String envelopedDataStream(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EnvelopedDataOutputStream os = new EnvelopedDataOutputStream(out, alg(AlgorithmID.aes128_CBC));
    os.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    os.write(data);
    os.close();
    EnvelopedDataStream eds = new EnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The recipient is chosen by index 0 here, and by certificate at 918.
    eds.setupCipher(rsa.getPrivate(), 0);
    String r = "write-through: " + check(data, eds.getInputStream().readAllBytes());
    // Given plain data and an algorithm, this stream encrypts, and writeTo pulls the content from
    // the input in 1024-byte blocks.
    eds = new EnvelopedDataStream(new ByteArrayInputStream(data), alg(AlgorithmID.aes256_CBC));
    eds.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    out.reset();
    eds.writeTo(out, 1024);
    eds = new EnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    eds.setupCipher(rsa.getPrivate(), rsaCert);
    return r + "; streaming: " + check(data, eds.getInputStream().readAllBytes());
  }

  /** Job 6, in memory: AuthEnvelopedData with the given AEAD algorithm. */
  public static String authEnvelopedData(byte[] data, AlgorithmID alg) throws Exception {
    AuthEnvelopedData ad = new AuthEnvelopedData(data, alg(alg));
    ad.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    // The signing time is an authenticated attribute, covered by the AEAD tag but not encrypted.
    ad.setAuthenticatedAttributes(new Attribute[] {new Attribute(new SigningTime())});
    AuthEnvelopedData back = new AuthEnvelopedData(new ByteArrayInputStream(ad.getEncoded()));
    back.setupCipher(rsa.getPrivate(), 0);
    return "mac " + back.getMac().length + " bytes; " + check(data, back.getContent());
  }

  /** Job 6, write-through and streaming. */
  public static String authEnvelopedDataStream(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AuthEnvelopedDataOutputStream os = new AuthEnvelopedDataOutputStream(out, alg(AlgorithmID.aes256_GCM));
    os.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    os.write(data);
    os.close();
    AuthEnvelopedDataStream aes = new AuthEnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    aes.setupCipher(rsa.getPrivate(), 0);
    String r = "write-through: " + check(data, aes.getInputStream().readAllBytes());
    aes = new AuthEnvelopedDataStream(new ByteArrayInputStream(data), alg(AlgorithmID.aes128_GCM));
    aes.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    out.reset();
    aes.writeTo(out, 1024);
    aes = new AuthEnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    aes.setupCipher(rsa.getPrivate(), 0);
    return r + "; streaming: " + check(data, aes.getInputStream().readAllBytes());
  }

  /** Job 6: a changed ciphertext (or MAC, when the content is empty) is refused. */
  public static String authEnvelopedChanged(byte[] data) throws Exception {
    AuthEnvelopedData ad = new AuthEnvelopedData(data, alg(AlgorithmID.aes128_GCM));
    ad.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    byte[] enc = ad.getEncoded();
    // The ciphertext is taken from a decoded copy, so its bytes can be found inside enc.
    byte[] ct = ((EncryptedContentInfo)new AuthEnvelopedData(new ByteArrayInputStream(enc)).getEncryptedContentInfo()).getContent();
    // Flips the low bit of the first byte where the leading 16 (or fewer) ciphertext bytes occur.
    // For 40 bytes of ciphertext, the first 16 are searched. With empty content, the MAC bytes are
    // searched instead.
    enc[indexOf(enc, ct.length > 0 ? Arrays.copyOf(ct, Math.min(16, ct.length)) : ad.getMac())] ^= 1;
    try {
      AuthEnvelopedData back = new AuthEnvelopedData(new ByteArrayInputStream(enc));
      back.setupCipher(rsa.getPrivate(), 0);
      back.getContent();
    } catch (CMSException | IllegalStateException | java.security.GeneralSecurityException | CMSRuntimeException ex) {
      return "refused: " + ex;
    }
    throw new IllegalStateException("changed ciphertext accepted");
  }

  /** Where the given bytes start in the encoding. */
  public static int indexOf(byte[] in, byte[] part) {
    // Scans each start position with i + part.length <= in.length and returns the first match. An
    // empty part matches at 0.
    for (int i = 0; i + part.length <= in.length; i++) {
      if (Arrays.equals(in, i, i + part.length, part, 0, part.length)) {
        return i;
      }
    }
    throw new IllegalStateException("not found");
  }

  /** Job 7, in memory: MAC (over authenticated attributes) made for an RSA recipient, then setupMac and verifyMac. */
  public static String authenticatedData(byte[] data) throws Exception {
    // With SHA-256 as digest algorithm and a content type attribute, the MAC covers the
    // authenticated attributes, which hold the content's digest, rather than the content.
    AuthenticatedData ad = new AuthenticatedData(ObjectID.cms_data, data, alg(AlgorithmID.hMAC_SHA256), 32, null,
        alg(AlgorithmID.sha256), AuthenticatedData.IMPLICIT);
    ad.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    ad.setAuthenticatedAttributes(new Attribute[] {new Attribute(new CMSContentType(ObjectID.cms_data))});
    AuthenticatedData back = new AuthenticatedData(new ByteArrayInputStream(ad.getEncoded()));
    // The MAC key is recovered through recipient 0 before verifyMac.
    back.setupMac(rsa.getPrivate(), 0);
    if (!back.verifyMac()) {
      throw new IllegalStateException("MAC does not verify");
    }
    return "MAC ok; " + check(data, back.getContent());
  }

  /** Job 7, write-through and streaming (no authenticated attributes: MAC over the content). */
  public static String authenticatedDataStream(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AuthenticatedDataOutputStream os = new AuthenticatedDataOutputStream(ObjectID.cms_data, out, alg(AlgorithmID.hMAC_SHA256), 32,
        null, null, AuthenticatedDataOutputStream.IMPLICIT);
    os.addRecipientInfo(new KeyTransRecipientInfo(rsaCert, alg(AlgorithmID.rsaEncryption)));
    os.write(data);
    os.close();
    AuthenticatedDataStream ads = new AuthenticatedDataStream(new ByteArrayInputStream(out.toByteArray()));
    ads.setupMac(rsa.getPrivate(), 0);
    // The content is read through before verifyMac, so the MAC has seen all of it.
    String r = check(data, ads.getInputStream().readAllBytes());
    if (!ads.verifyMac()) {
      throw new IllegalStateException("MAC does not verify");
    }
    return "MAC ok; " + r;
  }

  /** Job 8: with a password and with a secret key (AES), in memory, streaming and write-through. */
  public static String encryptedData(byte[] data) throws Exception {
    char[] password = "password".toCharArray();
    EncryptedData ed = new EncryptedData(data);
    // The reader at 1015 needs only the password, since the algorithm and its parameters travel in
    // the encoding.
    ed.setupCipher(alg(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC), password);
    EncryptedData back = new EncryptedData(new ByteArrayInputStream(ed.getEncoded()));
    back.setupCipher(password);
    String r = "password: " + check(data, back.getContent());
    SecretKey key = KeyGenerator.getInstance("AES").generateKey();
    // Encrypts with a fresh AES key, reading the input in 1024-byte blocks; the reader needs that
    // same key at 1023.
    EncryptedDataStream eds = new EncryptedDataStream(new ByteArrayInputStream(data), 1024);
    eds.setupCipher(alg(AlgorithmID.aes128_CBC), key, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    eds.writeTo(out);
    eds = new EncryptedDataStream(new ByteArrayInputStream(out.toByteArray()));
    eds.setupCipher(key);
    r += "; secret key (streaming): " + check(data, eds.getInputStream().readAllBytes());
    out.reset();
    EncryptedDataOutputStream os = new EncryptedDataOutputStream(out);
    os.setupCipher(alg(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC), password);
    os.write(data);
    os.close();
    eds = new EncryptedDataStream(new ByteArrayInputStream(out.toByteArray()));
    eds.setupCipher(password);
    return r + "; password (write-through): " + check(data, eds.getInputStream().readAllBytes());
  }

  /** Job 9: DigestedData made and its digest verified, in memory, streaming and write-through. */
  public static String digestedData(byte[] data) throws Exception {
    DigestedData dd = new DigestedData(data, alg(AlgorithmID.sha256), DigestedData.IMPLICIT);
    DigestedData back = new DigestedData(new ByteArrayInputStream(dd.getEncoded()));
    // verify recomputes SHA-256 over the decoded content and compares it with the stored digest.
    if (!back.verify()) {
      throw new IllegalStateException("digest does not verify");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DigestedDataOutputStream os = new DigestedDataOutputStream(out, alg(AlgorithmID.sha256), DigestedDataOutputStream.IMPLICIT);
    os.write(data);
    os.close();
    DigestedDataStream dds = new DigestedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The content is read before verify, so the digest has seen all of it.
    String r = check(data, dds.getInputStream().readAllBytes());
    if (!dds.verify()) {
      throw new IllegalStateException("digest does not verify");
    }
    return "digest ok (in memory, write-through + streaming); " + r;
  }

  /** Job 10: zlib compression, in memory, streaming and write-through. */
  public static String compressedData(byte[] data) throws Exception {
    CompressedData cd = new CompressedData(data, alg(CMSAlgorithmID.zlib_compress), CompressedData.IMPLICIT);
    byte[] enc = cd.getEncoded();
    CompressedData back = new CompressedData(new ByteArrayInputStream(enc));
    // The encoded size is printed next to the round trip, so the effect of zlib on this content
    // can be seen.
    String r = enc.length + " bytes encoded; " + check(data, back.getContent());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CompressedDataOutputStream os = new CompressedDataOutputStream(out, alg(CMSAlgorithmID.zlib_compress));
    os.write(data);
    os.close();
    CompressedDataStream cds = new CompressedDataStream(new ByteArrayInputStream(out.toByteArray()));
    return r + "; write-through + streaming: " + check(data, cds.getInputStream().readAllBytes());
  }

  /** Job 11: contents wrapped in ContentInfo, read back with ContentInfo and ContentInfoStream. */
  public static String contentInfo(byte[] data) throws Exception {
    // Three content types are each wrapped, encoded and parsed twice, with ContentInfo and with
    // ContentInfoStream, and the parsed class names are listed.
    Content[] contents = {new Data(data), new DigestedData(data, alg(AlgorithmID.sha256), DigestedData.IMPLICIT),
      new CompressedData(data, alg(CMSAlgorithmID.zlib_compress), CompressedData.IMPLICIT)};
    StringBuilder sb = new StringBuilder();
    for (Content c : contents) {
      byte[] enc = new ContentInfo(c).getEncoded();
      ContentInfo ci = new ContentInfo(new ByteArrayInputStream(enc));
      ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(enc));
      sb.append(ci.getContent().getClass().getSimpleName()).append('/')
        .append(cis.getContent().getClass().getSimpleName()).append(", ");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // DataOutputStream comes from the iaik.cms wildcard import, as java.io's class is not
    // imported. It writes data content into a ContentInfo of type data.
    OutputStream os = new DataOutputStream(new ContentInfoOutputStream(ObjectID.cms_data, out));
    os.write(data);
    os.close();
    // The cast holds because the ContentInfo was written as type data.
    DataStream ds = (DataStream)new ContentInfoStream(new ByteArrayInputStream(out.toByteArray())).getContent();
    return sb + "ContentInfoOutputStream: " + check(data, ds.getInputStream().readAllBytes());
  }

  /** Job 12: each SecurityProvider of iaik.cms and iaik.cms.ecc signs and verifies. */
  public static String securityProviders(byte[] data) throws Exception {
    // The current provider is saved and restored in finally, so later code sees it again even if a
    // provider class fails to load.
    SecurityProvider saved = SecurityProvider.getSecurityProvider();
    StringBuilder sb = new StringBuilder();
    try {
      for (String name : new String[] {"iaik.cms.SecurityProvider", "iaik.cms.IaikProvider", "iaik.cms.IaikCCProvider",
          "iaik.cms.ecc.IaikEccProvider", "iaik.cms.ecc.ECCelerateProvider"}) {
        // Each provider is loaded by name. A class that cannot be found or built throws, and the
        // providers after it are not tried.
        SecurityProvider sp = (SecurityProvider)Class.forName(name).getDeclaredConstructor().newInstance();
        SecurityProvider.setSecurityProvider(sp);
        SignedData sd = new SignedData(data, SignedData.IMPLICIT);
        sd.setCertificates(new Certificate[] {rsaCert, ecCert});
        SignerInfo[] s = signers();
        // Only signers 0 (RSA) and 2 (ECDSA) are used with each provider.
        sd.addSignerInfo(s[0]);
        sd.addSignerInfo(s[2]);
        SignedData back = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
        verifyAll(back);
        // Keeps only the simple class name after the last dot.
        sb.append(name.substring(name.lastIndexOf('.') + 1)).append(" ok, ");
      }
    } finally {
      SecurityProvider.setSecurityProvider(saved);
    }
    return sb.toString();
  }
}
