// Stand-in for an outside library class (iaik.x509.attr.AttributeCertificate): an RFC 5755
// attribute certificate, parsed by BouncyCastle; holder, issuer, validity, extensions and the
// issuer's signature (verified by BouncyCastle's provider) can be checked.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class AttributeCertificate extends Certificate {

  private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

  private final X509AttributeCertificateHolder cert;

  private final AttCertIssuer issuer;

  /** Reads one attribute certificate, a SEQUENCE or an implicitly tagged one as in CMS. */
  public AttributeCertificate(InputStream in) throws CertificateException, IOException {
    super("X.509");
    // This stub reads the attribute certificate with BouncyCastle, unlike IAIK, which decodes it
    // with its own ASN.1 classes.
    ASN1Primitive object = new ASN1InputStream(in).readObject();
    try {
      if (object instanceof ASN1TaggedObject) {
        object = ASN1Sequence.getInstance((ASN1TaggedObject) object, false);
      }
      cert = new X509AttributeCertificateHolder(
          org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(object));
      org.bouncycastle.asn1.x509.AttCertIssuer acIssuer =
          cert.toASN1Structure().getAcinfo().getIssuer();
      if (acIssuer.getIssuer() instanceof GeneralNames) {
        issuer = new V1Form(generalNames((GeneralNames) acIssuer.getIssuer()));
      } else {
        GeneralNames names = ((org.bouncycastle.asn1.x509.V2Form) acIssuer.getIssuer()).getIssuerName();
        Name dn = null;
        for (GeneralName name : names == null ? new GeneralName[0] : names.getNames()) {
          if (dn == null && name.getTagNo() == GeneralName.directoryName) {
            dn = new Name(DerCoder.decode(name.getName().toASN1Primitive().getEncoded()));
          }
        }
        issuer = new V2Form(names == null ? null : generalNames(names), dn);
      }
    } catch (RuntimeException | CodingException e) {
      throw new CertificateException("Invalid attribute certificate: " + e, e);
    }
  }

  private static iaik.asn1.structures.GeneralNames generalNames(GeneralNames names)
      throws CodingException, IOException {
    return new iaik.asn1.structures.GeneralNames(DerCoder.decode(names.getEncoded()));
  }

  /** 2 for an RFC 5755 (v2) attribute certificate. */
  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public AttCertIssuer getIssuer() {
    return issuer;
  }

  public Holder getHolder() {
    return new Holder(cert.toASN1Structure().getAcinfo().getHolder());
  }

  public void checkValidity(Date date)
      throws CertificateExpiredException, CertificateNotYetValidException {
    if (date.before(cert.getNotBefore())) {
      throw new CertificateNotYetValidException("Not valid before " + cert.getNotBefore());
    }
    if (date.after(cert.getNotAfter())) {
      throw new CertificateExpiredException("Not valid after " + cert.getNotAfter());
    }
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Extension extension = cert.getExtension(
        new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.getID()));
    return extension == null ? null : V3Extension.create(oid, extension.getExtnValue().getOctets());
  }

  public ASN1Object toASN1Object() throws CodingException {
    return DerCoder.decode(getEncodedBytes());
  }

  private byte[] getEncodedBytes() {
    try {
      return cert.getEncoded();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return getEncodedBytes();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    verify(key, BC);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    Provider provider = Security.getProvider(sigProvider);
    if (provider == null) {
      throw new NoSuchProviderException(sigProvider);
    }
    verify(key, provider);
  }

  public void verify(PublicKey key, Provider provider) throws SignatureException,
      InvalidKeyException {
    boolean valid;
    try {
      valid = cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider)
          .build(key));
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new InvalidKeyException("Cannot verify with this key: " + e.getMessage(), e);
    } catch (org.bouncycastle.cert.CertException e) {
      throw new SignatureException(e.getMessage(), e);
    }
    if (!valid) {
      throw new SignatureException("Signature of the attribute certificate does not verify");
    }
  }

  /** An attribute certificate binds attributes to a holder and carries no public key. */
  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return "AttributeCertificate [version " + getVersion() + ", serial " + getSerialNumber()
        + ", valid " + cert.getNotBefore() + " - " + cert.getNotAfter() + "]";
  }
}
