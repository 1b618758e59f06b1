/*
 * Checks CAdES and PAdES baseline-level validation through ValidationExample, covering the result
 * code for each level and the text of single property results. It looks at a missing or forbidden
 * property, tampered content, settings that allow v1 properties or skip the crypto check,
 * revocation and expiry. One shared Setup is created after the IAIK provider is added and is
 * closed after all tests. The revocation and expiry tests open their own Setup in
 * try-with-resources, so the shared one is never changed.
 */
package iaik.validation.ades.cpades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.ValidationExample;
import examples.ValidationExample.Setup;
import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.pdf.cmscades.CadesSignature;
import iaik.security.provider.IAIK;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.AdESPropertyValidationResult;
import iaik.validation.utils.ValidationSettings;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaselineLevelsTest {

  private static Setup setup;

  @BeforeAll
  static void start() throws Exception {
    // The IAIK provider is registered before Setup creates any keys or signatures.
    IAIK.addAsProvider();
    setup = new Setup(null);
  }

  @AfterAll
  static void stop() {
    setup.close();
  }

  /**
   * Joins the codes in the map's iteration order, separated by spaces; for example, four VALID
   * results give "VALID VALID VALID VALID". The asserted strings assume the map iterates from B-B
   * upward.
   */
  private static String codes(Map<String, AdESLevelValidationResult> results) {
    StringBuilder codes = new StringBuilder();
    for (AdESLevelValidationResult result : results.values()) {
      codes.append(result.getResultCode()).append(' ');
    }
    return codes.toString().trim();
  }

  /** The named property's result code at the level, with the texts of its sub-results. */
  private static String property(AdESLevelValidationResult result, String name) {
    for (AdESPropertyValidationResult property : result.getPropertyResults()) {
      if (property.getName().equals(name)) {
        return property.toString();
      }
    }
    // "absent" marks a property that has no result at all, which is different from a property
    // whose text says "not present".
    return "absent";
  }

  @Test
  void cadesLevels() throws Exception {
    ValidationSettings settings = setup.settings(null);
    assertEquals("VALID VALID VALID VALID", codes(ValidationExample.validateCades(setup.cades("B-LTA", "SHA-256"), settings)));
    // a missing mandatory property: B-LT lacks the archive time stamp of B-LTA
    Map<String, AdESLevelValidationResult> lt = ValidationExample.validateCades(setup.cades("B-LT", "SHA-256"), settings);
    // B-B, B-T and B-LT hold, but B-LTA lacks its archive time stamp and is INCOMPLETE.
    assertEquals("VALID VALID VALID INCOMPLETE", codes(lt));
    assertTrue(property(lt.get("B-LTA"), "archive-time-stamp-v3").contains("not present"), lt.get("B-LTA").toString());
    byte[] broken = setup.cades("B-T", "SHA-256");
    // In ISO-8859-1, char index equals byte index, so this flips the lowest bit of the first byte
    // of the text "content". The encoding must contain that text; otherwise indexOf gives -1 and
    // the index throws.
    broken[new String(broken, "ISO-8859-1").indexOf("content")] ^= 1;
    AdESLevelValidationResult result = ValidationExample.validateCades(broken, settings).get("B-T");
    // The flipped byte makes the signature value check fail, so B-T as a whole is INVALID.
    assertEquals("INVALID", result.getResultCode());
    assertTrue(property(result, "signature value").startsWith("INVALID"));
  }

  @Test
  void padesLevels() throws Exception {
    ValidationSettings settings = setup.settings(null);
    Map<String, AdESLevelValidationResult> results = ValidationExample.validatePdf(setup.pades("B-LTA"), settings);
    assertEquals("VALID VALID VALID VALID", codes(results));
    // The LTV service property of B-LTA must mention a second time stamp.
    assertTrue(property(results.get("B-LTA"), "Service: validation material for Time Stamps in LTV").contains("TimeStamp 2"));
    // A B-T PDF holds up to B-T, and both long-term levels are INCOMPLETE.
    assertEquals("VALID VALID INCOMPLETE INCOMPLETE", codes(ValidationExample.validatePdf(setup.pades("B-T"), settings)));
  }

  @Test
  void settings() throws Exception {
    byte[] sha1 = setup.cades("B-B", "SHA-1");
    AdESLevelValidationResult v1Refused = ValidationExample.validateCades(sha1, setup.settings(null)).get("B-B");
    // Under the default settings, the signing-certificate property of this SHA-1 signature is only
    // INCOMPLETE.
    assertTrue(property(v1Refused, "signing-certificate").startsWith("INCOMPLETE"), v1Refused.toString());
    // Turning on areV1PropertiesAllowed with the same PKI profile makes B-B VALID for the same
    // bytes.
    ValidationSettings v1Allowed = new ValidationSettings.Builder(setup.settings(null).getPKIProfile())
        .areV1PropertiesAllowed(true).build();
    assertEquals("VALID", ValidationExample.validateCades(sha1, v1Allowed).get("B-B").getResultCode());

    byte[] broken = setup.cades("B-B", "SHA-256");
    broken[new String(broken, "ISO-8859-1").indexOf("content")] ^= 1;
    // With the crypto check off, the tampered content gives INCOMPLETE instead of INVALID, and the
    // message-digest property reports the mismatch.
    ValidationSettings noCryptoCheck = new ValidationSettings.Builder(setup.settings(null).getPKIProfile())
        .performCryptoCheck(false).build();
    AdESLevelValidationResult result = ValidationExample.validateCades(broken, noCryptoCheck).get("B-B");
    assertEquals("INCOMPLETE", result.getResultCode());
    assertTrue(property(result, "message-digest").contains("DOESN'T"), result.toString());
  }

  @Test
  void notAllowedProperty() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // No detached content is given, and out receives the upgraded encoding.
    CadesSignature signature = new CadesSignature(setup.cades("B-LT", "SHA-256"), (byte[]) null, out);
    // An empty certificate-values attribute is added, which a B-LT signature must not carry, so
    // the property reports "shall not be present".
    signature.getSignerInfos()[0].addUnsignedAttribute(
        new Attribute(CAdESCertificateValues.oid, new ASN1Object[] { new SEQUENCE() }));
    // The signature with the added attribute is written to out, which is validated next.
    signature.encodeUpgradedSignature();
    AdESLevelValidationResult result = ValidationExample.validateCades(out.toByteArray(), setup.settings(null)).get("B-LT");
    assertEquals("INCOMPLETE", result.getResultCode());
    assertTrue(property(result, "certificate-values").contains("shall not be present"));
  }

  @Test
  void revokedSigner() throws Exception {
    try (Setup revoked = new Setup(null)) {
      // The revocation is set one minute back, so the time stamp on the signature made next falls
      // after it.
      revoked.revoked.put(revoked.signerCert.getSerialNumber(), new Date(System.currentTimeMillis() - 60000L));
      AdESLevelValidationResult result = ValidationExample.validateCades(revoked.cades("B-T", "SHA-256"),
          revoked.settings(null)).get("B-T");
      assertEquals("INVALID", result.getResultCode());
      // The signer check reports revocation, and the time stamp is flagged as made after the
      // revocation date.
      assertTrue(property(result, "Service: Validation of signer's certificate").contains("REVOCATION"));
      assertTrue(property(result, "signature-time-stamp").contains("after revocation date"), result.toString());

      // revoked after the time stamp: it proves the signature existed before
      long now = System.currentTimeMillis();
      byte[] signature = revoked.cades("B-T", "SHA-256");
      // The signature is made now and revoked one hour ahead, and validation runs at two hours
      // ahead. B-B has no proof of time, so it is INVALID; B-T's time stamp predates the
      // revocation, so it is VALID.
      revoked.revoked.put(revoked.signerCert.getSerialNumber(), new Date(now + 3600000L));
      Map<String, AdESLevelValidationResult> results = ValidationExample.validateCades(signature,
          revoked.settings(new Date(now + 7200000L)));
      assertEquals("INVALID VALID", results.get("B-B").getResultCode() + " " + results.get("B-T").getResultCode());
    }
  }

  @Test
  void timeStampAfterExpiry() throws Exception {
    long now = System.currentTimeMillis();
    // Setup is given a date one hour back, and validation runs at two hours back. The expected
    // text shows the time stamp lies after an expiration date, which yields INCOMPLETE rather than
    // INVALID.
    try (Setup expired = new Setup(new Date(now - 3600000L))) {
      AdESLevelValidationResult result = ValidationExample.validateCades(expired.cades("B-T", "SHA-256"),
          expired.settings(new Date(now - 7200000L))).get("B-T");
      assertEquals("INCOMPLETE", result.getResultCode(), result.toString());
      assertTrue(property(result, "signature-time-stamp").contains("is after expiration date"), result.toString());
    }
  }
}
