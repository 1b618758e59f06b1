package iaik.security.ec.common;

import iaik.security.ec.math.curve.BinaryCurveCoordinateTypes;
import iaik.security.ec.math.curve.CoordinateTypes;
import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.curve.PrimeCurveCoordinateTypes;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.ec.provider.OptimizationLevel;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to EC domain parameters given in a standards document by name, OID or bit length.
 */
public final class ECStandardizedParameterFactory {

    /**
     * Binary curves always use these coordinates when the caller gives none.
     */
    private static final BinaryCurveCoordinateTypes binaryCoordinateTypes = BinaryCurveCoordinateTypes.LOPEZ_DAHAB;

    /**
     * EXTENDED_JACOBIAN is used unless the optimization level is below DEFAULT.
     */
    private static final PrimeCurveCoordinateTypes primeCoordinateTypes = ECCelerate.getOptimizationLevel().compareTo(OptimizationLevel.DEFAULT) < 0 ? PrimeCurveCoordinateTypes.JACOBIAN
            : PrimeCurveCoordinateTypes.EXTENDED_JACOBIAN;

    private static final PrimeCurveCoordinateTypes edwardsCoordinateTypes = PrimeCurveCoordinateTypes.EXTENDED_TWISTED_EDWARDS;

    private static final PrimeCurveCoordinateTypes montgomeryCoordinateTypes = PrimeCurveCoordinateTypes.XZ;

    /**
     * These caches are filled only by buildSpec and nothing in this class removes entries. A
     * cached spec is handed to every caller, so it must not be mutated in place.
     */
    private static final ConcurrentHashMap<String, ECParameterSpec> paramsByName = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ECParameterSpec> paramsByOid = new ConcurrentHashMap<>();
    /**
     * One map serves binary and prime curves alike. Readers therefore check the field type of a
     * hit before trusting it.
     */
    private static final ConcurrentHashMap<Integer, ECParameterSpec> paramsByBitLength = new ConcurrentHashMap<>();

    static final class ParameterCache<T> {
        final ConcurrentHashMap<String, T> byName = new ConcurrentHashMap<>();

        final ConcurrentHashMap<String, T> byOid = new ConcurrentHashMap<>();

        final ConcurrentHashMap<Integer, T> byBitLength = new ConcurrentHashMap<>();
    }

    static final class CurveFamily {
        public static final int BINARY = 1;
        public static final int PRIME = 2;
        public static final int EDWARDS = 3;
        public static final int MONTGOMERY = 4;
        private static final int[] ALL_FAMILIES = { BINARY, PRIME, EDWARDS, MONTGOMERY };

        /**
         * A copy is returned so callers cannot change the shared array.
         */
        public static int[] values() {
            return ALL_FAMILIES.clone();
        }
    }

    enum CurveName {
        SECP521R1("secp521r1", "1.3.132.0.35", CurveFamily.PRIME),
        P_521("P-521", "1.3.132.0.35", CurveFamily.PRIME),
        NISTP_521("NIST P-521", "1.3.132.0.35", CurveFamily.PRIME),

        SECP384R1("secp384r1", "1.3.132.0.34", CurveFamily.PRIME),
        P_384("P-384", "1.3.132.0.34", CurveFamily.PRIME),
        NISTP_384("NIST P-384", "1.3.132.0.34", CurveFamily.PRIME),

        SECP256R1("secp256r1", "1.2.840.10045.3.1.7", CurveFamily.PRIME),
        P_256("P-256", "1.2.840.10045.3.1.7", CurveFamily.PRIME),
        PRIME256V1("prime256v1", "1.2.840.10045.3.1.7", CurveFamily.PRIME),
        NISTP_256("NIST P-256", "1.2.840.10045.3.1.7", CurveFamily.PRIME),
        X9_62PRIME256V1("X9.62 prime256v1", "1.2.840.10045.3.1.7", CurveFamily.PRIME),

        SECP256K1("secp256k1", "1.3.132.0.10", CurveFamily.PRIME),

        SECP224R1("secp224r1", "1.3.132.0.33", CurveFamily.PRIME),
        P_224("P-224", "1.3.132.0.33", CurveFamily.PRIME),
        NISTP_224("NIST P-224", "1.3.132.0.33", CurveFamily.PRIME),

        SECP224K1("secp224k1", "1.3.132.0.32", CurveFamily.PRIME),

        SECP192R1("secp192r1", "1.2.840.10045.3.1.1", CurveFamily.PRIME),
        P_192("P-192", "1.2.840.10045.3.1.1", CurveFamily.PRIME),
        PRIME192V1("prime192v1", "1.2.840.10045.3.1.1", CurveFamily.PRIME),
        NISTP_192("NIST P-192", "1.2.840.10045.3.1.1", CurveFamily.PRIME),
        X9_62PRIME192V1("X9.62 prime192v1", "1.2.840.10045.3.1.1", CurveFamily.PRIME),

        SECP192K1("secp192k1", "1.3.132.0.31", CurveFamily.PRIME),

        SECP160R2("secp160r2", "1.3.132.0.30", CurveFamily.PRIME),

        SECP160R1("secp160r1", "1.3.132.0.8", CurveFamily.PRIME),
        P_160("P-160", "1.3.132.0.8", CurveFamily.PRIME),
        NISTP_160("NIST P-160", "1.3.132.0.8", CurveFamily.PRIME),

        SECP160K1("secp160k1", "1.3.132.0.9", CurveFamily.PRIME),

