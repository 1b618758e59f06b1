// Stand-in for an outside library class (iaik.utils.KeyAndCertificate).
package iaik.utils;

public class KeyAndCertificate {
}
