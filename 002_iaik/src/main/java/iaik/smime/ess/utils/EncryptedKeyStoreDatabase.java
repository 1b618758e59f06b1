package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;
import iaik.cms.Utils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of the <i>iaik.smime.ess.utils.KeyDatabase</i> interface via a <i>java.security.KeyStore</i>
 * object. Certificates are taken from key entries (the private keys can only be obtained with a password)
 * as well as from plain certificate entries. Both are looked up when searching for certificates by
 * a certificate identifier.<br>
 *
 */
public class EncryptedKeyStoreDatabase implements KeyDatabase {
  // the debug mode.
  private static boolean debugMode = false;
  static {
    // Stays false unless both this class's flag and the CMS debug mode are true.
    debugMode = (DebugCMS.getDebugMode() && debugMode);
  }
  
  /** Hashtable that hold the keyEntries of this KeyStore. The keys of the hashtable are the
   cert-based identifiers (IssuerAndSerial, KeyID and RecipientKeyIdentifier) , the values are the alias strings. */
  private Hashtable keyEntries;
  
  /** Hashtable that hold the certificate entries of this KeyStore. The keys of the 
   hashtable are the cert-based identifiers (IssuerAndSerial, KeyID and RecipientKeyIdentifier), the values are the 
   alias strings. */
  private Hashtable certificateEntries;

  /** the decapsulated store. */ 
  private KeyStore keyStore;


  /**
   * Creates a new EncryptedKeyStoreDatabase object.
   * Note that this instance is not initially populated with any data.
   * Use the <i>init()</i> method to populate this instance.
   */
  public EncryptedKeyStoreDatabase() {
    // Separate indexes for key entries and certificate entries, so lookups can prefer key entries.
    keyEntries = new Hashtable(20);
    certificateEntries = new Hashtable(20);
  }