        BRAINPOOLP512T1("brainpoolP512t1", "1.3.36.3.3.2.8.1.1.14", CurveFamily.PRIME),

        BRAINPOOLP512R1("brainpoolP512r1", "1.3.36.3.3.2.8.1.1.13", CurveFamily.PRIME),

        BRAINPOOLP384T1("brainpoolP384t1", "1.3.36.3.3.2.8.1.1.12", CurveFamily.PRIME),

        BRAINPOOLP384R1("brainpoolP384r1", "1.3.36.3.3.2.8.1.1.11", CurveFamily.PRIME),

        BRAINPOOLP320T1("brainpoolP320t1", "1.3.36.3.3.2.8.1.1.10", CurveFamily.PRIME),

        BRAINPOOLP320R1("brainpoolP320r1", "1.3.36.3.3.2.8.1.1.9", CurveFamily.PRIME),

        BRAINPOOLP256T1("brainpoolP256t1", "1.3.36.3.3.2.8.1.1.8", CurveFamily.PRIME),

        BRAINPOOLP256R1("brainpoolP256r1", "1.3.36.3.3.2.8.1.1.7", CurveFamily.PRIME),

        BRAINPOOLP224T1("brainpoolP224t1", "1.3.36.3.3.2.8.1.1.6", CurveFamily.PRIME),

        BRAINPOOLP224R1("brainpoolP224r1", "1.3.36.3.3.2.8.1.1.5", CurveFamily.PRIME),

        BRAINPOOLP192T1("brainpoolP192t1", "1.3.36.3.3.2.8.1.1.4", CurveFamily.PRIME),

        BRAINPOOLP192R1("brainpoolP192r1", "1.3.36.3.3.2.8.1.1.3", CurveFamily.PRIME),

        BRAINPOOLP160T1("brainpoolP160t1", "1.3.36.3.3.2.8.1.1.2", CurveFamily.PRIME),
        BRAINPOOLP160R1("brainpoolP160r1", "1.3.36.3.3.2.8.1.1.1", CurveFamily.PRIME),

        PRIME239V3("prime239v3", "1.2.840.10045.3.1.6", CurveFamily.PRIME),
        X9_62PRIME239V3("X9.62 prime239v3", "1.2.840.10045.3.1.6", CurveFamily.PRIME),

        PRIME239V2("prime239v2", "1.2.840.10045.3.1.5", CurveFamily.PRIME),
        X9_62PRIME239V2("X9.62 prime239v2", "1.2.840.10045.3.1.5", CurveFamily.PRIME),

        PRIME239V1("prime239v1", "1.2.840.10045.3.1.4", CurveFamily.PRIME),
        X9_62PRIME239V1("X9.62 prime239v1", "1.2.840.10045.3.1.4", CurveFamily.PRIME),

        PRIME192V3("prime192v3", "1.2.840.10045.3.1.3", CurveFamily.PRIME),
        X9_62PRIME192V3("X9.62 prime192v3", "1.2.840.10045.3.1.3", CurveFamily.PRIME),

        PRIME192V2("prime192v2", "1.2.840.10045.3.1.2", CurveFamily.PRIME),
        X9_62PRIME192V2("X9.62 prime192v2", "1.2.840.10045.3.1.2", CurveFamily.PRIME),

        FRP256V1("FRP256v1", "1.2.250.1.223.101.256.1", CurveFamily.PRIME),

        SECT571R1("sect571r1", "1.3.132.0.39", CurveFamily.BINARY),
        B_571("B-571", "1.3.132.0.39", CurveFamily.BINARY),
        NISTB_571("NIST B-571", "1.3.132.0.39", CurveFamily.BINARY),

        SECT571K1("sect571k1", "1.3.132.0.38", CurveFamily.BINARY),
        K_571("K-571", "1.3.132.0.38", CurveFamily.BINARY),
        NISTK_571("NIST K-571", "1.3.132.0.38", CurveFamily.BINARY),

        SECT409R1("sect409r1", "1.3.132.0.37", CurveFamily.BINARY),
        B_409("B-409", "1.3.132.0.37", CurveFamily.BINARY),
        NISTB_409("NIST B-409", "1.3.132.0.37", CurveFamily.BINARY),

        SECT409K1("sect409k1", "1.3.132.0.36", CurveFamily.BINARY),
        K_409("K-409", "1.3.132.0.36", CurveFamily.BINARY),
        NISTK_409("NIST K-409", "1.3.132.0.36", CurveFamily.BINARY),

        SECT283R1("sect283r1", "1.3.132.0.17", CurveFamily.BINARY),
        B_283("B-283", "1.3.132.0.17", CurveFamily.BINARY),
        NISTB_283("NIST B-283", "1.3.132.0.17", CurveFamily.BINARY),

        SECT283K1("sect283k1", "1.3.132.0.16", CurveFamily.BINARY),
        K_283("K-283", "1.3.132.0.16", CurveFamily.BINARY),
        NISTK_283("NIST K-283", "1.3.132.0.16", CurveFamily.BINARY),

        SECT239K1("sect239k1", "1.3.132.0.3", CurveFamily.BINARY),

        SECT233R1("sect233r1", "1.3.132.0.27", CurveFamily.BINARY),
        B_233("B-233", "1.3.132.0.27", CurveFamily.BINARY),
        NISTB_233("NIST B-233", "1.3.132.0.27", CurveFamily.BINARY),

