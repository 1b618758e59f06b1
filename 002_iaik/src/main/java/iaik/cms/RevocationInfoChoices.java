package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the CMS 
 * <b><code>RevocationInfoChoices</code></b> element. According to
 * rfc3852, <blockquote><pre>
 *
 *    RevocationInfoChoices ::=
 *        SET OF RevocationInfoChoice
 *
 *    RevocationInfoChoice ::= CHOICE {
 *        crl CertificateList,
 *        other [1] IMPLICIT OtherRevocationInfoFormat }
 *
 *    OtherRevocationInfoFormat ::= SEQUENCE {
 *        otherRevInfoFormat OBJECT IDENTIFIER,
 *        otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </pre></blockquote>
 */
public class RevocationInfoChoices
{

  /**
   * Debug flag.
   */
  private static boolean debugMode = false & DebugCMS.getDebugMode();

  // the list of revocation infos
  private Vector revocationInfos = new Vector();


  /**
   * Create empty revocation infos structure.
   */
  public RevocationInfoChoices()
  {
  }



  /**
   * Parses the given revocation info choices.
   * 
   * @param in
   *            The revocation info choices.
   * @exception CMSParsingException
   *                If parsing the given revocation info choices has failed.
   */
  public RevocationInfoChoices(InputStream in)
    throws CMSParsingException, IOException
  {
    // Starts from an empty list, then appends every choice found in the stream.
    this();
    decode(in);
  }



  /**
   * Parse the given revocation info choices. If requested, the full
   * encoding of the parsed revocation infos is recorded so that it can
   * later be used instead of being reencoded again. Note: No sanity checks
   * are done for the caller who uses this method.
   * 
   * @param in
   *            The stream to decode the revocation info choices from.
   * @param record
   *            Set to true to store the encoded form of the revocation
   *            information.
   */
  RevocationInfoChoices(InputStream in, boolean record)
    throws CMSParsingException, IOException
  {
    // Package-private variant; with record set, each choice keeps its encoded bytes so it can be
    // written back unchanged.
    this();
    decodeStream(in, record);
  }



  /**
   * Sets the revocations infos to the passed ones.
   * 
   * @param revInfos
   *            The revocation infos.
   */
  public void setRevocationInfos(CRL[] revInfos)
  {

    // The old entries are dropped first. If revInfos is null, the list is left empty and the
    // following call throws.
    this.revocationInfos.removeAllElements();
    addRevocationInfos(revInfos);
  }



  /**
   * Adds the given revocations infos to the former ones.
   * 
   * @param revInfos
   *            The revocation infos.
   */
  public void addRevocationInfos(CRL[] revInfos)
  {

    // revInfos must not be null. Null elements are skipped, so the list never holds a null choice.
    for (int i = 0; i < revInfos.length; i++) {
      if (revInfos[i] != null) {
        addRevocationInfo(revInfos[i]);
      }
    }
  }



  /**
   * Adds the given revocation info to the former ones.
   * 
   * @param revInfo
   *            The revocation info.
   */
  public void addRevocationInfo(CRL revInfo)
  {

    // Every CRL is wrapped in a RevocationInfoChoice. The list holds only choices, and every
    // getter casts to that type.
    RevocationInfoChoice revChoice = new RevocationInfoChoice(revInfo);
    this.revocationInfos.addElement(revChoice);
  }



  /**
   * Gets the revocation infos.
   * 
   * @return The revocation infos.
   */
  public CRL[] getRevocationInfos()
  {

    // The array has one slot per stored choice, so its order matches insertion and decode order.
    int numOfRevInfos = this.revocationInfos.size();
    Enumeration iter = this.revocationInfos.elements();
    CRL[] revInfos = new CRL[numOfRevInfos];

    for (int i = 0; i < numOfRevInfos; i++) {
      if (iter.hasMoreElements()) {
        try {
          // Turning a choice back into a CRL may need parsing. A parse failure is rethrown
          // unchecked, so this getter declares no checked exception.
          revInfos[i] = ((RevocationInfoChoice) iter.nextElement()).getCRL();
        } catch (CMSParsingException ex) {
          throw new CMSRuntimeException(ex.toString());
        }
      }
    }
    return revInfos;

  }



  /**
   * Gets the X.509 CRL for the given issuer. If there is no CRL for the
   * issuing entity, null is returned.
   * 
   * @param issuer
   *            The name of the issuing entity.
   * @return The CRL of the issuing entity.
   */
  public X509CRL getX509CRL(Name issuer)
  {

    // Scans in list order and returns the first X.509 CRL whose issuer DN equals the given name.
    // Later CRLs from the same issuer are never returned.
    Enumeration iter = this.revocationInfos.elements();

    try {
      CRL revInfo;
      X509CRL x509CRL;

      while (iter.hasMoreElements()) {
        // Every choice is parsed up to a match, so a malformed entry earlier in the list fails the
        // whole lookup with a CMSRuntimeException.
        revInfo = ((RevocationInfoChoice) iter.nextElement()).getCRL();
        if (revInfo instanceof X509CRL) {
          x509CRL = (X509CRL) revInfo;
          if (x509CRL.getIssuerDN().equals(issuer)) {
            return x509CRL;
          }
        }
      }
    } catch (CMSParsingException ex) {
      throw new CMSRuntimeException(ex.toString());
    }
    return null;
  }



  /**
   * Gets all X.509 CRLs included in this revocation info.
   * 
   * @return The X.509 CRLs.
   */
  public X509CRL[] getX509CRLs()
  {

    // Other revocation formats are filtered out. An empty array, never null, is returned when
    // there are no X.509 CRLs.
    Vector x509CRLs = new Vector();
    Enumeration iter = this.revocationInfos.elements();

    try {
      CRL revInfo;

      while (iter.hasMoreElements()) {
        revInfo = ((RevocationInfoChoice) iter.nextElement()).getCRL();
        if (revInfo instanceof X509CRL) {
          x509CRLs.addElement(revInfo);
        }
      }
    } catch (CMSParsingException ex) {
      throw new CMSRuntimeException(ex.toString());
    }
    X509CRL[] crls = new X509CRL[x509CRLs.size()];
    x509CRLs.copyInto(crls);

    return crls;
  }



  /**
   * Gets all other revocation infos.
   * 
   * @return The other revocation infos.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos()
  {

    // Collects only entries that come back as OtherRevocationInfo. The result is an empty array
    // when there are none.
    Vector otherRevInfos = new Vector();
    Enumeration iter = this.revocationInfos.elements();

    try {
      CRL revInfo;

      while (iter.hasMoreElements()) {
        revInfo = ((RevocationInfoChoice) iter.nextElement()).getCRL();

        if (revInfo instanceof OtherRevocationInfo) {
          otherRevInfos.addElement(revInfo);
        }
      }
    } catch (CMSParsingException ex) {
      throw new CMSRuntimeException(ex.toString());
    }
    OtherRevocationInfo[] revInfos
      = new OtherRevocationInfo[otherRevInfos.size()];
    otherRevInfos.copyInto(revInfos);

    return revInfos;
  }



  /**
   * Gets all OCSP revocation infos.
   * 
   * @return The revocation infos.
   * 
   * @exception CMSParsingException
   *                If the revocation infos cannot be parsed.
   */
  public OCSPRevocationInfo[] getOCSPRevocationInfos()
    throws CMSParsingException
  {

    // Unlike the other getters, a parse failure here stays a checked CMSParsingException.
    Vector otherRevInfos = new Vector();
    Enumeration iter = this.revocationInfos.elements();
    CRL revInfo;

    while (iter.hasMoreElements()) {
      revInfo = ((RevocationInfoChoice) iter.nextElement()).getCRL();

      if (revInfo instanceof OCSPRevocationInfo) {
        otherRevInfos.addElement(revInfo);
      }
    }
    OCSPRevocationInfo[] revInfos
      = new OCSPRevocationInfo[otherRevInfos.size()];
    otherRevInfos.copyInto(revInfos);

    return revInfos;
  }



  // counts the choices of type 1 (other revocation info)
  private int countOtherRevocationInfos()
  {

    int count = 0;
    Enumeration iter = this.revocationInfos.elements();

    while (iter.hasMoreElements()) {
      // Counts by choice type alone, without parsing the content. Type 1 is the [1] "other"
      // alternative.
      if (((RevocationInfoChoice) iter.nextElement()).getType() == 1) {
        count++;
      }
    }
    return count;
  }



  /**
   * Gets the number of included revocation infos.
   * 
   * @return The number of included revocation infos.
   */
  public int size()
  {

    return this.revocationInfos.size();
  }



  public boolean isEmpty()
  {

    return this.revocationInfos.isEmpty();
  }



  /**
   * Checks whether or not X.509 CRLs are included.
   * 
   * @return <code>true</code> if there is at least one X.509 CRL included,
   *         otherwise <code>false</code>.
   */
  public boolean containsX509CRLs()
  {

    Enumeration iter = this.revocationInfos.elements();

    // Checks the choice type only, so no entry is parsed and no parse exception can occur.
    while (iter.hasMoreElements()) {
      // type 0: CRL
      if (((RevocationInfoChoice) iter.nextElement()).getType() == 0) {
        return true;
      }
    }
    return false;
  }



  /**
   * Checks whether or not any other revocation information is included.
   * 
   * @return <code>true</code> if there is at least one other revocation
   *         info included, otherwise <code>false</code>.
   */
  public boolean containsOtherRevocationInfos()
  {

    Enumeration iter = this.revocationInfos.elements();

    while (iter.hasMoreElements()) {
      // type 1: other revocation info
      if (((RevocationInfoChoice) iter.nextElement()).getType() == 1) {
        return true;
      }
    }
    return false;
  }



  /**
   * Checks whether or not an OCSP revocation information is included.
   * 
   * @return <code>true</code> if there is at least one OCSP revocation info
   *         included, otherwise <code>false</code>.
   * 
   * @exception CMSParsingException If the revocation info cannot be parsed.
   */
  public boolean containsOCSPRevocationInfos() throws CMSParsingException
  {

    Enumeration iter = this.revocationInfos.elements();
    RevocationInfoChoice revInfo;

    while (iter.hasMoreElements()) {
      revInfo = (RevocationInfoChoice) iter.nextElement();
      // The cheap type check runs first, so only type 1 choices are parsed to see whether they are
      // OCSP infos.
      if (revInfo.getType() == 1) {
        if (revInfo.getCRL() instanceof OCSPRevocationInfo) {
          return true;
        }
      }
    }
    return false;
  }



  public void removeAllRevocationInfos()
  {

    this.revocationInfos.removeAllElements();

  }



  /**
   * Adds the passed revocation info choice.
   * 
   * @param revInfoChoice
   *            The revocation info choice for adding.
   */
  public void addRevocationInfoChoice(RevocationInfoChoice revInfoChoice)
  {

    // No null check here, unlike addRevocationInfoChoices. A null argument is stored, and later
    // getters will fail on it.
    this.revocationInfos.addElement(revInfoChoice);
  }



  /**
   * Add the given revocation info choices. No checks are done on the
   * revocation info choices in this method.
   * 
   * @param revInfoChoices
   *            The revocation info choices.
   */
  public void addRevocationInfoChoices(RevocationInfoChoice[] revInfoChoices)
  {

    // revInfoChoices must not be null. Null elements are skipped.
    for (int i = 0; i < revInfoChoices.length; i++) {
      if (revInfoChoices[i] != null) {
        addRevocationInfoChoice(revInfoChoices[i]);
      }
    }
  }



  /**
   * Set the revocation info choices to the passed ones. Attention!
   * Former revocation infos will be lost. No checks are done on the
   * revocation info choices in this method.
   * 
   * @param revInfoChoices
   *            The revocation info choices.
   */
  public void setRevocationInfoChoices(RevocationInfoChoice[] revInfoChoices)
  {

    // replace the revocation infos
    this.revocationInfos.clear();
    // Like setRevocationInfos, a null array throws only after the old choices have been cleared.
    addRevocationInfoChoices(revInfoChoices);
  }



  /**
   * Get the revocation info choice elements.
   * 
   * @return The array of revocation info choice elements.
   */
  public RevocationInfoChoice[] getRevocationInfoChoices()
  {

    RevocationInfoChoice[] rtrn
      = new RevocationInfoChoice[this.revocationInfos.size()];
   
    // Returns a new array each time, but the choice objects themselves are shared with this
    // instance.
    this.revocationInfos.copyInto(rtrn);
    return rtrn;

  }



  /**
   * Decode the passed input stream and store the decoded elements in this
   * object.
   * 
   * @param in
   *            The stream to be decoded and whose elements are to be stored in
   *            this object.
   * @exception IOException
   *                If the decode operation has failed.
   * @exception CMSParsingException
   *                If a revocation info choice is invalid.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException
  {

    decodeStream(in, false);
  }



  /**
   * Decode the passed input stream and store the decoded elements in this
   * object. If requested, the encoded forms of the parsed revocation infos
   * are stored.
   * 
   * @param in
   *            The stream to be decoded and whose elements are to be stored in
   *            this object.
   * @param record
   *            Specifies if the encoded form of the parsed revocation infos
   *            should be stored.
   * @exception IOException
   *                If the decode operation has failed.
   * @exception CMSParsingException
   *                If the parsing operation has failed.
   */
  void decodeStream(InputStream in, boolean record)
    throws IOException, CMSParsingException
  {

    // Wraps plain streams so that the SET can be read. An existing DerInputStream is used as is,
    // keeping its read position.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    // read the set of revocation info choice elements
    DerInputStream infoSet = ((DerInputStream) in).readSet();

    RevocationInfoChoice revInfoChoice;
    // Reads choices until the SET content ends. An empty SET adds nothing. Decoding appends to
    // existing entries and does not clear them.
    while (infoSet.nextTag() > -1) {
      // read the revocation info choice
      revInfoChoice = new RevocationInfoChoice(infoSet, record);
      this.revocationInfos.addElement(revInfoChoice);
    }
  }



  /**
   * Get a ready-to-use ASN1 representation of this object.
   * 
   * @return The ASN.1 representation of this object.
   * 
   * @exception CodingException
   *                If an error occured while converting this element to an ASN1
   *                object.
   */
  public ASN1Object toASN1Object() throws CodingException
  {

    // Builds the SET from each choice's own ASN.1 form, in list order.
    SET infoChoices = new SET();
    Enumeration iter = this.revocationInfos.elements();

    while (iter.hasMoreElements()) {
      infoChoices.addComponent(((RevocationInfoChoice) iter.nextElement())
        .toASN1Object());
    }
    return infoChoices;
  }



  /**
   * Writes the encoded revocation information to the passed output stream.
   * 
   * @param out
   *            The stream where to write to the encoded revocation information.
   * @exception IOException
   *                If an error occured.
   */
  public void writeTo(OutputStream out) throws IOException
  {

    try {
      // A CodingException is rethrown as an IOException, so callers handle only stream errors.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CodingException ex) {
      throw new IOException(ex.toString());
    }
  }



  /**
   * Get a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString()
  {

    StringBuffer rtrn = new StringBuffer();

    rtrn.append("RevocationInfos: " + this.revocationInfos.size());
    // Shows the total count and the count of type 1 entries. The output always ends with a
    // newline.
    rtrn.append(" -- " + countOtherRevocationInfos() + " other revocation info(s)\n");
    return rtrn.toString();
  }

}
