package iaik.security.ec.provider;

import iaik.security.ec.common.PointEncoders;
import iaik.security.provider.IAIK;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class implements a JCA/JCE provider for ECDSA, ECDH, ECIES and EdDSA using IAIK components.
 */
public final class ECCelerate extends Provider {

    private static final long serialVersionUID = 6740046204972579737L;

    /**
     * Use {@link #getInstance()}.
     */
    @Deprecated
    public ECCelerate() {
        this(null);
    }

    /**
     * Use {@link #getInstance()}.
     * 
     * @param enableAddon
     *            true to enable the MQV addon without checking with {@link #isAddonAvailable()}, false to disable it
     */
    @Deprecated
    public ECCelerate(boolean enableAddon) {
        this(Boolean.valueOf(enableAddon));
    }

    private static volatile ECCelerate instance;

    private static volatile Boolean addonEnabled;

    /**
     * OptimizationLevel for the provided implementations. {@link OptimizationLevel#DEFAULT} by default.
     */
    private static OptimizationLevel optimizationLevel = OptimizationLevel.DEFAULT;

    /** Enforce compliance to NIST SP 800-57. */
    private static boolean sp80057Enforced = false;

    /** NIST SP 56A: Always perform a full check of the public key for ECDH. */
    private static boolean nistSp56aFullCheck = false;

    /**
     * Whether this is the commercial version, read from the configuration resource.
     */
    private static final boolean commercial = Boolean.parseBoolean(ECCelerate.readConfigProperty("commercial"));

    /**
     * The library version, read from the configuration resource.
     */
    private static final String version = ECCelerate.readConfigProperty("version");

    /**
     * Whether side channel protection is enabled.
     */
    private static volatile boolean sideChannelProtection = false;

    static {
        // Both static fields above are initialized before this block runs, because static
        // initializers run in textual order; moving this block above them would print a null
        // version.
        if (!commercial) {
            String evaluationMessage = String
                    .format("*****************************************************************************%n"
                            + "***                                                                       ***%n"
                            + "***                   Welcome to the IAIK ECCelerate(TM) Library          ***%n"
                            + "***                   IAIK ECCelerate Provider version %1$s               ***%n"
                            + "***                                                                       ***%n"
                            + "*** This version of IAIK ECCelerate(TM) is licensed for evaluation,       ***%n"
                            + "*** education,, research, and use in open-source projects only.           ***%n"
                            + "*** Commercial use of this software is prohibited.                        ***%n"
                            + "*** For details please see https://vendor.example/.                       ***%n"
                            + "*** This message does not appear in the registered commercial version.    ***%n"
                            + "***                                                                       ***%n"
                            + "*****************************************************************************%n", version);
            System.err.println(evaluationMessage);
        }
    }

    /**
     * Registers the provider's services, and the addon's services if enabled.
     */
    final static class ServiceRegistrar implements PrivilegedAction {
        private final ECCelerate provider;
        private final boolean enableAddon;

        public ServiceRegistrar(ECCelerate provider, boolean enableAddon) {
            this.provider = provider;
            this.enableAddon = enableAddon;
        }

