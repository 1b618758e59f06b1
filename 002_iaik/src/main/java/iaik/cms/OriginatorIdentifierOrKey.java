package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * <p>Represents the ASN.1 OriginatorIdentifierOrKey type. </p>
 *
 * <pre>
 * OriginatorIdentifierOrKey ::= CHOICE {
 *	 	issuerAndSerialNumber IssuerAndSerialNumber,
 *	 	subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *	 	originatorPublicKey [1] OriginatorPublicKey
 * }
 *
 * OriginatorPublicKey ::= SEQUENCE {
 *		algorithm AlgorithmIdentifier,
 *		publicKey BIT STRING
 * }
 * </pre>
 *
 */
class OriginatorIdentifierOrKey implements KeyIdentifier {

  /**
   * Debug flag
   */
  private static boolean debug = false;

  static {
    // The flag can only turn on when the global CMS debug mode is on and this class's own default
    // is also true; with the default false it stays off.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * Default constructor.
   */
  public OriginatorIdentifierOrKey() {}

  /**
   * Creates an instance from the given KeyIdentifier type. Valid types are
   * IssuerAndSerialNumber (0), SubjectKeyID (1) or OriginatorPublicKey (4).
   * 
   * @param keyIdentifier
   *          the KeyIdentifier, not null.
   */
  public OriginatorIdentifierOrKey(KeyIdentifier keyIdentifier) {
    // Type ids 0, 1 and 4 are the only ones toASN1Object can encode; any other id would be written
    // as tag [1] as if it were an OriginatorPublicKey.
    if (keyIdentifier.getKeyIdType() != 0 &&
        keyIdentifier.getKeyIdType() != 1 &&
        keyIdentifier.getKeyIdType() != 4)
      throw new IllegalArgumentException("Invalid originatorIdentifier! Expected IssuerAndSerialNumber, SubjectKeyID, or OriginatorPublicKey");
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates an instance from the given ANS1 encoded object.
   * 
   * @param asn the ASN.1 encoded object.
   * @param securityProvider the security provider used for decoding an OriginatorPublicKey.
   * @throws CodingException
   *           if the object does not conform to the defined format.
   */
  public OriginatorIdentifierOrKey(ASN1Object asn, SecurityProvider securityProvider) throws CodingException {
    // The provider has to be set before decode runs, because decoding an OriginatorPublicKey
    // passes it on; it may be null.
    this.securityProvider = securityProvider;
    decode(asn);
  }
  
  public KeyIdentifier getKeyIdentifier() {
    return keyIdentifier;
  }

  /**
   * 
   * Sets this OriginatorIdentifierOrKey from the given ASN1 encoded object. 
   * An exception is thrown, if the object does not conform to the defined format.
   * 
   * @param object the DER encoded object.
   * @throws CodingException
   *           if the object does not conform to the defined format.
   */
  public void decode(ASN1Object object) throws CodingException {
    // An untagged object is taken as IssuerAndSerialNumber; a context-specific tag selects one of
    // the other two choices.
    if (!object.isA(ASN.CON_SPEC)) {
      // this is an IssuerAndSerialNumber
      keyIdentifier = new IssuerAndSerialNumber(object);
    } else { // implicitly tagged [0] and [1]
      CON_SPEC conspec = (CON_SPEC)object;
      // Forcing implicit tagging lets the tagged content be read as an OCTET STRING for tag [0]
      // and as a SEQUENCE otherwise, before the tag number is checked.
      int tag = conspec.getAsnType().getTag();
      conspec.forceImplicitlyTagged(tag == 0 ? ASN.OCTET_STRING : ASN.SEQUENCE);
      // Only tags 0 and 1 are valid; any other tag fails the decode instead of leaving the old
      // identifier in place.
      if (tag == 0)
        keyIdentifier = new SubjectKeyID((ASN1Object)conspec.getValue());
      else if (tag == 1)
        keyIdentifier = new OriginatorPublicKey((ASN1Object)conspec.getValue(), securityProvider);
      else 
        throw new CodingException("Invalid tag ("+tag+
          ") in OriginatorIdentifierOrKey engoding!");
    }
  }

  /**
   * Creates a new ASN.1 representation of this type.
   * 
   * @return the ASN.1 representation of this type.
   * @throws CodingException if the key identifier cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {    
    // Types 0 and 1 are handled here; every other type falls through to tag [1], so this relies on
    // the constructor limiting types to 0, 1 and 4.
    if (keyIdentifier.getKeyIdType() == 0)
      // this is an IssuerAndSerialNumber
      return keyIdentifier.toASN1Object();
    else if (keyIdentifier.getKeyIdType() == 1)
      // SubjectKeyID
      return new CON_SPEC(0, keyIdentifier.toASN1Object(), true);
    // OriginatorPublicKey
    return new CON_SPEC(1, keyIdentifier.toASN1Object(), true);        
  }

  /**
   * Compares this OriginatorIdentifierOrKey to the specified object.
   * The result is true if and only if the argument is an
   * OriginatorIdentifierOrKey object which has the same content as this one.
   * 
   * @param obj the object to compare this OriginatorIdentifierOrKey.
   * @return true if the given object represents an OriginatorIdentifierOrKey
   *         equivalent to this, false otherwise
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (!(obj instanceof OriginatorIdentifierOrKey))
      return false;

    OriginatorIdentifierOrKey oiok = (OriginatorIdentifierOrKey)obj;
    // Comparing the type first keeps identifiers of different kinds from ever being equal,
    // whatever their own equals does.
    if (getKeyIdType() != oiok.getKeyIdType())
      return false;
    return keyIdentifier.equals(oiok.getKeyIdentifier());
  }

  /**
   * Returns a hash code value for this OriginatorIdentifierOrKey. This is the
   * hash code of the wrapped KeyIdentifier.
   * 
   * @return a hash code value for this OriginatorIdentifierOrKey.
   */
  public int hashCode() {
    // This agrees with equals because equal instances wrap equal identifiers.
    return keyIdentifier.hashCode();
  }

  /**
   * Get the certificate identifier type of this KeyIdentifier.
   * 
   * @return the type id of the wrapped KeyIdentifier.
   */
  public int getKeyIdType() {
    return keyIdentifier.getKeyIdType();
  }

  /**
   * Get the name of the certificate identifier type of this KeyIdentifier.
   *  
   * @return the names of this KeyIdentifier type.
   */
  public String getKeyIdTypeName() {
    return keyIdentifier.getKeyIdTypeName();
  }
  
  /**
   * Return a string representation of this OriginatorIdentifierOrKey for
   * debugging purposes.
   * 
   * @return a String showing the contents of this OriginatorIdentifierOrKey object.
   */
  public String toString() {
    return getKeyIdTypeName() + ": " + keyIdentifier.toString();
  }

  /**
   * The KeyIdentifier.
   */
  private KeyIdentifier keyIdentifier;
  
  /**
   * The used security provider.
   */
  private SecurityProvider securityProvider;
}
