/*
 * Shared EdDSA signing and verification engine. Subclasses decide how data is hashed
 * (absorbPrefix, absorb, finishHash) and how the message is collected (drainBuffer). An init call
 * sets key, curve, cofactor and byte length and moves state to SIGN or VERIFY; updates stay
 * buffered until engineSign or engineVerify drains them. Each hash starts with applyDomainPrefix,
 * which resets the hash, then absorbs key or point bytes and ends with finishHash on the message.
 * Signing outputs R followed by S, and verification checks cofactor·S·B against cofactor·R +
 * cofactor·h·A.
 */
package iaik.security.ec.eddsa;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.AbstractECPublicKey;
import iaik.security.ec.common.EdParameterSpec;
import iaik.security.ec.common.EdPrivateKey;
import iaik.security.ec.common.EdPublicKey;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.Util;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

abstract class SignatureStatus extends SignatureSpi {
	
    /**
     * State constants; engineSign and engineVerify each require their matching state and throw
     * IllegalStateException otherwise.
     */
    static final class StatusCode {
        /** Signature is not yet initialized. */
        public static final int UNINITIALIZED = 1;
        
        /** Signature is in signing mode. */
        public static final int SIGN = 2;
        
        /** Signature is in verification mode. */
        public static final int VERIFY = 3;

        /** All states. */
        private static final int[] allStates = { UNINITIALIZED, SIGN, VERIFY };

        /** Returns a copy of all states. */
        public static int[] values() {
            // Returns a clone so callers cannot change the shared array.
            return allStates.clone();
        }
    }

	//-------------------------------
	// Shared instance variables
    
    /** The current state of this signature. */
    int state = StatusCode.UNINITIALIZED;

    /** The prehash flag to be used. */
    private final byte prehashFlag;
    
    /** The context. */
    private byte[] context;
    
    //-------------------------------
	// Sign mode instance variables
    
    /** The private key used for signing. */
    private transient EdDSAPrivateKey privateKey;

    //-------------------------------
	// Shared instance variables
    
    /** The public key used for verification. */
    private EdPublicKey publicKey;

    /** The length of a key in bytes. */
    private int keyByteLength;

    /** The cofactor of the curve. */
    private BigInteger cofactor;

    /** The curve in use. */
    private EllipticCurve curve;

    /**
     * Spec of the current key; supplies the curve order used to reduce S when signing and to bound
     * S when verifying.
     */
    private EdParameterSpec params;
    
	/**
	 * Constructor.
	 */
	SignatureStatus(byte prehashFlag) {
		this.prehashFlag = prehashFlag;
	}

	/**
	 * Returns the buffered message and resets the buffer.
	 */
    abstract byte[] drainBuffer();
    
    //---------------------------------------------------------------
    //
    // Signature implementation
    //
    //---------------------------------------------------------------
    
    @Override
    protected void engineInitSign(PrivateKey priv) throws InvalidKeyException {
        engineInitSign(priv, null);
    }
    
    @Override
    protected void engineInitSign(PrivateKey priv, SecureRandom random) throws InvalidKeyException {
    	if(priv == null) throw new NullPointerException();
    	
        // translateKey converts the key into this package's form; if the result is not an
        // EdDSAPrivateKey the cast throws ClassCastException.
        EdPrivateKey keyInUse = (EdDSAPrivateKey) EdDSAKeyFactory.translateKey(priv);
        EdDSAPrivateKey privKey = (EdDSAPrivateKey) keyInUse;

        //---------------
        // Extract relevant parameters
        
        EdParameterSpec tmpParams = keyInUse.getParams();

        //---------------
        // Set variables
        
        this.privateKey = privKey;
        // The public point A comes from the private key, because signing hashes it into the
        // challenge.
        this.publicKey = ((EdDSAPrivateKey)keyInUse).getPublicKey();
        this.params = tmpParams;

        this.cofactor = BigInteger.valueOf(tmpParams.getCofactor());
		this.curve = tmpParams.getCurve();
		// The generator is set on the curve so that multiplyGenerator in engineSign uses this
		// key's base point.
		this.curve.setGenerator(this.params.getGenerator());
		

        // keySize is in bits and the shift by 3 gives bytes, e.g. 256 becomes 32. This is the
        // width of R and of S, and the offset of the nonce half of the private hash.
        this.keyByteLength = this.params.getKeySize() >>> 3; 

        //---------------
        // Set this instance into SIGN mode

        this.state = StatusCode.SIGN;
    }


