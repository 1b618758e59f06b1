// Stand-in for an outside library class (iaik.security.provider.IAIK): the JCA provider named
// "IAIK". Its own services (SP 800-90 randoms, ESDH, the CMS authenticated ciphers, PBKDF2,
// raw PKCS#1 v1.5 verification, RSASSA-PSS parameters and signatures, the CMS AES key wraps) are
// the stand-ins of iaik.security.*; every other algorithm name is handed on to the JDK's or
// BouncyCastle's service of that name.
package iaik.security.provider;

import iaik.security.cipher.AEADCipherSpi;
import iaik.security.cipher.AEADParams;
import iaik.security.cipher.AESKeyWrap;
import iaik.security.cipher.PBKDF2KeyGenerator;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKeyAgreement;
import iaik.security.dh.ESDHKeyFactory;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.random.SP80090Random;
import iaik.security.rsa.RSAPssParameters;
import iaik.security.rsa.RSAPssSignature;
import iaik.security.rsa.RawRSAPkcs1v15Signature;

import java.security.Security;

public final class IAIK extends DelegatingProvider {

  private static IAIK instance;

  public IAIK() {
    super("IAIK", "6.0", "IAIK provider stand-in (JDK and BouncyCastle engines)");
    rename("3DES", "DESede");
    rename("AES128", "AES");
    rename("AES192", "AES");
    rename("AES256", "AES");
    rename("CAST128", "CAST5");
    // BouncyCastle's ciphers also take keys named otherwise than "AES"/"DESede" (ECIES keys)
    preferBouncyCastle("AES128", "AES192", "AES256", "DESede", "3DES");
    rename("RawRSA", "NONEwithRSA");
    rename("RawECDSA", "NONEwithECDSA");
    rename("HmacSHA", "HmacSHA1");
    rename("RSAES-OAEP", "OAEP");
    // CMS AES key wraps (RFC 3394), each for keys of its own length
    add("Cipher", "AESWrapAES", () -> new AESKeyWrap(16));
    add("Cipher", "AES192WrapAES192", () -> new AESKeyWrap(24));
    add("Cipher", "AES256WrapAES256", () -> new AESKeyWrap(32));
    for (String bits : new String[] { "1", "224", "256", "384", "512" }) {
      rename("HmacSHA-" + bits, "HmacSHA" + bits);
      String hash = "SHA" + bits;
      add("SecureRandom", hash + "PRNG-SP80090", () -> new SP80090Random.Drbg(hash));
      add("SecureRandom", hash + "PRNG-FIPS186", () -> new SP80090Random.Drbg(hash));
    }
    for (String mode : new String[] { "GCM", "CCM" }) {
      add("Cipher", "AES/" + mode + "/NoPadding", () -> new AEADCipherSpi(mode), "AES/" + mode,
          "AES128/" + mode + "/NoPadding", "AES192/" + mode + "/NoPadding",
          "AES256/" + mode + "/NoPadding");
      add("AlgorithmParameters", mode, () -> new AEADParams(mode), "AES/" + mode);
    }
    add("Cipher", "ChaCha20-Poly1305", () -> new AEADCipherSpi("ChaCha20-Poly1305"),
        "ChaCha20Poly1305", "1.2.840.113549.1.9.16.3.18");
    add("AlgorithmParameters", "ChaCha20-Poly1305", () -> new AEADParams("ChaCha20-Poly1305"),
        "ChaCha20Poly1305", "1.2.840.113549.1.9.16.3.18");
    add("KeyGenerator", "PBKDF2", PBKDF2KeyGenerator::new, "1.2.840.113549.1.5.12");
    add("KeyPairGenerator", "DH", DHKeyPairGenerator::new, "DiffieHellman");
    add("KeyPairGenerator", "ESDH", ESDHKeyPairGenerator::new);
    add("KeyFactory", "ESDH", ESDHKeyFactory::new, "1.2.840.10046.2.1",
        "OID.1.2.840.10046.2.1");
    add("KeyAgreement", "ESDH", ESDHKeyAgreement::new, "SSDH", "1.2.840.113549.1.9.16.3.5",
        "1.2.840.113549.1.9.16.3.10");
    add("Signature", "RawRSASSA-PKCS1-v1_5", RawRSAPkcs1v15Signature::new);
    add("AlgorithmParameters", "RSASSA-PSS", RSAPssParameters::new, "RSA-PSS",
        "1.2.840.113549.1.1.10", "OID.1.2.840.113549.1.1.10");
    for (String hash : new String[] { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512",
        "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" }) {
      add("Signature", hash.replace("SHA-", "SHA") + "withRSAandMGF1",
          () -> new RSAPssSignature(hash));
    }
    forward("MessageDigest", "SHA", "SHA1", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512",
        "SHA224", "SHA256", "SHA384", "SHA512",
        "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512", "MD5", "RIPEMD160", "WHIRLPOOL", "SHAKE256");
    forward("Mac", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512");
    forward("Signature", "RawRSA", "RawRSASSA-PSS", "RawDSA", "RawECDSA", "RSASSA-PSS");
    forward("Cipher", "RSA/ECB/PKCS1Padding", "AES", "DESede", "3DES", "RC2", "AESWrap",
        "DESedeWrap");
    forward("KeyAgreement", "DH");
    forward("CertificateFactory", "X509");
  }

  public static synchronized IAIK getInstance() {
    if (instance == null) {
      instance = new IAIK();
    }
    return instance;
  }

  /** Adds the provider at the end of the JCA's list, if no provider named "IAIK" is there. */
  public static void addAsProvider() {
    if (Security.getProvider("IAIK") == null) {
      Security.addProvider(getInstance());
    }
  }
}
