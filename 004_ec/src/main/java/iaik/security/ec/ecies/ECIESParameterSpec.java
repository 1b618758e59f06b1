package iaik.security.ec.ecies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.Util;
import iaik.security.ec.common.X963KDFParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An <code>ECIESParameterSpec</code> represents an ECIES (DHAES) parameter
 * set, which includes the key derivation function parameters, if any (cf.
 * {@link KDFParameterSpec}), the symmetric cipher, and the MAC to be
 * used.
 * If no symmetric cipher is explicitly specified, the default AES-128 in CBC
 * mode with PKCS5 padding will be used. If no MAC is explicitly specified,
 * the default HMAC-SHA1 will be used.
 */
public final class ECIESParameterSpec implements AlgorithmParameterSpec {

  /** map of MAC identifier -> MACInfo object. */
  private final static ConcurrentHashMap<String, MacInfo> macsByName =
      new ConcurrentHashMap<String, MacInfo>();

  /** map of MAC object-id -> MACInfo object. */
  private final static ConcurrentHashMap<String, MacInfo> macsByOid =
      new ConcurrentHashMap<String, MacInfo>();

  /** map of MAC SECG-OID -> MACInfo object. */
  private final static ConcurrentHashMap<String, MacInfo> macsByIdentifier =
      new ConcurrentHashMap<String, MacInfo>();

  /** map of cipher idf. -> CIPHERInfo object. */
  private final static ConcurrentHashMap<String, CipherInfo> ciphersByName =
      new ConcurrentHashMap<String, CipherInfo>();

  /** map of cipher oid -> CIPHERInfo object. */
  private final static ConcurrentHashMap<String, CipherInfo> ciphersByOid =
      new ConcurrentHashMap<String, CipherInfo>();

  /** map of cipher secg-oid -> CIPHERInfo object. */
  private final static ConcurrentHashMap<String, CipherInfo> ciphersBySecgOid =
      new ConcurrentHashMap<String, CipherInfo>();

  /** name of the default symmetric cipher algorithm. */
  public final static String DEFAULT_SYM_CIPHER = "AES128/CBC/PKCS5Padding";

  /** Name of default MAC algorithm. */
  public final static String DEFAULT_MAC = "HMAC/SHA-1";

  /** Name of default key agreement algorithm. */
  public final static String DEFAULT_KEY_AGREEMENT = "ECDH";

  /** Algorithm ID of the default KDF message digest. */
  public final static AlgorithmID DEFAULT_KDF_MD = AlgorithmID.sha1;

  /** the KDF use by ECIES encryption/decryption. */
  private final KDFParameterSpec kdfParams;

  /** name of the symmetric cipher used by ECIES. */
  private String symmetricCipherName;

  /** the MAC algorithm used by ECIES. */
  private String macName;

  /** the MAC encoding parameters. */
  private final byte[] macEncodingParameter;

  /** MAC length in octets. */
  private int macLength;

  /** cipher key length. */
  private int cipherKeyLength;

  private AlgorithmID macDigest;

  static {
    // The first alias in each list becomes the canonical name that applyMac stores, so "HMAC/SHA1"
    // is kept even when the caller asks for the default "HMAC/SHA-1". All HMAC entries share the
    // SECG OID 1.3.132.1.22, and the digest name tells them apart. The key length equals the
    // digest output size, for example 20 octets for SHA1 and 64 for SHA512.
    addMacAlgorithm("HMAC/SHA1|HMAC/SHA|HmacSHA1|HMAC/SHA-1",
                    "1.3.6.1.5.5.8.1.2|1.2.840.113549.2.7",
                    "1.3.132.1.22", "SHA1", 20);
    addMacAlgorithm("HmacSHA224|HMAC/SHA-224|HMAC/SHA224",
                    "1.2.840.113549.2.8",
                    "1.3.132.1.22", "SHA224", 28);
    addMacAlgorithm("HmacSHA256|HMAC/SHA-256|HMAC/SHA256",
                    "1.2.840.113549.2.9",
                    "1.3.132.1.22", "SHA256", 32);
    addMacAlgorithm("HmacSHA384|HMAC/SHA-384|HMAC/SHA384",
                    "1.2.840.113549.2.10",
                    "1.3.132.1.22", "SHA384", 48);
    addMacAlgorithm("HmacSHA512|HMAC/SHA-512|HMAC/SHA512",
                    "1.2.840.113549.2.11",
                    "1.3.132.1.22", "SHA512", 64);
    // CMAC entries have no plain OID and no digest. Each key size has its own SECG OID, so they
    // are reachable by name and through macsByIdentifier.
    registerMac("CMAC/AES128", "1.3.132.1.24.0", 16);
    registerMac("CMAC/AES192", "1.3.132.1.24.1", 24);
    registerMac("CMAC/AES256", "1.3.132.1.24.2", 32);

    // XOR has no plain OID and a key length of 0, so it can be found by name or by SECG OID only.
    registerCipher("XOR", null, "1.3.132.1.18", 0);
    registerCipher("DESede/CBC/PKCS5Padding", "1.2.840.113549.3.7",
                   "1.3.132.1.19", 24);
    registerCipher("AES128/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.2",
                   "1.3.132.1.20.0", 16);
    registerCipher("AES192/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.22",
                   "1.3.132.1.20.1", 24);
    registerCipher("AES256/CBC/PKCS5Padding", "2.16.840.1.101.3.4.1.42",
                   "1.3.132.1.20.2", 32);
    // the CTR mode ciphers are registered without OIDs
    registerCipher("AES128/CTR/NoPadding", null, "1.3.132.1.21.0", 16);
    registerCipher("AES192/CTR/NoPadding", null, "1.3.132.1.21.1", 24);
    registerCipher("AES256/CTR/NoPadding", null, "1.3.132.1.21.2", 32);
  }

