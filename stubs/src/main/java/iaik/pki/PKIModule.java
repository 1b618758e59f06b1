// Stand-in for an outside library class (iaik.pki.PKIModule): builds the path from a certificate
// through the given, stored and (over AIA caIssuers) fetched certificates to a trust anchor of the
// profile's trust store, validates it at the given time with BouncyCastle's PKIX validator (shell
// model, or chain model where each certificate must have been valid when the one below it was
// issued), checks the end entity's key usage and the revocation status of each certificate.
package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.store.certstore.CertificateFinder;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.jcajce.PKIXExtendedParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKIModule {

  static final Provider BC = new BouncyCastleProvider();
  private static final int MAX_PATH = 12;
  private static final Pattern EXTENSION_FAILURE = Pattern.compile(
      "extension|key ?usage|ca certificate|path ?length|polic|constraint|subtree");

  private final DefaultPKIConfiguration config;
  private final CertificateFinder finder;
  private final PKIProfile profile;
  private final List<X509Certificate> anchors;

  PKIModule(DefaultPKIConfiguration config, CertificateFinder finder, PKIProfile profile)
      throws PKIException {
    this.config = config;
    this.finder = finder;
    this.profile = profile;
    anchors = TrustStoreFactory.getTrustedCertificates(profile.getTrustStoreProfile(), null);
  }

  public PKIResult validateCertificate(Date time, X509Certificate cert, X509Certificate[] certs,
      KeyUsageParams keyUsage, TransactionId transactionId) throws PKIException {
    return validateCertificate(time, cert, certs, null, null, false, keyUsage, transactionId);
  }

  /**
   * @param archive only given and stored certificates and revocation data are used, nothing is
   *          fetched
   */
  public PKIResult validateCertificate(Date time, X509Certificate cert, X509Certificate[] certs,
      X509CRL[] crls, OCSPResponse[] ocsps, boolean archive, KeyUsageParams keyUsage,
      TransactionId transactionId) throws PKIException {
    return validateCertificateChain(time, false, new X509Certificate[] {cert}, certs, crls, ocsps,
        archive, keyUsage, transactionId);
  }

  /**
   * @param chainComplete the given chain (end entity first) ends with a trust anchor; otherwise it
   *          is completed from its last certificate
   */
  public PKIResult validateCertificateChain(Date time, boolean chainComplete,
      X509Certificate[] chain, X509Certificate[] certs, X509CRL[] crls, OCSPResponse[] ocsps,
      boolean archive, KeyUsageParams keyUsage, TransactionId transactionId) throws PKIException {
    if (chain == null || chain.length == 0 || chain[0] == null) {
      throw new PKIException("No certificate to validate.");
    }
    List<X509Certificate> pool = new ArrayList<X509Certificate>(finder.getAllCertificates());
    if (certs != null) {
      for (X509Certificate c : certs) {
        if (c != null) {
          pool.add(c);
        }
      }
    }
    List<X509Certificate> path = new ArrayList<X509Certificate>(Arrays.asList(chain));
    boolean built = chainComplete ? anchors.contains(path.get(path.size() - 1))
        : build(path, pool, !archive && profile.getUseAuthorityInfoAccess());
    boolean keyUsageValid = keyUsage == null || keyUsage.matches(chain[0]);
    if (!built) {
      return new PKIResult(new ConstructionResult(0), null, keyUsageValid);
    }
    if (profile.getAutoAddCertificates() != 0) {
      finder.addCertificates(path.subList(0, path.size() - 1));
    }
    return new PKIResult(new ConstructionResult(1),
        validate(path, time == null ? new Date() : time, crls, ocsps, archive), keyUsageValid);
  }

  /** Depth-first search for issuers (subject matches, signature verifies) up to an anchor. */
  private boolean build(List<X509Certificate> path, List<X509Certificate> pool, boolean aia) {
    X509Certificate last = path.get(path.size() - 1);
    if (anchors.contains(last)) {
      return true;
    }
    if (path.size() >= MAX_PATH) {
      return false;
    }
    List<X509Certificate> candidates = issuers(last, anchors);
    candidates.addAll(issuers(last, pool));
    if (candidates.isEmpty() && aia) {
      candidates = issuers(last, fetchIssuers(last));
    }
    for (X509Certificate c : candidates) {
      if (!path.contains(c)) {
        path.add(c);
        if (build(path, pool, aia)) {
          return true;
        }
        path.remove(path.size() - 1);
      }
    }
    return false;
  }

  private static List<X509Certificate> issuers(X509Certificate cert, List<X509Certificate> certs) {
    List<X509Certificate> found = new ArrayList<X509Certificate>();
    for (X509Certificate c : certs) {
      if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !found.contains(c)) {
        try {
          cert.verify(c.getPublicKey());
          found.add(c);
        } catch (GeneralSecurityException | RuntimeException e) {
          // same name, other key
        }
      }
    }
    return found;
  }

  private static List<X509Certificate> fetchIssuers(X509Certificate cert) {
    List<X509Certificate> certs = new ArrayList<X509Certificate>();
    for (String url : RevocationChecker.urls(cert, AccessDescription.id_ad_caIssuers)) {
      try {
        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(
            new ByteArrayInputStream(RevocationChecker.http(url, null)))) {
          certs.add(new X509Certificate(c.getEncoded()));
        }
      } catch (Exception e) {
        // issuer not available there
      }
    }
    return certs;
  }

  private ValidationResult validate(List<X509Certificate> chain, Date time, X509CRL[] crls,
      OCSPResponse[] ocsps, boolean archive) throws PKIException {
    int n = chain.size(), index = 0;
    String reason = null;
    try {
      if (n == 1) {
        chain.get(0).checkValidity(time);
      } else {
        PKIXParameters params = new PKIXParameters(
            Collections.singleton(new TrustAnchor(chain.get(n - 1), null)));
        params.setRevocationEnabled(false);
        params.setDate(time);
        CertPathValidator.getInstance("PKIX", BC).validate(
            CertificateFactory.getInstance("X.509").generateCertPath(chain.subList(0, n - 1)),
            new PKIXExtendedParameters.Builder(params).setValidityModel(config.isChainModel()
                ? PKIXExtendedParameters.CHAIN_VALIDITY_MODEL
                : PKIXExtendedParameters.PKIX_VALIDITY_MODEL).build());
      }
    } catch (CertificateExpiredException e) {
      reason = "CERTIFICATE EXPIRED";
      index = 1;
    } catch (CertificateNotYetValidException e) {
      reason = "CERTIFICATE NOT YET VALID";
      index = 1;
    } catch (CertPathValidatorException e) {
      reason = reason(e);
      index = e.getIndex() >= 0 ? e.getIndex() + 1 : n - 1;
    } catch (GeneralSecurityException e) {
      throw new PKIException("Path validation failed: " + e.getMessage(), e);
    }
    List<RevocationInfo> infos = new ArrayList<RevocationInfo>();
    RevocationStatus[] status = new RevocationStatus[n];
    int revoked = 0;
    if (profile.getRevocationChecking()) {
      RevocationChecker checker = new RevocationChecker(config, profile, finder);
      for (int i = n - 2; i >= 0; i--) {
        Date at = config.isChainModel() && i > 0 ? chain.get(i - 1).getNotBefore() : time;
        RevocationInfo info = checker.check(chain.get(i), chain.get(i + 1), at, crls, ocsps,
            !archive);
        infos.add(0, info);
        status[i] = info.getRevocationStatus();
        if (revoked == 0 && !RevocationStatus.VALID.equals(status[i].getStatusCode())) {
          revoked = i + 1;
        }
      }
    }
    if (!config.getKeepRevocationInfo()) {
      infos.clear();
    }
    if (reason != null) {
      return new ValidationResultInvalid(chain, infos, reason, index, status[index - 1]);
    }
    if (revoked > 0) {
      return new ValidationResultInvalid(chain, infos, "REVOCATION", revoked, status[revoked - 1]);
    }
    return new ValidationResult(chain, infos);
  }

  private static String reason(CertPathValidatorException e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof CertificateExpiredException) {
        return "CERTIFICATE EXPIRED";
      }
      if (t instanceof CertificateNotYetValidException) {
        return "CERTIFICATE NOT YET VALID";
      }
    }
    if (e.getReason() == CertPathValidatorException.BasicReason.EXPIRED) {
      return "CERTIFICATE EXPIRED";
    }
    if (e.getReason() == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
      return "CERTIFICATE NOT YET VALID";
    }
    return e.getReason() instanceof PKIXReason
        || EXTENSION_FAILURE.matcher(String.valueOf(e.getMessage()).toLowerCase()).find()
        ? "EXTENSIONS" : "CHAINING";
  }
}
