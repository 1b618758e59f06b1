// Stand-in for an outside library class (iaik.pki.store.certstore.CertificateFinder): finds
// certificates and CRLs in the configured cert store folders (each file read as DER or PEM, read
// anew on each call) and adds certificates to a writable one.
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CertificateFinder {

  private final List<DefaultDirectoryCertStoreParameters> stores =
      new ArrayList<DefaultDirectoryCertStoreParameters>();

  public CertificateFinder(CertStoreParameters[] params) throws PKIException {
    for (CertStoreParameters p : params) {
      if (!(p instanceof DefaultDirectoryCertStoreParameters)) {
        throw new PKIException("Unsupported cert store: " + p.getId());
      }
      DefaultDirectoryCertStoreParameters d = (DefaultDirectoryCertStoreParameters) p;
      File dir = new File(d.getRootDirectory());
      if (!dir.isDirectory() && !(d.isCreateNew() && dir.mkdirs())) {
        throw new PKIException("Cert store folder not found: " + dir);
      }
      stores.add(d);
    }
  }

  public X509Certificate[] getCertificates(X509CertSelector selector, TransactionId transactionId)
      throws PKIException {
    List<X509Certificate> found = new ArrayList<X509Certificate>();
    for (X509Certificate c : getAllCertificates()) {
      if (selector == null || selector.match(c)) {
        found.add(c);
      }
    }
    return found.toArray(new X509Certificate[0]);
  }

  public List<X509Certificate> getAllCertificates() throws PKIException {
    List<X509Certificate> certs = new ArrayList<X509Certificate>();
    scan(certs, null);
    return certs;
  }

  /** The CRLs of the stores with the files they are kept in. */
  public Map<File, java.security.cert.X509CRL> getCRLs() throws PKIException {
    Map<File, java.security.cert.X509CRL> crls = new LinkedHashMap<File, java.security.cert.X509CRL>();
    scan(null, crls);
    return crls;
  }

  /** Writes the certificates not yet stored into the first writable store as <SHA-1 hex>.der. */
  public void addCertificates(Collection<X509Certificate> certs) throws PKIException {
    for (DefaultDirectoryCertStoreParameters d : stores) {
      if (d.isReadOnly()) {
        continue;
      }
      try {
        for (X509Certificate c : certs) {
          byte[] enc = c.getEncoded();
          File f = new File(d.getRootDirectory(), String.format("%040x.der",
              new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(enc))));
          if (!f.exists()) {
            try (OutputStream out = new FileOutputStream(f)) {
              out.write(enc);
            }
          }
        }
      } catch (Exception e) {
        throw new PKIException("Cannot add certificates to cert store " + d.getId(), e);
      }
      return;
    }
  }

  private void scan(List<X509Certificate> certs, Map<File, java.security.cert.X509CRL> crls)
      throws PKIException {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      for (DefaultDirectoryCertStoreParameters d : stores) {
        File[] files = new File(d.getRootDirectory()).listFiles(File::isFile);
        for (File f : files == null ? new File[0] : files) {
          try (InputStream in = new FileInputStream(f)) {
            if (certs != null) {
              for (Certificate c : cf.generateCertificates(in)) {
                certs.add(new X509Certificate(c.getEncoded()));
              }
            } else {
              for (CRL c : cf.generateCRLs(in)) {
                crls.put(f, (java.security.cert.X509CRL) c);
              }
            }
          } catch (IOException | java.security.GeneralSecurityException e) {
            // not a file of the kind asked for
          }
        }
      }
    } catch (java.security.cert.CertificateException e) {
      throw new PKIException("No X.509 certificate factory", e);
    }
  }
}