  /**
   * Initialises this KeyStoreDatabase instance from the given Keystore.
   * The user certificates are extracted and indexed for fast lookup with the following criteria: <p>
   * <ol>
   *   <li> IssuerAndSerialNumber</li>
   *   <li> SubjectKeyIdentifier (if included) </li>
   *   <li> RecipientKeyIdentifier, (if the certificate supports key agreement, that is, the keyUsage extension has bit keyAgreement set to true) </li>
   * </ol>
   * @param in the InputStream from which the KeyStore is to be read, or null, if no such stream is to be used.
   * @param password the password for checking the integrity of the KeyStore data, or null.
   * @param type the KeyStore format type to be used.
   * @param providerName the name of the provider, from which a suitable implementation of the above can be obtained, or null.
   * @throws KeyStoreDatabaseException if an error occurred loading the KeyStore or initializing from it.
   * @throws IOException if there was an error with the accessing the keystore.
   */    
  public void init(InputStream in, 
                   char[] password, 
                   String type, 
                   String providerName) throws IOException, KeyStoreDatabaseException {
    KeyStore ks = null;
    try {
      if (providerName == null) {
        ks = KeyStore.getInstance(type);
      } else {
        ks = KeyStore.getInstance(type, providerName);
      }
      // A null stream creates an empty store, as KeyStore.load allows.
      ks.load(in, password);
    } catch(IOException e) {
      // IOException is rethrown unwrapped so callers can tell I/O failures apart. All other
      // failures become a KeyStoreDatabaseException carrying the cause's text.
      throw e;
    } catch (Exception e) {
      throw new KeyStoreDatabaseException("Error loading KeyStore: " + e.toString());
    }
    init(ks, password);
  }
  
  
  /**
   * Initialises this KeyStoreDatabase instance from this KeyStore.
   * The User certificates are extracted and indexed for fast lookup with the following criteria: <p>
   * <ol>
   *   <li> IssuerAndSerialNumber</li>
   *   <li> SubjectKeyIdentifier (if included) </li>
   *   <li> RecipientKeyIdentifier, (if the certificate supports key agreement, that is, the keyUsage extension has bit keyAgreement set to true) </li>
   * </ol>
   * @param keyStore the KeyStore from which the certificates are to be taken.
   * @param password the KeyStore password (not used here).
   * @throws KeyStoreDatabaseException if an error occurred with the init from the KeyStore.
   */    
  public void init(KeyStore keyStore, char[] password) throws KeyStoreDatabaseException {
    // Earlier indexes are cleared first, so a re-init does not mix entries from two stores.
    reset();
    try {
      String next = null;
      for(Enumeration esnum = keyStore.aliases(); esnum.hasMoreElements();) {
        next = (String) esnum.nextElement();
        // process the cert from next alias.
        if (keyStore.isKeyEntry(next)) {
          // we have a Key entry: we extract the first certificate from the certificate chain with the Key.
          Certificate[] certChain = keyStore.getCertificateChain(next);
          // Only the first certificate of a key entry's chain is indexed. Key entries without a
          // chain are skipped.
          if ( (certChain != null) && (certChain.length > 0) ) {
            X509Certificate cert = Util.convertCertificate(certChain[0]);
            addEntry(true, cert, next);
          }

        } else {
          // we have a simple Certificate entry.
          Certificate cert = keyStore.getCertificate(next);
          if (cert != null) {
            X509Certificate x509cert = Util.convertCertificate(cert);
            addEntry(false, x509cert, next);
          }
        }
      }

    } catch (Exception e) {
      // Any failure aborts the scan. The store field is then left null, so lookups throw
      // IllegalStateException until a later init succeeds.
      throw new KeyStoreDatabaseException("Error in initializing KeyStoreDatabase: " + e.getMessage());
    }
    
    // Assigned only after every alias was indexed without error.
    this.keyStore = keyStore;
  }

  
  /**
   * Helper method to populate the hashtables.
   * @param isKeyEntry whether the cert was retrieved as a key entry or certificate entry.
   * @param cert the retrieved certificate.
   * @param alias the alias for this key or certificate entry.
   */
  private void addEntry(boolean isKeyEntry, X509Certificate cert, String alias) {
    // A certificate is indexed under up to three identifiers that map to the same alias. Example:
    // with a subject key ID and the keyAgreement bit, one alias yields three entries.
    IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(cert);
    SubjectKeyID subjectKeyID = null;
    RecipientKeyIdentifier recipientKeyIdentifier = null;

    try {
      subjectKeyID = new SubjectKeyID(cert);
    } catch (X509ExtensionException e1) {
      // no SubjectKeyID.
    }

    // A RecipientKeyIdentifier is built only from a subject key ID, so without one there is none.
    if (subjectKeyID != null) {
      try {
        boolean[] keyUsage = cert.getKeyUsage();
        // keyAgreement bit
        if (keyUsage != null && keyUsage[4]) {
          recipientKeyIdentifier = new RecipientKeyIdentifier(subjectKeyID);
        }
      } catch (Exception e) {
        // ignored, no RecipientKeyIdentifier
      }
    }
    
    if (isKeyEntry) {
      // If another certificate yields the same identifier, the alias indexed later replaces the
      // earlier one.
      keyEntries.put(issuerAndSerial, alias);
      if (subjectKeyID != null) {
        keyEntries.put(subjectKeyID, alias);
        if (recipientKeyIdentifier != null) {
          keyEntries.put(recipientKeyIdentifier, alias);
        }
      }

    } else {
      certificateEntries.put(issuerAndSerial, alias);
      if (subjectKeyID != null) {
        certificateEntries.put(subjectKeyID, alias);
        if (recipientKeyIdentifier != null) {
          certificateEntries.put(recipientKeyIdentifier, alias);
        }
      }
    }
  }
  
  /**
   * Method to reset this instance to initial state.
   */
  public void reset() {
    // Afterwards getCertificateChain throws IllegalStateException until init is called again.
    keyEntries.clear();
    certificateEntries.clear();
    keyStore = null;
  }
  
