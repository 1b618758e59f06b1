/*
 * Creates Cipher instances, either through Cipher.getInstance or through
 * SecurityProvider.createProviderInstance for a given Provider object. A static initializer picks
 * the class that create() instantiates. It uses CipherFactory itself on Java 1.1 or 1.2, when
 * Utils.getIaikProviderVersion() is below 3.17, or when any part of the check throws; otherwise it
 * uses iaik.cms.IaikJCECipher. create() falls back to a plain CipherFactory if instantiation
 * fails.
 */
package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

class CipherFactory {

  static Class cipherClass;

  private static Class factoryClass;

  static {
    try {
      boolean oldVM = false;
      // detect 1.1.x and 1.2.x java VMs
      String vmVersion = (String) System.getProperties().get("java.version");
      if (vmVersion != null) {
        // For example, java.version "1.2.2" gives true, while "1.8.0" gives false.
        oldVM = vmVersion.startsWith("1.1.") || vmVersion.startsWith("1.2.");
      }
      if (oldVM || Utils.getIaikProviderVersion() < 3.17) {
        factoryClass = CipherFactory.class;
      } else {
        factoryClass = Class.forName("iaik.cms.IaikJCECipher");
      }
    } catch (Throwable t) {
      factoryClass = CipherFactory.class;
    }
  }

  static CipherFactory create() {
    CipherFactory factory = null;

    try {
      // newInstance needs an accessible no-argument constructor. A failed cast to CipherFactory is
      // caught below as well.
      factory = (CipherFactory) factoryClass.newInstance();
    } catch (Throwable t) {
      factory = new CipherFactory();
    }

    return factory;
  }

  public CipherFactory() {
  }

  public Cipher getCipher(String algorithm, String provider)
      throws NoSuchPaddingException, NoSuchAlgorithmException,
      NoSuchProviderException {
    // A null provider name takes the first installed provider that offers the algorithm.
    Cipher cipher = (provider == null) ? Cipher.getInstance(algorithm)
        : Cipher.getInstance(algorithm, provider);
    return cipher;
  }

  public Cipher getCipher(String algorithm, java.security.Provider provider)
      throws NoSuchPaddingException, NoSuchAlgorithmException,
      NoSuchProviderException {
    Cipher result;
    if (provider == null) {
      result = Cipher.getInstance(algorithm);
    } else {
      try {
        result = (Cipher) SecurityProvider.createProviderInstance(algorithm,
            "Cipher", cipherClass == null ? (cipherClass = classForName("javax.crypto.Cipher"))
                : cipherClass, provider);
      } catch (NoSuchMethodException ex) {
        throw new NoSuchAlgorithmException("Cannot get " + algorithm
            + " Cipher engine for provider " + provider.getName() + ": "
            + ex.toString());
      }
    }
    return result;
  }

  static Class classForName(String className) {
    Class result;
    try {
      result = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
  }

}
