package iaik.server.modules.crypto;

/**
 * Maps the algorithm names of the modules (see iaik.server.modules.algorithms) to the names of
 * the JCA engines that implement them.
 */
public final class Util {

  private Util() {
  }

  /**
   * @return the JCA name of the given hash algorithm; the module's hash names are JCA names.
   */
  public static String getJCAStandardHashName(String algorithmName) {
    return algorithmName;
  }

  /**
   * @return the JCA name of the given signature algorithm, e.g. "SHA256withPLAIN-ECDSA" for
   *         "SHA256withECDSAPlain".
   */
  public static String getJCAStandardSignatureName(String algorithmName) {
    if (algorithmName.endsWith("withECDSAPlain")) {
      return algorithmName.substring(0, algorithmName.length() - 9) + "PLAIN-ECDSA";
    }
    if (algorithmName.equals("ECDSA_X962_C2TNB191V1")) {
      return "SHA1withECDSA";
    }
    return algorithmName;
  }

  /**
   * @return the JCA name of the given raw signature algorithm, which signs prepared data without
   *         hashing it, e.g. "NONEwithRSA" for "RSA".
   */
  public static String getJCAStandardRawSignatureName(String algorithmName) {
    if (algorithmName.equals("ECDSA_X962_C2TNB191V1")) {
      return "NONEwithECDSA";
    }
    if (algorithmName.equals("ECDSAPlain")) {
      return "NONEwithPLAIN-ECDSA";
    }
    return algorithmName.startsWith("NONE") ? algorithmName : "NONEwith" + algorithmName;
  }
}
