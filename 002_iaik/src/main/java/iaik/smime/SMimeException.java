package iaik.smime;

/**
 * Signals an error when creating or processing an S/MIME message.
 */
public class SMimeException extends Exception {

  public SMimeException(String message) {
    super(message);
  }
}
