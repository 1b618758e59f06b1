package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 *  Represents the SignedData content type, parsed from an <code>InputStream</code>, whose trailing components
 *  (certificates, CRLs and SignerInfos) can be written directly to an <code>OutputStream</code>.
 *  
 *  @see <a target="_blank" href="http://www.ietf.org/rfc/rfc5652.txt">RFC 5652</a>
 */
public class SignedDataInOutStream extends SignedDataStream { 

  /**
   * Component encodings are kept unless setKeepComponentEncodings(false) is called. The flag is
   * static and applies to every instance.
   */
  private static boolean keepComponentEncodings = true;
   
  
  /**
   *  Sets whether component encodings should be kept.
   * 
   * @param  keep  Whether component encodings should be kept.
   */
  public static void setKeepComponentEncodings(boolean keep) {
    keepComponentEncodings = keep;
  } 


  /**
   *  Returns whether component encodings are kept.
   */
  static boolean isConcurrentModeSupported() {
    // Returns the static keepComponentEncodings flag.
    return keepComponentEncodings;
  }  

  
  /**
   *  Creates a SignedDataInOutStream object from the specified <code>InputStream</code>.
   * 
   *   @param  is  The encoded SignedData.
   *   @param  os  The <code>OutputStream</code> the remaining components are written to.
   *   @throws IOException
   *   @throws CMSParsingException
   */
  public SignedDataInOutStream(InputStream is, OutputStream os) throws CMSParsingException, IOException {
    this(is, os, null, null);
  }  

  /**
   *  Creates a SignedDataInOutStream object from the specified <code>InputStream</code> using the specified
   *  digest algorithms.
   * 
   *   @param  is  The encoded SignedData.
   *   @param  os  The <code>OutputStream</code> the remaining components are written to.
   *   @param  digestAlgorithms  The digest algorithms to be used.
   * 
   *   @throws IOException
   *   @throws CMSParsingException
   */
  public SignedDataInOutStream(InputStream is, OutputStream os, AlgorithmID[] digestAlgorithms) 
    throws CMSParsingException, IOException 
  {
    this(is, os, digestAlgorithms, null);
  }  

  /**
   *  Creates a SignedDataInOutStream object from the specified <code>InputStream</code> using the specified
   *  {@link SecurityProvider SecurityProvider}.
   * 
   *  @param  is  The encoded SignedData.
   *  @param  os  The <code>OutputStream</code> the remaining components are written to.
   *  @param  securityProvider  The SecurityProvider to be used.
   *  
   *  @throws IOException
   *  @throws CMSParsingException
   */
  public SignedDataInOutStream(InputStream is, OutputStream os, SecurityProvider securityProvider) 
    throws CMSParsingException, IOException 
  {
    this(is, os, null, securityProvider);
    outputStream = os;
  }  
  
  /**
   *  Creates a SignedDataInOutStream object from the specified <code>InputStream</code> using the specified
   *  digest algorithms and {@link SecurityProvider SecurityProvider}.
   * 
   *   @param  is  The encoded SignedData.
   *   @param  os  The <code>OutputStream</code> the remaining components are written to, or <code>null</code>.
   *   @param  digestAlgorithms  The digest algorithms to be used or <code>null</code>.
   *   @param  securityProvider  The SecurityProvider to be used.
   * 
   *   @throws IOException
   *   @throws CMSParsingException
   */
  public SignedDataInOutStream(InputStream is, OutputStream os, AlgorithmID[] digestAlgorithms,
      SecurityProvider securityProvider) throws CMSParsingException, IOException {
    
    // The input stream is required. The output stream may be null, in which case write() cannot be
    // used later.
    if (is == null) {
      throw new NullPointerException("is must not be null!");
    }

    // A null os leaves outputStream unset. writeTo, toASN1Object and setSDSEncodeListener stay
    // usable in that case.
    if (os != null) {
      outputStream = os;
    }
    securityProvider_ = securityProvider;
    
    // Digest algorithms given here are set before decode(is) runs, so they are already in place
    // while the stream is parsed.
    if (digestAlgorithms != null) {
      digests.addAlgorithms(digestAlgorithms);
    }
    decode(is);
  }  

