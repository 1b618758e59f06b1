package iaik.ades;

/**
 * The source a proof of existence (POE) comes from.
 */
public enum POEType {
  /** an archive time-stamp of the signature */
  ARCHIVE,
  /** a document time-stamp of the PDF document */
  DOC
}
