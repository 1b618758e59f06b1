// Stand-in for an outside library class (iaik.utils.CryptoUtils).
package iaik.utils;

public class CryptoUtils {
}
