// Stand-in for an outside library class: tells qualified and public-authority certificates apart
// by their extensions. Qualified: a QCStatements extension with the ETSI QcCompliance statement.
// Public authority: the Austrian administrative-property extension (1.2.40.0.10.1.1.1), whose
// first string value is taken as the authority's identifier. Parsing is handed on to BouncyCastle.
package iaik.servertools;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import java.util.Enumeration;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class CertificateUtils {

  private static final String PUBLIC_AUTHORITY_OID = "1.2.40.0.10.1.1.1";

  public static boolean isQualifiedCertificate(X509Certificate cert) throws X509ExtensionException {
    ASN1Primitive ext = extension(cert, Extension.qCStatements.getId());
    if (ext == null) {
      return false;
    }
    try {
      for (ASN1Encodable st : ASN1Sequence.getInstance(ext)) {
        if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(QCStatement.getInstance(st).getStatementId())) {
          return true;
        }
      }
      return false;
    } catch (IllegalArgumentException e) {
      throw new X509ExtensionException("Invalid QCStatements extension: " + e.getMessage());
    }
  }

  public static boolean isPublicAuthorityCertificate(X509Certificate cert) throws X509ExtensionException {
    return extension(cert, PUBLIC_AUTHORITY_OID) != null;
  }

  public static String getPublicAuthorityID(X509Certificate cert) throws X509ExtensionException {
    return firstString(extension(cert, PUBLIC_AUTHORITY_OID));
  }

  private static String firstString(ASN1Encodable obj) {
    if (obj instanceof ASN1String) {
      return ((ASN1String) obj).getString();
    }
    if (obj instanceof ASN1TaggedObject) {
      return firstString(((ASN1TaggedObject) obj).getBaseObject());
    }
    if (obj instanceof ASN1Sequence) {
      for (Enumeration<?> e = ((ASN1Sequence) obj).getObjects(); e.hasMoreElements();) {
        String s = firstString((ASN1Encodable) e.nextElement());
        if (s != null) {
          return s;
        }
      }
    }
    return null;
  }

  private static ASN1Primitive extension(X509Certificate cert, String oid) throws X509ExtensionException {
    byte[] value = cert.getExtensionValue(oid);
    if (value == null) {
      return null;
    }
    try {
      return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets());
    } catch (Exception e) {
      throw new X509ExtensionException("Cannot decode extension " + oid + ": " + e.getMessage());
    }
  }
}
