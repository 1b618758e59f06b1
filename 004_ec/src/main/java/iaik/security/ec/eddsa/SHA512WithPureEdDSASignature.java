package iaik.security.ec.eddsa;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * This class supports the feeding of the complete message to the signature
 * algorithm. Only an empty context is allowed.
 */
public final class SHA512WithPureEdDSASignature extends EdDSASignature {

  /**
   * The whole message is buffered because the signature needs it in full.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);

  /**
   * Creates a new instance of the {@link SHA512WithPureEdDSASignature} class with
   * phase flag 0 and the SHA-512 hash.
   */
  public SHA512WithPureEdDSASignature() {
    super("SHA-512", (byte) 0);
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey, java.security.SecureRandom)
   */
  @Override
  protected final void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    // Clearing the buffer on re-initialization discards data left from an unfinished earlier
    // operation.
    this.buffer.reset();
    super.engineInitSign(key, random);
  }

  /* (non-Javadoc)
   * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
   */
  @Override
  protected final void engineInitVerify(PublicKey key) throws InvalidKeyException {
    this.buffer.reset();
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

    this.buffer.write(input, offset, length);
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

    this.buffer.write(b);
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

        this.buffer.write(arr, offs + pos, limit - pos);
      } else {
        // Direct buffers are copied in chunks of at most 2048 bytes.
        byte[] tmp = new byte[Math.min(input.remaining(),
            2048)];
        int toProcess = input.remaining();
        while (toProcess > 0) {
          int thisTime = Math.min(toProcess, tmp.length);
          input.get(tmp, 0, thisTime);
          this.buffer.write(tmp, 0, thisTime);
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
    byte[] msg = this.buffer.toByteArray();
    // The buffer is cleared so the next signature starts from an empty message.
    this.buffer.reset();

    return msg;
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.eddsa.EdDSASignature#checkContext(iaik.security.ec.eddsa.EdDSAContext)
   */
  @Override
  final void setContext(EdDSAContext context) {
    // This pure variant rejects any context longer than zero bytes.
    if (context.getLength() != 0)
      throw new IllegalArgumentException("Context is not allowed!");
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.eddsa.EdDSASignature#resetState(byte, byte[])
   */
  @Override
  final void absorbPrefix(byte phaseFlag, byte[] context) {
    /* The phase flag is always 0 and the context always empty here,
     * so only the hash stream is reset.
     */
    this.digest.reset();
  }

}