        SECT233K1("sect233k1", "1.3.132.0.26", CurveFamily.BINARY),
        K_233("K-233", "1.3.132.0.26", CurveFamily.BINARY),
        NISTK_233("NIST K-233", "1.3.132.0.26", CurveFamily.BINARY),

        SECT193R2("sect193r2", "1.3.132.0.25", CurveFamily.BINARY),

        SECT193R1("sect193r1", "1.3.132.0.24", CurveFamily.BINARY),

        SECT163R2("sect163r2", "1.3.132.0.15", CurveFamily.BINARY),
        B_163("B-163", "1.3.132.0.15", CurveFamily.BINARY),
        NISTB_163("NIST B-163", "1.3.132.0.15", CurveFamily.BINARY),

        SECT163R1("sect163r1", "1.3.132.0.2", CurveFamily.BINARY),

        SECT163K1("sect163k1", "1.3.132.0.1", CurveFamily.BINARY),
        K_163("K-163", "1.3.132.0.1", CurveFamily.BINARY),
        NISTK_163("NIST K-163", "1.3.132.0.1", CurveFamily.BINARY),

        C2TNB431R1("c2tnb431r1", "1.2.840.10045.3.0.20", CurveFamily.BINARY),
        X9_62C2TNB431R1("X9.62 c2tnb431r1", "1.2.840.10045.3.0.20", CurveFamily.BINARY),

        C2TNB359V1("c2tnb359v1", "1.2.840.10045.3.0.18", CurveFamily.BINARY),
        X9_62C2TNB359V1("X9.62 c2tnb359v1", "1.2.840.10045.3.0.18", CurveFamily.BINARY),

        C2TNB239V3("c2tnb239v3", "1.2.840.10045.3.0.13", CurveFamily.BINARY),
        X9_62C2TNB239V3("X9.62 c2tnb239v3", "1.2.840.10045.3.0.13", CurveFamily.BINARY),

        C2TNB239V2("c2tnb239v2", "1.2.840.10045.3.0.12", CurveFamily.BINARY),
        X9_62C2TNB239V2("X9.62 c2tnb239v2", "1.2.840.10045.3.0.12", CurveFamily.BINARY),

        C2TNB239V1("c2tnb239v1", "1.2.840.10045.3.0.11", CurveFamily.BINARY),
        X9_62C2TNB239V1("X9.62 c2tnb239v1", "1.2.840.10045.3.0.11", CurveFamily.BINARY),

        C2TNB191V3("c2tnb191v3", "1.2.840.10045.3.0.7", CurveFamily.BINARY),
        X9_62C2TNB191V3("X9.62 c2tnb191v3", "1.2.840.10045.3.0.7", CurveFamily.BINARY),

        C2TNB191V2("c2tnb191v2", "1.2.840.10045.3.0.6", CurveFamily.BINARY),
        X9_62C2TNB191V2("X9.62 c2tnb191v2", "1.2.840.10045.3.0.6", CurveFamily.BINARY),

        C2TNB191V1("c2tnb191v1", "1.2.840.10045.3.0.5", CurveFamily.BINARY),
        X9_62C2TNB191V1("X9.62 c2tnb191v1", "1.2.840.10045.3.0.5", CurveFamily.BINARY),

        EDWARDS25519("Edwards25519", "", CurveFamily.EDWARDS),
        EDWARDS448("Edwards448", "", CurveFamily.EDWARDS),

        CURVE448("Curve448", "", CurveFamily.MONTGOMERY),
        CURVE25519("Curve25519", "", CurveFamily.MONTGOMERY);

        private String name;

        private String oid;

        int family;

        CurveName(String name, String oid, int family) {
            this.name = name;
            this.oid = oid;
            this.family = family;
        }

        public static CurveName ofName(String name) {
            return byName.get(name);
        }

        public static CurveName ofOid(String oid) {
            return byOid.get(oid);
        }

        /**
         * Picks one default curve per binary field size where several exist. Sizes not listed,
         * such as 255, return null. Size 239 also appears in ofPrimeSize, mapped to a different
         * curve.
         */
        public static CurveName ofBinarySize(int size) {
            switch (size) {
                case 163:
                    return SECT163K1;
                case 191:
                    return C2TNB191V1;
                case 193:
                    return SECT193R1;
                case 233:
                    return SECT233K1;
                case 239:
                    return SECT239K1;
                case 283:
                    return SECT283K1;
                case 359:
                    return C2TNB359V1;
                case 409:
                    return SECT409K1;
                case 431:
                    return C2TNB431R1;
                case 571:
                    return SECT571K1;
                default:
                    return null;
            }
        }

        /**
         * Picks one default curve per prime field size. The Edwards and Montgomery curves are not
         * listed, so bit-length lookups never yield them.
         */
        public static CurveName ofPrimeSize(int size) {
            switch (size) {
                case 160:
                    return SECP160R1;
                case 192:
                    return SECP192R1;
                case 224:
                    return SECP224R1;
                case 239:
                    return PRIME239V1;
                case 256:
                    return SECP256R1;
                case 320:
                    return BRAINPOOLP320R1;
                case 384:
                    return SECP384R1;
                case 512:
                    return BRAINPOOLP512R1;
                case 521:
                    return SECP521R1;
                default:
                    return null;
            }
        }

