/*
 * Declares the JCA-style names of the signature algorithms the server modules know, each formed as
 * a digest name followed by "with" and the signature scheme, plus an "andMGF1" suffix for RSA-PSS
 * with a given digest or a "Plain" suffix for plain ECDSA. Two lookup sets are built once when the
 * interface is loaded: ALL covers every name declared here, and ALL_DSA covers only the DSA and
 * ECDSA names. Callers can test a requested name with contains() on either set, since the
 * constants themselves carry no behaviour.
 */
package iaik.server.modules.algorithms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the names of known signature algorithms.
 */
public interface SignatureAlgorithms {

  public final static String SHA1_WITH_RSA = "SHA1withRSA";

  public final static String MD5_WITH_RSA = "MD5withRSA";

  public final static String MD2_WITH_RSA = "MD2withRSA";

  public final static String RIPEMD128_WITH_RSA = "RIPEMD128withRSA";

  public final static String RIPEMD160_WITH_RSA_OLD = "RIPEMD160withRSAOld";

  public final static String RIPEMD160_WITH_RSA = "RIPEMD160withRSA";

  public final static String SHA224_WITH_RSA = "SHA224withRSA";

  public final static String SHA256_WITH_RSA = "SHA256withRSA";

  public final static String SHA384_WITH_RSA = "SHA384withRSA";

  public final static String SHA512_WITH_RSA = "SHA512withRSA";

  public final static String SHA3_224_WITH_RSA = "SHA3-224withRSA";

  public final static String SHA3_256_WITH_RSA = "SHA3-256withRSA";

  public final static String SHA3_384_WITH_RSA = "SHA3-384withRSA";

  public final static String SHA3_512_WITH_RSA = "SHA3-512withRSA";

  public final static String WHIRLPOOL_WITH_RSA = "WHIRLPOOLwithRSA";

  /**
   * The constant is named DSA, but its value fixes the digest to SHA-1, so it only matches the
   * full name "SHA1withDSA".
   */
  public final static String DSA = "SHA1withDSA";

  /**
   * Unlike the other names here, this value names a curve rather than a digest and scheme, so it
   * matches only that exact string.
   */
  public final static String ECDSA_X962_C2TNB191V1 = "ECDSA_X962_C2TNB191V1";

  /**
   * As with DSA, the short constant name stands for the SHA-1 variant; the SHA-2 and SHA-3 ECDSA
   * names follow as separate constants.
   */
  public final static String ECDSA = "SHA1withECDSA";

  public final static String SHA224_WITH_ECDSA = "SHA224withECDSA";

  public final static String SHA256_WITH_ECDSA = "SHA256withECDSA";

  public final static String SHA384_WITH_ECDSA = "SHA384withECDSA";

  public final static String SHA512_WITH_ECDSA = "SHA512withECDSA";

  public final static String SHA3_224_WITH_ECDSA = "SHA3-224withECDSA";

  public final static String SHA3_256_WITH_ECDSA = "SHA3-256withECDSA";

  public final static String SHA3_384_WITH_ECDSA = "SHA3-384withECDSA";

  public final static String SHA3_512_WITH_ECDSA = "SHA3-512withECDSA";

  public final static String RIPEMD160_WITH_ECDSA = "RIPEMD160withECDSA";

  /** ECDSA with plain signatures instead of X9.62. */
  public final static String RIPEMD160_WITH_ECDSA_PLAIN = "RIPEMD160withECDSAPlain";

  public final static String WHIRLPOOL_WITH_ECDSA = "WHIRLPOOLwithECDSA";

  public final static String SHA1_WITH_ECDSA_PLAIN = "SHA1withECDSAPlain";

  public final static String SHA224_WITH_ECDSA_PLAIN = "SHA224withECDSAPlain";

  public final static String SHA256_WITH_ECDSA_PLAIN = "SHA256withECDSAPlain";

  public final static String SHA384_WITH_ECDSA_PLAIN = "SHA384withECDSAPlain";

  public final static String SHA512_WITH_ECDSA_PLAIN = "SHA512withECDSAPlain";

  /**
   * Each andMGF1 name carries its digest in the name itself, which sets it apart from the generic
   * RSASSA_PSS name below.
   */
  public static final String SHA1_WITH_RSA_AND_MGF1 = "SHA1withRSAandMGF1";

  public static final String SHA224_WITH_RSA_AND_MGF1 = "SHA224withRSAandMGF1";

  public static final String SHA256_WITH_RSA_AND_MGF1 = "SHA256withRSAandMGF1";

  public static final String SHA384_WITH_RSA_AND_MGF1 = "SHA384withRSAandMGF1";

  public static final String SHA512_WITH_RSA_AND_MGF1 = "SHA512withRSAandMGF1";

  public static final String SHA3_224_WITH_RSA_AND_MGF1 = "SHA3-224withRSAandMGF1";

  public static final String SHA3_256_WITH_RSA_AND_MGF1 = "SHA3-256withRSAandMGF1";

  public static final String SHA3_384_WITH_RSA_AND_MGF1 = "SHA3-384withRSAandMGF1";

  public static final String SHA3_512_WITH_RSA_AND_MGF1 = "SHA3-512withRSAandMGF1";

  public static final String WHIRLPOOL_WITH_RSA_AND_MGF1 = "WHIRLPOOLwithRSAandMGF1";

