package iaik.esi.sva;

/**
 * Class for a policy configuration posed on to the SVA. Constraints to different
 * kinds of input and data can be specified here.
 * Also note that the {@link iaik.esi.sva.ServicePolicy}
 * uses an object of this configuration.
 * <br/><br/>
 * The following values can be set to be configured:
 * <ul>
 * <li>original key and value as defined in {@link ConfigurationKey.Policy}
 * <li>You can enter null values for properties you don't want to set. This default values set by the
 * underlying {@link iaik.esi.sva.ServicePolicy} implementation will be used.</li>
 * <li>For further information please look at the {@link #PolicyConfiguration} initializers</li>
 * <li>Please note that if you manually override properties with ConfigurationAdapter you can set properties not
 * listet here</li>
 * </ul>
 *
 */
public class PolicyConfiguration extends Configuration {
   // Overrides the default configuration value
   public static String END_USER_CERT_GRACE = "endusercertgrace";
   /**
    * The same key strings as ConfigurationKey.Policy; the two sets must stay in step.
    */
   public static String CA_CERT_GRACE = "cacertgrace";
   public static String TIME_STAMP_DELAY = "timestampdelay";
   public static String FORBIDDEN_HASH_ALGS = "hashconstraint";
   public static String KEY_LENGTH_CONSTRAINTS = "keylenconstraint";
   public static String CA_KEY_LENGTH_CONSTRAINTS = "cakeylenconstraint";
   public static String TST_KEY_LENGTH_CONSTRAINTS = "tstkeylenconstraint";
   public static String MAX_REVOCATION_AGE = "maxrevocationage";
   public static String TST_COHERENCE_TOLERANCE = "tstcoherencetolerance";

   public static final String X509_CHAINING_MODEL = "chainingmodel";

   public static final String INDICATION_MAPPING_PROPERTY = "indicationmapping";

   /** Defines whether only those certificate chains are valid with which there is at least 1 matching signer
    * that fulfills the key usage restrictions.*/
   public static final String KEY_USAGE = "keyusage";

   /**
    * @deprecated use {@link #KEY_USAGE} instead
    */
   @Deprecated
   public static final String ALLOW_ANY_KEY_USAGE = "allowanykeyusage";

   /**
    * Create a new PolicyConfiguration from given parameters.
    *
    * @param maxRevAgeUserCert max CRL age
    * @param maxRevAgeCaCert age for CA revocation data
    * @param timeStampDelay Maximum difference between two timestamps
    * @param forbiddenHashAlgs Set of forbidden Hash Algorithms
    * @param keyLengthConstraint Key length for end user certificates
    * @param tstKeyLenConstraint key length for TSA certificates
    * @param restrictKeyUsage restrict key usage?
    * @param tstCoherenceTolerance coherence tolerance for timestamps
    *
    * @deprecated use {@link #PolicyConfiguration(String, String, String, String, String, String, String, String, String, String, String, String)}
    *             instead
    */
   @Deprecated
   public PolicyConfiguration(String maxRevAgeUserCert,
                              String maxRevAgeCaCert,
                              String timeStampDelay,
                              String forbiddenHashAlgs,
                              String keyLengthConstraint,
                              String tstKeyLenConstraint,
                              String restrictKeyUsage,
                              String tstCoherenceTolerance) {
      // super() gives the default indication mapping; arguments that are null are skipped so
      // consumers apply their own defaults.
      super();

      if (maxRevAgeUserCert != null) {
         this.configurationParameters.put(PolicyConfiguration.END_USER_CERT_GRACE, maxRevAgeUserCert);
      }

      if (maxRevAgeCaCert != null) {
         this.configurationParameters.put(PolicyConfiguration.CA_CERT_GRACE, maxRevAgeCaCert);
      }

      if (timeStampDelay != null) {
         this.configurationParameters.put(PolicyConfiguration.TIME_STAMP_DELAY, timeStampDelay);
      }

      if (forbiddenHashAlgs != null) {
         this.configurationParameters.put(PolicyConfiguration.FORBIDDEN_HASH_ALGS, forbiddenHashAlgs);
      }

      if (restrictKeyUsage != null) {
         // The restriction flag is stored under the deprecated ALLOW_ANY_KEY_USAGE key, not
         // KEY_USAGE.
         this.configurationParameters.put(PolicyConfiguration.ALLOW_ANY_KEY_USAGE, restrictKeyUsage);
      }

      if (keyLengthConstraint != null) {
         this.configurationParameters.put(PolicyConfiguration.KEY_LENGTH_CONSTRAINTS, keyLengthConstraint);
      }

      if (tstKeyLenConstraint != null) {
         this.configurationParameters.put(PolicyConfiguration.TST_KEY_LENGTH_CONSTRAINTS, tstKeyLenConstraint);
      }

      if (tstCoherenceTolerance != null) {
         this.configurationParameters.put(PolicyConfiguration.TST_COHERENCE_TOLERANCE, tstCoherenceTolerance);
      }

   }

