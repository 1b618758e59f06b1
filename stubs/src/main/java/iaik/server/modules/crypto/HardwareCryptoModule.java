// Stand-in for a device: the crypto module on a hardware security device, which this machine
// lacks. It is a module with no algorithms: it supports no hash, signature or raw signature
// algorithm, and every request fails with AlgorithmUnavailableException.
package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

class HardwareCryptoModule extends JCACryptoModule {

  HardwareCryptoModule(Log log, TransactionId transactionId,
      HardwareCryptoModuleConfiguration configuration) {
    super(log, transactionId);
  }

  public boolean isSupported(Provider[] providers) {
    return false;
  }

  protected MessageDigest getMessageDigestEngine(String algorithmName)
      throws AlgorithmUnavailableException {
    throw unavailable(algorithmName);
  }

  protected Signature getSignatureEngine(String algorithmName) throws AlgorithmUnavailableException {
    throw unavailable(algorithmName);
  }

  protected Signature getRawSignatureEngine(String algorithmName)
      throws AlgorithmUnavailableException {
    throw unavailable(algorithmName);
  }

  protected PublicKey translateKey(PublicKey verificationKey) {
    return verificationKey;
  }

  private AlgorithmUnavailableException unavailable(String algorithmName) {
    return new AlgorithmUnavailableException("No hardware device: " + algorithmName + " unavailable",
        null, getClass().getName() + ":1");
  }
}
