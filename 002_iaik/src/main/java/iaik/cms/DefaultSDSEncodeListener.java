package iaik.cms;

import iaik.x509.X509CRL;

import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Default implementation of an SDS listener. It provides for adding certificates and crls as well as the SignerInfos in one
 * procedure.
 */
public class DefaultSDSEncodeListener extends SDSEncodeListener {
  /**
   * The optional certs to include.
   */
  protected Certificate[] certificates_;

  /**
   * The optional crls to include.
   */
  protected X509CRL[] crls_;

  /**
   * The SignerInfos to include.
   */
  protected SignerInfo[] signerInfos_;

  /**
   * Sets the Certificates to include into the SignedData in the listener method <code>beforeComputeSignature()</code>.
   *
   * @param certificates
   *          The Certificates to add to the signer stream.
   */
  public void setCertificates(Certificate[] certificates) {
    certificates_ = certificates;
  }

  /**
   * Returns the Certificates to be included in the SignedData.
   *
   * @return Certificate[] being included.
   */
  public Certificate[] getCertificates() {
    return certificates_;
  }

  /**
   * Sets the X509CRL's to include into the SignedData in the listener method <code>beforeComputeSignature()</code>.
   *
   * @param crls
   *          The X509CRL's to add to the signer stream.
   */
  public void setCrls(X509CRL[] crls) {
    crls_ = crls;
  }

  /**
   * Returns the X509CRL's to be included in the SignedData.
   *
   * @return X509CRL[] being included.
   */
  public X509CRL[] getCrls() {
    return crls_;
  }

  /**
   * Sets the signer infos to add to the SignedData. If the list is <code>null</code> no signer infos will be added.
   *
   * @param signerInfo
   *          An array of SignerInfo instance to the signer stream.
   */
  public void setSignerInfos(SignerInfo[] signerInfo) {
    signerInfos_ = signerInfo;
  }

  /**
   * Returns the SignerInfo instances which will be added to the SignedData.
   *
   * @return SignerInfo[] being added.
   */
  public SignerInfo[] getSignerInfos() {
    return signerInfos_;
  }

  /**
   * Called before the signatures are computed. This method adds the configured objects to the signature stream.
   *
   * @param signedDataStream
   *          The current signedDataStream.
   * @exception CMSException
   *              If the optional objects cannot be added to the SignedData structure.
   */
  protected void beforeComputeSignature(SignedDataStream signedDataStream)
      throws CMSException {
    // Certificates and CRLs are passed on unchecked, even when null; only signerInfos_ is tested
    // for null.
    signedDataStream.addCertificates(certificates_);
    signedDataStream.addCRLs(crls_);

    // The first failure aborts the loop and is wrapped with its message. Signer infos added before
    // it stay in the stream.
    if (signerInfos_ != null) {
      try {
        for (int i = 0; i < signerInfos_.length; i++) {
          signedDataStream.addSignerInfo(signerInfos_[i]);
        }
      } catch (Exception ex) {
        throw new CMSException("Error adding signer info: "
            + ex.toString());
      }
    }
  }

  /**
   * Called after the signatures are computed. Verifies the signatures of all signers.
   *
   * @param signedDataStream
   *          The current signedDataStream.
   * @exception CMSException
   *              If a verification error occurs.
   */
  protected void afterComputeSignature(SignedDataStream signedDataStream)
      throws CMSException {
    // Every signer in the stream is verified, including ones not added by this listener.
    SignerInfo[] infos = signedDataStream.getSignerInfos();

    // check all of them
    int numSigners = infos.length;

    for (int i = 0; i < numSigners; i++) {
      try {
        // The first signature failure stops verification and names that signer's subject.
        signedDataStream.verify(i);
      } catch (SignatureException ex) {
        throw new CMSException("Signature ERROR from signer: "
            + signedDataStream.getCertificate(infos[i].getSignerIdentifier()).getSubjectDN() + ex.getMessage());
      }
    }
  }
}
