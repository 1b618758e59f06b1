/*
 * Implements an ECIES cipher as a JCE CipherSpi that buffers all input until doFinal. Init picks
 * the ECIES parameters, sets up the key derivation function, key agreement, MAC and either a
 * symmetric cipher or block XOR, and stores the key for the chosen direction. Encryption makes an
 * ephemeral key pair, agrees a shared secret with the recipient's public key, expands it into key
 * material, encrypts and MACs, and outputs encoded point, ciphertext and tag. Decryption splits
 * that layout, rebuilds the secret from the private key, checks the tag, and only then decrypts.
 * The key material is split: leading bytes key the cipher or form the pad, the rest keys the MAC.
 */
package iaik.security.ec.ecies;

import iaik.security.ec.common.ECKey;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECKeyPairGenerator;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.KeyDerivationFunction;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.Util;
import iaik.security.ec.common.X963KDFParameterSpec;
import iaik.security.ec.common.X963KeyDerivationFunction;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.provider.IAIK;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ECIES cipher: ephemeral EC key agreement, key derivation, symmetric
 * encryption (or block XOR) and MAC over the ciphertext.
 */
final class RawECIES extends CipherSpi {

  /**
   * Created lazily as an X9.63 KDF by getKeyDerivationFunction and re-initialized on every
   * engineInit, with the spec's KDF parameters or the default digest.
   */
  private KeyDerivationFunction kdf;
  /**
   * The parameters.
   */
  private ECIESParameterSpec params = null;
  /**
   * The domain parameters used during the ECC operations.
   */
  private ECParameterSpec ecParams = null;
  /**
   * If set to <code>true</code>, the symmetric cipher is replaced by a block
   * XOR (one time pad).
   */
  private boolean xorMode;

  /*
   * Cached instances to not recreate objects when de/encrypting.
   */
  private final KeyPairGenerator keyPairGenerator;
  /**
   * Keyed anew for each message in computeMac; the tag length in the output layout comes from this
   * instance.
   */
  private Mac mac;
  /**
   * Configured tag length from the spec; it sizes the MAC part of the key material and the
   * output-size estimate.
   */
  private int macLength;
  private Cipher symmetricCipher;
  /**
   * Number of leading key-material bytes used as the symmetric key; not used in XOR mode.
   */
  private int cipherKeyLength;
  /**
   * Holds all input between init and doFinal; nothing is processed before doFinal.
   */
  private ByteArrayOutputStream buffer;
  private KeyAgreement keyAgreement;

  /**
   * Zero until an init in encrypt or decrypt mode; while it is neither, engineGetOutputSize throws
   * and doFinal returns null.
   */
  private int opMode;

  /**
   * Recipient key used by decrypt.
   */
  private transient ECPrivateKey privateKey;
  /**
   * Recipient key that encrypt agrees the secret with.
   */
  private transient ECPublicKey publicKey;
  /**
   * Ephemeral pair of the last encryption; replaced on each message.
   */
  private transient KeyPair keyPair;
  private transient PublicKey ephemeralPublicKey;
  /**
   * Caller's source of randomness, or a replacement chosen by initSecureRandom.
   */
  private SecureRandom random;

  /**
   * The generator is initialized with the recipient's domain parameters on each encrypt-mode init.
   */
  RawECIES() {
    this(new ECKeyPairGenerator());
  }

  private RawECIES(final ECKeyPairGenerator keyPairGenerator) {
    this.keyPairGenerator = keyPairGenerator;
  }

  /**
   * Any mode string is accepted and has no effect.
   */
  @Override
  protected final void engineSetMode(final String mode)
      throws NoSuchAlgorithmException {
    // nothing to do
  }

  /**
   * Any padding string is accepted and has no effect.
   */
  @Override
  protected final void engineSetPadding(final String padding)
      throws NoSuchPaddingException {
    // nothing to do
  }

  /**
   * Zero marks the cipher as having no block size.
   */
  @Override
  protected final int engineGetBlockSize() {
    return 0;
  }

