package iaik.esi.sva;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.util.ConfigurationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class holds the different keys and values for the configuration of the SVA.
 * If no valid configuration file of URL is provided, the Configuration object
 * tries to initialize the map ({@link #configurationParameters}) by reading in the
 * default config file. This is the sva.config file with the usual relative path
 * URI. This is tried by looking up the system property
 * {@link SVAConstants#SYSTEM_PROPERTY_LOCATION} which contains the by the user
 * overridden path to the file. If this also fails with an exception then the
 * internal default configuration file is loaded.
 * If no properties could be loaded the configuration is empty and
 * {@link #isConfigured()} returns false. Note that the internal values are not
 * available.
 *
 */
public class Configuration {

  /**
   * Holds the key-value relationship of parameters.
   */
  protected Map<String, String> configurationParameters;
  
  /**
   * Holds the mapping of ServicePolicy::subindications to SVAReport::indications
   */
  private Map<SubStatus, Status> subIndicationMapping;
  
  /**
   * The default leniency if nothing is set in the configuration
   */
  private boolean timeStampReportRequired = true;
  
  /**
   * To set some initial values.
   */
  public Configuration(){
    // Subclasses put values directly into this map, so it must exist before any subclass
    // constructor body runs.
    this.configurationParameters = new HashMap<String, String>();
    
    this.subIndicationMapping = new HashMap<SubStatus, Status>();
    
    // set some default values
    this.subIndicationMapping.put(SubStatus.REVOKED, Status.INVALID);
    // This table repeats each SubStatus default except ERROR; because ERROR is absent,
    // getMainIndication(ERROR) throws unless a loaded mapping adds it.
    this.subIndicationMapping.put(SubStatus.HASH_FAILURE, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.SIG_CRYPTO_FAILURE, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.SIG_CONSTRAINTS_FAILURE, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.CRYPTO_CONSTRAINTS_FAILURE, Status.INVALID);
    
    this.subIndicationMapping.put(SubStatus.EXPIRED, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.NOT_YET_VALID, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.FORMAT_FAILURE, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.TIMESTAMP_ORDER_FAILURE, Status.INVALID);

    this.subIndicationMapping.put(SubStatus.NO_SIGNING_CERTIFICATE_FOUND, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.NO_CERTIFICATE_CHAIN_FOUND, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.REVOKED_NO_POE, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.REVOKED_CA_NO_POE, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.OUT_OF_BOUNDS_NO_POE, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.TRY_LATER, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.SIGNED_DATA_NOT_FOUND, Status.INDETERMINATE);

    this.subIndicationMapping.put(SubStatus.SUCCESS, Status.SUCCESS);
    this.subIndicationMapping.put(SubStatus.NO_VALID_TIMESTAMPS_FOUND, Status.SUCCESS);
    this.subIndicationMapping.put(SubStatus.CONTROL_TIME_NOT_SLIDED, Status.INVALID);
    this.subIndicationMapping.put(SubStatus.INVALID_SVA_CONFIGURATION, Status.INDETERMINATE);
    this.subIndicationMapping.put(SubStatus.CERTIFICATE_CHAIN_GENERAL_FAILURE, Status.INDETERMINATE);
  }

  /**
   * Create a new instance of Configuration from a given properties
   * file. The file will be only read, not written.
   *
   * @param configFile a valid properties file containing
   * the configuration parameters
   */
  public Configuration(File configFile){
	// Chaining to this() ensures the default mapping exists before the file's mapping entry is
	// applied on top of it.
	this();
    Properties config = new Properties();
    try {
      InputStream fis;

      // With a null file, the order is: the system property path, then CONFIG_FILE in the working
      // directory, then the bundled class-path resource.
      if(configFile != null) {
        if(configFile.exists() == false) {
          // Thrown only to reach the empty catch below, so a missing explicit file quietly leaves
          // an empty configuration.
          throw new FileNotFoundException("SVA configuration file "
                                          +configFile.getAbsolutePath()
                                          +" not found!");
        }
        fis = new FileInputStream(configFile);
      }
      else {
        String location = System.getProperty(SVAConstants.SYSTEM_PROPERTY_LOCATION);
        String fileName = SVAConstants.CONFIG_FILE;
        if(location != null) {
          fileName = location;
        }
        File root = new File(fileName);
        if(root.exists()) {
          fis = new FileInputStream(root);
        }
        else {
          // A missing resource makes getResourceAsStream return null; the resulting NullPointerException
          // is swallowed below as well.
          fis = getClass().getClassLoader().getResourceAsStream("iaik/sva.config");
        }
      }
      config.load(fis);
      fis.close();
    } catch(Exception ex) {
    }

    // in case if an IOException occurred - default configuration is used

    String key;
    for(Iterator<?> it = config.keySet().iterator(); it.hasNext(); ) {
      key = (String) it.next();
      // These two keys are consumed here and never reach configurationParameters, so
      // getConfigurationParameter returns null for them.
      if(key.equals(ConfigurationKey.Policy.INDICATION_MAPPING_PROPERTY)) {
    	 ConfigurationUtil.parseSubMainIndicationMapping(this.subIndicationMapping, config.getProperty(key));
      }
      else if(key.equals(SVAConstants.TIMESTAMP_REPORT_KEY)) {
    	 String value = config.getProperty(key);
    	 // Only a case-insensitive "false" disables the report; every other value, even an empty
    	 // one, keeps it on.
    	 this.timeStampReportRequired = value.equalsIgnoreCase("false") ? false : true;
      }
      else {
    	this.configurationParameters.put(key, config.getProperty(key));
      }
    }
  }

  public Status getMainIndication(SubStatus subIndication){
    // Checked before get so a missing entry throws instead of returning null.
    if(this.subIndicationMapping.containsKey(subIndication)) {
      return this.subIndicationMapping.get(subIndication);
    }
    throw new IllegalArgumentException("No such sub indication! "+subIndication);
  }
  
  public boolean isTimeStampReportRequired() {
	return this.timeStampReportRequired;
  }
  
  /**
   * create a new instance of configuration
   *
   * @param confStream the inputStream of the configuration parameters
   */
  public Configuration(InputStream confStream){
	  // Like the File constructor this calls this(), so the default mapping exists before the
	  // stream's mapping entry is applied on top of it.
	  this();
	  this.configurationParameters = new HashMap<String, String>();
	  Properties config = new Properties();

	  try {
	      // The stream is not closed here; the caller still owns it.
	      config.load(confStream);
	  } catch(Exception ex){
	  }

	  // in case of an IOException - default configuration is used
	  String key;
	  for(Iterator<?> it = config.keySet().iterator(); it.hasNext(); ) {
	      key = (String) it.next();
	      // The mapping and timestamp-report keys are interpreted as in the File constructor.
	      if(key.equals(ConfigurationKey.Policy.INDICATION_MAPPING_PROPERTY)) {
	        ConfigurationUtil.parseSubMainIndicationMapping(this.subIndicationMapping, config.getProperty(key));
	      }
	      else if(key.equals(SVAConstants.TIMESTAMP_REPORT_KEY)) {
	        String value = config.getProperty(key);
	        this.timeStampReportRequired = value.equalsIgnoreCase("false") ? false : true;
	      }
	      else {
	        this.configurationParameters.put(key, config.getProperty(key));
	      }
	  }
  }

  /**
   * Get a configuration parameter from the map.
   * 
   * @param ident
   *          the identifier of the value
   * @return the value of the named parameter or null if not found
   */
  public String getConfigurationParameter(String ident) {
    if (!this.configurationParameters.containsKey(ident))
        return null;
    return this.configurationParameters.get(ident);
  }

  /**
   * Override the existing configuration parameter.
   * 
   * @param ident the identifier of the value
   * @param newValue the new value of the parameter
   * @return the old configuration value if existent, else <code>null</code>
   */
  public String overrideConfigurationParameter(String ident, String newValue){
    String returnValue = this.configurationParameters.get(ident);
    // Removing first does not change the result; put alone would replace the value.
    this.configurationParameters.remove(ident);
    this.configurationParameters.put(ident, newValue);
    return returnValue;
  }

  /**
   * tests if the parsed configuration is none empty.
   * 
   * @return true if not empty
   */
  public boolean isConfigured() {
    // An empty map counts as not configured, even when the indication mapping or the timestamp
    // flag were set.
    if (this.configurationParameters.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Override the map with new parameters.
   * 
   * @param configuration the new configuration.
   */
  public void setConfigurationMap(Map<String, String> configuration){
    // The given map is stored by reference, so later changes the caller makes to it show through.
    this.configurationParameters = configuration;
  }

  /**
   * Returns the map of currently set parameters.
   * 
   * @return the map of identifier-value pairs
   */
  public Map<String, String> getConfigurationMap() {
    return this.configurationParameters;
  }
}
