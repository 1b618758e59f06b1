/*
 * Maps a reduction polynomial over GF(2) to a shared BinaryField; bit i of the BigInteger is the
 * coefficient of x^i. An ASN.1 field description is first turned into that BigInteger, so both
 * entry points meet in the same cached lookup. A polynomial equal to the standard one for its
 * degree is delegated to BinaryFieldByBitLengthFactory. Any other polynomial must pass the
 * irreducibility checks before a new field is built.
 */
package iaik.security.ec.math.field;

import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.ec.common.Constants;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryFieldByIrreducibleFactory {

  private static final ConcurrentHashMap<BigInteger, BinaryField> cache = new ConcurrentHashMap<>();

  /**
   * Component 1 must be a SEQUENCE holding the degree m, the basis OID and the basis parameters;
   * component 0 is not read.
   */
  public static BinaryField getField(final SEQUENCE fieldParams) {
    final SEQUENCE params = (SEQUENCE) fieldParams.getComponentAt(1);
    final int m = ((BigInteger) params.getComponentAt(0).getValue()).intValue();
    final ObjectID reductionID = (ObjectID) params.getComponentAt(1);
    // Starts from x^m + 1, and the basis parameters add the middle terms; for example, m = 163
    // with pentanomial terms 3, 6, 7 gives x^163 + x^7 + x^6 + x^3 + 1.
    BigInteger irreducible = Constants.BIG_1.setBit(m);

    if (reductionID.equals(BinaryField.CHARACTERISTIC_TWO_GN_BASIS_OID)) {
      irreducible = irreducible.setBit(((BigInteger) params.getComponentAt(2).getValue()).intValue());
      // gaussian normal basis is a valid choice but is not supported
      throw new IllegalArgumentException("ONB base representations are not supported!");
    }
    else if (reductionID.equals(BinaryField.CHARACTERISTIC_TWO_TP_BASIS_OID)) {

      // trinomial basis representation
      final int middleTerm = ((BigInteger) params.getComponentAt(2).getValue()).intValue();
      irreducible = irreducible.setBit(middleTerm);
    }
    else if (reductionID.equals(BinaryField.CHARACTERISTIC_TWO_PP_BASIS_OID)) {
      // pentanomial basis representation
      final SEQUENCE tmp = (SEQUENCE) params.getComponentAt(2);
      // The three exponents must be positive and strictly ascending; a failed check throws, so the
      // partly built value is never used.
      int k = ((BigInteger) tmp.getComponentAt(0).getValue()).intValue();
      irreducible = irreducible.setBit(k);
      if (k <= 0)
        throw new IllegalArgumentException("Invalid pentanomial!");

      k = ((BigInteger) tmp.getComponentAt(1).getValue()).intValue();
      irreducible = irreducible.setBit(k);
      if (k <= ((BigInteger) tmp.getComponentAt(0).getValue()).intValue())
        throw new IllegalArgumentException("Invalid pentanomial!");

      k = ((BigInteger) tmp.getComponentAt(2).getValue()).intValue();
      irreducible = irreducible.setBit(k);
      if (k <= ((BigInteger) tmp.getComponentAt(1).getValue()).intValue())
        throw new IllegalArgumentException("Invalid pentanomial!");
    }
    else {
      throw new IllegalArgumentException("Unknown base representation!");
    }

    return getField(irreducible);
  }

  public static BinaryField getField(final BigInteger irreducible) {
    if (irreducible == null) {
      throw new NullPointerException();
    }

    BinaryField field;
    if ((field = cache.get(irreducible)) == null) {
      // check if the given irreducible is one of the NIST fields and
      // return that value
      final int degree = irreducible.bitLength() - 1;
      field = null;

      // check and return standard field instance
      if (BinaryFieldParams.isStandardDegree(degree)) {
        // If clearing the leading bit and this degree's standard mid terms leaves exactly 1, the
        // cached standard field is used.
        final int[] midTerms = BinaryFieldParams.getMidTerms(degree);
        BigInteger red = irreducible.clearBit(degree);
        for (final int midTerm : midTerms) {
          red = red.clearBit(midTerm);
        }

        if (red.equals(Constants.BIG_1)) {
          field = BinaryFieldByBitLengthFactory.getField(degree);
        }
      }

      // check if is really irreducible
      if (field == null) {
        final int bitCount = irreducible.bitCount();
        final boolean irr;

        // Zero, negative values and polynomials without a constant term are rejected, since those
        // are divisible by x.
        if (irreducible.signum() <= 0 || irreducible.getLowestSetBit() > 0) {
          irr = false; // constant term with x^0 must exist
        }
        else if ((bitCount != 3) && (bitCount != 5)) {
          irr = false; // wrong number of non-zero elements
        }
        else {
          final int d = irreducible.bitLength() - 1;
          // Trinomials whose degree is a multiple of 8 are known to be reducible, so only the
          // other cases need the full test.
          if ((bitCount != 3) || ((d & 7) != 0)) {
            // needs closer inspection
            irr = BinaryPolynomial.isIrreducible(new BinaryPolynomial(irreducible));
          }
          else {
            irr = false;
          }
        }

        if (!irr)
          throw new IllegalArgumentException("The given polynomial is not an irreducible trinomial or pentanomial!");

        field = new BinaryField(irreducible);
      }
      
      // check if an instance is in cache already
      BinaryField newField = cache.putIfAbsent(irreducible, field);
      // A racing thread cached a field for this polynomial first; returning it keeps one instance
      // per polynomial.
      if (newField != null) {
        // use instance from cache
        field = newField;
      }
    }

    return field;
  }

  private BinaryFieldByIrreducibleFactory() {}
}