  /**
   * Encrypt adds the MAC length and encoded point length to the plaintext size; decrypt subtracts
   * them. Example in XOR mode: 10 bytes buffered, 5 new, a 32-byte tag and a 65-byte point give
   * 112.
   */
  @Override
  protected final int engineGetOutputSize(final int inputLen) {
    if (this.opMode == Cipher.ENCRYPT_MODE) {
      if (this.xorMode) {
        return this.buffer.size() + inputLen + this.macLength
            + this.getEncodedPointLength();
      }
      try {
        // If the symmetric cipher is not yet keyed it throws IllegalStateException, and the
        // fallback estimate is used.
        return this.symmetricCipher
            .getOutputSize(this.buffer.size() + inputLen)
            + this.macLength + this.getEncodedPointLength();
      } catch (final IllegalStateException e) {
        // The symmetric cipher is keyed only at doFinal; padding adds at most one block.
        return this.buffer.size() + inputLen
            + this.symmetricCipher.getBlockSize()
            + this.macLength + this.getEncodedPointLength();
      }
    } else if (this.opMode == Cipher.DECRYPT_MODE) {
      if (this.xorMode) {
        return this.buffer.size() + inputLen - this.macLength
            - this.getEncodedPointLength();
      }
      // The result can be negative while less than a point plus a tag has been supplied.
      return this.buffer.size() + inputLen - this.macLength
          - this.getEncodedPointLength();
    } else {
      throw new IllegalStateException("Cipher is not initialized");
    }
  }

  @Override
  protected final byte[] engineGetIV() {
    // No IV is exposed; the one used internally is built fresh for each message.
    return null;
  }

  /**
   * Size in bits of the field of the key's curve; translateKey rejects keys it cannot read as EC
   * keys.
   */
  @Override
  protected final int engineGetKeySize(final Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException();
    }

