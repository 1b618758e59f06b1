package iaik.security.ec.common;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This is a standard EC Domain parameter container as to ANSI X.9.62 specification. The domain parameters include the
 * field, the curve a and b parameter, the seed for generating them, the generating point, the order of the generating
 * point and the cofactor of the group of curve elements.
 *
 */
public final class ECParameters extends AlgorithmParametersSpi {

  // whether the curve name is looked up for ECGenParameterSpecs even if an OID is known
  private static boolean curveNameForGenSpec = false;

  // the ECC domain params
  private ECParameterSpec parameterSpec;

  // public, static methods.
  /**
   * Sets how the name for <code>ECGenParameterSpec</code>s is chosen: If <code>true</code>, the curve name is looked
   * up even if an OID is known. If <code>false</code>, the OID is used whenever one is known.
   * <p>
   * Default is <code>false</code>.
   * </p>
   *
   * @param b
   *          should the curve name be used instead of a known OID?
   */
  public static void setSetCurveNameForECGenParameterSpec(boolean b) {
    curveNameForGenSpec = b;
  }

  // protected methods...
  /**
   * setParameters
   *
   * @param paramSpec
   *          the parameter specification
   * @exception InvalidParameterSpecException
   *              if the given parameter specification is not of type <code>ECParameterSpec</code> or
   *              <code>ECGenParameterSpec</code>
   */
  protected final void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    // The spec is cleared first, so a failed init leaves this object without parameters rather
    // than keeping the earlier ones.
    parameterSpec = null;

    if (paramSpec instanceof java.security.spec.ECParameterSpec) {
      if (paramSpec instanceof ECParameterSpec) {
        parameterSpec = (ECParameterSpec) paramSpec;
      } else {
        try {
          // Validation failures and any other exception are all reported as
          // InvalidParameterSpecException.
          parameterSpec = ECParameterSpec.getParameterSpec((java.security.spec.ECParameterSpec) paramSpec);
        } catch (Exception e) {
          throw new InvalidParameterSpecException("Invalid curve or curve parameters: " + e);
        }
      }
    } else if (paramSpec instanceof ECGenParameterSpec) {
      parameterSpec = ECStandardizedParameterFactory.getParameters((ECGenParameterSpec) paramSpec);
    } else {
      throw new InvalidParameterSpecException("Parameter must be of type ECParameterSpec!");
    }
  }

  /**
   * Decodes these parameters from their ASN.1 DER encoding.
   *
   * @param params
   *          the parameters as ASN.1 DER encoded form
   * @throws IOException
   *           if the given params could not be interpreted as EC parameters
   */
  protected final void engineInit(byte[] params) throws IOException {
    ASN1Object asn1Params;
    try {
      asn1Params = DerCoder.decode(params);

      if (asn1Params == null) {
        throw new NullPointerException("asn1Params must not be null!");
      }

      ECParameterSpec spec;
      // A bare OID is resolved here, so an unknown OID is reported as a CodingException and
      // becomes an IOException.
      if (asn1Params.isA(ASN.ObjectID)) {
        ObjectID oid = (ObjectID) asn1Params;

        spec = ECStandardizedParameterFactory.getParametersByOID((String) oid.getValue());

        if (spec == null) {
          throw new CodingException("Unknown parameter oid " + oid);
        }
      } else {
        // decode signals malformed or invalid explicit parameters with an
        // IllegalArgumentException, which is reported here as an IOException.
        try {
          spec = ECParameterSpec.decode(asn1Params);
        } catch (IllegalArgumentException e) {
          throw new IOException("Parsing error: " + e);
        }
      }
      parameterSpec = spec;
    } catch (CodingException e) {
      throw new IOException("Parsing error: " + e);
    }
  }

  /**
   * Decodes these parameters from their ASN.1 DER encoding.
   *
   * @param params
   *          the parameters as ASN.1 DER encoded form
   * @param format
   *          the encoding mimetype
   * @throws IOException
   *           if the given params could not be interpreted according to the format.
   */
  protected final void engineInit(byte[] params, String format) throws IOException {
    // The format is ignored, and DER is always assumed.
    engineInit(params);
  }

  /**
   * Returns a (transparent) specification of this parameters. T may be ECParameterSpec or ECGenParameterSpec.
   *
   * @param specClass
   *          the specification class
   * @return the parameter specification
   * @throws InvalidParameterSpecException
   *           if <code>specClass</code> is not assignable to ECParameterSpec or ECGenParameterSpec.
   */
  @SuppressWarnings("unchecked")
  protected final <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
      throws InvalidParameterSpecException {
    // This also matches AlgorithmParameterSpec.class and java.security.spec.ECParameterSpec.class.
    // In those cases the stored instance itself is returned, not a copy.
    if (specClass.isAssignableFrom(ECParameterSpec.class)) {
      return (T) parameterSpec;
    }

    if (specClass.isAssignableFrom(java.security.spec.ECParameterSpec.class)) {
      return (T)
          (new java.security.spec.ECParameterSpec(
              parameterSpec.getCurve(),
              parameterSpec.getGenerator(),
              parameterSpec.getOrder(),
              parameterSpec.getCofactor()));
    }

    if (specClass.isAssignableFrom(ECGenParameterSpec.class)) {
      String curveName = parameterSpec.getCurveName();

      // first check the curve name
      if ((curveName == null) &&
          (((curveName = parameterSpec.getOID()) == null) ||
          curveNameForGenSpec)) {
        curveName = ECStandardizedParameterFactory.getName(parameterSpec);
      }

      return (T) new ECGenParameterSpec(curveName);
    }

    throw new InvalidParameterSpecException("Unsupported AlgorithmParameterSpec!");
  }

  /**
   * Returns the EC parameters encoded according to ASN.1 as byte array.
   *
   * @return the EC parameters as ASN.1 DER encoded form
   * @throws IOException
   *           if the parameters could not be encoded to bytes
   */
  protected final byte[] engineGetEncoded() throws IOException {
    // Whether this produces an OID or the explicit structure depends on
    // ECParameterSpec.setDefaultOIDEncoding.
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Returns the EC parameters encoded according to ASN.1 as byte array.
   *
   * @param format
   *          the encoding format (MIME type)
   * @return the EC parameters as ASN.1 DER encoded form
   * @throws IOException
   *           if the parameters could not be encoded to bytes
   */
  protected final byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  /**
   * Returns a description of this parameters.
   *
   * @return a description of this parameters.
   */
  protected final String engineToString() {
    if (parameterSpec == null) {
      return ("");
    } else {
      return (parameterSpec.toString());
    }
  }

  /**
   * Returns the ASN.1 representation of these EC Parameters.
   *
   * @return the ASN.1 representation
   * @see ECParameterSpec#toASN1Object()
   */
  public final ASN1Object toASN1Object() {
    // Encoding before any engineInit call fails here, while engineToString returns an empty string
    // in the same case.
    if (parameterSpec == null) {
      throw new NullPointerException("Cannot encode null params!");
    }
    return (parameterSpec.toASN1Object());
  }
}