  /**
   * Searches for a certificate chain by the given identifier (IssuerAndSerialNumber, SubjectKeyID or
   * RecipientKeyIdentifier). Key entries are searched first, then certificate entries. For a
   * certificate entry a chain with the single certificate is returned.
   * @param certID the CertificateIdentifier by which the certificate or are to be searched.
   * @return the found certificate chain or null if no certificate(s) were found for the given key identifier.
   * @throws KeyStoreDatabaseException if an error occurred retrieving the chain from the KeyStore.
   */
  public X509Certificate[] getCertificateChain(CertificateIdentifier certID) throws KeyStoreDatabaseException {
    if (keyStore == null) {
      throw new IllegalStateException("KeyStoreDatabase not initialized yet!");
    }
    
    KeyStoreDatabase.checkIdentifier(certID);

    X509Certificate[] result = null;
    Certificate[] foundChain = null;
    // Key entries are searched before certificate entries. An identifier present in both resolves
    // to the key entry's full chain.
    String aliasForID = (String) keyEntries.get(certID);
    try {
      if (aliasForID != null) {
        foundChain = (Certificate[]) keyStore.getCertificateChain(aliasForID);
      } else {
        aliasForID = (String) certificateEntries.get(certID);
        if (aliasForID != null) {
          // A certificate entry has no chain, so a one-element chain is built from it.
          foundChain = new Certificate[] {keyStore.getCertificate(aliasForID)};
        }
      }
      
      if (foundChain != null) {
        // Converted to the library's own certificate class; certificates already of that class are
        // kept as they are.
        result = Util.convertCertificateChain(foundChain);
      }
    } catch (Exception e) {
      throw new KeyStoreDatabaseException(e.toString());
    }

    return result;
  }

  
  /**
   * Searches for the first certificate of the chain found by the given identifier
   * (IssuerAndSerialNumber, SubjectKeyID or RecipientKeyIdentifier).
   * @param certID the CertificateIdentifier by which the certificate or are to be searched.
   * @return the found certificate or null if no such was found.
   * @throws KeyStoreDatabaseException if an error occurred retrieving the chain from the KeyStore.
   */
  public X509Certificate getCertificate(CertificateIdentifier certID) throws KeyStoreDatabaseException {
    X509Certificate cert = null;
    X509Certificate[] certChain = getCertificateChain(certID);
    // A null or empty chain gives null.
    if (certChain != null && certChain.length > 0) {
      cert = certChain[0];
    }
    
    return cert;
  }
  
  
  /**
   * Returns the PrivateKey corresponding to the given CertificateIdentifier
   * (IssuerAndSerialNumber, SubjectKeyID or RecipientKeyIdentifier) from the key entries.
   * @param keyID - the CertificateIdentifier used as index for the private key entry.
   * @param keyPassword the password to access the key.
   * @return the private key corresponding to the identifier or null, if no such is contained in the store.
   * @throws KeyStoreDatabaseException if the identifier is no CertificateIdentifier or an error occurred retrieving the key from the KeyStore.
   */
  public Key getKey(KeyIdentifier keyID, char[] keyPassword) throws KeyStoreDatabaseException {
    // Only certificate-based identifiers are indexed, so any other identifier type is rejected.
    if (! (keyID instanceof CertificateIdentifier)) {
      throw new KeyStoreDatabaseException("keyID must be a CertificateIdentifier!");
    }
    KeyStoreDatabase.checkIdentifier((CertificateIdentifier) keyID);
   
    PrivateKey result = null;
    // Only key entries are consulted; an identifier that matches just a certificate entry gives
    // null.
    String aliasForID = (String) keyEntries.get(keyID);
    if (aliasForID != null) {
      try {
        Key foundKey = keyStore.getKey(aliasForID, keyPassword);
        // A non-private key stored under the alias is not returned; the result is null.
        if (foundKey  instanceof PrivateKey) {
          result = (PrivateKey) foundKey;
        }
      } catch (Exception e) {
        throw new KeyStoreDatabaseException(e.toString());
      }
    }
    
    return result;
  }


