// Stand-in for an outside library class (iaik.x509.V3Extension): the base of the certificate, CRL
// and attribute certificate extensions; creates the extension class registered for an OID and
// parses it from the DER value of the extension.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class V3Extension {

  /** The registry, in a class of its own: built on first use, after V3Extension is set up. */
  private static final class Types {
    static final Map<String, Supplier<V3Extension>> TYPES = new HashMap<>();

    static {
      TYPES.put(AuthorityInfoAccess.oid.getID(), AuthorityInfoAccess::new);
      TYPES.put(AuthorityKeyIdentifier.oid.getID(), AuthorityKeyIdentifier::new);
      TYPES.put(BasicConstraints.oid.getID(), BasicConstraints::new);
      TYPES.put(CRLDistributionPoints.oid.getID(), CRLDistributionPoints::new);
      TYPES.put(CertificatePolicies.oid.getID(), CertificatePolicies::new);
      TYPES.put(IssuingDistributionPoint.oid.getID(), IssuingDistributionPoint::new);
      TYPES.put(SubjectAltName.oid.getID(), SubjectAltName::new);
      TYPES.put(SubjectInfoAccess.oid.getID(), SubjectInfoAccess::new);
      TYPES.put(SubjectKeyIdentifier.oid.getID(), SubjectKeyIdentifier::new);
    }
  }

  /** Parses the extension from the DER encoding of its value (the contents of extnValue). */
  protected abstract void init(byte[] value) throws Exception;

  /**
   * The extension of the given type from the contents of its extnValue, or null if value is null.
   */
  public static V3Extension create(ObjectID oid, byte[] value) throws X509ExtensionInitException {
    if (value == null) {
      return null;
    }
    Supplier<V3Extension> type = Types.TYPES.get(oid.getID());
    if (type == null) {
      throw new X509ExtensionInitException("No implementation for extension " + oid.getID());
    }
    V3Extension extension = type.get();
    try {
      extension.init(value);
    } catch (Exception e) {
      throw new X509ExtensionInitException("Cannot parse extension " + oid.getID() + ": " + e);
    }
    return extension;
  }
}
