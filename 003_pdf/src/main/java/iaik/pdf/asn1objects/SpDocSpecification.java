package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;

/**
 * Signature policy qualifier holding a document specification, given either
 * as URI (IA5String) or as object identifier.
 * Qualifier id: 0.4.0.19122.2.1
 */
public class SpDocSpecification extends SignaturePolicyQualifierInfo {

	/**
	 * The predefined object identifier.
	 */
	public static final ObjectID oid = new ObjectID("0.4.0.19122.2.1", "SpDocSpecification");

	/**
	 * Construct SpDocSpecification from given asn.1 structure
	 * 
	 * @param obj
	 *            the asn.1 structure
	 * @throws CodingException if the structure cannot be decoded
	 */
	public SpDocSpecification(ASN1Object obj) throws CodingException {
		// The base constructor calls this class's decode, so both the qualifier id and the value
		// type are checked.
		super(obj);
	}

	/**
	 * Construct SpDocSpecification from given URI
	 * 
	 * @param uri
	 *            the URI
	 */
	public SpDocSpecification(IA5String uri) {
		// The qualifier id is always set to SpDocSpecification.oid.
		super(SpDocSpecification.oid, uri);
	}

	/**
	 * Construct SpDocSpecification from given ObjectID
	 * 
	 * @param specOid
	 *            the ObjectID
	 */
	public SpDocSpecification(ObjectID specOid) {
		super(SpDocSpecification.oid, specOid);
	}

	/**
	 * Get either URI or OID, depending on which was decoded.
	 * 
	 * @return the document specification value
	 */
	public ASN1Object getSigQualifierValue() {
		// Overridden without a throws clause, because the value is returned as decoded.
		return sigQualifier_;
	}


	/**
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object obj) throws CodingException {
		// super.decode sets the id and calls decodeValue. So a wrong value type is reported before
		// a wrong id.
		super.decode(obj);
		if (!sigPolicyQualifierId_.equals(oid)) {
			throw new CodingException("Incorrect SigPolicyQualifierId (" + sigPolicyQualifierId_
					+ ") of SpDocSpecification. Expected " + oid + "!");
		}
	}

	/**
	 * @see iaik.pdf.asn1objects.SignaturePolicyQualifierInfo#decodeValue(iaik.asn1.ASN1Object)
	 */
	protected void decodeValue(ASN1Object obj) throws CodingException {
		// Only IA5String (URI) and OBJECT IDENTIFIER are accepted, so the value is always one of
		// these two types.
		if (obj.isA(ASN.IA5String) || obj.isA(ASN.ObjectID)) {
			sigQualifier_ = obj;
		} else {
			throw new CodingException("Invalid ASN.1 type (" + obj.getAsnType()
					+ ") of SpDocSpecification. Expected IA5String or ObjectID!");
		}
	}

	/**
	 * Compares this <code>SpDocSpecification</code> to other objects
	 * 
	 * @param obj
	 *            An object to be compared with this object.
	 * @return True if the objects are equal, false otherwise.
	 */
	public boolean equals(Object obj) {

		boolean equal = false;
		if (obj == this) {
			equal = true;
		} else if ((obj != null) &&  (obj instanceof SpDocSpecification)) {

			SpDocSpecification other = (SpDocSpecification) obj;
			if (sigPolicyQualifierId_.equals(other.sigPolicyQualifierId_)) {
				//same qualifier ID
				if (this.sigQualifier_.isA(ASN.IA5String)) {
					if (other.sigQualifier_.isA(ASN.IA5String) && ((IA5String)this.sigQualifier_).equals((IA5String)other.sigQualifier_)) {
						equal = true;
					}
				} else { //otherwise the value is an ObjectID
					if(other.sigQualifier_.isA(ASN.ObjectID) && ((ObjectID)this.sigQualifier_).equals((ObjectID)other.sigQualifier_)) {
						equal = true;
					}					
				}
			}
		}

		return equal;
	}

	/**
	 * Get String representation of this object
	 * 
	 * @return toString
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("SpDocSpecification:");
		// Same two-type rule as in equals. Nothing separates the label from the value.
		if (this.sigQualifier_.isA(ASN.IA5String)) {
			buf.append(((IA5String)this.sigQualifier_).toString());
		} else { //otherwise the value is an ObjectID
			buf.append(((ObjectID)this.sigQualifier_).toString());
		}

		return buf.toString();
	}

}
