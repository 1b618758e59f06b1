// Stand-in for an outside library class (iaik.xml.crypto.xades.CertID): a xades:Cert element: the
// certificate's digest and its issuer and serial number (IssuerSerial, or the DER IssuerSerialV2).
package iaik.xml.crypto.xades;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.w3c.dom.Element;

public class CertID extends XAdESProperty {
  CertID(Element element, XAdESSignature signature) { super(element, signature); }

  public DigestAlgAndValue getCertDigest() { return one("CertDigest", DigestAlgAndValue::new); }

  /** The issuer name (as written, or RFC 2253 for IssuerSerialV2) and serial number, or null. */
  public X509IssuerSerial getIssuerSerial() {
    String name, v2 = text(element, XADES, "IssuerSerialV2");
    BigInteger serial;
    if (v2 != null) {
      IssuerSerial is = IssuerSerial.getInstance(base64(v2));
      GeneralName gn = is.getIssuer().getNames()[0];
      try {
        name = new X500Principal(gn.getName().toASN1Primitive().getEncoded()).getName();
      } catch (java.io.IOException e) {
        throw new IllegalArgumentException(e);
      }
      serial = is.getSerial().getValue();
    } else {
      Element e = elements(element, XADES, "IssuerSerial").stream().findFirst().orElse(null);
      if (e == null)
        return null;
      name = text(e, XMLSignature.XMLNS, "X509IssuerName");
      serial = new BigInteger(text(e, XMLSignature.XMLNS, "X509SerialNumber"));
    }
    return new X509IssuerSerial() {
      public String getIssuerName() { return name; }
      public BigInteger getSerialNumber() { return serial; }
      public boolean isFeatureSupported(String feature) { return false; }
    };
  }
}