        /**
         * Results follow declaration order and include every alias. With useOid, an OID repeats
         * once per alias; "1.2.840.10045.3.1.7", for example, appears five times.
         */
        public static ArrayList<String> namesOfFamily(int family, boolean useOid) {
            ArrayList<String> result = new ArrayList<>();
            for (CurveName curve : values()) {
                if (curve.family == family) {
                    if (useOid) {
                        result.add(curve.oid);
                    } else {
                        result.add(curve.name);
                    }
                }
            }
            return result;
        }

        private static final Map<String, CurveName> byName;

        private static final Map<String, CurveName> byOid;

        static {
            Map<String, CurveName> oidMap = new ConcurrentHashMap<>(106);
            Map<String, CurveName> nameMap = new ConcurrentHashMap<>(106);
            for (CurveName alias : values()) {
                // Several aliases share one OID, and put overwrites, so each OID ends up mapped to
                // the alias declared last for it. For example, "1.3.132.0.35" maps to NISTP_521.
                // All aliases of an OID share a family and a descriptor in specFor, so the choice
                // does not change the result.
                oidMap.put(alias.oid, alias);
                // Names are distinct across constants, so every alias string resolves to its own
                // constant.
                nameMap.put(alias.name, alias);
            }
            byOid = Collections.unmodifiableMap(oidMap);
            byName = Collections.unmodifiableMap(nameMap);
        }
    }

    /**
     * Returns the ECParameterSpec of an ECGenParamterSpec.
     *
     * @param params
     *            The params.
     * @return The parameter spec.
     * @see #getParametersByName
     */
    public static ECParameterSpec getParameters(ECGenParameterSpec params) {
        if (params == null) {
            throw new NullPointerException("params is null!");
        }
        String name = params.getName();
        ECParameterSpec p = getParametersByName(name);
        if (p == null) {
            // The name in an ECGenParameterSpec may also be an OID string, so a failed name lookup
            // falls back to the OID table.
            p = getParametersByOID(name);
        }
        if (p != null) {
            // The lookups hand out the cached instance that every caller shares, so the name and
            // description are set on a clone rather than on the cached object.
            p = p.clone();
            if (p.getDescription() == null) {
                // getName returns any explicit curve name first, so the name copied by the clone
                // is cleared here. The description is then derived from the OID or the curve
                // itself rather than echoing an alias.
                p.setCurveName(null);
                p.setDescription(getName(p));
            }
            // The curve name is always the exact string the caller asked for, even an OID or an
            // alias such as "P-256". The description keeps the derived name.
            p.setCurveName(name);
        }
        return p;
    }

    /**
     * Returns the ECParameterSpec defined by the given name.
     * <p>
     * The names are built according to SEC2, RFC 3279 or ECC Brainpool RFC 5639.
     * </p>
     * <p>
     * For binary curves, B-xxx and NIST B-xxx and for prime curves, P-xxx and NIST P-xxx are aliases to sect.../secp....
     * </p>
     * <p>
     * The supported names are listed in {@link CurveName}.
     * </p>
     * <p>
     * <b>WARNING:</b> This method caches EC parameters for each distinct name.
     * </p>
     *
     * @param name
     *            the curve name.
     * @return The ECParameterSpec or {@code null}, if no ECParameterSpec is defined for the given name.
     * @see #getName(ECParameterSpec)
     */
    public static ECParameterSpec getParametersByName(String name) {
        if (name == null) {
            throw new NullPointerException("name is null!");
        }
        // On a cache hit the shared instance is returned as is; new entries are stored only inside
        // buildSpec.
        ECParameterSpec params = paramsByName.get(name);
        if (params != null) {
            return params;
        }
        CurveDescriptor curve = specForName(name);
        if (curve == null) {
            return null;
        }
        CoordinateTypes types;
        // A binary field always selects the binary coordinates, whatever the descriptor's curve
        // type. Prime-field curves choose by curve type.
        if (curve.fieldType == FieldTypes.BINARY_FIELD) {
            types = binaryCoordinateTypes;
        } else {
            switch (curve.curveType) {
                case TWISTED_EDWARDS:
                    types = edwardsCoordinateTypes;
                    break;
                case MONTGOMERY:
                    types = montgomeryCoordinateTypes;
                    break;
                default:
                    types = primeCoordinateTypes;
                    break;
            }
        }
        return buildSpec(types, curve);
    }

    /**
     * Returns the ECParameterSpec defined by the given OID.
     * <p>
     * Oids are standardized in SEC2, RFC 3279 or ECC Brainpool RFC 5639.
     * </p>
     * <p>
     * <b>WARNING:</b> This method caches EC parameters for each distinct OID.
     * </p>
     *
     * @param oid
     *            the curve OID.
     * @return The ECParameterSpec or <tt>null</tt>, if no ECParameterSpec is defined for the given oid.
     * @see #getOID(ECParameterSpec)
     */
    public static ECParameterSpec getParametersByOID(String oid) {
        if (oid == null) {
            throw new NullPointerException("oid is null!");
        }
        // On a cache hit the shared instance is returned as is; the OID key is stored only inside
        // buildSpec.
        ECParameterSpec params = paramsByOid.get(oid);
        if (params != null) {
            return params;
        }

        CurveDescriptor curve = specForOid(oid);
        if (curve == null) {
            return null;
        }
        CoordinateTypes types;
        // Only twisted Edwards curves are special-cased here. Every other curve type takes its
        // coordinates from its field type.
        switch (curve.curveType) {
            case TWISTED_EDWARDS:
                types = edwardsCoordinateTypes;
                break;
            default:
                types = curve.fieldType == FieldTypes.PRIME_FIELD ? primeCoordinateTypes : binaryCoordinateTypes;
        }
        return buildSpec(types, curve);
    }