   /**
    * Create a new PolicyConfiguration from given parameters.
    *
    * @param maxRevAgeUserCert max CRL age
    * @param maxRevAgeCaCert age for CA revocation data
    * @param timeStampDelay Maximum difference between two timestamps
    * @param forbiddenHashAlgs Set of forbidden Hash Algorithms
    * @param keyLengthConstraint Key length for end user certificates
    * @param caKeyLengthConstraints Key length for intermediate CAs (incl. root CA)
    * @param tstKeyLenConstraint key length for TSA certificates
    * @param maxRevocationAge Maximum age of revocation information
    * @param tstCoherenceTolerance coherence tolerance for timestamps
    * @param x509ChainModel one of "PKIX" || "ChainConstruction"
    * @param indicationMapping mapping of subindications to indications
    * @param keyUsage restrict key usage?
    */
   public PolicyConfiguration(String maxRevAgeUserCert,
                              String maxRevAgeCaCert,
                              String timeStampDelay,
                              String forbiddenHashAlgs,
                              String keyLengthConstraint,
                              String caKeyLengthConstraints,
                              String tstKeyLenConstraint,
                              String maxRevocationAge,
                              String tstCoherenceTolerance,
                              String x509ChainModel,
                              String indicationMapping,
                              String keyUsage) {
         // Parameters that are null are skipped, so their keys stay absent instead of holding
         // null.
         super();

         if (maxRevAgeUserCert != null) {
            this.configurationParameters.put(PolicyConfiguration.END_USER_CERT_GRACE, maxRevAgeUserCert);
         }

         if (maxRevAgeCaCert != null) {
            this.configurationParameters.put(PolicyConfiguration.CA_CERT_GRACE, maxRevAgeCaCert);
         }

         if (timeStampDelay != null) {
            this.configurationParameters.put(PolicyConfiguration.TIME_STAMP_DELAY, timeStampDelay);
         }

         if (forbiddenHashAlgs != null) {
            this.configurationParameters.put(PolicyConfiguration.FORBIDDEN_HASH_ALGS, forbiddenHashAlgs);
         }

         if (keyLengthConstraint != null) {
            this.configurationParameters.put(PolicyConfiguration.KEY_LENGTH_CONSTRAINTS, keyLengthConstraint);
         }

         if (caKeyLengthConstraints != null) {
            this.configurationParameters.put(PolicyConfiguration.CA_KEY_LENGTH_CONSTRAINTS, caKeyLengthConstraints);
         }

         if (tstKeyLenConstraint != null) {
            this.configurationParameters.put(PolicyConfiguration.TST_KEY_LENGTH_CONSTRAINTS, tstKeyLenConstraint);
         }

         if (maxRevocationAge != null) {
            // maxRevAgeUserCert goes under the grace key, while this one uses its own key.
            this.configurationParameters.put(PolicyConfiguration.MAX_REVOCATION_AGE, maxRevocationAge);
         }

         if (tstCoherenceTolerance != null) {
            this.configurationParameters.put(PolicyConfiguration.TST_COHERENCE_TOLERANCE, tstCoherenceTolerance);
         }

         if (x509ChainModel != null) {
            this.configurationParameters.put(PolicyConfiguration.X509_CHAINING_MODEL, x509ChainModel);
         }
         
         if (indicationMapping != null) {
             // Stored only as a raw string here; it is not parsed into subIndicationMapping, so
             // getMainIndication still returns the defaults.
             this.configurationParameters.put(PolicyConfiguration.INDICATION_MAPPING_PROPERTY, indicationMapping);
         }
         
         if (keyUsage != null) {
        	 this.configurationParameters.put(PolicyConfiguration.KEY_USAGE, keyUsage);
         }
      }
}
