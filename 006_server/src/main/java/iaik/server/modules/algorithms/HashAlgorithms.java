/*
 * Fixes the exact strings used as hash algorithm names and gathers all of them in one set for
 * membership tests.
 */
package iaik.server.modules.algorithms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the names of known hash algorithms. The names are those the CMS security providers map
 * the digest algorithm IDs to.
 */
public interface HashAlgorithms {

  public final static String MD2 = "MD2";

  public final static String MD5 = "MD5";

  /**
   * SHA-1 and SHA-2 names put a hyphen after SHA, SHA-3 names after SHA3, and the RIPEMD names
   * have none; lookups compare these exact strings.
   */
  public final static String SHA1 = "SHA-1";

  public final static String SHA224 = "SHA-224";

  public final static String SHA256 = "SHA-256";

  public final static String SHA384 = "SHA-384";

  public final static String SHA512 = "SHA-512";

  public final static String SHA3_224 = "SHA3-224";

  public final static String SHA3_256 = "SHA3-256";

  public final static String SHA3_384 = "SHA3-384";

  public final static String SHA3_512 = "SHA3-512";

  public final static String RIPEMD128 = "RIPEMD128";

  public final static String RIPEMD160 = "RIPEMD160";

  public final static String WHIRLPOOL = "WHIRLPOOL";

  /**
   * Holds all 14 constants above; contains is an exact, case-sensitive string match, so "SHA-256"
   * is found but "SHA256" is not.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] { HashAlgorithms.MD2,
    HashAlgorithms.MD5, HashAlgorithms.SHA1, HashAlgorithms.SHA224, HashAlgorithms.SHA256,
    HashAlgorithms.SHA384, HashAlgorithms.SHA512, HashAlgorithms.SHA3_224, HashAlgorithms.SHA3_256,
    HashAlgorithms.SHA3_384, HashAlgorithms.SHA3_512, HashAlgorithms.RIPEMD128,
    HashAlgorithms.RIPEMD160, HashAlgorithms.WHIRLPOOL }));
}
