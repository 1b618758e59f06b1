package iaik.ades.cades;

import iaik.ades.TimeStamp;
import iaik.ades.util.AdESUtil;
import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.esi.sva.validation.POEContainer;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationReport;
import iaik.pdf.cmscades.CmsCadesException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * CAdES time stamps collection
 */
public class CAdESTStamps implements CAdESTimeStamps {

  /**
   * These sets are filled by the public constructor; the protected one leaves them null for
   * subclasses to set.
   */
  protected Set<TimeStamp> archiveTimeStamps_;
  protected Set<TimeStamp> signatureTimeStamps_;
  protected Set<TimeStamp> contentTimeStamps_;

  /**
   * Leaves every set null; the getters and extractPOES then return or use null unless a subclass
   * fills them.
   */
  protected CAdESTStamps() {
  }

  public CAdESTStamps(SignedDataStream signedData, SignerInfo signerInfo) throws CodingException, CmsCadesException {
    // Archive time-stamps need the whole signed data, while the other kinds come from the signer
    // info alone.
    archiveTimeStamps_ = CAdESUtil.getArchiveTimeStamps(signedData, signerInfo);
    signatureTimeStamps_ = CAdESUtil.getSignatureTimeStamps(signerInfo);
    contentTimeStamps_ = CAdESUtil.getContentTimeStamps(signerInfo);
  }


  /**
   * @return all archive time-stamps defined within this CAdES signature.
   */
  public Set<TimeStamp> getArchiveTimeStamps() {
    return this.archiveTimeStamps_;
  }

  /**
   * @return all signature time-stamps defined within this CAdES signature.
   */
  public Set<TimeStamp> getSignatureTimeStamps() {
    return this.signatureTimeStamps_;
  }

  /**
   * CAdES does not support sig-and-ref-only time-stamps.
   *
   * @return an empty set
   */
  public Set<TimeStamp> getSigAndRefsTimeStamps() {
    // A new empty set on every call, so callers may change it without side effects.
    return new HashSet<TimeStamp>();
  }

  /**
   * CAdES does not support ref-only time-stamps.
   *
   * @return an empty set
   */
  public Set<TimeStamp> getRefsOnlyTimeStamps() {
    return new HashSet<TimeStamp>();
  }

  /**
   * Returns the stored set itself, not a copy, so callers share it.
   */
  public Set<TimeStamp> getContentTimeStamps() {
    return this.contentTimeStamps_;
  }

 /**
  * Collects the POE from the archive timestamps.
  * @see AdESUtil#extractPOEFromArchive
  *
  * @param validationTime
  * @param validationData
  * @param report
  */
 public POEContainer extractPOES(Date validationTime, ValidationData validationData, ValidationReport report) {
    // The archive time-stamps are copied into a list so the utility gets its own collection; this
    // fails if the set is null.
    return AdESUtil.extractPOEFromArchive(validationTime, validationData, new ArrayList<TimeStamp>(this.archiveTimeStamps_), report);
  }
}
