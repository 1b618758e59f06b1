package iaik.server.modules.crypto;

import iaik.logging.TransactionId;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.Set;

/**
 * A crypto module providing hashing and signature verification.
 */
public interface CryptoModule extends Cloneable {
  /** 
   * Creates and returns a copy of this object. 
   * 
   * In contrast to <CODE>java.lang.Object.clone()</CODE> this method does not
   * declare a CloneNotSupportedException.
   * 
   * @return a copy of this object.
   */
  public Object clone();

  
  
  /**
   * Sets a new value for the transaction ID used for logging.
   * 
   * @param transactionId
   *          The ID of the current transaction.
   */
  public void setTransactionId(TransactionId transactionId);


  
  /**
   * Returns the current transaction ID used for logging.
   * 
   * @return the transaction ID.
   */
  public TransactionId getTransactionId();



  /**
   * Gets the hash algorithms that are supported by this instance.
   * 
   * @return a set whose values are algorithm IDs of the hash algorithms
   *         supported. Will never be null.
   */
  public Set getSupportedHashAlgorithms();

  /**
   * Gets the signature algorithms that are supported by this instance.
   * 
   * @return a set whose values are algorithm IDs of the signature algorithms
   *         supported. Will never be null.
   */
  public Set getSupportedSignatureAlgorithms();
  
  /**
   * Gets the raw signature algorithms that are supported by this instance.
   * 
   * @return a set whose values are algorithm IDs of the raw signature algorithms
   *         supported. Will never be null.
   */
  public Set getSupportedRawSignatureAlgorithms();
  
  
  /**
   * Gets a new instance of InputStreamHashEngine.
   * 
   * @param data
   *          The data to be hashed. Must not be null.
   * @param algorithmName
   *          the hash algorithm to use.
   */
  public InputStreamHashEngine getInputStreamHashEngine(InputStream data,
      String algorithmName) throws AlgorithmUnavailableException;

  /**
   * Gets a new instance of OutputStreamHashEngine.
   * 
   * @param data
   *          The data to be hashed. Must not be null.
   * @param algorithmName
   *          the hash algorithm to use.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(OutputStream data,
      String algorithmName) throws AlgorithmUnavailableException;
  
  
  
  /**
   * Hashes data.
   * 
   * @param data
   *          The data to be hashed.
   * @param algorithmName
   *          The hash algorithm to use.
   *          
   * @return the hash value.
   */
  public byte[] hash(byte[] data, String algorithmName)
      throws AlgorithmUnavailableException;
  
  
  
  
  /**
   * Gets a new instance of InputStreamVerifyEngine.
   * 
   * @param data
   *          The data to verify the signature value for. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param signatureAlgorithmName
   *          The algorithm name. Must not be null.
   */
  public InputStreamVerifyEngine getInputStreamVerifyEngine(
      InputStream data, PublicKey verificationKey, String signatureAlgorithmName)
      throws AlgorithmUnavailableException, InvalidKeyException;

  /**
   * Gets a new instance of OutputStreamVerifyEngine.
   * 
   * @param data
   *          The data to verify the signature value for. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param signatureAlgorithmName
   *          The algorithm name. Must not be null.
   */
  public OutputStreamVerifyEngine getOutputStreamVerifyEngine(
      OutputStream data, PublicKey verificationKey, String signatureAlgorithmName)
      throws AlgorithmUnavailableException, InvalidKeyException;
  
  
  
  /**
   * Verifies a signature value.
   * 
   * @param data
   *          The data to verify the signature value for. Must not be null.
   * @param signatureValue
   *          The signature value to verify. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param signatureAlgorithmName
   *          The algorithm name. Must not be null.
   * 
   * @return <CODE>true</CODE> if the verification was successful,
   *         <CODE>false</CODE> if it wasn't.
   */
  public boolean verifySignatureValue(byte[] data, byte[] signatureValue,
      PublicKey verificationKey, String signatureAlgorithmName)
      throws AlgorithmUnavailableException, InvalidKeyException;

  /**
   * Verifies a signature value.
   * 
   * @param preparedHash
   *          The hashed data, padded, ready for signing. Must not be null.
   * @param signatureValue
   *          The signature value to verify. Must not be null.
   * @param verificationKey
   *          The key to use for verification. Must not be null.
   * @param signatureAlgorithmName
   *          The algorithm name. Must not be null.
   * 
   * @return <CODE>true</CODE> if the verification was successful,
   *         <CODE>false</CODE> if it wasn't.
   */
	public boolean verifyRawSignatureValue(byte[] preparedHash,
		      byte[] signatureValue, PublicKey verificationKey, String signatureAlgorithmName)
		      throws AlgorithmUnavailableException, InvalidKeyException;

	/**
	   * Verifies a signature value.
	   * 
	   * @param preparedHash
	   *          The hashed data, padded, ready for signing. Must not be null.
	   * @param signatureValue
	   *          The signature value to verify. Must not be null.
	   * @param verificationKey
	   *          The key to use for verification. Must not be null.
	   * @param hashAlgorithm
	   * 				Hash algorithm OID.
	   * @param signatureAlgorithm
	   * 				Signature algorithm OID.
	   * 
	   * @return <CODE>true</CODE> if the verification was successful,
	   *         <CODE>false</CODE> if it wasn't.
	   *          
	   * @throws AlgorithmUnavailableException
	   *             if one of the specified algorithms is not supported.
	   * @throws InvalidKeyException
	   *             if the specified verification key is not supported.
	 */
	public boolean verifyRawSignatureValue(byte[] preparedHash,
		      byte[] signatureValue, PublicKey verificationKey, String hashAlgorithm, String signatureAlgorithm)
		      throws AlgorithmUnavailableException, InvalidKeyException;
}