    // Binary

    /**
     * Returns the (binary) ECParameterSpec defined by the bit length, if any. If more than one ECParameterSpec is
     * defined for a given bit length, a default one is used by this method. This uses the default binary coordinate
     * representation.
     * <p>
     * <b>WARNING:</b> This method caches EC parameters per bit length. If parameters for the bit length are already
     * cached, they are returned.
     * </p>
     *
     * @param bitlength
     *            The field size in bits
     * @return The parameter spec, if an explicitly defined curve exists, null otherwise.
     */
    public static ECParameterSpec getBinaryCurveParametersByBitLength(int bitlength) {
        return getBinaryCurveParametersByBitLength(bitlength, binaryCoordinateTypes);
    }

    /**
     * Returns the (binary) ECParameterSpec defined by the bit length and coordinate type.
     * <p>
     * <b>WARNING:</b> This method caches EC parameters per bit length. If parameters for the bit length are already
     * cached, they are returned regardless of the requested coordinate type.
     * </p>
     *
     * @param bitlength
     *            The field size in bits
     * @param type
     *            The preferred coordinate type
     * @return The parameter spec, if an explicitly defined curve exists, null otherwise.
     */
    public static ECParameterSpec getBinaryCurveParametersByBitLength(int bitlength,
            BinaryCurveCoordinateTypes type) {
        // A cached prime spec under the same size is skipped, and a binary spec is built instead.
        ECParameterSpec spec = paramsByBitLength.get(bitlength);
        if (spec != null) {
            FieldTypes fTyp = spec.getCurve().getField().getFieldType();
            if (fTyp == FieldTypes.BINARY_FIELD) {
                return spec;
            }
        }
        CurveDescriptor curve = specForBinarySize(bitlength);
        if (curve == null) {
            return null;
        }
        // If any name of this curve is already cached, buildSpec returns that instance, so its
        // coordinate type can differ from the requested one.
        return buildSpec(type, curve);
    }

    // Prime

    /**
     * Returns the (prime) ECParameterSpec defined by the bit length, if any. If more than one ECParameterSpec is
     * defined for a given bit length, a default one is used by this method.
     * <p>
     * <b>WARNING:</b> This method caches EC parameters per bit length. If parameters for the bit length are already
     * cached, they are returned.
     * </p>
     *
     * @param bitlength
     *            The field size in bits
     * @return The parameter spec, if an explicitly defined curve exists, null otherwise.
     */
    public static ECParameterSpec getPrimeCurveParametersByBitLength(int bitlength) {
        return getPrimeCurveParametersByBitLength(bitlength, primeCoordinateTypes);
    }

    /**
     * Returns the (prime) ECParameterSpec defined by the bit length and coordinate type.
     * <p>
     * <b>WARNING:</b> This method caches EC parameters per bit length. If parameters for the bit length are already
     * cached, they are returned regardless of the requested coordinate type.
     * </p>
     *
     * @param bitlength
     *            The field size in bits
     * @param type
     *            The coordinate type
     * @return The parameter spec, if an explicitly defined curve exists, null otherwise.
     */
    public static ECParameterSpec getPrimeCurveParametersByBitLength(int bitlength, PrimeCurveCoordinateTypes type) {
        ECParameterSpec spec = paramsByBitLength.get(bitlength);
        if (spec != null) {
            FieldTypes fTyp = spec.getCurve().getField().getFieldType();
            // The hit must also be a Weierstrass curve, so other prime-field curve types cached
            // under this size are not returned here.
            if (fTyp == FieldTypes.PRIME_FIELD && spec.getCurve().getCurveType() == CurveTypes.WEIERSTRASS) {
                return spec;
            }
        }
        CurveDescriptor curve = specForPrimeSize(bitlength);
        if (curve == null) {
            return null;
        }
        // As in the binary variant, an instance already cached by name is returned even if its
        // coordinate type differs.
        return buildSpec(type, curve);
    }

    /**
     * Returns any (prime or binary) ParameterSpec that matches the given bit length, preferring prime curves.
     */
    public static ECParameterSpec getParametersByBitLength(int bitlength) {
        // Prime wins on shared sizes. For example, 239 yields PRIME239V1 and never SECT239K1.
        ECParameterSpec res = getPrimeCurveParametersByBitLength(bitlength);
        if (res != null) {
            return res;
        }
        return getBinaryCurveParametersByBitLength(bitlength);
    }

