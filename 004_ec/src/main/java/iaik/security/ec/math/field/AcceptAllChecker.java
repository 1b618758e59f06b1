package iaik.security.ec.math.field;

/**
 * A {@link PrimeFieldChecker} implementation that always returns
 * {@code true} for every {@link PrimeFieldElement}.
 */
enum AcceptAllChecker implements PrimeFieldChecker {

    INSTANCE;

    @Override
    public final boolean isCubicResidue(final PrimeFieldElement elem) {
        // Returns true for every input, including zero, so no element is ever rejected.
        return true;
    }
}
