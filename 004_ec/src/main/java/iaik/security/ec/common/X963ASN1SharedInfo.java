package iaik.security.ec.common;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * This type shall be used as argument <code>sharedInfo</code> in X9.63 KDF.
 *
 * <pre>
 * ASN1SharedInfo ::= SEQUENCE {
 *   algorithmID AlgorithmIdentifier,
 *   entityUInfo [0] EXPLICIT OCTET STRING OPTIONAL,
 *   entityVInfo [1] EXPLICIT OCTET STRING OPTIONAL,
 *   suppPubInfo [2] EXPLICIT OCTET STRING OPTIONAL,
 *   suppPrivInfo [3] EXPLICIT OCTET STRING OPTIONAL
 * }
 * </pre>
 *
 */
public final class X963ASN1SharedInfo implements ASN1Type {

  /**
   * Object identifier assigned to the agreed-on keying information
   */
  private AlgorithmID algorithmId;
  private byte[] entityUInfo;
  private byte[] entityVInfo;
  private byte[] suppPubInfo;
  private byte[] suppPrivInfo;

  /**
   * Creates an instance of this class in un-initialized state. The {@code decode(ASN1Object)} method must be called
   * before, for using this instance.
   */
  public X963ASN1SharedInfo() {

  }

  /**
   * Creates an instance of this class based on the passed parameters.
   *
   * @param keyInfo the AlgorithmID of the keying information
   * @param entityUInfo information on entity U
   * @param entityVInfo information on entity V
   * @param suppPubInfo supplementary public info
   * @param suppPrivInfo supplementary private info
   */
  public X963ASN1SharedInfo(AlgorithmID keyInfo, byte[] entityUInfo, byte[] entityVInfo,
          byte[] suppPubInfo, byte[] suppPrivInfo) {
    if (keyInfo == null) {
      throw new NullPointerException("keyInfo must not be null!");
    }

    algorithmId = keyInfo;
    // Arrays are cloned so later changes by the caller do not alter this object.
    this.entityUInfo = entityUInfo != null ? (byte[]) entityUInfo.clone() : null;
    this.entityVInfo = entityVInfo != null ? (byte[]) entityVInfo.clone() : null;
    this.suppPubInfo = suppPubInfo != null ? (byte[]) suppPubInfo.clone() : null;
    this.suppPrivInfo = suppPrivInfo != null ? (byte[]) suppPrivInfo.clone() : null;
  }

  /**
   * Creates an instance of this class based on the given ASN.1 structure.
   *
   * @param obj the ASN.1 structure to decode
   * @throws CodingException if decoding fails
   */
  public X963ASN1SharedInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  // ------------------------------------------------------------------
  // interface ASN1Type
  // ------------------------------------------------------------------
  /**
   * Initialize this object with the ASN.1 structure passed as argument.
   * <p>
   * <b>Warning: Old data will be overwritten!</b>
   *
   * @param obj the ASN.1 structure from which data is initialized.
   * @exception CodingException if the ASN.1 structure is not correct
   */
  public final void decode(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new NullPointerException("obj is null!");
    }

    // At least the AlgorithmID must be present; all tagged fields are optional.
    int numComps = obj.countComponents();
    if (numComps <= 0) {
      throw new CodingException("ASN1SharedInfo is incomplete!");
    }

    // first get the AlgorithmID
    algorithmId = new AlgorithmID(obj.getComponentAt(0));

    CON_SPEC cs;
    for (int i = 1; i < numComps; i++) {
      cs = (CON_SPEC) obj.getComponentAt(i);
      // The explicit tag is parsed as a SEQUENCE wrapper, so the OCTET STRING is its first
      // component.
      cs.forceImplicitlyTagged(ASN.SEQUENCE);
      final int tag = cs.getAsnType().getTag();

      // the tagged value is read as a SEQUENCE holding the OCTET STRING
      SEQUENCE seq = (SEQUENCE) cs.getValue();
      OCTET_STRING val = (OCTET_STRING) seq.getComponentAt(0);

      // Tags above 3 are silently ignored; fields not present keep any value from an earlier
      // decode.
      if (tag == 0) {
        entityUInfo = (byte[]) val.getValue();
      } else if (tag == 1) {
        entityVInfo = (byte[]) val.getValue();
      } else if (tag == 2) {
        suppPubInfo = (byte[]) val.getValue();
      } else if (tag == 3) {
        suppPrivInfo = (byte[]) val.getValue();
      }
    }
  }

  @Override
  public final SEQUENCE toASN1Object() {
    SEQUENCE result = new SEQUENCE();

    AlgorithmID cp = (AlgorithmID) algorithmId.clone();

    /*
     * An explicit NULL parameter is encoded as is; otherwise the copy is encoded, and the stored
     * identifier is left unchanged, so each call gives the same encoding.
     */
    AlgorithmID major = null;
    if (algorithmId.getParameter() != null && algorithmId.getParameter().isA(ASN.NULL)) {
      major = algorithmId;
    } else {
      major = cp;
    }

    result.addComponent(major.toASN1Object());

    // Only non-null fields are emitted, in tag order 0 to 3, matching the ASN1SharedInfo
    // definition.
    if (entityUInfo != null) {
      result.addComponent(new CON_SPEC(0, new OCTET_STRING(entityUInfo)));
    }

    if (entityVInfo != null) {
      result.addComponent(new CON_SPEC(1, new OCTET_STRING(entityVInfo)));
    }

    if (suppPubInfo != null) {
      result.addComponent(new CON_SPEC(2, new OCTET_STRING(suppPubInfo)));
    }

    if (suppPrivInfo != null) {
      result.addComponent(new CON_SPEC(3, new OCTET_STRING(suppPrivInfo)));
    }

    return result;
  }
}
