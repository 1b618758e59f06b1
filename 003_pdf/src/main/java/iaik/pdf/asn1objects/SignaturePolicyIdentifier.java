package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the SignaturePolicyIdentifier attribute: SigPolicyId, SigPolicyHash and
 * optional SigPolicyQualifiers <code>
SignaturePolicyIdentifier ::= SEQUENCE {
   sigPolicyId    SigPolicyId, 
   sigPolicyHash  SigPolicyHash,
   sigPolicyQualifiers SEQUENCE SIZE (1..MAX) OF SigPolicyQualifierInfo OPTIONAL } 


SigPolicyId ::= OBJECT IDENTIFIER

SigPolicyHash ::= SEQUENCE {
    hashAlgorithm  AlgorithmID, 
    hashValue   OtherHashValue }

OtherHashValue ::= OCTET STRING

   </code>
 */
public class SignaturePolicyIdentifier extends AttributeValue {

	/**
	 * The object id of an attribute value of type SignaturePolicyIdentifier,
	 * 
	 * <pre>
	   {iso(1) member-body(2) us(840)
		rsadsi(113549) pkcs(1) pkcs9(9) smime(16) aa(2) 15}
	 * </pre>
	 */
	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.15",
			"SignaturePolicyIdentifier");

	
	/**
	 * Number of leading hash bytes that toString prints.
	 */
	private static final int toStringPrintedBytes = 10;

	static {
		// Registers this class for the attribute type oid, so attributes carrying that type decode
		// into SignaturePolicyIdentifier.
		Attribute.register(oid, SignaturePolicyIdentifier.class);
	}
	
	// data members
	private ObjectID policyID_;
	/**
	 * The defaults SHA-1 and the single zero byte below count as "no hash". getHashAlgorithm then
	 * returns null and toString leaves out the digest lines. toASN1Object still encodes both
	 * values.
	 */
	private AlgorithmID hashAlgorithm_ = AlgorithmID.sha1;
	private byte[] sigPolicyHash_ = new byte[] {0};
	/**
	 * Starts as an empty list and is never set to null here, so equals can call size() on it
	 * without a null check.
	 */
	private ArrayList<SignaturePolicyQualifierInfo> sigPolicyQualifiers_ = new ArrayList<SignaturePolicyQualifierInfo>();

	
	/**
	 * Construct empty SignaturePolicyIdentifier
	 */
	public SignaturePolicyIdentifier() {
		super();
	}
	
	/**
	 * Create SignaturePolicyIdentifier with given policy identifier
	 * @param policyID the ID of the signature policy
	 */
	public SignaturePolicyIdentifier(ObjectID policyID) {
		this();
		policyID_ = policyID;
	}
	
	/**
	 * Create SignaturePolicyIdentifier with given policy ID, hash algorithm, and value
	 * @param policyID the object id of the signature policy
	 * @param hashAlgorithm the ID of the algorithm used to hash the signature policy (SHA-1 if null)
	 * @param policyHashValue the hash value of the signature policy
	 */
	public SignaturePolicyIdentifier(ObjectID policyID, AlgorithmID hashAlgorithm, byte[] policyHashValue) {
		this(policyID);
		// A null algorithm falls back to SHA-1, the same as the field default.
		if (hashAlgorithm != null) {
			hashAlgorithm_ = hashAlgorithm;
		} else {
			hashAlgorithm_ = AlgorithmID.sha1;
		}
		// Stored as given. A null, empty or all-zero array is treated as "no hash" by
		// getHashAlgorithm, equals and toString.
		sigPolicyHash_ = policyHashValue;
	}

	/**
	 * Add signature policy qualifier information (e.g. URI, user notice) to the present sig policy qualifiers.
	 * @param policyQualifier policy qualifier information
	 */
	public void addSignaturePolicyQualifier(SignaturePolicyQualifierInfo policyQualifier) {
		// Qualifiers are encoded in the order they were added.
		sigPolicyQualifiers_.add(policyQualifier);
	}

	/**
	 * Create SignaturePolicyIdentifier from given asn.1 structure
	 * @param obj asn.1 structure
	 * @throws CodingException if the structure cannot be decoded
	 */
	public SignaturePolicyIdentifier(ASN1Object obj) throws CodingException {
		this();
		decode(obj);
	}

	/**
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object obj) throws CodingException {
		// sigPolicyQualifiers is OPTIONAL, so only 2 or 3 components are valid.
		if (!obj.isA(ASN.SEQUENCE) || ((obj.countComponents() < 2)||(obj.countComponents() > 3))) {
			throw new CodingException("Only SEQUENCE of 2 or 3 components supported for SignaturePolicyIdentifer attribute!");
		}
		//SigPolicyId
		ASN1Object component = obj.getComponentAt(0);
		if (!component.isA(ASN.ObjectID)) {
			throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of sigPolicyId. Expected OBJECT IDENTIFIER!");
		}
		policyID_ = (ObjectID)component;
		//SigPolicyHash
		component = obj.getComponentAt(1);
		if (!component.isA(ASN.SEQUENCE) || (component.countComponents() != 2)) {
			throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of sigPolicyHash. Expected SEQUENCE of 2 components!");
		}
		//HashAlgorithmID
		hashAlgorithm_ = new AlgorithmID(component.getComponentAt(0));
		//OtherHashValue
		component = component.getComponentAt(1); 
		if (!component.isA(ASN.OCTET_STRING)) {
			throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of OtherHashValue. Expected OCTET_STRING!");
		}
		// The octet string's value is its raw content bytes, kept as the hash value.
		sigPolicyHash_= (byte[]) component.getValue();
											
		//SigPolicyQualifiers (optional)
		if (obj.countComponents() == 3) {
			// The qualifier list is replaced only when the third component is present. With two
			// components the list keeps its current contents.
			component = obj.getComponentAt(2);
			if (!component.isA(ASN.SEQUENCE)) {
				throw new CodingException("Invalid ASN.1 type ("+component.getAsnType()+") of sigPolicyQualifiers. Expected SEQUENCE!");
			}
			int qualifierLength = component.countComponents(); 
			sigPolicyQualifiers_  = new ArrayList<SignaturePolicyQualifierInfo>(qualifierLength);			
			for (int i=0; i < qualifierLength; i++) {
				// Each entry is dispatched on its qualifier id, so known ids come back as their
				// subclass.
				sigPolicyQualifiers_.add(SignaturePolicyQualifierInfo.getSignaturePolicyQualifierInfo(component.getComponentAt(i)));
			}
		}

	}

	/**
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE obj = new SEQUENCE();
		
		//SigPolicyId
		if (policyID_ == null) {
			throw new CodingException("Signature policy ID must not be null");
		}
		obj.addComponent(policyID_);
		
		//SigPolicyHash
		SEQUENCE policyHash = new SEQUENCE();
		policyHash.addComponent(hashAlgorithm_.toASN1Object()); //hashAlgorithm
		policyHash.addComponent(new OCTET_STRING(sigPolicyHash_)); //otherHashValue
		obj.addComponent(policyHash);
		
		//SignaturePolicyQualifiers (optional)
		if ((sigPolicyQualifiers_ != null) && (sigPolicyQualifiers_.size() > 0)) {
			SEQUENCE qualifiers = new SEQUENCE();
			for (SignaturePolicyQualifierInfo qualifier : sigPolicyQualifiers_) {
				qualifiers.addComponent(qualifier.toASN1Object());
			}
			obj.addComponent(qualifiers);
		}
		
		return obj;
		
	}

	/**
	 * @see iaik.asn1.structures.AttributeValue#getAttributeType()
	 */
	public ObjectID getAttributeType() {
		return oid;
	}

	/**
	 * Get the policyID of this sig policy 
	 * @return the object id that identifies this policy
	 */
	public ObjectID getPolicyID() {
		return policyID_;
	}

	/**
	 * Get the hash algorithm used to hash the policy (null if the policy hash value is empty or all zero)
	 * @return the algorithm id of the algorithm used to hash the policy
	 */
	public AlgorithmID getHashAlgorithm() {

		// Returns null for a null, empty or all-zero hash, even though hashAlgorithm_ still holds
		// a value such as the SHA-1 default.
		if (hashValueIsZero(sigPolicyHash_)) {
			return null;
		} else {
			return hashAlgorithm_;
		}
	}

	/**
	 * Get the hash value of the policy object
	 * @return the hash value of the policy
	 */
	public byte[] getSigPolicyHash() {
		// Returns the stored array itself, so changes made by the caller change this object.
		return sigPolicyHash_;
	}

	/**
	 * Get the qualifiers
	 * @return the qualifiers of this policy
	 */
	public ArrayList<SignaturePolicyQualifierInfo> getSigPolicyQualifiers() {
		// Returns the live list, so adding to it changes what toASN1Object encodes.
		return sigPolicyQualifiers_;
	}
	
	/**
	 * Get a string representation of this SignaturePolicyIdentifier
	 * @return toString
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("SignaturePolicyIdentifier:");
		if (policyID_ != null) {
			buf.append("\nPolicy ID: " + policyID_);
		}
		if (!hashValueIsZero(sigPolicyHash_)){
			buf.append("\nDigest algorithm: " + hashAlgorithm_);
			buf.append("\nHash value starting with: " + Util.toString(sigPolicyHash_, 0, toStringPrintedBytes));
		}
		if (sigPolicyQualifiers_ != null) {
			buf.append("\nSigPolicyQualifiers: ");
			for (SignaturePolicyQualifierInfo qualifier : sigPolicyQualifiers_) {
				// Only the qualifier ids are printed, not their values.
				buf.append("\n" + qualifier.getSigPolicyQualifierId().toString());				
			}
		}
		
		return buf.toString();
	}
	
	
	/**
	* Compares this <code>SignaturePolicyIdentifier</code> object with the specified
	* object for equality.
	* Two SignaturePolicyIdentifier objects are equal if they have the same policy ID,
	* the same policy hash (and hash algorithm) or both no hash value, and equal qualifiers.
	*
	* @param obj An object to be compared with this SignaturePolicyIdentifier object.
	* @return True if the objects are equal, false otherwise.
	*/
	public boolean equals(Object obj) {
	
		boolean equal = false;
		if (obj == this) {
			equal = true;	
		} else if ((obj != null) && (obj instanceof SignaturePolicyIdentifier)) {
			
			SignaturePolicyIdentifier other = (SignaturePolicyIdentifier)obj;
			// Policy ids must be equal, or both null.
			if (
					((policyID_ != null) && (other.policyID_ != null) && policyID_.equals(other.policyID_))
					|| ((policyID_ == null) && (other.policyID_ == null))) {
				//policy ID equal 
				
				if ((hashValueIsZero(sigPolicyHash_) && hashValueIsZero(other.sigPolicyHash_))
					|| ((sigPolicyHash_ != null) && (other.sigPolicyHash_!= null) && 
							CryptoUtils.equalsBlock(sigPolicyHash_, other.sigPolicyHash_)
							&& (hashAlgorithm_.equals(other.hashAlgorithm_)))
					) {
					//hash value...
					
					if (sigPolicyQualifiers_.size() == other.sigPolicyQualifiers_.size()) {
						//number of qualifiers equal
						
						//check if for every qualifier from this object an equal one exists in the other object
						equal = true;
						// Order is ignored. Each qualifier here only needs an equal entry
						// somewhere in the other list.
						Iterator<SignaturePolicyQualifierInfo> iterThis = sigPolicyQualifiers_.iterator();
						while (iterThis.hasNext() && equal) {
							SignaturePolicyQualifierInfo current = iterThis.next();
							boolean found = false;
							Iterator<SignaturePolicyQualifierInfo> iterOther = other.sigPolicyQualifiers_.iterator();
							while (iterOther.hasNext()){
								if (current.equals(iterOther.next())) {
									found = true;
									break;
								}
							}
							if (!found) {
								equal = false;
							}
						}
						//final: equal is true if for every qualifier a equal one has been found
					}
					
				}
			}

		}
		return equal;
	}


	/**
	 * True for null, empty or all-zero input. For example, {0,0,0} counts as no hash and {0,1}
	 * does not.
	 */
	private boolean hashValueIsZero(byte[] sigPolicyHash) {
		return ((sigPolicyHash == null) || (sigPolicyHash.length == 0) || CryptoUtils.equalsBlock(sigPolicyHash, new byte[sigPolicyHash.length]));
	}



}
