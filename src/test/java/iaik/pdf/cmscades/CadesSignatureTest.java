/*
 * Tests CAdES signing, parsing and verification against an in-process time stamp server and OCSP
 * responder that share one test PKI. The servers are started once before all tests and closed
 * after them. The helper cadesT builds an encapsulated CAdES-T signature that the parsing, upgrade
 * and archive tests reuse as input. Revocation is simulated through the shared revoked map, and
 * time stamp refusal through a switch on the server. Tests set either one and undo it in a finally
 * block, so later tests see an unrevoked signer and a working TSA again.
 */
package iaik.pdf.cmscades;

import static org.junit.jupiter.api.Assertions.*;

import examples.PdfExample;
import iaik.cms.SignedData;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.asn1objects.SpUserNotice;
import iaik.pdf.itext.TSAClientIAIK;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.pdf.parameters.CadesTParameters;
import iaik.security.provider.IAIK;
import iaik.stubs.server.OcspServer;
import iaik.stubs.server.TimeStampServer;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** CAdES signatures (make, parse, verify, upgrade to LTA) and the OCSP and time stamp helpers. */
class CadesSignatureTest {

  static PdfExample.Pki pki;
  static TimeStampServer tsa;
  static OcspServer ocsp;
  /**
   * Handed to the OCSP server at start-up; the tests expect that an entry keyed by a certificate
   * serial number makes the server report that certificate as revoked, so every test that adds one
   * must clear it afterwards.
   */
  static Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
  static final byte[] DATA = "CAdES test content".getBytes();

  @BeforeAll
  static void start() throws Exception {
    // The IAIK provider is registered before the PKI or either server is created, since those
    // build on its algorithms.
    IAIK.addAsProvider();
    pki = new PdfExample.Pki();
    tsa = new TimeStampServer(pki.tsaKey, pki.tsaCert, pki.caCert);
    ocsp = new OcspServer(pki.caCert, pki.caKey, pki.caCert, revoked);
  }

  @AfterAll
  static void stop() {
    tsa.close();
    ocsp.close();
  }

  // a CAdES-T signature with signature and content time stamp, encoded as stream
  static byte[] cadesT() throws Exception {
    // IMPLICIT encapsulates DATA in the signed data, so whoever parses this output needs no
    // separate content.
    CadesSignatureStream signature = new CadesSignatureStream(new ByteArrayInputStream(DATA), SignedData.IMPLICIT);
    CadesTParameters params = new CadesTParameters(tsa.getUrl());
    params.setDigestAlgorithm("SHA-256");
    // Besides the signature time stamp from the parameters' URL, a content time stamp is requested
    // from the same server; makeParseVerify reads both back and verifies them.
    params.setContentTimestampProperties(tsa.getUrl(), null, null);
    signature.addSignerInfo(pki.signerKey, pki.chain, params);
    return signature.getEncodedSignedDataStream().toByteArray();
  }

  @Test
  void makeParseVerify() throws Exception {
    CadesSignatureStream parsed = new CadesSignatureStream(new ByteArrayInputStream(cadesT()));
    // Verifying signer 0 returns the certificate that checked the signature, which must be the
    // test signer's.
    assertEquals(pki.signerCert, parsed.verifySignatureValue(0));
    parsed.verifySignatureTimestampImprint(0);
    assertEquals(1, parsed.getSignatureTimeStamps(0).length);
    parsed.getSignatureTimeStamps(0)[0].verifyTimeStampToken(null);
    parsed.getContentTimeStamps(0)[0].verifyTimeStampToken(null);

    // EXPLICIT leaves the content out of the encoding, so each parse below passes the content next
    // to the encoded bytes; with other bytes the digest no longer matches and verification must
    // throw.
    CadesSignature detached = new CadesSignature(DATA, SignedData.EXPLICIT);
    detached.addSignerInfo(pki.signerKey, pki.chain, new CadesTParameters(tsa.getUrl()));
    byte[] encoded = detached.encodeSignature();
    new CadesSignature(encoded, DATA).verifySignatureValue(0);
    CadesSignature changed = new CadesSignature(encoded, "changed".getBytes());
    assertThrows(iaik.cms.CMSSignatureException.class, () -> changed.verifySignatureValue(0));
  }

