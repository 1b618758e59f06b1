// Stand-in for an outside library class: thrown when a time-stamp token does not verify.
package iaik.tsp;

public class TspVerificationException extends Exception {

  public TspVerificationException(String message) {
    super(message);
  }
}
