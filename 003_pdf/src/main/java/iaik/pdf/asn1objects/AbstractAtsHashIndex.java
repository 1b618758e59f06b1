package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateChoices;
import iaik.cms.OCSPRevocationInfo;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.cmscades.AbstractCadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base for the ATS hash index attribute: one hash per certificate and per revocation info of an
 * archived signature, plus unsigned attribute hashes that subclasses supply. All hashes in one
 * instance are made with the same hashAlgorithm_, and matching compares whole digests, so
 * encodings must be hashed with that algorithm to be found.
 */
public abstract class AbstractAtsHashIndex extends AttributeValue {

  /**
   * The default hash algorithm.
   */
  public static final AlgorithmID DEFAULTHASHALGORITHM = (AlgorithmID) AlgorithmID.sha256.clone();
  
  /**
   * The number of printed bytes from each hashValue when calling toString.
   */
  protected static final int toStringPrintedBytes = 10;

  /**
   * The algorithm used for hash generation.
   */
  protected AlgorithmID hashAlgorithm_;

  /**
   * The list of hashes of the certificates held in the archive timestamp.
   */
  protected Vector<byte[]> certificatesHashIndex_;

  /**
   * The list of hashes with the RevocationInfos held in the archive timestamp.
   */
  protected Vector<byte[]> crlsHashIndex_;
  
  /**
   * The MessageDigest engine which is used for hash generation.
   */
  protected MessageDigest hashEngine_;
  
  /**
   * Creates an <code>AbstractAtsHashIndex</code> with the default hash algorithm of SHA-256
   * 
   * @throws NoSuchAlgorithmException 
   *          if the hash algorithm is not supported
   */
  protected AbstractAtsHashIndex() throws NoSuchAlgorithmException {
    this(DEFAULTHASHALGORITHM);
  }
  
  /**
   * Creates an <code>AbstractAtsHashIndex</code>.
   * If the hashAlgorithm is <code>null</code>, then the <code>DEFAULTHASHALGORITHM</code> is used.
   * 
   * @param hashAlgorithm
   *      algorithm used for hash generation
   * @throws NoSuchAlgorithmException 
   *          if the hashAlgorithm is not supported
   */
  protected AbstractAtsHashIndex(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
    // A null algorithm falls back to SHA-256, so hashAlgorithm_ is never null once construction
    // ends, and equals and toString rely on that.
    if(hashAlgorithm == null) {
      hashAlgorithm_ = DEFAULTHASHALGORITHM;
    } else {
      hashAlgorithm_ = hashAlgorithm;
    }
    
    // The engine must be ready before the vectors are filled, because the data constructor hashes
    // values straight away through addCertificate and addRevocatioInfo.
    initHashEngine();
    
    certificatesHashIndex_ = new Vector<byte[]>();
    crlsHashIndex_ = new Vector<byte[]>();
  }

  /**
   * Creates an <code>AbstractAtsHashIndex</code> with the given data.
   * If the hashAlgorithm is <code>null</code>, then the <code>DEFAULTHASHALGORITHM</code> is used.
   * 
   * @param hashAlgorithm
   *        hash algorithm used for hash generation
   * @param certificates
   *        the certificates held in the ArchiveTimestamp
   * @param revInfos
   *        the revocationInfos held in the ArchiveTimestamp
   * @throws NoSuchAlgorithmException
   *           if the hashAlgorithm is not supported
   * @throws CodingException
   */
  protected AbstractAtsHashIndex(AlgorithmID hashAlgorithm, CertificateChoices[] certificates, RevocationInfoChoice[] revInfos) throws NoSuchAlgorithmException, CodingException {
    this(hashAlgorithm);
    
    if(certificates != null) {
      for (int i = 0; i < certificates.length; i++) {
        // Null entries in the arrays are skipped by the add methods, so the index can hold fewer
        // hashes than the array has elements.
        addCertificate(certificates[i]);
      }
    }
    
    if(revInfos != null) {
      for (int i = 0; i < revInfos.length; i++) {
        addRevocatioInfo(revInfos[i]);
      }
    }
  }
  
