package iaik.cms;

/**
 * DebugCMS class holding the library version and the debug mode of the CMS library.
 */
public class DebugCMS {

  /**
   * The version of the software.
   */
  public static final double LIBRARY_VERSION = 6.1;

  /**
   * The string representation of the software version.
   */
  public static final String LIBRARY_VERSION_STRING = "6.1 MOA Version";

  /**
   * Has the banner already been printed?
   */
  private static boolean bannerPrinted = false;

  static {
    // The banner is printed as soon as the class is loaded.
    printBanner();
  }

  /**
   * Returns if the debug mode is on or off. Prints the banner if it was not printed yet.
   *
   * @return boolean always false, the debug mode is switched off.
   */
  public static boolean getDebugMode() {
    // The result is always false; the call only guarantees the banner was printed.
    printBanner();
    return false;
  }

  /**
   * Only static members are used, so no instances are created.
   */
  private DebugCMS() {
    // nothing to do
  }

  /**
   * Prints the startup message for the CMS library once.
   */
  static synchronized void printBanner() {
    // Being synchronized with the flag means the banner prints once per loaded class, even with
    // concurrent callers.
    if (bannerPrinted) {
      return;
    }
    bannerPrinted = true;
    String[] banner = {
        "******************************************************************************",
        "***                                                                        ***",
        "***                    Welcome to the IAIK CMS Library                     ***",
        "***                                                                        ***",
        "*** This version of IAIK CMS is licensed for use within the MOA SP/SS      ***",
        "*** and MOA ID context only. Any other use of this software is prohibited. ***",
        "*** For details please see https://vendor.example/sales/.                  ***",
        "*** This message does not appear in the registered commercial version.     ***",
        "***                                                                        ***",
        "******************************************************************************", ""};
    System.err.println();

    for (int i = 0; i < banner.length; i++) {
      System.err.println(banner[i]);
    }

    System.err.println();

  }

  /**
   * Returns the version of this library as a double value.
   *
   * @return double The version how a double.
   */
  public static double getVersion() {
    return LIBRARY_VERSION;
  }

  /**
   * Returns the version of this library as a String
   *
   * @return String The version how a String.
   */
  public static String getVersionAsString() {
    return LIBRARY_VERSION_STRING;
  }
}
