/*
 * Signs and verifies ECDSA over a message digest that is fed incrementally through the update
 * methods. Subclasses supply the digest-to-integer step and a codec that turns (r, s) into bytes
 * and back. Initialising for verification validates the public key and precomputes tables for the
 * generator and the public point. Initialising for signing checks curve and random strength and
 * prepares either a random or a deterministic nonce source. Signing loops over fresh nonces until
 * r and s are both non-zero, optionally re-verifying the result. Verification decodes,
 * range-checks, and then lets the shared precompute cache do one combined multiplication and
 * comparison.
 */
package iaik.security.ec.ecdsa;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.AbstractECPublicKey;
import iaik.security.ec.common.Constants;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECKeyPairGenerator;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.curve.ECDSAMultiplySimultaneouslyAndCompareHelper;
import iaik.security.ec.math.curve.EllipticCurve;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

abstract class AbstractECDSASignature extends SignatureSpi {

    /**
     * Private key, if the engine is initialized for signing.
     * Note: This field is set to transient to exclude it from any kind of (de-)serialization.
     */
    private transient ECPrivateKey privateKey;

    /**
     * Public key, if the engine is initialized for verifying.
     */
    private ECPublicKey publicKey;

    /**
     * Message digest.
     */
    private final MessageDigest digest;

    /**
     * The associated elliptic curve from the mathematical package.
     */
    private EllipticCurve mathCurve;

    /**
     * The associated common elliptic curve.
     */
    private iaik.security.ec.common.EllipticCurve commonCurve;

    /**
     * The elliptic curve parameters.
     */
    ECParameterSpec params;

    /**
     * State constants.
     *
     */
    static final class State {
        /**
         * Values for the state field: SIGN lets only engineSign finish a message, VERIFY lets only
         * engineVerify do so.
         */
        public static final int UNINITIALIZED = 1, SIGN = 2, VERIFY = 3;
    }

    /**
     * Private flag to indicate whether data has been fed into the digest since it
     * was last finished or reset.
     */
    private boolean digestPending = false;

    /**
     * The generator for random private signature keys.
     */
    private final ECKeyPairGenerator keyPairGenerator = new ECKeyPairGenerator();

    /**
     * The generator for deterministic private signature keys.
     */
    private NonceGenerator deterministicKeyGen;

    /**
     * Signature encoding/decoding strategy.
     */
    private final SignatureCodec codec;

    /**
     * Minimum security strength to be applied.
     */
    private final SecurityStrength minStrength;

    /**
     * If set to true, the resulting signature value is already deterministic
     */
    private boolean deterministic = false;

    /**
     * Digest for the deterministic signature, if the actual digest passed in the constructor is a raw digest.
     */
    private MessageDigest deterministicDigest;

    /**
     * If set to true this algorithm checks signatures before they are passed outside.
     */
    private boolean verifyAfterSign;

    /**
     * The source of randomness used when generating deterministic nonces and for
     * side-channel protected multiplications.
     */
    private SecureRandom random = null;

    /**
     * Update methods throw while this is UNINITIALIZED; each init call moves it to SIGN or VERIFY
     * and nothing here sets it back.
     */
    private int state = State.UNINITIALIZED;

    /**
     * Kept for the engine's lifetime, so re-initialising with the same curve and points skips the
     * precomputation.
     */
    private PrecomputeCache precomputeCache = new PrecomputeCache();

    /**
     * setCurve has to be called before either point setter, because those build points with
     * this.curve and pass them to the helper. checkSignature requires both points to have been
     * set.
     */
    static final class PrecomputeCache {
        private EllipticCurve curve = null;
        private ECDSAMultiplySimultaneouslyAndCompareHelper helper = null;
        private ECPoint firstPoint = null;
        private ECPoint secondPoint = null;

        final void setCurve(final EllipticCurve newCurve) {
            if (newCurve == null) {
                throw new NullPointerException("curve may not be null!");
            }
            // A new helper is created only when the curve changes; an equal curve reuses the
            // existing tables.
            if (this.curve == null || !this.curve.equals(newCurve)) {
                helper = new ECDSAMultiplySimultaneouslyAndCompareHelper(newCurve);
                this.curve = newCurve;
            }
        }