  /**
   * Creates an <code>AbstractAtsHashIndex</code> with the default algorithm of SHA-256
   * and the given data.
   * 
   * @param certificates
   *        the certificates held in the ArchiveTimestamp
   * @param revInfos
   *        the revocationInfos held in the ArchiveTimestamp
   * @throws NoSuchAlgorithmException
   *           if the hashAlgorithm is not supported
   * @throws CodingException
   */
  protected AbstractAtsHashIndex(CertificateChoices[] certificates, RevocationInfoChoice[] revInfos) throws NoSuchAlgorithmException, CodingException {
    this(null, certificates, revInfos);
  }
  
  /**
   * Creates an <code>AbstractAtsHashIndex</code> from its ASN1Object representation.
   * 
   * @param obj
   *          the ASN1Object representation of the ArchiveTimestamp
   * @throws CodingException
   */
  protected AbstractAtsHashIndex(ASN1Object obj) throws CodingException, NoSuchAlgorithmException {
    // Builds with SHA-256 first; decode then replaces the algorithm if the encoding carries one
    // and creates the engine again.
    this();
    decode(obj);
  }

  /**
   * Adds a new certificate to the AbstractAtsHashIndex.
   * 
   * @param certificate
   *        the new certificate
   * @throws CodingException
   */
  public void addCertificate(CertificateChoices certificate) throws CodingException {
    if(certificate != null) {
      // Hashes the full encoding of the choice, not just the certificate, so the same certificate
      // under another CertificateChoices encoding gives a different hash. The same certificate
      // added twice gives two equal entries.
      certificatesHashIndex_.add(calculateHash(certificate.getEncoded()));
    }
  }

  /**
   * Adds revocationInfos held in the signature to the AtsHashIndex.
   * 
   * @param revocationInfo
   *        the new revocationInfo
   * @throws CodingException
   */
  public void addRevocatioInfo(RevocationInfoChoice revocationInfo) throws CodingException {
    if(revocationInfo != null) {
      crlsHashIndex_.add(calculateHash(revocationInfo.getEncoded()));
    }
  }

  /**
   * Finds certificates in <code>archivedSignature</code> which match this {@link AbstractAtsHashIndex} and creates a new array with the found certificates.
   * 
   * @param archivedSignature
   *          the signature that holds the certs to match
   * @return an array with all found certificates
   * @throws CodingException 
   */
  public Certificate[] getIndexedCertificates(AbstractCadesSignature archivedSignature) throws CodingException {
    SignedDataStream signedData = archivedSignature.getSignedDataObject();
    CertificateChoices[] signedDataCerts = signedData.getCertificateSet().getCertificateChoices();
    ArrayList<Certificate> indexedCerts = new ArrayList<Certificate>();
    
    compareValueWithHashes(signedDataCerts, indexedCerts, null);
    
    return indexedCerts.toArray(new Certificate[0]);
  }

  /**
   * Finds all certificate references in the given <code>archivedSignature</code> without a matching value((CMS)certificate).
   * 
   * @param archivedSignature
   *          the signature that holds the certs to match
   * @return the certificate hashes without a matching certificate
   * @throws CodingException 
   */
  public ArrayList<byte[]> getCertificateReferencesWithoutOriginalValues(AbstractCadesSignature archivedSignature) throws CodingException {
    SignedDataStream signedData = archivedSignature.getSignedDataObject();
    CertificateChoices[] signedDataCerts = signedData.getCertificateSet().getCertificateChoices();
    ArrayList<byte[]> unmachingHashes = new ArrayList<byte[]>();
    
    compareValueWithHashes(signedDataCerts, null, unmachingHashes);
    
    return unmachingHashes;
  }
  
