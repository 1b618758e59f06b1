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
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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
    chain = ServerModulesExample.setUp(dir);
  }

  @Test
  void createSignature() throws Exception {
    byte[] signature = ServerModulesExample.sign(DATA, "SHA256withRSA", new TransactionIdImpl("test"));
    SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(signature));
    assertArrayEquals(DATA, sd.getInputStream().readAllBytes());
    assertEquals(chain[0], sd.verify(0));
    SignerInfo si = sd.getSignerInfos()[0];
    assertNotNull(si.getSignedAttributeValue(ObjectID.contentType));
    assertNotNull(((SigningTime) si.getSignedAttributeValue(ObjectID.signingTime)).get());
    assertNotNull(si.getSignedAttribute(SigningCertificateV2.oid));
    assertEquals("text/plain", si.getSignedAttributeValue(MimeType.oid).toString());
  }

  @Test
  void rsaDigestInfoHasNullParameters() throws Exception {
    byte[] signature = ServerModulesExample.sign(DATA, "SHA256withRSA", new TransactionIdImpl("test"));
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, chain[0].getPublicKey());
    byte[] digestInfo = rsa.doFinal(new CMSSignedData(signature).getSignerInfos().iterator().next().getSignature());
    assertEquals(DERNull.INSTANCE, DigestInfo.getInstance(digestInfo).getAlgorithmId().getParameters());
  }
}
