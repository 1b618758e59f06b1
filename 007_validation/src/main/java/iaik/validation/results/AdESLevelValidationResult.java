package iaik.validation.results;

import iaik.validation.utils.AdESConstants;

import java.util.Collections;
import java.util.List;

/**
 * The result of validating a signature at one level (e.g. B-LT): VALID, INVALID, INCOMPLETE or
 * ERROR, the result of the cryptographic check, a sub-result per property and service, and the PKI
 * results of the certificates validated on the way. The code starts VALID and each property result
 * added lowers it to the worse of the two codes.
 */
public class AdESLevelValidationResult extends AdESPropertyValidationResult {

  private final PKIResultsContainer pkiResults_;
  private boolean cryptoValid_;

  /**
   * The result code starts VALID; the container is kept as given and returned by
   * getAdESPKIResults.
   */
  public AdESLevelValidationResult(String levelName, PKIResultsContainer pkiResults) {
    super(levelName);
    pkiResults_ = pkiResults;
  }

  /**
   * A result with code ERROR and nothing else, for a validation that could not be carried out.
   */
  public static AdESLevelValidationResult createErrorReport(String levelName) {
    AdESLevelValidationResult result = new AdESLevelValidationResult(levelName, new PKIResultsContainer());
    // ERROR is the worst code, so property results added later can never move it back up.
    result.setResultCode(AdESConstants.ERROR);
    return result;
  }

  /**
   * Property results always count, so a single INVALID one makes the level at least INVALID.
   */
  public void addPropertyResult(AdESPropertyValidationResult propertyResult) {
    addSubResult(propertyResult, true);
  }

  /**
   * A read-only view over the live list, so results added later show through it.
   */
  public List<AdESPropertyValidationResult> getPropertyResults() {
    return Collections.unmodifiableList(subResults_);
  }

  /**
   * @return true if no property result is INCOMPLETE
   */
  public boolean isComplete() {
    // Only INCOMPLETE matters here: INVALID or ERROR results still give true, and so does an empty
    // list.
    for (AdESPropertyValidationResult propertyResult : subResults_) {
      if (AdESConstants.INCOMPLETE.equals(propertyResult.getResultCode())) {
        return false;
      }
    }
    return true;
  }

  public String getLevelName() {
    return getName();
  }

  public void setCrypoValidationResult(boolean cryptoValid) {
    cryptoValid_ = cryptoValid;
  }

  public PKIResultsContainer getAdESPKIResults() {
    return pkiResults_;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getName()).append(": ").append(getResultCode()).append(" (signature value ")
        .append(cryptoValid_ ? "valid" : "not valid or not checked").append(")").append(AdESConstants.LINE_SEPARATOR);
    for (AdESPropertyValidationResult propertyResult : subResults_) {
      propertyResult.append(sb, "  ");
    }
    sb.append("  PKI results:").append(AdESConstants.LINE_SEPARATOR);
    // An empty container splits into one empty string, which the check below skips so no blank
    // line is written.
    for (String line : pkiResults_.toString().split(AdESConstants.LINE_SEPARATOR)) {
      if (!line.isEmpty()) {
        sb.append("    ").append(line).append(AdESConstants.LINE_SEPARATOR);
      }
    }
    return sb.toString();
  }
}