  /**
   *  Creates a SignedDataInOutStream object from the specified <code>InputStream</code> without an
   *  <code>OutputStream</code>.
   * 
   *  @param  is  The encoded SignedData.
   *  @param  digestAlgorithms  The digest algorithms to be used or <code>null</code>.
   *  @param  securityProvider  The SecurityProvider to be used or <code>null</code>.
   *  
   *  @throws IOException
   *  @throws CMSParsingException
   */
  public SignedDataInOutStream(InputStream is, AlgorithmID[] digestAlgorithms, SecurityProvider securityProvider) 
    throws CMSParsingException, IOException {
    super(is, digestAlgorithms, securityProvider);
  }  

  /**
   *  Sets the <code>OutputStream</code> the remaining components are written to. Must be called before the
   *  SignedData is parsed.
   * 
   *  @param  os  The <code>OutputStream</code> the remaining components are written to.
   */
  public void setOutputStream(OutputStream os) {
    // A non-null content type means decoding has already happened. From then on the output stream
    // can no longer be changed.
    if (contentType_ != null) {
      throw new IllegalStateException("SignedData has been already parsed!");
    }
    outputStream = os;
  }

  /**
   *  Writes the certificates, CRLs and SignerInfos, followed by the closing end-of-contents octets, to the
   *  set <code>OutputStream</code>.
   * 
   *  @throws IOException
   */
  public void write() throws IOException {
    
    if (outputStream == null) {
      throw new NullPointerException("No output stream set!");
    }

    try {
      if ((certSet_ != null) && !certSet_.isEmpty()) {
        // Only the components that follow the encapsulated content are written: certificates [0],
        // crls [1], then the SignerInfos SET.
        outputStream.write(DerCoder.encode(new CON_SPEC(0, certSet_.toASN1Object(), true)));
      }
      if ((crls_ != null) && !crls_.isEmpty()) {
        outputStream.write(DerCoder.encode(new CON_SPEC(1, crls_.toASN1Object(), true)));
      }

      outputStream.write(DerCoder.encode(ASN.createSetOf(signerInfos_)));
      
      // Each 0x00 0x00 pair is an end-of-contents marker closing one indefinite-length encoding.
      // Three pairs are written in total.
      outputStream.write(new byte[] {0, 0});
      outputStream.write(new byte[] {0, 0});
      outputStream.write(new byte[] {0, 0});        
    } catch (CodingException ce) {
      throw new IOException(ce.toString());
    }
  }


  public void writeTo(OutputStream os) throws IOException {
    if (outputStream != null) {
      // With an output stream set, the trailing components go out through write(). Full
      // re-encoding via writeTo is refused.
      throw new RuntimeException("Method not supported!");
    }
    super.writeTo(os);
  }
      
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    if (outputStream != null) {
      throw new RuntimeException("Method not supported!");
    }
    super.writeTo(os, blockSize);
  }

  public void setSDSEncodeListener(SDSEncodeListener sdsEncodeListener) throws NoSuchAlgorithmException {
    if (outputStream != null) {
      // Like the encode methods, this is refused while an output stream is set.
      throw new RuntimeException("Method not supported!");
    }
    super.setSDSEncodeListener(sdsEncodeListener);
  }  
    
  /**
   * Returns the ASN.1 representation of this object. Not supported if an <code>OutputStream</code> is set.
   * 
   * @return The ASN.1 representation.
   * 
   * @exception CMSException If an error occurs while encoding SignedData.
   */
  
  public ASN1Object toASN1Object() throws CMSException {
    if (outputStream != null) {
      // With an output stream set, no ASN.1 representation is built and this throws.
      throw new RuntimeException("Method not supported!");
    }
    return super.toASN1Object();
  } 
 
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (outputStream != null) {
      throw new RuntimeException("Method not supported!");
    }
    return super.toASN1Object(blockSize);
  }
  
}
