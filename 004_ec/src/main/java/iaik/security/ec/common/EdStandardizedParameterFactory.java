package iaik.security.ec.common;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Factory to obtain instances of EdParameterSpec for standard curves.
 *
 */
public final class EdStandardizedParameterFactory {

  /**
   * Primary table containing Ed parameters and separate curves/hashes.
   */
  private static final ECStandardizedParameterFactory.ParameterCache<EdParameterSpec> primaryTable = new ECStandardizedParameterFactory.ParameterCache<EdParameterSpec>();

  /**
   * Secondary local cache for curves and hashes not yet known by static tables.
   * Should only be used in very special cases e.g., in cases of non-standard
   * curves.
   */
  private static final ECStandardizedParameterFactory.ParameterCache<EdParameterSpec> secondaryTable = new ECStandardizedParameterFactory.ParameterCache<EdParameterSpec>();

  /**
   * List of tables used.
   */
  private final static ArrayList<ECStandardizedParameterFactory.ParameterCache<EdParameterSpec>> tables = new ArrayList<ECStandardizedParameterFactory.ParameterCache<EdParameterSpec>>();

  static {
    /*
     * add tables.
     */
    tables.add(primaryTable);
    // Lookups search the tables in insertion order, so primaryTable takes precedence over
    // secondaryTable.
    tables.add(secondaryTable);
  }

  /**
   * Table containing definitions of standardized Ed parameters.
   */
  static final class ParameterDefinition {

    /** List of names associated to ParameterSpec. */
    final String[] names;

    /** the curve name of these parameters. */
    final String curveName;

    /** the oid. */
    final String oid;

    /** The key size. */
    final int keySize;

    /** The hash algorithm. */
    final AlgorithmID hashAlgorithm;

    /**
     * Creates a new ParameterDefinition.
     * @param names
     *          The names of the values.
     * @param curveName
     *          The curves name.
     * @param oid
     *          The curves OID.
     * @param keySize
     *          The keysize.
     * @param hashAlgorithm
     *          The hash algorithm used.
     */
    ParameterDefinition(final String names, final String curveName, final String oid,
      final int keySize, final AlgorithmID hashAlgorithm) {
      this.names = Util.splitName(names);
      this.curveName = curveName;
      this.oid = oid;
      this.keySize = keySize;
      this.hashAlgorithm = hashAlgorithm;
    }
  }

  /**
   * Table containing definitions of standardized parameters for digital
   * signatures.
   */
  private static final ECStandardizedParameterFactory.ParameterCache<ParameterDefinition> signatureTable = new ECStandardizedParameterFactory.ParameterCache<ParameterDefinition>();

  /**
   * Table containing definitions of standardized parameters for key agreements.
   */
  private static final ECStandardizedParameterFactory.ParameterCache<ParameterDefinition> keyAgreementTable = new ECStandardizedParameterFactory.ParameterCache<ParameterDefinition>();

  /**
   * Combine table for convenient names lookup.
   */
  private static final ECStandardizedParameterFactory.ParameterCache<ParameterDefinition> combinedTable = new ECStandardizedParameterFactory.ParameterCache<ParameterDefinition>();

  /**
   * List of tables with parameter definitions.
   */
  private final static ArrayList<ECStandardizedParameterFactory.ParameterCache<ParameterDefinition>> extendedTables = new ArrayList<ECStandardizedParameterFactory.ParameterCache<ParameterDefinition>>();
  static {
    /*
     * add the parameter definition tables.
     */
    extendedTables.add(signatureTable);
    extendedTables.add(keyAgreementTable);

    /*
     * register curve parameter definitions.
     */
    registerSignature("EdDSA25519|Ed25519",
      "Edwards25519", "1.3.101.112", 256, AlgorithmID.sha512);
    // The Ed448 key size is 456 bits, i.e. 57 bytes, rather than the 448 used for X448.
    registerSignature("EdDSA448|Ed448", "Edwards448", "1.3.101.113", 456,
      AlgorithmID.shake256);

    registerKeyAgreement("X25519", "Curve25519", "1.3.101.110", 256);
    registerKeyAgreement("X448", "Curve448", "1.3.101.111", 448);

  }

