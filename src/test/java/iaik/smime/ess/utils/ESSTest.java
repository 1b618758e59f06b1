/*
 * Runs the ESS examples of SMimeExample (ESS attributes and security labels, signed receipts, mail
 * list expansion) and checks their summary strings, including the refusals. It then checks how
 * MLA.resolve handles a signature whose signer certificate cannot be found, depending on
 * setStopOnInvalidSignature. setup() and the temporary dir are prepared once, as in the S/MIME
 * tests.
 */
package iaik.smime.ess.utils;

import static examples.SMimeExample.*;
import static org.junit.jupiter.api.Assertions.*;

import examples.SMimeExample;
import iaik.cms.CertificateNotFoundException;
import iaik.smime.SignedContent;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ESS jobs 8-10 as in examples.SMimeExample, and their error paths. */
class ESSTest {

  @TempDir
  static File tmp;

  @BeforeAll
  static void init() throws Exception {
    setup();
    SMimeExample.dir = tmp;
  }

  @Test
  void essAttributesAndSecurityLabel() throws Exception {
    String r = essAttributes();
    // The summary must name all three attributes; r is shown if one is missing.
    assertTrue(r.contains("receiptRequest") && r.contains("signingCertificateV2") && r.contains("mlExpandHistory"), r);
    assertTrue(r.contains("label confidential \"example only\"; receipts to [alice@example.com]"), r);
    // The classification in the label makes the security-label check refuse the message.
    assertTrue(securityLabelRefused().startsWith("refused: classification confidential"));
  }

  @Test
  void signedReceipt() throws Exception {
    assertTrue(receipt(false).endsWith("validated against the kept digests"));
  }

  @Test
  void receiptForAnotherMessageFails() throws Exception {
    // A receipt checked against another message's digests must be refused.
    assertTrue(receipt(true).contains("against the other mail's digests refused"));
  }

  @Test
  void mailListAgent() throws Exception {
    assertTrue(mailList(false).endsWith("Bob decrypted, signature of CN=Alice verified, text back"));
  }

  @Test
  void mailListLoopFails() throws Exception {
    // Expanding again at the same agent is refused because the agent is already listed in the
    // expansion history.
    assertTrue(mailList(true).contains("the mail list agent is already in the MLExpansionHistory"));
  }

  @Test
  void signerCertificateMissing() throws Exception {
    // The expected CertificateNotFoundException below shows this message gives the verifier no
    // signer certificate.
    SignedContent sc = new SignedContent(false);
    sc.setText(TEXT);
    sc.addSigner(aliceKeys.getPrivate(), aliceCert);
    MimeMessage msg = writeAndRead(message("no certificates", sc), "no-cert.eml");
    MLA mla = new MLA();
    // With stopping off, resolve keeps going and records the failure in the signer's result
    // instead of throwing.
    mla.setStopOnInvalidSignature(false);
    ESSLayers layers = mla.resolve(msg);
    // Both layers are still resolved despite the failed signature.
    assertEquals(2, layers.getNumberOfLayers());
    SignerInfoVerificationResult r = ((SignedESSLayer) layers.getOutermostLayer()).getSignerInfoVerificationResults()[0];
    assertTrue(r.getSignatureException() instanceof CertificateNotFoundException);
    mla.setStopOnInvalidSignature(true);
    // The same message with stopping on makes resolve throw ESSLayerException.
    assertThrows(ESSLayerException.class, () -> mla.resolve(msg));
  }
}
