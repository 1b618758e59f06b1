/*
 * Checks the extended validation of an XML signature built by ServerModulesExample, with and
 * without XAdES properties, at the B-B level against the trust data under the temporary directory.
 * In both cases the signature value holds; only the AdES part differs.
 */
package iaik.server.modules.xmlverify;

import static org.junit.jupiter.api.Assertions.*;

import examples.ServerModulesExample;
import iaik.esi.sva.SVAConstants;
import iaik.logging.impl.TransactionIdImpl;
import iaik.server.modules.crypto.CryptoModuleFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: the extended validation of XML signatures with and without XAdES properties. */
class XMLExtendedSignatureValidatorTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void init() throws Exception {
    ServerModulesExample.setUp(dir);
    CryptoModuleFactory.getInstance(null); // installs the providers
  }

  static ExtendedXMLSignatureVerificationResult validate(boolean xades) throws Exception {
    // The level requested is B-B, and trust is read from the trust folder that setUp created under
    // dir.
    return ServerModulesExample.validateXML(ServerModulesExample.xmlSignature("some text", xades), "B-B",
        ServerModulesExample.pkiProfile(dir.resolve("trust")), new TransactionIdImpl("test"));
  }

  @Test
  void xadesSignature() throws Exception {
    ExtendedXMLSignatureVerificationResult result = validate(true);
    assertTrue(result.isSignatureValid());
    // With XAdES properties, the extended report passes fully and the level result is VALID.
    assertEquals(SVAConstants.Status.TOTAL_PASSED, result.getExtendedValidationReport().getStatus());
    assertEquals("VALID", result.getAdESFormVerificationResult().getLevelValidationResult().getResultCode());
  }

  @Test
  void noXAdESProperties() throws Exception {
    ExtendedXMLSignatureVerificationResult result = validate(false);
    assertTrue(result.isSignatureValid());
    // Without XAdES properties the signature is still valid, but the extended report and the AdES
    // level both give ERROR rather than INVALID.
    assertEquals(SVAConstants.Status.ERROR, result.getExtendedValidationReport().getStatus());
    assertEquals("ERROR", result.getAdESFormVerificationResult().getLevelValidationResult().getResultCode());
  }
}
