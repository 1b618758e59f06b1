package iaik.esi.sva;

import java.io.File;
import java.io.InputStream;

/**
 * <b>DO NOT USE THIS CLASS</b><p/>
 * Internal use only for mapping configuration keys
 *
 */
public class LibraryConfiguration extends Configuration {

   /**
    * The same key strings as ConfigurationKey.Library; the two sets must stay in step.
    */
   public static String XML_SCHEMA_LOCATION = "xmlschemaloc";
   public static String CERT_ROOT = "certroot";
   public static String TRUST_ANCHOR_LOC = "trustanchorloc";
   public static String TST_TRUST_ANCHOR_LOC = "tsttrustanchorloc";
   public static String ALTERNATIVE_DP = "altdp";
   public static String PATH_PREFIX = "pathprefix";
   public static String BASE_PATH = "basepath";
   public static String USE_TSL_TRUSTSTORE = "useTslTruststore";
   public static String TST_USE_SIG_TRUSTSTORE = "tstUseSigTruststore";
   public static String TSL_DB_URI = "tslDbUri";

   /**
    * Create a new instance of LibraryConfiguration. This configuration
    * parameters are needed for the initialization of the SVA.
    *
    * @param xmlSchemaLocation Location to all needed XML-Schemas referenced
    *         by the 'schemaLocation' attribute
    * @param certRoot This file of file containing all known certificates,
    *         e.g. certified intermediate sub-CA certs.
    * @param trustAnchorLoc Trust-Anchor certificates or TSL file name.
    * @param altDp Locations of alternate Delta CRLs (URI for JCE)
    * @param pathPrefix A string that should be prefixed to all paths.
    */
   public LibraryConfiguration(String xmlSchemaLocation,
                               String certRoot,
                               String trustAnchorLoc,
                               String tstTrustAnchorLoc,
                               String altDp,
                               String pathPrefix,
                               String basePath) {
      // super() installs the default indication mapping and the empty parameter map that the puts
      // below fill.
      super();

      // These four are stored even when null, so containsKey stays true while
      // getConfigurationParameter still returns null.
      this.configurationParameters.put(LibraryConfiguration.XML_SCHEMA_LOCATION, xmlSchemaLocation);
      this.configurationParameters.put(LibraryConfiguration.CERT_ROOT, certRoot);
      this.configurationParameters.put(LibraryConfiguration.TRUST_ANCHOR_LOC, trustAnchorLoc);
      this.configurationParameters.put(LibraryConfiguration.TST_TRUST_ANCHOR_LOC, tstTrustAnchorLoc);

      if (altDp != null) {
         this.configurationParameters.put(LibraryConfiguration.ALTERNATIVE_DP, altDp);
      }

      if (pathPrefix != null) {
         this.configurationParameters.put(LibraryConfiguration.PATH_PREFIX, pathPrefix);
      }

      // base path is always required
      if (basePath == null) {
         // Defaults to the current directory, so this key is always non-null when built here.
         this.configurationParameters.put(LibraryConfiguration.BASE_PATH, ".");
      } else {
         this.configurationParameters.put(LibraryConfiguration.BASE_PATH, basePath);
      }


   }

   /**
    * Create a new instance of LibraryConfiguration from a given properties
    * file. The file will be only read, not written.
    *
    * @param configFile a valid properties file containing
    *        the configuration parameters
    */
   public LibraryConfiguration(File configFile) {
      super(configFile);
   }

   /**
    * This constructor initializes a LibraryConfiguration from the
    * default configuration file.
    */
   public LibraryConfiguration() {
      // The cast picks the File constructor; null there triggers the default-location lookup.
      super((File) null);
   }

   public LibraryConfiguration(InputStream is) {
      super(is);
   }

}
