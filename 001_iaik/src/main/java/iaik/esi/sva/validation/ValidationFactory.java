package iaik.esi.sva.validation;

import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.LibraryConfiguration;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.policies.X509ValidationContext;

import java.io.InputStream;
import java.util.Map;

/**
 * A factory class that encapsulates the creation of the validation objects.
 */
public class ValidationFactory {

  /**
   * Enumeration of the available validations.
   */
  public static enum Validation {
    /**
     * represents BasicValidation.
     */
    BASIC,
    /**
     * represents an AdEST Signature Validation.
     */
    ADEST,
    /**
     * represents an Extended Long Term Validation.
     */
    LONG_TERM,
    /**
     * represents an X509 Certificate Validation.
     */
    X509,
  }

  /**
   * Internal enumeration of validations.
   */
  public static enum InternalValidation {
    /**
     * represents a Basic Validation.
     */
    BASIC,
    /**
     * represents a TST Validation.
     */
    TST,
    /**
     * represents an AdEST Validation.
     */
    ADEST,
    /**
     * represents an extended Long Term validation.
     */
    LONG_TERM,
    /**
     * represents X509 Certificate Validation.
     */
    X509, X509_NO_REV_CHECK;
  }

  /**
   * Overwrites the SVA default configuration file location (e.g., "/conf/svaconfig_file.xml") and reloads the
   * default configuration.
   * 
   * @param configFilePath standard file path
   */
  public static void setConfigFilePath(String configFilePath) {
    // The location is overridden first so that the reload reads the new file.
    SVAConstants.overrideConfigFileLocation(configFilePath);
    ConfigurationAdapter.instance().reloadDefaultConfiguration();
  }

  /**
   * Allows to overwrite the SVA default configuration file with an input stream.
   * 
   * @param configFile inputstream for the config file
   */
  public static void setConfigFile(InputStream configFile) {
    ConfigurationAdapter.instance().overrideFilePolicy(configFile);
  }

  /**
   * Allows to overwrite the SVA default configuration with a map for the key values.
   * 
   * @param config configuration map
   */
  public static void setConfigurationMap(Map<String, String> config) {
    ConfigurationAdapter.instance().getConfig().setConfigurationMap(config);
  }

  /**
   * Allows to set the library configuration (see {@link LibraryConfiguration}).
   * 
   * @param config Object holding the configuration.
   */
  public static void setLibraryConfiguration(LibraryConfiguration config) {
    ConfigurationAdapter.instance().setLibraryConfig(config);
  }

  /**
   * Returns the library configuration (see {@link LibraryConfiguration}).
   * 
   * @return the object holding the configuration.
   */
  public static LibraryConfiguration getLibraryConfiguration() {
    return ConfigurationAdapter.instance().getLibraryConfig();
  }

  /**
   * Returns the current configuration as a map.
   * 
   * @return the current configuration map
   */
  public static Map<String, String> getConfigurationMap() {
    return ConfigurationAdapter.instance().getConfig().getConfigurationMap();
  }

  /**
   * Instantiates the validation object.
   * 
   * @param validation validation to instantiate
   * @return validation object
   */
  public static ValidationObject getValidation(Validation validation) {
    // Relies on each Validation constant having an InternalValidation constant of the same name.
    // Otherwise valueOf throws IllegalArgumentException.
    return getValidation(InternalValidation.valueOf(validation.toString()));
  }

  /**
   * Instantiates the validation object.
   * 
   * @param validation to instantiate
   * @return validation object
   */
  public static ValidationObject getValidation(InternalValidation validation) {
    // The DSig-manifest flag is false by default. The factory does not use it in any case.
    return getValidation(validation, false);
  }

  /**
   * Instantiates the validation object.
   * 
   * @param validation validation to instantiate
   * @param checkDsigManifets DSigManifests flag
   * @return validation object
   */
  public static ValidationObject getValidation(InternalValidation validation, boolean checkDsigManifets) {
    ValidationObject result = null;
    Policy p;
    // Each call builds a fresh Policy, so validations never share policy state. TST uses a
    // TST-type policy, all others a SIG-type one.
    switch (validation) {

    case BASIC:
      p = new Policy(Policy.Type.SIG);
      result = new BasicValidation(p);
      break;
    case TST:
      p = new Policy(Policy.Type.TST);
      result = new TSTValidation(p);
      break;
    case ADEST:
      p = new Policy(Policy.Type.SIG);
      result = new SignatureWithTimeValidation(p);
      break;
    case LONG_TERM:
      p = new Policy(Policy.Type.SIG);
      result = new LongTermValidation(p);
      break;
    case X509:
      p = new Policy(Policy.Type.SIG);
      // X509CertValidation takes its policy through setPolicy, after the X509 context is set,
      // instead of through the constructor.
      result = new X509CertValidation();
      p.setX509ValidationContext(new X509ValidationContext());
      result.setPolicy(p);
      break;
    case X509_NO_REV_CHECK:
      p = new Policy(Policy.Type.SIG);
      result = new X509CertValidation();
      p.setX509ValidationContext(new X509ValidationContext());
      // The same as X509, but with the revocation check turned off.
      p.getX509ValidationContext().setCheckRevocation(false);
      result.setPolicy(p);
    // X509_NO_REV_CHECK falls through to default, which only breaks. Any other value returns null.
    default:
      break;
    }
    return result;

  }
}
