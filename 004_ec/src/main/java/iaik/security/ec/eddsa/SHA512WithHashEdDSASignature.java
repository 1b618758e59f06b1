package iaik.security.ec.eddsa;

import iaik.security.provider.IAIK;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * This class supports the hashing of the message before creating / verifying
 * the signature. This means the message is hashed by the implementation and
 * then the hash is passed to the signature primitive.
 */
public final class SHA512WithHashEdDSASignature extends EdDSASignature {

  /**
   * The digest comes from the IAIK provider; if SHA-512 is missing, construction fails with
   * ProviderException.
   */
  private final MessageDigest digest;

  /**
   * Creates a new instance of the {@link SHA512WithHashEdDSASignature} class with
   * phase flag 1 and the SHA-512 hash.
   */
  public SHA512WithHashEdDSASignature() {
    super("SHA-512", (byte) 1);

    try {
      this.digest = MessageDigest.getInstance("SHA-512", IAIK.getInstance());
    } catch (NoSuchAlgorithmException ex) {
      throw new ProviderException(ex);
    }
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey, java.security.SecureRandom)
   */
  @Override
  protected final void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    // Resetting the digest discards data hashed before re-initialization.
    this.digest.reset();
    super.engineInitSign(key, random);
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
   */
  @Override
  protected final void engineInitVerify(PublicKey key) throws InvalidKeyException {
    this.digest.reset();
    super.engineInitVerify(key);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
   */
  @Override
  protected final void engineUpdate(byte[] input, int offset, int length)
      throws SignatureException {
    if (input == null)
      throw new NullPointerException();
    if (this.state == SignatureStatus.StatusCode.UNINITIALIZED)
      throw new IllegalStateException("Not initialized!");

    this.digest.update(input, offset, length);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte)
   */
  @Override
  protected final void engineUpdate(byte b) throws SignatureException {
    if (this.state == SignatureStatus.StatusCode.UNINITIALIZED)
      throw new IllegalStateException("Not initialized!");

    this.digest.update(b);
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineUpdate(java.nio.ByteBuffer)
   */
  @Override
  protected final void engineUpdate(ByteBuffer input) {
    if (input == null)
      throw new NullPointerException();
    if (this.state == SignatureStatus.StatusCode.UNINITIALIZED)
      throw new IllegalStateException("Not initialized!");

    // Only the 64-byte SHA-512 hash of the message reaches the signature primitive.
    if (input.hasRemaining())
      this.digest.update(input);
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.eddsa.EdDSASignature#finishDigest()
   */
  @Override
  final byte[] drainBuffer() {
    // digest() also resets the MessageDigest, ready for the next message.
    return this.digest.digest();
  }

}
