/*
 * Performs the elliptic-curve Diffie-Hellman computation for Weierstrass-form EC keys, on top of
 * the shared key-agreement base. Either init method validates the private key and its domain
 * parameters, then caches the curve with its generator set. It also fixes the private scalar,
 * which subclasses supply through getPrivateScalar and bound through isValidScalar. engineDoPhase
 * then multiplies the peer's public point by that scalar. On the last phase the x-coordinate
 * becomes a fixed-length secret; otherwise the product is returned as a new public key. Init must
 * run before doPhase, which the initialized flag enforces.
 */
package iaik.security.ec.ecdh;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.Constants;
import iaik.security.ec.common.ECKey;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

/**
 * Abstract base class for implementing the calculation parts in the Diffie-Hellman protocols.
 */
abstract class AbstractECDHKeyAgreement
  extends AbstractKeyAgreement<ECDHParameterSpec, ECPrivateKey> {

  /**
   * Private scalar to be used.
   */
  private BigInteger privateScalar;

  /**
   * Returns the private scalar to be used.
   *
   * @return The private scalar.
   */
  abstract BigInteger getPrivateScalar();

  @Override
  final SecurityStrength getSecurityStrength() {
    // Strength is judged from the group order n of the stored parameters, not from the field size.
    return SecurityStrength.getSecurityStrength(this.parameters.getOrder());
  }

  /**
   * Checks whether the given private scalar is valid for this algorithm, i.e. whether {@code 0 < s < n}.
   *
   * @return {@code true} if the given private key is valid, {@code false} otherwise.
   */
  boolean isValidScalar(final BigInteger scalar) {
    // Only scalars strictly between zero and n pass. For example, with n = 7 the values 1 to 6
    // pass, while 0, 7 and negatives fail. The cofactor subclass overrides this to widen the upper
    // bound.
    return scalar.signum() > 0 && scalar.compareTo(this.parameters.getOrder()) < 0;
  }

  @Override
  protected Key engineDoPhase(final Key key, final boolean lastPhase)
    throws InvalidKeyException, IllegalStateException {
    // Without a prior init there is no curve, scalar or parameter set to compute with, so the call
    // is refused.
    if (!this.initialized) {
      throw new IllegalStateException("Not initialized!");
    }

    // get the other party's public key
    ECKey k;
    final ECParameterSpec params;
    ECPoint q;
    // Only a key that translates to an ECPublicKey proceeds; any other key falls through to the
    // else branch and is rejected.
    if ((k = ECKeyFactory.translateKey(key)) instanceof ECPublicKey) {
      final ECPublicKey other = (ECPublicKey) k;
      if (!other.isValid()) {
        throw new InvalidKeyException("Invalid EC public key!");
      }
      // get the params of the other party
      params = other.getParams();
      // The peer's domain parameters must equal the ones stored at init; otherwise its point would
      // be multiplied on a different curve.
      if (!params.equals(this.parameters)) {
        throw new InvalidKeyException("Different domain parameters!");
      }
      final ECPoint w = other.getW();
      // When side-channel protection is on, prepareRandom is called first and the randomized
      // multiplication receives this.random; otherwise a plain multiplication is used.
      if (ECCelerate.isSideChannelProtectionEnabled()) {
        prepareRandom();
        q = this.curve.secureMultiplyPoint(w, this.privateScalar, this.random);
      } else {
        q = this.curve.multiplyPoint(w, this.privateScalar);
      }
    } else {
      throw new InvalidKeyException("Not an EC public key!");
    }

    if (lastPhase) {
      final int fieldSize = this.curve.getField().getFieldSize();
      // Rounds the field size up to whole octets. A 384-bit field gives (384 + 7) >>> 3 = 48
      // bytes, and a 191-bit field gives 198 >>> 3 = 24 bytes.
      final int octetLength = fieldSize + 7 >>> 3;
      final ECPoint point = q;
      // The point at infinity has no affine x, so zero is encoded instead. Both cases are written
      // to the same octetLength, which keeps the secret length fixed.
      this.secret =
        Util.intToOctetString(ECPoint.POINT_INFINITY == point ? Constants.BIG_0 : point.getAffineX(), octetLength);
      // On the last phase no key is returned; the result is kept only in the secret field.
      return null;
    } else {
      // An intermediate phase wraps the product point in a public key on the peer's parameters, so
      // it can serve as input to a further phase.
      return new ECPublicKey(params, q);
    }
  }

  @Override
  protected void engineInit(final Key key, final SecureRandom random) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException();
    }

    // check for correctly formatted key
    ECKey ecKey;
    if ((ecKey = ECKeyFactory.translateKey(key)) instanceof ECPrivateKey) {
      // reset is called before key, parameters and curve are overwritten with the new values.
      reset();
      this.key = (ECPrivateKey) ecKey;
      // With no explicit parameters, the key's own domain parameters are wrapped without KDF
      // settings.
      this.parameters = new ECDHParameterSpec(((AbstractECPrivateKey)this.key).getParams());
      this.curve = this.parameters.getCurve();
      // The generator from these parameters is set on the cached curve object before any
      // multiplication takes place.
      this.curve.setGenerator(this.parameters.getGenerator());
    } else {
      throw new InvalidKeyException("Not an EC private key!");
    }
    prepareRandom();
    // The scalar is derived only after key and parameters are stored, because the subclasses'
    // getPrivateScalar reads this.key, and in the cofactor subclass also this.parameters.
    this.privateScalar = getPrivateScalar();
    // An out-of-range scalar throws here, before initialized is set in this call.
    if (!isValidScalar(this.privateScalar)) {
      throw new InvalidKeyException("Not a valid EC private key!");
    }
    this.initialized = true;
  }

  @Override
  protected void engineInit(final Key key, final AlgorithmParameterSpec params, final SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Both a key and a parameter spec are required on this path.
    if (key == null || params == null) {
      throw new NullPointerException();
    }

    // check for correctly formatted key
    ECKey k;
    ECDHParameterSpec ecdhParams;
    if ((k = ECKeyFactory.translateKey(key)) instanceof ECPrivateKey) {
      // Explicit parameters must equal the key's own before any of them is used.
      if (!k.getParams().equals(params)) {
        throw new InvalidAlgorithmParameterException("The parameters are not equal " +
          "to the key parameters!");
      }
      KDFParameterSpec kdfParams = null;
      if (params instanceof ECDHParameterSpec) {
        ecdhParams = (ECDHParameterSpec) params;
        // When KDF settings are present, the matching key derivation function is initialized with
        // them right away, before reset runs.
        if ((kdfParams = ecdhParams.getKDFParams()) != null) {
          this.getKeyDerivationFunction(kdfParams).engineInit(ecdhParams.getKDFParams());
        }
      } else if (params instanceof ECParameterSpec) {
        ecdhParams = new ECDHParameterSpec((ECParameterSpec) params);
      } else if (params instanceof java.security.spec.ECParameterSpec) {

        try {
          // A JDK parameter spec is converted first. A curve that cannot be converted is reported
          // as an invalid key, with the cause attached.
          ecdhParams = new ECDHParameterSpec(ECParameterSpec.getParameterSpec(
            (java.security.spec.ECParameterSpec) params));
        } catch (InvalidCurveParameterSpecException e) {
          throw new InvalidKeyException("Invalid curve parameters!", e);
        }
      } else {
        // Any other spec type is rejected before state is touched.
        throw new InvalidAlgorithmParameterException("Invalid EC/ECDH parameters!");
      }
      reset();
      this.key = (ECPrivateKey) k;
      // kdfParams is null for the two non-ECDH spec branches, so this assignment clears any
      // earlier KDF settings.
      this.kdfParameters = kdfParams;
      this.parameters = ecdhParams;
      this.curve = this.parameters.getCurve();
      this.curve.setGenerator(this.parameters.getGenerator());
    } else {
      throw new InvalidKeyException("Not an EC private key!");
    }
    prepareRandom();
    // The scalar is derived and checked exactly as in the key-only init.
    this.privateScalar = getPrivateScalar();
    if (!isValidScalar(this.privateScalar)) {
      throw new InvalidKeyException("Not a valid EC private key!");
    }
    this.initialized = true;
  }

}
