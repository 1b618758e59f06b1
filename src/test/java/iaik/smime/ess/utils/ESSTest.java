package iaik.smime.ess.utils;

import static examples.SMimeExample.*;
import static org.junit.jupiter.api.Assertions.*;

import examples.SMimeExample;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ReceiptContent;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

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
    assertTrue(r.contains("receiptRequest") && r.contains("signingCertificateV2") && r.contains("mlExpandHistory"), r);
    assertTrue(r.contains("label confidential \"example only\"; receipts to [alice@example.com]"), r);
    assertTrue(securityLabelRefused().startsWith("refused: classification confidential"));
  }

  @Test
  void signedReceipt() throws Exception {
    assertTrue(receipt(false).endsWith("validated against the kept digests"));
  }

  @Test
  void receiptForAnotherMessageFails() throws Exception {
    SenderAndReceiptContentDigest[] kept = new SenderAndReceiptContentDigest[1], keptOther = kept.clone();
    MimeMessage received = receiptRequestMail("r1.eml", kept);
    receiptRequestMail("r2.eml", keptOther);
    MimeMessage receipt = new SignedReceipt(received, "bob@example.com").createReceiptMessage(bobKeys.getPrivate(),
        new X509Certificate[] {bobCert}, bobCert, alg(AlgorithmID.sha256), alg(AlgorithmID.rsaEncryption), null, false,
        session, "Receipt");
    ReceiptContent rc = (ReceiptContent) writeAndRead(receipt, "receipt.eml").getContent();
    assertThrows(ESSException.class, () -> keptOther[0].validate(rc));
    kept[0].validate(rc);
  }

  @Test
  void mailListAgent() throws Exception {
    assertTrue(mailList(false).endsWith("Bob decrypted, signature of CN=Alice verified, text back"));
  }

  @Test
  void mailListLoopFails() throws Exception {
    MLA mla = mla();
    MimeMessage expanded = expand(mla, toList("l1.eml"), "l2.eml");
    ESSLayerException ex = assertThrows(ESSLayerException.class, () -> expand(mla, expanded, "l3.eml"));
    assertEquals(ESSLayerException.MAIL_LIST_EXPANSION_LOOP, ex.getReason());
  }
}
