/*
 * Signs CMS content for a server by delegating the private-key operation to a key module entry,
 * named by a key ID, and hashing to a crypto module. A static table maps JCA-style signature names
 * such as SHA256withRSA to pairs of signature and digest algorithm IDs.
 * calculateSignatureFromSignedAttributes either hashes locally and goes through
 * calculateSignatureFromHash (plain RSA), or hands the whole data to the key module. Both paths
 * end in setSignatureAlgorithmParameters, which writes RSASSA-PSS parameters into the caller's
 * signature AlgorithmID so the encoded SignerInfo carries them. Key module and crypto module
 * exceptions are translated into the standard JCA signature exceptions.
 */
package iaik.server.modules.cmssign;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.OutputStreamHashEngine;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.server.modules.cmsverify.CMSSecurityProvider;
import iaik.server.modules.crypto.AlgorithmUnavailableException;
import iaik.server.modules.crypto.CryptoModule;
import iaik.server.modules.keys.KeyEntryID;
import iaik.server.modules.keys.KeyModule;
import iaik.server.modules.keys.PrivateKeyEntry;
import iaik.server.modules.keys.SignatureValueCreationException;
import iaik.server.modules.keys.UnknownKeyException;
import iaik.utils.Util;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CMSSigSecurityProvider extends CMSSecurityProvider {

    /**
     * Shared logger for this signing module; the static initializer uses it to report RSA-PSS
     * entries it could not register.
     */
    protected static Log log_ = LogFactory.getLog("cms_sign");
    /**
     * Table keyed by signature name, filled once in the static initializer and only read
     * afterwards through getSignatureAlgorithm; the initial capacity of 7 is a hint and the map
     * grows past it.
     */
    private static final HashMap CMS_SIGNATURE_ALGORITHMS = new HashMap(7);
    /**
     * Module that holds the private key and performs every signing operation; the PrivateKey
     * argument of the signing methods is never used to sign.
     */
    private KeyModule keyModule_;
    /**
     * Identifies the key module entry used for signing and for looking up the signing certificate
     * chain.
     */
    KeyEntryID keyID_;

    static {
        // Each digest ID is cloned before its encoding flag is changed so the shared AlgorithmID
        // constants stay untouched; digest IDs here omit absent parameters instead of writing
        // NULL.
        AlgorithmID sha1 = (AlgorithmID) AlgorithmID.sha1.clone();
        sha1.encodeAbsentParametersAsNull(false);
        AlgorithmID sha224 = (AlgorithmID) AlgorithmID.sha224.clone();
        sha224.encodeAbsentParametersAsNull(false);
        AlgorithmID sha256 = (AlgorithmID) AlgorithmID.sha256.clone();
        sha256.encodeAbsentParametersAsNull(false);
        AlgorithmID sha384 = (AlgorithmID) AlgorithmID.sha384.clone();
        sha384.encodeAbsentParametersAsNull(false);
        AlgorithmID sha512 = (AlgorithmID) AlgorithmID.sha512.clone();
        sha512.encodeAbsentParametersAsNull(false);
        AlgorithmID sha3_224 = (AlgorithmID) AlgorithmID.sha3_224.clone();
        sha3_224.encodeAbsentParametersAsNull(false);
        AlgorithmID sha3_256 = (AlgorithmID) AlgorithmID.sha3_256.clone();
        sha3_256.encodeAbsentParametersAsNull(false);
        AlgorithmID sha3_384 = (AlgorithmID) AlgorithmID.sha3_384.clone();
        sha3_384.encodeAbsentParametersAsNull(false);
        AlgorithmID sha3_512 = (AlgorithmID) AlgorithmID.sha3_512.clone();
        sha3_512.encodeAbsentParametersAsNull(false);
        AlgorithmID ripeMD160 = (AlgorithmID) AlgorithmID.ripeMd160.clone();
        ripeMD160.encodeAbsentParametersAsNull(false);
        AlgorithmID whirlpool = (AlgorithmID) AlgorithmID.whirlpool.clone();
        whirlpool.encodeAbsentParametersAsNull(false);

        // The rsaEncryption ID writes absent parameters as NULL, unlike the digest IDs, and one
        // instance is shared by every plain RSA entry below.
        AlgorithmID rsa = (AlgorithmID) AlgorithmID.rsaEncryption.clone();
        rsa.encodeAbsentParametersAsNull(true);
        AlgorithmID dsa = (AlgorithmID) AlgorithmID.dsaWithSHA.clone();
        dsa.encodeAbsentParametersAsNull(false);
        // Only ecdsa-with-SHA1 among the ECDSA IDs is set to encode absent parameters as NULL; all
        // later ECDSA and plain ECDSA IDs omit them.
        AlgorithmID ecdsaWithSHA1 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA1.clone();
        ecdsaWithSHA1.encodeAbsentParametersAsNull(true);
        AlgorithmID ecdsaWithSHA224 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA224.clone();
        ecdsaWithSHA224.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA256 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA256.clone();
        ecdsaWithSHA256.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA384 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA384.clone();
        ecdsaWithSHA384.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA512 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA512.clone();
        ecdsaWithSHA512.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA3_224 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA3_224.clone();
        ecdsaWithSHA3_224.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA3_256 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA3_256.clone();
        ecdsaWithSHA3_256.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA3_384 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA3_384.clone();
        ecdsaWithSHA3_384.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaWithSHA3_512 = (AlgorithmID) AlgorithmID.ecdsa_With_SHA3_512.clone();
        ecdsaWithSHA3_512.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaPlainWithRIPEMD160 = (AlgorithmID) AlgorithmID.ecdsa_plain_With_RIPEMD160.clone();
        ecdsaPlainWithRIPEMD160.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaPlainWithSHA1 = (AlgorithmID) AlgorithmID.ecdsa_plain_With_SHA1.clone();
        ecdsaPlainWithSHA1.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaPlainWithSHA224 = (AlgorithmID) AlgorithmID.ecdsa_plain_With_SHA224.clone();
        ecdsaPlainWithSHA224.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaPlainWithSHA256 = (AlgorithmID) AlgorithmID.ecdsa_plain_With_SHA256.clone();
        ecdsaPlainWithSHA256.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaPlainWithSHA384 = (AlgorithmID) AlgorithmID.ecdsa_plain_With_SHA384.clone();
        ecdsaPlainWithSHA384.encodeAbsentParametersAsNull(false);
        AlgorithmID ecdsaPlainWithSHA512 = (AlgorithmID) AlgorithmID.ecdsa_plain_With_SHA512.clone();
        ecdsaPlainWithSHA512.encodeAbsentParametersAsNull(false);

        // Each entry holds its own name, the signature AlgorithmID, the digest name in the crypto
        // module's spelling, and the digest AlgorithmID, so one lookup yields everything needed to
        // sign.
        CMS_SIGNATURE_ALGORITHMS.put("SHA1withRSA", new CMSSignatureAlgorithm("SHA1withRSA", rsa, "SHA-1", sha1));
        CMS_SIGNATURE_ALGORITHMS.put("SHA224withRSA", new CMSSignatureAlgorithm("SHA224withRSA", rsa, "SHA-224", sha224));
        CMS_SIGNATURE_ALGORITHMS.put("SHA256withRSA", new CMSSignatureAlgorithm("SHA256withRSA", rsa, "SHA-256", sha256));
        CMS_SIGNATURE_ALGORITHMS.put("SHA384withRSA", new CMSSignatureAlgorithm("SHA384withRSA", rsa, "SHA-384", sha384));
        CMS_SIGNATURE_ALGORITHMS.put("SHA512withRSA", new CMSSignatureAlgorithm("SHA512withRSA", rsa, "SHA-512", sha512));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-224withRSA", new CMSSignatureAlgorithm("SHA3-224withRSA", rsa, "SHA3-224", sha3_224));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-256withRSA", new CMSSignatureAlgorithm("SHA3-256withRSA", rsa, "SHA3-256", sha3_256));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-384withRSA", new CMSSignatureAlgorithm("SHA3-384withRSA", rsa, "SHA3-384", sha3_384));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-512withRSA", new CMSSignatureAlgorithm("SHA3-512withRSA", rsa, "SHA3-512", sha3_512));
        CMS_SIGNATURE_ALGORITHMS.put("RIPEMD160withRSA", new CMSSignatureAlgorithm("RIPEMD160withRSA", rsa, "RIPEMD160", ripeMD160));
        CMS_SIGNATURE_ALGORITHMS.put("WHIRLPOOLwithRSA", new CMSSignatureAlgorithm("WHIRLPOOLwithRSA", rsa, "WHIRLPOOL", whirlpool));

        // DSA pairs with SHA-1 only, reusing the same cloned sha1 digest ID as the RSA entry.
        CMS_SIGNATURE_ALGORITHMS.put("SHA1withDSA", new CMSSignatureAlgorithm("SHA1withDSA", dsa, "SHA-1", sha1));
        CMS_SIGNATURE_ALGORITHMS.put("SHA1withECDSA", new CMSSignatureAlgorithm("SHA1withECDSA", ecdsaWithSHA1, "SHA-1", sha1));
        CMS_SIGNATURE_ALGORITHMS.put("SHA224withECDSA", new CMSSignatureAlgorithm("SHA224withECDSA", ecdsaWithSHA224, "SHA-224", sha224));
        CMS_SIGNATURE_ALGORITHMS.put("SHA256withECDSA", new CMSSignatureAlgorithm("SHA256withECDSA", ecdsaWithSHA256, "SHA-256", sha256));
        CMS_SIGNATURE_ALGORITHMS.put("SHA384withECDSA", new CMSSignatureAlgorithm("SHA384withECDSA", ecdsaWithSHA384, "SHA-384", sha384));
        CMS_SIGNATURE_ALGORITHMS.put("SHA512withECDSA", new CMSSignatureAlgorithm("SHA512withECDSA", ecdsaWithSHA512, "SHA-512", sha512));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-224withECDSA", new CMSSignatureAlgorithm("SHA3-224withECDSA", ecdsaWithSHA3_224, "SHA3-224", sha3_224));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-256withECDSA", new CMSSignatureAlgorithm("SHA3-256withECDSA", ecdsaWithSHA3_256, "SHA3-256", sha3_256));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-384withECDSA", new CMSSignatureAlgorithm("SHA3-384withECDSA", ecdsaWithSHA3_384, "SHA3-384", sha3_384));
        CMS_SIGNATURE_ALGORITHMS.put("SHA3-512withECDSA", new CMSSignatureAlgorithm("SHA3-512withECDSA", ecdsaWithSHA3_512, "SHA3-512", sha3_512));
        // The ECDSAPlain names map to the ecdsa_plain IDs, a family separate from the ecdsa_With
        // IDs used above.
        CMS_SIGNATURE_ALGORITHMS.put("RIPEMD160withECDSAPlain", new CMSSignatureAlgorithm("RIPEMD160withECDSAPlain", ecdsaPlainWithRIPEMD160, "RIPEMD160", ripeMD160));
        CMS_SIGNATURE_ALGORITHMS.put("SHA1withECDSAPlain", new CMSSignatureAlgorithm("SHA1withECDSAPlain", ecdsaPlainWithSHA1, "SHA-1", sha1));
        CMS_SIGNATURE_ALGORITHMS.put("SHA224withECDSAPlain", new CMSSignatureAlgorithm("SHA224withECDSAPlain", ecdsaPlainWithSHA224, "SHA-224", sha224));
        CMS_SIGNATURE_ALGORITHMS.put("SHA256withECDSAPlain", new CMSSignatureAlgorithm("SHA256withECDSAPlain", ecdsaPlainWithSHA256, "SHA-256", sha256));
        CMS_SIGNATURE_ALGORITHMS.put("SHA384withECDSAPlain", new CMSSignatureAlgorithm("SHA384withECDSAPlain", ecdsaPlainWithSHA384, "SHA-384", sha384));
        CMS_SIGNATURE_ALGORITHMS.put("SHA512withECDSAPlain", new CMSSignatureAlgorithm("SHA512withECDSAPlain", ecdsaPlainWithSHA512, "SHA-512", sha512));

        // Each RSA-PSS entry sits in its own try block because building the PSS AlgorithmID from a
        // digest can fail; a failure drops just that one name and leaves the rest of the table
        // intact.
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA1withRSAandMGF1", new CMSSignatureAlgorithm("SHA1withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha1), "SHA-1", sha1));
        } catch (Exception e) {
            // On failure the name is simply absent, so getSignatureAlgorithm later returns null
            // for it rather than throwing.
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA1withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA224withRSAandMGF1", new CMSSignatureAlgorithm("SHA224withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha224), "SHA-224", sha224));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA224withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA256withRSAandMGF1", new CMSSignatureAlgorithm("SHA256withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha256), "SHA-256", sha256));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA256withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA384withRSAandMGF1", new CMSSignatureAlgorithm("SHA384withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha384), "SHA-384", sha384));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA384withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA512withRSAandMGF1", new CMSSignatureAlgorithm("SHA512withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha512), "SHA-512", sha512));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA512withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA3-224withRSAandMGF1", new CMSSignatureAlgorithm("SHA3-224withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha3_224), "SHA3-224", sha3_224));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA3-224withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA3-256withRSAandMGF1", new CMSSignatureAlgorithm("SHA3-256withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha3_256), "SHA3-256", sha3_256));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA3-256withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA3-384withRSAandMGF1", new CMSSignatureAlgorithm("SHA3-384withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha3_384), "SHA3-384", sha3_384));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA3-384withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("SHA3-512withRSAandMGF1", new CMSSignatureAlgorithm("SHA3-512withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(sha3_512), "SHA3-512", sha3_512));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for SHA3-512withRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("WHIRLPOOLwithRSAandMGF1", new CMSSignatureAlgorithm("WHIRLPOOLwithRSAandMGF1",
                    Util.createRsaPssAlgorithmID(whirlpool), "WHIRLPOOL", whirlpool));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for WHIRLPOOLwithRSAandMGF1: " + e.toString(), null);
        }
        try {
            CMS_SIGNATURE_ALGORITHMS.put("RIPEMD160withRSAandMGF1", new CMSSignatureAlgorithm("RIPEMD160withRSAandMGF1",
                    Util.createRsaPssAlgorithmID(ripeMD160), "RIPEMD160", ripeMD160));
        } catch (Exception e) {
            log_.warn(null, "Cannot register CMSSignatureAlgorithm for RIPEMD160withRSAandMGF1: " + e.toString(), null);
        }
    }

    /**
     * Looks up by exact, case-sensitive name; any name not registered above, including a PSS name
     * whose registration failed, yields null.
     */
    static CMSSignatureAlgorithm getSignatureAlgorithm(final String name) {
        return (CMSSignatureAlgorithm) CMS_SIGNATURE_ALGORITHMS.get(name);
    }

    /**
     * The crypto module goes to the superclass, which does hashing and OID lookups; the key module
     * and key ID are kept here for signing.
     */
    public CMSSigSecurityProvider(CryptoModule cryptoModule, KeyModule keyModule, KeyEntryID keyID) {
        super(cryptoModule);
        this.keyModule_ = keyModule;
        keyID_ = keyID;
    }

    public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream os, int bufferSize)
            throws NoSuchAlgorithmException {
        // Translates the digest OID into the crypto module's algorithm name; an OID not in that
        // table is reported as an unavailable hash.
        String algorithmName = (String) this.cryptoModuleAlgorithms_.get(algorithm.getAlgorithm());
        if (algorithmName == null) {
            throw new NoSuchAlgorithmException("Hash Algorithm " + algorithm.getName() + " not available!");
        }
        try {
            // The crypto module's engine is wrapped so it can be returned as a CMS
            // OutputStreamHashEngine; its AlgorithmUnavailableException becomes the same
            // NoSuchAlgorithmException as an unknown OID.
            return new CMSOutputStreamHashEngine(this.cryptoModule_.getOutputStreamHashEngine(os, algorithmName));
        } catch (AlgorithmUnavailableException ex) {
            throw new NoSuchAlgorithmException("Hash Algorithm " + algorithm.getName() + " not available!");
        }
    }

    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                                         PrivateKey privateKey, final byte[] signedAttributes)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] signatureValue = null;
        // The raw name from the OID table decides the path: only the exact value RSA takes the
        // local hashing route, any other name is signed by the key module in one call.
        String rawSignatureAlgorithmName = getRawSignatureAlgorithmName(signatureAlgorithm);
        if ("RSA".equals(rawSignatureAlgorithmName)) {
            // plain RSA: hash here and sign the DigestInfo via the raw signature path
            String hashAlgorithmName = (String) this.cryptoModuleAlgorithms_.get(digestAlgorithm.getAlgorithm());
            if (hashAlgorithmName == null) {
                throw new NoSuchAlgorithmException("Hash Algorithm " + digestAlgorithm.getName() + " not available!");
            }
            byte[] digest;
            try {
                // The signed attributes are hashed by the crypto module here, so the key module
                // only receives the digest later.
                digest = this.cryptoModule_.hash(signedAttributes, hashAlgorithmName);
            } catch (AlgorithmUnavailableException e) {
                throw new NoSuchAlgorithmException(e.toString());
            }
            // calculateSignatureFromHash wraps the digest in a DigestInfo, signs it and also sets
            // the signature parameters, so this branch needs no separate parameter step.
            signatureValue = calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey, digest);
        } else {
            // For non-RSA algorithms the key module expects a full JCA name that includes the
            // digest, e.g. SHA256withECDSA, rather than the raw OID name.
            String signatureAlgorithmName = getSignatureAlgorithmName(signatureAlgorithm, digestAlgorithm);
            try {
                // The key module hashes and signs the full signed attributes itself; each of its
                // four exception types is mapped to the nearest JCA exception.
                signatureValue = this.keyModule_.createSignatureValue(signedAttributes, this.keyID_, signatureAlgorithmName);
            } catch (iaik.server.modules.keys.SignatureValueCreationException e) {
                throw new SignatureException(e.toString());
            } catch (iaik.server.modules.keys.AlgorithmUnavailableException e) {
                throw new NoSuchAlgorithmException(e.toString());
            } catch (iaik.server.modules.keys.UnknownKeyException e) {
                throw new InvalidKeyException(e.toString());
            } catch (iaik.server.modules.keys.InvalidKeyException e) {
                throw new InvalidKeyException(e.toString());
            }
            // Runs only after a successful signature, so a failed signing call leaves the caller's
            // AlgorithmID unchanged.
            setSignatureAlgorithmParameters(signatureAlgorithm, digestAlgorithm, privateKey);
        }
        return signatureValue;
    }

    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                             PrivateKey privateKey, byte[] digest)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] signatureValue = null;
        // Digest name in the crypto module's spelling, passed through to the key module with the
        // raw signature name.
        String hashAlgorithmName = (String) this.cryptoModuleAlgorithms_.get(digestAlgorithm.getAlgorithm());
        // Same OID lookup as in calculateSignatureFromSignedAttributes; an unknown signature OID
        // throws NoSuchAlgorithmException before anything is signed.
        String signatureAlgorithmName = getRawSignatureAlgorithmName(signatureAlgorithm);
        if ("RSA".equals(signatureAlgorithmName)) {
            // the DigestInfo writes absent hash parameters as NULL (RFC 8017), unlike the SignerInfo
            AlgorithmID digestInfoAlgorithm = (AlgorithmID) digestAlgorithm.clone();
            // Working on a clone keeps the SignerInfo's digest AlgorithmID encoding its absent
            // parameters as before.
            digestInfoAlgorithm.encodeAbsentParametersAsNull(true);
            DigestInfo digestInfo = new DigestInfo(digestInfoAlgorithm, digest);
            // For RSA the key module signs the DER-encoded DigestInfo, not the bare hash; other
            // algorithms sign the digest bytes as given.
            digest = digestInfo.toByteArray();
        }
        try {
            // Raw signing: the key module does no hashing of its own and gets both the hash and
            // signature names.
            signatureValue = this.keyModule_.createRawSignatureValue(digest, this.keyID_, hashAlgorithmName,
                    signatureAlgorithmName);
        } catch (SignatureValueCreationException e) {
            throw new SignatureException(e.toString());
        } catch (iaik.server.modules.keys.AlgorithmUnavailableException e) {
            throw new NoSuchAlgorithmException(e.toString());
        } catch (UnknownKeyException e) {
            throw new InvalidKeyException(e.toString());
        } catch (iaik.server.modules.keys.InvalidKeyException e) {
            throw new InvalidKeyException(e.toString());
        }
        // Parameters are filled in after signing in both paths, so the returned signature and the
        // updated AlgorithmID come from the same call.
        setSignatureAlgorithmParameters(signatureAlgorithm, digestAlgorithm, privateKey);
        return signatureValue;
    }

    private void setSignatureAlgorithmParameters(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Acts only for RSASSA-PSS IDs; every other signature algorithm returns here without
        // change.
        if (AlgorithmID.rsassaPss.equals(signatureAlgorithm)) {
            try {
                AlgorithmParameterSpec params = null;

                //try to get params from the signing certificate of the key entry
                PrivateKeyEntry entry = this.keyModule_.getPrivateKeyEntry(this.keyID_);
                if (entry != null) {
                    List certs = entry.getCertificateChain();
                    if (certs != null && !certs.isEmpty()) {
                        X509Certificate signingCert = (X509Certificate) certs.get(0);
                        PublicKey publicKey = signingCert.getPublicKey();
                        // Only a certificate whose public key is an RSASSA-PSS key supplies
                        // parameters; a plain RSA certificate leaves params null.
                        if ("RSASSA-PSS".equals(publicKey.getAlgorithm())) {
                            RSAPssPublicKey pssPublicKey = CMSSecurityProvider.getRSAPssPublicKey(publicKey);
                            params = pssPublicKey.getParams();
                        }
                    }

                }

                //check if we can get parameters from privateKey
                if (params == null && privateKey != null && privateKey instanceof RSAPssPrivateKey) {
                    RSAPssPrivateKey pssPrivateKey = (RSAPssPrivateKey) privateKey;
                    params = pssPrivateKey.getParams();
                }

                if (params != null) {
                    //we extracted PSS parameters --> if AlgorithmParamters already set, then check if the match!
                    if (signatureAlgorithm.getParameter() != null) {
                        AlgorithmParameterSpec sigParams = null;
                        try {
                            sigParams = signatureAlgorithm.getAlgorithmParameterSpec();
                        } catch (Exception ignore) {
                            //ignore
                        }
                        if (sigParams != null) {
                            if (sigParams instanceof RSAPssParameterSpec && params instanceof RSAPssParameterSpec) {
                                // A mismatch between the key's PSS parameters and those already
                                // set on the ID rejects the key rather than silently replacing
                                // them.
                                if (!CMSSecurityProvider.compareRSAPssParams((RSAPssParameterSpec) sigParams,
                                        (RSAPssParameterSpec) params, true)) {
                                    throw new InvalidKeyException("RSA-PSS key paraemeters do not match do signature " +
                                            "algorithm id parameters!");
                                }
                            }
                        }
                    }
                    // Key-derived parameters are written into the caller's AlgorithmID, replacing
                    // any matching ones already set.
                    signatureAlgorithm.setAlgorithmParameterSpec(params);
                } else {
                    //no PSS params found... if parameters are not set --> generate Param
                    if (signatureAlgorithm.getParameter() == null) {
                        params = Util.createRsaPssParameters(digestAlgorithm);
                        if (params != null) {
                            signatureAlgorithm.setAlgorithmParameterSpec(params);
                        }
                    }
                }
            } catch (InvalidKeyException e) {
                // Rethrown unchanged so a parameter mismatch reaches the caller as an
                // InvalidKeyException and is not turned into NoSuchAlgorithmException below.
                throw e;
            } catch (Exception e) {
                //was not able to create parameters
                if (signatureAlgorithm.getParameter() == null) {
                    throw new NoSuchAlgorithmException(e.toString());
                }
            }
        }
    }

    static String getRawSignatureAlgorithmName(AlgorithmID signatureAlgorithm)
            throws NoSuchAlgorithmException {
        // Reads the superclass's static OID-to-name table, which is why this helper can be static.
        String signatureAlgorithmName = (String) cryptoModuleAlgorithms_.get(signatureAlgorithm.getAlgorithm());
        if (signatureAlgorithmName == null) {
            throw new NoSuchAlgorithmException("Signature Algorithm " + signatureAlgorithm.getName() + " not available!");
        }
        return signatureAlgorithmName;
    }

    static String getSignatureAlgorithmName(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm)
            throws NoSuchAlgorithmException {
        // Starts from the library's JCA standard name for the signature OID; an ID without one is
        // treated as unavailable.
        String signatureAlgorithmName = signatureAlgorithm.getJcaStandardName();
        if (signatureAlgorithmName == null) {
            throw new NoSuchAlgorithmException("Signature Algorithm " + signatureAlgorithm.getName() + " not available!");
        }
        // rsaEncryption names no digest, so the name is built from the digest algorithm instead of
        // using the standard name.
        if (signatureAlgorithm.equals(AlgorithmID.rsaEncryption)) {
            try {
                String digestAlgorithmName = digestAlgorithm.getName().toUpperCase(Locale.US);
                // The digest name is upper-cased and its hyphens removed except for SHA3 names:
                // SHA-256 becomes SHA256withRSA while SHA3-256 stays SHA3-256withRSA, matching the
                // RSA keys of the table above.
                if (!digestAlgorithmName.startsWith("SHA3")) {
                    digestAlgorithmName = digestAlgorithmName.replace("-", ""); //remove "-"
                }
                signatureAlgorithmName = digestAlgorithmName + "withRSA";
            } catch (Throwable t) {
                throw new NoSuchAlgorithmException("Cannot create signature algorithm name for rsaEncryption!");
            }
        } else if (signatureAlgorithmName.equals("WhirlpoolwithRSAandMGF1")) {
            signatureAlgorithmName = "WHIRLPOOLwithRSAandMGF1";
        }
        return signatureAlgorithmName;
    }

}
