package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * Implements the SignaturePolicyQualifierInfo:
 * SigPolicyQualifierId and SigQualifier
 * 
 * <code>
SignaturePolicyQualifierInfo ::=  SEQUENCE {
  sigPolicyQualifierId  SigPolicyQualifierId,
  sigQualifier        SigQualifier }
   </code>
 */
public class SignaturePolicyQualifierInfo implements ASN1Type{

	/**
	 * Protected so subclasses can check the id and value in decode, decodeValue and equals.
	 */
	protected ObjectID sigPolicyQualifierId_;
	protected ASN1Object sigQualifier_;
	
	/**
	 * Create the specific signature policy qualifier information object from the asn.1 object
	 * @param obj the asn.1 structure
	 * @return the qualifier info of the correct kind
	 * @throws CodingException if the structure cannot be decoded
	 */
	public static SignaturePolicyQualifierInfo getSignaturePolicyQualifierInfo(ASN1Object obj) throws CodingException {
		// Checks only what dispatch needs, a SEQUENCE whose first component is an OID. The full
		// structure is checked by the decode of the class chosen below.
		if ((!obj.isA(ASN.SEQUENCE)) || (obj.countComponents() <= 0) || (!obj.getComponentAt(0).isA(ASN.ObjectID))) {
			throw new CodingException("ASN.1 type for SignaturePolicyQualifierInfo must be a SEQUENCE with an ObjectID as first component!");
		}
	
		ObjectID sigPolicyQualifierId = (ObjectID) obj.getComponentAt(0);
		// Ids with no dedicated class fall through to this base class, which keeps the raw value.
		if (sigPolicyQualifierId.equals(Spuri.oid)) {
			return new Spuri(obj);
		} else if (sigPolicyQualifierId.equals(SpUserNotice.oid)) {
			return new SpUserNotice(obj);
		} else {
			return new SignaturePolicyQualifierInfo(obj);
		}
	}	
	
	/**
	 * Construct SignaturePolicyQualifierInfo from the given identifier and value
	 * @param sigPolicyQualifierID identifier of qualifier
	 * @param sigPolicyQualifierValue value object of qualifier
	 */
	public SignaturePolicyQualifierInfo(ObjectID sigPolicyQualifierID, ASN1Object sigPolicyQualifierValue) {
		// Nulls are accepted here but rejected later by toASN1Object.
		sigPolicyQualifierId_ = sigPolicyQualifierID;
		sigQualifier_ = sigPolicyQualifierValue;
	}
	
	/**
	 * Construct SignaturePolicyQualifierInfo from the given asn.1 object
	 * @param obj the asn.1-object from  which this object should be constructed
	 * @throws CodingException if the structure cannot be decoded
	 */
	public SignaturePolicyQualifierInfo(ASN1Object obj) throws CodingException {
		// decode is overridable, so a subclass's decode and decodeValue run during construction,
		// before any subclass field initializers.
		decode(obj);
	}

	/**
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object obj) throws CodingException {
		if (!obj.isA(ASN.SEQUENCE) || (obj.countComponents() != 2)) {
			throw new CodingException("Only SEQUENCE of 2 components supported for SignaturePolicyQualifierInfo!");
		}
		ASN1Object component = obj.getComponentAt(0);
		if (!component.isA(ASN.ObjectID)) {
			throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of SigPolicyQualiferId. Expected OBJECT IDENTIFIER!");
		}
		sigPolicyQualifierId_ = (ObjectID)component;
		// Hook for subclasses to restrict the value type. It runs before a subclass's own decode
		// can check the id.
		decodeValue(obj.getComponentAt(1));
	}
	
	/**
	 * Decode internal sigQualifier object
	 * @param obj the asn.1 qualifier value
	 * @throws CodingException if the value is not valid for this qualifier
	 */
	protected void decodeValue(ASN1Object obj) throws CodingException {
		// The base class accepts a value of any ASN.1 type.
		sigQualifier_ = obj;		
	}

	/**
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE obj = new SEQUENCE();
		if (sigPolicyQualifierId_ == null) {
			throw new CodingException("Policy Qualifier ID must not be null");
		}
		if (sigQualifier_ == null) {
			throw new CodingException("Policy Qualifier Value must not be null");
		}
		obj.addComponent(sigPolicyQualifierId_);
		obj.addComponent(sigQualifier_);
		return obj;
	}
	
	
	/**
	 * Get sig policy qualifier id
	 * @return the sigPolicyQualifierId
	 */
	public ObjectID getSigPolicyQualifierId() {
		return sigPolicyQualifierId_;
	}
	
	/**
	 * Get ASN.1 object of qualifier value
	 * @return sigQualifier as asn.1 object
	 * @throws CodingException
	 */
	public ASN1Object getSigQualifierValue() throws CodingException {
		return sigQualifier_;		
	}
	
	/**
	* Compares this <code>SignaturePolicyQualifierInfo</code> object with the specified
	* object for equality.
	* Two SignaturePolicyQualifierInfo objects are equal if their ObjectIDs are equal
	* and the DER encodings of their sigQualifier objects are equal.
	*
	* @param obj An object to be compared with this SignaturePolicyQualifierInfo object.
	* @return True if the objects are equal, false otherwise.
	*/
	public boolean equals(Object obj) {
	
		boolean equal = false;
		if (obj == this) {
			equal = true;	
		} else if ((obj != null) && (obj instanceof SignaturePolicyQualifierInfo)) {
			SignaturePolicyQualifierInfo other = (SignaturePolicyQualifierInfo)obj;
			// Values are compared by DER encoding, so separately decoded but identical values are
			// equal.
			if ( sigPolicyQualifierId_.equals(other.sigPolicyQualifierId_)
					&&  CryptoUtils.equalsBlock(DerCoder.encode(sigQualifier_), DerCoder.encode(other.sigQualifier_))) {
				equal = true;
			}
			
		}
		
		return equal;
	}
	
	/**
	 * Get String representation of this object
	 * @return toString
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("SignaturePolicyQualifierInfo:");
		buf.append( "\nSignaturePolicyQualifierID: " + sigPolicyQualifierId_);
		
		return buf.toString();
	}

}
