/*
 * Checks hashing, streamed hashing and signature verification through the crypto module obtained
 * from CryptoModuleFactory, using the JCA results as the reference. It also checks that unknown
 * hash or signature algorithm names are reported with AlgorithmUnavailableException.
 */
package iaik.server.modules.crypto;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.logging.impl.TransactionIdImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/** Job 1: hashing and signature verification through the configured crypto module. */
class CryptoModuleTest {

  static final byte[] DATA = "some text".getBytes(StandardCharsets.UTF_8);

  /**
   * A non-static field, so JUnit builds a new module for each test instance.
   */
  final CryptoModule crypto = CryptoModuleFactory.getInstance(new TransactionIdImpl("test"));

  @Test
  void hashAndVerify() throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
    assertArrayEquals(hash, crypto.hash(DATA, "SHA-256"));
    // The engine hashes the stream as it is read, so getHash is only meaningful after the stream
    // has been read to its end.
    InputStreamHashEngine engine = crypto.getInputStreamHashEngine(new ByteArrayInputStream(DATA), "SHA-256");
    assertArrayEquals(DATA, engine.getInputStream().readAllBytes());
    assertArrayEquals(hash, engine.getHash());

    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(rsa.getPrivate());
    s.update(DATA);
    byte[] sig = s.sign();
    assertTrue(crypto.verifySignatureValue(DATA, sig, rsa.getPublic(), "SHA256withRSA"));
    // Data that does not match gives false rather than an exception.
    assertFalse(crypto.verifySignatureValue("other text".getBytes(), sig, rsa.getPublic(), "SHA256withRSA"));
    // The raw check takes the DER DigestInfo (algorithm id plus hash), which is exactly what
    // PKCS#1 v1.5 signs under SHA256withRSA. The same sig must therefore verify with plain RSA.
    byte[] digestInfo = new DigestInfo(AlgorithmID.sha256, hash).toByteArray();
    assertTrue(crypto.verifyRawSignatureValue(digestInfo, sig, rsa.getPublic(), "RSA"));
  }

  @Test
  void unavailableAlgorithm() throws Exception {
    assertThrows(AlgorithmUnavailableException.class, () -> crypto.hash(DATA, "NO-SUCH-HASH"));
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // An unknown signature algorithm also gives AlgorithmUnavailableException rather than false.
    assertThrows(AlgorithmUnavailableException.class,
        () -> crypto.verifySignatureValue(DATA, new byte[256], rsa.getPublic(), "NOSUCHwithRSA"));
  }
}
