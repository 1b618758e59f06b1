package iaik.validation.results;

import iaik.validation.utils.AdESConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one validation unit (property or service): a result code (one of
 * {@link AdESConstants#RESULTS}) and its sub-results, each a text with a code or the nested result
 * of another unit. The code starts VALID; a sub-result added as counting lowers it to the worse of
 * the two codes (VALID, INCOMPLETE, INVALID, ERROR), one added as not counting is only reported.
 */
public class AdESPropertyValidationResult {

  /**
   * The position in this list is the severity: a higher index means a worse code.
   */
  private static final List<String> ORDER = java.util.Arrays.asList(AdESConstants.VALID,
      AdESConstants.INCOMPLETE, AdESConstants.INVALID, AdESConstants.ERROR);

  private final String name_;
  private String resultCode_ = AdESConstants.VALID;
  /**
   * Package-private so AdESLevelValidationResult can read the sub-results directly.
   */
  final List<AdESPropertyValidationResult> subResults_ = new ArrayList<AdESPropertyValidationResult>();

  public AdESPropertyValidationResult(String propertyName) {
    name_ = propertyName;
  }

  /** The worse of two result codes. */
  static String worse(String code1, String code2) {
    // On a tie code1 is returned; e.g. worse(INCOMPLETE, INVALID) gives INVALID.
    return ORDER.indexOf(code1) >= ORDER.indexOf(code2) ? code1 : code2;
  }

  public void addSubResult(String text, String resultCode) {
    addSubResult(text, resultCode, true);
  }

  /**
   * @param counts whether the sub-result lowers the result code of this result
   */
  public void addSubResult(String text, String resultCode, boolean counts) {
    AdESPropertyValidationResult sub = new AdESPropertyValidationResult(text);
    // An unknown code throws here, before anything is added to this result.
    sub.setResultCode(resultCode);
    addSubResult(sub, counts);
  }

  public void addSubResult(AdESPropertyValidationResult subResult, boolean counts) {
    subResults_.add(subResult);
    if (counts) {
      resultCode_ = worse(resultCode_, subResult.getResultCode());
    }
  }

  public String getName() {
    return name_;
  }

  public String getResultCode() {
    return resultCode_;
  }

  /**
   * Replaces the code outright, even with a better one; counting sub-results added later lower it
   * from there.
   */
  public void setResultCode(String resultCode) {
    if (!AdESConstants.RESULTS.contains(resultCode)) {
      throw new IllegalArgumentException("Unknown result code " + resultCode);
    }
    resultCode_ = resultCode;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb, "");
    return sb.toString();
  }

  void append(StringBuilder sb, String indent) {
    sb.append(indent).append(resultCode_).append(": ").append(name_).append(AdESConstants.LINE_SEPARATOR);
    // Each nesting level adds two spaces of indent.
    for (AdESPropertyValidationResult sub : subResults_) {
      sub.append(sb, indent + "  ");
    }
  }
}
