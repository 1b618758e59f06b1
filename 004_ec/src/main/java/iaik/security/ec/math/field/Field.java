package iaik.security.ec.math.field;

import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.ECField;

/**
 * A prime or binary field that elliptic curves are defined over.
 */
public interface Field extends GenericField, ECField {

  FieldElement newElement(BigInteger b);

  /**
   * Takes and returns the narrower FieldElement type of prime and binary fields.
   */
  FieldElement squareRoot(FieldElement a);

  byte[] toByteArray(FieldElement a);

  /** The field as ASN.1 FieldID (ANSI X9.62). */
  SEQUENCE toASN1Object();
}