  /**
   * Matches each certificate of the signature against a copy of the index, so the index itself is
   * never changed. Each index hash is used at most once, so duplicate hashes match only as many
   * duplicate certificates. Example: index {A, A, B} and certs {A, C} gives indexed [certA] and
   * unmatched {A, B}. Either output list may be null when the caller does not need it.
   */
  private void compareValueWithHashes(CertificateChoices[] signedDataCerts, ArrayList<Certificate> indexedCerts, ArrayList<byte[]> unmatchingHashes) throws CodingException {
    ArrayList<Certificate> indexedValuesTemp = new ArrayList<Certificate>();
    byte[] valueHash;
    // Works on a clone because matched hashes are removed, and whatever is left becomes the list
    // of references without a value.
    Vector<byte[]> includedHashesCopy = (Vector<byte[]>) certificatesHashIndex_.clone();
    
    if(signedDataCerts != null) {
      for (int i = 0; i < signedDataCerts.length; i++) {
        valueHash = calculateHash(signedDataCerts[i].getEncoded());
  
        // search for matching certificate hash
        Iterator<byte[]> iter = includedHashesCopy.iterator();
        byte[] foundHash = null;
        // Stops at the first match, so one certificate uses up one hash even if the index holds
        // that hash more than once.
        while(iter.hasNext() && foundHash == null) {
          byte[] inclHash = iter.next();
          
          // if a matching hash is found
          if(CryptoUtils.equalsBlock(inclHash, valueHash)) {
            indexedValuesTemp.add(signedDataCerts[i].getCertificate());
            foundHash = inclHash;
          }
        }
        
        // remove the "used" hash
        if(foundHash != null) {
          includedHashesCopy.remove(foundHash);
        }
      }
    }
    
    // Results are collected in a temporary list and added at the end, so a CodingException during
    // hashing leaves the caller's list unchanged.
    if(indexedCerts != null) {
      indexedCerts.addAll(indexedValuesTemp);
    }
    
    // add unmachingHashes (hashes without an equivalent value in <code>certs</code>) to the result
    if(!includedHashesCopy.isEmpty() && unmatchingHashes != null) {
      unmatchingHashes.addAll(includedHashesCopy);
    }
  }

  /**
   * Works the same way as the certificate variant and sorts matched revocation infos into three
   * outputs: type 0 as the raw encoding, OCSP as its BasicOCSPResponse, anything else as a CRL.
   * Any output may be null, and matched items of that kind are then dropped.
   */
  private void compareValueWithHashes(RevocationInfoChoice[] revInfos, ArrayList<byte[]> indexedEncCrls, ArrayList<BasicOCSPResponse> indexedOcspResponses, ArrayList<CRL> indexedOtherCrl, ArrayList<byte[]> unmatchingHashes) throws CodingException, CMSParsingException {
    ArrayList<byte[]> indexedEncCrlTmp = new ArrayList<byte[]>();
    ArrayList<BasicOCSPResponse> indexedOcspTmp = new ArrayList<BasicOCSPResponse>();
    ArrayList<CRL> indexedOtherCrlTmp = new ArrayList<CRL>();
    byte[] valueHash;
    Vector<byte[]> includedHashesCopy = (Vector<byte[]>) crlsHashIndex_.clone();
  
    if(revInfos != null) {
      for (int i = 0; i < revInfos.length; i++) {
        // The encoding is kept so that matched type 0 entries can be returned without decoding
        // them again. Callers parse it into an X509CRL later.
        byte[] crlEncoded = revInfos[i].getEncoded();
        valueHash = calculateHash(crlEncoded);
  
        // search for matching revocation info hash
        Iterator<byte[]> iter = includedHashesCopy.iterator();
        byte[] foundHash = null;
        while(iter.hasNext() && foundHash == null) {
          byte[] inclHash = iter.next();
          
          // if a matching hash is found
          if(CryptoUtils.equalsBlock(inclHash, valueHash)) {
            // type 0: plain CRL, kept in its encoded form
            if(revInfos[i].getType() == 0) {
              indexedEncCrlTmp.add(crlEncoded);
            } else {
              // Only entries that are not type 0 are decoded here, so a CMSParsingException can
              // come only from a matched entry that is not a plain CRL.
              CRL revInfo = revInfos[i].getCRL();
              if(revInfo instanceof OCSPRevocationInfo) {
                OCSPRevocationInfo ocspRevInfo = (OCSPRevocationInfo) revInfo;
                indexedOcspTmp.add(ocspRevInfo.getBasicResponse());
              } else {
                indexedOtherCrlTmp.add(revInfo);
              }
            }
            
            foundHash = inclHash;
          }
        }
        
        // remove the "used" hash
        if(foundHash != null) {
          includedHashesCopy.remove(foundHash);
        }
      }
    }
    
    if(indexedEncCrls != null) {
      indexedEncCrls.addAll(indexedEncCrlTmp);
    }
    if(indexedOcspResponses != null) {
      indexedOcspResponses.addAll(indexedOcspTmp);
    }
    if(indexedOtherCrl != null) {
      indexedOtherCrl.addAll(indexedOtherCrlTmp);
    }
    
    // add unmachingHashes (hashes without an equivalent value in <code>revInfos</code>) to the result
    if(!includedHashesCopy.isEmpty() && unmatchingHashes != null) {
      unmatchingHashes.addAll(includedHashesCopy);
    }
  }

