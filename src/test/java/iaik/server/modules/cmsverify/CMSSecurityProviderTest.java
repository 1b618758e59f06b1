/*
 * Checks that CMSSecurityProvider, working through the crypto module, verifies CMS signatures from
 * the example signer and from Bouncy Castle, and that it refuses a signature whose content was
 * changed. The crypto module is made once for the class, and ServerModulesExample.setUp prepares
 * the example signer before any test runs.
 */
package iaik.server.modules.cmsverify;

import static org.junit.jupiter.api.Assertions.*;

import examples.ServerModulesExample;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignedDataStream;
import iaik.logging.impl.TransactionIdImpl;
import iaik.server.modules.crypto.CryptoModule;
import iaik.server.modules.crypto.CryptoModuleFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: CMS signatures verified with CMSSecurityProvider (through the crypto module). */
class CMSSecurityProviderTest {

  static final byte[] DATA = "some text".getBytes(StandardCharsets.UTF_8);

  @TempDir
  static Path dir;

  /**
   * The crypto module is shared by all tests and is handed to every verification.
   */
  static final CryptoModule crypto = CryptoModuleFactory.getInstance(new TransactionIdImpl("test"));

  @BeforeAll
  static void init() throws Exception {
    // The returned chain is not needed here; the call prepares the example signer used by sign and
    // verify.
    ServerModulesExample.setUp(dir);
  }

  @Test
  void verifyRsaAndRsaPss() throws Exception {
    // Covers both PKCS#1 v1.5 and RSASSA-PSS, since SHA256withRSAandMGF1 is the JCA name for PSS
    // with MGF1.
    for (String algorithm : new String[] {"SHA256withRSA", "SHA256withRSAandMGF1"}) {
      byte[] signature = ServerModulesExample.sign(DATA, algorithm, new TransactionIdImpl("test"));
      // verify returns a description that starts with the signer's DN when the signature holds.
      assertTrue(ServerModulesExample.verify(signature, DATA, crypto).startsWith("signed by CN=Example Signer"));
    }
  }

  @Test
  void verifyRsaPssOfBouncyCastleWithSalt64() throws Exception {
    // The salt length is 64 bytes instead of the 32 that match SHA-256, with trailer field 1. The
    // verifier therefore has to take the salt length from the signature's parameters.
    PSSParameterSpec salt64 = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 64, 1);
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
        .build(new JcaContentSignerBuilder("SHA256withRSAandMGF1", salt64).build(ServerModulesExample.signerKey),
            ServerModulesExample.signerCert));
    gen.addCertificates(new JcaCertStore(List.of(ServerModulesExample.signerCert)));
    // true encapsulates DATA in the signature, so verify can be given DATA to compare.
    byte[] signature = gen.generate(new CMSProcessableByteArray(DATA), true).getEncoded();
    assertTrue(ServerModulesExample.verify(signature, DATA, crypto).startsWith("signed by CN=Example Signer"));
  }

  @Test
  void changedContentFails() throws Exception {
    byte[] signature = ServerModulesExample.sign(DATA, "SHA256withRSA", new TransactionIdImpl("test"));
    // ISO-8859-1 maps every byte to one char and back unchanged, so only the nine bytes of the
    // embedded text change and the length of the encoding stays the same.
    byte[] changed = new String(signature, StandardCharsets.ISO_8859_1).replace("some text", "same text")
        .getBytes(StandardCharsets.ISO_8859_1);
    // The provider is passed explicitly so the verification runs through the crypto module rather
    // than the default provider.
    SignedDataStream sd = new SignedDataStream(new ByteArrayInputStream(changed), new CMSSecurityProvider(crypto));
    sd.getInputStream().readAllBytes();
    // The digest no longer matches the signed message-digest, so verify must throw
    // CMSSignatureException rather than return.
    assertThrows(CMSSignatureException.class, () -> sd.verify(0));
  }
}
