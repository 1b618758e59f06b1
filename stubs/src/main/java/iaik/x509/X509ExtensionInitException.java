// Stand-in for an outside library class (iaik.x509.X509ExtensionInitException): signals that an
// extension could not be parsed from its encoding.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

  public X509ExtensionInitException(String message) {
    super(message);
  }
}