    /**
     * Returns the name of the domain for a given params.
     * <p>
     * Note that this method first tries to find the domain by the defined OID if the given parameter spec does not have
     * an explicitly set name.
     * </p>
     *
     * @param params
     *            The spec.
     * @return The name, or <tt>null</tt> if params is not valid or no explicitly nor implicitly defined name could be
     *         found.
     */
    public static String getName(ECParameterSpec params) {
        if (params == null) {
            throw new NullPointerException("params is null!");
        }
        // The lookup order is the explicit name, then the OID, then a structural match on curve,
        // generator and order.
        String name = params.getCurveName();
        if (name != null) {
            return name;
        }
        String oid = params.getOID();
        CurveDescriptor sDesc;
        if (oid != null && (sDesc = specForOid(oid)) != null) {
            return sDesc.names[0];
        }
        EllipticCurve curve;
        Field field;
        FieldTypes fTyp;
        // Only binary and prime fields can be matched structurally. Any other field type throws
        // instead of returning null.
        if ((fTyp = (field = (curve = params.getCurve()).getField()).getFieldType()) == FieldTypes.BINARY_FIELD) {
            sDesc = specForBinarySize(field.getFieldSize());
        } else if (fTyp == FieldTypes.PRIME_FIELD) {
            sDesc = specForPrimeSize(field.getFieldSize());
        } else {
            throw new UnsupportedOperationException("Not yet supported for field types different from binary and prime fields!");
        }
        if (sDesc != null) {
            ECParameterSpec stdSpec = buildSpec(null, sDesc);
            // The default curve for the field size is tried first, comparing curve, generator and
            // order.
            if (params.getCurve().equals(stdSpec.getCurve()) && params.getGenerator().equals(stdSpec.getGenerator())
                    && params.getOrder().equals(stdSpec.getOrder())) {
                return sDesc.names[0];
            }
            // Next, every name in the same family is tried in declaration order. Each call goes
            // through getParametersByName, so this scan builds and caches every curve of the
            // family it touches.
            ArrayList<String> alternatives = CurveName.namesOfFamily(CurveName.ofOid(stdSpec.getOID()).family, false );
            for (String alternative : alternatives) {
                ECParameterSpec altSpec = getParametersByName(alternative);
                if (params.getCurve().equals(altSpec.getCurve()) && params.getGenerator().equals(altSpec.getGenerator())
                        && params.getOrder().equals(altSpec.getOrder())) {
                    return alternative;
                }
            }
        }
        return null;
    }

    /**
     * Returns the OID of the domain for a given params.
     * <p>
     * Note that this method first tries to find the domain by the defined curve name if the given parameter spec does
     * not have an explicitly set OID.
     * </p>
     *
     * @param params
     *            The ParameterSpec.
     * @return The OID, or <tt>null</tt> if params is not valid or no explicitly nor implicitly defined OID could be
     *         found.
     */
    public static String getOID(ECParameterSpec params) {
        if (params == null) {
            throw new NullPointerException("params is null!");
        }
        // Mirrors getName: the explicit OID comes first, then the OID of an explicit name, then a
        // structural match.
        String oid = params.getOID();
        if (oid != null) {
            return oid;
        }
        String name = params.getCurveName();
        CurveDescriptor sDesc;
        if (name != null && (sDesc = specForName(name)) != null) {
            return sDesc.oid;
        }
        EllipticCurve curve;
        Field field;
        FieldTypes fTyp;
        if ((fTyp = (field = (curve = params.getCurve()).getField()).getFieldType()) == FieldTypes.BINARY_FIELD) {
            sDesc = specForBinarySize(field.getFieldSize());
        } else if (fTyp == FieldTypes.PRIME_FIELD) {
            sDesc = specForPrimeSize(field.getFieldSize());
        } else {
            throw new UnsupportedOperationException("Not yet supported for field types different from binary and prime fields!");
        }
        if (sDesc != null) {
            ECParameterSpec stdSpec = buildSpec(null, sDesc);
            if (params.getCurve().equals(stdSpec.getCurve()) &&
                    params.getGenerator().equals(stdSpec.getGenerator()) &&
                    params.getOrder().equals(stdSpec.getOrder())) {
                return sDesc.oid;
            }
            // Candidates are OIDs, repeated once per alias. Each call goes through
            // getParametersByOID and caches what it builds.
            ArrayList<String> alternatives = CurveName.namesOfFamily( CurveName.ofOid(stdSpec.getOID()).family, true);
            for (String alternative : alternatives) {
                ECParameterSpec altSpec = getParametersByOID(alternative);
                if (params.getCurve().equals(altSpec.getCurve()) && params.getGenerator().equals(altSpec.getGenerator())
                        && params.getOrder().equals(altSpec.getOrder())) {
                    return alternative;
                }
            }
        }
        return null;
    }

