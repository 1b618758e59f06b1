package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * This class represents the domain parameters for use with ECC Cryptosystems. It is the actual carrier for the curve
 * [<em>F</em>, <em>a</em>, <em>b</em>], the point <em>G</em> =
 * (<em>x</em>_<em>G</em>, <em>y</em>_<em>G</em>) on the curve ("base point"), the order <em>n</em> of <em>G</em>. A
 * brief description can also be provided, as well as all standardized parameters (including their hash algorithm) have
 * an ASN.1 object identifier.
 *
 */
public class ECParameterSpec extends java.security.spec.ECParameterSpec implements Cloneable {

  // the ASN.1 version
  private static BigInteger VERSION = BigInteger.valueOf(1);

  /**
   * A single static INTEGER instance is added to every explicit encoding built by toASN1Object.
   */
  private static INTEGER asn1Version = new INTEGER(VERSION);

  /**
   * This flag is static, so changing it affects the encoding of every instance in the process.
   */
  private static boolean defaultOIDEncoding = true;

  // the human-readable curve name, may be null
  private String curveName;

  private final String oid;

  private final AlgorithmID hashAlgorithm;

  private final BigInteger endomorphismAux0;

  private final BigInteger endomorphismAux1;

  // the description
  private String description;

  // protected ECParameterSpec constructors...////////////////////////////////////////////////////////////////////////
  /**
   * Create a new EC domain parameters with the given information.
   *
   * @param curve
   *          the elliptic curve
   * @param g
   *          the base point, must not be the point at infinity
   * @param n
   *          the order of the base point
   * @param h
   *          cofactor
   * @param hashAlgorithm
   *          the hash algorithm
   * @param oid
   *          the parameter oid, could be null
   */
  protected ECParameterSpec(
      EllipticCurve curve,
      ECPoint g,
      BigInteger n,
      int h,
      AlgorithmID hashAlgorithm,
      String oid) {
    this(curve, g, n, h, hashAlgorithm, oid, null, null);
  }

  /**
   * Create a new EC domain parameters with the given information.
   *
   * @param curve
   *          the elliptic curve
   * @param g
   *          the base point, must not be the point at infinity
   * @param n
   *          the order of the base point
   * @param h
   *          cofactor
   * @param hashAlgorithm
   *          the hash algorithm
   * @param oid
   *          the parameter oid, could be null
   * @param endomorphismAux0
   *          a0 for efficient GLV curves
   * @param endomorphismAux1
   *          b0 for efficient GLV curves
   */
  protected ECParameterSpec(
      EllipticCurve curve,
      ECPoint g,
      BigInteger n,
      int h,
      AlgorithmID hashAlgorithm,
      String oid,
      BigInteger endomorphismAux0,
      BigInteger endomorphismAux1) {
    super(curve, g, n, h);
    // This runs after super(...), so the curve, generator, order and cofactor are already set when
    // the factory looks this instance up by value. hashAlgorithm and the endomorphism values are
    // still unset during that lookup.
    this.oid = (oid == null) ? ECStandardizedParameterFactory.getOID(this) : oid;
    this.hashAlgorithm = hashAlgorithm;
    this.endomorphismAux0 = endomorphismAux0;
    this.endomorphismAux1 = endomorphismAux1;
  }

  // public factory methods...////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Get a new <code>ECParameters</code> instance for the given domain parameters.
   *
   * @param curve
   *          the elliptic curve
   * @param g
   *          the base point, must not be the point at infinity
   * @param n
   *          the order of the base point
   * @param h
   *          cofactor
   * @param hashAlgorithm
   *          the hash algorithm
   * @param oid
   *          the parameter oid, could be null
   * @return an new <code>ECParameters</code> instance with the given domain parameters
   * @throws InvalidCurveParameterSpecException
   *           if the domain parameters could not be validated
   */
  public static ECParameterSpec getParameterSpec(
      EllipticCurve curve,
      ECPoint g,
      BigInteger n,
      int h,
      AlgorithmID hashAlgorithm,
      String oid)
      throws InvalidCurveParameterSpecException {
    if ((curve == null) || (g == null) || (n == null)) {
      throw new InvalidCurveParameterSpecException("The parameters curve, g, n must not be null!");
    }
    if (h <= 0) {
      throw new InvalidCurveParameterSpecException("h must be positive!");
    }

    validateParameters(curve, g, n, h, hashAlgorithm);
    return new ECParameterSpec(curve, g, n, h, hashAlgorithm, oid);
  }

