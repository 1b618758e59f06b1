package iaik.validation.ades;

import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESLevelValidationResult;
import iaik.validation.results.AdESPropertyValidationResult;
import iaik.validation.results.PKIResultsContainer;
import iaik.validation.utils.AdESConstants;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * A level (form) of an advanced electronic signature, e.g. B-T. A level registers the units it
 * needs: mandatory ones (absent: INCOMPLETE), optional ones (validated if present) and ones that
 * must not be present (present: INCOMPLETE). A level may nest the level below it (B-T nests B-B),
 * which is validated first and on the same driver and result, so that a level can read what the
 * units of the lower one found.
 */
public abstract class AdESLevel {

  private final String levelName_;
  protected final ValidationDriver validationDriver_;
  protected final PKIResultsContainer pkiResults_;
  protected AdESLevelValidationResult result_;
  private AdESLevel subForm_;
  private final List<AdESValidationUnit> mandatory_ = new ArrayList<AdESValidationUnit>();
  private final List<AdESValidationUnit> optional_ = new ArrayList<AdESValidationUnit>();
  private final List<AdESValidationUnit> notPresent_ = new ArrayList<AdESValidationUnit>();

  protected AdESLevel(String levelName, ValidationDriver validationDriver) {
    levelName_ = levelName;
    validationDriver_ = validationDriver;
    pkiResults_ = validationDriver.getPkiResults();
  }

  public String getLevelName() {
    return levelName_;
  }

  /**
   * Sets the lower level this one builds on.
   */
  protected void setSubForm(AdESLevel subForm) {
    subForm_ = subForm;
  }

  /**
   * Registers the units of this level (not those of the lower level).
   */
  protected abstract void registerProperties() throws CPXLevelValidationException;

  /**
   * @return whether the signature value is cryptographically valid
   */
  protected abstract boolean cryptoValidation();

  /**
   * Registers the validation material the signature carries with the driver.
   *
   * @return the signer's certificate, or null if not found
   */
  protected abstract X509Certificate registerValidationMaterial();

  /**
   * Checks of this level beyond its units, run after them; may change the result code.
   */
  protected void levelSpecificValidation() {
  }

  protected void registerMandatory(String name) throws CPXLevelValidationException {
    registerMandatory(validationDriver_.getValidationUnit(name));
  }

  protected void registerMandatory(AdESValidationUnit unit) {
    mandatory_.add(unit);
  }

  protected void registerOptional(String name) throws CPXLevelValidationException {
    optional_.add(validationDriver_.getValidationUnit(name));
  }

  protected void registerNotPresent(String name) throws CPXLevelValidationException {
    notPresent_.add(validationDriver_.getValidationUnit(name));
  }

  /**
   * Validates the signature at this level: the signature value (if the settings say so), then the
   * units of the lower levels and of this one.
   */
  public AdESLevelValidationResult validate() throws CPXLevelValidationException {
    // A fresh result for each call; the lower levels write into this same object.
    result_ = new AdESLevelValidationResult(levelName_, pkiResults_);
    if (validationDriver_.getValidationSettings().performCryptoCheck()) {
      boolean valid = cryptoValidation();
      result_.setCrypoValidationResult(valid);
      // A cryptographically invalid value ends validation: no material is registered and no unit
      // is run.
      if (!valid) {
        AdESPropertyValidationResult signatureValue = new AdESPropertyValidationResult("signature value");
        signatureValue.addSubResult("The signature value is cryptographically invalid", AdESConstants.INVALID);
        result_.addPropertyResult(signatureValue);
        return result_;
      }
    }
    // Set before any unit runs, since units read the signer's certificate from the driver. It may
    // be null.
    validationDriver_.setSignersCertificate(registerValidationMaterial());
    validateLevel(result_);
    return result_;
  }

  private void validateLevel(AdESLevelValidationResult result) throws CPXLevelValidationException {
    // The lower level's result_ points at the shared result too, so its levelSpecificValidation
    // writes there.
    result_ = result;
    if (subForm_ != null) {
      // The lower level runs first, so its results come first. Units shared through the driver
      // validate once, so this level reads their cached results.
      subForm_.validateLevel(result);
    }
    // Cleared so that a repeated validate does not register the units twice.
    mandatory_.clear();
    optional_.clear();
    notPresent_.clear();
    registerProperties();
    for (AdESValidationUnit unit : mandatory_) {
      result.addPropertyResult(validateUnit(unit));
    }
    for (AdESValidationUnit unit : optional_) {
      // An absent optional unit adds no result at all.
      if (unit.isPresent()) {
        result.addPropertyResult(validateUnit(unit));
      }
    }
    for (AdESValidationUnit unit : notPresent_) {
      if (unit.isPresent()) {
        result.addPropertyResult(AdESValidationUtils.buildShallNotPresentResult(unit.getName()));
      }
    }
    // Runs after all units, so it can read their results.
    levelSpecificValidation();
  }

  private static AdESPropertyValidationResult validateUnit(AdESValidationUnit unit) {
    try {
      // A failing unit is recorded as ERROR under its name instead of ending the level validation.
      return unit.validate();
    } catch (CPXLevelValidationException e) {
      AdESPropertyValidationResult error = new AdESPropertyValidationResult(unit.getName());
      error.addSubResult("Error: " + e.getMessage(), AdESConstants.ERROR);
      return error;
    }
  }
}
