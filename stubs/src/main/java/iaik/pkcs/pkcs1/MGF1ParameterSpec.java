// Stand-in for an outside library class (iaik.pkcs.pkcs1.MGF1ParameterSpec): the parameters of the
// PKCS#1 mask generation function MGF1, given as the hash AlgorithmID; a JDK MGF1ParameterSpec of
// the hash's JCA name (the hash engine given is only kept with the spec).
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class MGF1ParameterSpec extends java.security.spec.MGF1ParameterSpec {

  private MessageDigest hashEngine;

  public MGF1ParameterSpec(AlgorithmID hashAlgorithm) {
    super(digestName(hashAlgorithm));
  }

  /** The digest engine MGF1 is to use. */
  public void setHashEngine(MessageDigest hashEngine) {
    this.hashEngine = hashEngine;
  }

  /** The JCA name of a digest AlgorithmID, e.g. SHA-256, or its OID if no provider knows it. */
  static String digestName(AlgorithmID hashAlgorithm) {
    String oid = hashAlgorithm.getAlgorithm().getID();
    try {
      Provider.Service service = MessageDigest.getInstance(oid).getProvider()
          .getService("MessageDigest", oid);
      return service == null ? oid : service.getAlgorithm();
    } catch (NoSuchAlgorithmException e) {
      return oid;
    }
  }

  /** The JDK MGF1 spec of an MGF1 AlgorithmID (SHA-1 if it has no hash parameter). */
  static java.security.spec.MGF1ParameterSpec mgfSpec(AlgorithmID mgf) {
    try {
      return mgf.getParameter() == null ? SHA1
          : new java.security.spec.MGF1ParameterSpec(digestName(new AlgorithmID(mgf.getParameter())));
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid MGF1 parameters: " + e.getMessage(), e);
    }
  }
}