  /**
   * Returns the PrivateKey corresponding to the given CertificateIdentifier
   * (IssuerAndSerialNumber, SubjectKeyID or RecipientKeyIdentifier) from the key entries.
   * The password for unsealing the private key is obtained by {@link #promptPassword()}.
   * @param keyID - the CertificateIdentifier used as index for the private key entry.
   * @return the private key corresponding to the identifier or null, if no such is contained in the store.
   * @throws KeyStoreDatabaseException if the identifier is no CertificateIdentifier, no password was entered or an error occurred retrieving the key from the KeyStore.
   */
  public Key getKey(KeyIdentifier keyID) throws KeyStoreDatabaseException {
    if (! (keyID instanceof CertificateIdentifier)) {
      throw new KeyStoreDatabaseException("keyID must be a CertificateIdentifier!");
    }
    KeyStoreDatabase.checkIdentifier((CertificateIdentifier) keyID);

    // Prompts interactively each time. A null password is treated as cancelled and raises an
    // exception.
    char[] keyPassword = promptPassword();
    
    if (keyPassword == null) {
      throw new KeyStoreDatabaseException("Need password for decrypting private key!");
    }
    
    return getKey(keyID, keyPassword);
  }


    /**
     * Helper method that prompts the user for the Password for unsealing the private key.
     * @return the entered password.
     */
    protected char[] promptPassword() {
        PasswordDialog pwDialog = new PasswordDialog("KeyStore password");
        pwDialog.setVisible(true);
        return pwDialog.getPassword();
    }

    /**
     * Returns the number of entries contained in this KeyStore.
     * @return the number of entries in this keystore.
     * @throws KeyStoreException an error occurred obtaining the number of entries from the Keystore.
     */
    public int getSize() throws KeyStoreException {
        // Counts aliases in the underlying store. This differs from the index counts below, which
        // count identifiers.
        return keyStore.size();
    }

    /**
     * Returns the number of key entries contained in this KeyDatabase.
     * @return the number of key entries in this database.
     */
    public int getNumberOfKeyEntries() {
        // Counts index entries, not aliases; one key entry may contribute up to three.
        return keyEntries.size();
    }

    /**
     * Returns the number of certificate entries contained in this KeyDatabase.
     * @return the number of certificate entries in this database.
     */
    public int getNumberOfCertificateEntries() {
        return certificateEntries.size();
    }

    /**
     * Returns a String representation of this KeyDatabase.
     * @return non-verbose Debug information about this KeyDatabase.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a String representation of this KeyDatabase.
     * @param verbose if true, output contains identification information about the contained entries.
     * @return Debug information about this KeyDatabase.
     */
    public String toString(boolean verbose) {
        StringBuffer retVal = new StringBuffer();

        retVal.append("This KeyStoreDatabase contains " + keyEntries.size() + " key and " + certificateEntries.size() +
                " certificate entries.");

        if (verbose) {
            retVal.append("\nKey Entries: ");
            // Prints "0" for an empty table so the section is never blank.
            if (keyEntries.size() == 0) {
                retVal.append("0");
            } else {
                for (Enumeration en = keyEntries.keys(); en.hasMoreElements();) {
                    retVal.append("\n " +
                            Utils.printIndented(en.nextElement().toString(), false));
                }
            }

            retVal.append("\nCertificate Entries:\n");
            if (certificateEntries.size() == 0) {
                retVal.append("0");
            } else {
                for (Enumeration en = certificateEntries.keys(); en.hasMoreElements();) {
                    retVal.append("\n " +
                            Utils.printIndented(en.nextElement().toString(), false));
                }
            }
        }
        retVal.append("\n");

        return retVal.toString();
    }

}
