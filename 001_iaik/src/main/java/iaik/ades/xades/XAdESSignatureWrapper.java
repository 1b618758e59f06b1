package iaik.ades.xades;

import iaik.ades.AdESForm;
import iaik.ades.AdESSignature;
import iaik.ades.AdESSignatureType;
import iaik.ades.BaseLineProfile;
import iaik.ades.CertificateValidationData;
import iaik.ades.TimeStamp;
import iaik.ades.TimeStamps;
import iaik.ades.util.URIUtil;
import iaik.asn1.structures.AlgorithmID;
import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.PolicyConfiguration;
import iaik.esi.sva.exception.CryptoVerification.NoSignedObjectFoundException;
import iaik.esi.sva.exception.CryptoVerification.ObjectIntegrityCheckFailedException;
import iaik.esi.sva.exception.CryptoVerification.SignatureNotVerifiedException;
import iaik.esi.sva.exception.SignatureUnmarshallingException;
import iaik.esi.sva.exception.SignersCertId.DigestVerificationFailedException;
import iaik.esi.sva.exception.SignersCertId.IssuerSerialNotMatchingException;
import iaik.esi.sva.exception.SignersCertId.NoCertDigestIncludedException;
import iaik.esi.sva.exception.SignersCertId.NoIssuerSerialFoundException;
import iaik.esi.sva.exception.SignersCertId.NoSignerCertFoundException;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class represents a wrapper for a XAdESSignature.
 * Extends over the signature and adds additional methods necessary for verification and for abstraction.
 */
public class XAdESSignatureWrapper implements AdESSignature{

    //Uri dereferencer
    private URIDereferencer uriDereferencer = null;
    
    //XML signature context
    protected XMLSignatureContext xmlsignaturecontext = null;
    
    // Certificate validation data
    private XAdESCertificateValidationData certificateValidationData = null;
    
    //TimeStamp unsigned properties
    private XAdESTStamps timeStamps = null;
    
    //SignerCertificate needed for verification of the signature
    private X509Certificate signerCertificate = null;
    
    //algorithm used for the signature
    private AlgorithmID signatureAlgorithm = null;
    
    //signingTime
    private Date signingTime = null;
    