  public static final String MD2_WITH_RSA_AND_MGF1 = "MD2withRSAandMGF1";

  public static final String MD5_WITH_RSA_AND_MGF1 = "MD5withRSAandMGF1";

  public static final String RIPEMD128_WITH_RSA_AND_MGF1 = "RIPEMD128withRSAandMGF1";

  public static final String RIPEMD160_WITH_RSA_AND_MGF1 = "RIPEMD160withRSAandMGF1";

  /**
   * This generic name carries no digest, so the digest and other PSS settings have to be supplied
   * some other way than through the name.
   */
  public final static String RSASSA_PSS = "RSASSA-PSS";

  /**
   * Names that appear more than once in the array are stored only once, because the HashSet keeps
   * a single copy of each string; membership tests are the only use the set supports.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] {
    SignatureAlgorithms.SHA1_WITH_RSA, SignatureAlgorithms.MD5_WITH_RSA, SignatureAlgorithms.MD2_WITH_RSA,
    SignatureAlgorithms.RIPEMD128_WITH_RSA, SignatureAlgorithms.RIPEMD160_WITH_RSA_OLD,
    SignatureAlgorithms.RIPEMD160_WITH_RSA, SignatureAlgorithms.SHA224_WITH_RSA, SignatureAlgorithms.SHA256_WITH_RSA,
    SignatureAlgorithms.SHA384_WITH_RSA, SignatureAlgorithms.SHA512_WITH_RSA, SignatureAlgorithms.SHA3_224_WITH_RSA,
    SignatureAlgorithms.SHA3_256_WITH_RSA, SignatureAlgorithms.SHA3_384_WITH_RSA, SignatureAlgorithms.SHA3_512_WITH_RSA,
    SignatureAlgorithms.WHIRLPOOL_WITH_RSA,

    SignatureAlgorithms.MD2_WITH_RSA_AND_MGF1, SignatureAlgorithms.MD5_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.RIPEMD128_WITH_RSA_AND_MGF1, SignatureAlgorithms.RIPEMD160_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA1_WITH_RSA_AND_MGF1, SignatureAlgorithms.SHA224_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA256_WITH_RSA_AND_MGF1, SignatureAlgorithms.SHA384_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA512_WITH_RSA_AND_MGF1, SignatureAlgorithms.SHA3_224_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA3_256_WITH_RSA_AND_MGF1, SignatureAlgorithms.SHA3_384_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA3_512_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.WHIRLPOOL_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.RSASSA_PSS, // generic RSASSA-PSS

    SignatureAlgorithms.DSA, SignatureAlgorithms.ECDSA, SignatureAlgorithms.ECDSA_X962_C2TNB191V1,
    SignatureAlgorithms.SHA224_WITH_ECDSA, SignatureAlgorithms.SHA256_WITH_ECDSA, SignatureAlgorithms.SHA384_WITH_ECDSA,
    SignatureAlgorithms.SHA512_WITH_ECDSA, SignatureAlgorithms.SHA3_224_WITH_ECDSA,
    SignatureAlgorithms.SHA3_256_WITH_ECDSA, SignatureAlgorithms.SHA3_384_WITH_ECDSA,
    SignatureAlgorithms.SHA3_512_WITH_ECDSA,
    
    SignatureAlgorithms.RIPEMD160_WITH_ECDSA,

    SignatureAlgorithms.RIPEMD160_WITH_ECDSA_PLAIN, SignatureAlgorithms.WHIRLPOOL_WITH_ECDSA,

    SignatureAlgorithms.SHA1_WITH_ECDSA_PLAIN, SignatureAlgorithms.SHA224_WITH_ECDSA_PLAIN,
    SignatureAlgorithms.SHA256_WITH_ECDSA_PLAIN, SignatureAlgorithms.SHA384_WITH_ECDSA_PLAIN,
    SignatureAlgorithms.SHA512_WITH_ECDSA_PLAIN,

    SignatureAlgorithms.MD2_WITH_RSA_AND_MGF1, SignatureAlgorithms.MD5_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA1_WITH_RSA_AND_MGF1, SignatureAlgorithms.SHA224_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.SHA384_WITH_RSA_AND_MGF1, SignatureAlgorithms.SHA512_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.WHIRLPOOL_WITH_RSA_AND_MGF1, SignatureAlgorithms.RIPEMD128_WITH_RSA_AND_MGF1,
    SignatureAlgorithms.RIPEMD160_WITH_RSA_AND_MGF1, }));

  /**
   * The set holds the SHA-1 DSA name, the curve name and the X9.62-encoded ECDSA names with SHA-1,
   * SHA-2, RIPEMD160 and WHIRLPOOL digests. The SHA3 and Plain ECDSA names are not in it, so
   * contains() returns false for them.
   */
  public static final Set ALL_DSA = new HashSet(Arrays.asList(new String[] { SignatureAlgorithms.DSA,
    SignatureAlgorithms.ECDSA, SignatureAlgorithms.ECDSA_X962_C2TNB191V1, SignatureAlgorithms.SHA224_WITH_ECDSA,
    SignatureAlgorithms.SHA256_WITH_ECDSA, SignatureAlgorithms.SHA384_WITH_ECDSA, SignatureAlgorithms.SHA512_WITH_ECDSA,
    SignatureAlgorithms.RIPEMD160_WITH_ECDSA, SignatureAlgorithms.WHIRLPOOL_WITH_ECDSA, }));
}
