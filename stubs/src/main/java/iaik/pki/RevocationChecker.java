// Part of the stand-in for the outside package iaik.pki: gets the revocation status of a
// certificate from given OCSP responses and CRLs, the CRLs of the cert stores and, unless only
// given data may be used, the OCSP responder of the certificate's AIA extension and its CRL
// distribution points (and alternative ones configured for its issuer), fetched over HTTP.
package iaik.pki;

import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationStatusRevoked;
import iaik.pki.revocation.RevocationStatusUnknown;
import iaik.pki.store.certstore.CertificateFinder;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

class RevocationChecker {

  private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

  private final DefaultPKIConfiguration config;
  private final PKIProfile profile;
  private final CertificateFinder finder;

  RevocationChecker(DefaultPKIConfiguration config, PKIProfile profile, CertificateFinder finder) {
    this.config = config;
    this.profile = profile;
    this.finder = finder;
  }

  /**
   * A source saying "revoked" wins; otherwise the newest source with a definite status, else the
   * newest one at all.
   */
  RevocationInfo check(X509Certificate cert, X509Certificate issuer, Date time, X509CRL[] crls,
      OCSPResponse[] ocsps, boolean online) throws PKIException {
    Map<RevocationSource, RevocationStatus> found =
        new LinkedHashMap<RevocationSource, RevocationStatus>();
    String unknown = "NoRevocationInformation";
    for (OCSPResponse r : ocsps == null ? new OCSPResponse[0] : ocsps) {
      try {
        ocsp(r, r.getEncoded(), cert, issuer, time, found);
      } catch (Exception e) {
        // not a usable response
      }
    }
    for (X509CRL c : crls == null ? new X509CRL[0] : crls) {
      try {
        java.security.cert.X509CRL parsed = parse(c.getEncoded());
        if (issuedBy(parsed, issuer)) {
          add(new MemoryCRLRevocationSource(c, parsed, issuer), crl(parsed, cert, time), time, found);
        }
      } catch (Exception e) {
        // not a usable CRL
      }
    }
    for (Map.Entry<File, java.security.cert.X509CRL> e : finder.getCRLs().entrySet()) {
      if (issuedBy(e.getValue(), issuer)) {
        add(new DBCRLRevocationSource(e.getKey(), e.getValue(), issuer), crl(e.getValue(), cert, time),
            time, found);
      }
    }
    if (found.isEmpty() && online && profile.getUseAuthorityInfoAccess()) {
      for (String url : urls(cert, AccessDescription.id_ad_ocsp)) {
        try {
          CertificateID id = new CertificateID(digests().get(CertificateID.HASH_SHA1),
              new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
          byte[] enc = http(url, new OCSPReqBuilder().addRequest(id).build().getEncoded());
          if (!ocsp(new OCSPResponse(enc), enc, cert, issuer, time, found)) {
            unknown = "ServiceUnavailable";
          }
        } catch (Exception e) {
          unknown = "ServiceUnavailable";
        }
      }
    }
    if (found.isEmpty() && online) {
      List<String> dps = new ArrayList<String>(alternativeDPs(issuer));
      dps.addAll(urls(cert, null));
      for (String url : dps) {
        try {
          byte[] enc = http(url, null);
          java.security.cert.X509CRL parsed = parse(enc);
          if (issuedBy(parsed, issuer)) {
            add(new MemoryCRLRevocationSource(new X509CRL(enc), parsed, issuer),
                crl(parsed, cert, time), time, found);
          }
        } catch (Exception e) {
          unknown = "ServiceUnavailable";
        }
      }
    }
    RevocationSource best = null;
    for (Map.Entry<RevocationSource, RevocationStatus> e : found.entrySet()) {
      if (best == null || rank(e.getValue()) > rank(found.get(best)) || rank(e.getValue()) == rank(
          found.get(best)) && rank(e.getValue()) < 3 && e.getKey().getTime().after(best.getTime())) {
        best = e.getKey();
      }
    }
    return best == null
        ? new RevocationInfo(cert, new ArrayList<RevocationSource>(), new RevocationStatusUnknown(unknown))
        : new RevocationInfo(cert, new ArrayList<RevocationSource>(Collections.singleton(best)),
            found.get(best));
  }

  private static int rank(RevocationStatus s) {
    return s instanceof RevocationStatusRevoked ? 3
        : s instanceof RevocationStatusUnknown
            && !"CertificateOnHold".equals(((RevocationStatusUnknown) s).getUnknownReason()) ? 1 : 2;
  }

  /** Keeps the source unless it is older than the profile's maximum revocation age. */
  private void add(RevocationSource source, RevocationStatus status, Date time,
      Map<RevocationSource, RevocationStatus> found) {
    int maxAge = profile.getMaxRevocationAge();
    if (maxAge <= 0
        || source.getTime().getTime() >= time.getTime() - TimeUnit.HOURS.toMillis(maxAge)) {
      found.put(source, status);
    }
  }

  private static boolean issuedBy(java.security.cert.X509CRL crl, X509Certificate issuer) {
    if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
      return false;
    }
    try {
      crl.verify(issuer.getPublicKey());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static RevocationStatus crl(java.security.cert.X509CRL crl, X509Certificate cert,
      Date time) {
    X509CRLEntry entry = crl.getRevokedCertificate(cert);
    CRLReason reason = entry == null ? null : entry.getRevocationReason();
    if (entry == null || !entry.getRevocationDate().before(time)
        || reason == CRLReason.REMOVE_FROM_CRL) {
      return new RevocationStatus(RevocationStatus.VALID);
    }
    return reason == CRLReason.CERTIFICATE_HOLD ? new RevocationStatusUnknown("CertificateOnHold")
        : new RevocationStatusRevoked(entry.getRevocationDate(),
            reason == null ? "UNSPECIFIED" : reason.name());
  }

  /** Adds the single response for cert from a successful, properly signed response. */
  private boolean ocsp(OCSPResponse response, byte[] enc, X509Certificate cert,
      X509Certificate issuer, Date time, Map<RevocationSource, RevocationStatus> found)
      throws Exception {
    OCSPResp resp = new OCSPResp(enc);
    if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
      return false;
    }
    BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
    X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
    for (SingleResp single : basic.getResponses()) {
      CertificateID id = single.getCertID();
      if (!id.getSerialNumber().equals(cert.getSerialNumber())
          || !id.matchesIssuer(issuerHolder, digests()) || !signed(basic, issuer)) {
        continue;
      }
      Object st = single.getCertStatus();
      RevocationStatus status = new RevocationStatus(RevocationStatus.VALID);
      if (st instanceof RevokedStatus) {
        RevokedStatus r = (RevokedStatus) st;
        int reason = r.hasRevocationReason() ? r.getRevocationReason() : 0;
        if (r.getRevocationTime().before(time) && reason != CRLReason.REMOVE_FROM_CRL.ordinal()) {
          status = reason == CRLReason.CERTIFICATE_HOLD.ordinal()
              ? new RevocationStatusUnknown("CertificateOnHold")
              : new RevocationStatusRevoked(r.getRevocationTime(), reason < CRLReason.values().length
                  ? CRLReason.values()[reason].name() : "UNSPECIFIED");
        }
      } else if (st != null) {
        status = new RevocationStatusUnknown("UnknownCertificate");
      }
      add(new OCSPRevocationSource(response, issuer, single.getThisUpdate(), single.getNextUpdate()),
          status, time, found);
      return true;
    }
    return false;
  }

  /** Signed by the issuer itself or by a responder certificate the issuer gave OCSPSigning. */
  private static boolean signed(BasicOCSPResp basic, X509Certificate issuer) throws Exception {
    JcaContentVerifierProviderBuilder verifiers =
        new JcaContentVerifierProviderBuilder().setProvider(PKIModule.BC);
    if (basic.isSignatureValid(verifiers.build(issuer.getPublicKey()))) {
      return true;
    }
    for (X509CertificateHolder h : basic.getCerts()) {
      java.security.cert.X509Certificate responder = (java.security.cert.X509Certificate)
          CertificateFactory.getInstance("X.509").generateCertificate(
              new ByteArrayInputStream(h.getEncoded()));
      try {
        if (responder.getExtendedKeyUsage() != null
            && responder.getExtendedKeyUsage().contains(OCSP_SIGNING)
            && h.isSignatureValid(verifiers.build(issuer.getPublicKey()))
            && basic.isSignatureValid(verifiers.build(responder.getPublicKey()))) {
          return true;
        }
      } catch (Exception e) {
        // not this responder
      }
    }
    return false;
  }

  private List<String> alternativeDPs(X509Certificate issuer) {
    try {
      String hash = String.format("%040x",
          new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(issuer.getEncoded())));
      List<String> dps = config.getAlternativeDPsFromIssuerCertHash().get(hash);
      return dps == null ? Collections.<String>emptyList() : dps;
    } catch (Exception e) {
      return Collections.emptyList();
    }
  }

