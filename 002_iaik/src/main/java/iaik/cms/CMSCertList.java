package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * This class represents a set of certificates and certificate revocation
 * lists processable by CMS, held in a <code>SignedData</code> structure.
 */
public class CMSCertList
  implements Serializable
{

  /** The magic serialization identifier */
  private static final long serialVersionUID = 1462294415585271228L;

  /**
   * The certificates and certificate revocation
   * lists processable by CMS.
   */
  private SignedData signedData;

  /*
   * A flag used to determine whether debug output is requested.
   */
  private static boolean debug = false;

  // static block for initializing the debug flag.
  static {
    // Debug output is enabled only if both the global debug mode and this class's flag are set;
    // with the flag initialized to false, it stays off.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Create an empty CMSCertList.
   */
  public CMSCertList() 
  {
    // An empty SignedData with content type data serves as the carrier for certificates and CRLs.
    signedData = new SignedData(ObjectID.cms_data);
  }

  
  /**
   * Creates a CMSCertList from an existing list of objects encoded according
   * to <code>SignedData</code>.
   * 
   * @param buffer the stream to read the encoded <code>ContentInfo</code> from
   */
  public CMSCertList(InputStream buffer) 
    throws IOException, CMSParsingException
  {
    ContentInfo contentInfo = new ContentInfo (buffer);
    Object content = contentInfo.getContent();
    // A ClassCastException is thrown if the ContentInfo does not hold a SignedData.
    this.signedData = (SignedData)content;
  }

  
  /**
   * Returns the certificates stored in this
   * certificate list as array.
   *  
   * @return the certificates in this list.
   */
  public Certificate[] getCertificateList()
  {
    return signedData.getCertificates();
  } // getCertificateList

  
  /**
   * Returns the <code>CertificateSet</code> stored in this
   * certificate list.
   *  
   * @return the certificate set in this list.
   */
  public CertificateSet getCertificateSet()
  {
    return this.signedData.getCertificateSet();
  } // getCertificateSet

  
  /** 
   * Returns all attribute certificates in this list.
   * @return the attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates () 
  {
    return signedData.getAttributeCertificates();
  } // getAttributeCertificates

  
  /**
   * Returns X.509 certificates found in this list.<br/>
   * @return the certificates.
   */
  public X509Certificate[] getX509Certificates() 
  {
    return signedData.getX509Certificates();
  } // getX509Certificates 
  
  
  /**
   * Returns the certificate revocation
   * lists stored in this certificate list.
   *  
   * @return the CRL's in this list.
   */
  public X509CRL[] getCRLList() 
  {
    return signedData.getCRLs();
  } // getCRLList


  /**
   * Sets the certificates of this list.
   * 
   * @param certificates the array of certificates. Every element in this array
   * must be an instance of <code>Certificate</code>.
   */
  public void setCertificateList (Certificate[] certificates) 
  {
    // All accessors and setters delegate to the wrapped SignedData, which holds the certificate
    // and CRL state.
    signedData.setCertificates (certificates);
  } // setCertificateList

  
  /**
   * Sets the certificates of this list.
   * 
   * @param certificates the certificates.
   */
  public void setCertificateList (CertificateSet certificates) 
  {
    signedData.setCertificateSet (certificates);
  } // setCertificateList
  
  /**
   * Sets the certificate revocation lists of this list.
   * 
   * @param crls the array of certificate revocation list. Every element in this array
   * must be an instance of <code>X509CRL</code>.
   */
  public void setCRLList (X509CRL[] crls) 
  {
    signedData.setCRLs(crls);
  } // setCRLList


  /**
   * Writes the contents of this <code>CMSCertList</code> into the
   * provided <code>OutputStream</code>. 
   * 
   * @param ous the stream to write to
   * @throws IOException
   */
  public void writeTo (OutputStream ous) throws IOException 
  {    
    try 
    {
      // Each write wraps the current SignedData in a new ContentInfo, so changes made through the
      // setters are included.
      ContentInfo contentInfo = new ContentInfo (signedData);
      ASN1Object encoding = contentInfo.toASN1Object ();
      DerCoder.encodeTo (encoding, ous);      
    } // try 
    catch (CMSException ex) 
    {
      throw new IOException (ex.toString ());
    } // catch (CMSException ex)
  } // writeTo
  

  /**
   * Returns the encoded form of this <code>CMSCertList</code>, that
   * is the contents encoded according to ASN1 DER.
   * 
   * @return the encapsulated encoded data.
   * 
   * @throws CMSException if the encoding fails.
   */
  public byte[] toByteArray() throws CMSException 
  {
    ContentInfo contentInfo = new ContentInfo (signedData);
    return contentInfo.toByteArray();
  } // toByteArray


  /**
   * Customized Serialization method. The content of this object
   * is written as its encoded <code>ContentInfo</code>.
   * 
   * @param out the stream to write to
   * @throws IOException
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    try  
    {
      byte[] encoding = toByteArray();
      // Only the raw DER bytes are written, with no length prefix; readObject relies on the DER
      // structure to find where they end.
      out.write(encoding);
    } // try
    catch (CMSException ex)
    {
      throw new IOException (ex.toString());
    } // catch
  } // writeObject


  /**
   * Customized de-serialization method. The content of this object
   * is read as an encoded <code>ContentInfo</code>.
   * 
   * @param in the stream to read from
   * @throws IOException, ClassNotFoundException
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    try  
    {
      // Reads the ContentInfo straight from the object stream, mirroring the raw bytes written by
      // writeObject.
      ContentInfo contentInfo = new ContentInfo(in);
      Object content = contentInfo.getContent();
      // The cast must hold, just as it must in the stream constructor.
      this.signedData = (SignedData)content;
    } // try
    catch (CMSParsingException ex)
    {
      throw new IOException (ex.toString());
    } // catch
  } // readObject
  
  
  /**
   * Returns a readable representation of this <code>CMSCertList</code>.
   * 
   * @return a string containing a printable representation of this object.
   */
  public String toString() {
    return signedData.toString();
  }
  
} // CMSCertList
