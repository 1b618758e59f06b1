// Stand-in for an outside library class (iaik.utils.RFC2253NameParserException).
package iaik.utils;

public class RFC2253NameParserException extends Exception {
}
