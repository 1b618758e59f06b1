// Stand-in for an outside library class (iaik.pkcs.pkcs12.PKCS12): a PKCS#12 file read through the
// JDK's PKCS12 KeyStore, which checks the MAC and decrypts the key and certificate bags.
package iaik.pkcs.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PKCS12 {

  private final byte[] encoded;

  private KeyBag keyBag;

  private CertificateBag[] certificateBags;

  public PKCS12(InputStream in) throws IOException {
    encoded = in.readAllBytes();
  }

  private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
    store.load(new ByteArrayInputStream(encoded), password);
    return store;
  }

  /** Checks the MAC with the password: false if it does not match. */
  public boolean verify(char[] password) throws IOException, GeneralSecurityException {
    try {
      load(password);
      return true;
    } catch (IOException e) {
      if (e.getCause() instanceof UnrecoverableKeyException) {
        return false;
      }
      throw e;
    }
  }

  /** Decrypts the bags: the first private key and all certificates. */
  public void decrypt(char[] password) throws IOException, GeneralSecurityException {
    KeyStore store = load(password);
    List<CertificateBag> bags = new ArrayList<>();
    List<Certificate> seen = new ArrayList<>();
    for (String alias : Collections.list(store.aliases())) {
      List<Certificate> certs = new ArrayList<>();
      if (store.isKeyEntry(alias)) {
        if (keyBag == null) {
          keyBag = new KeyBag((PrivateKey) store.getKey(alias, password), alias);
        }
        Certificate[] chain = store.getCertificateChain(alias);
        if (chain != null) {
          Collections.addAll(certs, chain);
        }
      } else if (store.getCertificate(alias) != null) {
        certs.add(store.getCertificate(alias));
      }
      for (Certificate cert : certs) {
        if (!seen.contains(cert)) {
          seen.add(cert);
          bags.add(new CertificateBag(new iaik.x509.X509Certificate(cert.getEncoded())));
        }
      }
    }
    certificateBags = bags.toArray(new CertificateBag[0]);
  }

  /** The key bag, after decrypt; null if the file holds no private key. */
  public KeyBag getKeyBag() {
    return keyBag;
  }

  /** The certificate bags, after decrypt. */
  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }
}