  /**
   * Constructs an empty ECIES parameter spec. The defaults will be used.
   */
  public ECIESParameterSpec() {
    this(null);
  }

  /**
   * Constructs the ECIES params from the specified KDF parameters. The
   * defaults for symmetric cipher and MAC algorithm will be used.
   *
   * @param kdfParams
   *            the key derivation function parameters
   */
  public ECIESParameterSpec(final KDFParameterSpec kdfParams) {
    this(kdfParams, null, (String) null, null);
  }

  /**
   * Constructs the ECIES params from the specified KDF parameters, symmetric
   * cipher and MAC algorithm.
   *
   * @param kdfParams
   *            the key derivation function parameters
   * @param symmetricCipher
   *            the symmetric cipher algorithm
   * @param mac
   *            the MAC algorithm
   */
  public ECIESParameterSpec(final KDFParameterSpec kdfParams,
                            final String symmetricCipher,
                            final String mac) {
    this(kdfParams, symmetricCipher, mac, null);
  }

  /**
   * Constructs the ECIES params from the specified KDF parameters, symmetric
   * cipher and MAC algorithm.
   *
   * @param kdfParams
   *            the key derivation function parameters
   * @param symmetricCipher
   *            the symmetric cipher algorithm
   * @param macAlgorithm
   *            the mac
   */
  public ECIESParameterSpec(final KDFParameterSpec kdfParams,
                            final String symmetricCipher,
                            final AlgorithmID macAlgorithm) {
    this(kdfParams, symmetricCipher, macAlgorithm, null);
  }

  /**
   * Constructs the ECIES params from the specified KDF parameters, symmetric
   * cipher and MAC algorithm.
   *
   * @param kdfParams
   *            the key derivation function parameters
   * @param symmetricCipher
   *            the symmetric cipher algorithm
   * @param mac
   *            the mac
   * @param macEncodingParameter
   *            the octet encoding parameter for MAC operation
   */
  public ECIESParameterSpec(final KDFParameterSpec kdfParams,
                            final String symmetricCipher, final String mac,
                            final byte[] macEncodingParameter) {
    MacInfo macInfo;
    // A null or empty name means the default MAC. A name is tried as an alias first, then as a
    // plain OID.
    if (mac == null || mac.length() == 0) {
      macInfo = findMac(DEFAULT_MAC);
    } else {
      if ((macInfo = findMac(mac)) == null) {
        if ((macInfo = macsByOid.get(mac)) == null) {
          throw new IllegalArgumentException("Unsupported MAC algorithm "
                                             + mac + "!");
        }
      }
    }

    applyMac(macInfo);

    applyCipher(resolveCipher(symmetricCipher));

    this.kdfParams = kdfParams;
    // The array is copied so that later changes by the caller do not affect this spec. The getter
    // returns a copy for the same reason.
    this.macEncodingParameter = (macEncodingParameter != null)
                                ? macEncodingParameter.clone()
                                : null;
  }