  /**
   * Returns the Ed parameter spec corresponding to the given parameter
   * generation specification,
   * i.e. values previously set via an instance of ECGenParameterSpec.
   *
   * @param params
   *          The parameter generation specification.
   * @return The Ed parameter spec corresponding to params.
   */
  public static EdParameterSpec getParameters(final ECGenParameterSpec params) {
    if (params == null) {
      throw new NullPointerException("params is null!");
    }
    return getParametersByName(params.getName());
  }

  /**
   * Returns the Ed parameter spec for a standard curve specified with the given
   * string name.
   *
   * @param curveName
   *          A string representation of the standard curve.
   * @return The Ed standard curve parameters.
   */
  public static EdParameterSpec getParametersByName(final String curveName) {
    if (curveName == null) {
      throw new NullPointerException("name is null!");
    }

    /*
     * check whether there is a entry in one of the internal tables.
     */
    for (ECStandardizedParameterFactory.ParameterCache<EdParameterSpec> table : tables) {
      // The b maps are keyed by name and the a maps by OID, as registerDefinition fills them.
      EdParameterSpec cps = table.byName.get(curveName);
      if (cps != null) {
        return cps;
      }
    }

    /*
     * check parameter definition tables when not found yet.
     */
    for (int i = 0; i < tables.size(); i++) {
      ECStandardizedParameterFactory.ParameterCache<ParameterDefinition> t = extendedTables.get(i);
      ParameterDefinition curveDef = t.byName.get(curveName);
      if (curveDef != null) {
        // The spec is built on first request and cached, so later lookups find it in the loop
        // above.
        return buildParameterSpec(tables.get(i), curveDef);
      }
    }

    /* no curve with this name found */
    return null;
  }

  /**
   * Retrieves the Ed parameter spec for a standard curve specified with the
   * given OID string name.
   *
   * @param oid
   *          the oid to get the parameters for
   * @return The Ed standard curve parameters.
   */
  public static EdParameterSpec getParametersByOID(final String oid) {
    if (oid == null) {
      throw new NullPointerException("name is null!");
    }

    /*
     * check whether there is a entry in one of the internal tables.
     */
    for (ECStandardizedParameterFactory.ParameterCache<EdParameterSpec> table : tables) {
      EdParameterSpec cps = table.byOid.get(oid);
      if (cps != null) {
        return cps;
      }
    }

    /*
     * check parameter definition tables when not found yet.
     */
    for (int i = 0; i < tables.size(); i++) {
      ECStandardizedParameterFactory.ParameterCache<ParameterDefinition> t = extendedTables.get(i);
      ParameterDefinition curveDef = t.byOid.get(oid);
      if (curveDef != null) {
        return buildParameterSpec(tables.get(i), curveDef);
      }
    }

    /* no curve with this name found */
    return null;
  }

  /**
   * Builds a EdParameterSpec for a given curve definition.
   *
   * @param table the table
   * @param def the def
   * @return the EdParameterSpec for the given definition.
   */
  private static EdParameterSpec buildParameterSpec(
    final ECStandardizedParameterFactory.ParameterCache<EdParameterSpec> table, final ParameterDefinition def) {
    /*
     * build new ParameterSpec
     */
    ECParameterSpec params = ECStandardizedParameterFactory
      .getParametersByName(def.curveName);
    // Returns null when the underlying curve name cannot be resolved; in that case nothing is
    // cached.
    if (params == null) {
      /*
       * referenced curve is not known, return null
       */
      return null;
    }

    EdParameterSpec newSpec = new EdParameterSpec(
      def.names[0], def.oid, params, def.keySize, def.hashAlgorithm);

    /*
     * add spec to the table
     */
    EdParameterSpec oldSpec;

    for (String name : def.names) {
      // When concurrent callers race, the spec that was stored first is returned, so a given name
      // always yields the same instance.
      oldSpec = table.byName.putIfAbsent(name, newSpec);
      if (oldSpec != null) {
        return oldSpec;
      }
    }
    // The OID is cached only after every name is cached. An earlier return for a name leaves the
    // OID to be filled in by a later OID lookup.
    oldSpec = table.byOid.putIfAbsent(def.oid, newSpec);
    if (oldSpec != null) {
      return oldSpec;
    }

    // The key-size slot keeps whichever spec was stored first; newSpec is returned unless the
    // existing entry is equal to it.
    oldSpec = table.byBitLength.putIfAbsent(def.keySize, newSpec);
    if ((oldSpec != null) && (oldSpec.equals(newSpec))) {
      return oldSpec;
    }

    return newSpec;
  }

