package iaik.smime.ess.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;
import iaik.cms.Utils;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of a simple in-memory KeyDatabase.
 * This is a KeyDatabase implementation that can be used as a Key and Certificate
 * repository.  It is
 *  - able to load the keys and certificates from a KeyStore or a PKCS#12
 *  file.
 *  - keys and certificates can be retrieved using the 
 * following Identifiers: 
 *    - IssuerAndSerialNumber
 *    - SubjectKeyID
 *    - RecipientKeyIdentifier 
 *  - the KeyDatabase can be used together with a TrustVerifier in order
 *  to verify the certificate chains of its entries.
 *  - no CRL Checking is performed!
 *  - the contents of the keyStoreDatabase can be written to a KeyStore file.
 */
public class KeyStoreDatabase 
  implements KeyDatabase 
{

  /** Debug mode if true, verbose messages are printed to the standard out */
  private static boolean debug = false;

  static {
    // The flag is ANDed with the global CMS debug mode, so verbose output appears only when both
    // are true; with the field initialised to false it stays off until that initialiser is
    // changed.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Map of key entries (CertificateIdentifiers are mapped to the corresponding 
   * KeyEntry) in this KeyDatabase.
   */
  protected Hashtable keyBase_ = new Hashtable(20);
    
  /**
   * Map of certificate entries (CertificateIdentifiers are mapped to the corresponding 
   * CertificateEntry) in this KeyDatabase.
   */
  protected Hashtable certBase_ = new Hashtable(20);
    
  /**
   * TrustVerifier used to verify key and certificate chains 
   * contained in this KeyStoreDatabase.
   */
  protected TrustVerifier trustVerifier_;
  
  /** 
   * This Class represents one key entry in this KeyDatabase. Each KeyEntry  
   * contains a PrivateKey and the complete corresponding Certificate chain.
   */
  private static class KeyEntry {
    
    /** the PrivateKey */
    private PrivateKey privateKey;
    
    /** the Certificate chain */
    private X509Certificate[] certificateChain;
    
    /** an optional alias (may be null) */
    private String alias;
    
    /**
     * Creates a new instance.
     *
     * @param  privateKey the PrivateKey
     * @param  certificateChain the Certificate chain
     * @param  alias an optional alias (may be null)
     */
    KeyEntry (PrivateKey privateKey, X509Certificate[] certificateChain, 
              String alias) 
    {
      this.privateKey = privateKey;
      this.certificateChain = certificateChain;
      this.alias = alias;
    }
    
    /**
     * Returns the PrivateKey of this KeyEntry.
     *
     * @return the PrivateKey of this KeyEntry.
     */
    PrivateKey getPrivateKey () {
      return this.privateKey;
    }
    
    /**
     * Returns the Certificate chain of this KeyEntry.
     *
     * @return the Certificate chain of this KeyEntry.
     */
    X509Certificate[] getCertificateChain2 () {
      return this.certificateChain;
    }
    
    /**
     * Returns this KeyEntry as a new KeyAndCertificate object.
     * 
     * @return this PrivateKeyEntry as KeyAndCertificate object.
     */
    KeyAndCertificate getKeyAndCertificate () {
      return new KeyAndCertificate(this.privateKey, this.certificateChain);
    }

    /**
     * Returns this KeyEntry's alias, or null if no alias is given.
     * 
     * @return  this KeyEntry's alias, or null if no alias is given.
     */
    String getAlias () {
      return this.alias;
    }

  } // class KeyEntry
  
  /** 
   * This Class represents one certificate entry in this KeyDatabase. Each 
   * CertificateEntry contains a single Certificate.
   */
  private static class CertificateEntry {
    
    /** the Certificate */
    private X509Certificate certificate;
    
    /** an optional alias (may be null) */
    private String alias;
    
    /**
     * Creates a new instance.
     *
     * @param  certificate the Certificate
     * @param  alias an optional alias (may be null)
     */
    CertificateEntry (X509Certificate certificate,String alias) 
    {
      this.certificate = certificate;
      this.alias = alias;
    }
    
    /**
     * Returns  Certificate of this CertificateEntry.
     *
     * @return the Certificate of this CertificateEntry.
     */
    X509Certificate getCertificate2 () {
      return this.certificate;
    }

    /**
     * Returns this CertificateEntry's alias, or null if no alias is given.
     * 
     * @return  this CertificateEntry's alias, or null if no alias is given.
     */
    String getAlias () {
      return this.alias;
    }

  } // class CertificateEntry
  
  /** 
   * Creates a new empty instance.
   */
  public KeyStoreDatabase () {
    
  } // KeyStoreDatabase
  
  /**
   * Throws an KeyStoreDatabaseException if the specified CertificateIdentifier 
   * is not of type IssuerAndSerialNumber or SubjectKeyID or RecipientKeyIdentifier.
   * This KeyBase supports only the above types of CertificateIdentifiers.
   *
   * @param certIdentifier       the CertificateIdentifier
   *
   * @exception KeyStoreDatabaseException  if the specified CertificateIdentifier
   *     is not of type IssuerAndSerialNumber, SubjectKeyID or RecipientKeyIdentifier.
   */
  static void checkIdentifier (CertificateIdentifier certIdentifier) 
    throws KeyStoreDatabaseException 
  {
    if ((certIdentifier instanceof IssuerAndSerialNumber) ||
        (certIdentifier instanceof SubjectKeyID) ||
        (certIdentifier instanceof RecipientKeyIdentifier))
    {
      return;
    }
    throw new KeyStoreDatabaseException("Only KeyIdentifiers of type "+
                                        "IssuerAndSerialNumber, SubjectKeyID "+
                                        "or RecipientKeyIdentifier are supported!");
      
  } // checkIdentifier

  /** 
   * create a human-readable alias for an key entry
   * @param  certificate the alias is created from the subject dn and the serial number.
   */
  private static String createAlias (X509Certificate certificate) {
    // The cast assumes the subject DN is returned as a Name, which holds for the X509Certificate
    // type used here.
    Name nameSubject = (Name)certificate.getSubjectDN();    
    String commonName = "";
    if (nameSubject != null) {
          commonName = nameSubject.getRDN(ObjectID.commonName);
          // Without a common name the whole subject DN string is used instead; a null subject
          // leaves an empty prefix, giving an alias such as " 12".
          if (commonName == null) {
          commonName = nameSubject.toString();
        }
      }
    StringBuffer sb = new StringBuffer(commonName);
    sb.append(" ");
    sb.append(certificate.getSerialNumber().toString());
    return sb.toString();
  }

  /**
   * Initializes this KeyStoreDatabase by loading a KeyStore of the given type
   * from an InputStream and adding all of its key and certificate entries.
   * @param in The InputStream to read.
   * @param password The password used for loading the key store.
   * @param keystoreType keystore type (e.g. PKCS12)
   * @param keystoreProvider keystore provider (may be null)
   * @exception IOException
   * @exception KeyStoreDatabaseException
   */
   public void init (InputStream in,char[] password,String keystoreType,String keystoreProvider)
    throws IOException,KeyStoreDatabaseException 
   {
    KeyStore keyStore = null;
    try  {
      if (keystoreProvider == null) {
        keyStore = KeyStore.getInstance(keystoreType);
      }
      else {
        keyStore = KeyStore.getInstance(keystoreType,keystoreProvider);            
      }
      keyStore.load(in,password); 
    }
    catch (IOException e) {
      // I/O errors are passed on unchanged so callers can tell stream problems apart from keystore
      // type, provider or password errors.
      throw e;
    }
    catch (Exception e) {
      throw new KeyStoreDatabaseException("Error loading KeyStore: "+e.toString());
    }
    init(keyStore,password);
  }

  /**
   * Resets this KeyStoreDatabase and loads all key and certificate entries
   * of the given KeyStore.
   */
  public void init (KeyStore keyStore,char[] password)
    throws KeyStoreDatabaseException 
  {
    
    // Existing entries are cleared first, so init replaces the contents rather than merging; if
    // loading fails halfway the database keeps only the entries added so far.
    reset();
    try{
      Enumeration enu = keyStore.aliases();
      while (enu.hasMoreElements()) {
        String alias = (String) enu.nextElement();
        if (keyStore.isKeyEntry(alias))
        {          
          // Every key entry is read with the same password as the keystore itself.
          addKey(keyStore.getKey(alias,password),keyStore.getCertificateChain(alias),alias);
        }
        else {
          addCertificate(keyStore.getCertificate(alias),alias);
        }
      }
    }
    catch (Exception e) {
      throw new KeyStoreDatabaseException("Error in initializing KeyStoreDatabase: "+e.getMessage());
    }
  }

  
  /**
   * Adds a new key entry (PrivateKey + Certificate chain) to this 
   * KeyStoreDatabase. 
   *
   * @param  key the PrivateKey. Currently only PrivateKeys implementing 
   *      the PrivateKey interface are supported.
   * @param  certChain the corresponding Certificate chain for the specified
   *      PrivateKey
   * @param alias optional alias
   * @exception KeyStoreDatabaseException if adding the key entry fails.
   */
  public void addKey (Key key, Certificate[] certChain,String alias) 
    throws KeyStoreDatabaseException
  {
    if (!(key instanceof PrivateKey)) {
      throw new KeyStoreDatabaseException("Only private keys are supported as key "+
                                          "entries!");
    }
    // A chain is required because the key entry is indexed by identifiers taken from its first
    // certificate.
    if ((certChain == null) || (certChain.length == 0)) {
      throw new KeyStoreDatabaseException("Cannot add key entry. Missing "+
                                          "corresponding certificate!");
    }
    try {
      X509Certificate[] x509CertChain = ESSUtil.convertCertificateChain(certChain);
      putEntry(new KeyEntry((PrivateKey)key, x509CertChain,alias),null);
    }
    catch (Exception certError) {
      throw new KeyStoreDatabaseException("Error adding certificate: "+
                                          certError.toString());
    }
    
  } // addKey
  
  /**
   * Adds a new key entry (PrivateKey + Certificate chain) to this 
   * KeyStoreDatabase. 
   *
   * @param  in the InputStream containing the PKCS#12 object
   * @param password password for Mac verification and decryption
   * @param alias optional alias; if null the friendly name of the key bag is used
   * @exception KeyStoreDatabaseException if adding the key entry fails.
   */
  public void  addKey (InputStream in, char[] password,String alias) 
    throws IOException,KeyStoreDatabaseException 
  {
    try {
      PKCS12 pkcs12 = new PKCS12(new ASN1InputStream(in));
      addKey(pkcs12,password,alias);
    }
    catch (IOException ioExc) {
      throw ioExc;
    }
    catch (Exception exc) {
      throw new KeyStoreDatabaseException("Cannot add key. Error parsing "+
                                          "PKCS#12 file: "+exc.toString());
    }

  }

  /**
   * Adds a new key entry (PrivateKey + Certificate chain) to this 
   * KeyStoreDatabase. 
   *
   * @param p12 the PKCS12 object
   * @param password password for Mac verification and decryption
   * @param alias optional alias; if null the friendly name of the key bag is used
   * @exception KeyStoreDatabaseException if adding the key entry fails.
   */
  public void  addKey (PKCS12 p12, char[] password,String alias) 
    throws KeyStoreDatabaseException 
  {

    KeyBag keyBag;
    PrivateKey privateKey;
    X509Certificate[] cert;

    try {
          // The MAC is checked before decryption so a wrong password is reported as a verification
          // failure.
          if (!p12.verify(password)) {
        throw new KeyStoreDatabaseException("Error verifying MAC of PKCS#12 object!");
      }
      p12.decrypt(password);
      keyBag = p12.getKeyBag();         
      privateKey = keyBag.getPrivateKey();
      X509Certificate[] x509CertChain = 
        CertificateBag.getCertificates(p12.getCertificateBags());         
      if ((x509CertChain == null) || x509CertChain.length < 1) {
        throw new KeyStoreDatabaseException("Missing certificates!");
      }
      x509CertChain = ESSUtil.convertCertificateChain(x509CertChain);
      // The certificates are ordered so that the end-entity certificate comes first, which
      // putEntry relies on; a null result means the bag certificates do not form a single chain.
      cert = Util.arrangeCertificateChain(x509CertChain, false);
      if (cert == null) {
        throw new KeyStoreDatabaseException("Unable to sort certificates included in "+
                                            "PKCS#12 object!");
      }
    }
    catch (Exception ex) {
      throw new KeyStoreDatabaseException("Cannot adding key entry: "+ex.getMessage());
    }
      
        String entryAlias = alias;
    if (entryAlias == null) {
      // Without an explicit alias the friendly name of the key bag is used; if that is missing too
      // the key is rejected.
      entryAlias = keyBag.getFriendlyName();
    }
    if (entryAlias == null) {
          throw new KeyStoreDatabaseException("Cannot adding key entry: Missing alias!");
    }

        addKey(privateKey, cert,entryAlias);

  }

  /**
   * Adds a X.509 Certificate directly to this KeyStoreDatabase.
   *
   * @param  cert the Certificate to add. Currently only X509Certificates are 
   *      supported.
   * @param alias optional alias
   * @exception KeyStoreDatabaseException if adding the certificate fails.
   */
  public void addCertificate (Certificate cert,String alias) 
    throws KeyStoreDatabaseException
  {
    // A null certificate is silently ignored instead of raising an error.
    if (cert != null) {
      try {
        X509Certificate x509Cert = ESSUtil.convertCertificate(cert);
        putEntry(null,new CertificateEntry(x509Cert,alias));
      }
      catch (Exception certError) {
        throw new KeyStoreDatabaseException("Error adding certificate: "+
                                            certError.toString());
      }
    }
  } // addCertificate
  
  /**
   * Puts the specified KeyEntry or CertificateEntry to this KeyBase. This includes
   * extracting the several CertificateIdentifier out of the corresponding 
   * Certificate and storing the entry for every found CertificateID in the 
   * corresponding Table.
   *
   * @param keyEntry  the KeyEntry to store in the KeyBase, or null.
   * @param certEntry the CertificateEntry to store, used if keyEntry is null.
   */
  private void putEntry (KeyEntry keyEntry,CertificateEntry certEntry) {
    
    /** Certificate that holds the corresponding public Key */
    X509Certificate cert = null;

    if (keyEntry != null) {
      // The first chain element is taken as the certificate holding the public key of the entry;
      // callers must pass the chain end-entity first, which the PKCS#12 path ensures by arranging
      // the chain before adding it.
      cert = keyEntry.getCertificateChain2()[0];
    }
    else {
      cert = certEntry.getCertificate2();
    }
    
    // Every entry is indexed at least by issuer and serial number, so it can always be found that
    // way even when no other identifier can be built.
    IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(cert);      

    // optional CertificateIdentifier Types 
    SubjectKeyID subjectKeyID = null;
    RecipientKeyIdentifier recipKeyIdentifier = null;


    // try to create several CertificateIdentifier Types
    try {
      // try to extract a SubjectKeyID
      subjectKeyID = new SubjectKeyID(cert);
      try {
        boolean[] keyUsage = cert.getKeyUsage();
        // Index 4 of the key usage array is the keyAgreement bit, so a RecipientKeyIdentifier is
        // only registered for key agreement certificates; a null array means the extension is
        // absent and no such identifier is added.
        if ((keyUsage != null) && (keyUsage[4])) {
          recipKeyIdentifier = new RecipientKeyIdentifier(subjectKeyID);            
        }
      }
      catch (Exception extEx2) { }
    }
    catch (X509ExtensionException extEx) { }
                    
    
    // put all CertificateIdentifier with a not null value into the 
    // Hashtable
    if (keyEntry != null) {
      // One entry is stored under up to three keys, so the tables hold duplicates of the same
      // entry object; the counting and listing methods remove those duplicates, while the size in
      // toString counts keys, not entries.
      keyBase_.put(issuerAndSerial, keyEntry);
      if (subjectKeyID != null) {
        keyBase_.put(subjectKeyID, keyEntry);
        // A RecipientKeyIdentifier is only ever built from a SubjectKeyID, so it can only be
        // present when the SubjectKeyID is too.
        if (recipKeyIdentifier != null) {
          keyBase_.put(recipKeyIdentifier, keyEntry);
        }
      }
    }
    else {
      certBase_.put(issuerAndSerial, certEntry);
      if (subjectKeyID != null) {
        certBase_.put(subjectKeyID, certEntry);
        if (recipKeyIdentifier != null) {
          certBase_.put(recipKeyIdentifier, certEntry);
        }
      }
    }

  } // putEntry
  
  /**
   * Reset this KeyStoreDatabase. All stored keys and certificates are deleted.
   */
  public void reset () {
    keyBase_.clear();
    certBase_.clear();        
  } // reset
  
  /**
   * Returns the Certificate chain of the specified Certificate. 
   * Supported CertificateIdentifiers are IssuerSerialNumber, SubjectKeyID 
   * and RecipientKeyIdentifier. 
   *
   * @param  certID the CertificateIdentifier used to find the Certificate
   * @return the certificate chain found in this KeyDatabase for the specified 
   *      CertificateIdentifier. null if no Certificate or Key is found.
   *
   * @exception KeyStoreDatabaseException if the specified CertificateIdentifier is of
   *      wrong type
   *
   */
  public X509Certificate[] getCertificateChain (CertificateIdentifier certID)
    throws KeyStoreDatabaseException 
  {
    checkIdentifier(certID);

    /** resulting Certificate chain */
    X509Certificate[] x509Chain = null;

    /** stored KeyEntry for the specified CertificateIdentifier */
    KeyEntry keyEntry = (KeyEntry)keyBase_.get(certID);
    if (keyEntry != null) {
      x509Chain = keyEntry.getCertificateChain2();
    }
    else {      
      /** stored CertificateEntry for the specified CertificateIdentifier */
      CertificateEntry certEntry = (CertificateEntry)certBase_.get(certID);
      if (certEntry != null) {
        x509Chain = new X509Certificate[] {
          certEntry.getCertificate2()
        };
      }
    }
    // An empty chain is returned, rather than null, when verification fails, so callers can tell
    // "found but untrusted" (length 0) from "not found" (null).
    if ((trustVerifier_ != null) && (x509Chain != null) && (x509Chain.length > 0)){
      try {
        trustVerifier_.verifyCertificateChain(x509Chain);
      }
      catch (CertificateException invalid) {
        // A failed verification is not reported as an exception, only by the empty array.
        x509Chain = new X509Certificate[0];
      }
    }
    return x509Chain;
    
  } // getCertificateChain
  
  /**
   * Returns the X509Certificate holding the corresponding public Key of
   * the specified Certificate Identifier.
   * Supported CertificateIdentifiers are IssuerSerialNumber, SubjectKeyID
   * and RecipientKeyIdentifier.
   *
   * @param  certID the CertificateIdentifier used to find the corresponding
   *      X509Certificate
   * @return the X509Certificate found in this KeyDatabase for the specified
   *      CertificateIdentifier. null if no X509Certificate or PrivateKey is found.
   *
   * @exception KeyStoreDatabaseException if the specified CertificateIdentifier is of
   *      wrong type
   *
   */
  public X509Certificate getCertificate (CertificateIdentifier certID) 
    throws KeyStoreDatabaseException
  {    
    X509Certificate cert = null;

    X509Certificate[] certChain = getCertificateChain(certID);
    if ((certChain != null) && (certChain.length > 0)) {
      cert = certChain[0];
    }
    return cert;
  } // getCertificate
  
  /**
   * Returns the PrivateKey of a corresponding Key Identifier.
   * <b> This KeyDatabase supports only KeyIdentifiers of type 
   * CertificateIdentifier.  </b>
   *
   * @param id the KeyIdentifier used to identify the PrivateKey.
   * @return the corresponding PrivateKey.
   */
  public Key getKey (KeyIdentifier id) 
    throws KeyStoreDatabaseException
  {
    // Only CertificateIdentifier lookups are supported because key entries are stored under
    // certificate identifiers.
    if (!(id instanceof CertificateIdentifier)) {
      throw new KeyStoreDatabaseException("keyID must be a CertificateIdentifier!");
    }
    checkIdentifier((CertificateIdentifier)id);

    PrivateKey privateKey = null;

    KeyEntry keyEntry = (KeyEntry)keyBase_.get(id);            
    if (keyEntry != null) {
      // Without a trust verifier the key is returned as stored; with one, a chain that fails
      // verification makes this method return null exactly as if no key were found.
      if (trustVerifier_ == null) {
        privateKey = keyEntry.getPrivateKey();
      }
      else {
        try {
          trustVerifier_.verifyCertificateChain(keyEntry.getCertificateChain2());
          privateKey = keyEntry.getPrivateKey();
        }
        catch (CertificateException invalid) {}
      }
    }

    return privateKey;

  } // getKey

    
  /**
   * Returns all KeyAndCertificate pairs held in this KeyDatabase.
   *
   * @return an array containing all KeyAndCertificate pairs stored in
   *      this KeyDatabase.
   */
  public KeyAndCertificate[] getAllKeys () {
    /** Vector for holding the KeyAndCertificate pairs */
    Vector keysCerts = new Vector();
    Enumeration enu = keyBase_.elements();
    while (enu.hasMoreElements()) {
      KeyAndCertificate keyCert = ((KeyEntry)enu.nextElement()).getKeyAndCertificate();
      // The same KeyEntry is enumerated once per identifier it was stored under, so duplicates are
      // dropped here; this relies on KeyAndCertificate equality, since a new object is built for
      // each enumeration.
      if (!keysCerts.contains(keyCert)) {
        keysCerts.addElement(keyCert);
      }
    }
    KeyAndCertificate[] retKeysCerts = new KeyAndCertificate[keysCerts.size()];
    keysCerts.copyInto(retKeysCerts);
    return retKeysCerts;

  } // getAllKeys
  
  /**
   * Return all Certificates held in this KeyDatabase.
   *
   * @return an array containing all Certificates stored in this KeyDatabase.
   */
  public X509Certificate[] getAllCertificates () {
    /** Vector for holding the Certificates */
    Vector certs = new Vector();
    Enumeration enu = certBase_.elements();
    while (enu.hasMoreElements()) {
      X509Certificate Cert = ((CertificateEntry)enu.nextElement()).getCertificate2();
      // Certificate entries appear once per identifier; the duplicate check keeps each certificate
      // once in the result.
      if (!certs.contains(Cert)) {
        certs.addElement(Cert);
      }
    }
    X509Certificate[] retCerts = new X509Certificate[certs.size()];
    certs.copyInto(retCerts);
    return retCerts;

  } // getAllCertificates
    
  /**
   * Returns the number of entries (keys and certificates) in this 
   * KeyStoreDatabase.
   *
   * @return the number of entries (keys and certificates) in this 
   *      KeyStoreDatabase.
   */
  public int getSize () {
    return getNumberOfKeyEntries() + getNumberOfCertificateEntries();
  } // getSize

  /**
   * Returns the number of key entries in this 
   * KeyStoreDatabase.
   *
   * @return the number of key entries in this 
   *      KeyStoreDatabase.
   */
  public int getNumberOfKeyEntries () {
    // Counts distinct keys rather than table size, because one entry may sit under up to three
    // identifiers.
    return getAllKeys().length;
  } // getNumberOfKeyEntries
    
  /**
   * Returns the number of Certificate entries in this 
   * KeyStoreDatabase.
   *
   * @return the number of Certificate entries in this 
   *      KeyStoreDatabase.
   */
  public int getNumberOfCertificateEntries () {
    return getAllCertificates().length;
  } // getNumberOfCertificateEntries
  
  
  /**
   * Sets the given trust verifier. The trust verifier is used to verify 
   * Certificates.
   *
   * @param trustVerifier the trust verifier to set
   */
  public void setTrustVerifier (TrustVerifier trustVerifier) {
    trustVerifier_ = trustVerifier;
  } // setTrustVerifier
  
  /** 
   * Returns the set TrustVerifier. 
   */
  public TrustVerifier getTrustVerifier () {
    return trustVerifier_;
  }

  /**
   * write the KeyStoreDatabase to a keystore file. 
   */
  public void store (OutputStream out,char[] password,String keystoreType,String keystoreProvider)
    throws KeyStoreDatabaseException,NoSuchProviderException,NoSuchAlgorithmException,IOException
  {
    try {
      KeyStore keystore = null;
      if (keystoreProvider == null) {
        keystore = KeyStore.getInstance(keystoreType);
      }
      else {
        keystore = KeyStore.getInstance(keystoreType,keystoreProvider);            
      }
      // Loading with a null stream creates an empty keystore that can then be filled before
      // storing.
      keystore.load(null,null);
      Enumeration enu = keyBase_.elements();
      while (enu.hasMoreElements()) {
        KeyEntry keyEntry = (KeyEntry)enu.nextElement();
        PrivateKey pk = keyEntry.getPrivateKey();
        try {
          // Conversion to the target provider is attempted for better compatibility; on failure
          // the original key is kept and stored as is, with a message only in debug mode.
          pk = (PrivateKey)ESSUtil.convertKey(pk,keystoreProvider);
        }
        catch (Exception enc) {
          if (debug) {
            System.out.println("Error converting key:");
            enc.printStackTrace();
          }
        }
        Certificate[] chain = keyEntry.getCertificateChain2();
        try {
          chain = ESSUtil.convertCertificateChain(chain,keystoreProvider);
        }
        catch (Exception e) {
          if (debug) {
            System.out.println("Error converting certificate chain:");
            e.printStackTrace();
          }
        }
        String alias = keyEntry.getAlias();
        // Entries added without an alias get one built from the certificate, for example a subject
        // with common name "Alice" and serial 12 gives "Alice 12".
        if (alias == null) {
          alias = createAlias((X509Certificate)chain[0]);
        }        
        // Because each KeyEntry is enumerated once per identifier, the same entry may be set
        // several times under the same alias; the last write simply replaces the earlier identical
        // one. Entries without an alias from different certificates with equal common name and
        // serial number would overwrite each other.
        keystore.setKeyEntry(alias,pk,password,chain);
      }
      enu = certBase_.elements();
      while (enu.hasMoreElements()) {
        CertificateEntry certEntry = (CertificateEntry)enu.nextElement();
        Certificate cert = certEntry.getCertificate2();
        try {
          cert = ESSUtil.convertCertificate(cert,keystoreProvider);
        }
        catch (Exception e) {
          if (debug) {
            System.out.println("Error converting certificate:");
            e.printStackTrace();
          }
        }
        String alias = certEntry.getAlias();
        if (alias == null) {
          alias = createAlias((X509Certificate)cert);
        }
        keystore.setCertificateEntry(alias,cert);
      }
      keystore.store(out,password);
    }
    catch (KeyStoreException storeExc) {
      throw new KeyStoreDatabaseException(storeExc.toString());
    }
    catch (CertificateException certExc) {
      throw new KeyStoreDatabaseException(certExc.toString());
    }
  }
    
  /**
   * Returns a String representation of this KeyStoreDatabase. 
   * The returned String does not contain the key material.
   *
   * @return a String representation of this KeyStoreDatabase.
   */
  public String toString () {
    return toString(false);
  } // toString

  /**
   * Returns a String representation of this KeyStoreDatabase. 
   * If the parameter <code>verbose</code> is set to <code>true</code>
   * the identifiers of the several key and certificate entries are listed. 
   *
   * @param verbose flag. If true the several entries of this KeyStoreDatabase
   *      are printed.
   *
   * @return a String representation of this KeyStoreDatabase.
   */
  public String toString (boolean verbose) {
    StringBuffer out = new StringBuffer();
    out.append("This KeyStoreDatabase contains "+keyBase_.size()+
               " key and "+certBase_.size()+" certificate entries.");
    if (verbose) {
      out.append("\nKey Entries: ");
      if (keyBase_.size() == 0) {
        out.append("0");
      }
      else {
        int i = 1;
        Enumeration enu = keyBase_.keys();
        while (enu.hasMoreElements()) {
          out.append("\n "+Utils.printIndented("["+(i++)+"]: "+
                                               enu.nextElement().toString(),
                                               false));
        }
      }
      out.append("\nCertificate Entries: ");
      if (certBase_.size() == 0) {
        out.append("0");
      }
      else {
        // Certificate entries are numbered from 0 while key entries start at 1.
        int i = 0;
        Enumeration enu = certBase_.keys();
        while (enu.hasMoreElements()) {
          out.append("\n "+Utils.printIndented("["+(i++)+"]: "+
                                               enu.nextElement().toString(),
                                               false));
        }
      }
    }
    out.append("\n");
    return out.toString();
  } // toString

} // KeyStoreDatabase
