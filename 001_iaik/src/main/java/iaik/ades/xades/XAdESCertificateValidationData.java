package iaik.ades.xades;

import iaik.ades.CertificateValidationData;
import iaik.ades.RevocationData;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents all needed data need to validate the certificate used for the XAdES signature.<br>
 * This includes all required certificates + CRLs and/or OCSP responses.
 * 
 */
public class XAdESCertificateValidationData implements CertificateValidationData{

	/**
	 * Null unless built from a signature; no method here reads it.
	 */
	private final XAdESSignature signature;
	private XAdESRevocationData revocationData;
	private Set<X509Certificate> certificates;

	/**
	 * Creates a {@link XAdESCertificateValidationData} object with all revocation data being empty.
	 */
	public XAdESCertificateValidationData(){
		// Empty but non-null sets, so callers can iterate without null checks.
		this.signature = null;
		this.revocationData = new XAdESRevocationData();
		this.certificates = new HashSet<X509Certificate>();
	}
	
	/**
	 * Creates a {@link XAdESCertificateValidationData} object with the given revocation data.
	 * @param certificates - a set of certificates
	 * @param revocationData - the revocation data as {@link XAdESRevocationData}
	 */
	public XAdESCertificateValidationData(Set<X509Certificate> certificates, XAdESRevocationData revocationData){
		// The given sets are stored as they are; changes by the caller show through.
		this.certificates = certificates; 
		this.revocationData = revocationData;
		this.signature = null;
	}
	
	/**
	 * Creates a new {@link XAdESCertificateValidationData} object for the given {@link XAdESSignature}.
	 * This includes all certificate data from the {@link CertificateValues} element (if present) and 
	 * the revocation data from the RevocationValues element of the signature (if present).
	 * @param signature - the {@link XAdESSignature} which is parsed
	 */
	public XAdESCertificateValidationData(XAdESSignature signature){
		this.signature = signature;
		// Revocation values are read independently, so missing certificate values do not stop CRLs
		// or OCSP responses being loaded.
		this.revocationData = new XAdESRevocationData(signature);
		try{
			// A missing unsigned properties or CertificateValues element ends in a
			// NullPointerException, handled below as an empty set.
			UnsignedSignatureProperties props = XAdESUtil.getUnsignendSignatureProperties(signature);
			CertificateValues values = props.getCertificateValues();
			Iterator<Object> certs = values.getCertificates().iterator();
			List<X509Certificate> certs2 = new ArrayList<X509Certificate>();
			Object obj;
			while(certs.hasNext()){
				// Only encapsulated certificates are taken; other entries are skipped.
				if((obj=certs.next()) instanceof EncapsulatedX509Certificate){
					certs2.add((X509Certificate)((EncapsulatedX509Certificate)obj).getX509Certificate());
				}
			}
			// Duplicates in the signature collapse into one set entry.
			this.certificates = new HashSet<X509Certificate>(certs2);
		}catch(NullPointerException e){
			//ok - there is no certificate data...
			this.certificates = new HashSet<X509Certificate>();
		} 
	}
	
	/**
	 * Creates a new {@link XAdESCertificateValidationData} object for the given {@link XAdESSignature}.
	 * This includes all certificate data from the {@link CertificateValues} element (if present)
	 * and the revocation data includes the given arguments
	 * @param signature  - the {@link XAdESSignature} which is parsed
	 * @param revocationData - the {@link XAdESRevocationData} object containing the revocation data.
	 */
	public XAdESCertificateValidationData(XAdESSignature signature, XAdESRevocationData revocationData){
		this.signature = signature;
		// Unlike the single-argument constructor, embedded revocation values are ignored in favor
		// of the given data.
		this.revocationData = revocationData;
		try{
			UnsignedSignatureProperties props = XAdESUtil.getUnsignendSignatureProperties(signature);
			CertificateValues values = props.getCertificateValues();
			Iterator<Object> certs = values.getCertificates().iterator();
			List<X509Certificate> certs2 = new ArrayList<X509Certificate>();
			Object obj;
			while(certs.hasNext()){
				if((obj=certs.next()) instanceof EncapsulatedX509Certificate){
					certs2.add((X509Certificate)((EncapsulatedX509Certificate)obj).getX509Certificate());
				}
			}
			this.certificates = new HashSet<X509Certificate>(certs2);
		}catch(NullPointerException e){
			//ok - there is no certificate data...
			this.certificates = new HashSet<X509Certificate>();
		}
	}
	
	/**
	 * Returns the stored set itself, not a copy.
	 */
	public Set<X509Certificate> getCertificateData() {
		return this.certificates;
	}
	

	public RevocationData getRevocationData() {
		return this.revocationData;
	}

}