        @Override
        public final Object run() {
            // Rows share aliases across types, e.g. "ECDSA" names both a Signature and a
            // KeyPairGenerator. That is allowed because aliases are resolved per service type.
            final String[][] services = {
                    // @formatter:off
                // SIGNATURE: ECDSA
                { "Signature", "SHAwithECDSA", "iaik.security.ec.ecdsa.SHAWithECDSASignature", "ECDSA", "SHA1withECDSA", "SHA-1withECDSA", "ecdsaWithSHA1",
                        "ecdsa-with-SHA1", "SHA/ECDSA", "SHA1/ECDSA", "SHA-1/ECDSA", "1.2.840.10045.4.1" },
                { "Signature", "SHA224withECDSA", "iaik.security.ec.ecdsa.SHA224WithECDSASignature", "SHA-224withECDSA", "ecdsaWithSHA224", "SHA224/ECDSA", "SHA-224/ECDSA",
                        "1.2.840.10045.4.3.1" },
                { "Signature", "SHA256withECDSA", "iaik.security.ec.ecdsa.SHA256WithECDSASignature", "SHA-256withECDSA", "ecdsaWithSHA256", "SHA256/ECDSA", "SHA-256/ECDSA",
                        "1.2.840.10045.4.3.2" },
                { "Signature", "SHA384withECDSA", "iaik.security.ec.ecdsa.SHA384WithECDSASignature", "SHA-384withECDSA", "ecdsaWithSHA384", "SHA384/ECDSA", "SHA-384/ECDSA",
                        "1.2.840.10045.4.3.3" },
                { "Signature", "SHA512withECDSA", "iaik.security.ec.ecdsa.SHA512WithECDSASignature", "SHA-512withECDSA", "ecdsaWithSHA512", "SHA512/ECDSA", "SHA-512/ECDSA",
                        "1.2.840.10045.4.3.4" },
                { "Signature", "RIPEMD160withECDSA", "iaik.security.ec.ecdsa.RipeMD160WithECDSASignature", "RIPEMD-160withECDSA", "RIPEMD160/ECDSA", "RIPEMD-160/ECDSA" },
                { "Signature", "WHIRLPOOLwithECDSA", "iaik.security.ec.ecdsa.WhirlpoolWithECDSASignature", "WHIRLPOOL/ECDSA" },
                { "Signature", "NONEwithECDSA", "iaik.security.ec.ecdsa.NONEWithECDSASignature", "RawECDSA" },
                // SIGNATURE: plain ECDSA
                { "Signature", "SHAwithECDSAPlain", "iaik.security.ec.ecdsa.SHAWithPlainECDSASignature", "ECDSAPlain", "ecdsaPlainWithSHA1", "SHA1withECDSAPlain", "0.4.0.127.0.7.1.1.4.1.1"},
                { "Signature", "SHA224withECDSAPlain", "iaik.security.ec.ecdsa.SHA224WithPlainECDSASignature", "ecdsaPlainWithSHA224", "0.4.0.127.0.7.1.1.4.1.2"},
                { "Signature", "SHA256withECDSAPlain", "iaik.security.ec.ecdsa.SHA256WithPlainECDSASignature", "ecdsaPlainWithSHA256", "0.4.0.127.0.7.1.1.4.1.3"},
                { "Signature", "SHA384withECDSAPlain", "iaik.security.ec.ecdsa.SHA384WithPlainECDSASignature", "ecdsaPlainWithSHA384", "0.4.0.127.0.7.1.1.4.1.4"},
                { "Signature", "SHA512withECDSAPlain", "iaik.security.ec.ecdsa.SHA512WithPlainECDSASignature", "ecdsaPlainWithSHA512", "0.4.0.127.0.7.1.1.4.1.5"},
                { "Signature", "RIPEMD160withECDSAPlain", "iaik.security.ec.ecdsa.RipeMD160WithPlainECDSASignature", "ecdsaPlainWithRIPEMD160", "0.4.0.127.0.7.1.1.4.1.6"},
                { "Signature", "WHIRLPOOLwithECDSAPlain", "iaik.security.ec.ecdsa.WhirlpoolWithPlainECDSASignature" },
                { "Signature", "NONEwithECDSAPlain", "iaik.security.ec.ecdsa.NONEWithPlainECDSASignature", "RawECDSAPlain" },
                // SIGNATURE: ECDSA with SHA-3
                { "Signature",   "SHA3-224withECDSA", "iaik.security.ec.ecdsa.SHA3_224WithECDSASignature", 
                                             "SHA3-224withECDSA", "ecdsaWithSHA3-224", "SHA3-224/ECDSA", "SHA-3-224/ECDSA", "2.16.840.1.101.3.4.3.7"},
                { "Signature",   "SHA3-256withECDSA", "iaik.security.ec.ecdsa.SHA3_256WithECDSASignature", 
                                             "SHA3-256withECDSA", "ecdsaWithSHA3-256", "SHA3-256/ECDSA", "SHA-3-256/ECDSA", "2.16.840.1.101.3.4.3.8"},
                { "Signature",   "SHA3-384withECDSA", "iaik.security.ec.ecdsa.SHA3_384WithECDSASignature", 
                                             "SHA3-384withECDSA", "ecdsaWithSHA3-384", "SHA3-384/ECDSA", "SHA-3-384/ECDSA", "2.16.840.1.101.3.4.3.9"},
                { "Signature",   "SHA3-512withECDSA", "iaik.security.ec.ecdsa.SHA3_512WithECDSASignature", 
                                             "SHA3-512withECDSA", "ecdsaWithSHA3-512", "SHA3-512/ECDSA", "SHA-3-512/ECDSA", "2.16.840.1.101.3.4.3.10"},
                { "Signature", "Ed25519", "iaik.security.ec.eddsa.SHA512WithPureEdDSASignature", "EdDSA", "PureEdDSA",
                        "EdDSA25519", "1.3.101.112" },
                { "Signature", "Ed25519ctx", "iaik.security.ec.eddsa.SHA512WithContextEdDSASignature", "EdDSA25519ctx" },
                { "Signature", "Ed25519ph", "iaik.security.ec.eddsa.SHA512WithHashEdDSASignature", "EdDSA25519ph",
                        "HashEdDSA", "SHA512withEdDSA", "SHA-512withEdDSA", "eddsaWithSHA512", "SHA512/EdDSA", "SHA-512/EdDSA", "SHA-512withHashEdDSA", "SHA512/HashEdDSA", "SHA-512/HashEdDSA"},
                { "Signature", "Ed448", "iaik.security.ec.eddsa.SHAKE256WithPureEdDSASignature", "EdDSA448", "1.3.101.113" },
                { "Signature", "Ed448ph", "iaik.security.ec.eddsa.SHAKE256WithHashEdDSASignature", "EdDSA448ph", "SHAKE256withEdDSA", "SHAKE-256withEdDSA",
                        "eddsaWithSHAKE256", "SHAKE256/EdDSA", "SHAKE-256/EdDSA", "SHAKE-256withHashEdDSA", "SHAKE256/HashEdDSA", "SHAKE-256/HashEdDSA" },
                // ENCRYPTION
                { "Cipher", "ECIES", "iaik.security.ec.ecies.ECIES" },
                { "Cipher", "ECIESwithAES-CBC", "iaik.security.ec.ecies.ECIES$ECIESwithAES_CBC", "ECIESwithAES" },
                { "Cipher", "ECIESwithDESede-CBC", "iaik.security.ec.ecies.ECIES$ECIESwithDESede_CBC", "ECIESwithDESede" },
                { "Cipher", "ECIESwithAES-CTR", "iaik.security.ec.ecies.ECIES$ECIESwithAES_CTR" },
                // KEY AGREEMENT
                { "KeyAgreement", "ECDH", "iaik.security.ec.ecdh.ECDHKeyAgreement" },
                { "KeyAgreement", "ECDHwithCofactor", "iaik.security.ec.ecdh.ECDHWithCofactorKeyAgreement", "ECDHC" },
                { "KeyAgreement", "X25519", "iaik.security.ec.ecdh.EdDHKeyAgreement", "X448", "1.3.101.110", "1.3.101.111" },
                // KEY PAIR GENERATOR
                { "KeyPairGenerator", "EC", "iaik.security.ec.common.ECKeyPairGenerator", "ECDSA", "ECIES", "ECDH", "ECDHWithCofactor", "ECDHC" },
                { "KeyPairGenerator", "X25519", "iaik.security.ec.common.X25519KeyPairGenerator", "1.3.101.110" },
                { "KeyPairGenerator", "X448", "iaik.security.ec.common.X448KeyPairGenerator", "1.3.101.111" },
                { "KeyPairGenerator", "Ed25519", "iaik.security.ec.eddsa.EdDSA25519KeyPairGenerator", "EdDSA25519", "Ed25519ctx", "EdDSA25519ctx", "Ed25519ph", "EdDSA25519ph", "EdDSA", "PureEdDSA", "HashEdDSA", "1.3.101.112" },
                { "KeyPairGenerator", "Ed448", "iaik.security.ec.eddsa.EdDSA448KeyPairGenerator", "EdDSA448", "Ed448ph", "EdDSA448ph", "1.3.101.113" },
                // KEY FACTORY
                { "KeyFactory", "EC", "iaik.security.ec.common.ECKeyFactory", "ECDSA", "ECDH", "ECDHWithCofactor", "ECDHC", "1.2.840.10045.2.1" },
                { "KeyFactory", "X25519", "iaik.security.ec.common.EdKeyFactory", "X448", "1.3.101.110", "1.3.101.111" },
                { "KeyFactory", "Ed25519", "iaik.security.ec.eddsa.EdDSAKeyFactory", "EdDSA25519", "Ed448", "EdDSA448", "1.3.101.112", "1.3.101.113" },
                // ALGORITHM PARAMETERS
                { "AlgorithmParameters", "EC", "iaik.security.ec.common.ECParameters", "ECDSA", "ECDH", "ECDHWithCofactor", "ECDHC", "1.2.840.10045.2.1" },
                { "AlgorithmParameters", "Ed", "iaik.security.ec.common.EdParameters", "Ed25519", "Ed25519ctx", "Ed25519ph", "Ed448", "Ed448ph", "X25519", "X448", "1.3.101.110", "1.3.101.111", "1.3.101.112", "1.3.101.113"},
                { "AlgorithmParameters", "ECIES", "iaik.security.ec.ecies.ECIESParameters" }
        // @formatter:on
            };
            // Registered only when the addon is enabled; the class named here is loaded only when
            // the service is requested.
            final String[][] extraServices = {
                    // @formatter:off
                    { "KeyAgreement", "ECMQV", "iaik.security.ec.ecmqv.ECMQVKeyAgreement" }
                    // @formatter:on
            };
            this.provider.registerServices(services);
            if (this.enableAddon) {
                this.provider.registerServices(extraServices);
            }
            return null;
        }
    }

