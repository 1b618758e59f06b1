package iaik.security.ec.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Utility class for the IAIK ECC library.
 */
public final class Util {

    // Hide constructor in utility class.
    private Util() {
    }

    /**
     * Reverts the specified byte array.
     *
     * @param array the byte array to revert
     * @return the reverted byte array
     */
    public static byte[] revertBytes(byte[] array) {
        return Util.revertBytes(array, array.length);
    }

    /**
     * Reverts the specified byte array and adapts the length to match the
     * specified value.
     *
     * @param array the byte array to revert
     * @param length the new length
     * @return the reverted and adapted byte array
     */
    public static byte[] revertBytes(byte[] array, int length) {
        byte[] tmp = new byte[length];
        // Only the first min bytes are reversed; a longer target is zero-filled at the end and a
        // shorter one drops the trailing input bytes. For example [1,2,3] with length 2 gives
        // [2,1].
        final int min = Math.min(length, array.length);
        for (int i = 0; i < min; i++) {
            tmp[i] = array[min - 1 - i];
        }

        return tmp;
    }

    /**
     * Converts the specified {@code BigInteger} to a byte array in
     * little-Endian format with the specified length.
     *
     * @param num the {@code BigInteger} to convert to a byte array
     * @param length the length of the resulting byte array
     * @return the resulting byte array
     */
    public static byte[] intToLEBytes(BigInteger num, int length) {
        // toByteArray is big-endian two's complement, so the least significant bytes are the last
        // ones and a leading sign byte 0x00 is dropped if length is too small; negative numbers
        // are not sign-extended.
        final byte[] array = num.toByteArray();
        final int min = Math.min(length, array.length);
        return Util.revertBytes(Arrays.copyOfRange(array, array.length - min, array.length), length);
    }

    /**
     * Converts the specified byte array given in little-Endian format to a
     * {@link BigInteger}.
     *
     * @param array the array to convert to a {@link BigInteger}
     * @return the resulting big integer
     */
    public static BigInteger bytesInLEToInt(byte[] array) {
        return Util.bytesInLEToInt(array, 0);
    }

    /**
     * Converts the specified byte array given in little-Endian format to a
     * {@link BigInteger}.
     *
     * @param array the array to convert to a {@link BigInteger}
     * @param offset the index within the input array of the first byte to
     * include in the converted value
     * @return the resulting big integer
     */
    public static BigInteger bytesInLEToInt(byte[] array, int offset) {
        return Util.bytesInLEToInt(array, offset, array.length);
    }

    /**
     * Converts the specified byte array given in little-Endian format to a
     * {@link BigInteger}.
     *
     * @param array the array to convert to a {@link BigInteger}
     * @param offset the index within the input array of the first byte to
     * include in the converted value
     * @param length the index within the input array of the last byte to
     * include in the converted value (not inclusive!)
     * @return the resulting big integer
     */
    public static BigInteger bytesInLEToInt(byte[] array, int offset, int length) {
        // Despite its name, length is an end index, so the result has length - offset bytes and
        // offset must not exceed it.
        byte[] tmp = new byte[length - offset];
        for (int i = offset, j = length - offset - 1; i < length; i++, j--) {
            tmp[j] = array[i];
        }

        return new BigInteger(1, tmp);
    }

    /**
     * Formats the given integer value {@code elem} as an octet string of at
     * least the given size.
     *
     * @param elem the integer to be converted
     * @param size the expected size of the result in bytes
     * @return the octet string
     */
    public static byte[] intToOctetString(BigInteger elem, int size) {
        return Util.intToOctetString(elem.toByteArray(), size);
    }

    /**
     * Formats the given integer value {@code elem} as an octet string of at
     * least the given size.
     *
     * @param elem the integer to be converted, stored as byte-array in
     * network-byte order
     * @param size the expected size of the result in bytes
     * @return the octet string
     */
    public static byte[] intToOctetString(byte[] elem, int size) {

        if (elem == null) {
            throw new NullPointerException("elem is null");
        }

        int len = elem.length;
        int greaterZero = 0;

        // see if we have to cut off the leading 0x00
        if (elem[0] == 0) {
            len--;
            greaterZero++;
        }

        // The result is never shorter than the value, so size is a minimum; a value longer than
        // size is returned whole.
        if (len < size) {
            len = size;
        }

        byte[] result = new byte[len];
        // Right-aligns the value; for example 3 significant bytes with size 5 give offset 2.
        int offset = len - elem.length + greaterZero;
        System.arraycopy(elem, greaterZero, result, offset, elem.length - greaterZero);
        // pad with leading 0x00
        for (int i = 0; i < offset; i++) {
            result[i] = 0x00;
        }

        return result;
    }

