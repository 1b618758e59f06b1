/*
 * Tests for the CMS classes in this package: each builds a structure, encodes it, parses it back
 * and checks content, signatures, MACs or versions. Many tests run a step of CmsExample, which
 * returns a text report, and check a count of " ok" markers or a fixed prefix or suffix. Others
 * flip a single byte of an encoding, found with CmsExample.indexOf, and expect an exception or a
 * false result. Several tests pass data to Bouncy Castle or read its output, in both directions.
 * All tests read CmsExample's static keys, certificates and signers, so setup must run first, and
 * one test swaps the global SecurityProvider and restores it.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.*;

import examples.CmsExample;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.ecc.ECCelerateProvider;
import iaik.cms.ecc.IaikEccProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSAuthenticatedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSMacCalculatorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test per job of iaik.cms (through the example's steps), then the error paths. */
class CmsTest {

  /**
   * The 58 ASCII bytes fill four 16-byte blocks once padded (58 becomes 64). Tests look for these
   * bytes verbatim inside encodings, so they must be stored unencrypted wherever indexOf is used
   * on them.
   */
  static final byte[] DATA = "CMS test content, long enough to span a few cipher blocks.".getBytes(StandardCharsets.UTF_8);

  @BeforeAll
  static void setup() throws Exception {
    // Runs once before every test in the class. The tests below use CmsExample.rsa, rsaCert, ec,
    // ecCert and signers() and expect them to be ready after this call.
    CmsExample.setup();
  }

  static int count(String s, String part) {
    // The limit -1 keeps trailing empty strings, so pieces minus one equals the number of matches.
    // Example: "a ok b ok" gives ["a", " b", ""], so 3 - 1 = 2; without -1 the trailing empty
    // string is dropped and the result is 1. The part is a regular expression, which is harmless
    // for " ok".
    return s.split(part, -1).length - 1;
  }

  @Test
  void signAndVerify() throws Exception {
    // The report must show three " ok" markers for either value of the flag, and the stream
    // variant must show four.
    assertEquals(3, count(CmsExample.signedData(DATA, false), " ok"));
    assertEquals(3, count(CmsExample.signedData(DATA, true), " ok"));
    assertEquals(4, count(CmsExample.signedDataStream(DATA), " ok"));
  }

  @Test
  void changedContentIsReported() throws Exception {
    assertTrue(CmsExample.verifyChanged(DATA).startsWith("refused: InvalidContentHashException"));
  }

  @Test
  void changedSignatureIsReported() throws Exception {
    SignedData sd = new SignedData(DATA, SignedData.IMPLICIT);
    sd.setCertificates(new Certificate[] {CmsExample.rsaCert});
    sd.addSignerInfo(CmsExample.signers()[0]);
    byte[] enc = sd.getEncoded();
    byte[] sig = sd.getSignerInfos()[0].getSignatureValue();
    // Flips the low bit of the byte 10 positions into the stored signature value. Parsing still
    // works, but the check for signer 0 must throw. This assumes the signature is longer than 10
    // bytes and that indexOf finds it.
    enc[CmsExample.indexOf(enc, sig) + 10] ^= 1;
    SignedData back = new SignedData(new ByteArrayInputStream(enc));
    assertThrows(InvalidSignatureValueException.class, () -> back.verify(0));
  }

  @Test
  void bouncyCastleRsaSignedDataVerifies() throws Exception {
    // No certificates are added to this generator, so the parsed result carries none.
    CMSSignedDataGenerator g = new CMSSignedDataGenerator(); // SHA-256 without NULL parameters
    g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", CmsExample.rsa.getPrivate(), CmsExample.rsaCert));
    SignedData sd = new SignedData(new ByteArrayInputStream(g.generate(new CMSProcessableByteArray(DATA), true).getEncoded()));
    // Supplies the signer certificate to the parsed object, because the Bouncy Castle output holds
    // no certificates.
    sd.setCertificates(new Certificate[] {CmsExample.rsaCert});
    // verify(0) checks signer 0 and returns its certificate, which must be the RSA certificate
    // used above.
    assertEquals(CmsExample.rsaCert, sd.verify(0));
  }

