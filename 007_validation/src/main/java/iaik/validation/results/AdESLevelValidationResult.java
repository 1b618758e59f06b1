package iaik.validation.results;

import iaik.validation.utils.AdESConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of validating a signature at one level (e.g. B-LT): VALID, INVALID, INCOMPLETE or
 * ERROR, the result of the cryptographic check, a sub-result per property and service, and the PKI
 * results of the certificates validated on the way. The code starts VALID and each property result
 * added lowers it to the worse of the two codes.
 */
public class AdESLevelValidationResult {

  private final String levelName_;
  private final PKIResultsContainer pkiResults_;
  private String resultCode_ = AdESConstants.VALID;
  private boolean cryptoValid_;
  private final List<AdESPropertyValidationResult> propertyResults_ = new ArrayList<AdESPropertyValidationResult>();

  public AdESLevelValidationResult(String levelName, PKIResultsContainer pkiResults) {
    levelName_ = levelName;
    pkiResults_ = pkiResults;
  }

  /**
   * A result with code ERROR and nothing else, for a validation that could not be carried out.
   */
  public static AdESLevelValidationResult createErrorReport(String levelName) {
    AdESLevelValidationResult result = new AdESLevelValidationResult(levelName, new PKIResultsContainer());
    result.setResultCode(AdESConstants.ERROR);
    return result;
  }

  public void addPropertyResult(AdESPropertyValidationResult propertyResult) {
    propertyResults_.add(propertyResult);
    resultCode_ = AdESPropertyValidationResult.worse(resultCode_, propertyResult.getResultCode());
  }

  public List<AdESPropertyValidationResult> getPropertyResults() {
    return Collections.unmodifiableList(propertyResults_);
  }

  /**
   * @return true if no property result is INCOMPLETE
   */
  public boolean isComplete() {
    for (AdESPropertyValidationResult propertyResult : propertyResults_) {
      if (AdESConstants.INCOMPLETE.equals(propertyResult.getResultCode())) {
        return false;
      }
    }
    return true;
  }

  public String getLevelName() {
    return levelName_;
  }

  public String getResultCode() {
    return resultCode_;
  }

  public void setResultCode(String resultCode) {
    if (!AdESConstants.RESULTS.contains(resultCode)) {
      throw new IllegalArgumentException("Unknown result code " + resultCode);
    }
    resultCode_ = resultCode;
  }

  public boolean getCrypoValidationResult() {
    return cryptoValid_;
  }

  public void setCrypoValidationResult(boolean cryptoValid) {
    cryptoValid_ = cryptoValid;
  }

  public PKIResultsContainer getAdESPKIResults() {
    return pkiResults_;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(levelName_).append(": ").append(resultCode_).append(" (signature value ")
        .append(cryptoValid_ ? "valid" : "not valid or not checked").append(")").append(AdESConstants.LINE_SEPARATOR);
    for (AdESPropertyValidationResult propertyResult : propertyResults_) {
      propertyResult.append(sb, "  ");
    }
    sb.append("  PKI results:").append(AdESConstants.LINE_SEPARATOR);
    for (String line : pkiResults_.toString().split(AdESConstants.LINE_SEPARATOR)) {
      if (!line.isEmpty()) {
        sb.append("    ").append(line).append(AdESConstants.LINE_SEPARATOR);
      }
    }
    return sb.toString();
  }
}