    //flag set if the signature has a Manifest object to be verified
    private boolean manifestCheck = false;
    
    
    /**
     * Constructor which creates a XML signature object from an input stream.
     * 
     * @param xmlSignatureStream - an input stream giving access to the XML signature
     * @param dereferencer - Uri dereferencer necessary for de-refencing
     * @throws FileNotFoundException - if the XML schema needed for validation of the
     * 		supplied input is not found
     * @throws SignatureUnmarshallingException - if the signature could not be unmarshalled
     */
    public XAdESSignatureWrapper(InputStream xmlSignatureStream, URIDereferencer dereferencer) throws FileNotFoundException,
    	SignatureUnmarshallingException {
    	
    	// The schema file is checked before any parsing so a missing installation fails with
    	// FileNotFoundException rather than as an unmarshalling error.
    	File schemaFile = new File(ConfigurationAdapter.instance().getLibraryPath(LibraryConfiguration.XML_SCHEMA_LOCATION));
		if (!schemaFile.exists())
			throw new FileNotFoundException("XML schema file not found");
		
		//creates validating documentBuilderFactory
		DocumentBuilderFactory documentBuilderFactory =
			DocumentBuilderFactory.newInstance();

		// Namespace awareness is required because the Signature element is looked up by namespace
		// URI below.
		documentBuilderFactory.setNamespaceAware(true);
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		documentBuilderFactory.setExpandEntityReferences(false);
		// With a schema source set, validation checks the input against the configured XML schema,
		// so a document that does not conform fails to parse.
		documentBuilderFactory.setValidating(true);

		// enable schema validation
		documentBuilderFactory.setAttribute(
			"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
			"http://www.w3.org/2001/XMLSchema");
		documentBuilderFactory.setAttribute(
			"http://java.sun.com/xml/jaxp/properties/schemaSource", schemaFile);

		// keep the values as written in the document instead of exposing
		// the schema-normalized values
		documentBuilderFactory.setAttribute(
			"http://apache.org/xml/features/validation/schema/normalized-value",
			Boolean.FALSE);

		// parse the structure to a document
		Document xmlDocument=null;
		// Every parser setup or parse failure, including schema violations, is reported only as
		// SignatureUnmarshallingException and the cause is dropped.
		try {
			// do not resolve external entities of the supplied document
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// a schema violation ends the parse
			documentBuilder.setErrorHandler(new DefaultHandler() {
				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});

			xmlDocument = documentBuilder.parse(new BufferedInputStream(xmlSignatureStream));
			
		} catch (Exception ex) {
			throw new SignatureUnmarshallingException();
		}
    	
    	// Only the first Signature element in document order is validated; any further signatures
    	// in the same document are ignored.
    	NodeList signatureNode =
			xmlDocument.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		
		if (signatureNode.getLength() == 0) {
			throw new SignatureUnmarshallingException(
				"Cannot find Signature element inX509Certificate the supplied file."
			);
		}
		
		//set the iaik provider
		XSecProvider xsecProvider;
		// The XSecProvider is added at the end of the provider list; an existing "XMLDSig"
		// provider is then removed and re-added so it also sits at the end, behind the newly added
		// one.
		Security.addProvider(xsecProvider = new XSecProvider());
		Provider provider;
	     if ((provider = Security.getProvider("XMLDSig")) != null) {
	          Security.removeProvider(provider.getName());
	          Security.addProvider(provider);
	     } 

		//generate signature factory
		XMLSignatureFactory fac;
		// The factory is bound to this XSecProvider instance directly, so its unmarshalling does
		// not depend on the global provider order.
		fac = XMLSignatureFactory.getInstance("DOM", xsecProvider);
		
		//signature validation context
		 DOMValidateContext valContext = new DOMValidateContext(
			new KeySelectorImpl(), signatureNode.item(0)
		);
		 
		//give validate context the uri dereferencer
		if(dereferencer != null)
		{
			valContext.setURIDereferencer(dereferencer);
			uriDereferencer = dereferencer;
		}
		
		// Caching references keeps the dereferenced data of each Reference in the context so later
		// checks can reuse it.
		valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		
		// A base URI that cannot be built is ignored, leaving relative references to resolve
		// without a base.
		try {
			valContext.setBaseURI(URIUtil.file2AbsoluteURI(
					new File(ConfigurationAdapter.instance().getLibraryPath(LibraryConfiguration.BASE_PATH))).toString());
		} catch (URIException e) {
			
		} catch (URISyntaxException e) {}
		
		//unmarshal signature
		XAdESSignature xAdESSignature;
		try {
			// The cast assumes the provider always unmarshals to a XAdESSignature; another
			// XMLSignature type would raise ClassCastException here.
			xAdESSignature = (XAdESSignature) fac.unmarshalXMLSignature(valContext);
		} catch (MarshalException e) {
			throw new SignatureUnmarshallingException(e.getMessage());
		}
		
		//setting variables
		xmlsignaturecontext = new XMLSignatureContext(xmlDocument, xAdESSignature, valContext);
		certificateValidationData = new XAdESCertificateValidationData(xAdESSignature);
		// If no certificate can be loaded from KeyInfo, the next line throws NullPointerException,
		// so a signature without a usable signer certificate cannot be wrapped.
		signerCertificate = XAdESUtil.loadCertFromKeyInfo(xAdESSignature.getKeyInfo());
		signatureAlgorithm = signerCertificate.getSignatureAlgorithm();
		
		timeStamps = new XAdESTStamps(xAdESSignature);
		// A missing qualifying property, signed property or SigningTime anywhere along this chain
		// yields a null signing time instead of an error.
		try{
			signingTime = xAdESSignature.getQualifyingProperties().getSignedProperties()
					.getSignedSignatureProperties().getSigningTime().getDate();
		}catch(NullPointerException e)
		{
			signingTime = null;
		}
    }
    
    
    /**
     * Constructor creating a XAdESSignatureWrapper object filled with the supplied variables without further processing.
     * 
     * @param signature - the XAdESSignature object
     * @param valContext - the DOMValidateContext object of the signature
     * @param doc - the document containing the signature
     */
    public XAdESSignatureWrapper(XAdESSignature signature, DOMValidateContext valContext, Document doc)
    {
    	//filling variables
    	xmlsignaturecontext = new XMLSignatureContext(doc, signature, valContext);
		certificateValidationData = new XAdESCertificateValidationData(signature);
		signerCertificate = XAdESUtil.loadCertFromKeyInfo(signature.getKeyInfo());
		signatureAlgorithm = signerCertificate.getSignatureAlgorithm();
		
		timeStamps = new XAdESTStamps(signature);
		
		try{
			signingTime = signature.getQualifyingProperties().getSignedProperties()
					.getSignedSignatureProperties().getSigningTime().getDate();
		}catch(NullPointerException e)
		{
			signingTime = null;
		}
    }
    
    
    /**
     * Same as the three-argument constructor, but also enables checking of Manifest references
     * during cryptographic verification and algorithm checks.
     */
    public XAdESSignatureWrapper(XAdESSignature signature, DOMValidateContext valContext, Document doc, boolean manifestCheck)
    {
    	this(signature, valContext, doc);
    	
    	this.manifestCheck = manifestCheck;
    }
    