	@Override
	protected byte[] engineSign() throws SignatureException {    
		
		if(state != StatusCode.SIGN) {
			throw new IllegalStateException("Not initialized!");
		}

        if(this.privateKey == null) {
            throw new SignatureException("Private key not set!");
        }

		if(this.publicKey == null) {
			throw new SignatureException("Public key not set!");
		}
		
		//------------
		// Step 0.
		
		byte[] PH_M = this.drainBuffer();
		
		//------------
		// Step 1.
		
		byte[] digestedP = this.privateKey.getHash();

		// The prefix must come first because absorbPrefix resets any hash state left from earlier
		// use.
		this.applyDomainPrefix();
		
        // Nonce r = hash(prefix, private-key hash from keyByteLength to its end, message); e.g. a
        // 64-byte hash with keyByteLength 32 contributes bytes 32 to 63.
        this.absorb(digestedP, this.keyByteLength, digestedP.length-this.keyByteLength);
		
        byte[] h = this.finishHash(PH_M);

        // The hash output is read as a little-endian integer r and is used without reduction.
        BigInteger signatureR = Util.bytesInLEToInt(h);

        ECPoint signatureREncoded;

        // Side-channel protection selects the secure multiplication path for R = r·B.
        if (ECCelerate.isSideChannelProtectionEnabled()) {
			signatureREncoded = this.curve.secureMultiplyGenerator(signatureR);
		} else {
			signatureREncoded = this.curve.multiplyGenerator(signatureR);
		}

        //------------
        // Step 3.
        

        byte[] rEncoded = curve.encodePoint(signatureREncoded);

        //------------
        // Step 4.

        this.applyDomainPrefix();
        // Challenge k = hash(prefix, encoded R, public key bytes A, message).
        this.absorbAll(rEncoded); //R
        this.absorbAll((this.publicKey.getWBytes())); //A

        h = this.finishHash(PH_M);

        BigInteger S = Util.bytesInLEToInt(h);
        // S = (k·s + r) mod order, where s is the private scalar.
        S = S.multiply(((AbstractECPrivateKey)this.privateKey).getS()).add(signatureR).mod(this.params.getOrder());

        // S is written little-endian in keyByteLength bytes.
        byte[] SEncoded = Util.intToLEBytes(S, this.keyByteLength);

        // The result is sized like the private-key hash. R fills the start and S begins at
        // keyByteLength; with a 64-byte hash and 32-byte keys, R takes bytes 0 to 31 and S takes
        // bytes 32 to 63.
        byte[] result = new byte[digestedP.length];
		System.arraycopy(rEncoded, 0, result, 0, rEncoded.length);
		System.arraycopy(SEncoded, 0, result, this.keyByteLength, SEncoded.length);
		
		return result;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
        if(publicKey == null) {
            throw new NullPointerException();
        }

        EdPublicKey keyInUse = (EdPublicKey) EdDSAKeyFactory.translateKey(publicKey);

        // The translated key is checked here, so an invalid public point is rejected at init
        // rather than during verification.
        if(! ((AbstractECPublicKey) keyInUse).isValid()) {
        	throw new InvalidKeyException("Given public key is invalid.");
        }
        
      //---------------
        // Extract relevant parameters
        
        EdParameterSpec tmpParams = keyInUse.getParams();

        //---------------
        // Set variables
        this.privateKey = null;
        // With the private key cleared and the state set to VERIFY, engineSign fails until
        // initSign is called again.
        this.publicKey = keyInUse;
        this.params = tmpParams;

        this.cofactor = BigInteger.valueOf(tmpParams.getCofactor());
		this.curve = tmpParams.getCurve();
		this.curve.setGenerator(this.params.getGenerator());

        this.keyByteLength = this.params.getKeySize() >>> 3; 

        //---------------
        // Set this instance into VERIFY mode

        this.state = StatusCode.VERIFY;
	}

	
	 @Override
	 protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		 if(sigBytes == null) {
	            throw new NullPointerException();
	        }
		 
		 if(this.state != StatusCode.VERIFY) {
            throw new IllegalStateException("Not initialized!");
        }
		 