  /**
   * Constructs the ECIES params from the specified KDF parameters, symmetric
   * cipher and MAC algorithm.
   *
   * @param kdfParams
   *            the key derivation function parameters
   * @param symmetricCipher
   *            the symmetric cipher algorithm
   * @param macDigest
   *            the mac digest
   * @param macEncodingParameter
   *            the octet encoding parameter for MAC operation
   */
  public ECIESParameterSpec(final KDFParameterSpec kdfParams,
                            final String symmetricCipher,
                            final AlgorithmID macDigest,
                            final byte[] macEncodingParameter) {
    // A null ID throws NullPointerException. An unknown ID is rejected with
    // IllegalArgumentException.
    MacInfo macInfo = findMacById(macDigest);
    if (macInfo == null) {
      throw new IllegalArgumentException("Unsupported MAC algorithm "
                                         + macDigest + "!");
    }

    applyMac(macInfo);

    applyCipher(resolveCipher(symmetricCipher));

    this.kdfParams = kdfParams;

    this.macEncodingParameter = (macEncodingParameter != null)
                                ? macEncodingParameter.clone()
                                : null;
  }

  /**
   * Adds a MAC algorithm identifier to the list of supported MAC algorithms.
   *
   * @param name
   *            the MAC algorithm identifier
   * @param secgOid
   *            the SECG OID according to SECC
   * @param keyLength
   *            the key length in octets
   */
  private static void registerMac(final String name, final String secgOid,
                                  final int keyLength) {
    addMacAlgorithm(name, null, secgOid, null, keyLength);
  }

  /**
   * Adds a MAC algorithm identifier to the list of supported MAC algorithms.
   *
   * @param name
   *            the MAC algorithm identifier
   * @param oid
   *            the OID belonging to the MAC algorithm
   * @param secgOid
   *            the SECG OID according to SECC
   * @param digestName
   *            the name of the intended message digest (if applicable)
   * @param keyLength
   *            the key length in octets
   */
  private static void addMacAlgorithm(final String name, final String oid,
                                      final String secgOid,
                                      final String digestName,
                                      final int keyLength) {
    final MacInfo info = new MacInfo(oid, name, secgOid, digestName,
                                     keyLength);
    for (final String aliase : info.names) {
      macsByName.put(aliase, info);
    }
    // A MAC without an OID is given {""} in MacInfo. It is kept out of macsByOid so that an empty
    // string never resolves to it.
    if (oid != null && oid.length() > 0) {
      for (final String oid_ : info.oids) {
        macsByOid.put(oid_, info);
      }
    }
    // Several entries share 1.3.132.1.22, so keying by it would let the last registration
    // overwrite the others. Those OIDs are left out of macsByIdentifier, and HMAC variants are
    // resolved through the digest in findMacById instead.
    if (!secgOid.equals("1.3.132.1.22") && !secgOid.equals("1.3.132.1.23")) {
      macsByIdentifier.put(secgOid, info);
    }
  }

  /**
   * Retrieves the MAC info object for a specified MAC name.
   *
   * @param name
   *            the MAC algorithm name
   * @return the MAC info object or null, if not found
   */
  private static MacInfo findMac(final String name) {
    if (name == null) {
      throw new NullPointerException("name is null!");
    }
    return macsByName.get(name);
  }