  /**
   * Private method that converts a Java-standard EC Parameters (java.security.spec.ECParameterSpec) object into our
   * quite similar one.
   *
   * @param params
   *          the Java-standard params
   * @param oid
   *          the oid
   * @return our EC Parameters
   * @throws InvalidCurveParameterSpecException
   *           if the parameters could not be validated
   */
  private static ECParameterSpec fromJavaSpec(java.security.spec.ECParameterSpec params, String oid)
      throws InvalidCurveParameterSpecException {
    if (params == null) {
      throw new InvalidCurveParameterSpecException("params must not be null!");
    }

    // The hash algorithm is passed as null, so the seed check during validation falls back to
    // SHA-1.
    try {
      EllipticCurve curve =
          EllipticCurve.createCurveWithOrder(
              params.getCurve(),
              params.getOrder());
      return getParameterSpec(
          curve, params.getGenerator(), params.getOrder(), params.getCofactor(), null, oid);
    } catch (InvalidCurveException e) {
      throw new InvalidCurveParameterSpecException("Invalid curve! " + e.getMessage());
    }
  }

  /**
   * Get the EC Parameters for the given <code>java.security.spec.ECParameterSpec</code> EC Parameter.
   *
   * @param params
   *          the domain parameters
   * @return the <code>ECParameters</code> instance
   * @throws InvalidCurveParameterSpecException
   *           if the domain parameters could not be validated
   */
  public static ECParameterSpec getParameterSpec(java.security.spec.ECParameterSpec params)
      throws InvalidCurveParameterSpecException {
    // An instance of this class is returned as is, without a copy and without being validated
    // again.
    if (params instanceof ECParameterSpec) {
      return ((ECParameterSpec) params);
    }

    return fromJavaSpec(params, null);
  }

  /**
   * Returns the (<em>F</em>, <em>a</em>, <em>b</em>) of this EC Parameters (overwritten in order to get the return-type
   * right).
   *
   * @return the (<em>F</em>, <em>a</em>, <em>b</em>) of this EC Parameters
   */
  public EllipticCurve getCurve() {
    return (EllipticCurve) super.getCurve();
  }

  /**
   * Returns the PersonalizedHashingAlgorithm used to generate this EC Parameters.
   *
   * @return the PersonalizedHashingAlgorithm used to generate this EC Parameters.
   */
  public AlgorithmID getHashAlgorithmID() {
    return hashAlgorithm;
  }

  /**
   * Returns the OID String that identifies this EC Parameters.
   *
   * @return the OID String that identifies this EC Parameters
   */
  public String getOID() {
    return oid;
  }

