/*
 * Checks CMSVerifyUtils.verifyCertificate on a signer chain that ServerModulesExample.setUp builds
 * once in a shared temporary directory, with the PKI profile's trust store pointed at a trust
 * directory that does or does not hold the root.
 */
package iaik.server.cmspdfverify;

import static org.junit.jupiter.api.Assertions.*;

import examples.ServerModulesExample;
import iaik.logging.impl.TransactionIdImpl;
import iaik.x509.X509Certificate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: validation of a signer certificate against the trust store of a PKI profile. */
class CMSVerifyUtilsTest {

  @TempDir
  static Path dir;

  static X509Certificate[] chain;

  @BeforeAll
  static void init() throws Exception {
    chain = ServerModulesExample.setUp(dir);
  }

  /**
   * Validates the end entity chain[0] with its full chain at the given time, so only the trust
   * directory and the time vary between tests.
   */
  static CertificateValidationResult validate(Path trust, Date time) {
    return CMSVerifyUtils.verifyCertificate(chain[0], chain, time, ServerModulesExample.pkiProfile(trust), null,
        new TransactionIdImpl("test"));
  }

  @Test
  void trustedSigner() {
    CertificateValidationResult result = validate(dir.resolve("trust"), new Date());
    assertEquals(CertificateValidationResult.TRUSTED, result.getValidationResult());
    assertEquals(chain[0], result.getCertificateChain().get(0));
    assertFalse(result.isQualifiedCertificate());
  }

  @Test
  void untrustedSigner() throws Exception {
    // An empty trust directory leaves no root to anchor the chain.
    Path empty = Files.createDirectories(dir.resolve("empty"));
    assertEquals(CertificateValidationResult.UNTRUSTED_NO_TRUSTED_ROOT, validate(empty, new Date()).getValidationResult());
  }

  @Test
  void outsideValidityPeriod() {
    // Two years ahead: 730 days times 86400000 ms is 63072000000 ms, and the long literal keeps
    // the product from overflowing int; the signer certificate is expected to have expired by
    // then.
    Date later = new Date(System.currentTimeMillis() + 2 * 365 * 86400000L);
    assertEquals(CertificateValidationResult.UNTRUSTED_OUTSIDE_VALIDITY_PERIOD,
        validate(dir.resolve("trust"), later).getValidationResult());
  }
}
