/*
 * Returns one shared BinaryField per degree, cached in a concurrent map keyed by bit length. On a
 * miss it builds the field (degree 571 comes from Nist571Field.getInstance()). It then publishes
 * the field with putIfAbsent, so callers racing on the same degree all receive the instance that
 * was stored first.
 */
package iaik.security.ec.math.field;

import java.util.concurrent.ConcurrentHashMap;

public final class BinaryFieldByBitLengthFactory {

  private static final ConcurrentHashMap<Integer, BinaryField> cache = new ConcurrentHashMap<>();

  public static BinaryField getField(final int bitLength) {
    BinaryField field;
    if ((field = cache.get(bitLength)) == null) {
      // get standard field instance
      switch (bitLength) {
      case 163:
        field = new BinaryField(163);
        break;
      case 233:
        field = new BinaryField(233);
        break;
      case 283:
        field = new BinaryField(283);
        break;
      case 409:
        field = new BinaryField(409);
        break;
      case 571:
        field = Nist571Field.getInstance();
        break;
      default:
        field = new BinaryField(bitLength);
      }
      
      // check if an instance is in cache already
      BinaryField newField =  cache.putIfAbsent(bitLength, field);
      // Another thread cached a field for this degree first, so the one built here is dropped.
      if (newField != null) {
        // use instance from cache instead
        field = newField;
      }
    }
    
    return field;
  }

  private BinaryFieldByBitLengthFactory() {}
}