    /**
     * Create the provider and register its services.
     * 
     * @param enableAddon
     *            whether to enable the MQV addon, or null to check with {@link #isAddonAvailable()}
     */
    private ECCelerate(Boolean enableAddon) {
        // The provider version must parse as a double, so a "-SNAPSHOT" suffix is stripped first,
        // e.g. "5.1-SNAPSHOT" becomes 5.1. Any other non-numeric suffix makes the constructor
        // throw NumberFormatException.
        super("IAIK ECCelerate", Double.parseDouble(version.replaceAll("-SNAPSHOT", "")),
                "Support for ECDSA, EdDSA, ECDH, X25519, X448 and ECIES");

        // This is stored before the registrar is built, so isAddonAvailable() below returns the
        // caller's choice when it is non-null. It only probes the classpath when the value is
        // null.
        ECCelerate.addonEnabled = enableAddon;

        // The negated comparison also rejects a NaN version, which a plain "< 5.51" check would
        // accept.
        if (!(IAIK.getInstance().getVersion() >= 5.51)) {
            throw new RuntimeException("IAIK JCE is not recent enough. ECCelerate requires at least version 5.51.");
        }

        // Registration runs privileged so that putService succeeds under a security manager,
        // whatever the permissions of the caller of getInstance().
        AccessController.doPrivileged(new ServiceRegistrar(this, ECCelerate.isAddonAvailable()));
    }

