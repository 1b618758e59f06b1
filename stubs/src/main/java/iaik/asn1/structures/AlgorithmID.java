// Stand-in for an outside library class: an AlgorithmIdentifier (OID and optional parameters)
// with the registered algorithms the project names; the get...Instance methods hand on to the
// JCA (with the provider the caller passes, else the installed providers) under the
// algorithm's implementation name, falling back to its JCA standard name.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * This stub registers only the algorithms listed below; the IAIK library's AlgorithmID registers
 * many more, so other OIDs and names find no registered entry here.
 */
public class AlgorithmID implements ASN1Type, Cloneable {
  private static final Map<String, AlgorithmID> byOid = new ConcurrentHashMap<>();
  private static final Map<String, AlgorithmID> byName = new ConcurrentHashMap<>();

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String implementationName;
  private String jcaName;
  private boolean nullForAbsent = true;

  public AlgorithmID() {
  }

  public AlgorithmID(String objectID, String name) {
    this(objectID, name, null);
  }

  /** Absent parameters are written as NULL, unless the algorithm is registered otherwise. */
  public AlgorithmID(String objectID, String name, String implementationName) {
    this(objectID, name, implementationName, !byOid.containsKey(objectID) || byOid.get(objectID).nullForAbsent);
  }

  /** Creates and registers an algorithm (OID, name, implementation name). */
  public AlgorithmID(String objectID, String name, String implementationName,
      boolean encodeAbsentParametersAsNull) {
    algorithm = new ObjectID(objectID, name);
    this.implementationName = implementationName;
    this.nullForAbsent = encodeAbsentParametersAsNull;
    byOid.putIfAbsent(objectID, this);
    for (String n : new String[] { name, implementationName })
      if (n != null)
        byName.putIfAbsent(key(n), this);
  }

  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
    AlgorithmID r = byOid.get(algorithm.getID());
    if (r != null)
      nullForAbsent = r.nullForAbsent;
  }

  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this(algorithm);
    this.parameter = parameter;
  }

  public AlgorithmID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException e) {
      throw new IOException("Invalid AlgorithmIdentifier: " + e.getMessage());
    }
  }

  private static String key(String name) {
    return name.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
  }

  /** A copy of the registered algorithm with the given name (also implementation or JCA name), or null. */
  public static AlgorithmID getAlgorithmID(String name) {
    AlgorithmID r = name == null ? null : byName.get(key(name));
    return r == null ? null : (AlgorithmID) r.clone();
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || !obj.getComponentAt(0).isA(ASN.ObjectID))
      throw new CodingException("Invalid AlgorithmIdentifier");
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    nullForAbsent = parameter != null; // re-encoded as received
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(nullForAbsent);
  }

  /** @param encodeAbsentParametersAsNull whether missing parameters are written as NULL */
  public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(algorithm);
    if (parameter != null)
      s.addComponent(parameter);
    else if (encodeAbsentParametersAsNull)
      s.addComponent(new NULL());
    return s;
  }

  public void encodeAbsentParametersAsNull(boolean encodeAsNull) {
    nullForAbsent = encodeAsNull;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  private AlgorithmID registered() {
    return algorithm == null ? null : byOid.get(algorithm.getID());
  }

  public String getName() {
    return algorithm.getName();
  }

  public String getImplementationName() throws NoSuchAlgorithmException {
    String n = implementationName;
    if (n == null && registered() != null)
      n = registered().implementationName;
    if (n == null)
      throw new NoSuchAlgorithmException("No implementation for algorithm " + getName());
    return n;
  }

  /** The implementation name up to the first "/" (e.g. "AES" of "AES/CBC/PKCS5Padding"). */
  public String getRawImplementationName() throws NoSuchAlgorithmException {
    String n = getImplementationName();
    return n.indexOf('/') > 0 && !n.endsWith("/RSA") && !n.endsWith("/DSA") ? n.substring(0, n.indexOf('/')) : n;
  }

  /**
   * The JCA standard name of the algorithm, or null if there is none; RSASSA-PSS with parameters
   * is named by their hash, e.g. "SHA256withRSAandMGF1" ("SHA1..." when the hash is absent).
   */
  public String getJcaStandardName() {
    if (parameter != null && parameter.isA(ASN.SEQUENCE) && algorithm.equals(rsassaPss.algorithm)) {
      String hash = "SHA1";
      for (int i = 0; i < parameter.countComponents(); i++) {
        try {
          ASN1Object c = parameter.getComponentAt(i);
          if (c.getAsnType().getTag() == 0 && c.getValue() instanceof ASN1Object) {
            hash = new AlgorithmID((ASN1Object) c.getValue()).getName();
            hash = hash.startsWith("SHA3") ? hash : hash.replace("-", "");
          }
        } catch (CodingException e) {
          return null;
        }
      }
      return hash + "withRSAandMGF1";
    }
    AlgorithmID r = registered();
    if (r != null && r.jcaName != null)
      return r.jcaName;
    try {
      return getImplementationName();
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  // ---------------------------------------------------------------- parameters

  private String parametersName() throws NoSuchAlgorithmException {
    String impl = getImplementationName().toUpperCase(Locale.ROOT);
    return impl.contains("/GCM") ? "GCM" : impl.contains("/CCM") ? "CCM" : getRawImplementationName();
  }

  private boolean hasParameter() {
    return parameter != null && !parameter.isA(ASN.NULL);
  }

  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
    return getAlgorithmParameters((String) null);
  }

  public AlgorithmParameters getAlgorithmParameters(String name) throws NoSuchAlgorithmException {
    return parameters(name, null);
  }

  public AlgorithmParameters getAlgorithmParameters(String name, String provider) throws NoSuchAlgorithmException {
    return parameters(name, provider);
  }

  public AlgorithmParameters getAlgorithmParameters(String name, Provider provider) throws NoSuchAlgorithmException {
    return parameters(name, provider);
  }

  /** AlgorithmParameters initialized from the encoded parameter, or null if there is none. */
  private AlgorithmParameters parameters(String name, Object provider) throws NoSuchAlgorithmException {
    if (!hasParameter())
      return null;
    AlgorithmParameters p = (AlgorithmParameters) jca(AlgorithmParameters.class,
        name != null ? name : parametersName(), provider);
    try {
      p.init(DerCoder.encode(parameter));
    } catch (IOException e) {
      throw new NoSuchAlgorithmException("Cannot decode parameters of " + getName() + ": " + e.getMessage());
    }
    return p;
  }

  private static final String[] SPECS = { "javax.crypto.spec.IvParameterSpec", "javax.crypto.spec.GCMParameterSpec",
      "java.security.spec.PSSParameterSpec", "javax.crypto.spec.OAEPParameterSpec",
      "javax.crypto.spec.RC2ParameterSpec", "javax.crypto.spec.PBEParameterSpec",
      "javax.crypto.spec.DHParameterSpec", "java.security.spec.ECParameterSpec",
      "java.security.spec.DSAParameterSpec", "java.security.spec.AlgorithmParameterSpec" };

  /** The parameter as parameter specification, or null if there is none. */
  public AlgorithmParameterSpec getAlgorithmParameterSpec() throws InvalidAlgorithmParameterException {
    AlgorithmParameters p;
    try {
      p = getAlgorithmParameters();
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
    if (p == null)
      return null;
    for (String c : SPECS) {
      try {
        return p.getParameterSpec(Class.forName(c).asSubclass(AlgorithmParameterSpec.class));
      } catch (Exception e) {
        // try the next kind of specification
      }
    }
    throw new InvalidAlgorithmParameterException("Cannot read parameters of " + getName());
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = params == null ? null : DerCoder.decode(params.getEncoded());
    } catch (IOException | CodingException e) {
      throw new IllegalArgumentException("Cannot encode parameters: " + e.getMessage(), e);
    }
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    setAlgorithmParameterSpec(spec, null);
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec, String provider)
      throws InvalidAlgorithmParameterException {
    try {
      AlgorithmParameters p = (AlgorithmParameters) jca(AlgorithmParameters.class, parametersName(), provider);
      p.init(spec);
      setAlgorithmParameters(p);
    } catch (Exception e) {
      throw new InvalidAlgorithmParameterException("Cannot set parameters of " + getName() + ": " + e);
    }
  }

  // ---------------------------------------------------------------- JCA engines

  /** X.getInstance(name[, provider]) with the implementation name, then the JCA standard name. */
  private Object engine(Class<?> type, boolean raw, Object provider) throws NoSuchAlgorithmException {
    String impl = raw ? getRawImplementationName() : getImplementationName();
    try {
      return jca(type, impl, provider);
    } catch (NoSuchAlgorithmException e) {
      String jca = getJcaStandardName();
      if (jca == null || jca.equals(impl))
        throw e;
      if (raw && jca.indexOf('/') > 0)
        jca = jca.substring(0, jca.indexOf('/'));
      return jca(type, jca, provider);
    }
  }

  private static Object jca(Class<?> type, String name, Object provider) throws NoSuchAlgorithmException {
    try {
      if (provider == null)
        return type.getMethod("getInstance", String.class).invoke(null, name);
      return type.getMethod("getInstance", String.class, provider.getClass() == String.class ? String.class
          : Provider.class).invoke(null, name, provider);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof NoSuchAlgorithmException)
        throw (NoSuchAlgorithmException) t;
      throw new NoSuchAlgorithmException(name + ": " + t, t);
    } catch (ReflectiveOperationException e) {
      throw new NoSuchAlgorithmException(name + ": " + e, e);
    }
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    return (MessageDigest) engine(MessageDigest.class, false, null);
  }

  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    return (MessageDigest) engine(MessageDigest.class, false, provider);
  }

  public MessageDigest getMessageDigestInstance(Provider provider) throws NoSuchAlgorithmException {
    return (MessageDigest) engine(MessageDigest.class, false, provider);
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return (Signature) engine(Signature.class, false, null);
  }

  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
    return (Signature) engine(Signature.class, false, provider);
  }

  public Signature getSignatureInstance(Provider provider) throws NoSuchAlgorithmException {
    return (Signature) engine(Signature.class, false, provider);
  }

  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    return (Cipher) engine(Cipher.class, false, null);
  }

  public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException {
    return (Cipher) engine(Cipher.class, false, provider);
  }

  public Cipher getCipherInstance(Provider provider) throws NoSuchAlgorithmException {
    return (Cipher) engine(Cipher.class, false, provider);
  }

  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
    return (KeyAgreement) engine(KeyAgreement.class, true, null);
  }

  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyAgreement) engine(KeyAgreement.class, true, provider);
  }

  public KeyAgreement getKeyAgreementInstance(Provider provider) throws NoSuchAlgorithmException {
    return (KeyAgreement) engine(KeyAgreement.class, true, provider);
  }

  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    return (KeyFactory) engine(KeyFactory.class, true, null);
  }

  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyFactory) engine(KeyFactory.class, true, provider);
  }

  public KeyFactory getKeyFactoryInstance(Provider provider) throws NoSuchAlgorithmException {
    return (KeyFactory) engine(KeyFactory.class, true, provider);
  }

  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    return (KeyGenerator) engine(KeyGenerator.class, true, null);
  }

  public KeyGenerator getKeyGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyGenerator) engine(KeyGenerator.class, true, provider);
  }

  public KeyGenerator getKeyGeneratorInstance(Provider provider) throws NoSuchAlgorithmException {
    return (KeyGenerator) engine(KeyGenerator.class, true, provider);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
    return (KeyPairGenerator) engine(KeyPairGenerator.class, true, null);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return (KeyPairGenerator) engine(KeyPairGenerator.class, true, provider);
  }

  public KeyPairGenerator getKeyPairGeneratorInstance(Provider provider) throws NoSuchAlgorithmException {
    return (KeyPairGenerator) engine(KeyPairGenerator.class, true, provider);
  }

  public Mac getMacInstance() throws NoSuchAlgorithmException {
    return (Mac) engine(Mac.class, false, null);
  }

  public Mac getMacInstance(String provider) throws NoSuchAlgorithmException {
    return (Mac) engine(Mac.class, false, provider);
  }

  public Mac getMacInstance(Provider provider) throws NoSuchAlgorithmException {
    return (Mac) engine(Mac.class, false, provider);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException {
    return (SecretKeyFactory) engine(SecretKeyFactory.class, true, null);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return (SecretKeyFactory) engine(SecretKeyFactory.class, true, provider);
  }

  public SecretKeyFactory getSecretKeyFactoryInstance(Provider provider) throws NoSuchAlgorithmException {
    return (SecretKeyFactory) engine(SecretKeyFactory.class, true, provider);
  }

  /** MGF1 is the only mask generation function; the provider does not matter. */
  public iaik.pkcs.pkcs1.MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance() throws NoSuchAlgorithmException {
    if (!mgf1.equals(this))
      throw new NoSuchAlgorithmException("No mask generation algorithm " + getName());
    return new iaik.pkcs.pkcs1.MaskGenerationAlgorithm();
  }

  public iaik.pkcs.pkcs1.MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(String provider)
      throws NoSuchAlgorithmException {
    return getMaskGenerationAlgorithmInstance();
  }

  public iaik.pkcs.pkcs1.MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(Provider provider)
      throws NoSuchAlgorithmException {
    return getMaskGenerationAlgorithmInstance();
  }

  // ---------------------------------------------------------------- Object

  public Object clone() {
    try {
      AlgorithmID a = (AlgorithmID) super.clone();
      if (parameter != null)
        a.parameter = (ASN1Object) parameter.clone();
      return a;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  /** Algorithm identifiers are equal if their OIDs are. */
  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm != null && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  /** With compareParameters, the parameters (absent and NULL being alike) must be equal too. */
  public boolean equals(AlgorithmID other, boolean compareParameters) {
    if (!equals(other))
      return false;
    if (!compareParameters || hasParameter() != other.hasParameter())
      return !compareParameters;
    return !hasParameter() || parameter.equals(other.parameter);
  }

  public int hashCode() {
    return algorithm == null ? 0 : algorithm.hashCode();
  }

  public String toString() {
    return getName() + (hasParameter() ? " (with parameters)" : "");
  }

  // ---------------------------------------------------------------- registered algorithms

  private static AlgorithmID reg(String oid, String name, String impl, String jca, boolean nullForAbsent) {
    AlgorithmID a = new AlgorithmID(oid, name, impl, nullForAbsent);
    a.jcaName = jca;
    if (jca != null)
      byName.putIfAbsent(key(jca), a);
    return a;
  }

  private static AlgorithmID reg(String oid, String name, String impl, boolean nullForAbsent) {
    return reg(oid, name, impl, null, nullForAbsent);
  }

  // digests
  public static final AlgorithmID md2 = reg("1.2.840.113549.2.2", "MD2", "MD2", true);
  public static final AlgorithmID md4 = reg("1.2.840.113549.2.4", "MD4", "MD4", true);
  public static final AlgorithmID md5 = reg("1.2.840.113549.2.5", "MD5", "MD5", true);
  public static final AlgorithmID sha1 = reg("1.3.14.3.2.26", "SHA-1", "SHA1", "SHA-1", true);
  public static final AlgorithmID sha = sha1;
  public static final AlgorithmID sha224 = reg("2.16.840.1.101.3.4.2.4", "SHA-224", "SHA224", "SHA-224", true);
  public static final AlgorithmID sha256 = reg("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256", "SHA-256", true);
  public static final AlgorithmID sha384 = reg("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384", "SHA-384", true);
  public static final AlgorithmID sha512 = reg("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512", "SHA-512", true);
  public static final AlgorithmID sha3_224 = reg("2.16.840.1.101.3.4.2.7", "SHA3-224", "SHA3-224", false);
  public static final AlgorithmID sha3_256 = reg("2.16.840.1.101.3.4.2.8", "SHA3-256", "SHA3-256", false);
  public static final AlgorithmID sha3_384 = reg("2.16.840.1.101.3.4.2.9", "SHA3-384", "SHA3-384", false);
  public static final AlgorithmID sha3_512 = reg("2.16.840.1.101.3.4.2.10", "SHA3-512", "SHA3-512", false);
  public static final AlgorithmID shake128 = reg("2.16.840.1.101.3.4.2.11", "SHAKE128", "SHAKE128", "SHAKE128-256", false);
  public static final AlgorithmID shake256 = reg("2.16.840.1.101.3.4.2.12", "SHAKE256", "SHAKE256", "SHAKE256-512", false);
  public static final AlgorithmID shake128Len = reg("2.16.840.1.101.3.4.2.17", "SHAKE128-LEN", "SHAKE128", "SHAKE128-256", false);
  public static final AlgorithmID shake256Len = reg("2.16.840.1.101.3.4.2.18", "SHAKE256-LEN", "SHAKE256", "SHAKE256-512", false);
  public static final AlgorithmID ripeMd128 = reg("1.3.36.3.2.2", "RIPEMD-128", "RIPEMD128", true);
  public static final AlgorithmID ripeMd160 = reg("1.3.36.3.2.1", "RIPEMD-160", "RIPEMD160", true);
  public static final AlgorithmID whirlpool = reg("1.0.10118.3.0.55", "Whirlpool", "WHIRLPOOL", true);
  // RSA
  public static final AlgorithmID rsaEncryption = reg("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", "RSA/ECB/PKCS1Padding", true);
  public static final AlgorithmID rsa = reg("2.5.8.1.1", "rsa", "RSA", "RSA/ECB/PKCS1Padding", true);
  public static final AlgorithmID md2WithRSAEncryption = reg("1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2/RSA", "MD2withRSA", true);
  public static final AlgorithmID md5WithRSAEncryption = reg("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5/RSA", "MD5withRSA", true);
  public static final AlgorithmID sha1WithRSAEncryption = reg("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA-1/RSA", "SHA1withRSA", true);
  public static final AlgorithmID sha1WithRSAEncryption_ = reg("1.3.14.3.2.29", "sha1WithRSASignature", "SHA-1/RSA", "SHA1withRSA", true);
  public static final AlgorithmID sha224WithRSAEncryption = reg("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA-224/RSA", "SHA224withRSA", true);
  public static final AlgorithmID sha256WithRSAEncryption = reg("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA-256/RSA", "SHA256withRSA", true);
  public static final AlgorithmID sha384WithRSAEncryption = reg("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA-384/RSA", "SHA384withRSA", true);
  public static final AlgorithmID sha512WithRSAEncryption = reg("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA-512/RSA", "SHA512withRSA", true);
  public static final AlgorithmID sha3_224WithRSAEncryption = reg("2.16.840.1.101.3.4.3.13", "id-rsassa-pkcs1-v1_5-with-sha3-224", "SHA3-224/RSA", "SHA3-224withRSA", true);
  public static final AlgorithmID sha3_256WithRSAEncryption = reg("2.16.840.1.101.3.4.3.14", "id-rsassa-pkcs1-v1_5-with-sha3-256", "SHA3-256/RSA", "SHA3-256withRSA", true);
  public static final AlgorithmID sha3_384WithRSAEncryption = reg("2.16.840.1.101.3.4.3.15", "id-rsassa-pkcs1-v1_5-with-sha3-384", "SHA3-384/RSA", "SHA3-384withRSA", true);
  public static final AlgorithmID sha3_512WithRSAEncryption = reg("2.16.840.1.101.3.4.3.16", "id-rsassa-pkcs1-v1_5-with-sha3-512", "SHA3-512/RSA", "SHA3-512withRSA", true);
  public static final AlgorithmID rsaSignatureWithRipemd160 = reg("1.3.36.3.3.1.2", "rsaSignatureWithripemd160", "RIPEMD160/RSA", "RIPEMD160withRSA", true);
  public static final AlgorithmID rsaSignatureWithRipemd128 = reg("1.3.36.3.3.1.3", "rsaSignatureWithripemd128", "RIPEMD128/RSA", "RIPEMD128withRSA", true);
  public static final AlgorithmID rsassaPss = reg("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS", false);
  public static final AlgorithmID rsaesOAEP = reg("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSAES-OAEP", "RSA/ECB/OAEPPadding", false);
  public static final AlgorithmID mgf1 = reg("1.2.840.113549.1.1.8", "MGF1", "MGF1", false);
  public static final AlgorithmID pSpecified = reg("1.2.840.113549.1.1.9", "pSpecified", null, false);
  // DSA
  public static final AlgorithmID dsaWithSHA1 = reg("1.2.840.10040.4.3", "dsaWithSHA1", "SHA-1/DSA", "SHA1withDSA", false);
  public static final AlgorithmID dsaWithSHA = dsaWithSHA1;
  public static final AlgorithmID dsa_With_SHA1 = reg("1.3.14.3.2.27", "dsaWithSHA1 (OIW)", "SHA/DSA", "SHA1withDSA", false);
  public static final AlgorithmID dsaWithSHA224 = reg("2.16.840.1.101.3.4.3.1", "dsaWithSHA224", "SHA224withDSA", false);
  public static final AlgorithmID dsaWithSHA256 = reg("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256withDSA", false);
  // elliptic curves
  public static final AlgorithmID ecPublicKey = reg("1.2.840.10045.2.1", "ecPublicKey", "EC", false);
  public static final AlgorithmID ecdsa = reg("1.2.840.10045.2.1", "ECDSA", "ECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA1 = reg("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA224 = reg("1.2.840.10045.4.3.1", "ecdsaWithSHA224", "SHA224withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA256 = reg("1.2.840.10045.4.3.2", "ecdsaWithSHA256", "SHA256withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA384 = reg("1.2.840.10045.4.3.3", "ecdsaWithSHA384", "SHA384withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA512 = reg("1.2.840.10045.4.3.4", "ecdsaWithSHA512", "SHA512withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA3_224 = reg("2.16.840.1.101.3.4.3.9", "id-ecdsa-with-sha3-224", "SHA3-224withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA3_256 = reg("2.16.840.1.101.3.4.3.10", "id-ecdsa-with-sha3-256", "SHA3-256withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA3_384 = reg("2.16.840.1.101.3.4.3.11", "id-ecdsa-with-sha3-384", "SHA3-384withECDSA", false);
  public static final AlgorithmID ecdsa_With_SHA3_512 = reg("2.16.840.1.101.3.4.3.12", "id-ecdsa-with-sha3-512", "SHA3-512withECDSA", false);
  public static final AlgorithmID ecdsa_plain_With_SHA1 = reg("0.4.0.127.0.7.1.1.4.1.1", "ecdsa-plain-SHA1", "SHA1withECDSAPlain", "SHA1withPLAIN-ECDSA", false);
  public static final AlgorithmID ecdsa_plain_With_SHA224 = reg("0.4.0.127.0.7.1.1.4.1.2", "ecdsa-plain-SHA224", "SHA224withECDSAPlain", "SHA224withPLAIN-ECDSA", false);
  public static final AlgorithmID ecdsa_plain_With_SHA256 = reg("0.4.0.127.0.7.1.1.4.1.3", "ecdsa-plain-SHA256", "SHA256withECDSAPlain", "SHA256withPLAIN-ECDSA", false);
  public static final AlgorithmID ecdsa_plain_With_SHA384 = reg("0.4.0.127.0.7.1.1.4.1.4", "ecdsa-plain-SHA384", "SHA384withECDSAPlain", "SHA384withPLAIN-ECDSA", false);
  public static final AlgorithmID ecdsa_plain_With_SHA512 = reg("0.4.0.127.0.7.1.1.4.1.5", "ecdsa-plain-SHA512", "SHA512withECDSAPlain", "SHA512withPLAIN-ECDSA", false);
  public static final AlgorithmID ecdsa_plain_With_RIPEMD160 = reg("0.4.0.127.0.7.1.1.4.1.6", "ecdsa-plain-RIPEMD160", "RIPEMD160withECDSAPlain", "RIPEMD160withPLAIN-ECDSA", false);
  public static final AlgorithmID ed25519 = reg("1.3.101.112", "Ed25519", "Ed25519", false);
  public static final AlgorithmID ed448 = reg("1.3.101.113", "Ed448", "Ed448", false);
  // key agreement
  public static final AlgorithmID esdhKeyAgreement = reg("1.2.840.113549.1.9.16.3.5", "ESDH", "ESDH", false);
  public static final AlgorithmID ssdhKeyAgreement = reg("1.2.840.113549.1.9.16.3.10", "SSDH", "SSDH", false);
  public static final AlgorithmID esdh = reg("1.2.840.10046.2.1", "dhpublicnumber", "ESDH", "DH", false);
  public static final AlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = reg("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = reg("1.3.133.16.840.63.0.3", "dhSinglePass-cofactorDH-sha1kdf-scheme", "ECDHwithCofactor", "ECCDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_sha224kdf_scheme = reg("1.3.132.1.11.0", "dhSinglePass-stdDH-sha224kdf-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = reg("1.3.132.1.11.1", "dhSinglePass-stdDH-sha256kdf-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = reg("1.3.132.1.11.2", "dhSinglePass-stdDH-sha384kdf-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_sha512kdf_scheme = reg("1.3.132.1.11.3", "dhSinglePass-stdDH-sha512kdf-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_cofactorDH_sha224kdf_scheme = reg("1.3.132.1.14.0", "dhSinglePass-cofactorDH-sha224kdf-scheme", "ECDHwithCofactor", "ECCDH", false);
  public static final AlgorithmID dhSinglePass_cofactorDH_sha256kdf_scheme = reg("1.3.132.1.14.1", "dhSinglePass-cofactorDH-sha256kdf-scheme", "ECDHwithCofactor", "ECCDH", false);
  public static final AlgorithmID dhSinglePass_cofactorDH_sha384kdf_scheme = reg("1.3.132.1.14.2", "dhSinglePass-cofactorDH-sha384kdf-scheme", "ECDHwithCofactor", "ECCDH", false);
  public static final AlgorithmID dhSinglePass_cofactorDH_sha512kdf_scheme = reg("1.3.132.1.14.3", "dhSinglePass-cofactorDH-sha512kdf-scheme", "ECDHwithCofactor", "ECCDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_hkdf_sha256_scheme = reg("1.2.840.113549.1.9.16.3.19", "dhSinglePass-stdDH-hkdf-sha256-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_hkdf_sha384_scheme = reg("1.2.840.113549.1.9.16.3.20", "dhSinglePass-stdDH-hkdf-sha384-scheme", "ECDH", false);
  public static final AlgorithmID dhSinglePass_stdDH_hkdf_sha512_scheme = reg("1.2.840.113549.1.9.16.3.21", "dhSinglePass-stdDH-hkdf-sha512-scheme", "ECDH", false);
  // ciphers, key wrap, MAC, password based encryption
  public static final AlgorithmID aes128_CBC = reg("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding", false);
  public static final AlgorithmID aes192_CBC = reg("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding", false);
  public static final AlgorithmID aes256_CBC = reg("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding", false);
  public static final AlgorithmID aes128_GCM = reg("2.16.840.1.101.3.4.1.6", "AES128-GCM", "AES/GCM/NoPadding", false);
  public static final AlgorithmID aes192_GCM = reg("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES/GCM/NoPadding", false);
  public static final AlgorithmID aes256_GCM = reg("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES/GCM/NoPadding", false);
  public static final AlgorithmID aes128_CCM = reg("2.16.840.1.101.3.4.1.7", "AES128-CCM", "AES/CCM/NoPadding", false);
  public static final AlgorithmID aes192_CCM = reg("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES/CCM/NoPadding", false);
  public static final AlgorithmID aes256_CCM = reg("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES/CCM/NoPadding", false);
  public static final AlgorithmID aes128_wrap_pad = reg("2.16.840.1.101.3.4.1.8", "AES128-Wrap-Pad", "AESWrapPad", false);
  public static final AlgorithmID aes192_wrap_pad = reg("2.16.840.1.101.3.4.1.28", "AES192-Wrap-Pad", "AESWrapPad", false);
  public static final AlgorithmID aes256_wrap_pad = reg("2.16.840.1.101.3.4.1.48", "AES256-Wrap-Pad", "AESWrapPad", false);
  public static final AlgorithmID des_EDE3_CBC = reg("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding", false);
  public static final AlgorithmID rc2_CBC = reg("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding", false);
  public static final AlgorithmID cms_3DES_wrap = reg("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrapDESede", "DESedeWrap", true);
  public static final AlgorithmID cms_rc2_wrap = reg("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2WrapRC2", "RC2Wrap", false);
  public static final AlgorithmID cms_idea_wrap = reg("1.3.6.1.4.1.188.7.1.1.6", "id-alg-CMSIDEAwrap", "IDEAWrapIDEA", "IDEAWrap", false);
  public static final AlgorithmID cms_cast5_wrap = reg("1.2.840.113533.7.66.15", "id-alg-CMSCAST128wrap", "CAST5WrapCAST5", "CAST5Wrap", false);
  public static final AlgorithmID hMAC_SHA1 = reg("1.3.6.1.5.5.8.1.2", "hMAC-SHA1", "HmacSHA1", true);
  public static final AlgorithmID hMAC_SHA256 = reg("1.2.840.113549.2.9", "HMAC-SHA256", "HmacSHA256", true);
  public static final AlgorithmID pbkdf2 = reg("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2", true);
  public static final AlgorithmID chacha20Poly1305 = reg("1.2.840.113549.1.9.16.3.18", "ChaCha20-Poly1305", "ChaCha20-Poly1305", true);
  public static final AlgorithmID pbeWithMD5AndDES_CBC = reg("1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC", "PBEWithMD5AndDES", false);
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = reg("1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHAAnd3-KeyTripleDES-CBC", false);
  public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC = reg("1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC", "PBEWithSHAAnd40BitRC2-CBC", false);
  // AES key wrap, named so in iaik.cms.CMSAlgorithmID too; parameters absent (RFC 3565)
  static {
    reg("2.16.840.1.101.3.4.1.5", "CMS-AES128-Wrap", "AESWrapAES", false);
    reg("2.16.840.1.101.3.4.1.25", "CMS-AES192-Wrap", "AES192WrapAES192", false);
    reg("2.16.840.1.101.3.4.1.45", "CMS-AES256-Wrap", "AES256WrapAES256", false);
  }
}
