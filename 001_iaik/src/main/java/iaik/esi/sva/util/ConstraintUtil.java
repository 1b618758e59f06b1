/*
 * Builds cryptographic constraints for a validation object, for both signatures and time-stamp
 * tokens. Each factory creates a new constraint, parses a policy configuration string through
 * ConfigurationUtil and passes the resulting map to that constraint. A missing setting gives an
 * empty map. The two hash variants read the same forbidden-algorithm setting, while key lengths
 * use separate settings for signer, CA and time-stamp keys.
 */
package iaik.esi.sva.util;

import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.PolicyConfiguration;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.constraints.cryptographic.HashingAlgorithmConstraint;
import iaik.esi.sva.validation.constraints.cryptographic.KeyLengthConstraint;
import iaik.esi.sva.validation.constraints.cryptographic.TSTHashingAlgorithmConstraint;
import iaik.esi.sva.validation.constraints.cryptographic.TSTKeyLengthConstraint;

/**
 * Constraint loader factory class
 *
 */
public class ConstraintUtil {

	/**
	 * Loads hashing algorithm constraints from configuration
	 */
	public static HashingAlgorithmConstraint loadHashAlgConstraints(ValidationObject validationObject){
		// A new instance is made on each call, so no constraint object is shared between
		// validation objects.
		HashingAlgorithmConstraint hashingAlgorithmConstraint = new HashingAlgorithmConstraint(validationObject);
		
		// Add obsolete hash algorithms. This is configurable
		hashingAlgorithmConstraint.addOutdatedAlgorithms(ConfigurationUtil.parseForbiddenHashAlgs(ConfigurationAdapter.instance().getString(PolicyConfiguration.FORBIDDEN_HASH_ALGS)));
		
		return hashingAlgorithmConstraint;
	}
	
	/**
	 * Loads hashing algorithm constraints from configuration for time stamp tokens
	 */
	public static TSTHashingAlgorithmConstraint loadTSTHashAlgConstraints(ValidationObject validationObject){
		TSTHashingAlgorithmConstraint hashingAlgorithmConstraint = new TSTHashingAlgorithmConstraint(validationObject);
		
		// Add obsolete hash algorithms. This is configurable
		hashingAlgorithmConstraint.addOutdatedAlgorithms(ConfigurationUtil.parseForbiddenHashAlgs(ConfigurationAdapter.instance().getString(PolicyConfiguration.FORBIDDEN_HASH_ALGS)));
		
		return hashingAlgorithmConstraint;
	}
	
	/**
	 * Loads key length constraints from configuration
	 */
	public static KeyLengthConstraint loadKeyLengthConstraints(ValidationObject validationObject){
        KeyLengthConstraint keyLengthConstraint = new KeyLengthConstraint(validationObject);
        
        // For example, a setting of "{RSA,2048,2016-01-01}" maps RSA to a minimum of 2048 bits,
        // starting on that date.
        keyLengthConstraint.addKeyLengthRestrictions(ConfigurationUtil.parseMinKeyLength(ConfigurationAdapter.instance().getString(PolicyConfiguration.KEY_LENGTH_CONSTRAINTS)));
        // CA limits come from their own key, so CA keys and signer keys can have different
        // minimums.
        keyLengthConstraint.addCAKeyLengthRestrictions(ConfigurationUtil.parseMinKeyLength(ConfigurationAdapter.instance().getString(PolicyConfiguration.CA_KEY_LENGTH_CONSTRAINTS)));
        
        return keyLengthConstraint;
	}
	
	/**
	 * Loads key length constraints from configuration for time stamp tokens
	 */
	public static TSTKeyLengthConstraint loadTSTKeyLengthConstraints(ValidationObject validationObject){
        TSTKeyLengthConstraint keyLengthConstraint = new TSTKeyLengthConstraint(validationObject);
        
        // Only one key-length map is added for time-stamp tokens; no CA restrictions are set here.
        keyLengthConstraint.addKeyLengthRestrictions(ConfigurationUtil.parseMinKeyLength(ConfigurationAdapter.instance().getString(PolicyConfiguration.TST_KEY_LENGTH_CONSTRAINTS)));

        return keyLengthConstraint;
	}
}
