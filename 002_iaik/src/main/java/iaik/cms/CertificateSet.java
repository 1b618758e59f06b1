package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class CertificateSet {
  /**
   * The trailing false keeps debug off regardless of the global debug mode.
   */
  private static boolean debug = DebugCMS.getDebugMode() && false;
  /**
   * The wrapped vector of certificate choices.
   */
  private Vector choices = new Vector();

  /**
   * Construct an empty CertificateSet.
   */
  public CertificateSet() {
  }

  /**
   * Constructor for an initialized CertificateSet.
   * @param in the input stream containing a BER encoded certificate set.
   */
  public CertificateSet(InputStream in) throws CMSParsingException, IOException {
    this(in, false);
  }

  /**
   * Constructor for an initialized CertificateSet.
   * @param in the input stream containing a BER encoded certificate set.
   * @param preserveBytes true if the original encoding should be preserved; false otherwise
   */
  CertificateSet(InputStream in, boolean preserveBytes) throws CMSParsingException, IOException {
    this();
    decodeChoices(in, preserveBytes);
  }

  /**
   * Resets the Set of Certificates and adds all certificates given as
   * parameter.
   * 
   * @param certificates
   *          an array of <code>Certificates</code> to be added in this
   *          certificateSet.
   * @exception IllegalArgumentException
   *              if a certificate is neither an iaik.x509.X509Certificate,
   *              an iaik.x509.attr.AttributeCertificate nor an iaik.cms.OtherCertificate
   */
  public void setCertificates(Certificate[] certificates) {
    // Existing entries are cleared before adding, so a failing certificate partway through leaves
    // the set with only the earlier ones.
    choices.removeAllElements();
    addCertificates(certificates);
  }

  /**
   * Adds all certificates given as parameter to the certificate set.
   * 
   * @param certificates
   *          an array of <code>Certificates</code> to be added in this
   *          certificateSet
   * @exception IllegalArgumentException
   *              if a certificate is neither an iaik.x509.X509Certificate,
   *              an iaik.x509.attr.AttributeCertificate nor an iaik.cms.OtherCertificate
   */
  public void addCertificates(Certificate[] certificates) {
    // A null array throws NullPointerException; a null element reaches addCertificate and is
    // rejected with IllegalArgumentException.
    for (int i = 0; i < certificates.length; i++) {
      addCertificate(certificates[i]);
    }
  }

  /**
   * Adds a certificate to the CertificateSet.
   * 
   * @param certificate
   *          the <code>Certificate</code> to be added in this certificateSet.
   * @exception IllegalArgumentException
   *              if the certificate is neither an iaik.x509.X509Certificate,
   *              an iaik.x509.attr.AttributeCertificate nor an iaik.cms.OtherCertificate
   */
  public void addCertificate(Certificate certificate) {
    // The same type rule as CertificateChoices is checked here first, so a rejected certificate
    // never creates a choice.
    if (certificate instanceof X509Certificate ||
        certificate instanceof AttributeCertificate ||
        certificate instanceof OtherCertificate) {
      choices.addElement(new CertificateChoices(certificate));
    } else {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates" +
          " or iaik.x509.attr.AttributeCertificates or iaik.cms.OtherCertificates" +
          " are allowed!");
    }
  }

  /**
   * Returns an array of {@link Certificate} containing all certificates
   * in this CertificateSet.
   * 
   * @return the certificates of this certificate Set.
   */
  public Certificate[] getCertificates() {
    int size = choices.size();
    Certificate[] certificates = new Certificate[size];
    Object choice;
    Enumeration certEnum = choices.elements();
    // The array is sized before iterating, so a choice without a certificate yields a null entry
    // here.
    for (int i = 0; i < size; i++) {
      if (certEnum.hasMoreElements()) {
        choice = certEnum.nextElement();
        certificates[i] = ((CertificateChoices) choice).getCertificate();
      }
    }
    return certificates;
  }

  /**
   * Returns the X.509 certificate identified by the given
   * <code>CertificateIdentifier</code> as an iaik.x509.X509Certificate
   * (a subclass of java.security.cert.X509Certificate).<br/>
   * 
   * If no such certificate exists, <code>null</code> is returned.
   * 
   * @param id
   *          the CertificateIdentifier.
   * @return the requested X509 certificate or <code>null</code> if no such
   *         cetificate exists.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier id) {
    Object choice;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      choice = certEnum.nextElement();
      Certificate cert = ((CertificateChoices) choice).getCertificate();
      // Matching is done on the type string, but the cast that follows needs an iaik
      // X509Certificate and throws ClassCastException for any other implementation.
      if (cert.getType().equalsIgnoreCase("X.509")) {
        if (id.identifiesCert((X509Certificate) cert)) {
          return (X509Certificate) cert;
        }
      }
    }
    return null;
  }

  /**
   * Returns the X509 certificates in this CertificateSet as an array
   * iaik.x509.X509Certificates (a subclass of
   * java.security.cert.X509Certificate).<br/>
   * 
   * If this certificateSet does not contain X.509 certificates, the returned
   * array is of length zero.
   * 
   * @return all the certificates of this CertificateSet which are X.509
   *         certificates.
   */
  public X509Certificate[] getX509Certificates() {
    Vector certVector = new Vector();
    Object choice;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      choice = certEnum.nextElement();
      Certificate cert = ((CertificateChoices) choice).getCertificate();
      if (cert instanceof X509Certificate) {
        certVector.addElement(cert);
      }
    }
    X509Certificate[] certs = new X509Certificate[certVector.size()];
    certVector.copyInto(certs);
    return certs;
  }

  /**
   * Returns the AttributeCertificates in this CertificateSet as an array of
   * iaik.x509.attr.AttributeCertificates.<br/>
   * If this certificateSet does not contain AttributeCertificates, the
   * returned array is of length zero.
   * 
   * @return all the certificates of this CertificateSet which are
   *         AttributeCertificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    Vector certVector = new Vector();
    Object choice;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      choice = certEnum.nextElement();
      Certificate cert = ((CertificateChoices) choice).getCertificate();
      if (cert instanceof AttributeCertificate) {
        certVector.addElement(cert);
      }
    }
    AttributeCertificate[] certs = new AttributeCertificate[certVector.size()];
    certVector.copyInto(certs);
    return certs;
  }

  /**
   * Returns the other certificates in this CertificateSet as an array of
   * iaik.cms.OtherCertificates.
   * If this certificateSet does not contain OtherCertificates, the returned
   * array is of length zero.
   * 
   * @return all the certificates of this CertificateSet which are
   * OtherCertificates.
   */
  public OtherCertificate[] getOtherCertificates() {
    Vector certVector = new Vector();
    Object choice;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      choice = certEnum.nextElement();
      Certificate cert = ((CertificateChoices) choice).getCertificate();
      if (cert instanceof OtherCertificate) {
        certVector.addElement(cert);
      }
    }
    OtherCertificate[] certs = new OtherCertificate[certVector.size()];
    certVector.copyInto(certs);
    return certs;
  }

  /**
   * Compute the number of attributeCertificate contained in this CertificateSet.
   * @return the number of attributeCertificates.
   */
  private int countAttributeCertificates() {
    int i = 0;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      Certificate c = ((CertificateChoices) certEnum.nextElement())
          .getCertificate();
      if (c instanceof AttributeCertificate) {
        i++;
      }
    }
    return i;
  }

  /**
   * Compute the number of other certs contained in this CertificateSet.
   * @return the number of other certs.
   */
  private int countOtherCertificates() {
    int i = 0;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      Certificate c = ((CertificateChoices) certEnum.nextElement())
          .getCertificate();
      if (c instanceof OtherCertificate) {
        i++;
      }
    }
    return i;
  }

  /**
   * Tests whether this CertificateSet is empty or not.
   * 
   * @return <code>true</code> if this CertificateSet does not contain any
   *         certificate.
   */
  public boolean isEmpty() {
    return choices.isEmpty();
  }

  /**
   * Returns the number of certificate choices contained in this certificateSet.
   * 
   * @return the number of certificates contained in this CertificateSet.
   */
  public int size() {
    return choices.size();
  }

  /**
   * Tests whether this CertificateSet contains any (directly handled) ATTRIBUTE
   * certificate.<br/>
   * Calling this method is equivalent to call:
   * {@link #getAttributeCertificates()} and check whether the returned array
   * is empty.
   * 
   * @return <code>true</code> if this CertificateSet contains any attribute
   *         AttributeCertificate; <code>false</code> otherwise.
   */
  public boolean containsAttributeCertificates() {
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      Certificate c = ((CertificateChoices) certEnum.nextElement())
          .getCertificate();
      if (c instanceof AttributeCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests which attribute certificate version this certificateSet contains.
   * If this certificateSet contains both attribute certificate version 1 and
   * version 2, version 2 takes precedence.
   * If this certificateSet contains no attribute certificate at all, version
   * 0 is returned.
   * 
   * @return the version of the attribute certificates this certificateSet
   * contains. 0 if this certificateSet don't contain any AttributeCertificates.
   */
  public int getAttributeCertificateType() {
    int attrVersion = 0;
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      Certificate c = ((CertificateChoices) certEnum.nextElement())
          .getCertificate();
      if (c instanceof AttributeCertificate) {
        // Finding one v2 certificate ends the search; v1 is returned only when every attribute
        // certificate seen is version 1.
        if (((AttributeCertificate) c).getVersion() == 2) {
          attrVersion = 2;
          break;
        } else {
          attrVersion = 1;
        }
      }
    }
    return attrVersion;
  }

  /**
   * Tests whether this CertificateSet contains any X.509 certificate.<br/>
   * Calling this method is equivalent to call: {@link #getX509Certificates()}
   * and check whether the returned array is empty.
   * 
   * @return <code>true</code> if this CertificateSet contains any X509
   * certificate; <code>false</code> otherwise.
   */
  public boolean containsX509Certificates() {
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      Certificate c = ((CertificateChoices) certEnum.nextElement())
          .getCertificate();
      if (c instanceof X509Certificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests whether this CertificateSet contains any OtherCertificate.<br/>
   * Calling this method is equivalent to call: {@link #getOtherCertificates()}
   * and check whether the returned array is empty.
   * @return <code>true</code> if this CertificateSet contains any OtherCertificate;
   * <code>false</code> otherwise.
   */
  public boolean containsOtherCertificates() {
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      Certificate c = ((CertificateChoices) certEnum.nextElement())
          .getCertificate();
      if (c instanceof OtherCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes all certificates from the certificate collection.
   */
  public void removeAllCertificates() {
    choices.removeAllElements();
  }

  /**
   * Adds the given CertificateChoices instance to this CertificateSet.
   * @param certificate the <code>CertificateChoices</code> to add.
   */
  public void addCertificateChoices(CertificateChoices certificate) {
    // No type check or duplicate check is done here; the caller is responsible for the instance.
    choices.addElement(certificate);
  }

  /**
   * Adds the given CertificateChoices instances to this CertificateSet.
   * @param certificates an array containing CertificateChoices instances.
   */
  public void addCertificateChoices(CertificateChoices[] certificates) {
    for (int i = 0; i < certificates.length; i++) {
      CertificateChoices cc = certificates[i];
      // Null entries are skipped rather than stored, so size() counts only non-null choices.
      if (cc != null) {
        addCertificateChoices(cc);
      }
    }
  }

  /**
   * Sets the CertificateChoices instances.
   * @param certificates a array containing the CertificateChoices instances.
   */
  public void setCertificateChoices(CertificateChoices[] certificates) {
    // The set is emptied first, so passing an empty array clears it.
    choices.clear();
    addCertificateChoices(certificates);
  }

  /**
   * Retrieves all certificate choices in this CertificateSet as an array of
   * CertificateChoices.
   * @return the CertificateChoices of this set.
   */
  public CertificateChoices[] getCertificateChoices() {
    CertificateChoices[] choicesArray = new CertificateChoices[choices.size()];
    choices.copyInto(choicesArray);
    return choicesArray;
  }

  /**
   * Decodes this CertificateSet from the given stream.
   * 
   * @param s
   *          the InputStream containing the BER encoding of this CertificateSet
   * @exception IOException
   *              if the InputStream cannot be read
   * @exception CMSParsingException
   *              if parameters by the given stream are not in BER format
   */
  public void decode(InputStream s) throws IOException, CMSParsingException {
    decodeChoices(s, false);
  }

  /**
   * Decodes this {@link CertificateSet}from the given stream.
   *
   * @param s             the InputStream containing the BER encoding of this CertificateSet
   * @param preserveBytes true if the original encoding should be preserved; false otherwise
   * @throws IOException        if the InputStream cannot be read
   * @throws CMSParsingException if parameters by the given stream are not in BER format
   */
  void decodeChoices(InputStream s, boolean preserveBytes) throws IOException, CMSParsingException {
    // -- BER decode from a inputStream.
    DerInputStream in;
    if (s instanceof DerInputStream) {
      in = (DerInputStream) s;
    } else {
      in = new DerInputStream(s);
    }
    in = in.readSet();

    // Each choice consumes its own encoding; an empty SET leaves choices unchanged, and entries
    // are appended to any already present.
    while (in.nextTag() > -1) {
      CertificateChoices chs = new CertificateChoices(in, preserveBytes);
      choices.addElement(chs);
    }
  }

  /**
   * Returns the ASN.1 representation form of this object.
   * <p/>
   * ASN.1:
   * <p/>
   * <pre>
   * CertificateSet ::= SET OF CertificateChoices
   * </pre>
   *
   * @return the ASN.1 structure
   * @exception CodingException if an encoding error occurs
   */
  public ASN1Object toASN1Object() throws CodingException {
    // A SET is DER-sorted when encoded, so the written order may differ from the order in which
    // certificates were added.
    SET set = new SET();
    Enumeration certEnum = choices.elements();
    while (certEnum.hasMoreElements()) {
      CertificateChoices cert = (CertificateChoices) certEnum.nextElement();
      set.addComponent(cert.toASN1Object());
    }
    return set;
  }

  /**
   * Writes the DER encoded form of this <code>CertificateSet</code> to the given stream.
   * @param stream the <code>OutputStream</code> to write to.
   * @throws IOException on encoding error
   */
  public void writeTo(OutputStream stream) throws IOException {
    try {
      DerCoder.encodeTo(this.toASN1Object(), stream);
    } catch (CodingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Get a string representation.
   * @return a string representing this set.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    // The X.509 count is not printed separately; it equals the total minus the two counts shown.
    result.append("Certificates: " + choices.size());
    result.append(" -- " + countAttributeCertificates()
        + " attribute certificate(s), ");
    result.append(countOtherCertificates() + " other certificate(s)\n");
    return result.toString();
  }

}
