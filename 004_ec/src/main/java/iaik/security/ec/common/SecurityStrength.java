package iaik.security.ec.common;

import iaik.security.ec.provider.ECCelerate;
import iaik.security.provider.IAIK;
import iaik.security.random.AES128SP80090Random;
import iaik.security.random.AES192SP80090Random;
import iaik.security.random.AES256SP80090Random;
import iaik.security.random.HMacSHA1SP80090Random;
import iaik.security.random.HMacSHA224SP80090Random;
import iaik.security.random.HMacSHA256SP80090Random;
import iaik.security.random.HMacSHA384SP80090Random;
import iaik.security.random.HMacSHA512SP80090Random;
import iaik.security.random.SHA1SP80090Random;
import iaik.security.random.SHA224SP80090Random;
import iaik.security.random.SHA256SP80090Random;
import iaik.security.random.SHA384SP80090Random;
import iaik.security.random.SHA512SP80090Random;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Enumeration of security strengths.
 *
 */
public enum SecurityStrength {
	S80_BITS(80),
	S112_BITS(112),
	S128_BITS(128),
	S192_BITS(192),
	S256_BITS(256);
    
    /**
     * The security strength in number of bits.
     */
    private final int bits;
    
    /**
     * Map holding algorithm names (Strings) associated with the respective security strengths.
     */
    private static final LinkedHashMap<String, Integer> strengthsByAlgorithm;
    static {
    	// Insertion order matters: isAlgorithmStrengthSufficient takes the first key contained in
    	// the name, so "SHA512-256" must precede "SHA512" or it would be rated 256 instead of 128.
    	strengthsByAlgorithm = new LinkedHashMap<String, Integer>();
    	strengthsByAlgorithm.put("SHA1", 80);
    	strengthsByAlgorithm.put("SHA224", 112);
    	strengthsByAlgorithm.put("SHA256", 128);
    	strengthsByAlgorithm.put("SHA384", 192);
    	// Listed before "SHA512" so that a name containing "SHA512-256" matches this entry first.
    	strengthsByAlgorithm.put("SHA512-256", 128);
    	strengthsByAlgorithm.put("SHA512-384", 192);
    	// Also matches any name containing "SHA512", so it must stay after the truncated SHA512
    	// variants.
    	strengthsByAlgorithm.put("SHA512", 256);
    	strengthsByAlgorithm.put("SHA3-224", 112);
    	strengthsByAlgorithm.put("SHA3-256", 128);
    	strengthsByAlgorithm.put("SHA3-384", 192);
    	strengthsByAlgorithm.put("SHA3-512", 256);
    	strengthsByAlgorithm.put("AES128", 128);
    	strengthsByAlgorithm.put("AES192", 192);
    	strengthsByAlgorithm.put("AES256", 256);
        strengthsByAlgorithm.put("RIPEMD160", 80);
        strengthsByAlgorithm.put("Whirlpool", 256);
    }
    
    /**
     * Create this SecurityStrength with the provided bit size.
     * 
     * @param bits
     *            the bit strength.
     */
	private SecurityStrength(int bits) {
		this.bits = bits;
	}
	
	/**
	 * Get the strength of this SecurityStrength in bits.
	 * 
	 * @return the number of bits.
	 */
	public final int getBits() {
		return bits;
	}
	
