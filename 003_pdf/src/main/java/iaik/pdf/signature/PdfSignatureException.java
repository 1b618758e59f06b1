package iaik.pdf.signature;

/**
 * Occurs if an error in a PdfSignatureInstance happens.
 */
public class PdfSignatureException extends Exception {

    /**
     * Constructs a new Pdf exception.
     */
    public PdfSignatureException() {
    }
    
    /**
     * Constructs a new Pdf exception with given detail message.
     * @param message the detailed exception description
     */
    public PdfSignatureException(String message)
    {
        // The message is passed straight to Exception.
        super(message);
    }

    /**
     * Constructs a new Pdf exception caused by given throwable object.
     * @param cause the Throwable causing this exception
     */
    public PdfSignatureException(Throwable cause)
    {
        // Wrapping keeps the original failure as the cause, and its text becomes this message.
        super(cause);
    }

    /**
     * Constructs a new Pdf exception with given detail message.
     * @param message the detailed exception description
     * @param cause the Throwable causing this exception
     */
    public PdfSignatureException(String message, Throwable cause)
    {
        // Both are kept, so the detail text and the underlying failure stay visible.
        super(message, cause);
    }    
}
