/*
 * Runs the same material check as ValidationDataSignerCertInLTV, once for each time stamp, on that
 * stamp's signing certificate. A level first hands it the time stamps that passed validation
 * through registerValidTimeStamps and then validates it. All sub-results go into this unit's
 * result.
 */
package iaik.validation.ades;

import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.AdESConstants;
import iaik.validation.utils.ValidationDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the signature carries the validation material for the certificates of its valid
 * time stamps.
 */
public class ValidationDataTimeStampsInLTV extends AdESService {

  public static String NAME = AdESConstants.SERVICE_VALIDATION_DATA_FOR_TIMESTAMPS;

  static {
    ValidationDriver.registerProperty(NAME, ValidationDataTimeStampsInLTV.class);
  }

  private final ValidationDriver driver_;
  private final List<AdESTimeStamp> timeStamps_ = new ArrayList<AdESTimeStamp>();

  public ValidationDataTimeStampsInLTV(ValidationDriver driver) {
    super(NAME);
    driver_ = driver;
  }

  /**
   * Appends to the list. If nothing was registered, internValidate adds no sub-result.
   */
  public void registerValidTimeStamps(List<AdESTimeStamp> timeStamps) {
    timeStamps_.addAll(timeStamps);
  }

  protected void internValidate() throws CPXLevelValidationException {
    for (int i = 0; i < timeStamps_.size(); i++) {
      // Stamps are numbered by their position in the registered list, starting from 1.
      ValidationDataSignerCertInLTV.checkInLTV(driver_, timeStamps_.get(i).getSigningCertificate(),
          "certificate of TimeStamp " + (i + 1), result_);
    }
  }
}
