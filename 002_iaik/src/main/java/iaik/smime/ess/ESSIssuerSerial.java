package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttCertIssuer;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.attr.V1Form;
import iaik.x509.attr.V2Form;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * IssuerSerial type, specified in RFC 2634. 
 * <p>
 * The IssuerSerial type is used to identify a certificate based on the
 * issuer name and a serial number that is given by the issuer.
 * 
 * @see iaik.x509.X509Certificate 
 * @see iaik.x509.attr.AttributeCertificate
 * <P>
 * Two <code>ESSIssuerSerial</code> objects are considered equal, if the contained
 * issuer information and the serial number are equal.
 *    
 * @see java.math.BigInteger
 */
public class ESSIssuerSerial {


    /**
     * Debug flag.
     */
    private static boolean debug = false;

    /**
     * The issuer information.
     */
    private GeneralNames issuer;

    /**
     * The certificate's serial number.
     */
    private BigInteger serialNumber;



    static {
        // check for debug mode.
        debug = DebugCMS.getDebugMode() && debug;
    }


    /**
     * Creates a IssuerSerial out of the given issuer and serialNumber.
     * 
     * @param issuer                the issuer of the certificate
     * @param serialNumber  the certificate's serial number
     * @exception   NullPointerException if issuer or serialNumber is null
     */
    public ESSIssuerSerial(GeneralNames issuer, BigInteger serialNumber)   {
        // The equality and hash code methods dereference both fields without null checks, so this
        // constructor refuses nulls up front instead of failing later.
        if (issuer == null) {
            throw new NullPointerException("Issuer must not be null!");
        }
        if (serialNumber == null) {
            throw new NullPointerException("SerialNumber must not be null!");
        }
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }


    /**
     * Creates an IssuerSerial from the given IssuerAndSerialNumber.
     * 
     * @param issuerAndSerial       a IssuerAndSerialNumber for the certificate that
     *                                              should be used for this IssuerSerial
     */
    public ESSIssuerSerial(IssuerAndSerialNumber issuerAndSerial)   {
        // Both parts are taken as returned by the IssuerAndSerialNumber, so the null checks of the
        // target constructor apply to them. A null issuerAndSerial fails here with a
        // NullPointerException.
        this(issuerAndSerial.getIssuer(), issuerAndSerial.getSerialNumber());
    }


    /**
     * Creates an IssuerSerial from the given issuer and serialNumber.
     * 
     * @param issuer                            the issuer of the certificate
     * @param serialNumber                  the certificate's serial number
     * @exception   NullPointerException    if issuer or serialNumber is null
     */
    public ESSIssuerSerial(Name issuer, BigInteger serialNumber)   {
        if (issuer == null) {
            throw new NullPointerException("Issuer must not be null!");
        }
        if (serialNumber == null) {
            throw new NullPointerException("SerialNumber must not be null!");
        }
        // The plain issuer name is wrapped as a single directoryName entry. This gives the same
        // form the X509Certificate path builds, so both compare equal under equals.
        GeneralName ldapName = new GeneralName(GeneralName.directoryName, issuer);
        this.issuer = new GeneralNames(ldapName);
        this.serialNumber = serialNumber;
    }


