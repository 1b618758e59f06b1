package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateChoices;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateSet;
import iaik.cms.SDSEncodeListener;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.AbstractAtsHashIndex;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;

import java.security.NoSuchAlgorithmException;

/**
 * This class is used to compute archive timestamps for signatures when these are encoded. When the
 * signature is encoded to a stream an archive timestamp is added as unsigned attribute of the
 * specified signerInfo.
 * 
 */
public class ArchiveTimestampEncodeListener extends SDSEncodeListener {

  /** Url of the timestamp server */
  String tsaUrl_;

  /** Username for authentication on the timestamp server */
  String tsaUsername_;

  /** Password for authentication on the timestamp server */
  String tsaPw_;

  /** Digest algorithm name for the timestamp imprint */
  String tspImprintDigestAlgorithm_;

  /** Digest algorithm id for the timestamp imprint */
  AlgorithmID tspImprintDigestAlgorithmID_;

  /** Identifier of the signer, for which the archive timestamp should be created */
  CertificateIdentifier signerId_;

  /** True if a atsHashIndexv3 attr. should be stored in the archive timestamp */
  boolean useAtsHashIndexv3_;


  /**
   * Create an ArchiveTimestampListener for the signerInfo corresponding to the given signer identifier.
   * 
   * @param properties Information for creating timestamps.
   * @param signerId Identifier of the SignerInfo for which the archive timestamp
   *          should be created.
   */
  public ArchiveTimestampEncodeListener(CadesLTAParameters properties, CertificateIdentifier signerId) {
    // Only the TSA settings are copied here; the algorithm name is resolved to an AlgorithmID
    // later, in afterComputeSignature, so an unknown name fails only at encoding time.
    tsaUrl_ = properties.getTsaUrl();
    tsaUsername_ = properties.getTsaUsername();
    tsaPw_ = properties.getTsaPw();
    tspImprintDigestAlgorithm_ = properties.getTimestampDigestAlgorithm();
    useAtsHashIndexv3_ = properties.getUseAtsHashIndexv3();
    signerId_ = signerId;
  }


  /**
   * Called when the encoding of the signature starts. Does nothing.
   * 
   * @param signedData the signed data signature
   */
  protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException {
    // nothing to be done
  }


  /**
   * Get timestamp of the hash of the signature, cert. values, revocation values, existing (timestamps and) archive
   * timestamps.
   * 
   * @param signedData The new signature, finished.
   */
  protected void afterComputeSignature(SignedDataStream signedData) throws CMSException {
    // get signerInfo
    SignerInfo signerInfo = signedData.getSignerInfo(signerId_);
    // get certSet
    CertificateSet certSet = signedData.getCertificateSet();
    // Certificates and revocation values are read after the signature is complete, so the hash
    // index covers the final sets written with it.
    CertificateChoices[] certChoices = certSet.getCertificateChoices();
    AlgorithmID tspDigestAlgorithm;
    try {
      // check timestamp imprint digest algorithm
      tspDigestAlgorithm = null;
      // A null algorithm name is passed on as a null AlgorithmID, leaving the choice of imprint
      // digest to the hash index and imprint calculation.
      if (tspImprintDigestAlgorithm_ != null) {
        tspDigestAlgorithm = AlgorithmID.getAlgorithmID(tspImprintDigestAlgorithm_);
        // An unresolvable name is rejected here, before any TSA request, instead of failing later
        // with a null digest algorithm.
        if (tspDigestAlgorithm == null) {
          throw new CMSException("Archive timestamp digest algorithm " + tspImprintDigestAlgorithm_ + " unknown.");
        }
      }      

      // create AtsHashIndex (v2 or v3)
      AbstractAtsHashIndex atsHashIndex;
      // The existing unsigned attributes, including earlier timestamps and archive timestamps, are
      // taken before the new one is added, so the new imprint covers every earlier one but not
      // itself.
      Attribute[] attributes = signerInfo.getUnsignedAttributes();
      // The flag chooses between the v3 and the older hash index form; both take the same inputs.
      if (useAtsHashIndexv3_) {
        atsHashIndex = new AtsHashIndexv3(tspDigestAlgorithm,
            certChoices, signedData.getRevocationInfoChoices().getRevocationInfoChoices(),
            attributes);
      } else {
        atsHashIndex = new AtsHashIndex(tspDigestAlgorithm,
            certChoices, signedData.getRevocationInfoChoices().getRevocationInfoChoices(),
            attributes);
      }
      // calculate hash
      byte[] imprint = CadesLTAParameters.calculateArchiveTimestampImprint
      (signedData, signerInfo, tspDigestAlgorithm, DerCoder.encode(atsHashIndex.toASN1Object()));
      // get timestamp
      TimeStampToken timeStamp = 
      TimeStampTokenUtil.getTimeStampToken(imprint, tspImprintDigestAlgorithm_, tsaUrl_,
                                           tsaUsername_, tsaPw_);
      // add atsHashIndex to timestamp
      timeStamp.getSignerInfo().addUnsignedAttribute(new Attribute(atsHashIndex));
      // create archive timestamp
      ArchiveTimeStampv3 atst = new ArchiveTimeStampv3(timeStamp.toASN1Object());
      // add archive timestamp to unsigned attributes of signerinfo
      signerInfo.addUnsignedAttribute(new Attribute(atst));
    } catch (TspVerificationException e) {
      // Every failure is rethrown as CMSException because the listener callback can only throw
      // that type; the cause's message is kept but the cause object is dropped.
      throw new CMSException("Timestamp received from given URL could not be verified. "
          + e.getMessage());
    } catch (CodingException e) {
      throw new CMSException("Archive timestamp attribute could not be created. " + e.getMessage());
    } catch (CMSException e) {
      // This also catches the CMSException thrown above for an unknown algorithm and prefixes it
      // with an unrelated encoding message.
      throw new CMSException("Timestamp token could not be encoded. " + e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException("Timestamp digest algorithm unknown. " + e.getMessage());
    } catch (CmsCadesException e) {
      throw new CMSException(e.getMessage());
    }
  }
}
