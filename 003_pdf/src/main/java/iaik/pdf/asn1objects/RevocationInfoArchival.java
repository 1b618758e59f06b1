package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.util.Vector;

/**
 * The Adobe revocation information attribute (adbe-revocationInfoArchival), signed with PDF
 * signatures: <code>
RevocationInfoArchival ::= SEQUENCE {
   crl [0] EXPLICIT SEQUENCE of CRLs OPTIONAL,
   ocsp [1] EXPLICIT SEQUENCE of OCSPResponse OPTIONAL,
   otherRevInfo [2] EXPLICIT SEQUENCE of OtherRevInfo OPTIONAL }
   </code>
 */
public class RevocationInfoArchival extends AttributeValue {

  /**
   * The object id of the adbe-revocationInfoArchival attribute.
   */
  public static final String ID_ADBE_REVOCATION = "1.2.840.113583.1.1.8";

  /**
   * The attribute type.
   */
  public static final ObjectID oid = new ObjectID(ID_ADBE_REVOCATION, "adbe-revocationInfoArchival");

  static {
    // Registering the class lets attribute decoding build a RevocationInfoArchival for this object
    // id.
    Attribute.register(oid, RevocationInfoArchival.class);
  }

  /**
   * toASN1Object casts every entry to X509CRL, so only X509CRLs can be encoded.
   */
  private Vector<CRL> crls_ = new Vector<CRL>();

  private Vector<OCSPResponse> ocspResponses_ = new Vector<OCSPResponse>();

  // otherRevInfo, kept as read
  private ASN1Object otherRevInfo_;

  /**
   * Empty revocation information.
   */
  public RevocationInfoArchival() {
  }

  /**
   * Decodes revocation information.
   * @param obj the RevocationInfoArchival SEQUENCE
   * @throws CodingException if the structure or an OCSP response can't be decoded
   * @throws CRLException if a CRL can't be parsed
   * @throws IOException if a value can't be read
   */
  public RevocationInfoArchival(ASN1Object obj) throws CodingException, CRLException, IOException {
    for (int i = 0; i < obj.countComponents(); i++) {
      // Every component must be context-specific tagged, or the cast fails.
      CON_SPEC tagged = (CON_SPEC) obj.getComponentAt(i);
      ASN1Object values = (ASN1Object) tagged.getValue();
      int tag = tagged.getAsnType().getTag();
      // Only [0] and [1] are parsed entry by entry. Tags above 2 are dropped entirely.
      for (int j = 0; tag < 2 && j < values.countComponents(); j++) {
        if (tag == 0) {
          // Each CRL is re-encoded to DER so X509CRL can parse it.
          crls_.add(new X509CRL(DerCoder.encode(values.getComponentAt(j))));
        } else {
          ocspResponses_.add(new OCSPResponse(values.getComponentAt(j)));
        }
      }
      if (tag == 2) {
        // Kept unparsed. A later [2] replaces an earlier one.
        otherRevInfo_ = values;
      }
    }
  }

  @Override
  public ObjectID getAttributeType() {
    return oid;
  }

  @Override
  public void decode(ASN1Object obj) throws CodingException {
    try {
      // Decoding into a new object first leaves the current fields unchanged if parsing fails.
      RevocationInfoArchival decoded = new RevocationInfoArchival(obj);
      crls_ = decoded.crls_;
      ocspResponses_ = decoded.ocspResponses_;
      otherRevInfo_ = decoded.otherRevInfo_;
    } catch (CRLException e) {
      throw new CodingException("CRL can't be parsed: " + e.getMessage());
    } catch (IOException e) {
      throw new CodingException("Revocation information can't be read: " + e.getMessage());
    }
  }

  /**
   * @throws InternalErrorException if a CRL or OCSP response given can't be encoded
   */
  @Override
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    try {
      // Empty lists are left out because the fields are OPTIONAL, so an empty object encodes as an
      // empty SEQUENCE.
      if (!crls_.isEmpty()) {
        SEQUENCE crls = new SEQUENCE();
        for (CRL crl : crls_) {
          // The encoded CRL is decoded back into an ASN1Object so it can be added to the SEQUENCE.
          crls.addComponent(DerCoder.decode(((X509CRL) crl).getEncoded()));
        }
        seq.addComponent(new CON_SPEC(0, crls));
      }
      if (!ocspResponses_.isEmpty()) {
        SEQUENCE ocsps = new SEQUENCE();
        for (OCSPResponse ocsp : ocspResponses_) {
          ocsps.addComponent(ocsp.toASN1Object());
        }
        seq.addComponent(new CON_SPEC(1, ocsps));
      }
    } catch (CRLException e) {
      // Turned unchecked because toASN1Object cannot declare checked exceptions.
      throw new InternalErrorException("CRL can't be encoded.", e);
    } catch (CodingException e) {
      throw new InternalErrorException("Revocation information can't be encoded.", e);
    }
    if (otherRevInfo_ != null) {
      // Written back unchanged and last, keeping the tag order 0, 1, 2.
      seq.addComponent(new CON_SPEC(2, otherRevInfo_));
    }
    return seq;
  }

  /**
   * @param crl a CRL (an X509CRL) to add
   */
  public void addCrl(CRL crl) {
    crls_.add(crl);
  }

  /**
   * @param ocspResponse an OCSP response to add
   */
  public void addOcspResponse(OCSPResponse ocspResponse) {
    ocspResponses_.add(ocspResponse);
  }

  /**
   * @return the CRLs (may be empty)
   */
  public CRL[] getCrls() {
    // A new array each call, so changes to it do not reach this object.
    return crls_.toArray(new CRL[0]);
  }

  /**
   * @return the OCSP responses (may be empty)
   */
  public OCSPResponse[] getOcspResponses() {
    return ocspResponses_.toArray(new OCSPResponse[0]);
  }
}
