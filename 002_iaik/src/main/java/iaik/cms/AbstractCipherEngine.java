/*
 * Holds the javax.crypto Cipher for an engine. Either initCipher overload asks a SecurityProvider
 * for a cipher built from the algorithm ID, mode, key and parameters, and stores it in
 * activeCipher. getCipher and getParameters then read that field. Until initCipher has run, both
 * of them return null.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

abstract class AbstractCipherEngine implements CipherEngine {

  protected Cipher activeCipher;
  
  protected SecurityProvider provider;

  protected AbstractCipherEngine() {
  }
  
  
  public void setSecurityProvider(SecurityProvider provider) {
    this.provider = provider;
  }
  

  public void initCipher(AlgorithmID algoId, int mode, Key key, 
    AlgorithmParameters iv) 
    throws NoSuchAlgorithmException, InvalidKeyException, 
      InvalidAlgorithmParameterException 
  {
    // A null provider field falls back to the default provider on each call, so calling
    // setSecurityProvider later still takes effect.
    SecurityProvider jceProvider = this.provider;
    if (jceProvider == null) {
      jceProvider = SecurityProvider.getSecurityProvider();
    }
    this.activeCipher = jceProvider.getCipher(algoId, mode, key, iv);
  }

  public void initCipher(AlgorithmID algoId, int mode, Key key, 
      AlgorithmParameterSpec iv) 
      throws NoSuchAlgorithmException, InvalidKeyException, 
        InvalidAlgorithmParameterException 
    {
      SecurityProvider jceProvider = this.provider;
      if (jceProvider == null) {
        jceProvider = SecurityProvider.getSecurityProvider();
      }
      this.activeCipher = jceProvider.getCipher(algoId, mode, key, iv);
   }

  public Cipher getCipher() {
    return this.activeCipher;
  }
  
  
  public AlgorithmParameters getParameters() {
    AlgorithmParameters result = null;
    // With no cipher there are no parameters, so null is returned.
    if (this.activeCipher != null) {
      result = this.activeCipher.getParameters();
    }
    return result;
  }
  
}