    /**
     * Checks whether the given {@link SecureRandom} object is a NIST SP800-90
     * PRNG and has at least the specified security strength.
     *
     * @param random the SecureRandom object to check
     * @param securityStrength the required security strength
     * @throws IllegalArgumentException if the check fails
     */
    public static void checkSecureRandom(SecureRandom random,
            SecurityStrength securityStrength) throws IllegalArgumentException {
        if (random == null || securityStrength == null) {
            throw new NullPointerException(
                    "At least one of random, securityStrength is null!");
        }

        String algorithm = random.getAlgorithm();
        // The name suffix is checked first, so a PRNG that is not SP 800-90 is rejected before its
        // strength is considered.
        if (!algorithm.endsWith("SP80090")) {
            throw new IllegalArgumentException(
                    "The PRNG is not a NIST SP800-90 PRNG!");
        } else if (!SecurityStrength.isRandomStrengthSufficient(random,
                securityStrength)) {
            throw new IllegalArgumentException("The PRNG does not have the "
                    + "required security strength of at least "
                    + securityStrength + " bits!");
        }
    }

    /**
     * Checks whether the given PRNG algorithm is a NIST SP800-90
     * PRNG and has at least the specified security strength.
     *
     * @param randomAlgorithm the name of the SecureRandom algorithm to check
     * @param securityStrength the required security strength
     * @throws IllegalArgumentException if the check fails
     */
    public static void checkSecureRandom(String randomAlgorithm,
            SecurityStrength securityStrength) throws IllegalArgumentException {
        if (randomAlgorithm == null || securityStrength == null) {
            throw new NullPointerException(
                    "At least one of random, securityStrength is null!");
        }

        if (!randomAlgorithm.endsWith("SP80090")) {
            throw new IllegalArgumentException(
                    "The PRNG is not a NIST SP800-90 PRNG!");
        } else if (!SecurityStrength.isAlgorithmStrengthSufficient(randomAlgorithm,
                securityStrength)) {
            throw new IllegalArgumentException("The PRNG (" + randomAlgorithm
                    + ") does not have the required security strength "
                    + "of at least " + securityStrength + " bits!");
        }
    }

    /**
     * Returns a readable String of a point.
     *
     * @param p the ECPoint to convert
     * @return the {@link String}
     */
    public static String toString(ECPoint p) {
        if (p == null) {
            throw new NullPointerException("p is null!");
        }

        StringBuilder builder = new StringBuilder();

        builder.append("(").append(p.getAffineX().toString(16)).append(", ").
                append(p.getAffineY().toString(16)).append(")");
        return builder.toString();
    }

    /**
     * Converts a byte array to a hex-string.
     *
     * @param array the byte array to convert
     * @return the corresponding hex-string
     */
    public static String toString(byte[] array) {
        // Two hex digits per byte, so the capacity is twice the length.
        StringBuilder sb = new StringBuilder(array.length << 1);
        for (byte b : array) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Calculates the square root of the specified {@link BigInteger} and
     * returns the result as a {@link BigDecimal}.
     *
     * @param A the big integer for calculation the square root.
     * @return Square root of A as a big decimal
     */
    public static BigDecimal sqrt(BigInteger A) {
        if (A.signum() < 0) {
            throw new IllegalArgumentException();
        }

        final BigDecimal B = new BigDecimal(A);
        final BigDecimal MAX_ERROR = Constants.a;
        BigInteger tmp = A;
        int bitLenA = A.bitLength();
        // Odd bit length is used so the initial guess 2^((bitLen-1)/2) stays at or below the
        // root's scale; for example A=16 (5 bits) starts at 4.
        if ((bitLenA & 1) == 0) {
            bitLenA -= 1;
        }

        BigDecimal root = new BigDecimal(Constants.BIG_0.setBit(bitLenA>>>1));
        BigDecimal lastError;
        int cnt = 0;
        // Newton iteration at 40 decimal places, stopped after 100 rounds or when the square
        // exactly equals A; inexact roots therefore usually run all 100 rounds.
        do {
            BigDecimal tmp2 = B.divide(root, 40, BigDecimal.ROUND_HALF_UP);
            root = tmp2.add(root).divide(Constants.c, 40, BigDecimal.ROUND_HALF_UP);
            lastError = B.subtract(root.multiply(root));
        } while (++cnt < 100 && lastError.abs().signum() > 0);

        return root;
    }

    /**
     * The pipe is escaped because split takes a regular expression, where a bare "|" would match
     * the empty string.
     */
    private static final Pattern pipePattern = Pattern.compile("\\|");

    /**
     * Splits the specified name string at the '|' pipe character into separate
     * names.
     *
     * @param name string containing multiple name separated by the pipe
     * character
     * @return the separate names
     */
    public static String[] splitName(final String name) {
        return pipePattern.split(name);
    }
}
