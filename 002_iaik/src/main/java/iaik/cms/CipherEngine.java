package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This interface represents a CipherEngine, which is capable of encrypting, decrypting,
 * wrapping, unwrapping.
 * 
 */
public interface CipherEngine {

  /**
   * The cipher mode indicating that the engine does not provide
   * a cipher operation.
   */
  public static final int CIPHER_NONE = 0;

  /**
   * The cipher mode indicating that the engine should
   * encrypt a key/data.
   */
  public static final int CIPHER_ENCRYPT = 1;

  /**
   * The cipher mode indicating that the engine should
   * decrypt a key/data.
   */
  public static final int CIPHER_DECRYPT = 2;

  /**
   * The cipher mode indicating that the engine should
   * wrap a key.
   */
  public static final int CIPHER_WRAP = 3;

  /**
   * The cipher mode indicating that the engine should
   * unwrap a key.
   */
  public static final int CIPHER_UNWRAP = 4;

  /**
   * Set the security provider that should be used to instantiate
   * the cipher engine.
   *
   * @param provider the security provider instance.
   */
  void setSecurityProvider(SecurityProvider provider);

  /**
   * Initialize the cipher engine.
   *
   * @param algID      The requested algorithm identifier.
   * @param cipherMode The requested cipher mode.
   * @param k          The Key for initializing the cipher engine.
   * @param p          Parameters for the enciphering algorithm such as initialization vector.
   * @throws NoSuchAlgorithmException           If the requested algorithm is not known by the used
   *                                            security provider.
   * @throws InvalidKeyException                if the key is not known by the used security provider.
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invald for the underlying algorithm.
   */
  void initCipher(AlgorithmID algID, int cipherMode, Key k, AlgorithmParameters p)
      throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException;

  /**
   * Initialize the cipher engine with the given parameter specification.
   *
   * @param algID      the encryption algorithm
   * @param cipherMode the cipher mode for this cypher
   * @param k          the key to use
   * @param p          the <code>AlgorithmParameterSpec</code> to use
   * @throws NoSuchAlgorithmException           If the requested algorithm is not known by the used
   *                                            security provider.
   * @throws InvalidKeyException                if the key is not known by the used security provider.
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invald for the underlying algorithm.
   */
  void initCipher(AlgorithmID algID, int cipherMode, Key k, AlgorithmParameterSpec p)
      throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException;

  /**
   * Get the actual AlgorithmParameters used in this engine after calling <code>initCipher</code>.
   * If not parameters are used, return null.
   *
   * @return the actual AlgorithmParameters used by this engine.
   */
  AlgorithmParameters getParameters();
}