  /**
   * Registers a parameter definition in the given table so it can be used to
   * retrieve a corresponding EdParameterSpec using
   * getParametersByName(String) or getParametersByOID(String).
   *
   * @param table the table to register the definition in
   * @param parameterNames the parameter names
   * @param curveName the curve name
   * @param oid the oid value
   * @param keySize the key size
   * @param hashAlgorithm the hash algorithm used
   */
  private static void registerDefinition(final ECStandardizedParameterFactory.ParameterCache<ParameterDefinition> table,
    final String parameterNames, final String curveName,
    final String oid, final int keySize, final AlgorithmID hashAlgorithm) {
    ParameterDefinition def = new ParameterDefinition(
      parameterNames, curveName, oid, keySize, hashAlgorithm);
    for (String name : def.names) {
      table.byName.put(name, def);
      // combinedTable collects names and OIDs from both the signature and key agreement tables; it
      // backs getNames and getOIDs only.
      combinedTable.byName.put(name, def);
    }
    table.byOid.put(oid, def);
    combinedTable.byOid.put(oid, def);
    // For each key size, only the first definition registered is kept.
    table.byBitLength.putIfAbsent(keySize, def);
  }

  /**
   * Registers a key agreement parameter definition so it can be used to
   * retrieve a corresponding EdParameterSpec using
   * getParametersByName(String) or getParametersByOID(String).
   *
   * @param parameterNames the parameter names
   * @param curveName the curve name
   * @param oid the oid value
   * @param keySize the key size
   */
  private static void registerKeyAgreement(final String parameterNames,
    final String curveName, final String oid, final int keySize) {
    registerDefinition(
      keyAgreementTable, parameterNames, curveName, oid, keySize, null);
  }

  /**
   * Registers a signature parameter definition so it can be used to retrieve a
   * corresponding EdParameterSpec using
   * getParametersByName(String) or getParametersByOID(String).
   *
   * @param parameterNames the parameter names
   * @param curveName the curve name
   * @param oid the oid value
   * @param keySize the key size
   * @param hashAlgorithm the hash algorithm
   */
  private static void registerSignature(final String parameterNames,
    final String curveName, final String oid, final int keySize, AlgorithmID hashAlgorithm) {
    registerDefinition(
      signatureTable, parameterNames, curveName, oid, keySize, hashAlgorithm);
  }

  /**
   * Returns an enumeration of all parameter names that can be used to obtain a
   * standard curve parameter spec.
   *
   * @return enumeration of all parameter names that can be used to obtain a
   *         standard curve parameter spec.
   */
  public static Enumeration<String> getNames() {
    return combinedTable.byName.keys();
  }

  /**
   * Returns an enumeration of all OIDs that can be used to obtain a
   * standard curve parameter spec.
   *
   * @return enumeration of all OIDs that can be used to obtain a
   *         standard curve parameter spec.
   */
  public static Enumeration<String> getOIDs() {
    return combinedTable.byOid.keys();
  }

  /**
   * Private constructor preventing object creation.
   */
  private EdStandardizedParameterFactory() {
  }

}
