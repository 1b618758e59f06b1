package iaik.security.ec.common;

import iaik.asn1.ASN1Object;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of a key derivation function.
 */
public interface KDFParameterSpec extends AlgorithmParameterSpec {

  /** The parameters as ASN.1 AlgorithmIdentifier. */
  ASN1Object toASN1Object();
}
