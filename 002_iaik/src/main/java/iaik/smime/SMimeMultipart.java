package iaik.smime;

import iaik.cms.DebugCMS;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A multipart class for S/MIME messages. It holds S/MIME MimeParts. This class uses the
 * SMimeParameters.getCheckForSMimeParts() property as default for checking whether SMimeBodyParts
 * are used.
 * 
 */

public class SMimeMultipart extends MimeMultipart {

  /**
   * Always false: the flag is only ever ANDed with itself.
   */
  private static boolean debugMode = false;
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * whether to check if SMimeBodyParts are used.
   */
  private boolean checkForSMimeParts_;

  /**
   * @param ds
   *          the data source
   */
  public SMimeMultipart(DataSource ds) throws MessagingException {

    super(ds);
    // Each instance copies the global setting when it is created; changing SMimeParameters later
    // does not affect instances that already exist.
    checkForSMimeParts_ = SMimeParameters.getCheckForSMimeParts();
  }

  /**
   * 
   * Create an empty MimeMultipart object and set it's content type to the argument.
   * 
   * @param subtype
   *          the subtype of the multipart object
   */
  public SMimeMultipart(String subtype) {

    super(subtype);
    checkForSMimeParts_ = SMimeParameters.getCheckForSMimeParts();
  }

  /**
   * Create a multipart that represents a body part implemented as a multipart object, in
   * combination with a MimeBodyPart
   */
  public SMimeMultipart() {

    super();
    checkForSMimeParts_ = SMimeParameters.getCheckForSMimeParts();
  }

  /**
   * updates the headers
   * 
   * @exception MessagingException
   *              if the headers cannot be updated
   */
  protected void updateHeaders() throws MessagingException {

    // Only delegates; it is kept as the override point for the headers.
    super.updateHeaders();
  }

  /**
   * Adds this BodyPart to the first empty position in the MimeMultipart.
   * <p>
   * 
   * @param part
   *          The BodyPart to be added
   */
  public synchronized void addBodyPart(BodyPart part) throws MessagingException {

    // While checking is on, any part that is not an SMimeBodyPart is rejected before the
    // superclass gets it.
    if (checkForSMimeParts_ && !(part instanceof SMimeBodyPart)) {
      throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
    }
    super.addBodyPart(part);
  }

  /**
   * Adds this BodyPart to the indicated position in the MimeMultipart.
   * <p>
   * 
   * @param part
   *          The BodyPart to be added
   * @param index
   *          The position at which to add the BodyPart
   */
  public synchronized void addBodyPart(BodyPart part, int index) throws MessagingException {

    // Same rule as the single-argument add; the position is checked by the superclass only after
    // this test passes.
    if (checkForSMimeParts_ && !(part instanceof SMimeBodyPart)) {
      throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
    }
    super.addBodyPart(part, index);
  }

  /**
   * Configures whether SMimeBodyParts are checked.
   * 
   * @param checkForSMimeParts
   *          whether SMimeBodyParts are checked.
   */
  public synchronized void checkForSMimeParts(boolean checkForSMimeParts) {

    // Affects this instance only, not the global default.
    checkForSMimeParts_ = checkForSMimeParts;
  }

}