    final ECKey k = ECKeyFactory.translateKey(key);
    return k.getParams().getCurve().getIAIKCurve().getField().getFieldSize();
  }

  /**
   * Any exception while building the parameters object makes this return null.
   */
  @Override
  protected final AlgorithmParameters engineGetParameters() {
    try {
      final AlgorithmParameters parameters = AlgorithmParameters.getInstance(
          "ECIES", ECCelerate.getInstance());
      parameters.init(this.params);
      return parameters;
    } catch (final Exception e) {
      // ignore
    }

    return null;
  }

  @Override
  protected final void engineInit(final int opmode, final Key key,
      final SecureRandom random) throws InvalidKeyException {
    try {
      // Reuses the spec from the previous init, so a first call with no spec gets defaults;
      // parameter errors surface as InvalidKeyException.
      this.engineInit(opmode, key, this.params, random);
    } catch (final InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e);
    }
  }

  @Override
  protected final void engineInit(final int opmode, final Key key,
      final AlgorithmParameterSpec params, final SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A new buffer on each init drops any input still pending from earlier use.
    this.buffer = new ByteArrayOutputStream();
    this.random = random;

    final ECIESParameterSpec currentParams;
    // No spec means the default ECIES spec and a KDF over the default digest.
    if (params == null) {
      currentParams = new ECIESParameterSpec();
      this.getKeyDerivationFunction().engineInit(
          new X963KDFParameterSpec(
              ECIESParameterSpec.getDefaultKDFMessageDigest()));
    } else if (params instanceof ECIESParameterSpec) {
      currentParams = (ECIESParameterSpec) params;
      final KDFParameterSpec kdfParams = currentParams.getKDFParams();
      // A spec without KDF parameters still gets the default digest.
      if (kdfParams != null) {
        this.getKeyDerivationFunction().engineInit(currentParams.getKDFParams());
      } else {
        this.getKeyDerivationFunction().engineInit(
            new X963KDFParameterSpec(
                ECIESParameterSpec.getDefaultKDFMessageDigest()));
      }
    } else {
      throw new InvalidAlgorithmParameterException(
          "Invalid ECIES parameters!");
    }

    this.params = currentParams;

    try {
      // The agreement algorithm name comes from the spec class and is requested from the
      // ECCelerate provider.
      this.keyAgreement = KeyAgreement.getInstance(
          ECIESParameterSpec.getKeyAgreementName(), ECCelerate.getInstance());
    } catch (final NoSuchAlgorithmException e) {
      throw new InvalidKeyException(e);
    }

    // The cipher name "XOR" switches to pad mode, where no Cipher object is created.
    this.xorMode = this.params.getSymmetricCipherName().equals("XOR");
    if (!this.xorMode) {
      try {
        // Created from the IAIK provider; any failure is rethrown unchecked.
        this.symmetricCipher = Cipher.getInstance(
            this.params.getSymmetricCipherName(), IAIK.getInstance());
        this.cipherKeyLength = this.params.getCipherKeyLength();
      } catch (final Exception e) {
        throw new RuntimeException(
            "ECIES initialization error (symmetric cipher)", e);
      }
    }

    try {
      // Failures while getting the MAC are rethrown unchecked.
      this.mac = Mac.getInstance(this.params.getMacName(), IAIK.getInstance());
      this.macLength = this.params.getMacLength();
    } catch (final Exception e) {
      throw new RuntimeException("ECIES initialization error (MAC)", e);
    }

    this.buffer.reset();

    // Modes other than encrypt and decrypt leave the keys and opMode as they were.
    if (opmode == Cipher.ENCRYPT_MODE) {
      if (key == null) {
        throw new NullPointerException();
      }

      // Encryption requires a public key after translation; a private key is rejected.
      final ECKey k = ECKeyFactory.translateKey(key);
      if (!(k instanceof ECPublicKey)) {
        throw new InvalidKeyException("Not an EC public key!");
      }
      this.ecParams = k.getParams();
      this.publicKey = (ECPublicKey) k;
      // The random is checked or replaced before the key pair generator takes it.
      this.initSecureRandom();
      this.keyPairGenerator.initialize(this.ecParams, this.random);
      // Each encrypt creates its own ephemeral key pair.
      this.opMode = Cipher.ENCRYPT_MODE;
    } else if (opmode == Cipher.DECRYPT_MODE) {
      if (key == null) {
        throw new NullPointerException();
      }

      // Decryption requires a private key after translation.
      final ECKey k = ECKeyFactory.translateKey(key);
      if (!(k instanceof ECPrivateKey)) {
        throw new InvalidKeyException("Not an EC private key!");
      }

      this.ecParams = k.getParams();
      this.privateKey = (ECPrivateKey) k;
      this.initSecureRandom();
      this.opMode = Cipher.DECRYPT_MODE;
    }

  }

  /**
   * The stored spec becomes the default for a later init that passes no spec.
   */
  protected final void setParameterSpec(final ECIESParameterSpec params) {
    this.params = params;
  }

  @Override
  protected final void engineInit(final int opmode, final Key key,
      final AlgorithmParameters params, final SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Null parameters fall back to the key-only init; otherwise an ECIESParameterSpec is extracted
    // and any failure is rethrown unchecked.
    if (params == null) {
      this.engineInit(opmode, key, random);
    } else {
      final ECIESParameterSpec eciesParameterSpec;
      try {
        eciesParameterSpec = params.getParameterSpec(ECIESParameterSpec.class);
      } catch (final InvalidParameterSpecException e) {
        throw new RuntimeException("Internal error: invalid parameters type.");
      }
      this.engineInit(opmode, key, eciesParameterSpec, random);
    }
  }

  @Override
  protected final byte[] engineUpdate(final byte[] input, final int inputOffset,
      final int inputLen) {
    // Null input is ignored; all data stays buffered and no output is returned.
    if (input != null) {
      this.buffer.write(input, inputOffset, inputLen);
    }
    return null;
  }

  @Override
  protected final int engineUpdate(final byte[] input, final int inputOffset,
      final int inputLen, final byte[] output, final int outputOffset)
      throws ShortBufferException {
    // Needs room for the full output size computed from inputLen plus what is already buffered.
    if (output.length < this.engineGetOutputSize(inputLen)) {
      throw new ShortBufferException("Output buffer too small");
    }

    final byte[] result = this.engineUpdate(input, inputOffset, inputLen);
    if (result == null) {
      // input is only buffered until doFinal
      return 0;
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  @Override
  protected final byte[] engineDoFinal(final byte[] input,
      final int inputOffset, final int inputLen) throws IllegalBlockSizeException,
      BadPaddingException {
    this.engineUpdate(input, inputOffset, inputLen);
    // The buffer is reset before processing, so the next message starts empty even if this one
    // fails.
    final byte[] inputData = this.buffer.toByteArray();
    this.buffer.reset();
    if (this.opMode == Cipher.ENCRYPT_MODE) {
      return this.encrypt(inputData);
    } else if (this.opMode == Cipher.DECRYPT_MODE) {
      return this.decrypt(inputData);
    } else {
      // Reached only when no encrypt or decrypt init has taken place.
      return null;
    }
  }

  @Override
  protected final int engineDoFinal(final byte[] input,
      final int inputOffset, final int inputLen, final byte[] output,
      final int outputOffset) throws ShortBufferException,
      IllegalBlockSizeException, BadPaddingException {
    // The result is computed first; output is written starting at outputOffset.
    final byte[] tmp = engineDoFinal(input, inputOffset, inputLen);
    if (output.length < engineGetOutputSize(inputLen)) {
      throw new ShortBufferException("Output buffer is too short.");
    }

    System.arraycopy(tmp, 0, output, outputOffset, tmp.length);
    return tmp.length;
  }

  @Override
  protected final int engineDoFinal(final ByteBuffer input,
      final ByteBuffer output) throws ShortBufferException,
      IllegalBlockSizeException, BadPaddingException {
    // Reads all remaining input; the result goes in at the output's current position.
    final byte[] data = new byte[input.remaining()];
    input.get(data);
    final byte[] tmp = engineDoFinal(data, 0, data.length);

    if (output.capacity() < tmp.length) {
      throw new ShortBufferException("Output buffer is too short.");
    }

    output.put(tmp);

    return tmp.length;
  }

  private byte[] encrypt(final byte[] plain) throws IllegalBlockSizeException,
      BadPaddingException {
    // a fresh ephemeral key pair for every message
    this.keyPair = this.keyPairGenerator.generateKeyPair();
    // Kept so the ephemeral point can be encoded after the cipher and MAC steps.
    this.ephemeralPublicKey = this.keyPair.getPublic();
    // derive shared secret
    final byte[] keyMaterial = this.deriveKeyMaterial(this.keyPair.getPrivate(),
        this.publicKey, plain.length);

    // symmetric encryption
    final byte[] cipherText = this.applySymmetricCipher(plain, keyMaterial);

    // MAC calculation
    final byte[] mac;
    try {
      // The tag covers the ciphertext, not the plaintext.
      mac = this.computeMac(keyMaterial, cipherText);
    } catch (final InvalidKeyException e) {
      // should not happen...
      throw new ProviderException("MAC generation error: " + e.getMessage());
    }

    // Encoded with the curve's own encoding, the same one getEncodedPointLength measures, so
    // decrypt can split at that length.
    final byte[] ephemeralPoint = this.ecParams.getCurve().getIAIKCurve()
        .newPoint(
            ((ECPublicKey) this.keyPair.getPublic()).getW())
        .encodePoint();

    // Layout is point, ciphertext, tag. Example: a 65-byte point, 20 bytes of ciphertext and a
    // 32-byte tag give 117 bytes, with the ciphertext at offsets 65 to 84 and the tag at 85 to
    // 116.
    final int u = ephemeralPoint.length;
    final int v = this.mac.getMacLength();
    final byte[] output = new byte[u + cipherText.length + v];
    System.arraycopy(ephemeralPoint, 0, output, 0, u);
    System.arraycopy(cipherText, 0, output, u, cipherText.length);
    System.arraycopy(mac, 0, output, u + cipherText.length, v);

    return output;
  }

  private byte[] applySymmetricCipher(final byte[] input,
      final byte[] keyMaterial) throws IllegalBlockSizeException,
      BadPaddingException {

    // In XOR mode the leading key-material bytes act as the pad and the result has the input's
    // length.
    if (this.xorMode) {
      final byte[] result = new byte[input.length];
      CryptoUtils.xorBlock(input, keyMaterial, result);
      return result;
    } else {
      // The cipher must already be keyed by deriveKeyMaterial for the current direction, which
      // both encrypt and decrypt do first.
      return this.symmetricCipher.doFinal(input);
    }
  }

  private byte[] decrypt(final byte[] ciphertext) throws BadPaddingException,
      IllegalBlockSizeException {
    final byte[] input = ciphertext;
    // split input into point, cipher and mac
    final int u = this.getEncodedPointLength();
    final int v = this.mac.getMacLength();
    // Input shorter than a point plus a tag is rejected; exactly that length gives an empty
    // ciphertext. Example: 117 bytes with u 65 and v 32 leaves m 20.
    if (input.length < u + v) {
      throw new IllegalBlockSizeException("Ciphertext too short!");
    }
    final int m = input.length - u - v;

    final byte[] c = new byte[u];
    final byte[] cipherText = new byte[m];
    final byte[] tag = new byte[v];

    System.arraycopy(input, 0, c, 0, u);
    System.arraycopy(input, u, cipherText, 0, m);
    System.arraycopy(input, u + m, tag, 0, v);

    // A malformed point raises an unchecked exception from decodePublicKey.
    this.ephemeralPublicKey = this.decodePublicKey(c);

    final byte[][] split = new byte[][] { cipherText, tag };
    final byte[] cipherPart = split[0];
    final byte[] tagPart = split[1];

    // derive shared secret
    final byte[] keyMaterial = this.deriveKeyMaterial(this.privateKey,
        this.ephemeralPublicKey, cipherPart.length);

    // The tag is checked before any decryption, so a mismatch yields BadPaddingException and no
    // plaintext.
    final byte[] computedTag;

    // verify the MAC value
    try {
      computedTag = this.computeMac(keyMaterial, cipherPart);
    } catch (final InvalidKeyException e) {
      // should not happen...
      throw new ProviderException("MAC generation error: " + e.getMessage());
    }

    // MessageDigest.isEqual compares in time that does not depend on where the arrays differ.
    if (!MessageDigest.isEqual(tagPart, computedTag)) {
      throw new BadPaddingException("MAC tag verification failed!");
    }

    // symmetric decryption
    return this.applySymmetricCipher(cipherPart, keyMaterial);
  }

  /**
   * Both sides reach the same secret: encrypt pairs the ephemeral private key with the recipient's
   * public key, and decrypt pairs the recipient's private key with the decoded ephemeral key.
   */
  private byte[] deriveKeyMaterial(final PrivateKey privateKey,
      final PublicKey publicKey, final int consumedLength) {
    // XOR mode needs one pad byte per message byte. Example: a 16-byte cipher key and a 32-byte
    // MAC give 48 bytes; XOR with a 20-byte message gives 52.
    final int keyStreamLength = (this.xorMode ? consumedLength
        : this.cipherKeyLength) + this.macLength;

    try {
      // derive shared secret
      this.keyAgreement.init(privateKey);

      this.keyAgreement.doPhase(publicKey, true);
      final byte[] sharedSecret = this.keyAgreement.generateSecret();

      // generate key stream
      final byte[] keyStream = this.getKeyDerivationFunction()
          .engineGenerateKey(sharedSecret, keyStreamLength << 3);

      // The cipher is keyed with the first cipherKeyLength bytes in the current direction and uses
      // this.random.
      if (!this.xorMode) {
        // init the symmetric cipher
        final byte[] symmetricKeyBytes = new byte[this.cipherKeyLength];
        System.arraycopy(keyStream, 0, symmetricKeyBytes, 0,
            this.cipherKeyLength);

        final SecretKeySpec symmetricKey = new SecretKeySpec(symmetricKeyBytes,
            this.params.getSymmetricCipherName());

        // init the symmetric cipher with an all-zero IV
        final byte[] iv = new byte[this.symmetricCipher.getBlockSize()];
        this.symmetricCipher.init(this.opMode, symmetricKey,
            new IvParameterSpec(iv),
            this.random);
      }
      return keyStream;
    } catch (final Exception e) {
      // Agreement, KDF and cipher-init failures are all rethrown unchecked.
      throw new RuntimeException("Key stream generation error", e);
    }
  }

  private int getEncodedPointLength() {
    // Relies on the curve encoding every point with the same length as the generator.
    return this.ecParams.getCurve().encodePoint(this.ecParams.getGenerator()).length;
  }

  private PublicKey decodePublicKey(final byte[] encoded) {
    try {
      // The decoded point is paired with this instance's domain parameters; decoding errors are
      // rethrown unchecked.
      final ECPoint w = this.ecParams.getCurve().decodePoint(encoded);
      return new ECPublicKey(this.ecParams, w);
    } catch (final DecodingException e) {
      throw new RuntimeException(e);
    }
  }

  private byte[] computeMac(final byte[] keyMaterial, final byte[] cipherText)
      throws InvalidKeyException {
    final byte[] macInputEncoding = this.params.getMacEncodingParameter();

    final byte[] macInput;
    // If the spec supplies an encoding parameter it is appended after the ciphertext before
    // MACing.
    if (macInputEncoding != null) {
      macInput = new byte[cipherText.length + macInputEncoding.length];
      System.arraycopy(cipherText, 0, macInput, 0, cipherText.length);
      System.arraycopy(macInputEncoding, 0, macInput, cipherText.length,
          macInputEncoding.length);
    } else {
      macInput = cipherText;
    }

    // The MAC key is everything after the cipher key or pad. Example: 48 bytes of material with a
    // 16-byte cipher key gives a 32-byte MAC key from bytes 16 to 47.
    final int macKeyOffset = this.xorMode ? cipherText.length
        : this.cipherKeyLength;

    final byte[] macKey = new byte[keyMaterial.length - macKeyOffset];
    System.arraycopy(keyMaterial, macKeyOffset, macKey, 0, macKey.length);
    this.mac.init(new SecretKeySpec(macKey, this.params.getMacName()));
    return this.mac.doFinal(macInput);
  }

  private KeyDerivationFunction getKeyDerivationFunction() {
    // Created once and kept; engineInit re-initializes it each time.
    if (this.kdf == null) {
      this.kdf = new X963KeyDerivationFunction();
    }
    return this.kdf;
  }

  private void initSecureRandom() {
    // The required strength follows from the group order.
    final SecurityStrength requiredSecurityStrength = SecurityStrength
        .getSecurityStrength(this.ecParams.getOrder());
    final boolean strict = ECCelerate.areSP80057RecommendationsEnforced();
    // With no random given, one of the required strength is created; a supplied random is checked
    // and replaced on failure only when SP 800-57 enforcement is on, and otherwise kept unchecked.
    if (this.random == null) {
      this.random = SecurityStrength
          .getSecureRandom(requiredSecurityStrength);
    } else if (strict) {
      try {
        Util.checkSecureRandom(this.random, requiredSecurityStrength);
      } catch (final IllegalArgumentException e) {
        this.random = SecurityStrength.getSecureRandom(
            requiredSecurityStrength);
      }
    }
  }
}