    /**
     * Descriptor values are hex strings, parsed with radix 16. The spec is always complete, with
     * the generator set, before it is offered to any cache. A null coordinateType is passed
     * through to EllipticCurve unchanged.
     */
    private static ECParameterSpec buildSpec(CoordinateTypes coordinateType, CurveDescriptor curve) {

        BigInteger a = new BigInteger(curve.curveA, 16);
        BigInteger b = new BigInteger(curve.curveB, 16);
        BigInteger order = new BigInteger(curve.order, 16);
        // A null descriptor seed gives the curve no seed.
        byte[] seed = ((curve.seed != null) ? Util.toByteArray(curve.seed) : null);
        BigInteger paramA = null;
        BigInteger paramB = null;
        EllipticCurve ecc;
        if (curve.fieldType == FieldTypes.PRIME_FIELD) {
            // The two auxiliary parameters are optional and are read only from the fields for this
            // field kind. They go both to the curve and to the spec.
            if (curve.primeAuxOne != null) {
                paramA = new BigInteger(curve.primeAuxOne, 16);
            }
            if (curve.primeAuxTwo != null) {
                paramB = new BigInteger(curve.primeAuxTwo, 16);
            }

            BigInteger modulus = new BigInteger(curve.fieldModulus, 16);
            AbstractPrimeField f = PrimeFieldByPrimeFactory.getField(modulus);
            ecc = new EllipticCurve(curve.curveType, coordinateType, f, a, b, order, seed, paramA, paramB);
        } else {
            if (curve.binaryAuxOne != null) {
                paramA = new BigInteger(curve.binaryAuxOne, 16);
            }
            if (curve.binaryAuxTwo != null) {
                paramB = new BigInteger(curve.binaryAuxTwo, 16);
            }

            BigInteger modulus = new BigInteger(curve.fieldModulus, 16);
            BinaryField f = BinaryFieldByIrreducibleFactory.getField(modulus);
            // Binary curves are always built as Weierstrass curves, regardless of the descriptor's
            // curve type.
            ecc = new EllipticCurve(CurveTypes.WEIERSTRASS, coordinateType, f, a, b, order, seed, paramA, paramB);
        }

        BigInteger generatorX = new BigInteger(curve.generatorX, 16);
        BigInteger generatorY = new BigInteger(curve.generatorY, 16);
        ECPoint generator = new ECPoint(generatorX, generatorY);
        // The generator is stored on the curve as well as on the spec, so both carry the same
        // point.
        ecc.setGenerator(generator);

        // The description is left null. getParameters fills it only on its own clone.
        ECParameterSpec spec = new ECParameterSpec(ecc, generator, order, curve.cofactor, null, curve.oid, paramA, paramB);

        ECParameterSpec cs;
        for (String name : curve.names) {
            // Every alias of the curve is offered the same instance. If any name already holds a
            // spec, that stored instance wins and the fresh one is dropped, so callers share one
            // object per name. The remaining names, the OID and the bit-length slot are then not
            // written by this call.
            if ((cs = paramsByName.putIfAbsent(name, spec)) != null) {
                return cs;
            }
        }

        // This is reached only when none of the names was cached yet. An OID already present still
        // wins over the fresh spec, which keeps name and OID lookups on one instance when builds
        // race.
        if (curve.oid != null && (cs = paramsByOid.putIfAbsent(curve.oid, spec)) != null) {
            return cs;
        }

        // The bit-length map has one slot per size, shared by binary and prime curves. An existing
        // entry is reused only when it equals the new spec; otherwise the new spec is returned
        // without being cached. For example, binary 239 (SECT239K1) and prime 239 (PRIME239V1)
        // compete for key 239: whichever is built first keeps the slot, and the other is rebuilt
        // on each bit-length request.
        if (curve.cacheByBitLength && (cs = paramsByBitLength.putIfAbsent(curve.bitLength, spec)) != null && cs.equals(spec)) {
            return cs;
        }
        return spec;
    }

    /**
     * Returns an Enumeration containing all curve names that can be used with {@link #getParametersByName(String)}
     */
    public static Enumeration<String> getNames() {
        // The set includes every alias. It comes from an unmodifiable view, so it cannot be
        // changed through this enumeration.
        return Collections.enumeration(CurveName.byName.keySet());
    }

    /**
     * Returns an Enumeration containing all binary curve names that can be used with
     * {@link #getParametersByName(String)} and/or {@link #getBinaryCurveParametersByBitLength(int)}
     */
    public static Enumeration<String> getBinaryCurveNames() {
        return Collections.enumeration(CurveName.namesOfFamily(CurveFamily.BINARY, false));
    }

    /**
     * Returns an Enumeration containing all prime curve names that can be used with {@link #getParametersByName(String)}
     * and/or {@link #getPrimeCurveParametersByBitLength(int)}
     */
    public static Enumeration<String> getPrimeCurveNames() {
        return Collections.enumeration(CurveName.namesOfFamily(CurveFamily.PRIME, false));
    }

    /**
     * Returns an Enumeration containing all binary curve OIDs that can be used with {@link #getParametersByOID(String)}
     * and/or {@link #getBinaryCurveParametersByBitLength(int)}
     */
    public static Enumeration<String> getBinaryCurveOIDs() {
        // OIDs repeat once per alias, so callers see duplicates.
        return Collections.enumeration(CurveName.namesOfFamily(CurveFamily.BINARY, true));
    }

    /**
     * Returns an Enumeration containing all prime curve OIDs that can be used with {@link #getParametersByOID(String)}
     * and/or {@link #getPrimeCurveParametersByBitLength(int)}
     */
    public static Enumeration<String> getPrimeCurveOIDs() {
        // OIDs repeat once per alias, so callers see duplicates.
        return Collections.enumeration(CurveName.namesOfFamily( CurveFamily.PRIME, true));
    }

    private ECStandardizedParameterFactory() {
        // not instanciatable
    }

    private static CurveDescriptor specForBinarySize(int bitlen) {
        CurveName name = CurveName.ofBinarySize(bitlen);
        if (name == null) {
            return null;
        }
        return specFor(name);
    }

    private static CurveDescriptor specForPrimeSize(int bitlen) {
        CurveName name = CurveName.ofPrimeSize(bitlen);
        if (name == null) {
            return null;
        }
        return specFor(name);
    }

    private static CurveDescriptor specForOid(String oid) {
        CurveName name = CurveName.ofOid(oid);
        if (name == null) {
            return null;
        }
        return specFor(name);
    }

    private static CurveDescriptor specForName(String name) {
        CurveName curve = CurveName.ofName(name);
        if (curve == null) {
            return null;
        }
        return specFor(curve);
    }

