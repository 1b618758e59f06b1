package iaik.server.modules.algorithms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the names of known signature algorithms for raw signatures.
 */
public interface RawSignatureAlgorithms {

  /**
   * These names carry no digest prefix, unlike SignatureAlgorithms, where DSA and ECDSA name SHA-1
   * variants.
   */
  public final static String RSA = "RSA";

  /** RSASSA-PSS PKCS#1 v2.1. */
  public final static String RSA_PSS = "NONEwithRSAPss";

  public final static String DSA = "DSA";

  public final static String ECDSA = "ECDSA";

  /** Algorithm ID for the curve ECDSA_X962_C2TNB191V1. */
  public final static String ECDSA_X962_C2TNB191V1 = "ECDSA_X962_C2TNB191V1";

  /** ECDSA with plain signatures instead of X9.62 */
  public final static String ECDSA_PLAIN = "ECDSAPlain";

  /**
   * Lookups in ALL match exact strings, so case matters.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] {RawSignatureAlgorithms.RSA,
    RawSignatureAlgorithms.RSA_PSS, RawSignatureAlgorithms.DSA, RawSignatureAlgorithms.ECDSA,
    RawSignatureAlgorithms.ECDSA_X962_C2TNB191V1, RawSignatureAlgorithms.ECDSA_PLAIN }));
}
