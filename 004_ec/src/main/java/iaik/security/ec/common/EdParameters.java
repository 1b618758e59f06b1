/*
 * Adapts an Ed parameter set to the JCA AlgorithmParameters interface, holding one EdParameterSpec
 * that every getter reads. The spec is set by one of the engineInit variants: given directly,
 * looked up by name from an ECGenParameterSpec, or looked up by the OID of a DER-encoded
 * AlgorithmIdentifier, all lookups going through EdStandardizedParameterFactory. It can then be
 * read back as the spec itself, as an ECGenParameterSpec carrying its algorithm name, or as DER
 * bytes, so an engineInit call has to come first.
 */
package iaik.security.ec.common;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters for EdDSA and X25519/X448 (RFC 8410): the parameter set, encoded as its
 * AlgorithmIdentifier.
 */
public final class EdParameters extends AlgorithmParametersSpi {

  private EdParameterSpec parameterSpec;

  @Override
  protected void engineInit(final AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    // The spec object is kept as given, so later reads return this same instance.
    if (paramSpec instanceof EdParameterSpec) {
      parameterSpec = (EdParameterSpec) paramSpec;
    } else if (paramSpec instanceof ECGenParameterSpec) {
      // The factory returns null for a name it does not know, which is turned into the exception
      // below rather than stored.
      parameterSpec = EdStandardizedParameterFactory.getParameters((ECGenParameterSpec) paramSpec);
      if (parameterSpec == null) {
        throw new InvalidParameterSpecException("Unknown parameter set " + ((ECGenParameterSpec) paramSpec).getName());
      }
    } else {
      throw new InvalidParameterSpecException("Parameter must be of type EdParameterSpec!");
    }
  }

  @Override
  protected void engineInit(final byte[] params) throws IOException {
    try {
      // Only the OID of the decoded AlgorithmIdentifier is read; any parameters field in it plays
      // no part in the lookup.
      final String oid = new AlgorithmID(DerCoder.decode(params)).getAlgorithm().getID();
      final EdParameterSpec spec = EdStandardizedParameterFactory.getParametersByOID(oid);
      if (spec == null) {
        throw new IOException("Unknown parameter oid " + oid);
      }
      // The field is assigned only after a successful lookup, so a failed call leaves the spec
      // from an earlier init in place.
      parameterSpec = spec;
    } catch (CodingException e) {
      // Only the text of the CodingException is carried into the IOException; it is not attached
      // as the cause.
      throw new IOException("Parsing error: " + e);
    }
  }

  @Override
  protected void engineInit(final byte[] params, final String format) throws IOException {
    // The format name is ignored; every format is parsed as DER.
    engineInit(params);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> specClass)
      throws InvalidParameterSpecException {
    // isAssignableFrom also matches supertypes, so asking for AlgorithmParameterSpec.class returns
    // the stored spec as well.
    if (specClass.isAssignableFrom(EdParameterSpec.class)) {
      return (T) parameterSpec;
    }
    if (specClass.isAssignableFrom(ECGenParameterSpec.class)) {
      // A new ECGenParameterSpec is built on each call from the algorithm name of the stored spec.
      return (T) new ECGenParameterSpec(parameterSpec.getAlgorithmName());
    }
    throw new InvalidParameterSpecException("Unsupported AlgorithmParameterSpec!");
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    return DerCoder.encode(parameterSpec.toASN1Object());
  }

  @Override
  protected byte[] engineGetEncoded(final String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    // Before any init this yields an empty string instead of failing.
    return parameterSpec == null ? "" : parameterSpec.toString();
  }
}
