/*
 * Checks that the key module finds the signer's key entry, returns its certificate chain, and
 * makes signature values that the JCA verifies. It also checks the errors for a rejecting
 * selector, an unsupported algorithm and unknown key ids. ServerModulesExample.setUp runs once
 * before the key module is obtained, and every test reuses both of them.
 */
package iaik.server.modules.keys;

import static org.junit.jupiter.api.Assertions.*;

import examples.ServerModulesExample;
import iaik.logging.impl.TransactionIdImpl;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: key selection and signature values through the key module over a PKCS#12 key store. */
class KeyModuleTest {

  static final byte[] DATA = "some text".getBytes(StandardCharsets.UTF_8);

  @TempDir
  static Path dir;

  static X509Certificate[] chain;

  static KeyModule keys;

  @BeforeAll
  static void init() throws Exception {
    chain = ServerModulesExample.setUp(dir);
    // The module is obtained only after setUp has prepared the key store it reads.
    keys = KeyModuleFactory.getInstance(new TransactionIdImpl("test"));
  }

  @Test
  void signWithSelectedKey() throws Exception {
    // A selector that rejects every certificate makes selection throw UnavailableKeyException
    // rather than return null.
    assertThrows(UnavailableKeyException.class, () -> keys.selectPrivateKeyEntryID(keys.getPrivateKeyEntryIDs(), c -> false));
    KeyEntryID id = keys.selectPrivateKeyEntryID(keys.getPrivateKeyEntryIDs(), c -> true);
    // The entry's chain must equal the chain setUp returned, element by element and in the same
    // order.
    assertEquals(Arrays.asList(chain), keys.getPrivateKeyEntry(id).getCertificateChain());

    Signature v = Signature.getInstance("SHA256withRSA");
    v.initVerify(chain[0].getPublicKey());
    v.update(DATA);
    assertTrue(v.verify(keys.createSignatureValue(DATA, id, "SHA256withRSA")));
    // NONEwithRSA checks a PKCS#1 v1.5 signature over the bytes as given, without hashing. This
    // shows createRawSignatureValue signs DATA itself.
    v = Signature.getInstance("NONEwithRSA");
    v.initVerify(chain[0].getPublicKey());
    v.update(DATA);
    assertTrue(v.verify(keys.createRawSignatureValue(DATA, id, "RSA")));
    // The key is RSA, so asking for an ECDSA signature is refused.
    assertThrows(AlgorithmUnavailableException.class, () -> keys.createSignatureValue(DATA, id, "SHA256withECDSA"));
  }

  @Test
  void unknownKey() {
    // The module id is the real software one, but alias, issuer and serial match no entry.
    KeyEntryID unknown = new KeyEntryID(DefaultCompositeKeyModuleConfiguration.SOFTWARE_MODULE_ID, "nobody",
        "CN=nobody", BigInteger.ONE);
    assertThrows(UnknownKeyException.class, () -> keys.createSignatureValue(DATA, unknown, "SHA256withRSA"));
    // A known serial number under an unknown module id is also UnknownKeyException.
    assertThrows(UnknownKeyException.class, () -> keys.getPrivateKeyEntry(
        new KeyEntryID("NoSuchModule", "signer", "CN=Example CA", chain[0].getSerialNumber())));
  }
}