    /**
     * Creates a IssuerSerial out of the given certificate.
     * 
     * @param certificate       only iaik.x509.X509Certificate and
     *                          iaik.x509.attr.AttributeCertificate objects
     *                          are allowed.
     * @exception CertificateException  if this certificate is an
     *                                  AttributeCertificate that does not have
     *                                  an issuer name set.
     * @exception IllegalArgumentException if the certificate is of another type
     */
    public ESSIssuerSerial(Certificate certificate) throws CertificateException  {
        // Only these two certificate types carry issuer data in a form this class reads. Any other
        // Certificate, null included, falls through to the IllegalArgumentException.
        if (certificate instanceof X509Certificate) {
            initFromCertificate((X509Certificate)certificate);
        }
        else if (certificate instanceof AttributeCertificate) {
            initFromAttributeCertificate((AttributeCertificate)certificate);
        }
        else {
            throw new IllegalArgumentException(
                "Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
        }
    }


    /**
     * Creates a IssuerSerial out of the given ASN.1 object.
     * 
     * @param asn                       the ASn.1 encoding of a IssuerSerial
     * @exception CodingException       if asn is not a valid IssuerSerial
     * @exception NullPointerException  if asn is null
     */
    public ESSIssuerSerial(final ASN1Object asn) throws CodingException  {
        if (asn == null) {
            throw new NullPointerException("ASN.1 object must not be null!");
        }
        decode(asn);
    }



    /**
     * Initializes this IssuerSerial from a X509Certificate.
     * 
     * @param certificate   the certificate to take issuer and serial number from
     */
    private void initFromCertificate (X509Certificate certificate)   {
        // The cast assumes getIssuerDN returns a Name. The issuer is wrapped exactly as the Name
        // constructor does, so identifiesCert can match an instance built from a Name and a
        // serial.
        GeneralName ldapName = new GeneralName(GeneralName.directoryName, (Name) certificate.getIssuerDN());
        this.issuer = new GeneralNames(ldapName);
        this.serialNumber = certificate.getSerialNumber();
    }


    /**
     * Initializes this IssuerSerial from an AttributeCertificate.
     * 
     * @param certificate   the attribute certificate to take issuer and serial number from
     * @exception   CertificateException    if this certificate does not have an
     *                                      issuer name set.
     */
    private void initFromAttributeCertificate (AttributeCertificate certificate) throws CertificateException  {
        AttCertIssuer issuer = certificate.getIssuer();
        // The issuer form decides the cast: form 1 is a V1Form, and any other value is treated as
        // a V2Form.
        if (issuer.getVForm() == 1) {
            V1Form form = (V1Form) issuer;
            this.issuer = form.getGeneralNames();
        } 
        else {
            V2Form form = (V2Form) issuer;
            GeneralNames crtIssuer = form.getIssuerName();
            // A V2Form may omit the issuer name. Without it nothing identifies the issuer, so
            // construction is refused.
            if (crtIssuer == null) {
                throw new CertificateException("Cannot create IssuerSerial from given " 
                    + "attribute certificate: insufficient issuer information!");
            }
            this.issuer = crtIssuer;
        }
        serialNumber = certificate.getSerialNumber();
    }



    /**
     * Returns true if this IssuerSerial identifies the given certificate
     * and false if not.
     * 
     * @param certificate       allowed certificate types:
     *                          iaik.x509.X509Certificate
     *                          iaik.x509.attr.AttributeCertificate.
     * @return Whether this IssuerSerial identifies the given certificate or not.
     */
    public boolean identifiesCert (Certificate certificate)   {
        try {
            // This builds a throwaway IssuerSerial from the certificate and compares it field by
            // field. An unsupported certificate type still throws IllegalArgumentException,
            // because only CertificateException is caught.
            return this.equals(new ESSIssuerSerial(certificate));
        } 
        catch (CertificateException exe) {
            // this certificate is invalid and cannot be used for identification
            return false;
        }
    }


    /**
     * Parses an IssuerSerial from the given ASN.1 encoding.
     * 
     * @param asn                       the ASN.1 encoded IssuerSerial
     * @exception CodingException       if the given asn is not correctly encoded
     * @exception NullPointerException  if asn is null
     */
    public void decode (final ASN1Object asn) throws CodingException   {
        // The order is fixed: component 0 is the issuer GeneralNames and component 1 is the
        // INTEGER serial. Extra components are ignored, and no count is checked.
        issuer = new GeneralNames(asn.getComponentAt(0));
        serialNumber = (BigInteger) asn.getComponentAt(1).getValue();
    }



    /**
     * Return the ASN.1 encoding of this IssuerSerial.
     * 
     * @return This ESSIssuerSerial as ASN.1 object.
     */
    public ASN1Object toASN1Object () {
        SEQUENCE sequence = new SEQUENCE();
        try {
            sequence.addComponent(issuer.toASN1Object());
            sequence.addComponent(new INTEGER(serialNumber));
        } catch (CodingException cEx) {
            // Adding two components to a new SEQUENCE is not expected to fail, so a
            // CodingException is reported as an internal error rather than declared.
            throw new InternalErrorException(cEx);
        }
        return sequence;
    }
    


    /**
     * Return this IssuerSerials' issuer information.
     * 
     * @return The GeneralNames representing the issuer.
     * 
     */
    public GeneralNames getIssuer ()   {
        return this.issuer;
    }


    /**
     * Return this IssuerSerials' serial number.
     * 
     * @return The certificate serial number.
     */
    public BigInteger getSerialNumber ()   {
        return this.serialNumber;
    }
   

    /**
     * Test for equality.
     * 
     * @param other object to compare with
     * @return true if the value of the other object is equal otherwise false.
     */
    public boolean equals (Object other)   {
        if (this == other) {
            return true;
        }
        if ((other != null) && (other instanceof ESSIssuerSerial)) {
            ESSIssuerSerial otherIssuerSerial = (ESSIssuerSerial) other;
            // compareTo is used instead of equals for the serial. Numerically equal values compare
            // equal, for example 5 and 5.
            return issuer.equals(otherIssuerSerial.issuer) &&
                    serialNumber.compareTo(otherIssuerSerial.serialNumber) == 0;
        } 
        return false;
    }


    /**
     * Calculates a hash code value for the object.
     * 
     * @return a hash code value for this object.
     */
    public int hashCode()  {
        // Adding the two hash codes is consistent with equals, because equal issuers and equal
        // serials give equal sums.
        return issuer.hashCode() + serialNumber.hashCode();
    }

    /**
     * Returns a string representation of this IssuerSerial.
     * @return  a string representation of this IssuerSerial.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SerialNumber: " + serialNumber + "\n");
        buffer.append("Issuer: " + issuer + "\n");
        return buffer.toString();
    }

}