        final void setFirstPoint(final ECPoint point) {
            if (point == null) {
                throw new NullPointerException("point may not be null!");
            } else if (point == ECPoint.POINT_INFINITY) {
                throw new IllegalArgumentException("The neutral point is not a valid point!");
            } else {
                // An equal point skips precomputation, so verifying many messages under one key
                // pays for it once.
                if (firstPoint == null || !firstPoint.equals(point)) {
                    final iaik.security.ec.math.curve.ECPoint mathPoint = this.curve.newPoint(point);
                    helper.precomputeFirstPoint(mathPoint);
                    firstPoint = point;
                }
            }
        }

        final void setSecondPoint(final ECPoint point) {
            if (point == null) {
                throw new NullPointerException("point may not be null!");
            } else if (point == ECPoint.POINT_INFINITY) {
                throw new IllegalArgumentException("The neutral point is not a valid point!");
            } else {
                if (secondPoint == null || !secondPoint.equals(point)) {
                    final iaik.security.ec.math.curve.ECPoint mathPoint = this.curve.newPoint(point);
                    helper.precomputeSecondPoint(mathPoint);
                    secondPoint = point;
                }
            }
        }

        /**
         * k and l are the scalars for the first and second point and r is the value to match.
         * verifySignature passes u1 for the generator and u2 for the public point.
         */
        final boolean checkSignature(final BigInteger k, final BigInteger l, final BigInteger r) {
            if (k == null || l == null || r == null) {
                throw new NullPointerException("At least one of k, l, r is null!");
            } else {
                if (firstPoint == null || secondPoint == null) {
                    throw new IllegalStateException("First or second point has not been set!");
                } else {
                    return helper.multiplyAndCompare(k, l, r);
                }
            }
        }
    }

    /**
     * Creates a new signature instance.
     *
     * @param digest       The message digest to use.
     * @param minStrength  The minimum security strength required of the curve and the random source.
     * @param codec        The codec to use for encoding/decoding signatures.
     */
    AbstractECDSASignature(final MessageDigest digest, final SecurityStrength minStrength, final SignatureCodec codec) {
        this.digest = digest;
        this.minStrength = minStrength;
        this.codec = codec;
    }

