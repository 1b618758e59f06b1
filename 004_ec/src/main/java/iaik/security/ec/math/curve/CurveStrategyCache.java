/*
 * Keeps one shared curve strategy for each pair of curve parameters and coordinate type. It builds
 * the strategy on the first request and returns the cached instance afterwards. The map is static,
 * so all threads share it.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.Pair;

import java.util.concurrent.ConcurrentHashMap;

// cache curve strategies to improve lookup performance
final class CurveStrategyCache {

  private static final ConcurrentHashMap<Pair<CurveParameters, PrimeCurveCoordinateTypes>, AbstractSexticCurve> cache = new ConcurrentHashMap<>();
  
  public static AbstractSexticCurve getStrategy(CurveParameters parameters, PrimeCurveCoordinateTypes type) {
    final PrimeCurveCoordinateTypes coordinateType;
    // AFFINE and PROJECTIVE map to the same key, so both get one shared instance; every other type
    // is keyed as itself.
    switch (type) {
    case AFFINE:
    case PROJECTIVE:  // fall-through
      coordinateType = PrimeCurveCoordinateTypes.PROJECTIVE;
      break;
    default:
      coordinateType = type;
      break;
    }
    Pair<CurveParameters, PrimeCurveCoordinateTypes> key = Pair.newInstance(parameters, coordinateType);
    AbstractSexticCurve strategy = cache.get(key);
    if (strategy == null) {
      AbstractSexticCurve createdStrategy = new PrimeJacobianCurve(parameters);
      // If another thread stored an instance first, putIfAbsent returns it and the one built here
      // is dropped, so each key holds one instance.
      strategy = cache.putIfAbsent(key, createdStrategy);
      if (strategy == null) {
        strategy = createdStrategy;
      }
    }
    return strategy;
  }
}