  /**
   * Bring the standardized domain parameters specified in this object into an ASN.1 form for persistence, comparison
   * with other parameters, etc.
   * <p>
   * The output format is as follows:
   * </p>
   *
   * <pre>
   * ECParameters ::= SEQUENCE {
   *     version INTEGER { ecpVer1(1) }(ECC-CMS-Params),
   *     fieldID FieldID { { FieldTypes } },
   *     curve Curve,
   *     base ECPoint,
   *     order INTEGER,
   *     cofactor INTEGER OPTIONAL,
   *     hash PersonalizedHashingAlgorithm OPTIONAL }
   *
   * Curve ::= SEQUENCE {
   *     a FieldElement,
   *     b FieldElement,
   *     seed BIT STRING OPTIONAL }
   *
   * FieldID ::= SEQUENCE {
   *     fieldType OBJECT IDENTIFIER,
   *     parameters ANY DEFINED BY fieldType }
   *
   * FieldElement ::= OCTET STRING
   *
   * ECPoint ::= OCTET STRING
   * </pre>
   *
   *
   * @return the well-formed domain parameters for persistence
   */
  public ASN1Object toASN1Object() {
    // When OID encoding is on and an OID is known, only the ObjectID is written and the explicit
    // fields are left out. decode reverses this through the standardized-parameter lookup.
    if (defaultOIDEncoding && (oid != null)) {
      return ObjectID.getObjectID(oid);
    }

    ASN1Object result;

    EllipticCurve curve = getCurve();

    // decode reads components by position, so this order must stay as it is: version, field,
    // curve, base point, order, cofactor, hash. The cofactor is always written even though the
    // ASN.1 structure marks it optional.
    result = new SEQUENCE();
    ((SEQUENCE) result).addComponent(asn1Version);
    ((SEQUENCE) result).addComponent(curve.getField().toASN1Object());
    ((SEQUENCE) result).addComponent(curve.toASN1Object());
    ((SEQUENCE) result).addComponent(curve.toASN1Object(getGenerator()));
    ((SEQUENCE) result).addComponent(new INTEGER(getOrder()));
    ((SEQUENCE) result).addComponent(new INTEGER(getCofactor()));
    // The hash is appended last and only when it is set, which matches decode reading it only at
    // index 6.
    if (hashAlgorithm != null) {
      ((SEQUENCE) result).addComponent(hashAlgorithm.toASN1Object());
    }

    return result;
  }

  /**
   * Reconstruct the domain parameters from an ASN.1 structure that's already checked as to well-formedness and having a
   * proper structure for ECC domain parameters.
   * <p>
   * The incoming ASN.1 format is expected to be as follows:
   * </p>
   *
   * <pre>
   * ECParameters ::= SEQUENCE {
   *     version INTEGER { ecpVer1(1) }(ECC-CMS-Params),
   *     fieldID FieldID { { FieldTypes } },
   *     curve Curve,
   *     base ECPoint,
   *     order INTEGER,
   *     cofactor INTEGER OPTIONAL,
   *     hash PersonalizedHashingAlgorithm OPTIONAL}
   *
   * Curve ::= SEQUENCE {
   *     a FieldElement,
   *     b FieldElement,
   *     seed BIT STRING OPTIONAL }
   *
   * FieldID ::= SEQUENCE {
   *     fieldType OBJECT IDENTIFIER,
   *     parameters ANY DEFINED BY fieldType }
   *
   * FieldElement ::= OCTET STRING
   *
   * ECPoint ::= OCTET STRING
   * </pre>
   *
   *
   * @param parameters
   *          the ASN.1 structure
   * @return the deserialized EC Parameters
   */
  public static ECParameterSpec decode(ASN1Object parameters) {
    if (parameters == null) {
      throw new NullPointerException("parameters is null!");
    }

    if (parameters instanceof ObjectID) {
      return ECStandardizedParameterFactory.getParametersByOID(((ObjectID) parameters).getID());
    }

    try {
      int numComponents = parameters.countComponents();

      // Version, field, curve, base point and order are required. Fewer than five components is
      // rejected before any of them is read.
      if (numComponents < 5) {
        throw new IllegalArgumentException("Invalid ECDSA Domain Parameters!");
      }

      BigInteger val = (BigInteger) parameters.getComponentAt(0).getValue();
      if (!val.equals(ECParameterSpec.VERSION)) {
        throw new IllegalArgumentException("No EC Domain Parameter: wrong parameter version!");
      }

      // the field id
      Field field;
      SEQUENCE fieldID = (SEQUENCE) parameters.getComponentAt(1);
      Object fieldOID = fieldID.getComponentAt(0).getValue();
      // Only the prime-field and binary-field OIDs are accepted. Any other field type is rejected.
      if (fieldOID.equals("1.2.840.10045.1.1")) {
        field = PrimeFieldByPrimeFactory.getField(fieldID);
      } else if (fieldOID.equals("1.2.840.10045.1.2")) {
        field = BinaryFieldByIrreducibleFactory.getField(fieldID);
      } else {
        throw new IllegalArgumentException("Unknown field oid!");
      }

      // the Cofactor
      int h = 0;
      if (numComponents >= 6) {
        h = ((BigInteger) parameters.getComponentAt(5).getValue()).intValue();
      }

      // the hash
      AlgorithmID hash = null;
      if (numComponents >= 7) {
        hash = new AlgorithmID(parameters.getComponentAt(6));
      }

      // the order
      BigInteger n = (BigInteger) parameters.getComponentAt(4).getValue();

      // the curve (with a and b)
      EllipticCurve curve =
          EllipticCurve.decodeCurve((SEQUENCE) parameters.getComponentAt(2), field, n);

      // the generator
      ECPoint g = curve.decodePoint((byte[]) ((OCTET_STRING) parameters.getComponentAt(3)).getValue());

      // The decoded parameters get the same validation as parameters built through
      // getParameterSpec.
      validateParameters(curve, g, n, h, hash);

      // The OID is null here, so the constructor tries to find a matching standardized OID by
      // value.
      return new ECParameterSpec(curve, g, n, h, hash, null);
    } catch (Exception e) {
      // Every failure, including the IllegalArgumentExceptions thrown above and any cast or index
      // errors from a malformed structure, is reported as a single IllegalArgumentException.
      throw new IllegalArgumentException("Invalid EC domain parameters! " + e);
    }
  }