  @Test
  void addSignerWhileStreaming() throws Exception {
    assertTrue(CmsExample.addSigner(DATA).startsWith("2 signers"));
  }

  @Test
  void inOutStreamCopiesUnchangedSignedData() throws Exception {
    SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(DATA), SignedDataStream.IMPLICIT);
    sds.addSignerInfo(CmsExample.signers()[2]);
    ByteArrayOutputStream enc = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
    new ContentInfoStream(sds).writeTo(enc);
    // The input stream is read to its end before write(). With nothing changed, the output must
    // match the original encoding byte for byte.
    SignedDataInOutStream io = new SignedDataInOutStream(new ByteArrayInputStream(enc.toByteArray()), out);
    io.getInputStream().readAllBytes();
    io.write();
    assertArrayEquals(enc.toByteArray(), out.toByteArray());
  }

  @Test
  void counterSignature() throws Exception {
    assertTrue(CmsExample.counterSign(DATA).endsWith("countersignature by CN=EC signer ok"));
  }

  @Test
  void envelopedData() throws Exception {
    // The enveloped report must show six " ok" markers, and the stream report must mention
    // streaming.
    assertEquals(6, count(CmsExample.envelopedData(DATA), " ok"));
    assertTrue(CmsExample.envelopedDataStream(DATA).contains("streaming"));
  }

  @Test
  void wrongKeyIsRefused() throws Exception {
    EnvelopedData ed = new EnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
    ed.addRecipientInfo(new KeyTransRecipientInfo(CmsExample.rsaCert, (AlgorithmID)AlgorithmID.rsaEncryption.clone()));
    EnvelopedData back = new EnvelopedData(new ByteArrayInputStream(ed.getEncoded()));
    // A fresh RSA key pair that has no relation to rsaCert. setupCipher with its private key for
    // recipient 0 must fail with CMSException instead of returning wrong content.
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    assertThrows(CMSException.class, () -> back.setupCipher(g.generateKeyPair().getPrivate(), 0));
  }

  @Test
  void bouncyCastleEcdhRecipientDecrypts() throws Exception {
    // Originator key pair from the default EC provider, used for ECDH with a SHA-256 KDF and
    // AES-128 key wrap toward ecCert.
    KeyPair originator = KeyPairGenerator.getInstance("EC").generateKeyPair();
    CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator(); // AES key wrap without parameters
    g.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF, originator.getPrivate(),
        originator.getPublic(), CMSAlgorithm.AES128_WRAP).addRecipient(CmsExample.ecCert));
    byte[] enc = g.generate(new CMSProcessableByteArray(DATA), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
    EnvelopedData ed = new EnvelopedData(new ByteArrayInputStream(enc));
    RecipientInfo ri = ed.getRecipientInfos()[0];
    // The parsed recipient info is given the ECCelerate provider to run the key agreement.
    ri.setSecurityProvider(new ECCelerateProvider());
    // decryptKey finds the recipient by ecCert's issuer and serial number, returns the content key
    // as an AES key, and setupCipher uses it to decrypt.
    ed.setupCipher(ri.decryptKey(CmsExample.ec.getPrivate(), new IssuerAndSerialNumber(CmsExample.ecCert), "AES"));
    assertArrayEquals(DATA, ed.getContent());
  }

  @Test
  void ecdhToCertificateWithIaikEccProvider() throws Exception {
    // The global provider is replaced for this test and always put back in finally, so later tests
    // run with the saved one even when an assertion fails.
    SecurityProvider saved = SecurityProvider.getSecurityProvider();
    SecurityProvider.setSecurityProvider(new IaikEccProvider());
    try {
      KeyAgreeRecipientInfo ri = new KeyAgreeRecipientInfo((AlgorithmID)AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme.clone(),
          (AlgorithmID)CMSAlgorithmID.cms_aes128_wrap.clone(), 128);
      ri.addRecipient(CmsExample.ecCert, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
      EnvelopedData ed = new EnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
      ed.addRecipientInfo(ri);
      EnvelopedData back = new EnvelopedData(new ByteArrayInputStream(ed.getEncoded()));
      // setupCipher takes the private key together with the certificate, which selects the
      // matching recipient inside the key agreement info.
      back.setupCipher(CmsExample.ec.getPrivate(), CmsExample.ecCert);
      assertArrayEquals(DATA, back.getContent());
    } finally {
      SecurityProvider.setSecurityProvider(saved);
    }
  }

  @Test
  void authEnvelopedData() throws Exception {
    // Each AEAD algorithm must report the full length coming back, such as "58 bytes back" for
    // DATA.
    for (AlgorithmID alg : new AlgorithmID[] {AlgorithmID.aes128_GCM, AlgorithmID.aes128_CCM, AlgorithmID.chacha20Poly1305}) {
      assertTrue(CmsExample.authEnvelopedData(DATA, alg).endsWith(DATA.length + " bytes back"));
    }
    assertTrue(CmsExample.authEnvelopedDataStream(DATA).contains("streaming"));
    assertTrue(CmsExample.authEnvelopedChanged(DATA).startsWith("refused"));
  }

  @Test
  void authEnvelopedDataReadByBouncyCastle() throws Exception {
    AuthEnvelopedData ad = new AuthEnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_GCM.clone());
    ad.addRecipientInfo(new KeyTransRecipientInfo(CmsExample.rsaCert, (AlgorithmID)AlgorithmID.rsaEncryption.clone()));
    // The Bouncy Castle class parses a full ContentInfo, so the structure is wrapped in one before
    // encoding.
    CMSAuthEnvelopedData bc = new CMSAuthEnvelopedData(new ContentInfo(ad).getEncoded());
    assertArrayEquals(DATA, bc.getRecipientInfos().iterator().next()
        .getContent(new JceKeyTransAuthEnvelopedRecipient(CmsExample.rsa.getPrivate())));
  }

  @Test
  void passwordRecipientWithBouncyCastle() throws Exception {
    char[] password = "top secret".toCharArray();
    // The Bouncy Castle provider is passed straight to its builders and is not registered
    // globally.
    Provider bc = new BouncyCastleProvider();
    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    gen.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES128_CBC, password).setProvider(bc));
    byte[] fromBc = gen.generate(new CMSProcessableByteArray(DATA),
        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
    AlgorithmID kek = (AlgorithmID)CMSAlgorithmID.pwri_kek.clone();
    // The KEK algorithm carries AES-128-CBC as its parameter. The key is derived with PBKDF2 from
    // a 16-byte all-zero salt and 2000 iterations.
    kek.setParameter(((AlgorithmID)AlgorithmID.aes128_CBC.clone()).toASN1Object());
    EnvelopedData ed = new EnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
    ed.addRecipientInfo(new PasswordRecipientInfo(password, (AlgorithmID)AlgorithmID.pbkdf2.clone(),
        new PBEParameterSpec(new byte[16], 2000), kek, null));
    // First direction: Bouncy Castle decrypts the structure written by this package.
    RecipientInformation toBc = new CMSEnvelopedData(new ContentInfo(ed).getEncoded()).getRecipientInfos().iterator().next();
    assertArrayEquals(DATA, toBc.getContent(new JcePasswordEnvelopedRecipient(password).setProvider(bc)));
    EnvelopedData back = new EnvelopedData(new ByteArrayInputStream(fromBc));
    // Second direction: the key is derived from the password via decryptKey and then handed to
    // setupCipher to read the Bouncy Castle output.
    back.setupCipher(((PasswordRecipientInfo)back.getRecipientInfos()[0]).decryptKey(password));
    assertArrayEquals(DATA, back.getContent());
  }

  @Test
  void authenticatedData() throws Exception {
    // Both the plain and the stream variants must report a MAC match first.
    assertTrue(CmsExample.authenticatedData(DATA).startsWith("MAC ok"));
    assertTrue(CmsExample.authenticatedDataStream(DATA).startsWith("MAC ok"));
  }

  @Test
  void changedAuthenticatedContentIsRefused() throws Exception {
    AuthenticatedData ad = new AuthenticatedData(ObjectID.cms_data, DATA, (AlgorithmID)AlgorithmID.hMAC_SHA256.clone(), 32, null,
        (AlgorithmID)AlgorithmID.sha256.clone(), AuthenticatedData.IMPLICIT);
    ad.addRecipientInfo(new KeyTransRecipientInfo(CmsExample.rsaCert, (AlgorithmID)AlgorithmID.rsaEncryption.clone()));
    // A content-type attribute is added, so the MAC covers authenticated attributes and not only
    // the raw content.
    ad.setAuthenticatedAttributes(new Attribute[] {new Attribute(new CMSContentType(ObjectID.cms_data))});
    byte[] enc = ad.getEncoded();
    // Flips the low bit of the fourth content byte. setupMac for recipient 0 still works, but
    // verifyMac must throw CMSMacException rather than return false.
    enc[CmsExample.indexOf(enc, DATA) + 3] ^= 1;
    AuthenticatedData back = new AuthenticatedData(new ByteArrayInputStream(enc));
    back.setupMac(CmsExample.rsa.getPrivate(), 0);
    assertThrows(CMSMacException.class, back::verifyMac);
  }

  @Test
  void bouncyCastleHmacSha256AuthenticatedData() throws Exception {
    CMSAuthenticatedDataGenerator g = new CMSAuthenticatedDataGenerator(); // nothing registers HMAC-SHA256 here
    g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CmsExample.rsaCert));
    byte[] enc = g.generate(new CMSProcessableByteArray(DATA), new JceCMSMacCalculatorBuilder(PKCSObjectIdentifiers.id_hmacWithSHA256).build()).getEncoded();
    AuthenticatedData ad = new AuthenticatedData(new ByteArrayInputStream(enc));
    // The MAC key is recovered with the RSA private key for recipient 0, and then the MAC made by
    // Bouncy Castle must verify.
    ad.setupMac(CmsExample.rsa.getPrivate(), 0);
    assertTrue(ad.verifyMac());
  }

  @Test
  void encryptedData() throws Exception {
    assertTrue(CmsExample.encryptedData(DATA).contains("secret key"));
  }

  @Test
  void wrongPasswordIsRefused() throws Exception {
    // PBE with triple DES in CBC mode under the password "right".
    EncryptedData ed = new EncryptedData(DATA);
    ed.setupCipher((AlgorithmID)AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC.clone(), "right".toCharArray());
    EncryptedData back = new EncryptedData(new ByteArrayInputStream(ed.getEncoded()));
    // A wrong password most often fails on padding with InvalidKeyException. When the padding
    // still checks out, the decrypted bytes must differ from DATA, so both outcomes pass.
    try {
      back.setupCipher("wrong".toCharArray());
      assertFalse(Arrays.equals(DATA, back.getContent())); // the padding happened to fit
    } catch (InvalidKeyException expected) {
      // padding error
    }
  }

  @Test
  void digestedData() throws Exception {
    assertTrue(CmsExample.digestedData(DATA).startsWith("digest ok"));
    DigestedData dd = new DigestedData(DATA, (AlgorithmID)AlgorithmID.sha256.clone(), DigestedData.IMPLICIT);
    byte[] enc = dd.getEncoded();
    // Flips the low bit of the first content byte; verify then returns false instead of throwing.
    enc[CmsExample.indexOf(enc, DATA)] ^= 1;
    assertFalse(new DigestedData(new ByteArrayInputStream(enc)).verify());
  }

  @Test
  void compressedData() throws Exception {
    assertTrue(CmsExample.compressedData(DATA).contains("write-through"));
  }

  @Test
  void contentInfo() throws Exception {
    assertTrue(CmsExample.contentInfo(DATA).startsWith("Data/DataStream, DigestedData/DigestedDataStream"));
  }

  @Test
  void unknownContentTypeIsRefused() throws Exception {
    ContentInfo ci = new ContentInfo(new Data(DATA));
    byte[] enc = ci.getEncoded();
    byte[] oid = iaik.asn1.DerCoder.encode(ObjectID.cms_data);
    // The first match of the data OID encoding is the ContentInfo's content type. Setting its last
    // byte to 99 gives an unknown type, and parsing must end in CMSException.
    enc[CmsExample.indexOf(enc, oid) + oid.length - 1] = 99;
    assertThrows(CMSException.class, () -> new ContentInfo(new ByteArrayInputStream(enc)).toASN1Object());
  }

  @Test
  void truncatedEncodingIsRefused() throws Exception {
    byte[] enc = new DigestedData(DATA, (AlgorithmID)AlgorithmID.sha256.clone(), DigestedData.IMPLICIT).getEncoded();
    // Dropping the last 20 bytes must make parsing fail; any exception type is accepted.
    assertThrows(Exception.class, () -> new DigestedData(new ByteArrayInputStream(Arrays.copyOf(enc, enc.length - 20))));
  }

  @Test
  void explicitAuthenticatedDataStreamWithMacKeyFirst() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // In EXPLICIT mode the content is left out of the encoding, so the receiver must supply it
    // separately.
    AuthenticatedDataOutputStream os = new AuthenticatedDataOutputStream(ObjectID.cms_data, out, (AlgorithmID)AlgorithmID.hMAC_SHA256.clone(), 32,
        null, null, AuthenticatedDataOutputStream.EXPLICIT);
    os.addRecipientInfo(new KeyTransRecipientInfo(CmsExample.rsaCert, (AlgorithmID)AlgorithmID.rsaEncryption.clone()));
    os.write(DATA);
    os.close();
    AuthenticatedDataStream ads = new AuthenticatedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The MAC key is set up before the content stream is attached. The content is then read to its
    // end, and only after that is verifyMac called.
    ads.setupMac(CmsExample.rsa.getPrivate(), 0);
    ads.setInputStream(new ByteArrayInputStream(DATA));
    ads.getInputStream().readAllBytes();
    assertTrue(ads.verifyMac());
  }

  @Test
  void passwordRecipientWithRandomSalt() throws Exception {
    AlgorithmID kek = (AlgorithmID)CMSAlgorithmID.pwri_kek.clone();
    kek.setParameter(((AlgorithmID)AlgorithmID.aes128_CBC.clone()).toASN1Object());
    EnvelopedData ed = new EnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
    // A null parameter spec makes the recipient info choose its own salt and iteration count.
    ed.addRecipientInfo(new PasswordRecipientInfo("pw".toCharArray(), (AlgorithmID)AlgorithmID.pbkdf2.clone(), null, kek, null));
    EnvelopedData back = new EnvelopedData(new ByteArrayInputStream(ed.getEncoded()));
    back.setupCipher(((PasswordRecipientInfo)back.getRecipientInfos()[0]).decryptKey("pw".toCharArray()));
    assertArrayEquals(DATA, back.getContent()); // salt and iteration count were written into the recipient info
  }

  @Test
  void recipientInfoVersions() throws Exception {
    AlgorithmID kek = (AlgorithmID)CMSAlgorithmID.pwri_kek.clone();
    kek.setParameter(((AlgorithmID)AlgorithmID.aes128_CBC.clone()).toASN1Object());
    EnvelopedData ed = new EnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
    ed.addRecipientInfo(new PasswordRecipientInfo("pw".toCharArray(), (AlgorithmID)AlgorithmID.pbkdf2.clone(),
        new PBEParameterSpec(new byte[16], 2000), kek, null));
    assertEquals(3, new EnvelopedData(new ByteArrayInputStream(ed.getEncoded())).getVersion()); // RFC 5652: pwri gives 3
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Stream writer for the second version check; close finishes the encoding before it is read
    // back.
    EnvelopedDataOutputStream os = new EnvelopedDataOutputStream(out, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
    os.addRecipientInfo(new KeyTransRecipientInfo(CmsExample.rsaCert, KeyIdentifier.SUBJECT_KEY_IDENTIFIER, (AlgorithmID)AlgorithmID.rsaEncryption.clone()));
    os.write(DATA);
    os.close();
    EnvelopedDataStream back = new EnvelopedDataStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(2, back.getVersion()); // subjectKeyIdentifier rid: ktri version 2, so envelope version 2
    assertEquals(2, back.getRecipientInfos()[0].getVersion());
  }

  @Test
  void originatorSubjectKeyIdIsParsed() throws Exception {
    // The originator is identified by ecCert's subject key identifier. The recipient is identified
    // by issuer and serial number.
    KeyAgreeRecipientInfo ri = new KeyAgreeRecipientInfo(CmsExample.ecCert, CmsExample.ec.getPrivate(), KeyIdentifier.SUBJECT_KEY_IDENTIFIER,
        (AlgorithmID)AlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme.clone(), (AlgorithmID)CMSAlgorithmID.cms_aes128_wrap.clone(), 128, null);
    ri.setSecurityProvider(new ECCelerateProvider());
    ri.addRecipient(CmsExample.ecCert, KeyIdentifier.ISSUER_AND_SERIALNUMBER);
    EnvelopedData ed = new EnvelopedData(DATA, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
    ed.addRecipientInfo(ri);
    EnvelopedData back = new EnvelopedData(new ByteArrayInputStream(ed.getEncoded()));
    // After a round trip the originator must equal a SubjectKeyID built from the same certificate.
    assertEquals(new SubjectKeyID(CmsExample.ecCert), ((KeyAgreeRecipientInfo)back.getRecipientInfos()[0]).getOriginator());
  }

  @Test
  void changedSignedAttributesAreSignedAgain() throws Exception {
    SignedData sd = new SignedData(DATA, SignedData.IMPLICIT);
    sd.setCertificates(new Certificate[] {CmsExample.rsaCert});
    sd.addSignerInfo(CmsExample.signers()[0]);
    // The first encoding signs the attributes. Removing signingTime afterwards and encoding again
    // must produce a fresh signature over the changed set, or the later verify would fail.
    sd.getEncoded();
    sd.getSignerInfos()[0].removeSignedAttribute(ObjectID.signingTime);
    assertEquals(CmsExample.rsaCert, new SignedData(new ByteArrayInputStream(sd.getEncoded())).verify(0));
  }

  @Test
  void contentInfoOutputStreamClosedTwice() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // dos.close() already closes cios, and try-with-resources closes it a second time. That second
    // close must add no bytes, or the parse below throws.
    try (ContentInfoOutputStream cios = new ContentInfoOutputStream(ObjectID.cms_data, out)) {
      DataOutputStream dos = new DataOutputStream(cios, true);
      dos.write(DATA);
      dos.close(); // closes cios too
    }
    ASN1Primitive.fromByteArray(out.toByteArray()); // refuses trailing bytes
  }

  @Test
  void setContentReplacesParsedContent() throws Exception {
    ContentInfo ci = new ContentInfo(new ByteArrayInputStream(new ContentInfo(new Data(DATA)).getEncoded()));
    // Replacing the content of a parsed ContentInfo must take effect on re-encoding: three zero
    // bytes come back.
    ci.setContent(new Data(new byte[3]));
    assertArrayEquals(new byte[3], ((Data)new ContentInfo(new ByteArrayInputStream(ci.getEncoded())).getContent()).getData());
    ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(ci.getEncoded()));
    // The stream form replaces its parsed content with a DataStream over DATA. Its output must
    // read back through the non-stream ContentInfo as DATA.
    cis.setContent(new DataStream(new ByteArrayInputStream(DATA), 16));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cis.writeTo(out);
    assertArrayEquals(DATA, ((Data)new ContentInfo(new ByteArrayInputStream(out.toByteArray())).getContent()).getData());
  }

  @Test
  void securityProviders() throws Exception {
    // The provider report must show five " ok" markers.
    assertEquals(5, count(CmsExample.securityProviders(DATA), " ok"));
  }
}
