/*
 * Identifies a certificate by the bytes of its subject key identifier extension. It can be built
 * from raw bytes, a certificate or an OCTET STRING, and matches certificates and other identifiers
 * by comparing those bytes.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Identifies a certificate by its subject key identifier.
 */
public class SubjectKeyID implements CertificateIdentifier {

  /* The debug flag. */
  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  private byte[] keyIdentifier;

  public SubjectKeyID() {}

  /**
   * Stores the given array itself, so later changes by the caller show in this identifier.
   */
  public SubjectKeyID(byte[] keyId) {
    keyIdentifier = keyId;
  }

  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    super();
    initFromCertificate(cert);
  }

  public SubjectKeyID(ASN1Object subjectKeyID) throws CodingException {
    decode(subjectKeyID);
  }

  private void initFromCertificate(X509Certificate cert) throws
      X509ExtensionException, IllegalArgumentException {
    keyIdentifier = extractKeyIdentifier(cert);
  }

  /**
   * A certificate without the extension causes X509ExtensionException, which both the certificate
   * constructor and identifiesCert rely on.
   */
  private byte[] extractKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
    SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
    if (ski == null) {
      throw new X509ExtensionException("No SubjectKeyIdentifier extension included in given cert!");
    }
    return ski.get();
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }


  public void decode(ASN1Object subjectKeyID) throws CodingException {
    // Expects the decoded object's value to be a byte array; any other value type gives
    // ClassCastException.
    keyIdentifier = (byte[]) subjectKeyID.getValue();
  }

  public ASN1Object toASN1Object() {
    ASN1Object ski = null;
    try {
      ski = ASN.create(ASN.OCTET_STRING, keyIdentifier);
    }catch (InstantiationException ex) {
    }
    return ski;
  }

  /**
   * Fixed type code for this identifier kind; getKeyIdTypeName gives the matching name.
   */
  public int getKeyIdType(){
    return 1;
  }

  public String getKeyIdTypeName(){
    return "SubjectKeyIdentifier";
  }

  /**
   * Returns false rather than throwing for a certificate lacking the extension or when either
   * identifier is null.
   */
  public boolean identifiesCert(X509Certificate cert){
    try {
      byte[] ski = extractKeyIdentifier(cert);
      if(keyIdentifier == null || ski == null){
      return false;
      }
      return CryptoUtils.equalsBlock(keyIdentifier, ski);
    }catch (X509ExtensionException e) {
    }
    return false;
  }

  /**
   * Also matches a SubjectKeyIdentifier extension directly; two identifiers without bytes are
   * equal, one with and one without are not.
   */
  public boolean equals(Object other){
    if (this == other) {
      return true;
    }
    byte[] otherId = null;
    if (other instanceof SubjectKeyID) {
      otherId = ((SubjectKeyID) other).getKeyIdentifier();
    }
    else if (other instanceof SubjectKeyIdentifier) {
      otherId = ((SubjectKeyIdentifier) other).get();
    }
    else {
      return false;
    }
    if (keyIdentifier != null && otherId != null) {
      return CryptoUtils.equalsBlock(keyIdentifier, otherId);
    }
    return keyIdentifier == null  && otherId == null;
  }

  public int hashCode() {
    return Util.calculateHashCode(keyIdentifier);
  }

  public String toString(){
    return Util.toString(keyIdentifier);
  }
}
