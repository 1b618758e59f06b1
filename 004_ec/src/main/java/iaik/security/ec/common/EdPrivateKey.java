package iaik.security.ec.common;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Represents an Ed private key.
 *
 */
public class EdPrivateKey extends AbstractECPrivateKey implements EdKey {

  /**
   * Seed.
   */
  protected transient byte[] seed_;

  /**
   * the name of the algorithm associated with this key.
   */
  private transient String algorithmName = null;

  /**
   * Creates an EdPrivateKey from the given encoded key.
   *
   * @param encoded
   *        The byte encoded key information.
   *
   * @throws InvalidKeyException
   *         if decoding fails.
   */
  public EdPrivateKey(final byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  /**
   * Creates an EdPrivateKey associated with the given EdPrivateKeySpec.
   *
   * @param keySpec
   *          The EdPrivateKeySpec containing the seed and parameter
   *          information.
   */
  public EdPrivateKey(final EdPrivateKeySpec keySpec) {
    this(keySpec.getParams(), keySpec.getSeed());
  }

  /**
   * Creates an EdPrivateKey associated with the given parameter info and seed.
   *
   * @param params
   *          specifies this key's parameter.
   * @param s
   *          is the encoded seed.
   */
  public EdPrivateKey(final EdParameterSpec params, final byte[] s) {
    this(params, s, null);
  }

  /**
   * Creates a EdPrivateKey associated with the given parameter info, seed.
   *
   * @param params
   *          specifies this key's parameter.
   * @param s
   *          is the encoded seed.
   * @param wP
   *          is the corresponding public value (can be {@code null}).
   */
  private EdPrivateKey(final EdParameterSpec params, final byte[] s,
    final ECPoint wP) {
    // The scalar is derived from the seed before delegation, so a wrong-length seed can fail
    // inside computeS before the length check in the four-argument constructor is reached.
    this(params, s, computeS(params, s), wP);
  }

  /**
   * Creates an EdPrivateKey associated with the given parameter info and encoded
   * key passed in as arguments.
   *
   * @param params
   *          specifies this key's parameter.
   * @param seed
   *          is the seed value.
   * @param s
   *          The derived scalar value.
   * @param wP
   *          is the corresponding public value (can be {@code null}).
   */
  public EdPrivateKey(final EdParameterSpec params, final byte[] seed,
    final BigInteger s, final ECPoint wP) {
    super(params, s, wP);
    // Rejects a seed whose byte count differs from keySize / 8, e.g. 32 bytes for a 256-bit key
    // size or 57 bytes for 456. The check runs after super() has already stored s and wP.
    if (seed.length != params.getKeySize() >>> 3) {
      throw new IllegalArgumentException(
        "seed does not have the correct length!");
    }
    // The caller's array is kept, not copied, so later changes to it (including zeroing in
    // finalize) are visible through this key.
    seed_ = seed;
    // The encoding is built only after seed_ is set, because createEncodedPrivateKey wraps seed_
    // in an OCTET STRING.
    createEncodedPrivateKey();
  }

  /**
   * Returns the seed value for this key.
   *
   * @return a byte array representation of this key's seed value.
   */
  public byte[] getSeed() {
    return seed_;
  }

  /*
   * (non-Javadoc)
   *
   * @see iaik.security.ec.common.AbstractECPrivateKey#
   * decode(byte[])
   */
  protected void decode(final byte[] privateKey) throws InvalidKeyException {
    try {

      String oid = private_key_algorithm.getAlgorithm().getID();
      // Keys carrying the Ed25519 or Ed448 algorithm OIDs are refused here and must be parsed by
      // EdDSAPrivateKey.
      if (AlgorithmID.ed25519.getAlgorithm().getID().equals(oid) || 
      AlgorithmID.ed448.getAlgorithm().getID().equals(oid)) {
    	  throw new InvalidKeyException(
    		        "Use EdDSAPrivateKey for parsing EdDSA private keys!");
      }
    	

      encodedPrivateKey_ = new ASN1(privateKey);

      ASN1Object parameter = private_key_algorithm.getParameter();
      // An absent or ASN.1 NULL parameter is accepted; any other parameter value rejects the key.
      if (parameter != null && !parameter.isA(ASN.NULL)) {
        throw new InvalidKeyException(
          "No Ed private key: parameters specified!");
      }

      oid = private_key_algorithm.getAlgorithm().getID();
      EdParameterSpec usedParams = EdStandardizedParameterFactory
        .getParametersByOID(oid);
      if (usedParams == null) {
        throw new InvalidKeyException("Unknown parameter oid: " + oid);
      }
      

      OCTET_STRING seedValue = (OCTET_STRING) encodedPrivateKey_
        .toASN1Object();
      byte[] seed = (byte[]) seedValue.getValue();
      // This is an IllegalArgumentException, but the generic catch below turns it into an
      // InvalidKeyException.
      if (seed.length != usedParams.getKeySize() >>> 3) {
        throw new IllegalArgumentException(
          "seed does not have the correct length!");
      }

      // Fields are assigned only after every check passes, so a failed decode leaves them
      // unchanged.
      params_ = usedParams;
      seed_ = seed;
      s_ = computeS(usedParams, seed_);
      // computeOrGetW depends on s_ having been set on the line before.
      w_ = computeOrGetW();

    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      // Parse errors such as a ClassCastException from a non-OCTET STRING body are reported as
      // InvalidKeyException, keeping the cause.
      throw new InvalidKeyException("Invalid Ed key!", e);
    }
  }

  /**
   * Updates the algorithm identifier and encoded private key (re-) computing
   * them.
   */
  @Override
  protected void createEncodedPrivateKey() {
    EdParameterSpec params = getParams();
    try {
      private_key_algorithm = params.toAlgorithmID();
      encodedPrivateKey_ = new ASN1(new OCTET_STRING(seed_));
    } catch (Exception e) {
      throw new RuntimeException("Unable to encode key: " + e, e);
    }
    createPrivateKeyInfo();
  }

  /**
   * Computes the s value of the private key according to the given parameters.
   *
   * @param params
   *          The used parameter spec.
   * @param seed
   *          The keys seed value.
   * @return The derived s value.
   */
  public static BigInteger computeS(final EdParameterSpec params,
    final byte[] seed) {
    int keySize = params.getKeySize();
    // h is the cofactor minus one, so clearing its bits makes s a multiple of the cofactor when
    // that is a power of two. For example, a cofactor of 8 gives h = 7, which clears the three low
    // bits.
    final BigInteger h = BigInteger.valueOf(params.getCofactor() - 1);
    // Only the first keySize / 8 seed bytes are read, as a little-endian integer.
    BigInteger s = Util.bytesInLEToInt(seed, 0, keySize >>> 3);
	  int n = params.getCurve().getField().getFieldSize();
    s = s.andNot(h);
    // Bit n-1 is forced on and every bit from n upward is masked off, so s always has exactly n
    // bits. For n = 255, s lies in [2^254, 2^255).
    s = s.setBit(n - 1);
    s = s.and(Constants.BIG_1.shiftLeft(n).subtract(Constants.BIG_1));

    return s;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    // Clears the stored seed array, which may be the caller's own array.
    if (seed_ != null) {
      /*
       * fill seed value with zeros
       */
      Arrays.fill(seed_, (byte) 0);
      seed_ = null;
    }
    super.finalize();
  }

  /*
   * (non-Javadoc)
   * @see iaik.security.ec.common.ECKey#getKeyLength()
   */
  @Override
  public int getKeyLength() {
    return getParams().getKeySize();
  }

  /**
   * Returns the public key of this private key.
   *
   * @return This private keys corresponding public value.
   */
  @Override
  public EdPublicKey getPublicKey() {
    PublicKey pubKey = getPubKey();
    if (pubKey instanceof EdPublicKey) {
      return (EdPublicKey) pubKey;
    }
    EdParameterSpec params = getParams();
    // Caches the public point lazily when it was not supplied at construction.
    if (w_ == null) {
      w_ = computeOrGetW();
    }
    return new EdPublicKey(params, w_, false);
  }

  /*
   * (non-Javadoc)
   * @see iaik.security.ec.common.ECKey#getParams()
   */
  @Override
  public EdParameterSpec getParams() {
    return (EdParameterSpec) params_;
  }

  /*
   * (non-Javadoc)
   * @see java.security.Key#getAlgorithm()
   */
  @Override
  public String getAlgorithm() {
    if (algorithmName == null) {
      // Falls back to "Ed" when the algorithm ID has no name; the result is cached after the first
      // call.
      algorithmName = private_key_algorithm.getName();
      if (algorithmName == null) {
        algorithmName = "Ed";
      }
    }
    return algorithmName;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Ed private key: " + getParams().getAlgorithmName());
    sb.append("\nSeed: ");
    // The raw seed bytes are not included in the output.
    sb.append("<hidden>");
    sb.append('\n');
    return sb.toString();
  }

  /**
   * Computes or provides w = sG. Subclasses may choose to simply provide the
   * internal value.
   *
   * @return The computed or retrieved w value.
   */
  protected ECPoint computeOrGetW() {
    PublicKey pubKey = getPubKey();
    // Reuses the point of an attached EdPublicKey instead of doing a scalar multiplication.
    if (pubKey instanceof EdPublicKey) {
      return ((EdPublicKey) pubKey).getW();
    }
    EllipticCurve ec = getParams().getCurve();
    return ec.multiplyGenerator(s_);
  }
}