		 if(this.publicKey == null) {
	        	throw new SignatureException("Public key not set!");
	        }

	    // Drained before the checks below, so the engine is ready for the next message even if
	    // they return or throw.
	    byte[] PH_M = this.drainBuffer();
		 
		 // A signature must be exactly two key widths long, R then S; e.g. 64 bytes for a 32-byte
		 // key.
		 if(sigBytes.length != this.keyByteLength << 1) {
			 throw new SignatureException("Signature has incorrect length");
		 }

		 ECPoint w = ((AbstractECPublicKey) this.publicKey).getW();

     iaik.security.ec.math.curve.ECPoint signatureRDecoded = null;
     BigInteger signatureS = null;

		 iaik.security.ec.math.curve.EllipticCurve c = curve.getIAIKCurve();
		 
		 //------------
		// Step 1.

		try {
			// decoding may fail with various exceptions, all meaning a malformed signature
			signatureRDecoded = c.decodePoint(sigBytes, this.keyByteLength);
		} catch (Exception e) {
			// Any failure to decode R is reported as a malformed signature instead of a false
			// result.
			throw new SignatureException("Invalid signature format!", e);
		}
		
	    // S is read little-endian starting at offset keyByteLength.
	    signatureS = Util.bytesInLEToInt(sigBytes, this.keyByteLength); //byte-array to int

	    // An S at or above the group order makes the result false rather than an exception,
	    // rejecting non-canonical values of S.
	    if (signatureS.compareTo(this.params.getOrder()) >= 0) {
	        return false;
	    }

		// Recomputes k = hash(prefix, R bytes as received, A, message), matching the challenge
		// built in engineSign.
		this.applyDomainPrefix();
	    this.absorb(sigBytes, 0, this.keyByteLength);
	    this.absorbAll(this.publicKey.getWBytes());

	    byte[] digestHash = this.finishHash(PH_M);
		BigInteger h = Util.bytesInLEToInt(digestHash);
		
		//------------
	    // Step 2.

	    // s*B, affected by cofactor
	    iaik.security.ec.math.curve.ECPoint sB = c.multiplyPoint(c.multiplyPrecomputedPoint(signatureS), this.cofactor);

	    BigInteger hH = h;
	    // h·A is computed from the public point W and then multiplied by the cofactor.
	    iaik.security.ec.math.curve.ECPoint hHA = c.multiplyPoint(c.newPoint(w), hH); //h*A;

	    hHA = c.multiplyPoint(hHA, this.cofactor); //affected by cofactor

	    //------------
	    // Step 3.

	    iaik.security.ec.math.curve.ECPoint affectedR = c.multiplyPoint(signatureRDecoded, this.cofactor);
	    // With both sides multiplied by the cofactor, small-order components in R or A do not
	    // affect the comparison.
	    iaik.security.ec.math.curve.ECPoint affectedPoint = c.addPoint(affectedR, hHA);

	    return sB.equals(affectedPoint); 
	 }

	@Override
	@Deprecated 
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		// The string-based parameter interface is not supported; a context is set through an
		// EdDSAContext spec instead.
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Every hash in signing and verifying starts here, restarting the hash with the fixed prehash
	 * flag and the current context.
	 */
	private void applyDomainPrefix() {
		this.absorbPrefix(this.prehashFlag, this.context);
	}
	
	 abstract void absorbPrefix(byte prehashFlag, byte[] context);
	
	 abstract void absorb(byte[] data, int offset, int length);

	private void absorbAll(byte[] data) {
		this.absorb(data, 0, data.length);
	}

	abstract byte[] finishHash(byte[] data);
	
	@Override
	protected AlgorithmParameters engineGetParameters() {
		// No parameters object is returned, not even for the current context.
		return null;
	}
	
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec algSpec) throws InvalidAlgorithmParameterException {
		// A null spec is ignored and leaves any earlier context in place.
		if(algSpec == null) {
			return;
		}
		if(!(algSpec instanceof EdDSAContext)) {
			throw new InvalidAlgorithmParameterException("params is not of type EdDSAContext!");
		}
		this.setContext((EdDSAContext) algSpec);
	}

	/**
	 * The context stays set until it is replaced, across init calls, and is absorbed into every
	 * later hash.
	 */
	void setContext(final EdDSAContext spec) {
		this.context = spec.getContext();
	}

}
