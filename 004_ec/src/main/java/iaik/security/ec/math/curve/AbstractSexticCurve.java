/*
 * Builds sextic extension field elements from three subfield elements and keeps per-coordinate
 * entries that produce such elements. The constructor picks one Combiner from the twist type. A
 * MappedEntry given that combiner scales its stored x and y by the two evaluate arguments, then
 * combines them with z. Entry equality and hashing rest on the coordinate together with the three
 * stored elements. Subclasses supply createEntry, wrap and toCoordinates.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.Pair;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.SexticExtensionFieldElement;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.util.Arrays;

/**
 * Point combining/mapping.
 *
 */
abstract class AbstractSexticCurve {

  /**
   * Combiner for subfield elements to form sextic extension field elements.
   * 
   * @param <Fp2Element>
   *          {@link PrimeCharacteristicFieldElement} type
   * @param <Fp12Element>
   *          {@link SexticExtensionFieldElement} type
   */
  interface Combiner<Fp2Element extends PrimeCharacteristicFieldElement, Fp12Element extends PrimeCharacteristicFieldElement> {

    /**
     * Combine x, y and z to a sextic element.
     * 
     * @param x
     *          The x part
     * @param y
     *          The y part
     * @param z
     *          The z part
     * @return The result of combining the 3 elements to a sextic element
     */
    Fp12Element combine(Fp2Element x, Fp2Element y, Fp2Element z);

  }

  /**
   * Binds a coordinate to three stored field elements, which subclasses turn into an extension
   * field element in evaluate.
   */
  static abstract class Entry {

    final class Params {
      final PrimeCharacteristicFieldElement x;
      final PrimeCharacteristicFieldElement y;
      final PrimeCharacteristicFieldElement z;

      /**
       * Arguments come in the order z, x, y, as in the Entry constructor, and each is stored under
       * its own name.
       */
      Params(PrimeCharacteristicFieldElement z2, PrimeCharacteristicFieldElement x2,
          PrimeCharacteristicFieldElement y2) {
        this.x = x2;
        this.y = y2;
        this.z = z2;
      }

      @Override
      public final int hashCode() {
        // Hashes x, y and z together, so Params that are equal under equals also share a hash.
        return Arrays.hashCode(new Object[] { this.x, this.y, this.z });
      }

      @Override
      public final boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        if (obj == null || obj.getClass() != Params.class) {
          return false;
        }
        Params other = (Params) obj;
        return this.x.equals(other.x) && this.y.equals(other.y) && this.z.equals(other.z);
      }
    }

    final Pair<Coordinate, Params> coordinateParams;

    Entry(Coordinate coordinate, PrimeCharacteristicFieldElement z, PrimeCharacteristicFieldElement x,
        PrimeCharacteristicFieldElement y) {

      this.coordinateParams = Pair.newInstance(coordinate, new Params(z, x, y));
    }

    public abstract ExtensionFieldElement evaluate(PrimeCharacteristicFieldElement x24,
        PrimeCharacteristicFieldElement y24);

