package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SDSEncodeListener;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.ContentTimeStamp;
import iaik.pdf.parameters.TimestampProperties;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

/**
 * This class is used to compute document timestamps (content-timestamps) for signatures when these are encoded. When a
 * signature is encoded to a stream a content-timestamp is added as signed attribute for a certain signerInfo.
 * 
 */
public class ContentTimestampEncodeListener extends SDSEncodeListener {

  /** Settings for timestamping */
  TimestampProperties[] tspProperties_;

  /**
   * Certificate from which the SignerInfo should be chosen for which the content timestamp should be created.
   */
  X509Certificate signerCert_;


  /**
   * Create a ContentTimestampListener with given properties.
   * 
   * @param tsaProperties Properties of the timestamp server.
   * @param signerCert Certificate for identifying the SignerInfo that should be used to add the document timestamp
   *          attribute. If null, the first SignerInfo is used.
   */
  public ContentTimestampEncodeListener(TimestampProperties[] tsaProperties, X509Certificate signerCert) {
    tspProperties_ = tsaProperties;
    signerCert_ = signerCert;
  }


  /**
   * Get timestamp of the content digest and add the ContentTimeStamp attribute to SignerInfo. This method is called
   * when the encoding of the signature starts.
   * 
   * @param signedData The new signature.
   */
  protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException {
    try {
      // get correct signerInfo
      SignerInfo sinfo;
      if (signerCert_ != null) {
        // Only a missing matching SignerInfo raises the error below; a given certificate never
        // falls back to the first SignerInfo.
        sinfo = signedData.getSignerInfo(signerCert_);
        if (sinfo == null) {
          throw new CMSException("Content timestamp could not be added: "
              + "SignerInfo for specified certificate does not exist.");
        }
      } else {
        // With no certificate the first SignerInfo is used; an empty array throws
        // ArrayIndexOutOfBoundsException instead of the message below.
        sinfo = signedData.getSignerInfos()[0];
        if (sinfo == null) {
          throw new CMSException("Content timestamp could not be added: No SignerInfo included.");
        }
      }

      // One content timestamp is requested per TSA entry and each becomes its own signed
      // attribute; a null array throws NullPointerException.
      for (TimestampProperties props : tspProperties_) {
        // get timestamp
        TimeStampToken tst = TimeStampTokenUtil.getTimeStampToken(signedData.getMessageDigest(sinfo.getDigestAlgorithm()),
                                                                  sinfo.getDigestAlgorithm().getImplementationName(),
                                                                  props.getTsaUrl_(), props.getTsaUsername_(),
                                                                  props.getTsaPw_());
        // add ContentTimeStamp
        ContentTimeStamp cst = new ContentTimeStamp(tst.toASN1Object());
        Attribute attr = new Attribute(cst);
        sinfo.addSignedAttribute(attr);
      }

    } catch (TspVerificationException e) {
      throw new CMSException("Content timestamp could not be added: " + e.getMessage());
    } catch (CmsCadesException e) {
      throw new CMSException("Content timestamp could not be added: " + e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException("Content timestamp could not be added: " + e.getMessage());
    } catch (CodingException e) {
      throw new CMSException("Content timestamp could not be added: " + e.getMessage());
    }
  }


  /**
   * Called when the encoding of the signature was finished. Does nothing.
   * 
   * @param signedData the signed data signature
   */
  protected void afterComputeSignature(SignedDataStream signedData) throws CMSException {
    // nothing to be done
  }

}
