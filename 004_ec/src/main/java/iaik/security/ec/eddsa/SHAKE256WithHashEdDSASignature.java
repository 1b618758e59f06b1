package iaik.security.ec.eddsa;

import iaik.security.md.SHAKE256InputStream;
import iaik.security.md.SHAKEInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * This class supports the hashing of the message before creating / verifying
 * the signature. This means the message is hashed by the implementation and
 * then the hash is passed to the signature primitive.
 */
public final class SHAKE256WithHashEdDSASignature extends ShakeEdDSASignature {

  /**
   * This stream hashes the message and is separate from the stream passed to the parent
   * constructor.
   */
  private final SHAKEInputStream stream = new SHAKE256InputStream();

  /**
   * Creates a new instance of the {@link SHAKE256WithHashEdDSASignature} class with
   * phase flag 1.
   */
  public SHAKE256WithHashEdDSASignature() {
    super(new SHAKE256InputStream(), (byte) 1);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  @Override
  protected final void finalize() throws Throwable {
    // Closing the message stream releases it when this object is collected.
    this.stream.close();
    super.finalize();
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey, java.security.SecureRandom)
   */
  @Override
  protected final void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    // Here the stream is reset after parent initialization, unlike the SHA-512 classes, which
    // reset before it.
    super.engineInitSign(key, random);
    this.stream.reset();
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
   */
  @Override
  protected final void engineInitVerify(PublicKey key) throws InvalidKeyException {
    super.engineInitVerify(key);
    this.stream.reset();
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

    this.stream.update(input, offset, length);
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

    this.stream.update(b);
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

    if (input.hasRemaining()) {
      if (input.hasArray()) {
        byte[] arr = input.array();
        int offs = input.arrayOffset();
        int pos = input.position();
        int limit = input.limit();
        // The position is moved to the limit so the caller sees the buffer as consumed.
        input.position(limit);

        this.stream.update(arr, offs + pos, limit - pos);
      } else {
        // Direct buffers are copied in chunks of at most 2048 bytes.
        byte[] tmp = new byte[Math.min(input.remaining(),
            2048)];
        int toProcess = input.remaining();
        while (toProcess > 0) {
          int thisTime = Math.min(toProcess, tmp.length);
          input.get(tmp, 0, thisTime);
          this.stream.update(tmp, 0, thisTime);
          toProcess -= thisTime;
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.eddsa.EdDSASignature#finishDigest()
   */
  @Override
  final byte[] drainBuffer() {
    // 64 bytes of SHAKE256 output are taken as the prehash.
    byte[] hash = new byte[64];

    try {
      this.stream.read(hash);
    } catch (IOException ex) {/* read errors are ignored */}

    // The stream is reset so the next message is hashed from a fresh state.
    this.stream.reset();

    return hash;
  }

}
