package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * This class represents the IssuerAndSerialNumber CMS structure
 * which uniquely identifies a certificate by its issuer name and its
 * serial number.
 *
 */
public class IssuerAndSerialNumber implements CertificateIdentifier
{



  /**
   * Debug mode.
   */
  private static boolean debugMode = false;


  static {
    // The flag can only be on if the CMS-wide debug mode is on and the local default is also true;
    // with the local default false it always stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;

  }



  /**
   * The Name of the issuer of the certificate.
   */
  private Name issuer;


  /**
   * The serialNumber of the certificate.
   */
  private BigInteger serialNumber;




  /**
   * Create an empty IssuerAndSerialNumber object.
   */
  public IssuerAndSerialNumber()
  {
  }




  /**
   * Create an IssuerAndSerialNumber object with the given issuer Name and
   * serialNumber.
   *
   * @param issuer the issuer Name.
   * @param serialNumber the serialNumber of the certificate.
   */
  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber)
  {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }




  /**
   * Create an IssuerAndSerialNumber object and initialize it with the
   * specified X509Certificate object.
   *
   * @param cert a X.509 certificate.
   * @exception NullPointerException if <code>cert</code> is null.
   */
  public IssuerAndSerialNumber(X509Certificate cert)
  {
    initFromCertificate(cert);
  }




  /**
   * Create an IssuerAndSerialNumber object by the given ASN.1 structure.
   *
   * @param asn1 the IssuerAndSerialNumber in its ASN.1 encoded form.
   * @exception CodingException if the data is not in the correct ASN.1 format.
   */
  public IssuerAndSerialNumber(ASN1Object asn1)
    throws CodingException
  {
    decode(asn1);
  }




  /**
   * Initialize from an X509Certificate object.
   *
   * @param cert a X.509 certificate.
   * @exception NullPointerException if <code>cert</code> is null.
   */
  private void initFromCertificate(X509Certificate cert)
  {
    // Checked explicitly so a null certificate fails here with a clear message rather than inside
    // the getter calls below.
    if (cert == null)
      throw new NullPointerException("cert must not be null!");

    // The cast requires the certificate's issuer DN to be an iaik Name; any other Principal type
    // raises a ClassCastException.
    issuer = (Name) cert.getIssuerDN();
    serialNumber = cert.getSerialNumber();
  }



  /**
   * Initialize from its ASN.1 encoded form.
   *
   * @param asn1 the IssuerAndSerialNumber in its ASN.1 encoded form.
   * @exception CodingException if the data is not in the correct ASN.1 format.
   */
  public void decode(ASN1Object asn1)
    throws CodingException
  {
    // get the issuer name
    issuer = new Name(asn1.getComponentAt(0));

    // get the serialNumber
    serialNumber = (BigInteger) asn1.getComponentAt(1).getValue();
  }




  /**
   * Return this IssuerAndSerialNumber object in its ASN.1 encoded form.
   *
   * @return the ASN.1 encoded form of this IssuerAndSerialNumber object.
   */
  public ASN1Object toASN1Object()
  {
    SEQUENCE isas = new SEQUENCE();
    isas.addComponent(issuer.toASN1Object());
    isas.addComponent(new INTEGER(serialNumber));

    return isas;
  }




  /**
   * Get the type of this RecipientIdentifier.
   *
   * @return the type of this RecipientIdentifier, 0 for issuerAndSerialNumber.
   */
  public int getKeyIdType()
  {
    // Type 0 distinguishes this identifier from the other key identifier types; KEKIdentifier uses
    // 3.
    return 0;
  }




  /**
   * Get the name of the type of this RecipientIdentifier.
   *
   * @return the name of the type of this RecipientIdentifier which is "IssuerAndSerialNumber".
   */
  public String getKeyIdTypeName()
  {
    return "IssuerAndSerialNumber";
  }




  /**
   * Get the issuer name.
   *
   * @return the issuer name.
   */
  public Name getIssuer()
  {
    return issuer;
  }




  /**
   * Get the serialNumber.
   *
   * @return the serialNumber.
   */
  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }




  /**
   * Check if the given <code>Object</code> represents the same
   * IssuerAndSerialNumber object than this object.
   *
   * @param obj the object to compare with.
   * @return true if <code>obj</code> equals this IssuerAndSerialNumber object,
   * false otherwise.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof IssuerAndSerialNumber) {
      IssuerAndSerialNumber isas = (IssuerAndSerialNumber) obj;
      // Serial numbers are compared with compareTo, so values are equal by numeric value alone.
      // Either field being null throws NullPointerException, as does an empty object built with
      // the no-argument constructor.
      if (issuer.equals(isas.issuer) && serialNumber.compareTo(isas.serialNumber) == 0)
        return true;
    }

    return false;
  }



  /**
   * Compute a hash code of this RecipientIdentifier.
   * @return an integer that may serve as an object hash code.
   */
  public int hashCode()
  {
    // Stays consistent with equals because equal issuers and numerically equal BigIntegers give
    // equal hash codes; the sum may overflow, which is harmless for a hash.
    return issuer.hashCode() + serialNumber.hashCode();
  }




  /**
   * Check if this IssuerAndSerialNumber is the issuer of the given
   * X.509 certificate. This method just calls
   * {@link #identifiesCert}.
   *
   * @param cert the certificate for which to check wether it is issued
   * by the owner of this IssuerAndSerialNumber.
   * @return true if this IssuerAndSerialNumber is the issuer of the (same)
   * given certificate.
   */
  public boolean isIssuerOf(X509Certificate cert)
  {
    return identifiesCert(cert);
  }




  /**
   * Check if this IssuerAndSerialNumber uniquely identifies the
   * specified X.509 certificate.
   *
   * @param cert a certificate.
   * @return true if this IssuerAndSerialNumber identifies the specified certificate,
   * i.e. <code>cert.getIssuer()</code> equals <code>this.getIssuer()</code> and
   * <code>cert.getSerialNumber()</code> equals <code>this.getSerialNumber()</code>,
   * false otherwise.
   */
  public boolean identifiesCert(X509Certificate cert)
  {
    // The certificate's issuer DN is passed as a Principal, so the match depends on Name.equals
    // accepting it; a null certificate throws NullPointerException.
    if (issuer.equals(cert.getIssuerDN()) && serialNumber.compareTo(cert.getSerialNumber()) == 0)
      return true;

    return false;
  }




  /**
   * Returns a human readable form of this CMSObject.
   *
   * @return a human readable form of this CMSObject.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("SerialNumber: " + serialNumber + "\n");
    buf.append("Issuer: " + issuer);
    return buf.toString();
  }


}
