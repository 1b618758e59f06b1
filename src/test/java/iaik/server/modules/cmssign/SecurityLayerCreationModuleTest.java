/*
 * Checks that a CMS signature from the creation module can be parsed and verified with iaik.cms
 * SignedDataStream and carries the expected signed attributes. It also checks that a signing time
 * passed by the caller replaces the one in the profile, and that Bouncy Castle finds an RSA
 * DigestInfo with explicit NULL parameters. The signer chain is made once per class by
 * ServerModulesExample.setUp in a temporary directory, and the tests compare chain[0] with the
 * signer they read back.
 */
package iaik.server.modules.cmssign;

import static org.junit.jupiter.api.Assertions.*;

import examples.ServerModulesExample;
import iaik.asn1.ObjectID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.logging.impl.TransactionIdImpl;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a CMS signature made by the creation module, read back and verified by iaik.cms alone. */
class SecurityLayerCreationModuleTest {

  static final byte[] DATA = "some text".getBytes(StandardCharsets.UTF_8);

  @TempDir
  static Path dir;

  static X509Certificate[] chain;

  @BeforeAll
  static void init() throws Exception {
    // The returned chain is kept so tests can compare chain[0] with the certificate verify returns
    // and use its public key directly.
    chain = ServerModulesExample.setUp(dir);
  }

  @Test
  void createSignature() throws Exception {
    byte[] signature = ServerModulesExample.sign(DATA, "SHA256withRSA", new TransactionIdImpl("test"));
    SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(signature));
    // The content must be read to its end before verify, because the streaming parser digests the
    // content while it is read.
    assertArrayEquals(DATA, sd.getInputStream().readAllBytes());
    // verify(0) checks the first signer's signature and returns that signer's certificate, which
    // must be the end entity of the setUp chain.
    assertEquals(chain[0], sd.verify(0));
    SignerInfo si = sd.getSignerInfos()[0];
    assertNotNull(si.getSignedAttributeValue(ObjectID.contentType));
    // The signing-time attribute must be present and must also hold a decoded date.
    assertNotNull(((SigningTime) si.getSignedAttributeValue(ObjectID.signingTime)).get());
    assertNotNull(si.getSignedAttribute(SigningCertificateV2.oid));
    // The signature must carry a MimeType attribute, and its string form must be text/plain.
    assertEquals("text/plain", si.getSignedAttributeValue(MimeType.oid).toString());
  }

  @Test
  void callersSigningTimeBesideProfileProperties() throws Exception {
    // The time is cut to whole seconds because the signing-time attribute holds no milliseconds,
    // so equals would fail after the round trip (12345 ms becomes 12000 ms).
    long now = System.currentTimeMillis() / 1000 * 1000;
    // Two different times, 40 s and 20 s back, let the assertion tell which source ended up in the
    // attribute.
    Date profileTime = new Date(now - 40000), callersTime = new Date(now - 20000);
    TransactionIdImpl tid = new TransactionIdImpl("test");
    // The anonymous Profile overrides getSignedProperties so the profile offers a conflicting
    // signing time of its own.
    ServerModulesExample.Profile profile = new ServerModulesExample.Profile("SHA256withRSA", tid) {
      public List getSignedProperties() {
        return Collections.singletonList(new iaik.server.modules.cmsverify.SigningTime(profileTime));
      }
    };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The caller's list is the second argument of createSignature. The stream from getSignature
    // takes the content, and the encoding in out is only complete once try-with-resources closes
    // that stream.
    try (OutputStream content = new SecurityLayerCreationModule(ServerModulesExample.LOG, tid).createSignature(profile,
        Collections.singletonList(new iaik.server.modules.cmsverify.SigningTime(callersTime)), tid).getSignature(out, false)) {
      content.write(DATA);
    }
    SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(out.toByteArray()));
    // The content is read first so the signer infos below are fully parsed.
    sd.getInputStream().readAllBytes();
    assertEquals(callersTime, ((SigningTime) sd.getSignerInfos()[0].getSignedAttributeValue(ObjectID.signingTime)).get());
  }

  @Test
  void rsaDigestInfoHasNullParameters() throws Exception {
    byte[] signature = ServerModulesExample.sign(DATA, "SHA256withRSA", new TransactionIdImpl("test"));
    // Decrypting a PKCS#1 v1.5 signature with the public key removes the padding and leaves the
    // DER DigestInfo that was signed.
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, chain[0].getPublicKey());
    // Bouncy Castle parses the signature here, so the encoding is checked by a second library.
    byte[] digestInfo = rsa.doFinal(new CMSSignedData(signature).getSignerInfos().iterator().next().getSignature());
    // The digest algorithm's parameters must be an explicit DER NULL rather than absent.
    assertEquals(DERNull.INSTANCE, DigestInfo.getInstance(digestInfo).getAlgorithmId().getParameters());
  }
}
