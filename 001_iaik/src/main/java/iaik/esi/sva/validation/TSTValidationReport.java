package iaik.esi.sva.validation;

import iaik.ades.TimeStamp;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries time stamps between TST steps. Candidates are checked and then moved to the trusted
 * list.
 */
public class TSTValidationReport extends ValidationReport {

  private List<TimeStamp> trustedTimeStamps = new ArrayList<TimeStamp>();

  private List<TimeStamp> candidateTimeStamps;

  /**
   * @param name name of the validation
   */
  public TSTValidationReport(String name) {
    super(name);
    candidateTimeStamps = new ArrayList<TimeStamp>();
  }

  /**
   * Add found time-stamp to the list of validated trustworthy time-stamps.
   * 
   * @param timeStamp representing a trustworthy time-stamp.
   */
  public void addTrustedTimeStamp(TimeStamp timeStamp) {
    trustedTimeStamps.add(timeStamp);
  }

  /**
   * Get list of validated trustworthy time-stamps.
   * 
   * @return List of validated trustworthy time-stamps
   */
  public List<TimeStamp> getTrustedTimeStamps() {
    // Returns the live list. Callers such as TSTCryptographicVerification modify it directly.
    return trustedTimeStamps;
  }

  /**
   * Add a candidate timestamp to the list of candidate timestamps.
   * 
   * @param timeStamp candidate timestamp
   */
  public void addCandidateTimeStamp(TimeStamp timeStamp) {
    candidateTimeStamps.add(timeStamp);
  }

  /**
   * Add a list of candidate timestamps to the list of candidate timestamps.
   * 
   * @param timeStamps candidate timestamps
   */
  public void addCandidateTimeStamps(List<TimeStamp> timeStamps) {
    candidateTimeStamps.addAll(timeStamps);
  }

  /**
   * @return the candidateTimeStamps
   */
  public List<TimeStamp> getCandidateTimeStamps() {
    // Returns the live list, which TSTCryptographicVerification clears after verification.
    return candidateTimeStamps;
  }

}