	/**
	 * Get a SecureRandom object for the given SecurityStrength.
	 * 
	 * @param securityStrength
	 *            the security strength.
	 * @return the created SecureRandom object.
	 */
	public static SecureRandom getSecureRandom(SecurityStrength securityStrength) {
		if (securityStrength == null) {
			throw new NullPointerException("securityStrength is null!");
		}
		
		try {
			// With SP 800-57 enforcement the SP 800-90 DRBGs are requested, otherwise the FIPS 186
			// PRNGs; the name is built as for example "SHA256PRNG-SP80090".
			final String sp80057Suffix = ECCelerate.areSP80057RecommendationsEnforced() ? "SP80090" : "FIPS186";
			switch (securityStrength) {
			case S80_BITS:
				return SecureRandom.getInstance("SHA1PRNG-" + sp80057Suffix, IAIK.getInstance());
			case S112_BITS:
				// Only at 112 bits does enforcement also change the hash, choosing SHA-224 instead
				// of SHA-256.
				return SecureRandom.getInstance((ECCelerate.areSP80057RecommendationsEnforced() ? "SHA224PRNG-" : "SHA256PRNG-") + sp80057Suffix, IAIK.getInstance());
			case S128_BITS:
				return SecureRandom.getInstance("SHA256PRNG-" + sp80057Suffix, IAIK.getInstance());
			case S192_BITS:
				return SecureRandom.getInstance("SHA384PRNG-" + sp80057Suffix, IAIK.getInstance());
			// Reached only for S256_BITS, since null was rejected above.
			default:
				return SecureRandom.getInstance("SHA512PRNG-" + sp80057Suffix, IAIK.getInstance());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException("Unable to obtain SecureRandom object! It seems that you are using a version of IAIK-JCE prior to 4.0!", e);
		}
	}
	
	/**
	 * Get a MessageDigest object for the given SecurityStrength.
	 * 
	 * @param securityStrength
	 *            the security strength.
	 * @return the created MessageDigest object.
	 */
	public static MessageDigest getMessageDigest(SecurityStrength securityStrength) {
		if (securityStrength == null) {
			throw new NullPointerException("securityStrength is null!");
		}
		
		try {
			switch (securityStrength) {
			case S80_BITS:
				return MessageDigest.getInstance("SHA1", IAIK.getInstance());
			case S112_BITS:
				return MessageDigest.getInstance("SHA3-224", IAIK.getInstance());
			case S128_BITS:
				return MessageDigest.getInstance("SHA3-256", IAIK.getInstance());
			case S192_BITS:
				return MessageDigest.getInstance("SHA3-384", IAIK.getInstance());
			// Reached only for S256_BITS.
			default:
				return MessageDigest.getInstance("SHA3-512", IAIK.getInstance());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException("Unable to obtain MessageDigest object!", e);
		}
	}
	
	/**
	 * Check if the given algorithm is sufficient for the given security strength.
	 * 
	 * @param algName
	 *            the algorithm name to check.
	 * @param securityStrength
	 *            the security strength to check against.
	 * @return {@code true} if the given algorithm is strong enough, otherwise {@code false}.
	 */
	static boolean isAlgorithmStrengthSufficient(String algName, SecurityStrength securityStrength) {
		int strength = 0;
		for (Map.Entry<String, Integer> entry : strengthsByAlgorithm.entrySet()) {
			// Substring match, first hit wins in insertion order; for example "HMacSHA256SP80090"
			// contains "SHA256" and rates 128. A name matching no key keeps strength 0 and fails
			// every level.
			if (algName.contains(entry.getKey())) {
				strength = entry.getValue();
				break;
			}
		}
		
		// Comparison is inclusive: a 128-bit algorithm satisfies S128_BITS but not S192_BITS.
		if (strength >= securityStrength.getBits()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Check if the given SecureRandom is sufficient for the given security strength.
	 * 
	 * @param random
	 *            the SecureRandom object to check.
	 * @param securityStrength
	 *            the security strength to check against.
	 * @return {@code true} if the given algorithm is strong enough, otherwise {@code false}.
	 */
	static boolean isRandomStrengthSufficient(SecureRandom random, SecurityStrength securityStrength) {
		// The algorithm name is tried first; the class checks below are used only when the name
		// gives too low a rating.
		if (isAlgorithmStrengthSufficient(random.getAlgorithm(), securityStrength)) {
			return true;
		} else {
			int strength = 0;
			// An instance matching none of these classes keeps strength 0 and is rejected for
			// every level.
			if (random instanceof SHA1SP80090Random || random instanceof HMacSHA1SP80090Random) {
				strength = 80;
			} else if (random instanceof SHA224SP80090Random || random instanceof HMacSHA224SP80090Random) {
				strength = 112;
			} else if (random instanceof SHA256SP80090Random || random instanceof HMacSHA256SP80090Random ||
					random instanceof AES128SP80090Random) {
				strength = 128;
			} else if (random instanceof SHA384SP80090Random || random instanceof HMacSHA384SP80090Random ||
					random instanceof AES192SP80090Random) {
				strength = 192;
			} else if (random instanceof SHA512SP80090Random || random instanceof HMacSHA512SP80090Random ||
					random instanceof AES256SP80090Random) {
				strength = 256;
			}
			
			if (strength >= securityStrength.getBits()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Get the required SecurityStrength for the given curve order.
	 * 
	 * @param order
	 *            the curve order.
	 * @return the security strength.
	 */
	public static SecurityStrength getSecurityStrength(BigInteger order) {
		if (order == null) {
			throw new NullPointerException("order is null!");
		}
		
		return getSecurityStrength(order.bitLength());
	}
	
	/**
	 * Get the required SecurityStrength for the given key size in bits.
	 * 
	 * @param keySize
	 *            the key size in bits.
	 * @return the security strength.
	 */
	public static SecurityStrength getSecurityStrength(int keySize) {
		// Thresholds work on bit length; for example a 256-bit order maps to S128_BITS, a 521-bit
		// order to S256_BITS, and any size below 224, including zero or negative, to S80_BITS.
		if (keySize < 224) {
			return S80_BITS;
		} else if (keySize < 256) {
			return S112_BITS;
		} else if (keySize < 384) {
			return S128_BITS;
		} else if (keySize < 512) {
			return S192_BITS;
		} else {
			return S256_BITS;
		}
	}
}
