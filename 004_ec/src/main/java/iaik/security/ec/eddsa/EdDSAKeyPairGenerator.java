/*
 * Generates EdDSA key pairs for one key size fixed by the subclass constructor. Each initialize
 * variant first validates its input and resolves an EdParameterSpec and a SecureRandom. Only then
 * does it store params, random and curve together, so a rejected call leaves earlier settings in
 * place. generateKeyPair calls initialize(keySize, null) when no parameters are set yet. It then
 * turns keySize/8 random bytes into a secret scalar s and multiplies the curve generator by s to
 * get the public point that both keys hold.
 */
package iaik.security.ec.eddsa;

import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.EdStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.Util;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

/**
 * Generation of EdDSA keys.
 */
abstract class EdDSAKeyPairGenerator extends KeyPairGenerator {
	
	/**
	 * Fixed by the subclass. initialize(int) accepts only this value, and it also sets the byte
	 * length of the random private value and the security strength used to obtain or check the
	 * random source.
	 */
	private final int keySize;
    private SecureRandom random;
    
    /**
     * Null until an initialize call succeeds; generateKeyPair uses this to decide whether to
     * initialize with defaults.
     */
    private EdParameterSpec params;
    
    /**
     * Curve from params with its generator already set, used for the public point multiplication.
     */
    private EllipticCurve curve;

    EdDSAKeyPairGenerator(final String algName, final int keySize) {
        super(algName);
        this.keySize = keySize;
    }

	@Override
    public void initialize(int keysize) {
        initialize(keysize, null);
    }
	
	@Override
    public void initialize(int keySize, SecureRandom random) {
		// if key size is different than expected (the key size is implied by
        // the algorithm in use) an exception is thrown
		
        if (keySize != this.keySize) {
            throw new IllegalArgumentException(
                "No parameters available for key size " + keySize + " bits!");
        }
    	// Parameters are looked up by the algorithm name, not by keySize; keySize only has to
    	// equal the expected value.
    	EdParameterSpec tmpParams = EdStandardizedParameterFactory.getParametersByName(getAlgorithm());
    	if(tmpParams == null) {
            throw new IllegalArgumentException(
                    "No parameters available for key size " + keySize + " bits!");
    	}
    	
    	//parameters found
    	if (random == null) {
        	// With no source from the caller, one matching the security strength of the key size
        	// is obtained.
        	random = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(keySize));
        }
        else {
            // A source from the caller is checked against that strength only when SP 800-57
            // recommendations are enforced; otherwise it is used as given.
            if (ECCelerate.areSP80057RecommendationsEnforced()) {
                SecurityStrength secStrength = SecurityStrength.getSecurityStrength(keySize);
                Util.checkSecureRandom(random, secStrength);
            }
        }
    	
    	this.params = tmpParams;
    	this.random = random;
    	this.curve = tmpParams.getCurve();
    	// The generator must be set on the curve because generateKeyPair relies on
    	// multiplyGenerator.
    	this.curve.setGenerator(tmpParams.getGenerator());
	}

	@Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
		if(params == null) {
			throw new NullPointerException("params is null!");
		}
		
		EdParameterSpec tmpSpec = null;
		
		if(params instanceof EdParameterSpec) {
			tmpSpec = (EdParameterSpec) params;
        } else if (params instanceof ECGenParameterSpec) {
        	// Curve names are resolved through the standardized factory; an unknown name yields
        	// null and is reported as unsupported.
        	tmpSpec = EdStandardizedParameterFactory.getParameters((ECGenParameterSpec)params);
            if (tmpSpec == null) {
                throw new InvalidAlgorithmParameterException("Curve " +
                    ((ECGenParameterSpec)params).getName() + " not supported!");
            }
        } else {
            throw new InvalidAlgorithmParameterException("Expected EdDSAParameterSpec!");
        }
		
		// A spec for a different EdDSA variant is rejected even if it is otherwise valid, so the
		// algorithm and the spec always agree.
		if(! tmpSpec.getAlgorithmName().equals(this.getAlgorithm())) {
			throw new InvalidAlgorithmParameterException("Unsupported parameter specification: got "
					+ tmpSpec.getAlgorithmName() + " expected: "+this.getAlgorithm());
		}

        EllipticCurve tmpCurve = tmpSpec.getCurve();
		
		if (random == null) {
        	// Strength comes from the fixed keySize, not from the spec.
        	random = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(this.keySize));
        }
        else {
            if (ECCelerate.areSP80057RecommendationsEnforced()) {
                SecurityStrength secStrength = SecurityStrength.getSecurityStrength(this.keySize);
                Util.checkSecureRandom(random, secStrength);
            }
        }
		
		this.params = tmpSpec;
		this.curve = tmpCurve;
		this.curve.setGenerator(tmpSpec.getGenerator());
		this.random = random;
    }
	
	 @Override
     public void initialize(AlgorithmParameterSpec params)
                 throws InvalidAlgorithmParameterException
     {
         initialize(params, null);
     }

     @Override
     public KeyPair generateKeyPair() {
    	if(this.params == null) {
     		this.initialize(this.keySize, null);	
     	}
   
    	// keySize is in bits and the unsigned shift by 3 converts it to bytes, e.g. 256 bits gives
    	// 32 random bytes.
    	byte[] privValue = new byte[this.keySize>>>3];
         this.random.nextBytes(privValue);
         
         // The random bytes are kept as the private value; their hash gives the secret material
         // from which computeS derives the scalar s.
         byte[] secretScalar = EdDSAPrivateKey.computeHash(this.params, privValue);
         BigInteger s = EdPrivateKey.computeS(this.params, secretScalar);
         ECPoint w;
         
         // With side-channel protection on, the multiplication also receives the random source.
         if(ECCelerate.isSideChannelProtectionEnabled()) {
        	 w = this.curve.secureMultiplyGenerator(s, random);
         } else {
        	 w = this.curve.multiplyGenerator(s);
         }

         EdDSAPrivateKey priv = new EdDSAPrivateKey(this.params, privValue, secretScalar, s, w);

         // The public key holds the same point w as the private key.
         EdPublicKey pub = new EdPublicKey(this.params, w, false);

         return new KeyPair(pub, priv);
     }
}
