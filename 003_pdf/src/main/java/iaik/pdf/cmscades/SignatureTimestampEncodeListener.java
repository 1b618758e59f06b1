package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SDSEncodeListener;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.parameters.CadesTParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.parameters.TimestampProperties;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

/**
 * The encode listener used for adding a signature time stamp to a signature.
 */
public class SignatureTimestampEncodeListener extends SDSEncodeListener
{

  // the tsa urls with credentials
  TimestampProperties[] tspProperties_;

  // the certificate of the signer to get the corresponding signer info
  X509Certificate signerCert_;

  /**
   * Constructor with CadesTParameters holding the timestamp properties.
   * @param params the CAdES-T parameters holding the tsa properties.
   * @param signerCert the certificate of the signer whose signature is timestamped.
   */
  public SignatureTimestampEncodeListener(CadesTParameters params, X509Certificate signerCert) {
    // The CAdES-T constructor binds the timestamp to the SignerInfo of one signer certificate.
    tspProperties_ = params.getSignatureTimestampProperties();
    signerCert_ = signerCert;
  }

  /**
   * Constructor with PdfSignatureParameters holding the timestamp properties.
   * @param params the PDF signature parameters holding the tsa properties.
   */
  public SignatureTimestampEncodeListener(PdfSignatureParameters params) {
    tspProperties_ = params.getSignatureTimestampProperties();
    // With no certificate, afterComputeSignature timestamps the first SignerInfo.
    signerCert_ = null;
  }

  /**
   * The timestamp has to be added after signature was computed so we do not have to do
   * anything here.
   */
  @Override
  protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException {
  }

  /**
   * Find the signer info and add a signature time stamp from each configured TSA
   * as unsigned attribute.
   * @see iaik.cms.SDSEncodeListener#afterComputeSignature(iaik.cms.SignedDataStream)
   */
  @Override
  protected void afterComputeSignature(SignedDataStream signedData)
      throws CMSException {

    try {
      SignerInfo sinfo;
      if (signerCert_ != null) { // try to find signer info for certificate
        sinfo = signedData.getSignerInfo(signerCert_);
        if (sinfo == null) {
          throw new CMSException("Signature timestamp could not be added:" +
              " SignerInfo for specified certificate does not exist.");
        }
      }
      else {  // if no cert specified try get signer info of first signer
        // Only the first signer is timestamped here, and any other SignerInfos are left untouched.
        sinfo = signedData.getSignerInfos()[0];
        if (sinfo == null) {
          throw new CMSException("Signature timestamp could not be added:" +
              " No SignerInfo included.");
        }
      }
      // The timestamp covers the computed signature value, which is why the work happens in
      // afterComputeSignature rather than beforeComputeSignature.
      byte[] sigValue = sinfo.getSignatureValue();
      // Each configured TSA adds its own unsigned attribute, and an empty array adds none. The
      // first failure aborts the loop, and only the cause's message is kept in the CMSException.
      for (TimestampProperties props : tspProperties_) {
        TimeStampToken tst = TimeStampTokenUtil.getTimeStampTokenWithHashing
            (sigValue, props.getImprintDigestAlgorithm_(), props.getTsaUrl_(),
                props.getTsaUsername_(), props.getTsaPw_());

        SignatureTimeStampToken stst = new SignatureTimeStampToken(tst.toASN1Object());
        // Unsigned attributes are not covered by the signature, so adding them after signing
        // leaves the signature value valid.
        sinfo.addUnSignedAttribute(new Attribute(stst));
      }
    }
    catch (TspVerificationException tve) {
      throw new CMSException("Signature timestamp could not be added: "+tve.getMessage());
    }
    catch (CmsCadesException cce) {
      throw new CMSException("Signature timestamp could not be added: "+cce.getMessage());
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new CMSException("Signature timestamp could not be added: "+nsae.getMessage());
    }
    catch (CodingException cde) {
      throw new CMSException("Signature timestamp could not be added: "+cde.getMessage());
    }
  }

}
