package iaik.security.ec.math.field;

/**
 * An implementation of the binary extended euclidean GCD algorithm (binary inversion algorithm).
 */
final class BinaryFieldInverter implements Inverter<BinaryFieldElement> {

    public BinaryFieldInverter(final BinaryField field) {
        this.degree = field.getM(); // The degree of the field
        this.modulus = field.getIrreducible(); // The bitstring of the modulus poly.
    }

    // 'private' inner method that computes u / v in the field, v must not be zero.
    private BinaryPolynomial invertPolynomial(BinaryPolynomial u, BinaryPolynomial v) {

        // Invariants kept by the loop: g*v_orig = b*u_orig and u*v_orig = v*u_orig (mod modulus),
        // so u = u_orig/v_orig once v is 1.
        BinaryPolynomial g = BinaryPolynomial.zero();
        BinaryPolynomial b = modulus.copy();
        BinaryPolynomial tempPoly;
        int degreeA = BinaryPolynomial.degree(v.words);
        // v must be nonzero; the loop relies on v having a set bit and will not end otherwise.
        int testBits = v.lowestSetBit(degreeA);
        int degreeG = this.degree;
        int temp;

        while (true) {
            if (testBits > 0) {
                degreeA -= testBits;
                v = v.shiftRight(testBits);

                // divide u by the same power of x, adding the modulus whenever u is not divisible
                int lowestBitU = u.lowestSetBit(testBits);
                // Adding the modulus, which has a constant term, makes u even, so this loop always
                // ends; each pass removes at most testBits factors of x.
                do {
                    if (lowestBitU > 0) {
                        u = u.shiftRight(lowestBitU);
                        testBits -= lowestBitU;
                        lowestBitU = 0;
                    } else {
                        u = u.add(modulus);
                        lowestBitU = u.lowestSetBit(testBits);
                    }
                } while (testBits > 0);
            }

            // v has been reduced to 1, u holds the result.
            if (degreeA == 0) {
                return u;
            }

            // swap the roles so that v has the larger degree
            if (degreeA < degreeG) {

                tempPoly = v;
                v = b;
                b = tempPoly;

                temp = degreeA;
                degreeA = degreeG;
                degreeG = temp;

                tempPoly = u;
                u = g;
                g = tempPoly;
            }

            // Now subtract b from v, as we are in F_(2^m) this is an addition.
            v = v.add(b);

            // the degree can only drop when both degrees were equal
            if (degreeA == degreeG) {
                // Equal degrees cancel the top bit, so the new degree is searched below the old
                // one.
                degreeA = v.highestBitBelow(degreeA - 1);
            }

            testBits = v.lowestSetBit(degreeA);

            // new u will be g + u
            u = u.add(g);
        }
    }

    @Override
    public final BinaryFieldElement divide(final BinaryFieldElement x, final BinaryFieldElement y) {
        x.polynomial = invertPolynomial(x.polynomial, y.polynomial);
        return x;
    }

    @Override
    public final BinaryFieldElement invert(final BinaryFieldElement v) {
        v.polynomial = invertPolynomial(BinaryPolynomial.one(), v.polynomial);
        return v;
    }

    private final BinaryPolynomial modulus; // the bit string of the modulus poly in ascending order
    private final int degree;
}
