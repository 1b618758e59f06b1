/*
 * Performs Diffie-Hellman over Edwards-form keys, on top of the shared key-agreement base. Either
 * init method accepts only an Edwards private key, optionally checks supplied parameters against
 * it, and caches the curve with its generator set. engineDoPhase then multiplies the peer's public
 * point directly by the private key's s. The last phase stores the curve's encoding of that
 * product as the secret and refuses it when every byte is zero; earlier phases return the product
 * as a new public key. Strength is judged from the parameters' key size.
 */
package iaik.security.ec.ecdh;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.EdKey;
import iaik.security.ec.common.EdKeyFactory;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.SecurityStrength;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

/**
 * Implementation of the Edwards-curve Diffie-Hellman algorithm (EdDH). The shared secret is the encoded
 * result point and must not be all-zero.
 *
 * @see iaik.security.ec.provider.ECCelerate
 * @see iaik.security.ec.ecdh.EdDHParameterSpec
 *
 */
public final class EdDHKeyAgreement extends AbstractKeyAgreement<EdDHParameterSpec, EdPrivateKey> {

    @Override
    protected final Key engineDoPhase(final Key key, final boolean lastPhase)
            throws InvalidKeyException, IllegalStateException {
        // Without a prior init there is no curve or key to compute with, so the call is refused.
        if (!this.initialized)
            throw new IllegalStateException("Not initialized!");

        // get the other party's public key
        EdKey k;
        final EdParameterSpec params;
        ECPoint q;
        // Only a key that translates to an EdPublicKey proceeds; anything else is rejected in the
        // else branch.
        if ((k = EdKeyFactory.translateKey(key)) instanceof EdPublicKey) {
            final EdPublicKey other = (EdPublicKey) k;
            if (!other.isValid())
                throw new InvalidKeyException("Invalid Ed public key!");
            // get the params of the other party
            params = other.getParams();
            // The peer must use the same domain parameters that were stored at init.
            if (!params.equals(this.parameters))
                throw new InvalidKeyException("Different domain parameters!");
            // The stored s is read at every phase and used unchanged, with no cofactor scaling;
            // this path has no randomized multiplication.
            final BigInteger d = ((AbstractECPrivateKey) this.key).getS();
            q = this.curve.multiplyPoint(other.getW(), d);
        } else
            throw new InvalidKeyException("Not an Ed public key!");

        if (lastPhase) {
            // The secret is the full encoded point, not only an x-coordinate as in the Weierstrass
            // agreement.
            this.secret = this.curve.encodePoint(q);
            boolean allZeros = true;
            // Every byte is ANDed into the flag with no early exit, so a single nonzero byte
            // clears it. For example, {0, 0, 1} ends with allZeros false.
            for (byte b : secret) {
                allZeros &= (b == 0);
            }
            // An encoding made only of zero bytes ends the phase with InvalidKeyException instead
            // of returning.
            if (allZeros) {
                throw new InvalidKeyException("Shared secret must not be all-zero!");
            }
            return null;
        } else
            return new EdPublicKey(params, q);
    }

    @Override
    protected final void engineInit(final Key key, final SecureRandom random) throws InvalidKeyException {
        if (key == null)
            throw new NullPointerException();

        // verify that the key is an Edwards private key
        final EdKey k;
        if ((k = EdKeyFactory.translateKey(key)) instanceof EdPrivateKey) {
            // With no explicit parameters, the key's own parameters are wrapped without KDF
            // settings.
            final EdDHParameterSpec params = new EdDHParameterSpec(k.getParams());

            // reset is called before key, parameters and curve are replaced.
            reset();
            this.key = (EdPrivateKey) k;
            this.parameters = params;
            this.curve = this.parameters.getCurve();
            this.curve.setGenerator(this.parameters.getGenerator());
        } else
            throw new InvalidKeyException("Not an EC private key!");

        // No scalar is derived or range-checked at init; doPhase reads the key's s directly.
        prepareRandom();
        this.initialized = true;
    }

    @Override
    protected final void engineInit(final Key key, final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null || params == null)
            throw new NullPointerException();

        // verify that the key is an Edwards private key
        EdKey k;
        final EdDHParameterSpec edhParams;
        if ((k = EdKeyFactory.translateKey(key)) instanceof EdPrivateKey) {
            KDFParameterSpec kdfParams = null;
            // For an EdDH spec, the key derivation function is initialized from its KDF settings
            // before the spec is compared with the key's parameters.
            if (params instanceof EdDHParameterSpec) {
                edhParams = (EdDHParameterSpec) params;
                if ((kdfParams = edhParams.getKDFParams()) != null)
                    this.getKeyDerivationFunction(kdfParams).engineInit(kdfParams);

                if (!k.getParams().equals(edhParams))
                    throw new InvalidAlgorithmParameterException("The parameters are not equal to the key parameters!");
            } else if (params instanceof EdParameterSpec) {
                // A plain Edwards spec must equal the key's parameters, and is then wrapped
                // without KDF settings.
                if (!k.getParams().equals(params))
                    throw new InvalidAlgorithmParameterException("The parameters are not equal to the key parameters!");

                edhParams = new EdDHParameterSpec(((EdParameterSpec) params));
            } else {
                // Any other spec type is rejected before state is touched.
                throw new InvalidAlgorithmParameterException("Invalid Ed/EdDH parameters!");
            }

            reset();
            this.key = (EdPrivateKey) k;
            this.parameters = edhParams;
            // kdfParams is null for the plain-spec branch, so this assignment clears any earlier
            // KDF settings.
            this.kdfParameters = kdfParams;
            this.curve = this.parameters.getCurve();
            this.curve.setGenerator(this.parameters.getGenerator());
        } else
            throw new InvalidKeyException("Not an EC private key!");

        prepareRandom();
        this.initialized = true;
    }

    @Override
    final SecurityStrength getSecurityStrength() {
        // Unlike the order-based measure used for Weierstrass keys, strength here is taken from
        // the parameters' key size.
        return SecurityStrength.getSecurityStrength(this.parameters.getKeySize());
    }

}
