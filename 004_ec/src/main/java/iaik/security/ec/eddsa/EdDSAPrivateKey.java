package iaik.security.ec.eddsa;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.EdStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.md.SHAKE256InputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * EdDSA private keys. Supports key (de-)serialization. To
 * serialize the key the method {@link #getEncoded()} can be used. To
 * deserialize, the {@link EdDSAKeyFactory} can be used with the key
 * specification {@link EdDSAPrivateKeySpec}.
 */
public final class EdDSAPrivateKey extends EdPrivateKey {

  /**
   * Transient and zeroed in finalize, so the expanded seed hash is never serialized.
   */
  private transient byte[] hash;

  /**
   * Creates a new {@link EdDSAPrivateKey} from the given
   * {@link EdDSAPrivateKeySpec} instance.
   * 
   * @param keySpec the {@link EdDSAPrivateKeySpec} instance
   */
  public EdDSAPrivateKey(EdDSAPrivateKeySpec keySpec) {
    this(keySpec.getParams(), keySpec.getSeed());
  }

  /**
   * Creates a new {@link EdDSAPrivateKey} from the given encoded key bytes.
   * 
   * @param privKeyBytes the private key bytes
   * @throws InvalidKeyException if given bytes did not have the correct format,
   *           such as containing the wrong parameter OIDs or invalid key
   *           length.
   */
  public EdDSAPrivateKey(byte[] privKeyBytes) throws InvalidKeyException {
    super(privKeyBytes);
  }

  /**
   * Creates a new EdDSA private key object from the given parameters.
   * 
   * @param params the parameters, must not be <code>null</code>
   * @param seed the bytes of the seed - must have the length specified by the
   *          parameters.
   * @throws NullPointerException if {@code params} or {@code seed} is
   *           <code>null</code>
   */
  public EdDSAPrivateKey(EdParameterSpec params, byte[] seed) {
    // Constructor chain: seed, then hash, then scalar s, then public point W = s times the
    // generator.
    this(params, seed, computeHash(params, seed));
  }

  private EdDSAPrivateKey(EdParameterSpec params, byte[] seed, byte[] hash) {
    this(params, seed, hash, computeS(params, hash));
  }

  private EdDSAPrivateKey(EdParameterSpec params, byte[] seed, byte[] hash, BigInteger s) {
    this(params, seed, hash, s, ECCelerate.isSideChannelProtectionEnabled()
        ? params.getCurve().secureMultiplyGenerator(s)
        : params.getCurve().multiplyPoint(params.getGenerator(), s));
  }

  public EdDSAPrivateKey(EdParameterSpec params, byte[] seed, byte[] hash, BigInteger s, ECPoint w) {
    super(params, seed, s, w);

    if ((params == null) || (seed == null) || hash == null || w == null || s == null)
      throw new NullPointerException("At least one of the parameters is null!");

    // s must be less than order times cofactor.
    if(s.compareTo(params.getOrder().multiply(BigInteger.valueOf(params.getCofactor()))) >= 0)
      throw new IllegalArgumentException("s is not a value modulo the curve order!");

    this.params_ = params;
    this.seed_ = seed;
    this.hash = hash;

    this.s_ = s;
    this.w_ = w;

    // The encoding is built only after all fields are set, because it depends on them.
    this.createEncodedPrivateKey();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#finalize()
   */
  @Override
  protected final void finalize() throws Throwable {
    if (this.hash != null) {
      Arrays.fill(this.hash, (byte) 0);
      this.hash = null;
    }
    super.finalize();
  }

  /**
   * The hash length is keySize/4 and the seed length is half of that; for example, keySize 256
   * gives a 32-byte seed and a 64-byte hash.
   */
  static byte[] computeHash(EdParameterSpec params, byte[] seed) {
    AlgorithmID hashAlgo = params.getHashAlgorithm();
    int hashLenExpected = params.getKeySize() >> 2;

    if (seed.length != hashLenExpected >> 1)
      throw new IllegalArgumentException("Invalid seed size!");

    byte[] hash;
    // SHAKE256 is read as an output of the expected length; any other algorithm must have exactly
    // that digest length.
    if (hashAlgo.equals(AlgorithmID.shake256)) {
      hash = new byte[hashLenExpected];
      SHAKE256InputStream shake = new SHAKE256InputStream(hashLenExpected);
      shake.update(seed);

      try {
        shake.read(hash);
      } catch (IOException ex) {
        throw new IllegalArgumentException("SHAKE failure", ex);
      } finally {
        try {
          shake.close();
        } catch (IOException ignore) {}
      }
    } else {
      MessageDigest digest;
      try {
        digest = hashAlgo.getMessageDigestInstance();
      } catch (NoSuchAlgorithmException ex) {
        throw new IllegalArgumentException("Invalid hash digest!", ex);
      }

      if (digest.getDigestLength() != hashLenExpected)
        throw new IllegalArgumentException("Invalid hash digest!");

      digest.update(seed);
      hash = digest.digest();
    }

    return hash;
  }

  final byte[] getHash() {
    return hash;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * iaik.security.ec.common.EdPrivateKey#decode(byte[])
   */
  @Override
  protected final void decode(byte[] privKeyBytes) throws InvalidKeyException {
    try {
      this.encodedPrivateKey_ = new ASN1(privKeyBytes);

      // check algorithm
      ASN1Object algoParam = this.private_key_algorithm.getParameter();
      if ((algoParam != null) && (!algoParam.isA(ASN.NULL)))
        throw new InvalidKeyException("No EdDSA private key: parameters specified!");

      // get parameters
      String oid = this.private_key_algorithm.getAlgorithm().getID();
      EdParameterSpec params = EdStandardizedParameterFactory.getParametersByOID(oid);

      if (params == null)
        throw new InvalidKeyException("Unknown parameter oid: " + oid);

      // the octet string holds the secret seed
      OCTET_STRING octetString = (OCTET_STRING)this.encodedPrivateKey_.toASN1Object();
      byte[] s_bytes = (byte[])octetString.getValue();

      // check seed size
      if (s_bytes.length != (params.getKeySize() >>> 3))
        throw new IllegalArgumentException("Secret seed does not have the correct length!");

      this.params_ = params;
      this.seed_ = s_bytes;
      // The order matters: hash, then s, then W, since each step uses the previous one.
      this.hash = computeHash((EdParameterSpec) this.params_, this.seed_);

      this.s_ = computeS((EdParameterSpec) this.params_, this.hash);

      this.w_ = computeOrGetW();

      PublicKey pub = this.getPubKey();

      // check if the public key matches the private key
      if (pub != null) {
        EllipticCurve curve = this.params_.getCurve();
        ECPoint expectedPub = ECCelerate.isSideChannelProtectionEnabled()
            ? curve.secureMultiplyGenerator(this.s_) : curve.multiplyGenerator(this.s_);

        if (!this.w_.equals(expectedPub))
          throw new InvalidKeyException("Public key does not match the private key!");
      }
    }
    catch (InvalidKeyException ex) {
      // Rethrown unchanged so that specific messages are not wrapped in the generic one below.
      throw ex;
    }
    catch (Exception ex) {
      throw new InvalidKeyException("Not a valid EdDSA private key!", ex);
    }
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.common.EdPrivateKey#computeOrGetW()
   */
  @Override
  protected final ECPoint computeOrGetW() {
    PublicKey pub = this.getPubKey();

    // A public key that is present is used as W without recomputing it.
    if (pub instanceof EdPublicKey) {
      // take W from the available public key
      return ((EdPublicKey)pub).getW();
    } else {
      EllipticCurve curve = this.getParams().getCurve();

      // The side-channel protected multiplication is used whenever the provider has that
      // protection enabled.
      return ECCelerate.isSideChannelProtectionEnabled()
          ? curve.secureMultiplyGenerator(this.s_) : curve.multiplyGenerator(this.s_);
    }
  }

}
