/*
 * Signs and verifies digests computed elsewhere, building on IaikProvider. For RSA names accepted
 * by isRsaAlgorithm, signing wraps the digest algorithm and hash in a DigestInfo and runs it
 * through a PKCS#1 private-key cipher. Verifying reverses this with the public key, decodes the
 * DigestInfo, checks the algorithm and compares the digest bytes. Signing for any other algorithm
 * goes to the superclass. Verification handles RSASSA-PSS, the DSA names and ECDSA itself by
 * feeding the hash to raw signature engines, and throws for anything else.
 */
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;

/**
 * Interface to security services contained in an crypto component
 * which only supports raw mechanisms and hash update.
 */
public class IaikCCProvider extends IaikProvider {

  /**
   * Create a new default IaikCCProvider.
   */
  public IaikCCProvider() {
  }

  /**
   * Create a new IaikCCProvider.
   *
   * @param addIaikProvider passed on to the IaikProvider constructor.
   */

  public IaikCCProvider (boolean addIaikProvider) {
    super(addIaikProvider);
  }

  /**
   * The digest algorithm is encoded into the RSA DigestInfo. It must be the one that produced the
   * hash, or verification fails on the algorithm check.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm,
                                           AlgorithmID digestAlgorithm,
                                           PrivateKey privateKey, byte[] hash)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    // This stays null, so getCipher always receives null AlgorithmParameters here.
    Object parameterSpec = null;
    String signatureAlgorithmName = signatureAlgorithm.getImplementationName();
    byte[] signatureValue = null;
    if (isRsaAlgorithm(signatureAlgorithmName, true)) {
      DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);
      byte[] digestInfoValue = digestInfo.toByteArray();
      try {
        Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Sign", Cipher.ENCRYPT_MODE,
                privateKey, (AlgorithmParameters) parameterSpec);
        signatureValue = cipher.doFinal(digestInfoValue);
      } catch (Exception ex) {
        // Any failure in cipher lookup, initialisation or doFinal is rethrown as
        // SignatureException carrying the cause's text.
        throw new SignatureException("Cannot calculate RSA siganture: " + ex.toString());
      }
    } else {
      signatureValue
          = super.calculateSignatureFromHash(
              signatureAlgorithm, digestAlgorithm, privateKey, hash);
    }

    return signatureValue;
  }

  /**
   * Unlike signing, verification never delegates to the superclass: every branch either yields a
   * result or throws.
   */
  public boolean verifySignatureFromHash(
      AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PublicKey publicKey, byte[] hash, byte[] signatureValue)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    Object parameterSpec = null;
    boolean verified = false;
    String signatureAlgorithmName = signatureAlgorithm.getImplementationName();
    if (isRsaAlgorithm(signatureAlgorithmName, true)) {
      byte[] digestInfoValue = null;
      try {
        Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Verify", Cipher.DECRYPT_MODE,
                    publicKey, (AlgorithmParameters) parameterSpec);
        // Decrypting with the public key recovers the DigestInfo encoding that the signer's
        // private-key operation produced.
        digestInfoValue = cipher.doFinal(signatureValue);
      } catch (Exception ex) {
        throw new SignatureException("Cannot verify RSA signature: " + ex.toString());
      }
      DigestInfo digestInfo;
      try {
        digestInfo = new DigestInfo(digestInfoValue);
      } catch (CodingException ex) {
        throw new SignatureException("Error decoding DigestInfo: " + ex.toString());
      }
      // The algorithm check makes a hash from a different digest algorithm fail even when its
      // bytes happen to match.
      if (!digestInfo.checkDigestAlgorithm(digestAlgorithm)) {
        throw new SignatureException("Digest algorithm mismatch!");
      }
      // The result is true only when the recovered digest equals the supplied hash block.
      verified = CryptoUtils.equalsBlock(hash, digestInfo.getDigest());
    } else if (signatureAlgorithmName.equals("RSASSA-PSS")) {
      // mode 2: verify
      Signature sigEngine = getSignature("RawRSASSA-PSS", 2, publicKey);
      try {
        // PSS parameters are taken from the algorithm ID. When it carries none, no parameters are
        // set on the engine.
        AlgorithmParameterSpec pssParams = getAlgorithmParameterSpec(signatureAlgorithm);
        if (pssParams != null) {
          setSignatureParameters(sigEngine, pssParams);
        }
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: " + ex.toString());
      }
      // The raw engine is fed the precomputed hash, not the message.
      sigEngine.update(hash);
      verified = sigEngine.verify(signatureValue);
    } else if (signatureAlgorithmName.equals("SHA-1/DSA")
               || signatureAlgorithmName.equals("SHA/DSA")
               || signatureAlgorithmName.equals("SHA224withDSA")
               || signatureAlgorithmName.equals("SHA256withDSA")
               || signatureAlgorithmName.equals("SHA384withDSA")
               || signatureAlgorithmName.equals("SHA512withDSA")
               || signatureAlgorithmName.equals("DSA")) {
      // Every DSA name variant shares the raw DSA engine because hashing is already done. The
      // digestAlgorithm argument is not consulted in this branch.
      Signature sigEngine = getSignature("RawDSA", 2, publicKey);
      sigEngine.update(hash);
      verified = sigEngine.verify(signatureValue);
    } else if (signatureAlgorithmName.equals("ECDSA")) {
      Signature sigEngine = getSignature("RawECDSA", 2, publicKey);
      sigEngine.update(hash);
      verified = sigEngine.verify(signatureValue);
    } else {
      // Anything else is rejected and not passed up to the parent class.
      throw new NoSuchAlgorithmException(
          "Algorithm " + signatureAlgorithm.getAlgorithm().getName() + " not supported!");
    }

    return verified;
  }

}
