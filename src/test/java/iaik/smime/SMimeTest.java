/*
 * Runs the S/MIME examples of SMimeExample (signing, certs-only, encryption, compression,
 * certificate request, trust) and checks the summary strings they return. It also covers failure
 * paths, reading by Bouncy Castle, and sending through a local GreenMail SMTP server. setup() runs
 * once, and SMimeExample.dir points at a temporary folder, so every example writes its .eml files
 * there. Most tests write a message and read it back with writeAndRead before looking at its
 * content.
 */
package iaik.smime;

import static examples.SMimeExample.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import examples.SMimeExample;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The S/MIME jobs 1-7, each made and read back as in examples.SMimeExample, and their error paths. */
class SMimeTest {

  @TempDir
  static File tmp;

  @BeforeAll
  static void init() throws Exception {
    // setup() comes from the static import of SMimeExample and prepares the keys, certificates and
    // session used by all tests.
    setup();
    // The examples write their files into this folder; signedAndEncryptedFile checks one of them
    // afterwards.
    SMimeExample.dir = tmp;
  }

  @Test
  void signed() throws Exception {
    // Both variants chosen by the flag must verify Alice's signature and give the text back.
    assertTrue(SMimeExample.signed(false).endsWith("CN=Alice verified, text back"));
    assertTrue(SMimeExample.signed(true).endsWith("CN=Alice verified, text back"));
    assertEquals("certs-only.eml: certs-only, 2 certificates", certsOnly());
  }

  @Test
  void changedBodyFails() throws Exception {
    // A changed body is reported in the returned text starting with "refused: ", not thrown.
    assertTrue(changedBody().startsWith("refused: "));
  }

  @Test
  void encryptedAndCompressed() throws Exception {
    // The key length must match the algorithm: 256 for AES-256-CBC and 128 for AES-128-GCM or CBC.
    assertTrue(encrypted(new EncryptedContent(), AlgorithmID.aes256_CBC, 256).endsWith("text back"));
    assertTrue(encrypted(new AuthEncryptedContent(), AlgorithmID.aes128_GCM, 128).startsWith("auth-encrypted.eml: AuthEncryptedContent"));
    assertTrue(compressed().endsWith("text back"));
  }

  @Test
  void authEncryptedBodyReadByBouncyCastle() throws Exception {
    EncryptedContent ec = encryptedText(new AuthEncryptedContent(), AlgorithmID.aes128_GCM, 128);
    MimeMessage msg = writeAndRead(message("encrypted", ec), "bc.eml");
    // Bouncy Castle parses the auth-enveloped data and decrypts it for Bob by key transport. Only
    // the end of the body is compared with TEXT.
    CMSAuthEnvelopedData bc = new CMSAuthEnvelopedData(msg.getInputStream().readAllBytes());
    byte[] body = bc.getRecipientInfos().iterator().next().getContent(new JceKeyTransAuthEnvelopedRecipient(bobKeys.getPrivate()));
    assertTrue(new String(body, StandardCharsets.US_ASCII).endsWith(TEXT));
  }

  @Test
  void wrongRecipientKeyFails() throws Exception {
    EncryptedContent ec = encryptedText(new EncryptedContent(), AlgorithmID.aes128_CBC, 128);
    EncryptedContent back = (EncryptedContent) writeAndRead(message("encrypted", ec), "wrong.eml").getContent();
    // Alice's certificate matches no recipient of a message made for Bob, so finding the recipient
    // fails with SMimeException.
    assertThrows(SMimeException.class, () -> back.decryptSymmetricKey(aliceKeys.getPrivate(), aliceCert));
    // Using index 0 with Alice's key may fail when the key is decrypted or later when the content
    // is read. Both calls therefore share one lambda, and any exception is accepted.
    assertThrows(Exception.class, () -> {
      back.decryptSymmetricKey(aliceKeys.getPrivate(), 0);
      back.getContent();
    });
  }

  @Test
  void signedAndEncryptedFile() throws Exception {
    assertTrue(signedAndEncrypted().endsWith("decrypted, signature of CN=Alice verified, text back"));
    assertTrue(new File(tmp, "signed-encrypted.eml").length() > 0);
  }