    public final Coordinate getCoordinate() {
      return this.coordinateParams.getFirst();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof Entry)) {
        return false;
      }
      Entry other = (Entry) obj;
      // Entries are equal when the coordinate and all three stored elements match, whatever the
      // concrete Entry subclass.
      return this.coordinateParams.equals(other.coordinateParams);
    }

    @Override
    public int hashCode() {
      return this.coordinateParams.hashCode();
    }

  }

  /**
   * Puts x, y and z at positions 0, 2 and 3 of the six coefficients passed to newElement, with the
   * subfield's zero in the other three.
   */
  static final class DefaultStrategy implements Combiner {

    private final SexticOverQuadraticTowerExtensionField field;
    private final ExtensionField subField;

    DefaultStrategy(SexticOverQuadraticTowerExtensionField field) {
      this.field = field;
      this.subField = field.getSubField();
    }

    @Override
    public final PrimeCharacteristicFieldElement combine(PrimeCharacteristicFieldElement x,
        PrimeCharacteristicFieldElement y, PrimeCharacteristicFieldElement z) {
      return this.field.newElement(x, this.subField.getZero(), y, z, this.subField.getZero(), this.subField.getZero());
    }

  }

  static final class MappedEntry extends Entry {

    private final Combiner<PrimeCharacteristicFieldElement, SexticExtensionFieldElement> mapping;

    MappedEntry(Combiner<PrimeCharacteristicFieldElement, SexticExtensionFieldElement> mapping, Coordinate coordinate,
        PrimeCharacteristicFieldElement z, PrimeCharacteristicFieldElement x, PrimeCharacteristicFieldElement y) {

      super(coordinate, z, x, y);
      this.mapping = mapping;
    }

    @Override
    public final ExtensionFieldElement evaluate(PrimeCharacteristicFieldElement x24,
        PrimeCharacteristicFieldElement y24) {
      Params coord = this.coordinateParams.getSecond();
      // Clones are scaled rather than the stored elements, so the Params behind equality and
      // hashing stay as they were.
      PrimeCharacteristicFieldElement z = coord.z.clone();
      PrimeCharacteristicFieldElement x = coord.x.clone();
      PrimeCharacteristicFieldElement y = coord.y.clone();
      x = x.multiplyByBase(x24);
      y = y.multiplyByBase(y24);
      // The combiner gets z, x, y in that order, so z fills its first slot and the scaled x and y
      // fill the second and third.
      return this.mapping.combine(z, x, y);
    }

  }

  /**
   * Multiplies the first argument by the field's non-residue and puts it at position 0, the third
   * at position 3 and the second at position 4, with zeros elsewhere.
   */
  static final class TypeDStrategy implements Combiner {

    private final SexticOverQuadraticTowerExtensionField field;
    private final ExtensionField subField;
    private final PrimeCharacteristicFieldElement nonResidue;

    TypeDStrategy(SexticOverQuadraticTowerExtensionField field) {
      this.field = field;
      this.subField = field.getSubField();
      this.nonResidue = field.getNonResidue();
    }

    @Override
    public final PrimeCharacteristicFieldElement combine(PrimeCharacteristicFieldElement x,
        PrimeCharacteristicFieldElement y, PrimeCharacteristicFieldElement z) {
      return this.field.newElement(x.multiply(this.nonResidue), this.subField.getZero(), this.subField.getZero(), z, y,
          this.subField.getZero());
    }

  }

  public abstract Entry createEntry(Coordinate coordinate, Coordinate coordinate2);

  final Combiner<PrimeCharacteristicFieldElement, SexticExtensionFieldElement> strategy;

  /**
   * The sextic field must be a SexticOverQuadraticTowerExtensionField, or the cast throws
   * ClassCastException.
   */
  public AbstractSexticCurve(CurveParameters params) {
    SexticOverQuadraticTowerExtensionField field = (SexticOverQuadraticTowerExtensionField) params
        .getSexticField();
    // Only TYPE_D selects TypeDStrategy, and every other twist type gets DefaultStrategy.
    switch (params.getTwistType()) {
    case TYPE_D:
      this.strategy = new TypeDStrategy(field);
      return;
    default:
      this.strategy = new DefaultStrategy(field);
      return;
    }
  }

  public abstract Entry wrap(Coordinate coordinate);

  public abstract Coordinate[] toCoordinates(AbstractCurve curve, ECPoint[] points);

  /**
   * Negates the y of the given coordinate in place and returns that same object, so the caller's
   * coordinate changes too; an argument that is not a CoordinateState fails the cast.
   */
  public static Coordinate negate(Coordinate coordinate) {
    CoordinateState aff = (CoordinateState) coordinate;
    aff.y = aff.y.negate();
    return aff;
  }

}
