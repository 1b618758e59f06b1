package iaik.esi.sva;

/**
 * Key names for the properties files, grouped by purpose. The strings repeat those in
 * PolicyConfiguration and LibraryConfiguration, so any change has to be made in both places.
 */
public class ConfigurationKey {

  private ConfigurationKey() {
    // prevent from instantiation
  }

  /**
   * Defines keys to parameters, adjust policy parameters on the SVA. The parameters must be parsed together
   * with the {@link iaik.esi.sva.PolicyConfiguration} object.
   *
   */
  public static class Policy {

    private Policy(){}

    /**
     * These fields are not final, so code may reassign them at runtime.
     */
    public static String END_USER_CERT_GRACE = "endusercertgrace";
    public static String CA_CERT_GRACE = "cacertgrace";
    public static String TIME_STAMP_DELAY = "timestampdelay";
    public static String FORBIDDEN_HASH_ALGS = "hashconstraint";
    public static String KEY_LENGTH_CONSTRAINTS = "keylenconstraint";
    public static String CA_KEY_LENGTH_CONSTRAINTS = "cakeylenconstraint";
    public static String TST_KEY_LENGTH_CONSTRAINTS = "tstkeylenconstraint";
    public static String MAX_REVOCATION_AGE = "maxrevocationage";
    public static String TST_COHERENCE_TOLERANCE = "tstcoherencetolerance";

    public static final String X509_CHAINING_MODEL = "chainingmodel";

    /**
     * Consumed by the File-based loaders into the indication mapping instead of being stored as a
     * plain parameter.
     */
    public static final String INDICATION_MAPPING_PROPERTY = "indicationmapping";

    /** Defines whether only those certificate chains are valid with which there is at least 1 matching signer
     * that fulfills the key usage restrictions.*/
    public static final String KEY_USAGE = "keyusage";

    /**
     * @deprecated use {@link #KEY_USAGE} instead
     */
    @Deprecated
    public static final String ALLOW_ANY_KEY_USAGE = "allowanykeyusage";
  }

  /**
   * Defines keys to parameters, adjust the library configuration on the SVA. The parameters must be parsed together
   * with a {@link iaik.esi.sva.LibraryConfiguration} object and must not be changed during lifetime of the Engine.
   *
   */
  public static class Library {
    private Library(){}
    
    public static String XML_SCHEMA_LOCATION = "xmlschemaloc";
    public static String CERT_ROOT = "certroot";
    public static String TRUST_ANCHOR_LOC = "trustanchorloc";
    public static String TST_TRUST_ANCHOR_LOC = "tsttrustanchorloc";
    public static String ALTERNATIVE_DP = "altdp";
    /**
     * Prepended with "/" to path values by ConfigurationAdapter.getPath and getLibraryPath.
     */
    public static String PATH_PREFIX = "pathprefix";
    public static String BASE_PATH = "basepath";
    public static String USE_TSL_TRUSTSTORE = "useTslTruststore";
    public static String TST_USE_SIG_TRUSTSTORE = "tstUseSigTruststore";
    public static String TSL_DB_URI = "tslDbUri";
    /**
     * if this parameter is set to false the time-stamp report is not included into signature report. (the default value is true).
     */
    public static final String TIMESTAMP_REPORT_KEY = "timestampreports";
  }
}
