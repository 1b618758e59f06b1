package iaik.esi.sva.validation;

/**
 * A strategy the long term validation asks for proofs of existence (POEs) besides those of the
 * signature's own time-stamps.
 */
public interface IPOEExctractionStrategy {

  /**
   * @param data the data of the signature under validation
   * @param validation the validation asking (its time strategy gives the validation time)
   * @param report the report of that validation
   * @return the POEs found
   */
  public POEContainer extractPOEs(ValidationData data, ValidationObject validation, ValidationReport report);
}
