package iaik.cms;

import java.security.SignatureException;

/**
 * A signature exception which in addition offers an accessor to the
 * signer ID of the signer info causing the error and to an optional
 * wrapped exception.
 * 
 * @see iaik.cms.CMSException
 */
public class CMSSignatureException extends SignatureException
{
  /**
   * The signer ID of the signer info throwing this exception.
   */
  protected CertificateIdentifier signerID_;
  
  /**
   * An optional wrapped exception.
   */
  protected Exception wrappedException_;
  
  /**
   * Create an exception with no detail message, signer ID or cause.
   */
  public CMSSignatureException ()
  {
    super();
  }
  
  
  /**
   * Create an exception with a detail message, but no signer
   * ID or cause.
   * 
   * @param message The detail message. 
   */
  public CMSSignatureException (String message)
  {
    super(message);
  }

  
  /**
   * Create an exception wrapping the given cause, but no signer
   * ID.
   * 
   * @param cause The wrapped exception.
   */
  public CMSSignatureException (Exception cause)
  {
    // The message is taken from the cause's toString, and the cause is kept only in
    // wrappedException_; the standard cause chain is not set.
    super (cause.toString());
    wrappedException_ = cause;
  }

  
  /**
   * Create an exception with a detail message and a signer
   * ID, but no cause.
   * 
   * @param message The detail message. 
   * @param signerID The signer ID.
   */
  public CMSSignatureException (String message, CertificateIdentifier signerID)
  {
    super(message);
    this.signerID_ = signerID;
  }

  
  /**
   * Create an exception wrapping the given cause, with a signer
   * ID.
   * 
   * @param cause The wrapped exception.
   * @param signerID The signer ID.
   */
  public CMSSignatureException (Exception cause, CertificateIdentifier signerID)
  {
    super (cause.toString());
    this.signerID_ = signerID;
    wrappedException_ = cause;
  }

  
  /**
   * Create an exception with a detail message, a signer ID and optional
   * an wrapped exception.
   * 
   * @param message The detail message. 
   * @param cause The wrapped exception.
   * @param signerID The signer ID.
   */
  public CMSSignatureException (String message, Exception cause, CertificateIdentifier signerID)
  {
    super (message);
    this.signerID_ = signerID;
	  wrappedException_ = cause;
  }


  /**
   * Returns the signer ID of the signer info throwing this exception.
   * @return the signer ID.
   */
  public CertificateIdentifier getSignerID()
  {
    // This may be null when the exception was created without a signer ID.
    return signerID_;
  }


  /**
   * Returns the wrapped original exception causing this exception.
   * @return the wrapped original exception.
   */
  public Exception getWrappedException()
  {
    // This is null unless a constructor that takes a cause was used.
    return wrappedException_;
  }
  
  
}