    /**
     * Return the current instance or create a new one.
     * 
     * @return the instance
     */
    public static ECCelerate getInstance() {
        // Double-checked locking: the volatile field makes the fully constructed provider visible
        // to other threads. The local copy avoids a second volatile read on the fast path.
        ECCelerate i = instance;
        if (i == null) {
            synchronized (ECCelerate.class) {
                i = instance;
                if (i == null) {
                    // The addon flag is read at creation time only. Later calls to setAddonEnabled
                    // do not add or remove ECMQV on an instance that already exists.
                    instance = i = new ECCelerate(addonEnabled);
                }
            }
        }
        return i;
    }

    /**
     * Register an array of services.
     * 
     * @param services
     *            the services: each one as an array of type, algorithm, classname and optionally aliases
     */
    final void registerServices(String[][] services) {
        // Each row is type, standard name, implementation class name, then aliases. Rows with
        // exactly three entries get a null alias list. Fewer than three entries throws
        // ArrayIndexOutOfBoundsException.
        for (String[] algs : services) {
            ArrayList<String> aliases = null;
            if (algs.length > 3) {
                aliases = new ArrayList<>(algs.length - 3);
                for (int i = 3; i < algs.length; ++i) {
                    aliases.add(algs[i]);
                }
            }
            // putService replaces an earlier service of the same type and algorithm, so a
            // duplicate row keeps only the last one.
            this.putService(new Provider.Service(this, algs[0], algs[1], algs[2], aliases, null));
        }
    }