  /**
   * Finds CRLs in <code>archivedSignature</code> which match this {@link AbstractAtsHashIndex} and creates a new array with the found CRLs.
   * 
   * @param archivedSignature
   *          the signature that holds the CRLs (as values) to match
   * @return an array with all found CRLs
   * @throws CodingException 
   * @throws CmsCadesException 
   */
  public X509CRL[] getIndexedCrls(AbstractCadesSignature archivedSignature) throws CodingException, CmsCadesException {
    try {
      SignedDataStream signedData = archivedSignature.getSignedDataObject();
      RevocationInfoChoice[] revInfos = signedData.getRevocationInfoChoices().getRevocationInfoChoices();
      ArrayList<byte[]> indexedEncCrls = new ArrayList<byte[]>();
      
      // Only plain CRLs go into the list. OCSP and other matches are thrown away for this call.
      compareValueWithHashes(revInfos, indexedEncCrls, null, null, null);
      
      X509CRL[] indexedCrls = new X509CRL[indexedEncCrls.size()];
      int i = 0;
      for(byte[] encoding : indexedEncCrls) {
        // Parsing happens after matching, so one bad CRL encoding fails the whole call with a
        // CmsCadesException rather than being skipped.
        indexedCrls[i++]  = new X509CRL(encoding);
      }
      
      return indexedCrls;
    } catch (CRLException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    }
  }

  /**
   * Finds CRLs in <code>archivedSignature</code> which match this {@link AbstractAtsHashIndex} and returns the encoded CRL structures.
   * 
   * @param archivedSignature
   *          the signature that holds the encoded CRLs to match
   * @return an two dimensional byte array with all found encoded CRLs. The first indices index the different CRLs and the second indices the encodedBytes of every CRL.
   * @throws CodingException 
   * @throws CmsCadesException 
   */
  public byte[][] getIndexedEncodedCrls(AbstractCadesSignature archivedSignature) throws CodingException, CmsCadesException {
    try {
      SignedDataStream signedData = archivedSignature.getSignedDataObject();
      RevocationInfoChoice[] revInfos = signedData.getRevocationInfoChoices().getRevocationInfoChoices();
      ArrayList<byte[]> indexedEncCrls = new ArrayList<byte[]>();
      
      compareValueWithHashes(revInfos, indexedEncCrls, null, null, null);
      
      return indexedEncCrls.toArray(new byte[0][]);
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    }
  }

  /**
   * Finds OcspResponses in the <code>archivedSignature</code> which match this {@link AbstractAtsHashIndex} and returns the OcspResponses.
   * 
   * @param archivedSignature
   *          the signature that holds the OcspResponses to match
   * @return an array with all found BasicOcspResponses
   * @throws CodingException 
   * @throws CmsCadesException 
   */
  public BasicOCSPResponse[] getIndexedOcspResponses(AbstractCadesSignature archivedSignature) throws CodingException, CmsCadesException {
    try {
      SignedDataStream signedData = archivedSignature.getSignedDataObject();
      RevocationInfoChoice[] revInfos = signedData.getRevocationInfoChoices().getRevocationInfoChoices();
      ArrayList<BasicOCSPResponse> indexedEncCrls = new ArrayList<BasicOCSPResponse>();
      
      compareValueWithHashes(revInfos, null, indexedEncCrls, null, null);
      
      return indexedEncCrls.toArray(new BasicOCSPResponse[0]);
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    }
  }
  