  /**
   * By default, we encode EC domain parameters with their OID only. If the OID is null, even for standardized
   * parameters, the complete data is encoded. If you want to encode standardized parameters fully explicit, pass
   * <code>false</code> here.
   *
   * @param b
   *          Should we encode standardized parameters with their OID or with full explicit data?
   */
  public static void setDefaultOIDEncoding(boolean b) {
    defaultOIDEncoding = b;
  }

  /**
   * Shows whether the standard OID encoding is used when encoding EC domain params for standardized EC domain params.
   * Defaults to <code>true</code>.
   *
   * @return <code>true</code>, iff the default encoding for EC Domain Parameters for standardized curves is with the OID
   *         only, <code>false</code> when the data is encoded explicitly.
   */
  public static boolean usesDefaultOIDEncoding() {
    return defaultOIDEncoding;
  }

  /**
   * Returns the description String of this EC Parameters, or a summary of base point, order and curve if the
   * description is <code>null</code>.
   */
  public String toString() {
    String s;
    if ((s = description) != null) {
      return (s);
    } else {
      return (("BasePoint: " + Util.toString(getGenerator()))
          + "\nOrder: "
          + getOrder().toString(16)
          + "\nCurve: "
          + getCurve());
    }
  }

  /**
   * Returns a hash code value for this EC Parameters object.
   *
   * @return a hash code value for this EC Parameters object
   */
  public int hashCode() {
    // This uses the same four fields as equals, so the OID and the hash algorithm do not affect
    // the hash code either.
    return Arrays.hashCode(new Object[] {getCofactor(), getOrder(), getGenerator(), getCurve()});
  }

