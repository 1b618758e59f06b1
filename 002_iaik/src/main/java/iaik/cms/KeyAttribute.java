package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
*  Objects of this class must provide functionality to encode and decode
*  themself to and from an ASN1Object. Furthermore they must be able to provide
*  their ObjectID and to compare themself to other KeyAttribute objects.
*/
public abstract class KeyAttribute {
  
  
 /**
  * contruct one KeyAttribute object from the given data. 
  * The data is interpreted as DER encoded ASN1Object which must be 
  * compatible to the specific type to set up the Attribute.
  *
  * @param derObject the KeyAttribute as ASN1Object.
  * @exception CodingException the data could not be successfully decoded.
  */
  public abstract void decode(ASN1Object derObject) throws CodingException;
  
  
  /**
  * Return a DER encoded representation of this KeyAttribute.
  *
  * @return this KeyAttribute as DER encoded ASN1Object
  */  
  public abstract ASN1Object toASN1Object();
  
  
  
  
  /**
  * returns the object identifier (OID) of the specific key attribute
  * 
  * @return the object identifier (OID) of this key attribute.
  */
  public abstract ObjectID getKeyAttributeID();
  
  
  
  /**
  * returns the name of the specific key attribute as string, as given by
  * its object identifier.
  * 
  * @return the name of the object identifier of this key attribute
  */
  public String getName() {
  
   // getKeyAttributeID must not return null, or this throws NullPointerException.
   return getKeyAttributeID().getName();
  }
  
  
  
  /**
  * compares the specified object with this Attribute. It returns true if the given object is also a
  * KeyAttribute and the contents are equal
  *
  * @return true iff the given object is equal to this KeyAttribute; false, otherwise.
  */  
  public abstract boolean equals(Object obj);
  
  
  
  /*
  * returns the hash code for this object.
  * 
  * @return a hash code value for this object.
  */
  public abstract int hashCode();
  

  
  
  /*
  * returns a string representation of this key attribute.
  * 
  * @return a string representation  of this key attribute
  */
  public abstract String toString();


}