    /**
     * Set the OptimizationLevel.
     * 
     * @param level
     *            the level
     */
    public static void setOptimizationLevel(OptimizationLevel level) {
        ECCelerate.optimizationLevel = level;
    }

    /**
     * Get the currently set {@link OptimizationLevel}.
     * 
     * @return the level
     */
    public static OptimizationLevel getOptimizationLevel() {
        return ECCelerate.optimizationLevel;
    }

    /**
     * The addon counts as present only if its class loads and its static getVersionString()
     * returns exactly this library's version string. Every failure yields FALSE instead of
     * throwing.
     */
    private static Boolean probeAddon() {
        try {
            final Class<?> addonClass;
            // A null class loader means bootstrap loading, so Class.forName with the caller's
            // loader is used instead.
            final ClassLoader cl = ECCelerate.class.getClassLoader();
            if (cl != null) {
                addonClass = cl.loadClass("iaik.security.ec.provider.ECCelerateAddon");
            } else {
                addonClass = Class.forName("iaik.security.ec.provider.ECCelerateAddon");
            }

            if (addonClass == null) {
                return Boolean.FALSE;
            }

            final Method method = addonClass.getDeclaredMethod("getVersionString");
            if (method == null) {
                return Boolean.FALSE;
            }

            final Object v = method.invoke(null);
            if (!(v instanceof String) || !((String) v).equals(version)) {
                System.err.println("Unable to load the addon: it is not of the same version as the IAIK ECCelerate library!");
                return Boolean.FALSE;
            }
        } catch (ClassNotFoundException e) {
            return Boolean.FALSE;
        } catch (NoSuchMethodException e) {
            return Boolean.FALSE;
        } catch (Throwable t) {
            System.err.println("Unable to check for addon:");
            t.printStackTrace(System.err);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Check if the EC MQV addon is available.
     * 
     * @return true if available, false otherwise
     */
    public static boolean isAddonAvailable() {
        // Lazy, double-checked probe. A null value means "not decided yet"; once the probe or a
        // setter stores a Boolean, it is not probed again.
        Boolean e = ECCelerate.addonEnabled;
        if (e == null) {
            synchronized (ECCelerate.class) {
                e = ECCelerate.addonEnabled;
                if (e == null) {
                    ECCelerate.addonEnabled = e = probeAddon();
                }
            }
        }
        return e;
    }

    /**
     * Use this method to enable the MQV Addon.
     * 
     * @param enable
     *            whether to enable or disable
     */
    public static void setAddonEnabled(boolean enable) {
        // This only affects instances created afterwards, since the services are registered once,
        // in the constructor.
        ECCelerate.addonEnabled = enable;
    }

    /**
     * Add the instance as provider obtained by {@link #getInstance()}.
     * 
     * <p>
     * This method will add {@link ECCelerate} at position 1.
     * </p>
     * 
     * <p>
     * This will also enable MQV if available.
     * </p>
     */
    public static void addAsProvider() {
        ECCelerate.addAsProvider(false);
    }

    /**
     * Add the instance as provider obtained by {@link #getInstance()}.
     * 
     * <p>
     * This method will add {@link ECCelerate} at position 1.
     * </p>
     * 
     * @param enableAddon
     *            set to true to enable ECMQV without checking {@link #isAddonAvailable()}
     */
    public static void addAsProvider(boolean enableAddon) {
        ECCelerate.insertProviderAt(1, enableAddon);
    }

    /**
     * Insert the instance as provider obtained by {@link #getInstance()} at position <code>position</code> (counting
     * from 1).
     * 
     * @param position
     *            the position at which to insert the provider
     * 
     * @param enableAddon
     *            set to true to enable ECMQV without checking {@link #isAddonAvailable()}
     */
    public static void insertProviderAt(int position, boolean enableAddon) {
        // Passing false does not disable the addon; it leaves the earlier setting or the probe
        // result in effect.
        if (enableAddon) {
            ECCelerate.setAddonEnabled(true);
        }
        // This follows the JCA rule: the position counts from 1, and out-of-range positions go to
        // the end. Nothing changes if a provider with the same name is already installed.
        Security.insertProviderAt(ECCelerate.getInstance(), position);
    }

    /**
     * Insert the instance as provider obtained by {@link #getInstance()} at position <code>position</code> (counting
     * from 1).
     * 
     * @param position
     *            the position at which to insert the provider
     */
    public static void insertProviderAt(int position) {
        ECCelerate.insertProviderAt(position, false);
    }

    /**
     * Whether SP 800-57 recommendations are enforced.
     * 
     * @return true if enabled
     */
    public static boolean areSP80057RecommendationsEnforced() {
        return sp80057Enforced;
    }

    /**
     * Enforce SP 800-57 recommendations.
     * 
     * @param enable
     *            whether to enable or disable
     */
    public static void enforceSP80057Recommendations(boolean enable) {
        sp80057Enforced = enable;
    }

    /**
     * Whether side channel protection is enabled.
     * 
     * @return true if side channel protection is enabled
     */
    public static boolean isSideChannelProtectionEnabled() {
        return sideChannelProtection;
    }

    /**
     * Enable the side channel protection.
     * 
     * @param enable
     *            whether to enable or disable
     */
    public static void enableSideChannelProtection(boolean enable) {
        sideChannelProtection = enable;
    }

    /**
     * Enable point compression.
     * 
     * @param enable
     *            whether to enable point compression when encoding points
     */
    public static void enablePointCompression(boolean enable) {
        // This changes a library-wide default, so it affects every later point encoding in the
        // JVM, not just this provider.
        PointEncoders.setDefaultPointEncoder(enable ? PointEncoders.COMPRESSED : PointEncoders.UNCOMPRESSED);
    }

    /**
     * Returns whether point compression is enabled.
     * 
     * @return true if enabled
     */
    public static boolean isPointCompressionEnabled() {
        return PointEncoders.getDefaultPointEncoder() == PointEncoders.COMPRESSED;
    }

    /**
     * True if a JCE with SHA3 support is available.
     * 
     * @return true if the IAIK JCE version is at least 5.3
     * @deprecated
     */
    @Deprecated
    public static boolean hasJCEWithSHA3() {
        // SHA-3 is available from IAIK JCE 5.3 on
        if (IAIK.getInstance().getVersion() >= 5.3) {
            return true;
        }
        return false;
    }

    /**
     * NIST SP 56A: Always perform a full check of the public key.
     * 
     * @param enable
     *            set to true to always perform a full check of the public key
     */
    public static void setNISTSP56AFullCheckEnabled(boolean enable) {
        ECCelerate.nistSp56aFullCheck = enable;
    }

    /**
     * Returns NIST SP 56A full check of the public key.
     * 
     * @return true if enabled
     */
    public static boolean isNISTSP56AFullCheckEnabled() {
        return nistSp56aFullCheck;
    }

    /**
     * Reads a property from the properties file.
     * 
     * @param name
     *            of the property
     * @return the property value
     */
    private static String readConfigProperty(String name) {
        try {
            // Load the configuration through the class loader of this class
            InputStream resource = ECCelerate.class.getClassLoader().getResourceAsStream("iaikECCelerate_config.properties");
            Properties propertyFile = new Properties();
            propertyFile.load(resource);
            resource.close();
            // A missing key returns null. A null "commercial" parses as false, and a null
            // "version" makes the constructor throw when it calls replaceAll.
            return propertyFile.getProperty(name);
        } catch (Exception e) {
            System.err.println("CANNOT READ META INFORMATION - if you bought the library legally, please contact support");
            System.err.println("CANNOT READ META INFORMATION - if not please do so");
            throw new RuntimeException("Please contact support, could not read meta information");
        }
    }
}