  /**
   * Returns <code>true</code>, iff the specified domain parameters hold the same data as this domain parameters.
   * <p>
   * The oid and the hash algorithm are not taken into consideration.
   * </p>
   *
   * @param o
   *          the object to compare for equality with this parameters
   */
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ECParameterSpec)) {
      return false;
    }
    ECParameterSpec that = (ECParameterSpec) o;
    // Two specs that differ only in OID, hash algorithm, name or description compare equal.
    return ((this.getCofactor() == that.getCofactor())
        && (this.getOrder().equals(that.getOrder()))
        && (this.getCurve().equals(that.getCurve()))
        && (this.getGenerator().equals(that.getGenerator())));
  }

  // internal utility methods...//////////////////////////////////////////////////////////////////////////////////////

  private static void validateParameters(
      EllipticCurve curve, ECPoint g, BigInteger n, int h, AlgorithmID hashAlgorithm)
      throws InvalidCurveParameterSpecException {
    int bitSize = n.bitLength();

    // The generator is set on the caller's curve before any check, and it stays set even if
    // validation fails. isValidBasePoint depends on it being set, because it calls
    // multiplyGenerator(n).
    curve.setGenerator(g);

    // Math.max(159, 160) is 160, so any order shorter than 160 bits is rejected.
    if (bitSize < Math.max(159, 160)) {
      throw new InvalidCurveParameterSpecException(
          "The curve does not fulfill the required security level!");
    }

    // the order must be prime
    if (!n.isProbablePrime(100)) {
      throw new InvalidCurveParameterSpecException("The given prime has not passed the primality test!");
    }

    MessageDigest hash = null;
    try {
      // Without a hash algorithm, SHA-1 is used to check the curve seed.
      hash =
          (hashAlgorithm == null)
              ? AlgorithmID.sha1.getMessageDigestInstance()
              : hashAlgorithm.getMessageDigestInstance();
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException("It seems that the IAIK-JCE provider is unavailable!");
    }

    // let's do the complete manual check of a, b and the seed
    Field field = curve.getField();
    BigInteger a = curve.getA();
    BigInteger b = curve.getB();
    byte[] seed = curve.getSeed();

    try {
      EllipticCurve.validateCurve(field, a, b, hash, seed);
    } catch (InvalidCurveException e) {
      throw new InvalidCurveParameterSpecException("Invalid curve! " + e.getMessage());
    }

    // check cofactor
    if (!isCofactorValid(field, n, h)) {
      throw new InvalidCurveParameterSpecException("Invalid cofactor!");
    }

    // check the MOV condition
    if (!satisfiesMovCondition(field, n)) {
      throw new InvalidCurveParameterSpecException("The curve does not fulfill the MOV condition!");
    }

    // the number of curve points must not equal the field cardinality (anomalous curve)
    if (!satisfiesAnomalousCondition(field, n, h)) {
      throw new InvalidCurveParameterSpecException("The curve does not fulfill the Anomalous condition!");
    }

    // check the base point (on the curve and order n)
    if (!isValidBasePoint(curve, g, n)) {
      throw new InvalidCurveParameterSpecException("The base point is invalid!");
    }
  }

  /**
   * The cofactor must equal floor((sqrt(q) + 1)^2 / n), which is derived from the upper Hasse
   * bound. For example, sqrt(q) = 100 and n = 5000 give 101^2 = 10201, and 10201 / 5000 floors to
   * 2. The expected cofactor must also fit in securityStrength / 8 bits, so a strength of 128
   * allows at most 16 bits.
   */
  private static boolean isCofactorValid(Field field, BigInteger n, int h) {
    BigInteger q = field.getCardinality();
    BigDecimal upperHasseBound = Util.sqrt(q);
    upperHasseBound = upperHasseBound.add(Constants.BIG_DECIMAL_1);
    upperHasseBound = upperHasseBound.multiply(upperHasseBound);
    upperHasseBound = upperHasseBound.divide(new BigDecimal(n), BigDecimal.ROUND_FLOOR);
    BigInteger expectedCofactor = upperHasseBound.toBigInteger();
    int securityStrength = SecurityStrength.getSecurityStrength(n).getBits();

    return ((expectedCofactor.intValue() == h) && (expectedCofactor.bitLength() <= (securityStrength >>> 3)));
  }

  /**
   * The curve is rejected if q^i is 1 mod n for any i from 1 to 100. res starts at 1 and is
   * multiplied by q once per pass, so the ten-iteration case would check q^1 through q^10.
   */
  private static boolean satisfiesMovCondition(Field field, BigInteger n) {
    BigInteger res = Constants.BIG_1;
    FieldTypes type = field.getFieldType();
    if (type == FieldTypes.BINARY_FIELD) {
      // In a binary field q = 2^m, so multiplying by q is a left shift by m bits.
      int m = ((ECFieldF2m) field).getM();

      // check that q^i != 1 mod n for i = 1..100
      for (int i = 0; i < 100; ++i) {
        res = res.shiftLeft(m); // res = 2^(m*i) mod n
        res = res.mod(n);
        if (res.equals(Constants.BIG_1)) {
          return false;
        }
      }
    } else if (type == FieldTypes.PRIME_FIELD) {
      BigInteger p = ((ECFieldFp) field).getP();

      // check that q^i != 1 mod n for i = 1..100
      for (int i = 0; i < 100; ++i) {
        res = res.multiply(p); // res = p^i mod n
        res = res.mod(n);
        if (res.equals(Constants.BIG_1)) {
          return false;
        }
      }
    } else {
      throw new UnsupportedOperationException(
          "Not yet supported for field types different from binary and prime fields!");
    }

    return true;
  }

  /**
   * q here is h * n, the number of curve points. The result is false only when that equals the
   * field cardinality.
   */
  private static boolean satisfiesAnomalousCondition(Field field, BigInteger n, int h) {
    BigInteger cofactor = BigInteger.valueOf(h);
    BigInteger q = cofactor.multiply(n);

    if (!field.getCardinality().equals(q)) {
      return true;
    }

    return false;
  }

  private static boolean isValidBasePoint(EllipticCurve curve, ECPoint g, BigInteger n) {
    // the basepoint may not be the point at infinity
    if (ECPoint.POINT_INFINITY == g) {
      return false;
    }

    EllipticCurve c = curve;
    Field field = c.getField();

    // check basic field order
    BigInteger x = g.getAffineX();
    BigInteger y = g.getAffineY();

    FieldTypes type = field.getFieldType();
    int fieldSize = field.getFieldSize();

    // A binary-field coordinate is a polynomial bit vector, so it is only checked to fit within
    // fieldSize bits.
    if (type == FieldTypes.BINARY_FIELD) {
      // check field order of affineX and affineY
      if ((x.bitLength() > fieldSize) || (y.bitLength() > fieldSize)) {
        return false;
      }
    } else if (type == FieldTypes.PRIME_FIELD) {
      BigInteger p = ((ECFieldFp) field).getP();
      // check x and y are in [0, p-1]
      if ((x.signum() < 0)
          || (y.signum() < 0)
          || (x.compareTo(p) >= 0)
          || (y.compareTo(p) >= 0)) {
        return false;
      }
    } else {
      throw new UnsupportedOperationException(
          "Not yet supported for field types different from binary and prime fields!");
    }

    // check curve equation
    if (!c.containsPoint(g)) {
      return false;
    }

    // check that n*g is the point at infinity
    ECPoint res = c.multiplyGenerator(n);
    if (ECPoint.POINT_INFINITY != res) {
      return false;
    }

    return true;
  }

  /**
   * Get the auxiliary value needed for efficient GLV endomorphism calculation. Will be <code>null</code> except for
   * efficient endomorphism curves.
   *
   * @return the auxiliary value.
   */
  public BigInteger getEndomorphismAux0() {
    return endomorphismAux0;
  }

  /**
   * Get the auxiliary value needed for efficient GLV endomorphism calculation. Will be <code>null</code> except for
   * efficient endomorphism curves.
   *
   * @return the auxiliary value.
   */
  public BigInteger getEndomorphismAux1() {
    return endomorphismAux1;
  }

  /**
   * Only the curve is cloned, while the generator, order and other references are shared.
   * Validation is not run again. If the OID is null, the constructor repeats the standardized
   * lookup.
   */
  @Override
  public ECParameterSpec clone() {
    ECParameterSpec copy =
        new ECParameterSpec(
            this.getCurve().clone(),
            this.getGenerator(),
            this.getOrder(),
            this.getCofactor(),
            this.hashAlgorithm,
            this.oid,
            this.endomorphismAux0,
            this.endomorphismAux1);
    // Name and description are not constructor arguments, so they are copied afterwards.
    copy.curveName = this.curveName;
    copy.description = this.description;
    return copy;
  }

  final String getCurveName() {
    return curveName;
  }

  final void setCurveName(String curveName) {
    this.curveName = curveName;
  }

  final String getDescription() {
    return description;
  }

  final void setDescription(String description) {
    this.description = description;
  }
}
