package iaik.cms;

import iaik.asn1.ASN1Type;

/**
 * Interface used to identify objects from the CMS structure like the recipient,
 * KEK, originator or subject.
 * 
 */
public interface KeyIdentifier extends ASN1Type {

	/**
	 * These codes are compared with == and used in switch statements across CMS classes. Changing
	 * a value breaks those mappings and the documented 0/1/2 parameters.
	 */
	public final static int ISSUER_AND_SERIALNUMBER = 0;

	public final static int SUBJECT_KEY_IDENTIFIER = 1;

	public final static int RECIPIENT_KEY_IDENTIFIER = 2;

	public final static int KEK_IDENTIFIER = 3;

	/**
	 * The originator public key is valid only as an originator. Recipient identifier checks reject
	 * it.
	 */
	public final static int ORIGINATOR_PUBLIC_KEY = 4;

	/**
	 * Return the ID-type of this KeyIdentifier.
	 * 
	 * @return the ID-type of this KeyIdentifier (issuerAndSerialNumber,
	 *         subjectKeyIdentifier, recipientKeyIdentifier, kekIdentifier
	 *         or originatorPublicKey).
	 */
	public int getKeyIdType();

	/**
	 * Returns the key identifier type name of this KeyIdentifier.
	 * 
	 * @return the key identifier type name of this KeyIdentifier.
	 */
	public String getKeyIdTypeName();

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * 
	 * @param o
	 *          the object to be tested for equality.
	 * @return true if the given object is equal to this object; false, otherwise.
	 */
	public boolean equals(Object o);

	/**
	 * Returns a hash code value for this key identifier.
	 * 
	 * @return a hash code value for this key identifier.
	 */
	public int hashCode();

	/**
	 * Returns a string representation of this key identifier.
	 * 
	 * @return a string representation of this key identifier.
	 */
	public String toString();
}