    /**
     * Checks that the signer certificate matches the certificate digests and every IssuerSerial in
     * KeyInfo and SigningCertificate; at least one IssuerSerial must exist in either place.
     */
    @Override
	public void doSignatureConsistencyValidation() 
			throws NoCertDigestIncludedException, NoSignerCertFoundException, 
			DigestVerificationFailedException, IssuerSerialNotMatchingException, NoIssuerSerialFoundException {
    	
    	// Runs first, so a missing signer certificate or digest mismatch is reported before any
    	// IssuerSerial check.
    	boolean digest = checkCertificateDigests();
    	
		X509Certificate certificate = signerCertificate;
		
		XAdESSignature sig = xmlsignaturecontext.getXAdESSignature();

		// set if the KeyInfo contains an X509IssuerSerial field
		boolean checkedIssuerSerial = false;

		//extract KeyInfo-element of signature and check against supplied
		//certificate
		Object keyInfoObj;
		KeyInfo keyInfo = sig.getKeyInfo();
		List contentOfKeyInfo = keyInfo.getContent();
		for (Iterator iKInfo = contentOfKeyInfo.iterator(); iKInfo.hasNext();) {
			keyInfoObj = iKInfo.next();
			//check if X509Data field
			if (keyInfoObj instanceof X509Data) {
				// if there are more items in X509Data then one certificate, more than
				// one serial could be in keyInfo
				List X509DataContent = ((X509Data) keyInfoObj).getContent();
				for (Iterator iX509data = X509DataContent.iterator(); iX509data
						.hasNext();) {
					Object keyInfoX509obj = iX509data.next();
					if (keyInfoX509obj instanceof X509IssuerSerial) {
						checkedIssuerSerial = true;
						//check if X509IssuerSerial field equals supplied certificate
						X509IssuerSerial X509IssuerSerialField =
								(X509IssuerSerial) keyInfoX509obj;
						// Issuer names are compared as their string forms, so equal names rendered
						// differently do not match.
						boolean serialMatches =
								X509IssuerSerialField.getIssuerName()
										.toString()
										.equals(
												certificate.getIssuerDN()
														.toString())
								&& X509IssuerSerialField.getSerialNumber()
										.compareTo(certificate.getSerialNumber()) == 0;
						
						if(!serialMatches)
							throw new IssuerSerialNotMatchingException("IssuerSerial field does not match with signer Issuer" +
									" and serial number of the certificate.");
					}
				}
			}
		}
		boolean hasKeyInfoIssuerSerials = checkedIssuerSerial;

		boolean hasSignCertIssuerSerials =
				checkIssuerSerial(sig, certificate, digest);

		// Passing requires at least one IssuerSerial in KeyInfo or in the SigningCertificate
		// property, and all present ones must match.
		if (!hasKeyInfoIssuerSerials && !hasSignCertIssuerSerials)
			throw new NoIssuerSerialFoundException("No IssuerSerial field present in the signature");
	}
    
    
    @Override
	public void doCryptographicVerification() throws NoSignedObjectFoundException,
			ObjectIntegrityCheckFailedException, SignatureNotVerifiedException {
    	
    	XAdESSignature signature = xmlsignaturecontext.getXAdESSignature();
		try {
			// validate the signature
			if (!signature.validate(xmlsignaturecontext.getValContext())) {
				
				//checks which part of the signature fails on crypto verification
				if(signature.getSignatureValue().validate(xmlsignaturecontext.getValContext()))
					throw new ObjectIntegrityCheckFailedException("Integrity check of signed data objects failed.");
				else 
					throw new SignatureNotVerifiedException("Signature does not verify");
			} else if (manifestCheck) {
				// validate the references in the manifest, which are all
				// contained inside
				// this XML-signature
				List manifests = signature.getObjects();
				if (manifests != null && !manifests.isEmpty()) {
					for (Iterator manIt = manifests.iterator(); manIt.hasNext();) {
						XMLObject manifestObj = (XMLObject) manIt.next();
						List contentOfManifestObj = manifestObj.getContent();
						for (Iterator iHelper = contentOfManifestObj.iterator();
								iHelper.hasNext();)
						{
							XMLStructure structure = (XMLStructure) iHelper.next();
							if (structure instanceof Manifest) {
								Manifest manifest = (Manifest) structure;
								List references = manifest.getReferences();
								for (Iterator iReferences = references.iterator();
										iReferences.hasNext();)
								{
									Reference reference = (Reference) iReferences.next();
										if(!reference.validate(xmlsignaturecontext.getValContext()))
											throw new SignatureNotVerifiedException("Manifest does not verify");
								}
							}
						}
					}
				}
			}
		} catch (XMLSignatureException e)
		{
			// A cause of URIReferenceException means a referenced object could not be
			// dereferenced, which is reported separately from a failed signature.
			if(e.getCause() instanceof URIReferenceException)
				throw new NoSignedObjectFoundException("Could not find one or more signed objects");
			else
				throw new SignatureNotVerifiedException("Signature does not verify");
		}
	}