    /**
     * Creates a new signature instance.
     *
     * @param digestAlgorithm The name of the message digest algorithm to use.
     * @param minStrength     The minimum security strength required of the curve and the random source.
     * @param codec           The codec to use for encoding/decoding signatures.
     */
    AbstractECDSASignature(final String digestAlgorithm, final SecurityStrength minStrength, final SignatureCodec codec) {
        // The digest comes from the IAIK provider. A missing algorithm is wrapped in the unchecked
        // ProviderException, because the constructor declares no checked exceptions.
        try {
            this.digest = MessageDigest.getInstance(digestAlgorithm, IAIK.getInstance());
        } catch (final NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
        this.minStrength = minStrength;
        this.codec = codec;
    }

    /**
     * MessageDigest.digest also resets the digest, so the pending flag is cleared to match.
     */
    private byte[] finishDigest() {
        final byte[] result = this.digest.digest();
        this.digestPending = false;
        return result;
    }

    /**
     * Only resets when data was fed since the last finish, which discards input left over from an
     * earlier initialisation.
     */
    private void resetDigest() {
        if (this.digestPending) {
            if (this.digest != null) {
                this.digest.reset();
            }
            this.digestPending = false;
        }
    }

    /**
     * Transforms the specified digest to a BigInteger.
     *
     * @param digest the message digest.
     * @return the integer value of the digest.
     */
    abstract BigInteger digestToInteger(final byte[] digest);

    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        if (publicKey == null) {
            throw new NullPointerException();
        }
        // Any key type the factory accepts is converted to the IAIK form; an invalid key is
        // rejected before any state changes.
        final ECPublicKey iaikKey = (ECPublicKey) ECKeyFactory.translateKey(publicKey);
        if (!iaikKey.isValid()) {
            throw new InvalidKeyException("Invalid public key!");
        }
        this.publicKey = iaikKey;
        this.privateKey = null;

        this.params = iaikKey.getParams();
        this.mathCurve = this.params.getCurve().getIAIKCurve();
        // The curve goes into the cache first because both point setters depend on it. The
        // generator becomes the first point and the public point W the second, matching the order
        // of u1 and u2 in verifySignature.
        this.precomputeCache.setCurve(this.mathCurve);

        precomputeCache.setFirstPoint(params.getGenerator());
        precomputeCache.setSecondPoint(this.publicKey.getW());

        resetDigest();
        this.state = State.VERIFY;
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        engineInitSign(privateKey, null);
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        if (privateKey == null) {
            throw new NullPointerException();
        }
        final ECPrivateKey iaikKey = (ECPrivateKey) ECKeyFactory.translateKey(privateKey);
        final ECParameterSpec params = iaikKey.getParams();
        // The strength comes from the curve order. For example, with minStrength S128_BITS, a
        // curve rated S112_BITS gives compareTo < 0 and is rejected, but only while SP 800-57
        // enforcement is on. The rejection is an unchecked IllegalArgumentException.
        final SecurityStrength secStrength = SecurityStrength.getSecurityStrength(params.getOrder());
        final boolean sp80057RecommendationsEnforced = ECCelerate.areSP80057RecommendationsEnforced();
        if (sp80057RecommendationsEnforced && secStrength.compareTo(minStrength) < 0) {
            throw new IllegalArgumentException("The given curve size is too small!");
        }
        // Only a caller-supplied random is checked here; one created below from the curve order is
        // not.
        if (random != null && sp80057RecommendationsEnforced) {
            Util.checkSecureRandom(random, minStrength);
        }

        this.random = random;
        // Deterministic nonces come from a generator named after the digest. With a raw message
        // digest, the separate hash set through engineSetParameter is used instead. In this branch
        // random may remain null.
        if (this.deterministic) {
            final MessageDigest digestDigest;
            if (deterministicDigest == null) {
                //the signature's own digest, unless a separate hash algorithm was given for a raw digest
                digestDigest = this.digest;
            } else {
                digestDigest = this.deterministicDigest;
            }
            // The name checked is built from the digest name, for example
            // "HMAC_DRBG_SHA-256_SP80090", and must meet minStrength.
            Util.checkSecureRandom("HMAC_DRBG_" + digestDigest.getAlgorithm() + "_SP80090", minStrength);
            try {
                this.deterministicKeyGen = new NonceGenerator(digestDigest.getAlgorithm(), params);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
        } else {
            try {
                // Without a caller random, one matching the curve's strength is created. The
                // ephemeral key generator is bound to the signing curve's parameters.
                if (this.random == null) {
                    this.random = createSecureRandom(params);
                }
                this.keyPairGenerator.initialize(params, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        resetDigest();

        this.privateKey = iaikKey;
        this.publicKey = null;

        this.params = params;
        this.commonCurve = params.getCurve();
        this.mathCurve = this.commonCurve.getIAIKCurve();
        // Precomputes for the generator of the signing curve.
        this.mathCurve.precompute(this.mathCurve.newPoint(this.params.getGenerator()));

        this.state = State.SIGN;

        // without an explicit setting, signatures are only checked after signing in deterministic mode
        final Boolean checkSignatureConfig = DeterministicSigning.getSignatureCheckEnabled();
        // With no global setting, only deterministic signing checks its own signatures; an
        // explicit true or false overrides this for both modes.
        if (checkSignatureConfig == null) {
            this.verifyAfterSign = this.deterministic;
        } else {
            this.verifyAfterSign = checkSignatureConfig;
        }

        if (this.verifyAfterSign) {
            precomputeCache.setCurve(this.mathCurve);
            precomputeCache.setFirstPoint(params.getGenerator());

            final AbstractECPublicKey publicPart;
            final ECPoint point;
            // The public point for verify-after-sign is taken from the private key when present.
            // Otherwise it is computed as s·G, using the randomised multiplication when
            // side-channel protection is on, which needs random.
            if ((publicPart = iaikKey.getPublicKey()) == null) {
                final BigInteger s = ((AbstractECPrivateKey) iaikKey).getS();
                if (this.random == null) {
                    this.random = createSecureRandom(this.params);
                }
                if (ECCelerate.isSideChannelProtectionEnabled()) {
                    point = this.commonCurve.secureMultiplyGenerator(s, this.random);
                } else {
                    point = this.commonCurve.multiplyGenerator(s);
                }
            } else {
                point = publicPart.getW();
            }
            // Only a non-null point is stored in the cache.
            if (point != null)
                precomputeCache.setSecondPoint(point);
        }
    }

    /**
     * Random source whose strength is derived from the curve order.
     */
    private static SecureRandom createSecureRandom(final ECParameterSpec params) {
        return SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(params.getOrder()));
    }

    @Override
    protected void engineUpdate(final byte input) throws SignatureException {
        if (state == State.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        } else {
            this.digest.update(input);
            this.digestPending = true;
        }
    }

    @Override
    protected void engineUpdate(final byte[] input, final int offset,
            final int length) throws SignatureException {
        if (input == null) {
            throw new NullPointerException();
        } else if (this.state == State.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        } else {
            this.digest.update(input, offset, length);
            this.digestPending = true;
        }
    }

    @Override
    protected void engineUpdate(final ByteBuffer input) {
        if (input == null) {
            throw new NullPointerException();
        } else if (state == State.UNINITIALIZED) {
            throw new IllegalStateException("Not initialized!");
        } else if (input.hasRemaining()) {
            this.digest.update(input);
            this.digestPending = true;
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (state != State.SIGN) {
            throw new IllegalStateException("Not initialized!");
        } else if (this.privateKey == null) {
            throw new SignatureException("Private key not set!");
        }
        final BigInteger order = this.params.getOrder();
        // Finishing the digest here means a failure later in signing still leaves the digest ready
        // for the next message.
        final byte[] digest = finishDigest();
        final BigInteger digestInteger = digestToInteger(digest);
        if (this.deterministic) {
            // The deterministic generator is seeded once per signature, from the private key and
            // this message's digest, before the loop draws nonces.
            this.deterministicKeyGen.seedFromKey(this.privateKey, digest);
        }
        BigInteger r;
        BigInteger signature;
        do {
            final KeyPair keyPair;
            if (this.deterministic) {
                // A random is created only for side-channel protection. Without protection,
                // deterministic signing may pass null.
                if (this.random == null && ECCelerate.isSideChannelProtectionEnabled()) {
                    this.random = createSecureRandom(this.params);
                }
                keyPair = this.deterministicKeyGen.generateKeyPair(this.random);
            } else {
                keyPair = this.keyPairGenerator.generateKeyPair();
            }
            final ECPrivateKey k = (ECPrivateKey) keyPair.getPrivate();
            final ECPublicKey kPrime = (ECPublicKey) keyPair.getPublic();
            final ECPoint point = kPrime.getW();
            // r is the x-coordinate of the nonce point k·G reduced mod n. The point at infinity
            // has no x, so it maps to 0 and forces another nonce.
            r = (ECPoint.POINT_INFINITY == point ? Constants.BIG_0 : point.getAffineX()).mod(order);
            if (r.signum() != 0) {
                final BigInteger s = ((AbstractECPrivateKey) k).getS();
                final BigInteger sInverse = s.modInverse(order);
                final BigInteger dA = ((AbstractECPrivateKey) this.privateKey).getS();
                // sign
                signature = dA.multiply(r).add(digestInteger).mod(order).multiply(sInverse).mod(order);
            } else {
                signature = Constants.BIG_0; // repeat signing procedure
            }
        } while (signature.signum() == 0);

        if (this.verifyAfterSign) {
            // Re-checks with the cache filled in engineInitSign against the same digest bytes. A
            // mismatch throws instead of returning the signature.
            if (!verifySignature(r, signature, digest)) {
                throw new SignatureException("Faulty signature!");
            }
        }

        // The order is passed so the codec can size its output; DER ignores it.
        return this.codec.encodeSignature(r, signature, order);
    }

    @Override
    protected boolean engineVerify(final byte[] signature) throws SignatureException {
        if (signature == null) {
            throw new NullPointerException();
        } else if (this.state != State.VERIFY) {
            throw new IllegalStateException("Not initialized!");
        } else if (this.publicKey == null) {
            throw new SignatureException("Public key not set!");
        }

        final BigInteger r;
        final BigInteger s;
        try {
            // On a decoding failure the fed data is discarded before throwing, so it cannot mix
            // into the next message.
            final BigInteger[] rs = this.codec.decodeSignature(signature);
            r = rs[0];
            s = rs[1];
        } catch (DecodingException e) {
            resetDigest();
            throw new SignatureException("Invalid signature format!", e);
        }

        // finishDigest also resets the digest, and the decoding failure path resets it too, so the
        // engine is ready for the next message either way.
        return verifySignature(r, s, finishDigest());
    }

    /**
     * Returns false, without throwing, unless 1 ≤ r < n and 1 ≤ s < n; r = 0 and r = n are both
     * rejected. Then u1 = e·s⁻¹ and u2 = r·s⁻¹ mod n. With n = 7, s = 1, e = 5 and r = 2 this
     * gives u1 = 5 and u2 = 2.
     */
    private boolean verifySignature(final BigInteger r, final BigInteger s, final byte[] digest) throws SignatureException {
        final BigInteger order = this.params.getOrder();

        // test validity of signature
        if ((r.signum() <= 0) || (r.compareTo(order) >= 0)) {
            return false;
        }
        if ((s.signum() <= 0) || (s.compareTo(order) >= 0)) {
            return false;
        }

        final BigInteger digestInteger = digestToInteger(digest);
        final BigInteger sq = s.modInverse(order);
        final BigInteger u1 = digestInteger.multiply(sq).mod(order);
        final BigInteger u2 = r.multiply(sq).mod(order);

        // perform multiplication simultaneously and compare
        return this.precomputeCache.checkSignature(u1, u2, r);
    }

    /**
     * @param param The parameter to set.
     * @throws UnsupportedOperationException always
     * @deprecated {@inheritDoc}
     */
    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) throws UnsupportedOperationException {
        // String-based parameters are not supported; only the spec-based overload below is.
        throw new UnsupportedOperationException();
    }

    /**
     * @param param The parameter to read.
     * @throws UnsupportedOperationException always
     * @deprecated {@inheritDoc}
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // A null spec is ignored and keeps any earlier deterministic setting.
        if (params == null) {
            return;
        }
        if (params instanceof DeterministicSigning) {
            final DeterministicSigning signing = (DeterministicSigning) params;

            // if the digest is a rawDigest, we have to use the specified hash algorithm in the signing object
            if (this.digest.getAlgorithm().equals("RAW") && signing.isDeterministic()) {
                if (signing.getHashAlgorithm() == null) {
                    throw new InvalidAlgorithmParameterException("Raw ECDSA signatures required an additional "
                            + "hash algorithm for deterministic signing.");
                }
                try {
                    this.deterministicDigest = signing.getHashAlgorithm().getMessageDigestInstance();
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidAlgorithmParameterException("Invalid message digest specified", e);
                }
            } else {
                this.deterministicDigest = null;
            }

            // engineInitSign reads this flag to build the nonce generator and choose
            // verifyAfterSign, while engineSign reads it directly.
            this.deterministic = signing.isDeterministic();
        } else {
            throw new InvalidAlgorithmParameterException("params is not of type DeterministicSignature!");
        }
    }
}
