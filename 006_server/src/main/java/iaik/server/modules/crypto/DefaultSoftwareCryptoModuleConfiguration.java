package iaik.server.modules.crypto;

import java.io.InputStream;
import java.net.URL;
import java.security.Provider;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class provides default behaviour for extracting bulk information from 
 * a configuration.
 * 
 */
public class DefaultSoftwareCryptoModuleConfiguration implements
    SoftwareCryptoModuleConfiguration
{
  /** A key for extracting the names of the provider classes to load from a
   * configuration list. */
  protected static final String CONFIG_KEY_PROVIDER_CLASSES_TO_INSTALL =
      "ProviderClassesToInstall";

  /** The name of the IAIK ECC provider. */
  protected static final String IAIK_ECC_PROVIDER_NAME =
      "iaik.security.ecc.provider.ECCProvider";

  /** The name of the IAIK ECCelerate provider. */
  protected static final String IAIK_ECCELERATE_PROVIDER_NAME =
      "iaik.security.ec.provider.ECCelerate";

  /** A hard coded value for the provider class names to load into the
   * platform (ECC provider, IAIK provider). */
  protected static final String DEFAULT_ECC_PROVIDER_CLASSES =
      "iaik.security.provider.IAIK, " + IAIK_ECC_PROVIDER_NAME;
      
  /** A hard coded value for the provider class names to load into the
   * platform (ECCelerate provider, IAIK provider). */
  protected static final String DEFAULT_ECCELERATE_PROVIDER_CLASSES =
      "iaik.security.provider.IAIK, " + IAIK_ECCELERATE_PROVIDER_NAME;
      
  
  /** A hard coded value for the location to load the default configuration
   * properties from. */
  protected static final String DEFAULT_CONFIGURATION_PROPERTIES =
      "iaik/server/modules/crypto/DefaultSoftwareCryptoModuleConfiguration.properties";

  
  ////////////////////////////////////////////////////////////////
  // member variables.
  ////////////////////////////////////////////////////////////////

  /** A preprocessed configuration list. */
  protected Properties configuration_;

  
  
  ////////////////////////////////////////////////////////////////
  // methods.
  ////////////////////////////////////////////////////////////////

  
  /**
   * The protected default constructor. Creates a configuration without an
   * explicitly given configuration list.
   */
  protected DefaultSoftwareCryptoModuleConfiguration() {
    // Delegating with null gives the resource-file defaults with no caller overrides.
    this(null);
  }


  /**
   * Initializes internal structures from the given configuration list and the
   * default values contained in a <CODE>Properties</CODE> object parsed
   * from a file "DefaultSoftwareCryptoModuleConfiguration.properties" if that
   * is present.
   * 
   * @param configuration A list or <CODE>Properties</CODE> object. May be null.
   */
  public DefaultSoftwareCryptoModuleConfiguration(Map configuration) {
    // Default: An empty properties list.
    Properties hardcodedDefaultProperties = new Properties();
    // Three layers are chained through Properties defaults: an empty base, then the resource file,
    // then the given map. getProperty checks the top layer first and falls back downwards, so if
    // both the file and the map set ProviderClassesToInstall, the map's value wins.
    Properties configurationProperties = hardcodedDefaultProperties;
    
    // Overriding the default: The properties from a resource file.
    try {
      // A missing resource gives a null URL. The resulting exception is swallowed like any other
      // error, leaving only the empty base layer.
      URL propertyURL = getClass().getClassLoader().getResource(
          DEFAULT_CONFIGURATION_PROPERTIES);
      InputStream propertyInputStream = propertyURL.openStream();
      Properties configuredDefaultProperties = new Properties(
          configurationProperties);
      configuredDefaultProperties.load(propertyInputStream);
      configurationProperties = configuredDefaultProperties;
    }
    catch (Throwable tmpThrowable) {
      // Ignore any errors and continue trying.
    }
    
    // The configuration object. Overriding everything.
    Properties providedDefaultProperties 
        = new Properties(configurationProperties);
    if (configuration != null) {
      // putAll copies entries into the top layer. An entry whose value is not a String is ignored
      // by getProperty, which then falls through to the file's value for that key.
      providedDefaultProperties.putAll(configuration);
    }
    configurationProperties = providedDefaultProperties;
    
    configuration_ = configurationProperties;
  }
  
  
  /**
   * Gets instances of the crypto providers for IAIK-JCE. The configuration
   * may contain a value with one or more class names in the key
   * "ProviderClassesToInstall".
   * 
   * @return instances of the provider classes to install in the Java
   * security framework. May be null.
   */
  public Provider[] getProvidersToInstall() {
    Provider[] result = null;

    String providerClassNames = configuration_
        .getProperty(CONFIG_KEY_PROVIDER_CLASSES_TO_INSTALL);
    if (providerClassNames != null) {
      // Commas and spaces both separate names, so "a.B, c.D" yields the classes a.B and c.D in
      // that order. A value made only of separators yields an empty array, not null.
      StringTokenizer tokenizer = new StringTokenizer(providerClassNames, ", ");
      Vector classNameVector = new Vector(4);
      while (tokenizer.hasMoreTokens()) {
        String className = tokenizer.nextToken();
        try {
          // The class must be loadable by Class.forName here and have a public no-argument
          // constructor. A class that is not a Provider fails the cast, which is also caught
          // below.
          Class providerClass = Class.forName(className);
          Provider providerInstance = (Provider) providerClass.newInstance();
          classNameVector.add(providerInstance);
        }
        catch (Exception ex){
          // One failing name aborts the whole call, and no partial array is returned.
          throw new ConfigurationException(
              "Could not instantiate configured crypto provider class: " 
              + className, ex, getClass().getName() + ":1");
        }
      }
      result = (Provider[]) classNameVector.toArray(
          new Provider[classNameVector.size()]);
    }

    // The result is null only when the key is absent from all three layers.
    return result;
  }


}
