/*
 * Keeps an in-memory set of trusted X.509 certificates and checks certificate chains and email
 * addresses against it. Each added certificate is stored three ways: in trustedCerts_ by issuer
 * and serial number, and in arrays keyed by subject DN and by parsed email address, which
 * addCertificate and removeCertificate keep in step. verifyCertificateChain walks a chain from the
 * first entry upward, checking each certificate's validity and its signature against the next one,
 * and accepts the chain at the first certificate that is itself trusted. If none is, the last
 * certificate is checked against the trusted certificates whose subject equals its issuer DN.
 */
package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TrustVerifier {

  /**
   * The trailing && false makes this always false, so the constructor never attaches System.out.
   */
  private static boolean debug_ = DebugCMS.getDebugMode() && false;

  /**
   * Keyed by IssuerAndSerialNumber, so adding a certificate with the same issuer and serial number
   * replaces the stored entry here.
   */
  protected Hashtable trustedCerts_ = new Hashtable(20);
  /**
   * Values are X509Certificate arrays keyed by the subject Principal; getTrustedIssuerCert looks
   * them up by an issuer DN, so it relies on subject and issuer DN objects comparing equal.
   */
  private Hashtable certsBySubject = new Hashtable(20);
  /**
   * Values are X509Certificate arrays keyed by each address from getEmailAddresses after
   * ESSUtil.parseAddress.
   */
  private Hashtable certsByEmail = new Hashtable(20);
  protected PrintWriter debugWriter_;

  public TrustVerifier() {
    if (debug_)
      setDebugStream(System.out);
  }

  public void addTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("Cannot add a null certificate!");
    }

    trustedCerts_.put(new IssuerAndSerialNumber(cert), cert);
    addCertificate(cert, cert.getSubjectDN(), certsBySubject);

    // A certificate with several addresses is listed under each of them; addCertificate skips it
    // if it is already under that key.
    Enumeration emails = getEmailAddresses(cert);
    while (emails.hasMoreElements()) {
      String email = (String)emails.nextElement();
      email = ESSUtil.parseAddress(email);
      addCertificate(cert, email, certsByEmail);
    }
  }

  public boolean removeTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      return false;
    }
    // Any exception here makes the method report false rather than throw.
    try {
      IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert);
      // Subject and email entries are removed only if the certificate was found in trustedCerts_.
      boolean isRemoved = trustedCerts_.remove(isn) != null;

      // now remove from email/subject maps
      if (isRemoved) {
        removeCertificate(cert, cert.getSubjectDN(), certsBySubject);
        Enumeration emails = getEmailAddresses(cert);
        while (emails.hasMoreElements()) {
          String email = (String)emails.nextElement();
          email = ESSUtil.parseAddress(email);
          removeCertificate(cert, email, certsByEmail);
        }
      }

      return isRemoved;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Get the number of trusted certs.
   * @return The number of trusted certs.
   */
  public int size() {
    return trustedCerts_.size();
  }

  /**
   * Get the enumeration of trusted X509Certificates.
   * @return The trusted certs.
   */
  public Enumeration getTrustedCertificates() {
    return trustedCerts_.elements();
  }

  /**
   * Get all certificates for the given principal.
   */
  public X509Certificate[] getCertificates(Principal name) {
    // Returns the array held in the map; a null or unknown name gives an empty array, never null.
    X509Certificate[] certs = null;
    if (name != null) {
      certs = (X509Certificate[])certsBySubject.get(name);
    }

    if (certs == null) {
      // we know nothing about this ;-)
      certs = new X509Certificate[0];
    }
    return certs;
  }

  /**
   * Get all certificates for the given email address.
   */
  public X509Certificate[] getCertificates(String emailAddr) {
    X509Certificate[] certs = null;
    if (emailAddr != null) {
      // The parsed query is lower-cased so it matches the lower-cased keys built by
      // getEmailAddresses whatever case the caller used.
      emailAddr = ESSUtil.parseAddress(emailAddr);
      certs = (X509Certificate[])certsByEmail.get(emailAddr.toLowerCase());
    }

    if (certs == null) {
      // we know nothing about this ;-)
      certs = new X509Certificate[0];
    }
    return certs;
  }

  public boolean isTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("Cannot check null certificate!");
    }

    // Trust needs both the issuer and serial key to be present and the stored certificate to equal
    // cert, so a different certificate with the same issuer and serial number is not trusted.
    IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert);
    X509Certificate searchCert = (X509Certificate)trustedCerts_.get(isn);
    return searchCert != null && searchCert.equals(cert);
  }

  /**
   * Returns true only if cert is itself trusted; otherwise it just checks the signature against
   * issuerCert and returns false, so a valid signature alone never accepts a chain. checkValidity
   * runs before the trust test, so an expired trusted certificate throws instead of returning
   * true.
   */
  private boolean verifyAgainstIssuer(X509Certificate cert,
      X509Certificate issuerCert, String context) throws Exception {
    String contextString = (context==null)?"":"(" + context + ") ";
    debugPrint(contextString + "Verifying " + cert.getSubjectDN());
    cert.checkValidity();

    if (isTrustedCertificate(cert)) {
      debugPrint(contextString + " Cert is trusted, done.");
      return true;
    }

    if (issuerCert != null) {
      // verify the signature of the certificate...
      cert.verify(issuerCert.getPublicKey());
      // Two distinct certificates carrying identical signature bytes are rejected.
      if (CryptoUtils.equalsBlock(cert.getSignature(), issuerCert.getSignature())) {
        if (!cert.equals(issuerCert)) {
          throw new CertificateException(
            "Cert " + cert.getSubjectDN() + " and " + issuerCert.getSubjectDN() +
            " have same signature value!");
        }
      }
    }

    return false;
  }

  /**
   * With a single candidate issuer it is returned without any validity or signature check; with
   * several, the first one that is currently valid and whose public key verifies cert is returned,
   * and null if none does.
   */
  public X509Certificate getTrustedIssuerCert(X509Certificate cert) {
    if (cert == null) {
      return null;
    }
    X509Certificate[] issuerCerts = (X509Certificate[])
      certsBySubject.get(cert.getIssuerDN());
    if (issuerCerts != null && issuerCerts.length > 0) {
      int l = issuerCerts.length;
      if (l==1) {
        return issuerCerts[0];
      } else {
        for (int i=0; i < l; i++) {
          try {
            X509Certificate issuerCert = issuerCerts[i];
            issuerCert.checkValidity();
            cert.verify(issuerCert.getPublicKey());
            return issuerCert;
          } catch (Exception ex) {
            // skip
          }
        }
      }
    }
    return null;
  }

  public X509Certificate[] getTrustedIssuerCerts(X509Certificate cert) {
    X509Certificate[] issuerCerts = null;
    if (cert != null) {
      issuerCerts = (X509Certificate[])certsBySubject.get(cert.getIssuerDN());
    }
    if (issuerCerts == null) {
      issuerCerts = new X509Certificate[0];
    }
    return issuerCerts;
  }

  public boolean verifyChain(X509Certificate[] certChain) {
    return verifyChain(certChain, null);
  }

  /**
   * Only CertificateException is turned into false; a null chain still throws
   * NullPointerException.
   */
  public boolean verifyChain(X509Certificate[] certChain, String context) {
    try {
      verifyCertificateChain(certChain, context);
    } catch (CertificateException ex) {
      return false;
    }
    return true;

  }

  public void verifyCertificateChain(X509Certificate[] certChain)
    throws CertificateException {

    verifyCertificateChain(certChain, null);
  }

  public void verifyCertificateChain(X509Certificate[] certChain, String context)
    throws CertificateException {

    if (certChain == null) {
      throw new NullPointerException("Cannot verify null cert chain!");
    }
    String contextString = (context==null)?"":"(" + context + ") ";
    try {
      // An empty chain makes certChain[l-1] below throw an index exception, which the outer catch
      // turns into a CertificateException.
      int l = certChain.length;

      // the first trusted certificate found in the chain
      // is taken as verifying the whole chain
      for (int i=0; i < l - 1; i++) {
        X509Certificate cert = certChain[i];
        X509Certificate issuerCert = certChain[i + 1];

        // now verify against the issuer certificate
        if (verifyAgainstIssuer(cert, issuerCert, context)) {
          debugPrint(contextString + "Found a trusted certificate, ok!");
          return;
        }
      }

      X509Certificate cert = certChain[l-1];
      // Self-signed is judged by DN equality alone; the self-check then verifies its own signature
      // but still succeeds only if the certificate is in the trusted set.
      if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
        // last certificate is self-signed;
        // just verify self and exit if ok;
        if (verifyAgainstIssuer(cert, cert, context)) {
          debugPrint(contextString + "Found a trusted certificate, ok!");
          return;
        }
      } else {
        // last certificate is not self-signed; try to find a
        // signing cert in the trusted ones;
        // last certificate could be a CA cert
        X509Certificate[] issuerCerts = getTrustedIssuerCerts(cert);
        if (issuerCerts.length > 0) {
          debugPrint(contextString + "Found issuers.");
        }
        // Each candidate is a certificate whose subject equals the last certificate's issuer DN;
        // it is accepted if the last certificate is trusted or, after its signature verifies with
        // that candidate's key, if the candidate itself is trusted.
        l = issuerCerts.length;
        for (int i=0; i < l; i++) {
          debugPrint(contextString + "Checking against issuer cert " +
              issuerCerts[i].getSubjectDN() + "...");
          try {
            if (verifyAgainstIssuer(cert, issuerCerts[i], context)) {
              debugPrint(contextString + "Found a trusted certificate, ok!");
              return;
            }
            if (issuerCerts[i] != null && isTrustedCertificate(issuerCerts[i])) {
              debugPrint(contextString + "Found a trusted certificate, ok!");
              return;
            }
          } catch (Exception ex) {
            debugPrint(contextString + "Verification failed for issuer cert " +
              issuerCerts[i].getSubjectDN() + ex.toString());
            // A failure with an earlier candidate is logged and the next one is tried; only the
            // failure of the last candidate is rethrown.
            if (i == l - 1) {
              throw ex;
            }
          }
        }
      }
    } catch (Exception ex) {
      String msg = "Error verifying certificate chain: " + ex;
      debugPrint(contextString + msg);
      throw new CertificateException(msg);
    }

    // Reached when no certificate in the chain or among its issuers was trusted and no check
    // threw.
    String msg = "No trusted certificate found, rejected.";
    debugPrint(contextString + msg);
    throw new CertificateException(msg);
  }

  public void setDebugStream(OutputStream debugOut) {
    if (debugOut == null) {
      debugWriter_ = null;
    } else {
      // Auto-flush is on, so each debugPrint line is written out at once.
      debugWriter_ = new PrintWriter(debugOut, true);
    }
  }

  private void debugPrint(String dbg) {
    if (debugWriter_ != null) {
      debugWriter_.println("TrustVerifier: " + dbg);
    }
  }

  public boolean checkEMail(String email, X509Certificate cert) {
    email = ESSUtil.parseAddress(email);

    String certAddress = null;
    Name subject = (Name)cert.getSubjectDN();
    // Only the single emailAddress RDN from getRDN is compared; when one is present, the
    // alternative names are never consulted.
    certAddress = subject.getRDN(ObjectID.emailAddress);

    if (certAddress != null) {
      // if we found an email address in the subject distinguished name
      // we dont need to check further extensions
      if (email.equalsIgnoreCase(certAddress)) {
        // email addresses are correct
        debugPrint("Email addresses correct!");
        return true;
      } else {
        debugPrint("Email addresses do not match!");
        return false;
      }
    }

    // then search the subjectAltNames extensions
    SubjectAltName san = null;
    // A missing or unparsable extension is treated as having no alternative names.
    try { // DON'T complain if not present!
      san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
    } catch (Exception ex) {
      // ignore it!
    }

    if (san != null) {
      GeneralNames genNames = san.getGeneralNames();
      if (genNames != null) {
        // compare the rfc822 addresses in the subject alt name
        Enumeration names = genNames.getNames();
        while (names.hasMoreElements()) {
          GeneralName genName = (GeneralName)names.nextElement();
          if (genName.getType() == GeneralName.rfc822Name) {
            certAddress = (String)genName.getName();
            if (email.equalsIgnoreCase(certAddress)) {
              // email addresses are equal!
              debugPrint("Email addresses correct!");
              return true;
            }
          }
        }
      }
    }

    // certAddress is still null only when neither the DN nor any rfc822Name gave an address; a
    // non-null value here means addresses existed but none matched.
    if (certAddress == null) {
      // we found no email address in the extensions nor in DN!
      if (isCaCertificate(cert)) {
        // we do not complain if this is a CA certificate
        debugPrint("Ca cert must not contain an email!");
        return true;
      } else {
        debugPrint("Missing email in certificate!");
        return false;
      }
    }

    debugPrint("Email addresses do not match!");
    return false;
  }

  /**
   * A certificate counts as a CA if BasicConstraints has the CA flag, or if its subject equals its
   * issuer and the no-argument verify() succeeds.
   */
  private static boolean isCaCertificate(X509Certificate cert) {
    try {
      BasicConstraints basicConstraint = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
      if (basicConstraint != null && basicConstraint.ca()) {
        return true;
      }
    } catch (X509ExtensionInitException ex) {
      // ignore
    }
    //else self-signed?
    if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
      try {
        cert.verify();
        return true;
      } catch (Exception ex) {
        // ignore
      }
    }
    return false;
  }

  /**
   * Add the given X509Certificate to the given collection of certificates.
   * @param cert The X509Certificate to add.
   * @param key The key to store/retrieve the cert.
   * @param collection The collection to add the cert.
   */
  private static void addCertificate(X509Certificate cert, Object key,
    Hashtable collection) {
    // A null key, such as a missing subject, leaves the collection untouched.
    if (key != null) {
      X509Certificate[] certs = (X509Certificate[])collection.get(key);
      if (certs != null && certs.length > 0) {
        // now we have to check
        if (containsCertificate(certs, cert)) {
          return;
        }
        // cert not yet present for this key --> add cert
        // first enlarge the array
        certs = (X509Certificate[])resizeArray(certs, certs.length + 1);
        certs[certs.length - 1] = cert;
      } else {
        certs = new X509Certificate[] { cert };
      }
      collection.put(key, certs);
    }
  }

  private static boolean containsCertificate(X509Certificate[] certs, X509Certificate cert) {
    for (int i=0; i < certs.length; i++) {
      // Uses equals, so a distinct but equal certificate object counts as already present.
      if (certs[i].equals(cert)) {
        return true;
      }
    }
    return false;
  }

  private static void removeCertificate(X509Certificate cert, Object key,
    Hashtable collection) {
    // If the certificate is not in the array, the map is left unchanged; a single-entry array that
    // matches removes the key altogether.
    X509Certificate[] certs = (X509Certificate[])collection.get(key);
    if (certs != null && certs.length > 0) {
      int l = certs.length;
      if (l == 1) {
        if (certs[0].equals(cert)) {
          // equal--> remove from collection
          collection.remove(key);
          return;
        }
      } else {
        for (int i=0; i < l; i++) {
          if (certs[i].equals(cert)) {
            // The nulled slot marks the entry to skip while the rest are copied into an array one
            // shorter; the inner loop reuses i, and the return right after ends the outer loop
            // too.
            certs[i] = null;
            // resize the array, putting all values except cert
            X509Certificate[] newCerts = new X509Certificate[l-1];
            int j = 0;
            for (i=0; i < l; i++) {
              if (certs[i] != null) {
                newCerts[j++] = certs[i];
              }
            }
            collection.put(key, newCerts);
            return;
          }
        }
      }
    }
  }

  private static Object[] resizeArray(Object[] oldArray, int newSize) {
    int oldSize = oldArray.length;
    // The new array takes the old array's runtime component type, so callers can cast the result
    // back to X509Certificate[].
    Class elementType = oldArray.getClass().getComponentType();
    Object newArray = Array.newInstance(elementType, newSize);
    int preserveLength = Math.min(oldSize, newSize);
    if (preserveLength > 0) {
      System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
    }
    return (Object[])newArray;
  }

  /**
   * Collects every emailAddress RDN of the subject and every rfc822Name alternative name, all
   * lower-cased, in that order; duplicates are kept. An exception while reading the extension is
   * ignored, and addresses gathered before it are still returned.
   */
  public static Enumeration getEmailAddresses(X509Certificate cert) {
    Vector addresses = new Vector();

    // first for the email address in the subject name
    Name subject = (Name)cert.getSubjectDN();
    // is there an email in DN? there can be multiple addresses!
    String[] subjEmails = subject.getRDNs(ObjectID.emailAddress);
    if (subjEmails != null) {
      // copy the collected addresses to the vector
      for (int j=0; j < subjEmails.length; j++) {
        addresses.addElement(subjEmails[j].toLowerCase());
      }
    }

    SubjectAltName san = null;
    try { // DON'T complain if not present!
      san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
      if (san != null) {
        GeneralNames genNames = (GeneralNames) san.getGeneralNames();
        Enumeration names = genNames.getNames();
        while (names.hasMoreElements()) {
          GeneralName genName = (GeneralName)names.nextElement();
          if (genName.getType() == GeneralName.rfc822Name) {
            String certAddress = (String)genName.getName();
            addresses.addElement(certAddress.toLowerCase());
          }
        }
      }
    } catch (Exception ex) {
      // ignore it!
    }
    return addresses.elements();
  }
}