  @Test
  void certificateRequest() throws Exception {
    assertEquals("request.eml: request of CN=Alice, signature valid", SMimeExample.certificateRequest());
  }

  @Test
  void smtp() throws Exception {
    // dynamicPort lets GreenMail pick a free port, so port 3025 need not be free; the port
    // actually used is read back below.
    GreenMail server = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    server.start();
    try {
      String host = "localhost:" + server.getSmtp().getPort();
      SMimeExample.smtp(host, SMimeMailer.SIGNED);
      SMimeExample.smtp(host, SMimeMailer.ENCRYPTED);
      // Waits up to 5 s for both messages and fails if fewer than 2 arrive.
      assertTrue(server.waitForIncomingEmail(5000, 2));
      MimeMessage[] got = new MimeMessage[2];
      for (int i = 0; i < 2; i++) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each received message is serialized and parsed again with the example's session, so its
        // content comes back as SignedContent or EncryptedContent.
        server.getReceivedMessages()[i].writeTo(out);
        got[i] = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
      }
      // The messages are expected in the order sent: signed first, encrypted second.
      SignedContent signed = (SignedContent) got[0].getContent();
      assertEquals(aliceCert, signed.verify());
      assertEquals(TEXT, signed.getContent());
      EncryptedContent encrypted = (EncryptedContent) got[1].getContent();
      encrypted.decryptSymmetricKey(bobKeys.getPrivate(), bobCert);
      assertEquals(TEXT, encrypted.getContent());
    } finally {
      server.stop();
    }
  }

  @Test
  void mailerSendsDateAndOwnFields() throws Exception {
    GreenMail server = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    server.start();
    // The default zone is global to the JVM, so it is saved here and restored in finally.
    TimeZone zone = TimeZone.getDefault();
    // west of GMT, with half an hour, in daylight saving time on this date
    TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
    try {
      SMimeMailer mailer = new SMimeMailer("localhost:" + server.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
      mailer.setFrom("Alice", "alice@example.com");
      mailer.addTo("Bob", "bob@example.com", bobCert, (AlgorithmID) AlgorithmID.rsaEncryption.clone());
      mailer.setEncryption((AlgorithmID) AlgorithmID.aes128_CBC.clone(), 128);
      // The instant is a whole number of seconds, so it survives the Date header, which has no
      // milliseconds.
      Date date = new Date(1783000000000L);
      mailer.addDate(date);
      mailer.addAdditionalField("X-List: example");
      mailer.setText(TEXT);
      mailer.sendMail();
      assertTrue(server.waitForIncomingEmail(5000, 1));
      // The Date header must round-trip to the same instant despite the half-hour offset of the
      // default zone.
      assertEquals(date, server.getReceivedMessages()[0].getSentDate());
      assertEquals("example", server.getReceivedMessages()[0].getHeader("X-List", null));
    } finally {
      TimeZone.setDefault(zone);
      server.stop();
    }
  }

  @Test
  void detachedContentSetTwice() throws Exception {
    // false gives the two-part multipart/signed form, as the count of 2 below shows.
    SignedContent sc = new SignedContent(false);
    sc.setText("first text");
    // The second setText replaces the first, so the message still has two parts (text and
    // signature) and reads back TEXT.
    sc.setText(TEXT);
    sc.addSigner(aliceKeys.getPrivate(), aliceCert);
    MimeMessage msg = writeAndRead(message("set twice", sc), "twice.eml");
    assertEquals(2, new MimeMultipart(msg.getDataHandler().getDataSource()).getCount());
    assertEquals(TEXT, ((SignedContent) msg.getContent()).getContent());
  }

  @Test
  void standardAttributes() throws Exception {
    String r = SMimeExample.standardAttributes();
    // r is passed as the assertion message so a failure shows the whole summary.
    assertTrue(r.contains("capabilities: AES256-CBC"), r);
    assertTrue(r.endsWith("encryption key preference: Alice's certificate"), r);
  }

  @Test
  void trust() throws Exception {
    // trust() returns one line that covers a trusted chain, an untrusted self-signed certificate
    // and two e-mail address checks.
    assertEquals("chain Alice-CA trusted: true; self-signed Mallory trusted: false; "
        + "alice@example.com in Alice's certificate: true; bob@example.com: false", SMimeExample.trust());
  }
}