    /**
     * Aliases share one descriptor factory, so every alias yields the same curve data. A new
     * constant without a case here reaches the default and throws.
     */
    private static CurveDescriptor specFor(CurveName curve) {
        switch (curve) {
            case SECP521R1:
            case P_521:
            case NISTP_521:
                return Secp521r1Domain.createSecp521r1();
            case SECP384R1:
            case P_384:
            case NISTP_384:
                return Secp384r1Params.createParameters();
            case SECP256R1:
            case P_256:
            case PRIME256V1:
            case NISTP_256:
            case X9_62PRIME256V1:
                return Secp256r1Params.createParameters();
            case SECP256K1:
                return Secp256k1Params.createParameters();
            case SECP224R1:
            case P_224:
            case NISTP_224:
                return Secp224r1Params.createParameters();
            case SECP224K1:
                return Secp224k1Params.createParameters();
            case SECP192R1:
            case P_192:
            case PRIME192V1:
            case NISTP_192:
            case X9_62PRIME192V1:
                return Secp192r1Params.createParameters();
            case SECP192K1:
                return Secp192k1Params.createParameters();
            case SECP160R2:
                return Secp160r2Params.createParameters();
            case SECP160R1:
            case P_160:
            case NISTP_160:
                return Secp160r1Params.createParameters();
            case SECP160K1:
                return Secp160k1Params.createParameters();
            case BRAINPOOLP512T1:
                return BrainpoolP512t1Params.create();
            case BRAINPOOLP512R1:
                return BrainpoolP512r1Params.create();
            case BRAINPOOLP384T1:
                return BrainpoolP384t1Params.create();
            case BRAINPOOLP384R1:
                return BrainpoolP384r1Params.create();
            case BRAINPOOLP320T1:
                return BrainpoolP320t1Params.createParameters();
            case BRAINPOOLP320R1:
                return BrainpoolP320r1Params.createParameters();
            case BRAINPOOLP256T1:
                return BrainpoolP256t1Params.createParameters();
            case BRAINPOOLP256R1:
                return BrainpoolP256r1Params.createParameters();
            case BRAINPOOLP224T1:
                return BrainpoolP224t1Params.createParameters();
            case BRAINPOOLP224R1:
                return BrainpoolP224r1Params.createParameters();
            case BRAINPOOLP192T1:
                return BrainpoolP192t1Params.createParameters();
            case BRAINPOOLP192R1:
                return BrainpoolP192r1Params.createParameters();
            case BRAINPOOLP160T1:
                return BrainpoolP160t1Params.createParameters();
            case BRAINPOOLP160R1:
                return BrainpoolP160r1Params.createParameters();
            case PRIME239V3:
            case X9_62PRIME239V3:
                return Prime239v3Params.createParameters();
            case PRIME239V2:
            case X9_62PRIME239V2:
                return Prime239v2Params.getParams();
            case PRIME239V1:
            case X9_62PRIME239V1:
                return Prime239v1Params.getParams();
            case PRIME192V3:
            case X9_62PRIME192V3:
                return Prime192v3Params.getParams();
            case PRIME192V2:
            case X9_62PRIME192V2:
                return Prime192v2Params.createParameters();
            case FRP256V1:
                return Frp256v1Params.createParameters();
            case SECT571R1:
            case B_571:
            case NISTB_571:
                return Sect571r1Params.create();
            case SECT571K1:
            case K_571:
            case NISTK_571:
                return Sect571k1Params.create();
            case SECT409R1:
            case B_409:
            case NISTB_409:
                return Sect409r1Params.create();
            case SECT409K1:
            case K_409:
            case NISTK_409:
                return Sect409k1Params.create();
            case SECT283R1:
            case B_283:
            case NISTB_283:
                return Sect283r1Params.create();
            case SECT283K1:
            case K_283:
            case NISTK_283:
                return Sect283k1Params.create();
            case SECT239K1:
                return Sect239k1Params.create();
            case SECT233R1:
            case B_233:
            case NISTB_233:
                return Sect233r1Params.create();
            case SECT233K1:
            case K_233:
            case NISTK_233:
                return Sect233k1Params.create();
            case SECT193R2:
                return Sect193r2Params.create();
            case SECT193R1:
                return Sect193r1Domain.createSect193r1();
            case SECT163R2:
            case B_163:
            case NISTB_163:
                return Sect163r2Domain.createSect163r2();
            case SECT163R1:
                return Sect163r1Domain.createSect163r1();
            case SECT163K1:
            case K_163:
            case NISTK_163:
                return Sect163k1Domain.createSect163k1();
            case C2TNB431R1:
            case X9_62C2TNB431R1:
                return C2tnb431r1Params.createParameters();
            case C2TNB359V1:
            case X9_62C2TNB359V1:
                return C2tnb359v1Params.createParameters();
            case C2TNB239V3:
            case X9_62C2TNB239V3:
                return C2tnb239v3Params.createParameters();
            case C2TNB239V2:
            case X9_62C2TNB239V2:
                return C2tnb239v2Params.createParameters();
            case C2TNB239V1:
            case X9_62C2TNB239V1:
                return C2tnb239v1Params.create();
            case C2TNB191V3:
            case X9_62C2TNB191V3:
                return C2tnb191v3Params.create();
            case C2TNB191V2:
            case X9_62C2TNB191V2:
                return C2tnb191v2Params.create();
            case C2TNB191V1:
            case X9_62C2TNB191V1:
                return C2tnb191v1Params.create();
            case EDWARDS25519:
                return Edwards25519Params.create();
            case EDWARDS448:
                return Edwards448Params.create();
            case CURVE448:
                return Curve448Params.create();
            case CURVE25519:
                return Curve25519Params.create();
            default:
                throw new RuntimeException("Unknown OID");
        }
    }
}
