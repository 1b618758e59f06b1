package iaik.server.modules.crypto;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * A crypto module in software: the JCA providers that its configuration names are installed,
 * and the engines come from the installed providers.
 */
class SoftwareCryptoModule extends JCACryptoModule {

  /**
   * @param log the log to write to. May be null.
   * @param transactionId the ID of the current transaction. May be null.
   * @param configuration the configuration naming the providers to install. May be null.
   */
  protected SoftwareCryptoModule(Log log, TransactionId transactionId,
      SoftwareCryptoModuleConfiguration configuration) {
    super(log, transactionId);
    // A null configuration or a null provider array installs nothing.
    Provider[] providers = (configuration != null) ? configuration.getProvidersToInstall() : null;
    if (providers != null) {
      for (int i = 0; i < providers.length; i++) {
        // addProvider does nothing for a provider of a name already installed.
        if (Security.addProvider(providers[i]) >= 0 && log_ != null) {
          log_.debug(transactionId_, "Installed provider " + providers[i].getName(), null);
        }
      }
    }
  }

  /** Every installed provider is a software provider, so any one of them will do. */
  public boolean isSupported(Provider[] providers) {
    // Only an empty array is unsupported; the providers themselves are not inspected.
    return providers.length > 0;
  }

  protected MessageDigest getMessageDigestEngine(String algorithmName)
    throws AlgorithmUnavailableException
  {
    try {
      // Names outside the supported list are refused before JCA is asked, so an installed provider
      // cannot add algorithms to this module.
      if (getSupportedHashAlgorithms().contains(algorithmName)) {
        return MessageDigest.getInstance(Util.getJCAStandardHashName(algorithmName));
      }
    } catch (NoSuchAlgorithmException ex) {
      // reported below
    }
    // Reached both for an unsupported name and when no installed provider has the engine; the
    // suffixes ":1" to ":3" tell the three lookups apart.
    throw unavailable("hash", algorithmName, ":1");
  }

  protected Signature getSignatureEngine(String algorithmName)
    throws AlgorithmUnavailableException
  {
    try {
      if (getSupportedSignatureAlgorithms().contains(algorithmName)) {
        return Signature.getInstance(Util.getJCAStandardSignatureName(algorithmName));
      }
    } catch (NoSuchAlgorithmException ex) {
      // reported below
    }
    throw unavailable("signature", algorithmName, ":2");
  }

  protected Signature getRawSignatureEngine(String algorithmName)
    throws AlgorithmUnavailableException
  {
    try {
      if (getSupportedRawSignatureAlgorithms().contains(algorithmName)) {
        return Signature.getInstance(Util.getJCAStandardRawSignatureName(algorithmName));
      }
    } catch (NoSuchAlgorithmException ex) {
      // reported below
    }
    throw unavailable("raw signature", algorithmName, ":3");
  }

  /**
   * Re-encodes the key with the key factory of its algorithm, so that the engines of any
   * provider accept it; a key no factory can read is returned as it is.
   */
  protected PublicKey translateKey(PublicKey verificationKey)
    throws AlgorithmUnavailableException
  {
    try {
      // Needs the X.509 SubjectPublicKeyInfo encoding; a key with another encoding, or with none,
      // ends in the catch.
      return KeyFactory.getInstance(verificationKey.getAlgorithm()).generatePublic(
          new X509EncodedKeySpec(verificationKey.getEncoded()));
    } catch (Exception ex) {
      // Any failure, including a missing key factory, keeps the original key, so this method never
      // throws.
      return verificationKey;
    }
  }

  private AlgorithmUnavailableException unavailable(String kind, String algorithmName,
      String place) {
    String message = "The requested " + kind + " algorithm is unavailable: " + algorithmName;
    if (log_ != null) {
      log_.error(transactionId_, message, null);
    }
    // getClass() names the runtime class, so a subclass reports its own name plus the suffix.
    return new AlgorithmUnavailableException(message, null, getClass().getName() + place);
  }
}
