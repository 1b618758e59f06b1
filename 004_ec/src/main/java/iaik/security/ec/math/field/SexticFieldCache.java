/*
 * Keeps one SexticOverQuadraticTowerExtensionField per pair of base-field characteristic and
 * cube-root element in a static concurrent map, so callers that ask for the same key get one
 * shared instance. The one-argument getOrCreate finds a non-residue and passes it to the
 * two-argument form.
 */
package iaik.security.ec.math.field;

import iaik.security.ec.math.common.Pair;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of {@link SexticOverQuadraticTowerExtensionField} instances, keyed by the
 * characteristic of the base field and the defining element.
 */
final class SexticFieldCache {

	final static SexticOverQuadraticTowerExtensionField getOrCreate(
			final QuadraticExtensionField cubicField) {
		final QuadraticExtensionFieldElement defaultReduction = 
				SexticOverQuadraticTowerExtensionField.findNonResidue(cubicField);
		return getOrCreate(cubicField, defaultReduction);
	}

	final static SexticOverQuadraticTowerExtensionField getOrCreate(final QuadraticExtensionField cubicField, 
			final QuadraticExtensionFieldElement cubeRoot) {
		// The key holds only the characteristic p and the element, not cubicField itself, so two
		// fields with the same p and an equal element map to one entry.
		final Pair<BigInteger, QuadraticExtensionFieldElement> key = Pair.newInstance(
				cubicField.getBaseField().getP(), cubeRoot);
		SexticOverQuadraticTowerExtensionField sexticField = cache.get(key);
		if (sexticField == null) {
			sexticField = new SexticOverQuadraticTowerExtensionField(cubicField, cubeRoot);
			// Two threads may both build a field on a miss; putIfAbsent keeps whichever was stored
			// first, and the other instance is dropped so every caller returns the mapped one.
			SexticOverQuadraticTowerExtensionField f = cache.putIfAbsent(key, sexticField);
			if (f != null) {
				sexticField = f;
			}
		}
		return sexticField;
	}

	private final static ConcurrentHashMap<Pair<BigInteger, QuadraticExtensionFieldElement>, SexticOverQuadraticTowerExtensionField> cache = 
			new ConcurrentHashMap<Pair<BigInteger, QuadraticExtensionFieldElement>, SexticOverQuadraticTowerExtensionField>();
}
