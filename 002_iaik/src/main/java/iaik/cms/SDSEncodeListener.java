package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * This class represents a listener that is invoked by the SignedData stream
 * before the signature is created and after it is created. It is used to 
 * pre- and post-process the signature computation.
 */
public abstract class SDSEncodeListener
{

  /**
   * The output stream the listener is registered with.
   */
  protected OutputStream outputStream_;

  /**
   * Used to store any information that results from the computation at
   * @see #afterComputeSignature and can later be retrieved by 
   * @see #getReport.
   */
  protected Object report_;

  /**
   * The digest algorithms to be used for signature computation
   * in the SignedDataStream.
   */
  protected AlgorithmID[] digestAlgorithms_;


  /**
   * Set the output stream the listener is registered with.
   *
   * @param outputStream	The output stream the listener is registered with.
   */
  public void setOutputStream(OutputStream outputStream)
  {
    // Protected fields let subclasses read and set this state directly in the two hooks.
    outputStream_ = outputStream;
  }


  /**
   * Get the output stream the listener is registered with.
   *
   * @return Returns the output stream the listener is registered with or <code>null</code>, if 
   * no stream is already bound to this listener.
   */
  public OutputStream getOutputStream()
  {
    // Stays null until setOutputStream is called. Nothing in this class sets it otherwise.
    return outputStream_;
  }


  /**
   * Get the result information resulting from the processed steps. The data 
   * to return is set within @see #afterComputeSignature().
   *
   * @return Returns the report_.
   */
  public Object getReport() 
  {
    // Only what a subclass stored in report_ is returned. It is null before afterComputeSignature
    // has set it.
    return report_;
  }

  /**
   * Enforce or set the digest algorithms to use. 
   * @param digestAlgorithms An array of digest algorithms.
   */
  public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms)
  {
    // The array is stored as given. Later changes the caller makes to it show up through
    // getDigestAlgorithms.
    digestAlgorithms_ = digestAlgorithms;
  }

  /**
   * Get the digest algorithms set (using setDigestAlgorithms)
   * for this SDSEncodeListener.
   * @return The digest algorithms set or <code>null</code> if 
   * not previously set.
   */
  public AlgorithmID[] getDigestAlgorithms()
  {
    return digestAlgorithms_;
  }

  /**
   * This method is invoked by the SignedDataStream before the signature is
   * computed.
   *
   * @param sds The calling SignedDataStream.
   *
   * @exception CMSException If an error occurred during the before computation event.
   */
  protected abstract void beforeComputeSignature(SignedDataStream sds) throws CMSException;


  /**
   * This method is invoked by the SignedDataStream after the signature is
   * computed.
   *
   * @param sds The calling SignedDataStream.
   *
   * @exception CMSException If an error occurred during the after computation event.
   */
  protected abstract void afterComputeSignature(SignedDataStream sds)  throws CMSException;

}
