/*
 * Builds a CMS signature object for one request after choosing and checking a signing key and
 * algorithm. createSignature gets key and crypto modules from their factories, merges the
 * profile's signed properties with the caller's, and takes the signing time from the first
 * property, which must be a SigningTime. That time goes into the certificate filter used to pick
 * the key. The key's algorithm must be known to the provider and also listed by the key module.
 * The request's transaction ID is stored on the instance and tags every log entry and the result.
 */
package iaik.server.modules.cmssign;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.TransactionId;
import iaik.server.modules.cmsverify.SigningTime;
import iaik.server.modules.crypto.CryptoModule;
import iaik.server.modules.crypto.CryptoModuleFactory;
import iaik.server.modules.keys.AlgorithmUnavailableException;
import iaik.server.modules.keys.CertificateFilter;
import iaik.server.modules.keys.KeyEntryID;
import iaik.server.modules.keys.KeyModule;
import iaik.server.modules.keys.KeyModuleFactory;
import iaik.server.modules.keys.UnavailableKeyException;
import iaik.server.modules.keys.UnknownKeyException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class SecurityLayerCreationModule implements CMSSignatureCreationModule {
	
	/**
	 * Passed on to the certificate filter and the CMSSignatureImpl built by createSignature, so a
	 * log set through setLog applies to later requests.
	 */
	protected Log log_ = null;
	
	/**
	 * Overwritten at the start of each createSignature call, so the constructor's value only lasts
	 * until the first request.
	 */
	protected TransactionId transactionId_;
	
	public SecurityLayerCreationModule(Log log, TransactionId transactionId) {
		log_ = log;
		transactionId_ = transactionId;
	}
	
	public Log getLog() {
		return log_;
	}
	
	public void setLog(Log log) {
		log_ = log;
	}

	protected void setTransactionId(TransactionId transactionId) {
		transactionId_ = transactionId;
	}
	
	protected TransactionId getTransactionId() {
		return transactionId_;
	}
	
	public CMSSignature createSignature(CMSSignatureCreationProfile profile,
			List additionalSignedProperties, TransactionId transactionId) throws CMSSignatureCreationException {
		setTransactionId(transactionId);
		
		log_.debug(transactionId_, "Signature creation request received!", null);
		
		// profile is already declared as this type, so the test fails only for a null profile,
		// which is reported with suffix 1.
		if (! (profile instanceof CMSSignatureCreationProfile)) {
			throw new CMSSignatureCreationException("Parameter profile is not an instance of CMSSignatureCreationProfile.", null, 
				    getClass().getName()+":1");
		}
		
		CMSSignature cmsSig = null;
		Set keyIDs = profile.getKeySet();

		log_.debug(transactionId_, "Creating Key- and CryptoModule", null);
		
		KeyModule keyMod = KeyModuleFactory.getInstance(transactionId_);
		if (keyMod == null) {
			throw new CMSSignatureCreationException("No KeyModule available!", null, 
				    getClass().getName()+":2");
		}

	    log_.debug(transactionId_, "KeyModule successfully created!", null);
		
		CryptoModule cryptoMod = CryptoModuleFactory.getInstance(transactionId_);
		if (cryptoMod == null) {
			throw new CMSSignatureCreationException("No CryptoModule available!", null, 
				    getClass().getName()+":3");
		}

		List signedProperties = profile.getSignedProperties();
		
		// When both lists have entries, the profile's list is copied into a new Vector before the
		// caller's entries are appended, which leaves the profile's own list unchanged. Otherwise
		// the caller's list, or else the profile's, is used as it stands.
		if (additionalSignedProperties != null && additionalSignedProperties.size() > 0) {
			if (signedProperties != null && signedProperties.size() > 0) {
				signedProperties = new Vector(signedProperties);
				signedProperties.addAll(additionalSignedProperties);
			}
			else {
				signedProperties = additionalSignedProperties;
			}
		}
		
	
		// Defaults to the current time unless the caller's first additional signed property, or
		// without any, the profile's first signed property supplies one.
		Date signingTime = new Date();
		List timeProperties = signedProperties;
		// If the caller supplied properties, the profile's properties are not searched for a time
		// at all.
		if (additionalSignedProperties != null && additionalSignedProperties.size() > 0) {
			timeProperties = additionalSignedProperties;
		}
		
		if (timeProperties != null) {
			Iterator spit = timeProperties.iterator();
			// The break means only the first element is examined: [SigningTime, X] yields that
			// time and X is never checked, while [X, SigningTime] throws with suffix 4.
			while (spit.hasNext()) {
				Object obj = spit.next();
				if (obj instanceof SigningTime) {
					signingTime = ((SigningTime)obj).getSigningTime();
				}
				else {
					throw new CMSSignatureCreationException("Only SigningTime property may be set from outside", null,
						    getClass().getName()+":4");
				}
				break;
			}
		}
		
		if (log_.isDebugEnabled()) {
		    log_.debug(transactionId_, "SigningTime is "+signingTime, null);
		}

		try {
			
	
			// The chosen signing time goes into the filter that selectPrivateKeyEntryID applies to
			// the profile's key set.
			CertificateFilter filter = new CMSCertificateFilter(signingTime, log_, transactionId_);
			
			KeyEntryID keyID = keyMod.selectPrivateKeyEntryID(keyIDs, filter);
	
			if (log_.isDebugEnabled()) {
			    log_.debug(transactionId_, "KeyID for this CMS signature obtained: "+keyID.getCertificateIssuer(), null);
			}
			
			String signatureAlgorithmName_ = null;
			try {
				// The name is looked up for the selected key, so this must come after key
				// selection; AlgorithmUnavailableException becomes suffix 5.
				signatureAlgorithmName_ = profile.getSignatureAlgorithmName(keyID);
			}
			catch (AlgorithmUnavailableException aue) {
				throw new CMSSignatureCreationException(aue.getMessage(), aue, 
						getClass().getName()+":5");
			}
			
			if (signatureAlgorithmName_ == null) {
				throw new CMSSignatureCreationException("signatureAlgorithmName must not be null", 
						null, getClass().getName()+":6");
			}
			
			
			CMSSignatureAlgorithm csa = CMSSigSecurityProvider.getSignatureAlgorithm(signatureAlgorithmName_);
			
			if (csa == null) {
					throw new CMSSignatureCreationException("Signature algorithm "+
							signatureAlgorithmName_+" not supported", null, 
							getClass().getName()+":7");
			}
			
	
			
			AlgorithmID signatureAlgorithm_ = csa.getSignatureAlgorithmID();
			AlgorithmID hashAlgorithm_ = csa.getHashAlgorithmID();
			
			// Second check after the provider lookup (suffix 7): the key module must list the name
			// for this key, compared ignoring case, or suffix 9 is thrown.
			Set supportedSigAlgos = keyMod.getSupportedSignatureAlgorithms(keyID);
		
			boolean isSig = false;
			Iterator it = supportedSigAlgos.iterator();
			String algoName = null;
			while (it.hasNext()) {
				algoName = (String)it.next();
				
				if (signatureAlgorithmName_.equalsIgnoreCase(algoName)) {
					isSig = true;
					break;
				}
			}
			if (! isSig) {
				
				String emsg = "Signature algorithm "+signatureAlgorithmName_+" not supported for KeyID "+keyID.getCertificateIssuer();
				log_.error(transactionId_, emsg, null);

				throw new CMSSignatureCreationException(emsg, null, getClass().getName()+":9");
			}
			
			if (log_.isDebugEnabled()) {
				log_.debug(transactionId_, "Signature algorithm is: "+signatureAlgorithmName_+
						"("+signatureAlgorithm_.getAlgorithm().getID()+")", null);
				log_.debug(transactionId_, "Hash algorithm is: "+csa.getHashAlgorithm()+
						"("+signatureAlgorithm_.getAlgorithm().getID()+")", null);
			}
	
			// Get the CertChain assigned to the selected KeyID
			List certificateChainList = keyMod.getPrivateKeyEntry(keyID).getCertificateChain();
			log_.debug(transactionId_, "CertificateChain for selected KeyID obtained successfully!", null);
			
			// Build CMS Signature
			cmsSig = new CMSSignatureImpl(log_, transactionId_, profile,
			        keyID, cryptoMod, keyMod, certificateChainList,
			        signedProperties, hashAlgorithm_, signatureAlgorithm_, 
			        signingTime);
			
			log_.debug(transactionId_, "Instance of cms signature created!", null);
			
						
		} catch (UnknownKeyException uke) {

			// Key lookup failures from selection or chain retrieval are logged with the cause's
			// message and rethrown with suffix 11 or 12. Only suffix 12 puts that message into the
			// new exception's text.
			String emsg = "Key not found: "+uke.getMessage();
			log_.error(transactionId_, emsg, uke);

			throw new CMSSignatureCreationException("Key not found! ", uke, getClass().getName()+":11" );
			
		} catch (UnavailableKeyException uke) {

			String emsg = "No key found: "+uke.getMessage();
			log_.error(transactionId_, emsg, uke);

			throw new CMSSignatureCreationException(emsg, uke, getClass().getName()+":12" );
			
		}
		
		// Every failing step throws, so a value returned here is always the newly built
		// CMSSignatureImpl.
		return cmsSig;
		
	}

}