  private static DigestCalculatorProvider digests() throws Exception {
    return new JcaDigestCalculatorProviderBuilder().setProvider(PKIModule.BC).build();
  }

  private static java.security.cert.X509CRL parse(byte[] enc) throws Exception {
    return (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
        .generateCRL(new ByteArrayInputStream(enc));
  }

  /**
   * The http URLs of the CRL distribution points (method null) or of the AIA entries with the
   * given access method.
   */
  static List<String> urls(X509Certificate cert, ASN1ObjectIdentifier method) {
    List<String> urls = new ArrayList<String>();
    List<GeneralName> names = new ArrayList<GeneralName>();
    try {
      byte[] ext = cert.getExtensionValue(method == null ? Extension.cRLDistributionPoints.getId()
          : Extension.authorityInfoAccess.getId());
      if (ext == null) {
        return urls;
      }
      ASN1Primitive value = JcaX509ExtensionUtils.parseExtensionValue(ext);
      if (method == null) {
        for (DistributionPoint dp : CRLDistPoint.getInstance(value).getDistributionPoints()) {
          DistributionPointName n = dp.getDistributionPoint();
          if (n != null && n.getType() == DistributionPointName.FULL_NAME) {
            names.addAll(java.util.Arrays.asList(GeneralNames.getInstance(n.getName()).getNames()));
          }
        }
      } else {
        for (AccessDescription ad : AuthorityInformationAccess.getInstance(value)
            .getAccessDescriptions()) {
          if (ad.getAccessMethod().equals(method)) {
            names.add(ad.getAccessLocation());
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      return urls;
    }
    for (GeneralName g : names) {
      if (g.getTagNo() == GeneralName.uniformResourceIdentifier) {
        String url = DERIA5String.getInstance(g.getName()).getString();
        if (url.startsWith("http://") || url.startsWith("https://")) {
          urls.add(url);
        }
      }
    }
    return urls;
  }

  /** GET, or POST of an OCSP request when body is given. */
  static byte[] http(String url, byte[] body) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(10000);
    con.setReadTimeout(10000);
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/ocsp-request");
      try (OutputStream out = con.getOutputStream()) {
        out.write(body);
      }
    }
    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException(url + ": HTTP " + con.getResponseCode());
    }
    try (InputStream in = con.getInputStream()) {
      return in.readAllBytes();
    } finally {
      con.disconnect();
    }
  }
}
