// Stand-in for an outside library class (iaik.pkcs.pkcs1.MaskGenerationAlgorithm): the PKCS#1 mask
// generation function MGF1, set up with its parameters (the hash to use).
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class MaskGenerationAlgorithm {

  private java.security.spec.MGF1ParameterSpec parameters;

  public void setParameters(AlgorithmParameterSpec parameters)
      throws InvalidAlgorithmParameterException {
    if (!(parameters instanceof java.security.spec.MGF1ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("MGF1 parameters expected");
    }
    this.parameters = (java.security.spec.MGF1ParameterSpec) parameters;
  }
}
