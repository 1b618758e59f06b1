package iaik.esi.sva;

import java.io.File;
import java.io.InputStream;

/**
 * Global access point that pairs the current policy configuration with an optional library
 * configuration.
 */
public class ConfigurationAdapter {

   private static ConfigurationAdapter instance = null;

   /**
    * Holds the current policy-configuration
    */
   private Configuration configuration = null;

   /**
    * Holds the library-configuration
    */
   private LibraryConfiguration libraryConfiguration = null;

   static {
      // add license key warning for SVA
      System.err.println("******************************************************************************");
      // Runs once when the class is first loaded, before any instance exists.
      System.err.println("***                                                                        ***");
      System.err.println("***                Welcome to the IAIK SigVal Library                      ***");
      System.err.println("***                                                                        ***");
      System.err.println("***  This version of IAIK SigVal is licensed  for educational and research ***");
      System.err.println("***  use and evaluation only. Commercial  use of this software is          ***");
      System.err.println("***  prohibited. For more details  please see                              ***");
      System.err.println("***  http://vendor.example/sales/licences/. This message  does not appear  ***");
      System.err.println("***  in the registered  commercial version.                                ***");
      System.err.println("***                                                                        ***");
      System.err.println("******************************************************************************");
      System.err.println();
   }

   /**
    * Lazy creation without synchronization; concurrent first calls may each build an adapter.
    */
   public static ConfigurationAdapter instance() {
      if (instance == null) {
         instance = new ConfigurationAdapter();
      }

      return instance;

   }

   /**
    * Loads through the system property, working directory file and bundled resource chain;
    * failures give an empty configuration.
    */
   private ConfigurationAdapter() {
      // init the configuration with the default values
      this.configuration = new Configuration((File) null);
   }

   /**
    * Override the LibraryConfiguration with new values. e.g. from an initializer
    *
    * @param libraryConfiguration
    */
   public void setLibraryConfig(LibraryConfiguration libraryConfiguration) {
      this.libraryConfiguration = libraryConfiguration;
   }

   /**
    * Returns the library configuration.
    *
    * @return LibraryConfiguration of the current engine.
    */
   public LibraryConfiguration getLibraryConfig() {
      return this.libraryConfiguration;
   }

   /**
    * Override the current policy configuration with a custom one.
    *
    * @param conf a new Configuration
    */
   public void overrideFilePolicy(PolicyConfiguration conf) {
      // Accepts only a PolicyConfiguration; the stream overload builds a plain Configuration.
      this.configuration = conf;
   }

   /**
    * override the policy configuration with the configuration
    * in form of a stream
    *
    * @param conf - a new configuration
    */
   public void overrideFilePolicy(InputStream conf) {
      this.configuration = new Configuration(conf);
   }

   /**
    * retrieves a String from the <code>Configuration</code> map with given key.
    *
    * @param key
    * @return the value
    */
   public String getString(String key) {
      return this.configuration.getConfigurationParameter(key);
   }

   /**
    * retrieves a String from the <code>LibraryConfiguration</code> map with given key.
    *
    * @param key
    * @return the value
    */
   public String getLibraryString(String key) {
      // libraryConfiguration is null until setLibraryConfig is called, so every getLibrary method
      // throws NullPointerException before then.
      return this.libraryConfiguration.getConfigurationParameter(key);
   }

   /**
    * Concatenates the value parsed with 'key' to the value of pathPrefix to
    * one path-String
    *
    * @param key The key which value should be prefixed with 'PATH_PREFIX'.
    * @return concatenated String
    */
   public String getPath(String key) {
      // The prefix comes from the policy configuration, not the library one. Example: prefix
      // "/opt" and value "certs" give "/opt/certs".
      String prefix = this.configuration.getConfigurationParameter(LibraryConfiguration.PATH_PREFIX);

      if ((prefix != null) && (this.configuration.getConfigurationParameter(key) != null)) {
         // Joined with a literal slash, so a prefix ending in "/" gives a double slash.
         return prefix + "/" + this.configuration.getConfigurationParameter(key);
      } else {
         return this.configuration.getConfigurationParameter(key);
      }
   }

   /**
    * Concatenates the value parsed with 'key' to the value of pathPrefix to
    * one path-String
    *
    * @param key The key which value should be prefixed with 'PATH_PREFIX'.
    * @return concatenated String
    */
   public String getLibraryPath(String key) {
      String prefix = this.libraryConfiguration.getConfigurationParameter(LibraryConfiguration.PATH_PREFIX);

      if ((prefix != null) && (this.libraryConfiguration.getConfigurationParameter(key) != null)) {
         return prefix + "/" + this.libraryConfiguration.getConfigurationParameter(key);
      } else {
         return this.libraryConfiguration.getConfigurationParameter(key);
      }
   }

   /**
    * Simple wrap around of Integer.parseInt();
    *
    * @param key
    * @return the parsed integer value
    */
   public int getInt(String key) {
      if (this.configuration.getConfigurationParameter(key) == null) {
         // Missing keys read as 0; a present but non-numeric value throws NumberFormatException.
         return 0;
      }

      return Integer.parseInt(this.configuration.getConfigurationParameter(key));
   }

   /**
    * Simple wrap around of Boolean.parseBoolean();
    *
    * @param key
    * @return the parsed boolean value
    */
   public boolean getBoolean(String key) {
      if (this.configuration.getConfigurationParameter(key) == null) {
         // Missing keys read as false, which differs from Config.isTimeStampReportRequired, where
         // a missing key defaults to true.
         return false;
      }

      return Boolean.parseBoolean(this.configuration.getConfigurationParameter(key));
   }

   /**
    * Simple wrap around of Boolean.parseBoolean();
    *
    * @param key
    * @return the parsed boolean value
    */
   public boolean getLibraryBoolean(String key) {
      if (this.libraryConfiguration.getConfigurationParameter(key) == null) {
         return false;
      }

      return Boolean.parseBoolean(this.libraryConfiguration.getConfigurationParameter(key));
   }

   /**
    * retrieves a String from the <code>LibraryConfiguration</code> map with given key
    * and parses it to an integer.
    *
    * @param key
    * @return the parsed integer value
    */
   public int getLibraryInt(String key) {
      if (this.libraryConfiguration.getConfigurationParameter(key) == null) {
         return 0;
      }

      return Integer.parseInt(this.libraryConfiguration.getConfigurationParameter(key));
   }

   /**
    * reloads configuration from default .svaconfig file
    */
   public void reloadDefaultConfiguration() {
      // Replaces any configuration set through overrideFilePolicy.
      this.configuration = new Configuration((File) null);
   }

   /**
    * Returns wether or not the library-configuration is set up.
    *
    * @return true if set
    */
   public boolean isConfigured() {
      // Checks only the library configuration; the policy configuration is not considered.
      if (this.libraryConfiguration == null) {
         return false;
      }

      return this.libraryConfiguration.isConfigured();
   }

   /**
    * Returns the current configuration.
    *
    * @return the current configuration
    */
   public Configuration getConfig() {
      return this.configuration;
   }
}