  @Test
  void userNoticeWithNoticeRefOnly() throws Exception {
    // The explicit text is empty, so only the notice reference (organization and the numbers 1 and
    // 2) is expected to survive an encode and decode round, and the text comes back as null.
    SpUserNotice notice = new SpUserNotice("", "Organization", new int[] { 1, 2 });
    SpUserNotice decoded = new SpUserNotice(notice.toASN1Object());
    assertEquals("Organization", decoded.getNoticeReferenceOrganization());
    assertNull(decoded.getExplicitText());
  }

  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  void upgradeToLta(boolean atsHashIndexv3) throws Exception {
    ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
    // The content is encapsulated, so no detached data is passed; the third argument receives the
    // upgraded encoding once encodeUpgradedSignature is called.
    CadesSignature signature = new CadesSignature(cadesT(), (byte[]) null, upgraded);
    CadesLTAParameters params = new CadesLTAParameters(tsa.getUrl(), null, null);
    params.setUseAtsHashIndexv3(atsHashIndexv3);
    // The archive details are the TSA certificate, a CRL and a fresh OCSP response for the signer,
    // which needs the responder running.
    params.addArchiveDetails(new X509Certificate[] { pki.tsaCert }, new iaik.x509.X509CRL[] { pki.crl() },
        new OCSPResponse[] { OcspResponseUtil.createOcspResponse(pki.signerCert, pki.caCert, ocsp.getUrl()) });
    signature.addArchiveTimeStamp(0, params);
    signature.encodeUpgradedSignature();

    CadesSignature lta = new CadesSignature(upgraded.toByteArray(), (byte[]) null);
    lta.verifySignatureValue(0);
    ArchiveTimeStampv3[] archiveTimeStamps = lta.getArchiveTimeStamps(0);
    assertEquals(1, archiveTimeStamps.length);
    archiveTimeStamps[0].verifyTimeStampToken(null);
    // The flag decides which hash index attribute the archive time stamp token carries among its
    // unsigned attributes, so the expected OID switches with it.
    assertNotNull(archiveTimeStamps[0].getTimeStampToken().getSignerInfo()
        .getUnsignedAttribute(atsHashIndexv3 ? AtsHashIndexv3.oid : AtsHashIndex.oid));
  }

  @Test
  void twoArchiveTimeStampsKept() throws Exception {
    ByteArrayOutputStream upgraded = new ByteArrayOutputStream();
    CadesSignature signature = new CadesSignature(cadesT(), (byte[]) null, upgraded);
    signature.addArchiveTimeStamp(0, new CadesLTAParameters(tsa.getUrl(), null, null));
    // A second archive time stamp on the same signer must be kept next to the first rather than
    // replace it, while the count of signature time stamps stays at one.
    signature.addArchiveTimeStamp(0, new CadesLTAParameters(tsa.getUrl(), null, null));
    signature.encodeUpgradedSignature();

    CadesSignature lta = new CadesSignature(upgraded.toByteArray(), (byte[]) null);
    assertEquals(2, lta.getArchiveTimeStamps(0).length);
    assertEquals(1, lta.getSignatureTimeStamps(0).length);
    lta.getArchiveTimeStamps(0)[1].verifyTimeStampToken(null);
  }

  @Test
  void ocspAndTimeStampRequests() throws Exception {
    OCSPResponse response = OcspResponseUtil.createOcspResponse(pki.signerCert, pki.caCert, ocsp.getUrl());
    assertEquals(CertStatus.good,
        OcspResponseUtil.getOCSPResponseCertStatus(response, pki.signerCert, pki.caCert, null).getCertStatus());
    // Once the signer's serial is listed, the responder answers revoked, and createOcspResponse is
    // expected to throw rather than return that response.
    revoked.put(pki.signerCert.getSerialNumber(), new Date());
    try {
      assertThrows(CmsCadesException.class,
          () -> OcspResponseUtil.createOcspResponse(pki.signerCert, pki.caCert, ocsp.getUrl()));
    } finally {
      revoked.clear();
    }

    TimeStampToken token = TimeStampTokenUtil.getTimeStampTokenWithHashing(DATA, tsa.getUrl());
    TimeStampTokenUtil.verifyTimestamp(token, null, DATA);
    assertThrows(CmsCadesException.class, () -> TimeStampTokenUtil.verifyTimestamp(token, null, "other".getBytes()));
    // The iText TSA client takes an already computed 20-byte hash instead of the data and must get
    // a non-empty token back.
    assertTrue(new TSAClientIAIK(tsa.getUrl()).getTimeStampToken(new byte[20]).length > 0);
    // While refusing, the server turns requests down and getTimeStampTokenWithHashing must throw;
    // the finally block switches it back for the other tests.
    tsa.setRefusing(true);
    try {
      assertThrows(CmsCadesException.class, () -> TimeStampTokenUtil.getTimeStampTokenWithHashing(DATA, tsa.getUrl()));
    } finally {
      tsa.setRefusing(false);
    }
  }
}
