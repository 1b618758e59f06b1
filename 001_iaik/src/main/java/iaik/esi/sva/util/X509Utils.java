package iaik.esi.sva.util;

import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.PolicyConfiguration;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.validation.ValidationObject;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.Configurator;
import iaik.pki.DefaultLoggerConfig;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIProfile;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.database.DBStoreFactory;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.database.tsl.TSLDBTrustStoreHandler;
import iaik.pki.store.truststore.database.tsl.TSLTrustStoreProfile;
import iaik.pki.utils.AlternativeDistributionPointBuilder;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class X509Utils {
	private X509Utils(){}
	
	/**
	 * Compares the certificates issuer name and serial number. Returns true if they are equal. 
	 * @param crt
	 * @param crt2
	 */
	public static boolean compareCertIssuerSerial(X509Certificate crt, X509Certificate crt2){
		// Issuer names are compared by their string form, so equal names written differently do
		// not match.
		if(crt.getIssuerDN().toString().equals(crt2.getIssuerDN().toString()) && crt.getSerialNumber().compareTo(crt2.getSerialNumber()) == 0)
			return true;
		return false;
	}
	
	/**
	 * Check the time validity of an X509 certificate based on the passed date.
	 * @param certificate
	 * @param date
	 * @return true if valid else false
	 */
	public static boolean checkX509TimeValidity(X509Certificate certificate, Date date) {
		try {
			certificate.checkValidity(date);
			return true;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
	}

	/**
	 * Writes an X509 certificate to a passed file directory. The file is named based on its fingerprint.
	 * @param cert
	 * @param directory
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void writeX509CertToDir(X509Certificate cert, String directory) throws FileNotFoundException, IOException{
		// The file name is the signed decimal form of the SHA fingerprint and may start with a
		// minus sign; an existing file is overwritten.
		FileOutputStream output = new FileOutputStream(directory + "/"+new BigInteger(cert.getFingerprintSHA()).toString() + ".der");
		cert.writeTo(output);
		// The stream is not closed if writeTo throws.
		output.close();
	}
	
	/**
	 * Check for freshness of CA revocations. Checks the revocation time stamp against the validation time.
	 * @param revSource
	 * @param validationTime
	 */
	public static boolean isCaRevSourceFresh(RevocationSource revSource, Date validationTime){
		int allowedGraceHours = ConfigurationAdapter.instance().getInt(PolicyConfiguration.CA_CERT_GRACE);
		
		// A grace of 0 turns the freshness check off, so any revocation data counts as fresh.
		if(allowedGraceHours == 0){
			return true;
		}
		return isRevSourceWithinGrace(revSource, validationTime, allowedGraceHours);
	}
	
	/**
	 * Check for freshness of end user revocations. Checks the revocation time stamp against the validation time.
	 * @param revSource
	 * @param validationTime
	 */
	public static boolean isUserRevSourceFresh(RevocationSource revSource, Date validationTime){
		int allowedGraceHours = ConfigurationAdapter.instance().getInt(PolicyConfiguration.END_USER_CERT_GRACE);
		
		if(allowedGraceHours == 0){
			return true;
		}
		return isRevSourceWithinGrace(revSource, validationTime, allowedGraceHours);
	}
	
	/**
	 * Check for freshness of revocation source.
	 * @param revSource
	 * @param validationTime
	 * @param allowedGraceHours
	 */
	private static boolean isRevSourceWithinGrace(RevocationSource revSource, Date validationTime, int allowedGraceHours){
		// The difference is taken both ways and truncated to whole hours; with 24 allowed, 24h59m
		// passes and 25h fails.
		if(TimeUnit.MILLISECONDS.toHours(Math.abs(revSource.getTime().getTime() - validationTime.getTime())) > allowedGraceHours){
			// If the revocation time differs from the validation time by more than the allowed grace, then stale.
			return false;
		}
		return true;
	}
	
	/**
	 * Initializes the PKI library or does nothing if it has already been initialized
	 * @param transactionName
	 * @throws PKIException
	 */
	public static TransactionId initPkiModule(String transactionName)throws PKIException{
		TransactionId transaction = new TransactionIdImpl(transactionName);
		// Each part is set up only once per process; later calls reuse the existing state.
		if (!Configurator.isInitialized()) { 
			Configurator.initCommon(new DefaultLoggerConfig(), transaction);
		}
		if (!PKIFactory.getInstance().isAlreadyConfigured()) {
			
			configurePkiFactory(transactionName);
		}
		return transaction;
	}
	
	public static TransactionId configurePkiFactory(String transactionName)throws PKIException {
		// Builds a new transaction id, separate from the one initPkiModule returns.
		TransactionId transaction = new TransactionIdImpl(transactionName);
		DBStoreFactory.addDBStoreHandler("sqlite", "iaik.pki.store.truststore.database.tsl.TSLSQLiteDBStoreHandler", transaction);
		String certRoot = ConfigurationAdapter.instance().getLibraryPath(LibraryConfiguration.CERT_ROOT);

		String alternativeDistributionPoint = ConfigurationAdapter.instance().getLibraryPath(LibraryConfiguration.ALTERNATIVE_DP);
		
		CertStoreParameters[] params = { 
				new DefaultDirectoryCertStoreParameters("Certstore", certRoot + "/certstore", true, false)
		};

		DefaultPKIConfiguration configuration = new DefaultPKIConfiguration(params);
		configuration.setKeepRevocationInfo(true);

		if (alternativeDistributionPoint != null) {
			configuration.setAlternativeDPsFromIssuerCertHash(AlternativeDistributionPointBuilder.
					buildDistributionPointMap(alternativeDistributionPoint, transaction));
		} 

		String chainingModel = ConfigurationAdapter.instance().getString("chainingmodel");
		
		// Any value other than "CHAIN", ignoring case, including a missing one, picks the pkix
		// model.
		if(chainingModel == null || !chainingModel.toUpperCase().equals("CHAIN")){
			configuration.setChainingMode("pkix");
		}else{
			configuration.setChainingMode("chain");
		}
		
		configuration.setKeepRevocationInfo(true);
		
		PKIFactory.getInstance().configure(configuration, transaction);
		return transaction;
	}
	
	/**
	 * creates PKIModule with a given profile or, if the given profile is null, with a default profile based on policy
	 * @param validationObject (needed to identify, to which policy the created PKIModule should be used)
	 * @param pkiProfile (set to null if policy specific default profile should be created)
	 * @return created PKIModule
	 * @throws PKIException 
	 */
	public static PKIModule createPkiModule(ValidationObject validationObject, PKIProfile pkiProfile) throws PKIException{
		
		PKIModule pkiModule;
		
		if (pkiProfile != null) {
			pkiModule = PKIFactory.getInstance().getPKIModule(pkiProfile);
		} else {
			
			// A random id gives each default profile its own trust store profile, so nothing is
			// shared between calls.
			String profileId = UUID.randomUUID().toString();
			TrustStoreProfile trustStoreProfile;

			boolean useSigTruststoreForTST = ConfigurationAdapter.instance().getLibraryBoolean(LibraryConfiguration.TST_USE_SIG_TRUSTSTORE);
			boolean useTSLTrustStore = ConfigurationAdapter.instance().getLibraryBoolean(LibraryConfiguration.USE_TSL_TRUSTSTORE);
			Policy.Type policyType = validationObject.getPolicy().getType();
			
			// Time stamp validation uses the signature trust store only when configured; otherwise
			// it uses the TST anchors.
			if(policyType == Policy.Type.SIG || useSigTruststoreForTST){
				if(!useTSLTrustStore){
					String trustAnchorLocation = ConfigurationAdapter.instance().getLibraryPath(LibraryConfiguration.TRUST_ANCHOR_LOC);
					trustStoreProfile = new DefaultTrustStoreProfile(profileId, "directory", trustAnchorLocation);
				}else{
					String certStoreUri = ConfigurationAdapter.instance().getLibraryString(LibraryConfiguration.TSL_DB_URI);
					// Registers the TSL handler again on every call that uses the TSL trust store.
					TrustStoreFactory.addTrustStoreHandler(new TSLDBTrustStoreHandler());
					trustStoreProfile = new TSLTrustStoreProfile("accreditedORundersupervision", "CA/QC", certStoreUri);
				}
			}else{
				// For non signature validation, we use the TST truststore
				String trustAnchorLocation = ConfigurationAdapter.instance().getLibraryPath(LibraryConfiguration.TST_TRUST_ANCHOR_LOC);
				trustStoreProfile = new DefaultTrustStoreProfile(profileId, "directory", trustAnchorLocation);
			}
		
			DefaultPKIProfile defaultPkiProfile = new DefaultPKIProfile(trustStoreProfile);
			defaultPkiProfile.setAutoAddCertificates(0);
			// Archive signatures do not fetch issuers through authority information access.
			defaultPkiProfile.setUseAuthorityInfoAccess(!validationObject.getPolicy().getX509ValidationContext().isArchiveSignature());
			defaultPkiProfile.setMaxRevocationAge(ConfigurationAdapter.instance().getInt(PolicyConfiguration.MAX_REVOCATION_AGE));
			defaultPkiProfile.setRevocationChecking(validationObject.getPolicy().getX509ValidationContext().isCheckRevocation());
			
			pkiModule = PKIFactory.getInstance().getPKIModule(defaultPkiProfile);
		}
		
		return pkiModule;
	}
}