	@Override
	public boolean doTimeStampHashValidation(TimeStamp ts) {
		DOMValidateContext valContext = xmlsignaturecontext.getValContext();
		
		XAdESTimeStamp timeStamp = (XAdESTimeStamp) ts.getTimeStamp();
	
		try{
			// Any exception during hash validation is treated as an invalid time-stamp instead of
			// being propagated.
			return timeStamp.validate(valContext);
		}catch(Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean doTimeStampSignatureValidation(TimeStamp ts) {
		X509Certificate certificate = ts.getSignatureCertificate();
		
		XAdESTimeStamp timeStamp = (XAdESTimeStamp) ts.getTimeStamp();
		
		try{
			return timeStamp.getTimeStampToken().validateSignature(certificate);
		}catch(Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean doTimeStampCoherenceValidation(TimeStamp ts) {

		// The configured tolerance is in seconds and is converted to milliseconds; for example 60
		// becomes 60000.
		int tolerance = 
			ConfigurationAdapter.instance().getInt(PolicyConfiguration.TST_COHERENCE_TOLERANCE)*1000;
		
		try{
			// Fails when the claimed signing time is later than the time-stamp's time by more than
			// the tolerance; a missing time on either side skips this test.
			if(signingTime.getTime()-ts.getSigningTime().getTime()>tolerance)
				return false;
		}catch(NullPointerException e)
		{
			//continue to next test
		}
		
		try{
			XAdESTStamps timeStamps2 = timeStamps;
			Set<TimeStamp> allDataObjectsTimeStamps =
				timeStamps2.getAllDataObjectsTimeStamps();
			for (TimeStamp stamp : allDataObjectsTimeStamps) {
				AllDataObjectsTimeStamp tst = (AllDataObjectsTimeStamp) stamp.getTimeStamp();
				TimeStampToken tsToken = tst.getTimeStampToken();
				
				// Each content time-stamp must not be later than the given time-stamp by more than
				// the tolerance; for example 10:00:30 against 10:00:00 with 60 s tolerance passes.
				if(tsToken.getTime().getTime()-ts.getSigningTime().getTime()>tolerance)
					return false;
			}
		}catch(NullPointerException e)
		{
			//continue to the next statement
		}
		
		try{
			XAdESTStamps timeStamps2 = timeStamps;
			Set<TimeStamp> individualDataObjectsTimeStamps =
					timeStamps2.getIndividualDataObjectsTimeStamps();
			for (TimeStamp stamp : individualDataObjectsTimeStamps) {
				IndividualDataObjectsTimeStamp tst = (IndividualDataObjectsTimeStamp) stamp.getTimeStamp();
			    TimeStampToken tsToken = tst.getTimeStampToken();
		               
		        if(tsToken.getTime().getTime()-ts.getSigningTime().getTime()>tolerance)
		        	return false;
			}
		}catch(NullPointerException e)
		{
			// A null anywhere in the individual content time-stamp check ends the method as
			// coherent.
			return true;
		}
			
		return true;
	}
	
	/**
	 * Returns false when any digest algorithm URI, in lower case, contains toCheck; toCheck is
	 * therefore expected in lower case.
	 */
	@Override
	public boolean doHashingAlgorithmConstraintCheck(String toCheck) {
		//where the references are saved
		List references;
		
		XAdESSignature signature = 
			getXMLSigcontext().getXAdESSignature();
		
		//get signature references
		references = signature.getSignedInfo().getReferences();
		
		//check all references for their hashing algorithm
		for(Iterator iRef = references.iterator(); iRef.hasNext();)
		{
			Reference ref = (Reference) iRef.next();
			
			//if constraint check fails return false
			if(ref.getDigestMethod().getAlgorithm().toLowerCase().contains(toCheck))
				return false;
			
			List manifests;
			// The manifest references are rechecked once for every SignedInfo reference; the
			// result is the same, only repeated.
			if (manifestCheck && (manifests = signature.getObjects()) != null && !manifests.isEmpty()) {
				for (Iterator manIt = manifests.iterator(); manIt.hasNext();) {
					XMLObject manifestObj = (XMLObject) manIt.next();
					List contentOfManifestObj = manifestObj.getContent();
					for (Iterator iHelper = contentOfManifestObj.iterator();
							iHelper.hasNext();)
					{
						XMLStructure structure = (XMLStructure) iHelper.next();
						if (structure instanceof Manifest) {
							Manifest manifest = (Manifest) structure;
							references = manifest.getReferences();
							for (Iterator iReferences = references.iterator();
									iReferences.hasNext();)
							{
								ref = (Reference) iReferences.next();
								if(ref.getDigestMethod().getAlgorithm().toLowerCase().contains(toCheck))
									return false;
							}
						}
					}
				}
			}
		}

		return true;
	}
    
    public X509Certificate getSignerCertificate() {
    	return signerCertificate;
	}

	@Override
	public CertificateValidationData getCertificateValidationData() {
		return certificateValidationData;
	}

	@Override
	public Date getSigningTime() {
		return signingTime;
	}

	/**
	 * Throws NullPointerException if the signature algorithm was never set.
	 */
	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm.getName();
	}

	@Override
	public AdESSignatureType getType() {
		return AdESSignatureType.XAdES;
	}


	@Override
	//no such form
	public AdESForm getForm() {
		return null;
	}


	@Override
	public TimeStamps getTimeStamps() {
		return timeStamps;
	}


	@Override
	public Set<TimeStamp> getContentTimeStamp() {
		// Merges both content time-stamp kinds into a new set, so changes to the result do not
		// affect the stored sets.
		Set<TimeStamp> contentTimeStamps = 
			new HashSet<TimeStamp>(timeStamps.getAllDataObjectsTimeStamps());
		contentTimeStamps.addAll(timeStamps.getIndividualDataObjectsTimeStamps());
		return contentTimeStamps;
	}

	@Override
	//no such attribute
	public BaseLineProfile getBaseLineProfile() {
		return null;
	}
	
	@Override
	public Object getSignature() {
		return xmlsignaturecontext.getXAdESSignature();
	}
	
	/**
     * Sets the uri dereferencer
     * 
     * @param uri - uri dereferencer for the object
     */
    public void setURIDereferencer(URIDereferencer uri)
    {
    	uriDereferencer = uri;
    }
    
    /**
     * Returns the stored uri dereferencer
     * 
     * @return - the stored uri dereferencer, null if not available
     */
    public URIDereferencer getURIDereferencer()
    {
    	return uriDereferencer;
    }
    
	/**
	 * Sets the XML signature context
	 * 
	 * @param context - the XML signature context for the signature
	 */
	public void setXMLSigContext(XMLSignatureContext context)
	{
		xmlsignaturecontext = context;
	}
	
	/**
	 * Returns the stored XML signature context
	 * 
	 * @return - the stored XML signature context, null if not available
	 */
	public XMLSignatureContext getXMLSigcontext()
	{
		return xmlsignaturecontext;
	}
	
	/**
	 * Checks whether the certificate digests match.
	 * Test if one of the certificate digests presented in the signature matches
	 * the supplied signer-certificate.
	 * 
	 * @return - true if the digests were taken from the SigningCertificateV2 property,
	 * false if they were taken from the SigningCertificate property
	 * @throws DigestVerificationFailedException - if the digest-values of 
	 * 		the supplied certificate and the one of the signature does not match
	 * @throws NoCertDigestIncludedException
	 * @throws NoSignerCertFoundException
	 */
	private boolean checkCertificateDigests() throws DigestVerificationFailedException, NoCertDigestIncludedException, 
			NoSignerCertFoundException{
		boolean digest = false;
		
		boolean verified = false;
		
		X509Certificate certificate = signerCertificate;
		
		try{
			//if certificate is empty exception
			if(certificate == null)
				throw new NoSignerCertFoundException("No signer certificate found");
			
			
			SigningCertificate signingCertificate = null;
			SigningCertificateV2 signingCertificateV2 = null;
			try{
				//get both V1 and V2 certificates, whichever one does not exist
				//will return null and only the other one is used in calculation
				signingCertificate = xmlsignaturecontext.getXAdESSignature().getQualifyingProperties()
					.getSignedProperties().getSignedSignatureProperties().getSigningCertificate();
				
				signingCertificateV2 = xmlsignaturecontext.getXAdESSignature().getQualifyingProperties()
						.getSignedProperties().getSignedSignatureProperties().getSigningCertificateV2();
			}catch(NullPointerException e)
			{
				throw new NoCertDigestIncludedException("Signature does not contain certificate digests.");
			}
			
			if(signingCertificate == null && signingCertificateV2 == null)
				throw new NoCertDigestIncludedException("Signature does not contain certificate digests.");
			
			List certs;
			
			// SigningCertificateV2 takes precedence; the V1 digests are only used when no V2
			// property is present.
			if(signingCertificateV2 != null)
			{
				digest = true;
				certs = signingCertificateV2.getCertIDs();
			}
			else
				certs= signingCertificate.getCertIDs();
			
			for(int i = 0; i < certs.size(); i++)
			{
				CertID certID = (CertID) certs.get(i);
			    DigestAlgAndValue certDigest = certID.getCertDigest();
				
				// The algorithm name is taken from the part after '#' in the digest method URI; a
				// URI without '#' throws ArrayIndexOutOfBoundsException.
				MessageDigest md = MessageDigest.getInstance(
				    	certDigest.getDigestMethod().getAlgorithm().split("#")[1], "IAIK");
				byte[] digestvalue = md.digest(certificate.getEncoded());
	   	        
	   	        // One matching CertID is enough; the loop stops at the first digest equal to the
	   	        // certificate's own digest.
	   	        verified = Arrays.equals(certDigest.getDigestValue(), digestvalue);
	   	        if (verified)
	   	        	break;
			}
		}catch (NoSuchAlgorithmException e) {
			verified = false;
		} catch (NoSuchProviderException e) {
			verified = false;
		} catch (CertificateEncodingException e) {
			verified = false;
		}
		
		if(!verified)
			throw new DigestVerificationFailedException("Certificate digest could not be verified.");
		
		return digest;
	}
	
	/**
	 * Checks, if the supplied signer-certificate is valid, i.e. 
	 * if one of the IssuerSerial-fields of signing signature matches the
	 * one included in the signature. 
	 * 
	 * @param signature - signature, for which the supplied certificate is 
	 *        supposed to be the signer-certificate
	 * @param cert2check - certificate to be checked
	 * @param V2 - whether the certificate digests were taken from SigningCertificateV2 (not used)
	 * @return - true, if the SigningCertificate property contains IssuerSerial fields
	 *    	   which all match the certificate, false if there are none
	 * @throws IssuerSerialNotMatchingException
	 */
	private static boolean checkIssuerSerial(XAdESSignature signature, X509Certificate cert2check,
			boolean V2) throws IssuerSerialNotMatchingException {
		
		boolean ret = false;
		
		//find the SigningCertificate property, containing the list of signature-certificates
		//of which one should be the signer-certificate used for the signature
		SigningCertificate signingCertificate;
		try{
			signingCertificate = signature.getQualifyingProperties()
			.getSignedProperties().getSignedSignatureProperties().getSigningCertificate();
		}catch(NullPointerException e)
		{
			return false;
		}
		
		//check if supplied certificate is contained in list of signing-certificates
		//of the signature
		CertID certID;
		
		// A null SigningCertificate property, for example when only V2 is present, throws
		// NullPointerException here rather than returning false.
		for(Iterator iCertIDs = signingCertificate.getCertIDs().iterator();iCertIDs.hasNext();){
			certID = (CertID) iCertIDs.next();
			
			// The result is true as soon as one CertID exists, and any non-matching IssuerSerial
			// aborts with an exception.
			ret = true;
			X509IssuerSerial issuerSerial = certID.getIssuerSerial();
			boolean serialMatches =
					issuerSerial.getIssuerName().toString().equals(
							cert2check.getIssuerDN().toString())
					&& issuerSerial.getSerialNumber().compareTo(cert2check.getSerialNumber()) == 0;
				//if serials dont match throw IssuerSerialNotMatchingException
				if (!serialMatches)
					throw new IssuerSerialNotMatchingException(
							"IssuerSerial field does not match with signer Issuer" 
							+ " and serial number of the certificate.");

		}
		
		
		return ret;
	}
}
