// Stand-in for an outside library class (iaik.x509.X509ExtensionException): signals a missing or
// unusable certificate extension.
package iaik.x509;

public class X509ExtensionException extends java.security.GeneralSecurityException {

  public X509ExtensionException(String message) {
    super(message);
  }
}
