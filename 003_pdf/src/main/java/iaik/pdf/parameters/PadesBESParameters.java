/*
 * Sets up signature parameters for the ETSI CAdES detached encoding and adds an ESS
 * signing-certificate attribute to the signed attributes. The constructor selects the sub-filter
 * and sets the inherited inclusion flag. getSignedSignerInfoAttributes takes the superclass
 * attribute list, then appends one attribute built from the signer's certificate chain. The form
 * of that attribute depends on the signer's digest algorithm.
 */
package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.Constants;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.util.Vector;

public class PadesBESParameters extends PdfSignatureParameters {

  public PadesBESParameters() {
    setSignatureEncoding(Constants.SubFilter.ETSI_CADES_DETACHED);
    setSigningCertificateAttributeIncluded(true);
  }

  @Override
  public Vector<Attribute> getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo,
      X509Certificate[] signerCertificateChain) throws CmsCadesException {
    try {
      Vector<Attribute> attributes = super.getSignedSignerInfoAttributes(signedData, signerInfo,
          signerCertificateChain);

      // The signerInfo must already carry a digest algorithm, because the comparison below calls
      // equals on it.
      AlgorithmID paramDigest = signerInfo.getDigestAlgorithm();

      // SHA-1 uses the ESS signing certificate attribute, other digests its V2 form
      AttributeValue o;
      if (paramDigest.equals(AlgorithmID.sha1)) {
        o = new SigningCertificate(signerCertificateChain);
      } else {
        o = new SigningCertificateV2(signerCertificateChain);
      }

      // The new attribute goes after the attributes returned by the superclass, in the same
      // vector.
      attributes.add(new Attribute(o));

      return attributes;
    } catch (GeneralSecurityException e) {
      throw new CmsCadesException("Could not add signing certificate attribute for given certificate chain.", e);
    } catch (CodingException e) {
      throw new CmsCadesException("Attribute could not be created.", e);
    }
  }
}
