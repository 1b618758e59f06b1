package iaik.esi.sva;

public final class SVAConstants {
    
  /* These constants should be used for the ServicePolicy property values */
  public enum Status {
    /**
     * TOTAL_PASSED and TOTAL_FAILED are never used as a default for any SubStatus.
     */
    SUCCESS,
    INDETERMINATE,
    INVALID,
    TOTAL_PASSED,
    TOTAL_FAILED,
    ERROR
  };

  public enum SubStatus {
    /**
     * Indication in case of signature validation succeeded.
     */
    SUCCESS(Status.SUCCESS),

    /**
     * Indication in case of indeterminacy, because the signing certificate
     * could not be found.
     */
    NO_SIGNING_CERTIFICATE_FOUND(Status.INDETERMINATE),

    /**
     * Indication in case of signature format failure.
     */
    FORMAT_FAILURE(Status.INVALID),

    /**
     * Indication in case of indeterminacy, because the profile of
     * revocation information is not complete and was not sufficient
     * to validate and timestampAll certificates.
     */
    OUT_OF_BOUNDS_NO_POE(Status.INDETERMINATE),

    /**
     * Indication in case of indeterminacy, because the among signed, unsigned
     * and advisory properties there is no one, which could be related to
     * starting point and no POEs was provided.
     */
    NO_CERTIFICATE_CHAIN_FOUND(Status.INDETERMINATE),

    /**
     * Indication in case of indeterminacy, because the signed data object
     * was not found.
     */
    SIGNED_DATA_NOT_FOUND(Status.INDETERMINATE),

    /**
     * Indication in case of signature validation failure caused
     * of different hash values.
     */
    HASH_FAILURE(Status.INVALID),

    /**
     * Indication in case of signature validation failure caused
     * of failed cryptographic operation.
     */
    SIG_CRYPTO_FAILURE(Status.INVALID),

    /**
     * Indication in case of indeterminacy, because the algorithm or keys are
     * not longer reliable.
     */
    CRYPTO_CONSTRAINTS_FAILURE_NO_POE(Status.INDETERMINATE),

    /**
     * Indication in case of signature validation failure caused
     * of failed cryptographic constraints.
     */
    CRYPTO_CONSTRAINTS_FAILURE(Status.INVALID),

    /**
     * Indication in case of signature validation failure caused
     * of failed signature policy constraints.
     */
    SIG_CONSTRAINTS_FAILURE(Status.INVALID),

    /**
     * Indication in case of indeterminacy, because the revocation data
     * at the best-signature-time is not available.
     */
    REVOKED_NO_POE(Status.INDETERMINATE),

    /**
     * Indication in case of indeterminacy, because the revocation data at
     * the earliest-POE-time is not available for at least one of the
     * certificates on the certification path. (CR)
     */
    REVOKED_CA_NO_POE(Status.INDETERMINATE),

    /**
     * Indication in case of indeterminacy, because due to some unspecified
     * reasons validation of a signature could not be completed.
     */
    TRY_LATER(Status.INDETERMINATE),

    /**
     * Indication in case of signature failure on certificate path for
     * basic signature validation caused of one of the certificates is
     * not valid yet at the best-signature-time.
     */
    NOT_YET_VALID(Status.INVALID),

    /**
     * This indication if present should be under the signature time-stamp level.
     * Applicable in case of failure due to the attached time-stamp time being
     * in the past with regard to of signed data object time.
     */
    TIMESTAMP_ORDER_FAILURE(Status.INVALID),

    /**
     * Indication in case of token validation failure caused of
     * one of the certificates is revoked.
     */
    REVOKED(Status.INVALID),

    /**
     * Indication in case of signature failure on certificate path for
     * basic signature validation caused of one of the certificates
     * has expired at the earliest-POE-time.
     */
    EXPIRED(Status.INVALID),

    /**
     * Indication in case of SVA configuration is incorrect
     */
    INVALID_SVA_CONFIGURATION(Status.INDETERMINATE),
    
    /**
     * The control time has not been slided back to correspond with the least
     * recent POE in the verification data plus the small increment MidStep.
     */
    CONTROL_TIME_NOT_SLIDED(Status.INVALID),

    /**
     * Indication in case of no valid time-stamp tokens found
     */
    NO_VALID_TIMESTAMPS_FOUND(Status.SUCCESS),
    
    /**
     * General failure indication for certificate chains.
     */
    CERTIFICATE_CHAIN_GENERAL_FAILURE(Status.INDETERMINATE),

    /**
     * Error indication, mapped to {@link Status#ERROR} by default.
     */
    ERROR;

    /**
     * The default main indication, copied into the default Config mapping; Configuration uses its
     * own table instead.
     */
    private final Status defaultMainIndication;

    private SubStatus(Status defaultMainIndication){
    	this.defaultMainIndication = defaultMainIndication; 
    }

    private SubStatus(){
    	// The no-argument form is used only by ERROR, which maps to Status.ERROR.
    	this(Status.ERROR);
    }
    
    public final Status getDefaultMainIndication(){
    	return this.defaultMainIndication;
    }
  };

  /**
   * Modes of signature validation.
   */
  public static final String SHELL_MODE = "SHELL";
  public static final String CHAIN_MODE = "CHAIN";

  /**
   * The default cert-store name to use with keytool.
   */
  public static final String CERTSTORE_NAME = "certstore";

  /**
   * The default key-store name to use with keytool.
   */
  public static final String TRUSTSTORE_NAME = "truststore";

  /**
   * This is mutable and global; any change affects every user in the JVM.
   */
  public static boolean STOP_ON_ERROR = true;


  /**
   * The configuration file name used in the source release.
   */
  public static String CONFIG_FILE = ".svaconfig";
  
  /**
   * Overrides the location of the default configuration file.
   * @param configFileLocation to override default usage of $work_dir/.svaconfig
   */
  public static void overrideConfigFileLocation(String configFileLocation) {
	// The System property SYSTEM_PROPERTY_LOCATION, when set, still takes precedence over this
	// value. The change is global and not synchronized.
	CONFIG_FILE = configFileLocation;
  }

  /**
   * The system property which reflects the location of the
   * iaik-sva.config with the configuration parameters.
   * If set the SVA tries to load the configuration from
   * this explicit location first and not from the default location 'work_dir'
   */
  public static final String SYSTEM_PROPERTY_LOCATION = "iaik.esi.sva.configuration.location";
  
  /**
   * if this parameter is set to false the time-stamp report is not included into signature report. (the default value is true).
   */
  public static final String TIMESTAMP_REPORT_KEY = "timestampreports";

}
