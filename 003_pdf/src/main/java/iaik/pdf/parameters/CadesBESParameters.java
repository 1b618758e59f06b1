/*
 * Signature parameters for CAdES-BES that add two signed attributes to those the superclass
 * supplies: a signing time and an ESS signing certificate attribute. The certificate attribute
 * uses the first version when the signer digests with SHA-1 and the second version for any other
 * digest. Signature policy identifiers are handed to the superclass, which decides how they are
 * used.
 */
package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.util.Vector;

public class CadesBESParameters extends CMSSignatureParameters {

	public CadesBESParameters() {
		super();
		
		// Every instance starts with the superclass's signing certificate flag switched on.
		setSigningCertificateAttributeIncluded(true);
	}
	
	public void addSignaturePolicyIdentifier(SignaturePolicyIdentifier policyIdentifier) {
		super.addSignaturePolicyId(policyIdentifier);
	}
	
	@Override
	public Vector<Attribute> getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] signerCertificateChain) throws CmsCadesException {
		try {
			// The superclass's list is extended in place, so its attributes come first and the two
			// added here follow in that order.
			Vector<Attribute> attributes = super.getSignedSignerInfoAttributes(signedData, signerInfo, signerCertificateChain);
			
			// signing time
			attributes.add(new Attribute(new SigningTime()));
			
			AlgorithmID paramDigest = signerInfo.getDigestAlgorithm();
			AttributeValue o;
			
			// The choice is made from the signer's digest algorithm: SHA-1 gives
			// SigningCertificate, while SHA-256, for example, gives SigningCertificateV2.
			if (paramDigest.equals(AlgorithmID.sha1)) {
				o = new SigningCertificate(signerCertificateChain, false);
			} else {
				o = new SigningCertificateV2(signerCertificateChain, false);
			}
			attributes.add(new Attribute(o));
			
			return attributes;
		
		} catch (GeneralSecurityException e) {
			throw new CmsCadesException("Could not add signing certificate attribute for given certificate chain.", e);
		} catch (CodingException e) {
			throw new CmsCadesException("Attribute could not be created.", e);
		}
	}
}
