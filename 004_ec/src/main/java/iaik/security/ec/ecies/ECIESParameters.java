/*
 * Adapts ECIESParameterSpec to the JCA AlgorithmParametersSpi, so parameters can be set either
 * from a spec or from DER bytes and written back out as DER. The single field holds whichever spec
 * the last engineInit call set. Encoding builds on the spec's own ASN.1 structure, so calling
 * engineGetEncoded before any init throws NullPointerException. The format arguments are ignored
 * everywhere.
 */
package iaik.security.ec.ecies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Algorithm parameters implementation for ECIES parameters.
 */
public final class ECIESParameters extends AlgorithmParametersSpi {

  /**
   * The encapsulated parameter spec.
   */
  private ECIESParameterSpec parameterSpec;

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    // DER-encodes the SEQUENCE produced by the held spec.
    return DerCoder.encode(toASN1Object());
  }

  @Override
  protected byte[] engineGetEncoded(final String format) throws IOException {
    return engineGetEncoded();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected <T extends AlgorithmParameterSpec>
  T engineGetParameterSpec (final Class<T> pclass)
      throws InvalidParameterSpecException {
    // isAssignableFrom accepts ECIESParameterSpec or any supertype, such as AlgorithmParameterSpec
    // itself, and hands back the held instance, which is null before init.
    if (pclass.isAssignableFrom(ECIESParameterSpec.class)) {
      return (T) parameterSpec;
    } else {
      throw new InvalidParameterSpecException("Unsupported"
                                              + " AlgorithmParameterSpec!");
    }
  }

  @Override
  protected void engineInit(final AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    // Cleared first so that a rejected spec leaves no earlier spec in place.
    parameterSpec = null;
    if (paramSpec instanceof ECIESParameterSpec) {
      this.parameterSpec = (ECIESParameterSpec) paramSpec;
    } else {
      throw new InvalidParameterSpecException("Parameter must be of type"
                                 + " ECIESParameterSpec!");
    }

  }

  @Override
  protected void engineInit(final byte[] params) throws IOException {
    try {
      final ASN1Object asn1Params = DerCoder.decode(params);
      if (asn1Params == null) {
        throw new NullPointerException("asn1Params must not be null!");
      }
      // Only DER parse failures become IOException; a structure lacking the cipher or MAC
      // component is rejected by decode with IllegalArgumentException instead.
      this.parameterSpec = ECIESParameterSpec.decode(asn1Params);
    } catch (CodingException e) {
      throw new IOException("Parsing error: " + e);
    }
  }

  @Override
  protected void engineInit(final byte[] params,
                            final String format) throws IOException {
    engineInit(params);
  }

  @Override
  protected String engineToString() {
    // Before any init, the string form is empty rather than null.
    if (parameterSpec == null) {
      return "";
    }
    return parameterSpec.toString();
  }


  /**
   * Returns the ASN.1 representation of the ECIES parameters.
   *
   * @return the ASN.1 encoded parameters
   */
  public ASN1Object toASN1Object() {
    if (parameterSpec == null) {
      throw new NullPointerException("Cannot encode null params!");
    }
    return parameterSpec.toASN1Object();
  }
}
