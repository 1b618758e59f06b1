package iaik.esi.sva;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.util.ConfigurationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Process-wide settings holder: plain string parameters plus the sub-indication to main-indication
 * mapping, both filled from a properties file on demand.
 */
public class Config {

  private Map<String, String> parameters = new HashMap<String, String>();
  private Map<SubStatus, Status> mainIndications = new HashMap<SubStatus,Status>();
  private static Config instance = null;
  
  
  private Config() {
      // create default indications
	  for (SubStatus status: SubStatus.values()) {
		  // Every SubStatus starts with its enum default, so getMainIndication never returns null
		  // until a loaded mapping changes an entry.
		  mainIndications.put(status, status.getDefaultMainIndication());
	  }
  }
  
  /**
   * Lazy creation without synchronization; two threads calling this first at the same time may
   * each build a separate instance.
   */
  public static Config getInstance() {
	  if (instance == null) {
		  instance = new Config();
	  }
	  return instance;
  }
  
  /**
   * Can be called repeatedly; later files overwrite keys already present and adjust the existing
   * mapping instead of replacing it.
   */
  public void loadConfigurationFile(File file) throws IOException {
    Properties properties = new Properties();
    // open the configuration file
    properties.load(new FileInputStream(file));
    String key;
    for (Iterator<?> it = properties.keySet().iterator(); it.hasNext(); ) {
      key = (String) it.next();
      // The mapping key is parsed into mainIndications and never stored in parameters, so
      // getString returns null for it.
      if(ConfigurationKey.Policy.INDICATION_MAPPING_PROPERTY.equals(key)) {
 	     String value = properties.getProperty(key);
	     ConfigurationUtil.parseSubMainIndicationMapping(mainIndications, value);
 	  }
 	  else {
 		  parameters.put(key, properties.getProperty(key));
 	  }
    }
  }
  
  /**
   * Configuration property method for String.
   * @param key from which the property should be taken
   * @return String representation of the property, or null if the key is not existent
   */
  public String getString(String key) {
    return parameters.get(key);
  }
  
  /**
   * Configuration property method for Boolean.
   * @param key from which the property should be taken
   * @return (null if key is not existent),
   * represented boolean
   */
  public Boolean getBoolean(String key) {
     String property = getString(key);
     if (property == null) {
    	 return null;
     }
     // Boolean.valueOf is true only for "true" in any case; "yes", "1" or an empty value all give
     // false.
     return Boolean.valueOf(property);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
     Boolean property = getBoolean(key);
     if (property == null) {
    	 return defaultValue;
     }
     return property.booleanValue();
  }
  
  /**
   * Configuration property method for Integer type.
   * @param key name of the property
   * @return integer value of the property, or null if the key is not existent
   * or the value is not parseable
   */
  public Integer getInteger(String key) {
    String prop = getString(key);
    if(prop == null) {
      return null;
    }
    try {
      // Surrounding whitespace is not trimmed, so " 5" fails to parse and yields null.
      return Integer.valueOf(prop);
    }
    catch(NumberFormatException ex) {
      return null;
    }
  }
  
  public int getInteger(String key, int defaultValue) {
    Integer property = getInteger(key);
    if (property == null) {
   	   return defaultValue;
    }
    return property.intValue();
  }	
  
  public boolean isTimeStampReportRequired() {
	    // Missing key defaults to true; any value other than "true" disables the report.
	    return getBoolean(SVAConstants.TIMESTAMP_REPORT_KEY, true);
  }
  
  public SVAConstants.Status getMainIndication(SubStatus subIndication) {
      return mainIndications.get(subIndication);
  }
  
}
