package iaik.security.ec.math.curve;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Default repository for known elliptic curve parameter sets.
 */
final class ParameterSetRegistry {

    /**
     * Cache of the parameter sets by name.
     */
    private static final ConcurrentHashMap<String, NamedParameterSet> cacheByName =
            new ConcurrentHashMap<>();

    /**
     * Get parameters by name for an elliptic curve as constant.
     *
     * @param name The name of the desired parameter set.
     * @return A constant holding the parameters of the elliptic curve with given name.
     */
    static CurveParameters getByName(String name) {
        // Fast path reads the cache without locking; only a miss pays for building a parameter set
        // through forName.
        NamedParameterSet paramSet = cacheByName.get(name);
        if (paramSet == null) {
            final NamedParameterSet newParamSet = NamedParameterSet.forName(name);
            if (newParamSet == null) {
                throw new IllegalArgumentException("Parameter set with name '"
                        + name + "' is not known!");
            }
            // Two threads may both miss and build; putIfAbsent keeps the first stored instance so
            // every caller gets the same object, and the loser's copy is dropped.
            paramSet = cacheByName.putIfAbsent(name, newParamSet);
            if (paramSet == null) {
                paramSet = newParamSet;
            }
        }
        return paramSet;
    }
}