  /**
   * Finds other revocation infos in the <code>archivedSignature</code> which match this {@link AbstractAtsHashIndex}.
   * 
   * @param archivedSignature
   *          the signature that holds the revocation infos to match
   * @return an array with all other found revocation infos
   * @throws CodingException 
   * @throws CmsCadesException 
   */
  public CRL[] getIndexedOtherRevocationInfos(AbstractCadesSignature archivedSignature) throws CodingException, CmsCadesException {
    try {
      SignedDataStream signedData = archivedSignature.getSignedDataObject();
      RevocationInfoChoice[] revInfos = signedData.getRevocationInfoChoices().getRevocationInfoChoices();
      ArrayList<CRL> indexedOtherCrl = new ArrayList<CRL>();
      
      compareValueWithHashes(revInfos, null, null, indexedOtherCrl, null);
      
      return indexedOtherCrl.toArray(new CRL[0]);
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    }
  }
  
  /**
   * Finds all revocationInfo references in <code>archivedSignature</code> without a matching value((CMS)RevocationInfo).
   * 
   * @param archivedSignature
   *          the signature that holds the revocation infos to match
   * @return the revocation info hashes without a matching revocation info
   * @throws CodingException 
   * @throws CmsCadesException 
   */
  public ArrayList<byte[]> getRevocationInfoReferencesWithoutOriginalValues(AbstractCadesSignature archivedSignature) throws CodingException, CmsCadesException {
    try {
      SignedDataStream signedData = archivedSignature.getSignedDataObject();
      RevocationInfoChoice[] revInfos = signedData.getRevocationInfoChoices().getRevocationInfoChoices();
      ArrayList<byte[]> unmachingHashes = new ArrayList<byte[]>();
      
      compareValueWithHashes(revInfos, null, null, null, unmachingHashes);
      
      return unmachingHashes;
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    }
  }

  /**
   * Checks whether unsigned attribute references in this hash index have no matching value in the <code>archivedSignerInfo</code>.
   * 
   * @param archivedSignerInfo
   *          the signerInfo that holds the unsigned attribute value to match
   * @return true if at least one unsigned attribute reference has no matching value
   * @throws CodingException 
   */
  protected abstract boolean containsUnsignedAttrWithoutOriginalValues(SignerInfo archivedSignerInfo) throws CodingException;

  /**
   * Finds all values in this {@link AbstractAtsHashIndex} which have no match with the contained value in the given <code>archivedSignature</code>.
   * 
   * @param archivedSignature
   *          the signature that holds the original CMS value to match the reference
   * @return true if at least one reference in this {@link AbstractAtsHashIndex} has no match with the contained value in the given <code>archivedSignature</code>
   */
  public boolean containsReferencesWithoutOriginalValues(AbstractCadesSignature archivedSignature, SignerInfo archivedSignerInfo) throws CodingException, CmsCadesException {
    // Checks in a fixed order and stops at the first gap: certificates first, then revocation
    // infos, and unsigned attributes only when both are fully matched. The subclass check
    // therefore runs only when the first two find nothing.
    try {
      boolean unmatchingHashesFound = false;
      SignedDataStream signedData = archivedSignature.getSignedDataObject();
      CertificateChoices[] signedDataCerts = signedData.getCertificateSet().getCertificateChoices();
      ArrayList<byte[]> unmatchingHashes = new ArrayList<byte[]>();
      
      compareValueWithHashes(signedDataCerts, null, unmatchingHashes);
      if(unmatchingHashes.isEmpty()) {
        RevocationInfoChoice[] revInfos = signedData.getRevocationInfoChoices().getRevocationInfoChoices();
        // The certificate list is reused here, which is fine because this line is reached only
        // when it is empty.
        compareValueWithHashes(revInfos, null, null, null, unmatchingHashes);
        
        if(unmatchingHashes.isEmpty()) {
           unmatchingHashesFound = containsUnsignedAttrWithoutOriginalValues(archivedSignerInfo);
        } else {
          unmatchingHashesFound = true;
        }
      } else {
        unmatchingHashesFound = true;
      }
      
      return unmatchingHashesFound;
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Revocation infos could not be parsed", e);
    }
  }
  
