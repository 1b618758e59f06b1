package iaik.ades;

import iaik.esi.sva.validation.POEContainer;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationReport;

import java.util.Date;
import java.util.Set;

/**
 * The time-stamps included with an AdES signature.
 */
public interface TimeStamps {

  /**
   * @return the archive time-stamps
   */
  public Set<TimeStamp> getArchiveTimeStamps();

  /**
   * @return the signature time-stamps
   */
  public Set<TimeStamp> getSignatureTimeStamps();

  /**
   * @return the time-stamps over the signature and its references
   */
  public Set<TimeStamp> getSigAndRefsTimeStamps();

  /**
   * @return the time-stamps over the references only
   */
  public Set<TimeStamp> getRefsOnlyTimeStamps();

  /**
   * Collects the proofs of existence the trusted archive (or document) time-stamps give.
   *
   * @param validationTime the time the time-stamps are validated at
   * @param validationData the data of the signature under validation
   * @param report the report the time-stamp validation is added to
   * @return the proofs of existence found
   */
  public POEContainer extractPOES(Date validationTime, ValidationData validationData, ValidationReport report);
}