  /**
   * Retrieves the MAC info object for a specified MAC algorithm ID.
   *
   * @param algId
   *            the MAC algorithm ID
   * @return the MAC info object or null, if not found
   */
  private static MacInfo findMacById(final AlgorithmID algId) {
    if (algId == null) {
      throw new NullPointerException("Algorithm ID is null!");
    }

    MacInfo macinfo;
    // Under the shared HMAC OID the parameters carry the digest AlgorithmID. The lookup only
    // succeeds when "HMAC/" plus that digest's name is a registered alias. Any other OID is looked
    // up directly in macsByOid.
    if (algId.getAlgorithm().getID().equals("1.3.132.1.22")) {
      try {
        AlgorithmID hmacDigest = new AlgorithmID(algId.getParameter());
        macinfo = findMac("HMAC/" + hmacDigest.getName());
      } catch (CodingException e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    } else {
      macinfo = macsByOid.get(algId.getAlgorithm().getID());
    }

    return macinfo;
  }

  /**
   * Adds a cipher algorithm identifier to the list of supported ciphers.
   *
   * @param name
   *            the cipher algorithm identifier
   * @param oid
   *            the OID belonging to the cipher algorithm
   * @param secgOid
   *            the SECG OID according to SECC
   * @param keyLength
   *            the key length in octets
   */
  private static void registerCipher(final String name, final String oid,
                                     final String secgOid,
                                     final int keyLength) {
    final CipherInfo info = new CipherInfo(oid, name, secgOid, keyLength);
    for (final String aliase : info.names) {
      ciphersByName.put(aliase, info);
    }
    if (info.oid != null && info.oid.length() > 0) {
      ciphersByOid.put(info.oid, info);
    }
    if (info.secgOid != null && info.secgOid.length() > 0) {
      ciphersBySecgOid.put(info.secgOid, info);
    }
  }

  /**
   * Retrieves the cipher info object for a specified cipher name.
   *
   * @param name
   *            the cipher algorithm name
   * @return the cipher info object, or null if not found
   */
  private static CipherInfo findCipherByName(final String name) {
    if (name == null) {
      throw new NullPointerException("name is null!");
    }
    return ciphersByName.get(name);
  }

  /**
   * Retrieves the cipher info object for a specified cipher object
   * identifier.
   *
   * @param oid
   *            the cipher object identifier
   * @return the cipher info object, or null if not found
   */
  private static CipherInfo findCipherByOid(final String oid) {
    if (oid == null) {
      throw new NullPointerException("oid is null!");
    }
    return ciphersByOid.get(oid);
  }

  /**
   * Retrieves the cipher info for a specified name or OID.
   *
   * @param symmetricCipher
   *            the cipher name/OID
   * @return the cipher info object
   */
  private static CipherInfo resolveCipher(final String symmetricCipher) {
    CipherInfo cipherInfo;
    String cipher = symmetricCipher;
    // A null or empty name means the default cipher. A name is tried as an alias first, then as a
    // plain OID, and unknown values are rejected.
    if (cipher == null || cipher.length() == 0) {
      cipher = DEFAULT_SYM_CIPHER;
    }
    if ((cipherInfo = findCipherByName(cipher)) == null) {
      if ((cipherInfo = findCipherByOid(cipher)) == null) {
        throw new IllegalArgumentException("Unsupported symmetric cipher"
                                           + " algorithm " + cipher
                                           + "!");
      }
    }
    return cipherInfo;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE encoding = new SEQUENCE();

    if (kdfParams != null) {
      encoding.addComponent(new CON_SPEC(0, kdfParams.toASN1Object()));
    }

    // symmetricCipherName is always set by the constructors, because applyCipher throws otherwise.
    if (symmetricCipherName != null && symmetricCipherName.length() > 0) {
      CipherInfo cipherInfo = findCipherByName(symmetricCipherName);
      // The cipher is written as a SEQUENCE holding only its SECG OID, with no parameters.
      ObjectID algId = new ObjectID(cipherInfo.secgOid);
      SEQUENCE encValue = new SEQUENCE();
      encValue.addComponent(algId);
      encoding.addComponent(new CON_SPEC(1, encValue));

    }

    if (macName != null && macName.length() > 0) {
      MacInfo info = findMac(macName);
      CON_SPEC components;
      // macDigest is set only for HMAC entries. Because their SECG OID is shared, the digest has
      // to go into the parameters. CMAC entries have a unique OID, so the bare OID is enough.
      if (macDigest != null) {
        AlgorithmID macinfo = new AlgorithmID(new ObjectID(info.secgOid),
                                              macDigest.toASN1Object());
        components = new CON_SPEC(2, macinfo.toASN1Object());
      } else {
        components = new CON_SPEC(2, new ObjectID(info.secgOid));
      }
      encoding.addComponent(components);
    }

    return encoding;
  }

  /**
   * Applies the specified MAC info object.
   *
   * @param info
   *            the MAC info object
   */
  private void applyMac(final MacInfo info) {
    if (info != null) {
      // A null info leaves all MAC fields unchanged. macDigest is set only when the entry names a
      // digest.
      this.macName = info.names[0];
      this.macLength = info.keyLength;
      if (info.digestName != null && info.digestName.length() > 0) {
        this.macDigest = AlgorithmID.getAlgorithmID(info.digestName);
      }
    }
  }

  /**
   * Applies the specified cipher info object.
   *
   * @param info
   *            the cipher info object
   */
  private void applyCipher(final CipherInfo info) {
    if (info != null) {
      // Unlike the MAC, an unresolved cipher is rejected outright.
      this.symmetricCipherName = info.names[0];
      this.cipherKeyLength = info.keyLength;
    } else {
      throw new IllegalArgumentException("Symmetric cipher parameter null");
    }
  }

  /**
   * Constructs ECIES params from the given ASN.1 parameter structure.
   *
   * @param params
   *            the asn1 parameter structure
   * @return the ECIES parameters
   */
  public static ECIESParameterSpec decode(final ASN1Object params) {
    return decode(params, null);
  }

  /**
   * Constructs ECIES params from the given ASN.1 parameter structure.
   *
   * @param params
   *            the asn1 parameter structure
   * @param macEncodingParameter
   *            the octet encoding parameter for MAC operation
   * @return the ECIES parameters
   */
  public static ECIESParameterSpec decode(final ASN1Object params,
                                          final byte[] macEncodingParameter) {
    if (params == null) {
      throw new NullPointerException("ASN1 parameters null!");
    }
    try {
      final int numComponents = params.countComponents();
      // At most the three tagged parts (KDF, cipher, MAC) are allowed. Tags other than 0, 1 and 2
      // are ignored, and if a tag repeats, the later one wins.
      if (numComponents > 3) {
        throw new IllegalArgumentException("Invalid ECIES Parameters!");
      }

      KDFParameterSpec kdfParams = null;
      ASN1Object symmEnc, mac;
      symmEnc = mac = null;
      for (int x = 0; x < numComponents; ++x) {
        // Every component must be a context-specific tagged element, and only the first element of
        // its SEQUENCE is used.
        @SuppressWarnings("CastToConcreteClass")
        final CON_SPEC specContainer = (CON_SPEC) params.getComponentAt(x);
        // each component wraps a SEQUENCE
        specContainer.forceImplicitlyTagged(ASN.SEQUENCE);
        final int containerId = specContainer.getAsnType().getTag();
        final SEQUENCE value = (SEQUENCE) specContainer.getValue();
        final ASN1Object comp = value.getComponentAt(0);

        // 0 == KDF, 1 == SymmEnc, 2 == MAC
        if (containerId == 0) { // KDF
          // The KDF part is always decoded as X9.63 parameters. It is optional, and kdfParams
          // stays null when it is missing.
          kdfParams = X963KDFParameterSpec.decode(comp);
        } else if (containerId == 1) { // SymmEnc
          symmEnc = comp;
        } else if (containerId == 2) { // MAC
          mac = comp;
        }
      }

      String cipherName, macName;
      cipherName = macName = null;
      // Cipher and MAC are both required when decoding, even though the constructors fall back to
      // defaults for them.
      if (symmEnc == null || mac == null) {
        throw new IllegalArgumentException("Invalid ECIES Parameters!");
      }
      ObjectID oid;
      // The cipher may arrive either as a bare OID or as an AlgorithmIdentifier. Only its OID is
      // used.
      if (symmEnc.isA(ASN.ObjectID)) {
        oid = (ObjectID) symmEnc;
      } else if (symmEnc.isA(ASN.SEQUENCE)) {
        final AlgorithmID algId = new AlgorithmID(symmEnc);
        oid = algId.getAlgorithm();
      } else {
        throw new IllegalArgumentException("Invalid SymmetricEncryption."
                                           + " Must be Al\u00f6gorithm"
                                           + "Identifier!");
      }

      final String secgOid = oid.getValue().toString();
      if (secgOid == null) {
        throw new NullPointerException("SECG OID is null!");
      }
      // Decoded cipher OIDs are matched against SECG OIDs only, not against the plain cipher OIDs.
      final CipherInfo cipherInfo = ciphersBySecgOid.get(secgOid);
      cipherName = cipherInfo.names[0];

      // A non-SEQUENCE MAC is taken as a SECG OID and goes through macsByIdentifier. A SEQUENCE is
      // treated as an AlgorithmIdentifier and goes through the AlgorithmID constructor.
      if (!mac.getAsnType().equals(ASN.SEQUENCE)) {
        final String macId = mac.getValue().toString();
        if (macId == null) {
          throw new NullPointerException("SECG OID is null!");
        }
        final MacInfo macInfo = macsByIdentifier.get(macId);
        macName = macInfo.names[0];
        return new ECIESParameterSpec(kdfParams, cipherName,
                                      macName, macEncodingParameter);
      } else {
        final AlgorithmID macId = new AlgorithmID(mac);
        return new ECIESParameterSpec(kdfParams, cipherName,
                                      macId, macEncodingParameter);
      }
    } catch (CodingException e) {
      // Every ASN.1 coding error is turned into IllegalArgumentException, so callers see only one
      // exception type.
      throw new IllegalArgumentException("Invalid ECIES Parameters!");
    }
  }

  /**
   * Get the name of the configured symmetric cipher algorithm.
   *
   * @return the name of the configured symmetric cipher algorithm
   */
  public String getSymmetricCipherName() {
    return symmetricCipherName;
  }

  /**
   * Get the name of the default symmetric cipher algorithm.
   *
   * @return the name of the default symmetric cipher algorithm
   */
  public static String getDefaultSymmetricCipherName() {
    return DEFAULT_SYM_CIPHER;
  }

  /**
   * Gets the MAC digest algorithm configured.
   *
   * @return the MAC digest algorithm
   */
  public AlgorithmID getMacMD() {
    return macDigest;
  }
  
  /**
   * Get the name of the configured MAC algorithm.
   *
   * @return the name of the configured MAC algorithm
   */
  public String getMacName() {
    // The CMAC variants all report "CMAC/AES". The key size is available only from getMacLength,
    // for example 16 for CMAC/AES128.
    if (macName == null) {
      return DEFAULT_MAC;
    } else if (macName.contains("CMAC/AES")) {
      return "CMAC/AES";
    } else {
      return macName;
    }
  }

  /**
   * Get the name of the default MAC algorithm.
   *
   * @return the name of the default MAC algorithm
   */
  public static String getDefaultMacName() {
    return DEFAULT_MAC;
  }

  /**
   * Get the name of the default message digest algorithm to be used with the
   * KDF.
   *
   * @return the name of the default message digest algorithm
   */
  public static AlgorithmID getDefaultKDFMessageDigest() {
    return DEFAULT_KDF_MD;
  }

  /**
   * Gets the length of the MAC in octets.
   *
   * @return the MAC length
   */
  public int getMacLength() {
    return macLength;
  }

  /**
   * Get the KDF parameters.
   *
   * @return the KDF parameters
   */
  public KDFParameterSpec getKDFParams() {
    return kdfParams;
  }

  /**
   * Returns the encoding parameter used for MAC.
   *
   * @return the octet encoding parameter
   */
  public byte[] getMacEncodingParameter() {
    return (macEncodingParameter != null)
           ? macEncodingParameter.clone() : null;
  }

  /**
   * Gets the size of the symmetric encryption cipher key in octets.
   *
   * @return the cipher key length
   */
  public int getCipherKeyLength() {
    return cipherKeyLength;
  }

  /**
   * Get the name of the default key pair generation algorithm and key
   * agreement.
   *
   * @return the name of the default key pair generation algorithm
   */
  public static String getKeyAgreementName() {
    return DEFAULT_KEY_AGREEMENT;
  }

  /** Container class for MAC info. */
  static final class MacInfo {

    /** the MAC object IDs. */
    final String[] oids;

    /** the MAC names. */
    final String[] names;

    /** the SECG OID. */
    final String secgOid;

    /** the key length. */
    final int keyLength;

    /** the used message digest. */
    final String digestName;

    /** Constructor. */
    MacInfo(final String oid, final String name, final String secgoid,
            final String mdname, final int keylength) {
      names = Util.splitName(name);
      // When there is no OID, the array holds a single empty string.
      oids = (oid == null) ? new String[]{""} : Util.splitName(oid);
      digestName = mdname;
      keyLength = keylength;
      secgOid = secgoid;
    }
  }

  /** Container class for cipher algorithm info. */
  @SuppressWarnings("JavaDoc")
  static final class CipherInfo {

    /** the cipher names. */
    final String[] names;
    /** the cipher oid. */
    final String oid;
    /** the SECG OID. */
    final String secgOid;
    /** the key length. */
    final int keyLength;

    /** Constructor. */
    CipherInfo(final String oid, final String name, final String secgoid,
               final int keylength) {
      names = Util.splitName(name);
      this.oid = oid;
      keyLength = keylength;
      secgOid = secgoid;
    }
  }

  /**
   * Get the set of supported MAC types.
   *
   * @return the set of supported MAC types
   */
  public static Enumeration<String> getMACNames() {
    // The enumeration returns every registered alias, not just the canonical names.
    return macsByName.keys();
  }

  /**
   * Get the set of supported symmetric ciphers.
   *
   * @return the set of supported symmetric ciphers
   */
  public static Enumeration<String> getSymmetricCipherNames() {
    return ciphersByName.keys();
  }
}
