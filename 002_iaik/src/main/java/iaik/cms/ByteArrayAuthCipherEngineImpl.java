/*
 * Adds authenticated-encryption data to the byte-array cipher engine and reads the resulting tag
 * through extractMac. The other auth engines share extractMac. It acts only on ciphers from the
 * provider named "IAIK", picks a parameter spec class by the upper-cased algorithm name, and calls
 * that spec's getMac. The GCM and CCM spec classes are cached in static fields; the CBC-CMAC and
 * ChaCha20 classes are looked up on every call.
 */
package iaik.cms;

import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;

import java.lang.reflect.Method;
import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.Cipher;

class ByteArrayAuthCipherEngineImpl extends ByteArrayCipherEngineImpl 
  implements ByteArrayAuthCipherEngine {

  private byte[] additionalAuthData;

  private byte[] mac;

  
  public void setAdditionalAuthData(byte[] aad) {
    this.additionalAuthData = aad;
  }
  
  public byte[] getAdditionalAuthData() {
    return this.additionalAuthData;
  }

  public byte[] getMac() throws CMSCryptoException {
    byte[] result = extractMac(this.activeCipher);
    return result;
  }
  
  public void setMac(byte[] mac) {
    this.mac = mac;
  }
  
  
  /**
   * Returns null when the cipher is null, comes from another provider, has no parameters, or names
   * none of the four algorithm families. A failure while reading a matched spec becomes a
   * CMSCryptoException.
   */
  static byte[] extractMac(Cipher cipher) throws CMSCryptoException {
    byte[] result = null;
    if ((cipher != null) && cipher.getProvider().getName().equals("IAIK")) {
      AlgorithmParameters aps = cipher.getParameters();
      if (aps != null) {
        // Locale.US keeps the upper-casing independent of the default locale, so
        // "aes/gcm/nopadding" becomes "AES/GCM/NOPADDING" and matches the first prefix.
        String name = cipher.getAlgorithm().toUpperCase(java.util.Locale.US);
        if (name.startsWith("AES/GCM") || name.startsWith("AES128/GCM")
            || name.startsWith("AES192/GCM") || name.startsWith("AES256/GCM")) {
          try {
            // The class is loaded on the first GCM call and kept in gcmParamSpecClass for later
            // calls.
            GCMParameterSpec gcmSpec = (GCMParameterSpec) aps.getParameterSpec(gcmParamSpecClass == null 
                ? (gcmParamSpecClass = classForName("iaik.security.cipher.GCMParameterSpec"))
                    : gcmParamSpecClass); 
            if (gcmSpec != null) {
              result = gcmSpec.getMac();
            }
          } catch (Exception ex) {
            throw new CMSCryptoException("Cannot get GCM parameters: " + ex.toString());
          }
        } else if (name.startsWith("AES/CCM") || name.startsWith("AES128/CCM")
                || name.startsWith("AES192/CCM") || name.startsWith("AES256/CCM")) {
          try {
            CCMCMSParameterSpec ccmSpec = (CCMCMSParameterSpec) aps.getParameterSpec(ccmParamSpecClass == null 
                ? (ccmParamSpecClass = classForName("iaik.security.cipher.CCMCMSParameterSpec"))
                    : ccmParamSpecClass); 
            if (ccmSpec != null) {
              result = ccmSpec.getMac();
            }
          } catch (Exception ex) {
            throw new CMSCryptoException("Cannot get GCM parameters: " + ex.toString());
          }
        } else if (name.startsWith("AESCBCCMAC")) {
          try {
            Class cbcCMacParamSpecClass = Class.forName("iaik.security.cipher.CBCCMacParameterSpec");
            AlgorithmParameterSpec paramSpec = aps.getParameterSpec(cbcCMacParamSpecClass);
            if (paramSpec != null) {
              // getMac is found and invoked by reflection, so this code compiles without a
              // reference to the spec class.
              Method getMac = cbcCMacParamSpecClass.getDeclaredMethod("getMac", null);
              result = (byte[]) getMac.invoke(paramSpec, null);
            }
          } catch (Exception ex) {
            throw new CMSCryptoException("Cannot get CBC-CMac parameters: " + ex.toString());
          }          
        } else if (name.startsWith("CHACHA20")) {
          try {
            Class chaChaParamSpecClass = Class.forName("iaik.security.cipher.ChaCha20Poly1305CMSParameterSpec");
            AlgorithmParameterSpec paramSpec = aps.getParameterSpec(chaChaParamSpecClass);
            if (paramSpec != null) {
              Method getMac = chaChaParamSpecClass.getDeclaredMethod("getMac", null);
              result = (byte[]) getMac.invoke(paramSpec, null);
            }
          } catch (Exception ex) {
            throw new CMSCryptoException("Cannot get CBC-CMac parameters: " + ex.toString());
          }          
        }
      }
    }
    return result;
  }
  
  
  /**
   * A missing class becomes NoClassDefFoundError, an Error, so the catch (Exception) blocks in
   * extractMac do not wrap it.
   */
  static Class classForName(String className) {
    Class result;
    try {
      result = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
  }
  
  
  /**
   * Both fields are filled on first use by extractMac and reused afterwards.
   */
  static Class gcmParamSpecClass;
  static Class ccmParamSpecClass;

}
