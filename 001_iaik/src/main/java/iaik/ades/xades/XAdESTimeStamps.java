package iaik.ades.xades;

import iaik.ades.TimeStamp;
import iaik.ades.TimeStamps;

import java.util.Set;

/**
 * The time-stamps of a XAdES signature.
 */
public interface XAdESTimeStamps extends TimeStamps {

  /**
   * @return the all-data-objects time-stamps
   */
  public Set<TimeStamp> getAllDataObjectsTimeStamps();

  /**
   * @return the individual-data-objects time-stamps
   */
  public Set<TimeStamp> getIndividualDataObjectsTimeStamps();
}