  /**
   * @return the certificatesHashIndex_
   */
  public Vector<byte[]> getCertificateHashes() {
    // Returns the live vector, not a copy, so changes made by the caller change this index and its
    // encoding.
    return certificatesHashIndex_;
  }

  /**
   * @return the crlsHashIndex_
   */
  public Vector<byte[]> getRevocationInfoHashes() {
    return crlsHashIndex_;
  }

  /**
   * @param certHash the cert hash that should be added to the certs in this ats hash index
   */
  public void addCertificateHash(byte[] certHash) {
    // The hash is stored as given, with no check of its length or of which algorithm made it. It
    // is matched only if it was made with hashAlgorithm_.
    certificatesHashIndex_.add(certHash);
  }

  /**
   * @param revocationInfoHash the rev info hash that should be added to the crl refs in this ats hash index
   */
  public void addRevocationInfoHash(byte[] revocationInfoHash) {
    crlsHashIndex_.add(revocationInfoHash);
  }

  /**
   * @param certificateHash hash which should be checked if it is referenced in the ats hash index
   * @return true if the certificate hash is in the list of reference hashes in the ats hash index
   */
  public boolean containsCertificateHash(byte[] certificateHash) {
    Iterator<byte[]> iter = certificatesHashIndex_.iterator();
    while(iter.hasNext()) {
      // Compares by content, because byte arrays in a Vector do not use value equality.
      if(CryptoUtils.equalsBlock(iter.next(), certificateHash)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @param revocationInfoHash the hash of the revocation info which should be checked for reference in the ats hash index
   * @return true if the revocation info hash is in the list of reference hashes in the ats hash index
   */
  public boolean containsRevocationInfoHash(byte[] revocationInfoHash) {
    Iterator<byte[]> iter = crlsHashIndex_.iterator();
    while(iter.hasNext()) {
      if(CryptoUtils.equalsBlock(iter.next(), revocationInfoHash)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Decodes the {@link AbstractAtsHashIndex} out of the given ASN1Object.
   * 
   * @param obj - the ASN1Object, containing the {@link AbstractAtsHashIndex}
   * @throws CodingException
   */
  public void decode(ASN1Object obj) throws CodingException {
    // The subclass reports whether an algorithm component is present. The certificate and CRL
    // sequences then start at index 1, or at index 0 if it is not.
    boolean hashIndAlgorithmPresent = decodeHashIndAlgorithm(obj);
    int cur = hashIndAlgorithmPresent ? 1 : 0;
    
    try {
      // The engine is rebuilt because decodeHashIndAlgorithm may have changed hashAlgorithm_ from
      // the SHA-256 set by the constructor.
      initHashEngine();
    } catch (NoSuchAlgorithmException e) {
      throw new CodingException("Unknown digest algorithm " + hashAlgorithm_);
    }

    ASN1Object component = obj.getComponentAt(cur++);
    if (!component.isA(ASN.SEQUENCE)) {
      throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of certificatesHashIndex. Expected SEQUENCE!");
    }
    // The vectors are replaced, not cleared, so decoding into an existing instance drops its
    // earlier hashes and leaves vectors a caller already holds unchanged.
    certificatesHashIndex_ = new Vector<byte[]>();
    int i = 0;
    ASN1Object hash;
    while(i < component.countComponents()) {
      hash = component.getComponentAt(i++);
      if (!hash.isA(ASN.OCTET_STRING)) {
        throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of certificatesHashIndex-component. Expected OCTET_STRING!");
      }
      // Stored hashes are taken as they are; neither their length nor their match to the algorithm
      // is checked.
      certificatesHashIndex_.add((byte[])hash.getValue());
    }

    component = obj.getComponentAt(cur++);
    if (!component.isA(ASN.SEQUENCE)) {
      throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of crlsHashIndex. Expected SEQUENCE!");
    }
    crlsHashIndex_ = new Vector<byte[]>();
    i = 0;
    while(i < component.countComponents()) {
      hash = component.getComponentAt(i++);
      if (!hash.isA(ASN.OCTET_STRING)) {
        throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of crlsHashIndex-component. Expected OCTET_STRING!");
      }
      crlsHashIndex_.add((byte[])hash.getValue());
    }

    // The third component after the optional algorithm always goes to the subclass for the
    // unsigned attribute hashes.
    decodeUnsignedAttrRelatedHashes(obj.getComponentAt(cur++));
  }

  /**
   * Decodes the hash index algorithm from the given ASN1Object
   * 
   * @param obj - the ASN1Object, containing the encoded {@link AbstractAtsHashIndex}
   * @return true if and only if the hash index algorithm was present
   * @throws CodingException
   */
  protected abstract boolean decodeHashIndAlgorithm(ASN1Object obj) throws CodingException;
  
  /**
   * Decoding of the hashes associated with the unsigned attributes, depending on the version of this {@link AbstractAtsHashIndex}.
   *  
   * @param obj - the ASN1Object, containing the {@link AbstractAtsHashIndex}
   * @throws CodingException
   */
  protected abstract void decodeUnsignedAttrRelatedHashes(ASN1Object obj) throws CodingException;
  
  /**
   * @return the {@link AbstractAtsHashIndex} as an ASN1Object
   * @throws CodingException 
   */
  @Override
  public ASN1Object toASN1Object() throws CodingException {
    // The component order must mirror decode: the optional algorithm, then cert hashes, then CRL
    // hashes, then unsigned attribute hashes. Otherwise what is written cannot be read back.
    SEQUENCE obj = new SEQUENCE();
    
    // optional hash index algorithm
    addHashIndAlgorithm(obj);
    
    // certificate hash refs
    SEQUENCE certHashes = new SEQUENCE();
    Iterator<byte[]> iter = certificatesHashIndex_.iterator();
    while(iter.hasNext()) {
      certHashes.addComponent(new OCTET_STRING(iter.next()));
    }
    obj.addComponent(certHashes);

    // crl hash refs
    SEQUENCE crlHashes = new SEQUENCE();
    iter = crlsHashIndex_.iterator();
    while(iter.hasNext()) {
      crlHashes.addComponent(new OCTET_STRING(iter.next()));
    }
    obj.addComponent(crlHashes);

    // unsigned attr related hash refs
    SEQUENCE unsignedAttrHashes = unsignedAttrRelatedSequenceToASN1Object();
    obj.addComponent(unsignedAttrHashes);
    
    return obj;
  }

  /**
   * Creation of the ASN1 representation of the hashes associated with the unsigned attributes, depending on the version of this {@link AbstractAtsHashIndex}.
   * 
   * @return a ASN1 SEQUENCE with the encoded hashes associated with the unsigned attributes related to the {@link AbstractAtsHashIndex} 
   * @throws CodingException 
   */
  protected abstract SEQUENCE unsignedAttrRelatedSequenceToASN1Object() throws CodingException;
  
  /**
   * Adds the hash index algorithm to the given ASN.1 {@link SEQUENCE}, depending on this class type. 
   * 
   * @param obj - the {@link SEQUENCE} where the hash index algorithm must be added
   */
  protected abstract void addHashIndAlgorithm(SEQUENCE obj);

  /**
   * @return a {@link String} containing the hash algorithm, the first bytes of the reference hashes in the hash index and the hashes related to the unsigned attributes
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Hash algorithm: " + hashAlgorithm_);
    
    Iterator<byte[]> iter;
    iter = certificatesHashIndex_.iterator();
    int counter = 0;
    while(iter.hasNext()) {
      // Prints at most the first toStringPrintedBytes (10) bytes of each hash. A SHA-256 hash is
      // 32 bytes, so it is shortened.
      buf.append("\nCertHash" + counter + " starting with: " + Util.toString(iter.next(), 0, toStringPrintedBytes));
      counter++;
    }
    
    iter = crlsHashIndex_.iterator();
    counter = 0;
    while(iter.hasNext()) {
      buf.append("\nCrlHash" + counter + " starting with: " + Util.toString(iter.next(), 0, toStringPrintedBytes));
      counter++;
    }
    
    buf.append(unsignedAttrRelatedToString());
    
    return buf.toString();
  }
  
  /**
   * Creates a {@link String} containing the hashes associated with the unsigned attributes, depending on the version of this {@link AbstractAtsHashIndex}.
   * 
   * @return a {@link String} containing the hashes associated with the unsigned attributes related to the {@link AbstractAtsHashIndex}
   */
  protected abstract String unsignedAttrRelatedToString();
  
  /**
   * Tests if the <code>obj</code> is the same as the <code>this</code> object,
   * or if all hash values and the used algorithm are the same.
   */
  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    if (this == obj) {
      equal = true;
    } else if (obj instanceof AbstractAtsHashIndex 
        && ((this instanceof AtsHashIndex && obj instanceof AtsHashIndex) 
            || (this instanceof AtsHashIndexv3 && obj instanceof AtsHashIndexv3))) {
      AbstractAtsHashIndex other = (AbstractAtsHashIndex) obj;
      
      // Equality ignores order: each hash of the other object must appear somewhere in this one,
      // and the sizes must match. With duplicates this is not a true multiset check: {A, A, B} and
      // {A, B, B} compare equal.
      if (hashAlgorithm_.equals(other.hashAlgorithm_) 
          && certificatesHashIndex_.size() == other.certificatesHashIndex_.size()
          && crlsHashIndex_.size() == other.crlsHashIndex_.size()) {
        equal = true;
        Iterator<byte[]> iter = other.certificatesHashIndex_.iterator();
        while(iter.hasNext() && equal) {
          equal = containsCertificateHash(iter.next());
        }
        
        if(equal) {
          iter = other.crlsHashIndex_.iterator();
          while(iter.hasNext() && equal) {
            equal = containsRevocationInfoHash(iter.next());
          }
          
          if(equal) {
            equal = unsignedAttrRelatedEquals(obj);
          }
        }
      }
    }
    return equal;
  }

  /**
   * @return true if and only if the counterpart hashes in the hash index attributes are equal for the unsigned attributes which are related to this {@link AbstractAtsHashIndex}
   */
  protected abstract boolean unsignedAttrRelatedEquals(Object obj);
  
  /**
   * Initializes the hash engine hashEngine_, preferring the IAIK provider
   * @throws NoSuchAlgorithmException 
   */
  private void initHashEngine() throws NoSuchAlgorithmException {
    try {
      // The IAIK provider is tried first. Any other installed provider is used only when IAIK
      // cannot supply the algorithm, and if neither can, the NoSuchAlgorithmException from the
      // fallback reaches the caller.
      hashEngine_ = hashAlgorithm_.getMessageDigestInstance("IAIK");
    } catch (NoSuchAlgorithmException e) {
      hashEngine_ = hashAlgorithm_.getMessageDigestInstance();
    }
  }
  
  /**
   * Updates the hash engine with the given encoding.
   * 
   * @param encoding
   *          to be hashed
   */
  protected void updateHash(byte[] encoding) {
    // Feeds the shared engine without finishing the digest. Any later calculateHash call includes
    // this data, so calls must be paired and kept in order.
    hashEngine_.update(encoding);
  }
  
  /**
   * Calculates the hash of the <code>encoding</code>.
   * 
   * @param encoding
   *          the encoding to be hashed
   * @return the calculated hash
   */
  protected byte[] calculateHash(byte[] encoding) {
    // digest resets the engine, so each call is independent unless updateHash came before it. The
    // engine is shared state, so an instance must not hash on several threads at once.
    return hashEngine_.digest(encoding);
  }

  /**
   * Gets the ObjectID of the concrete {@link AbstractAtsHashIndex} instance
   */
  public abstract ObjectID getAttributeType();
  
  /**
   * Returns if a multiple instance of the concrete {@link AbstractAtsHashIndex} instance is allowed or not
   */
  public abstract boolean multipleAllowed();
}
